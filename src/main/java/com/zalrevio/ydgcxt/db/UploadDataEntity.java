/*
 * Sugar ORM record for a pending data upload, holding business data, business id, photos, a maxK
 * value and save time.
 */
package com.zalrevio.ydgcxt.db;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

public class UploadDataEntity extends SugarRecord {
    public String bizData = "";//业务数据
    @Unique
    public String bizId = "";//业务id
    public String photos;
    public int maxK;
    public String saveTime;

    public UploadDataEntity() {
    }

    public UploadDataEntity(String bizData, String bizId, String photos, int maxK, String time) {
        this.bizData = bizData;
        this.bizId = bizId;
        this.photos = photos;
        this.maxK = maxK;
        saveTime = time;
    }

    @Override
    public String toString() {
        return "UploadDataEntity{" +
                "bizData='" + bizData + '\'' +
                ", bizId='" + bizId + '\'' +
                ", photos='" + photos + '\'' +
                ", maxK=" + maxK +
                ", saveTime='" + saveTime + '\'' +
                '}';
    }
}
