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

import java.util.List;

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
            List<PhotoUploadEntity> photos = PhotoUploadEntity.find(PhotoUploadEntity.class, WHERE_BIZ, params);
            List<FileUploadEntity> files = FileUploadEntity.find(FileUploadEntity.class, WHERE_BIZ, params);
            if (!allUploaded(photos, files)) {
                LogUtil.i(getClass(), "photos or files not uploaded yet: " + business.bizId);
                continue;
            }
            try {
                RequestParams requestParams = new RequestParams();
                requestParams.put("bizId", business.bizId);
                requestParams.put("tenantId", business.tenantId);
                requestParams.put("bizData", business.bizData);
                requestParams.put("photos", withPhotoUrls(business.photos, photos));
                requestParams.put("fileList", withFileUrls(business.fileList, files));
                requestParams.put("saveTime", business.saveTime);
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

    private boolean allUploaded(List<PhotoUploadEntity> photos, List<FileUploadEntity> files) {
        for (PhotoUploadEntity photo : photos) {
            if (StringUtils.isNull(photo.ossUrl)) {
                return false;
            }
        }
        for (FileUploadEntity file : files) {
            if (StringUtils.isNull(file.ossUrl)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 给图片数组中的每一项加上已上传图片的 url（按 picId 对应）
     */
    private String withPhotoUrls(String photosJson, List<PhotoUploadEntity> photos) throws JSONException {
        JSONArray array = new JSONArray(StringUtils.isNull(photosJson) ? "[]" : photosJson);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            for (PhotoUploadEntity photo : photos) {
                if (photo.picId.equals(item.optString("picId"))) {
                    item.put("url", photo.ossUrl);
                }
            }
        }
        return array.toString();
    }

    /**
     * 给文件数组中的每一项加上已上传文件的 url（按 fileId 对应）
     */
    private String withFileUrls(String filesJson, List<FileUploadEntity> files) throws JSONException {
        JSONArray array = new JSONArray(StringUtils.isNull(filesJson) ? "[]" : filesJson);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            for (FileUploadEntity file : files) {
                if (file.fileId.equals(item.optString("fileId"))) {
                    item.put("url", file.ossUrl);
                }
            }
        }
        return array.toString();
    }
}
