/*
 * Sugar ORM record holding one business entry: its business and tenant ids, business data, photo
 * array, file list and save time, each stored as a string column.
 */
package com.zalrevio.ydgcxt.db;

import com.orm.SugarRecord;

public class BusinessEntity extends SugarRecord {
    public String bizId = "";//业务id
    public String tenantId = "";//企业id
    public String bizData = "";//业务数据
    public String photos = "";//图片数组
    public String fileList="";//文件列表
    public String saveTime;//保存时间

    public BusinessEntity() {
    }

    /**
     * Argument order puts bizId before tenantId. saveTime has no default, so the no-argument
     * constructor leaves it null while the other fields start empty.
     */
    public BusinessEntity(String bizId, String tenantId, String bizData, String photos, String fileList, String saveTime) {
        this.tenantId = tenantId;
        this.bizId = bizId;
        this.bizData = bizData;
        this.photos = photos;
        this.fileList = fileList;
        this.saveTime = saveTime;
    }

    @Override
    public String toString() {
        return "BusinessEntity{" +
                "bizId='" + bizId + '\'' +
                ", tenantId='" + tenantId + '\'' +
                ", bizData='" + bizData + '\'' +
                ", photos='" + photos + '\'' +
                ", fileList=" + fileList +
                ", saveTime='" + saveTime + '\'' +
                '}';
    }
}
