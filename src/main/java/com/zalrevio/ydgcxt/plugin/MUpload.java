/*
 * Stores business records and their photos and files locally, downloads pictures, and starts
 * uploads, exposed to JavaScript as Cordova actions. "saveData" turns the JSON argument into one
 * BusinessEntity plus a PhotoUploadEntity or FileUploadEntity for each local resource whose file
 * exists. It writes each of them through saveDataToDb, which matches existing rows by their ids
 * and reuses the row id. "uploadData" starts the three background upload services. "downloadPic"
 * fetches each url into a path built by appendFilePath and reports the resulting localResourceId.
 * "syncUploadData" checks its input and hands a SyncUploadEntity to ProgressUploadService.
 * Database and network work runs on Cordova's thread pool, and failures are answered through
 * sendErrorCallback as {code, message}.
 */
package com.zalrevio.ydgcxt.plugin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.zalrevio.ydgcxt.db.BusinessEntity;
import com.zalrevio.ydgcxt.db.FileUploadEntity;
import com.zalrevio.ydgcxt.db.PhotoUploadEntity;
import com.zalrevio.ydgcxt.upload.BusinessUploadService;
import com.zalrevio.ydgcxt.upload.FileUploadService;
import com.zalrevio.ydgcxt.upload.NetworkReceiver;
import com.zalrevio.ydgcxt.upload.PhotoUploadService;
import com.zalrevio.ydgcxt.upload.ProgressUploadService;
import com.zalrevio.ydgcxt.util.ActivityUtil;
import com.zalrevio.ydgcxt.util.DateFormatUtil;
import com.zalrevio.ydgcxt.util.FileUtil;
import com.zalrevio.ydgcxt.util.ListUtil;
import com.zalrevio.ydgcxt.util.LogUtil;
import com.zalrevio.ydgcxt.util.MD5Util;
import com.zalrevio.ydgcxt.util.MySoftDataManager;
import com.zalrevio.ydgcxt.util.StringUtils;
import com.zalrevio.ydgcxt.util.UrlUtil;
import com.orm.SugarRecord;
import com.orm.query.Select;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MUpload extends CordovaPlugin {

	public MUpload() {
	}


	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
		// Only an unrecognised action makes this false.
		boolean flag = true;
		if (action.equals("saveData")) {
			//数据库操作存放在子线程里
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						String bizId = "";
						String tenantId = "";
						String bizData = "";
						String photos = "";
						String fileList = "";
						JSONObject paramObj = args.optJSONObject(0);
						// Order matters: the business entity is added first, so its save deletes
						// the old photo and file rows for the same bizId and tenantId before the
						// new ones are written.
						ArrayList<SugarRecord> saveDataList = new ArrayList<>();
						if (paramObj != null) {
							// Missing ids default to empty strings and are not checked, so a
							// record can be stored with empty bizId or tenantId.
							bizId = paramObj.optString("bizId", "");
							tenantId = paramObj.optString("tenantId", "");
							bizData = StringUtils.getNoneNullString(paramObj.optString("bizData", ""));
							JSONArray photoArray = paramObj.optJSONArray("photos");
							if (photoArray == null) {
								photoArray = new JSONArray();
							}
							// The photo array is kept as JSON text inside the BusinessEntity and
							// parsed again below to build the photo rows.
							photos = StringUtils.getNoneNullString(photoArray.toString());
							JSONArray fileArray = paramObj.optJSONArray("files");
							if (fileArray == null) {
								fileArray = new JSONArray();
							}
							fileList = StringUtils.getNoneNullString(fileArray.toString());
						}
						// This is built even when paramObj is null, and then it carries only empty
						// fields.
						BusinessEntity entity=new BusinessEntity(bizId, tenantId, bizData, photos, fileList, DateFormatUtil.getCurrentTime());
                        saveDataList.add(entity);
						JSONArray photosArry = new JSONArray(photos);
						if(photosArry.length()>0){
							for (int i = 0; i < photosArry.length(); i++) {
								JSONObject photoObj = photosArry.optJSONObject(i);
								if (photoObj != null) {
									String localResourceId = StringUtils.getNoneNullString(photoObj.optString("localResourceId"));
									// Entries that point to http addresses are already remote and
									// get no upload row; only local resource ids continue.
									if(!localResourceId.startsWith("http")&&!localResourceId.startsWith("https")) {
										//如果表示图片存在，才进行存储
										String path=FileUtil.localIdToPath(localResourceId);
										// A photo whose local file is missing is skipped without
										// any error being reported.
										if((FileUtil.isFileExists(path))){
											String picId = StringUtils.getNoneNullString(photoObj.optString("picId"));
											// The boolean flag is stored as 1 or 0.
											int isOriginal = 0;
											if (photoObj.optBoolean("isOriginal")) {
												isOriginal = 1;
											} else {
												isOriginal = 0;
											}
											String remark = StringUtils.getNoneNullString(photoObj.optString("remark"));
											PhotoUploadEntity photo=new PhotoUploadEntity(localResourceId, picId, bizId, tenantId, isOriginal, remark, DateFormatUtil.getCurrentTime(), "");
											saveDataList.add(photo);
										}
									}
								}
							}
						}
						JSONArray filesArry=new JSONArray(fileList);
						if(filesArry.length()>0) {
							for (int i = 0; i < filesArry.length(); i++) {
								JSONObject fileObj = filesArry.optJSONObject(i);
								if (fileObj != null) {
									String localResourceId = StringUtils.getNoneNullString(fileObj.optString("localResourceId"));
									if(!localResourceId.startsWith("http")&&!localResourceId.startsWith("https")) {
                                        //如果表示文件存在，才进行存储
                                        String path=FileUtil.localIdToPath(localResourceId);
                                        // A file whose local path does not exist is skipped
                                        // without any error being reported, the same as for
                                        // photos.
                                        if((FileUtil.isFileExists(path))) {
                                            String fileId = StringUtils.getNoneNullString(fileObj.optString("fileId"));
                                            String fileName = StringUtils.getNoneNullString(fileObj.optString("fileName"));
                                            FileUploadEntity file=new FileUploadEntity(localResourceId, fileId, fileName, bizId, tenantId, DateFormatUtil.getCurrentTime(), "");
                                            saveDataList.add(file);
                                        }
									}
								}
							}
						}
						//判断列表是否为空，如果为空，则表示没有需要插入的数据；否则，表示存在需要插入的数据
						if(!ListUtil.isEmpty(saveDataList)){
							// Rows are written one after another; a failure throws out of the
							// loop, and rows already saved are not rolled back here.
							for(int i=0;i<saveDataList.size();i++){
								SugarRecord sugarRecord=saveDataList.get(i);
								saveDataToDb(sugarRecord);
							}
							//给前端交互返回数据
							if (callbackContext != null) {
								JSONObject returnData = new JSONObject();
								try {
									returnData.put("code", 0);
									returnData.put("message", "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// The success reply is {code:0, message:""} with no data.
								callbackContext.success(returnData);
							}
						}
					} catch (Exception e) {
						// Any exception, including a JSON parse failure or a database error
						// rethrown by saveDataToDb, is reported as code -1 with the exception
						// text.
						sendErrorCallback(callbackContext,-1,e.toString());
					}
				}
			});
		} else if (action.equals("uploadData")) {
			// This only starts the services; no callback is sent for this action.
			startUploadService();
		} else if (action.equals("downloadPic")) {
			try {
				JSONArray paramArray = args.optJSONArray(0);
				final ArrayList<DownloadEntityPic> entities = new ArrayList<>();
				if (paramArray != null) {
					for (int i = 0; i < paramArray.length(); i++) {
						// getJSONObject throws when an element is not an object, and the outer
						// catch then fails the whole call.
						JSONObject tempJson = paramArray.getJSONObject(i);
						if (tempJson != null) {
							String url = tempJson.optString("url", "");
							String picId = tempJson.optString("picId", "");
							//url和图片Id都不允许为空
							if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(picId)) {
								DownloadEntityPic entity = new DownloadEntityPic(url, picId);
								entities.add(entity);
							}
						}
					}
				}
				// If no entry has both url and picId, nothing is downloaded and "参数不合法" is
				// returned.
				if (ListUtil.isEmpty(entities)) {
					sendErrorCallback(callbackContext,-1,"参数不合法");
				}else {
					//开启线程执行文件下载
					cordova.getThreadPool().execute(new Runnable() {
						@Override
						public void run() {
                            try {
                                JSONArray returnData = new JSONArray();
                                // Downloads run one at a time on this pool thread. A failed
                                // download still adds an entry, with an empty localResourceId.
                                for (DownloadEntityPic entity : entities) {
                                    JSONObject tempJson = download(entity);
                                    returnData.put(tempJson);
                                }
                                JSONObject result = new JSONObject();
                                result.put("code", 0);
                                result.put("message", "");
                                result.put("data", returnData);
                                LogUtil.i(getClass(), result.toString());
                                if (callbackContext != null) {
                                    callbackContext.success(result);
                                }
                            }catch (Exception e){
                                sendErrorCallback(callbackContext, -1, e.toString());
                            }
						}
					});
				}
			} catch (Exception e) {
				sendErrorCallback(callbackContext,-1,e.toString());
			}
		} else if (action.equals("syncUploadData")) {
			//数据上传放在子线程进行异步处理
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					// The network is checked first, so an offline device gets an error without any
					// parameter parsing.
					if (!NetworkReceiver.isNetworkConnected(cordova.getActivity())) {
						sendErrorCallback(callbackContext,-1,"网络连接不可用，请检查网络设置");
					}else {
                        try {
                            JSONObject paramObj = args.optJSONObject(0);
                            SyncUploadEntity entity = new SyncUploadEntity();
                            // PIC is the default. It changes to FILE only when the photo object
                            // gives no localResourceId.
                            entity.uploadFileType = UploadFileType.PIC;
                            if (paramObj != null) {
                                // For example, 300 becomes 1000, 2500 stays 2500, and a missing
                                // value gives 1000.
                                entity.interval = paramObj.optInt("interval", 1000);
                                //如果接口间隔小于1000ms，默认设置为1000
                                if (entity.interval < 1000) {
                                    entity.interval = 1000;
                                }
                                entity.tenantId = StringUtils.getNoneNullString(paramObj.optString("tenantId", ""));
                                JSONObject photo = paramObj.optJSONObject("photo");
                                if (photo != null) {
                                    entity.localResourceId = StringUtils.getNoneNullString(photo.optString("localResourceId", ""));
                                    entity.picId = StringUtils.getNoneNullString(photo.optString("picId", ""));
                                    entity.isOriginal = photo.optBoolean("isOriginal", false);
                                    entity.remark = StringUtils.getNoneNullString(photo.optString("remark", ""));
                                }
                                // When both photo and file are present, the photo wins and the
                                // file object is ignored.
                                if (StringUtils.isNull(entity.localResourceId)) {
                                    JSONObject file = paramObj.optJSONObject("file");
									entity.uploadFileType=UploadFileType.FILE;
                                    if (file != null) {
                                        entity.localResourceId = StringUtils.getNoneNullString(file.optString("localResourceId", ""));
                                        entity.fileId = StringUtils.getNoneNullString(file.optString("fileId", ""));
                                        entity.fileName = StringUtils.getNoneNullString(file.optString("fileName", ""));
                                    }
                                }
                            }
                            // Both tenantId and a localResourceId, taken from either the photo or
                            // the file, are required.
                            if (StringUtils.isNull(entity.tenantId) || StringUtils.isNull(entity.localResourceId)) {
                                //如果租户ID或者对应的本地图片ID不存在，则表示参数不正确
                                sendErrorCallback(callbackContext, -1, "参数不合法");
                            } else {
								String path=FileUtil.localIdToPath(entity.localResourceId);
								// The local file must exist before the upload starts; otherwise
								// the call fails with code -1.
								if(FileUtil.isFileExists(path)){
									syncUploadFile(callbackContext, entity);
								}else{
									sendErrorCallback(callbackContext, -1, "找不到localId对应的图片或者文件");
								}
                            }
                        }catch (Exception e){
                            sendErrorCallback(callbackContext, -1, e.toString());
                        }
					}
				}
			});

		} else {
			flag = false;
		}
		return flag;
	}

	/**
	 * 统一封装错误日志返回
	 *
	 * @param callbackContext 回调函数句柄
	 * @param code            返回错误码
	 * @param message         返回错误信息
	 */
	private void sendErrorCallback(CallbackContext callbackContext, int code, String message) {
		// With a null callback the error is dropped silently.
		if (callbackContext != null) {
			JSONObject err = new JSONObject();
			try {
				err.put("code", code);
				err.put("message", message);
				callbackContext.error(err);
			} catch (JSONException e) {
				// If the JSON object cannot be built, the error is sent as a plain string.
				callbackContext.error(e.toString());
			}
		}
	}

	/**
	 * 执行同步图片或文件上传
	 * @param callbackContext 上传完成后的回调函数
	 */
	private void syncUploadFile(CallbackContext callbackContext, SyncUploadEntity entity) {
		// The service gets the application context and the callback, so it answers the JavaScript
		// side itself.
		ProgressUploadService service = new ProgressUploadService(this.cordova.getActivity().getApplication(), callbackContext,entity);
		service.upload();
	}

	/**
	 * 插入数据到数据库中
	 *
	 * @param entity
	 */
	private void saveDataToDb(SugarRecord entity) {
		try {
			if (entity != null) {
                Class cls = null;
                String sql = "";
                String[] params = null;
				if (entity instanceof BusinessEntity) {
                    cls = BusinessEntity.class;
					// Saving a business record first deletes every photo and file row with the
					// same bizId and tenantId, so a re-save replaces the attachment list with the
					// new one.
					sql="BIZ_ID=? AND TENANT_ID=?";
					params=new String[]{((BusinessEntity)entity).bizId,((BusinessEntity)entity).tenantId};
					PhotoUploadEntity.deleteAll(PhotoUploadEntity.class,sql,params);
					FileUploadEntity.deleteAll(FileUploadEntity.class,sql,params);
				} else if (entity instanceof PhotoUploadEntity) {
                    cls = PhotoUploadEntity.class;
					sql="PIC_ID=? AND BIZ_ID=? AND TENANT_ID=?";
					params=new String[]{((PhotoUploadEntity)entity).picId,((PhotoUploadEntity)entity).bizId,((PhotoUploadEntity)entity).tenantId};
				} else if (entity instanceof FileUploadEntity) {
                    cls = FileUploadEntity.class;
					sql="FILE_ID=? AND BIZ_ID=? AND TENANT_ID=?";
					params=new String[]{((FileUploadEntity)entity).fileId,((FileUploadEntity)entity).bizId,((FileUploadEntity)entity).tenantId};
				}
                // An existing row is looked up by its key columns. Copying its id makes save()
                // write over that row instead of adding a second one.
                SugarRecord tempEntity = (SugarRecord) getRecord(cls, sql, params);
                if (tempEntity != null) {
                    LogUtil.i(getClass(), "getId=" + tempEntity.getId());
                    entity.setId(tempEntity.getId());
                }
				entity.save();
			}
		} catch (Exception e) {
			// saveData answers the error instead of success
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the first matching row, or null when none matches.
	 */
	private <T> T getRecord(Class<T> record, String condition, String[] params) {
		return Select.from(record).where(condition, params).first();
	}

	/**
	 * 启动业务数据、图片和文件的上传服务
	 */
	public static void startUploadService() {
		// When there is no top activity, no service is started and nothing is reported.
		Activity activity = ActivityUtil.getActivityManager().getTopActivity();
		if (activity != null) {
			Intent businessIntent = new Intent(activity, BusinessUploadService.class);
			activity.startService(businessIntent);
			Intent photoIntent = new Intent(activity, PhotoUploadService.class);
			activity.startService(photoIntent);
			Intent fileIntent=new Intent(activity, FileUploadService.class);
			activity.startService(fileIntent);
		}
	}

	/**
	 * 根据文件URL生成文件对应的本地保存路
	 *
	 * @param url 图片URL地址
	 * @return URL对应的本地文件全路径
	 */
	public static String appendFilePath(String url) {
		String fileDirectory = FileUtil.getStoragePath(MySoftDataManager.getInstance().getContext());
		String relativePath = appendRelativePath(url);
		StringBuilder sb = new StringBuilder();
		sb.append(fileDirectory).append(File.separator).append(relativePath);
		return sb.toString();
	}

	/**
	 * 根据URL生成文件相对保存路径
	 *
	 * @param url 资源文件URL地址
	 * @return URL对应本地文件的相对保存路径
	 */
	private static String appendRelativePath(String url) {
		StringBuilder sb = new StringBuilder();
		// A url without a separator is stored under the MD5 of the whole url, with no extension.
		int lastSeparatorPosition=url.lastIndexOf(File.separator);
		if(lastSeparatorPosition<0){
			sb.append(MD5Util.getMD5String(url));
		}else{
			// Both parts are lowercased, so urls that differ only in letter case share one local
			// file.
			String parent=url.substring(0,lastSeparatorPosition).toLowerCase(Locale.getDefault());
			String name=url.substring(lastSeparatorPosition+1).toLowerCase(Locale.getDefault());
			sb.append(MD5Util.getMD5String(parent)).append(File.separator).append(name);
			LogUtil.i("MUpload","parent:"+parent+" name:"+name);
		}
		return sb.toString();
	}

	private JSONObject download(DownloadEntityPic downloadEntity) throws JSONException {
		// The path is built from the decoded url, so encoded and plain forms of the same address
		// share one file. The request uses the encoded form.
		String decodeUrl = UrlUtil.decodeUrl(downloadEntity.url);
		String fileSavePath = appendFilePath(decodeUrl);
		final String downloadUrl = UrlUtil.encodeUrl(decodeUrl);
		JSONObject jsonObject = new JSONObject();
		LogUtil.i(getClass(), "start download url " + downloadUrl);
		SyncHttpClient client = new SyncHttpClient();
		// Encoding is turned off here because UrlUtil has already encoded the url.
		client.setURLEncodingEnabled(false);
		try {
			// SyncHttpClient runs the request on this thread, so the file is finished or removed
			// before the existence check below. The false flags make it overwrite the target file
			// rather than append to it.
			client.get(downloadUrl, new FileAsyncHttpResponseHandler(new File(fileSavePath), false, false) {
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
					LogUtil.i(getClass(), "download onFailure  statusCode:" + statusCode + "  throwable:" + throwable.getMessage());
					if (file != null && file.exists()) {
						// The partial file is removed so that the check below reports an empty
						// localResourceId for this url.
						file.delete();
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, File file) {
					LogUtil.i(getClass(), "download onSuccess");
				}
			});
		}catch (java.lang.Error e){
		}
		// Success is judged only by whether the target file exists afterwards; a file left by an
		// earlier download also counts as success.
		jsonObject.put("url", downloadEntity.url);
		String localResourceId = "";
		if (FileUtil.isFileExists(fileSavePath)) {
			localResourceId = StringUtils.getNoneNullString(FileUtil.pathToLocalId(fileSavePath));
		}
		jsonObject.put("localResourceId", localResourceId);
		jsonObject.put("picId", downloadEntity.picId);
		LogUtil.i(getClass(), "finish download");
		return jsonObject;
	}

	@Override
	public void onDestroy() {
	}

    /**
     * Holds one requested picture; execute only creates it when both url and picId are non-empty.
     */
    class DownloadEntityPic {
        public String url = "";
        public String picId;

        public DownloadEntityPic(String url, String picId) {
            this.url = url;
            this.picId = picId;
        }
    }

	public enum UploadFileType{
		FILE("FILE"),PIC("PIC");
		private String type;
		UploadFileType(String type){
			this.type=type;
		}
		public String type(){
			return this.type;
		}
	}

	/**
	 * Filled by syncUploadData: picId, isOriginal and remark apply to PIC uploads, and fileId and
	 * fileName apply to FILE uploads.
	 */
	public class SyncUploadEntity{
		public UploadFileType uploadFileType;
		/**
		 * The minimum of 1000 is applied in syncUploadData, not here.
		 */
		public int interval = 1000;
		public String tenantId = "";
		public String localResourceId = "";
		public String picId = "";
		public String fileId="";
		public boolean isOriginal = false;
		public String remark = "";
		public String fileName="";
		//图片大小
		public int imageSize=0;
		//文件大小
		public int fileSize=0;
	}
}
