/*
 * Runs on the IntentService worker thread over every photo record whose ossUrl is null or empty.
 * For each one it resolves the local resource id to a path, uploads the photo with its picId,
 * business id, tenant id, original flag and remark, and saves the returned URL into ossUrl. A
 * record whose file is missing, or whose upload returns null, is taken again on the next run.
 * BusinessUploadService waits until these URLs are filled.
 */
package com.zalrevio.ydgcxt.upload;

import android.app.IntentService;
import android.content.Intent;

import com.zalrevio.ydgcxt.db.PhotoUploadEntity;
import com.zalrevio.ydgcxt.util.FileUtil;
import com.zalrevio.ydgcxt.util.LogUtil;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * 图片上传服务：上传每一条还没有 ossUrl 的图片记录，把服务器返回的 URL 存入 ossUrl。
 * 在工作线程里执行，做完后自行停止；上传失败的记录留到下一次。
 */
public class PhotoUploadService extends IntentService {

    public PhotoUploadService() {
        super("PhotoUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The empty-string parameter also matches records whose ossUrl was stored as an empty
        // string rather than left null.
        List<PhotoUploadEntity> photos = PhotoUploadEntity.find(PhotoUploadEntity.class, "OSS_URL IS NULL OR OSS_URL=?", "");
        for (PhotoUploadEntity photo : photos) {
            String path = FileUtil.localIdToPath(photo.localResourceId);
            if (!FileUtil.isFileExists(path)) {
                LogUtil.i(getClass(), "photo not found: " + photo);
                continue;
            }
            try {
                String url = UploadHttp.upload(this, UploadHttp.PATH_PHOTO,
                        UploadHttp.photoParams(path, photo.picId, photo.bizId, photo.tenantId, photo.isOriginal, photo.remark), null);
                if (url != null) {
                    photo.ossUrl = url;
                    photo.save();
                }
            } catch (FileNotFoundException e) {
                LogUtil.i(getClass(), e);
            }
        }
    }
}
