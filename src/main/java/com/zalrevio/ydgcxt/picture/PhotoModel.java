/*
 * Wraps a photo path in a Photo object, together with a checked flag for a selectable photo list;
 * the flag starts false.
 */
package com.zalrevio.ydgcxt.picture;

/**
 * 一张可选择的照片
 */
public class PhotoModel {

    private boolean checked;
    /**
     * Set only in the constructor and never replaced, so getNormalPhoto never returns null.
     */
    private Photo normalPhoto;

    public PhotoModel(String path) {
        normalPhoto = new Photo();
        normalPhoto.path = path;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Photo getNormalPhoto() {
        return normalPhoto;
    }

    /**
     * 照片文件
     */
    public static class Photo {
        /**
         * 本地路径（PhotoPreview 也接受 http(s) 地址）
         */
        public String path;
    }
}
