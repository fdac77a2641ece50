/*
 * Holds one row of the file chooser list: either a category header that uses only its name, or a
 * file row with the file and its icon type. It also carries a selection flag that the list
 * toggles, and groupType decides which fields matter.
 */
package com.zalrevio.ydgcxt.file;

import java.io.File;

/**
 * 文件选择列表的一行：分类行（GroupType.CATOGRY，只有分类名）或文件行（GroupType.FILE，有文件和图标类型）
 */
public class FileChooseBean {

    private int groupType;
    private String catogryName;
    private File file;
    private String fileType;
    /**
     * Starts false; only setSelect changes it.
     */
    private boolean select;

    public FileChooseBean(int groupType, String catogryName, File file, String fileType) {
        this.groupType = groupType;
        this.catogryName = catogryName;
        this.file = file;
        this.fileType = fileType;
    }

    public int getGroupType() {
        return groupType;
    }

    public String getCatogryName() {
        return catogryName;
    }

    public File getFile() {
        return file;
    }

    /**
     * 图标类型，FileChooseActivity.mapFileType 的结果
     */
    public String getFileType() {
        return fileType;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
