/*
 * Runs on the IntentService worker thread. For each stored business record it gathers the upload
 * URLs of the photo and file records that match its business id and tenant id. A record is sent
 * only when every one of those URLs is non-empty, and each item of its photos and fileList arrays
 * gets its url filled in by id before the post. After a non-null post response, the business
 * record and all its photo and file records are deleted. Records that are skipped or fail stay
 * stored for a later run.
 */
package com.zalrevio.ydgcxt.upload;

import android.app.IntentService;
import android.content.Intent;

import com.loopj.android.http.RequestParams;
import com.zalrevio.ydgcxt.db.BusinessEntity;
import com.zalrevio.ydgcxt.db.FileUploadEntity;
import com.zalrevio.ydgcxt.db.PhotoUploadEntity;
import com.zalrevio.ydgcxt.util.LogUtil;
import com.zalrevio.ydgcxt.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 业务数据上传服务：一条业务记录的图片和文件都已上传（都有 ossUrl）后，上传这条业务数据
 * （photos 和 fileList 中每一项带上对应的 url），成功后删除这条记录及其图片、文件记录。
 * 在工作线程里执行，做完后自行停止；还有图片或文件未上传、或者上传失败的记录留到下一次。
 */
public class BusinessUploadService extends IntentService {

    private static final String WHERE_BIZ = "BIZ_ID=? AND TENANT_ID=?";

    public BusinessUploadService() {
        super("BusinessUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        List<BusinessEntity> businesses = BusinessEntity.listAll(BusinessEntity.class);
        for (BusinessEntity business : businesses) {
            String[] params = new String[]{business.bizId, business.tenantId};
            Map<String, String> photoUrls = new HashMap<>();
            // Keyed by picId, so when two photo records share a picId the later one's URL wins.
            for (PhotoUploadEntity photo : PhotoUploadEntity.find(PhotoUploadEntity.class, WHERE_BIZ, params)) {
                photoUrls.put(photo.picId, photo.ossUrl);
            }
            Map<String, String> fileUrls = new HashMap<>();
            for (FileUploadEntity file : FileUploadEntity.find(FileUploadEntity.class, WHERE_BIZ, params)) {
                fileUrls.put(file.fileId, file.ossUrl);
            }
            // A record with no photo or file rows passes both checks, since an empty map has no
            // missing URL.
            if (!allUploaded(photoUrls) || !allUploaded(fileUrls)) {
                LogUtil.i(getClass(), "photos or files not uploaded yet: " + business.bizId);
                continue;
            }
            try {
                RequestParams requestParams = new RequestParams();
                requestParams.put("bizId", business.bizId);
                requestParams.put("tenantId", business.tenantId);
                requestParams.put("bizData", business.bizData);
                requestParams.put("photos", withUrls(business.photos, "picId", photoUrls));
                requestParams.put("fileList", withUrls(business.fileList, "fileId", fileUrls));
                requestParams.put("saveTime", business.saveTime);
                // Deleting only after a non-null response keeps the data for another try when the
                // post fails.
                if (UploadHttp.post(this, UploadHttp.PATH_BUSINESS, requestParams, null) != null) {
                    business.delete();
                    PhotoUploadEntity.deleteAll(PhotoUploadEntity.class, WHERE_BIZ, params);
                    FileUploadEntity.deleteAll(FileUploadEntity.class, WHERE_BIZ, params);
                }
            } catch (JSONException e) {
                LogUtil.i(getClass(), e);
            }
        }
    }

    private boolean allUploaded(Map<String, String> urls) {
        for (String url : urls.values()) {
            if (StringUtils.isNull(url)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 给数组（图片或文件）中的每一项加上已上传的 url（按 idKey：picId 或 fileId 对应）
     */
    private String withUrls(String json, String idKey, Map<String, String> urls) throws JSONException {
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Example: an item with picId "p1" gains a url key when p1 has an uploaded record.
            // Items that are not objects, or whose id has no record, are left without a url.
            if (item != null && urls.containsKey(item.optString(idKey))) {
                item.put("url", urls.get(item.optString(idKey)));
            }
        }
        return array.toString();
    }
}
