/*
 * Runs on the IntentService worker thread over every file record whose ossUrl is null or empty.
 * For each one it resolves the local resource id to a path, uploads the file with its id, name,
 * business id and tenant id, and saves the returned URL into ossUrl. A record whose file is
 * missing, or whose upload returns null, keeps an empty ossUrl and is taken again on the next run.
 * BusinessUploadService waits until these URLs are filled.
 */
package com.zalrevio.ydgcxt.upload;

import android.app.IntentService;
import android.content.Intent;

import com.zalrevio.ydgcxt.db.FileUploadEntity;
import com.zalrevio.ydgcxt.util.FileUtil;
import com.zalrevio.ydgcxt.util.LogUtil;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * 文件上传服务：上传每一条还没有 ossUrl 的文件记录，把服务器返回的 URL 存入 ossUrl。
 * 在工作线程里执行，做完后自行停止；上传失败的记录留到下一次。
 */
public class FileUploadService extends IntentService {

    public FileUploadService() {
        super("FileUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The empty-string parameter also matches records whose ossUrl was stored as an empty
        // string rather than left null.
        List<FileUploadEntity> files = FileUploadEntity.find(FileUploadEntity.class, "OSS_URL IS NULL OR OSS_URL=?", "");
        for (FileUploadEntity file : files) {
            String path = FileUtil.localIdToPath(file.localResourceId);
            if (!FileUtil.isFileExists(path)) {
                LogUtil.i(getClass(), "file not found: " + file);
                continue;
            }
            try {
                String url = UploadHttp.upload(this, UploadHttp.PATH_FILE,
                        UploadHttp.fileParams(path, file.fileId, file.fileName, file.bizId, file.tenantId), null);
                if (url != null) {
                    file.ossUrl = url;
                    file.save();
                }
            } catch (FileNotFoundException e) {
                LogUtil.i(getClass(), e);
            }
        }
    }
}
