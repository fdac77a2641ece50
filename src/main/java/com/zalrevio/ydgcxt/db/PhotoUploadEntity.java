/*
 * Sugar ORM record tracking one photo upload. It maps a local resource id to its cloud picture id
 * and upload path, with business and tenant ids, an original-image flag, a remark and a formatted
 * save time.
 */
package com.zalrevio.ydgcxt.db;

import com.orm.SugarRecord;

public class PhotoUploadEntity extends SugarRecord {
    /**
     * 本地资源id
     */
    public String localResourceId = "";
    /**
     * 云端资源id
     */
    public String picId = "";

    /**
     * 业务id
     */
    public String bizId = "";

    /**
     * 企业id
     */
    public String tenantId = "";
    //是否原图
    public int isOriginal = 1;
    //备注
    public String remark = "";
    /**
     * 保存时间 - 格式化
     */
    public String saveTime;
    /**
     * oss 上传路径
     */
    public String ossUrl = "";

    /**
     * Defaults: isOriginal is 1, saveTime is null, and the other fields are empty strings.
     */
    public PhotoUploadEntity() {
    }

    public PhotoUploadEntity(String localResourceId, String picId, String bizId, String tenantId, int isOriginal, String remark, String saveTime, String ossUrl) {
        this.localResourceId = localResourceId;
        this.picId = picId;
        this.bizId = bizId;
        this.tenantId = tenantId;
        this.isOriginal = isOriginal;
        this.remark = remark;
        this.saveTime = saveTime;
        this.ossUrl = ossUrl;
    }

    @Override
    public String toString() {
        // isOriginal is printed inside quotes like the string fields, even though it is an int.
        return "PhotoUploadEntity{" +
                "localResourceId='" + localResourceId + '\'' +
                ", picId='" + picId + '\'' +
                ", bizId='" + bizId + '\'' +
                ", tenantId='" + tenantId + '\'' +
                ", isOriginal='" + isOriginal + '\'' +
                ", remark='" + remark + '\'' +
                ", saveTime='" + saveTime + '\'' +
                ", ossUrl='" + ossUrl + '\'' +
                '}';
    }
}
