/*
 * Sugar ORM record tracking one file upload. It links a local resource id to its cloud file id and
 * upload path, along with the file name, business and tenant ids and a formatted save time, all
 * stored as strings.
 */
package com.zalrevio.ydgcxt.db;

import com.orm.SugarRecord;

public class FileUploadEntity extends SugarRecord {
    /**
     * 本地资源id
     */
    public String localResourceId = "";
    /**
     * 云端资源id
     */
    public String fileId = "";
    /**
     * 文件名
     */
    public String fileName = "";
    /**
     * 业务id
     */
    public String bizId = "";

    /**
     * 企业id
     */
    public String tenantId = "";
    /**
     * 保存时间 - 格式化
     */
    public String saveTime;
    /**
     * oss 上传路径
     */
    public String ossUrl = "";

    /**
     * Leaves saveTime null while every other field starts as an empty string.
     */
    public FileUploadEntity() {
    }

    /**
     * Arguments follow the order in which the fields are declared.
     */
    public FileUploadEntity(String localResourceId, String fileId, String fileName, String bizId, String tenantId, String saveTime, String ossUrl) {
        this.localResourceId = localResourceId;
        this.fileId = fileId;
        this.fileName = fileName;
        this.bizId = bizId;
        this.tenantId = tenantId;
        this.saveTime = saveTime;
        this.ossUrl = ossUrl;
    }

    @Override
    public String toString() {
        return "FileUploadEntity{" +
                "localResourceId='" + localResourceId + '\'' +
                ", fileId='" + fileId + '\'' +
                ", fileName='" + fileName + '\'' +
                ", bizId='" + bizId + '\'' +
                ", tenantId='" + tenantId + '\'' +
                ", saveTime='" + saveTime + '\'' +
                ", ossUrl='" + ossUrl + '\'' +
                '}';
    }
}
