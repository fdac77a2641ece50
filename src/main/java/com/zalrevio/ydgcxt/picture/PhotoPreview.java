package com.zalrevio.ydgcxt.picture;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.ydgcxt.util.DensityUtils;
import com.zalrevio.ydgcxt.util.LogUtil;
import com.zalrevio.ydgcxt.util.PictureUtil;
import com.zalrevio.ydgcxt.util.StringUtils;
import com.zalrevio.ydgcxt.util.ToastUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.lang.ref.WeakReference;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 功能描述： 大图预览
 */
public class PhotoPreview extends LinearLayout {
	/**
	 * Used for both target dimensions, so the loader is asked for a bitmap no larger than the
	 * maximum texture size in either direction.
	 */
	private final int maxTextureSize = PictureUtil.getMaxTextureSize();
	private ImageSize imageSize = new ImageSize(maxTextureSize, maxTextureSize);
	private ProgressBar pbLoading;
	private PhotoView ivContent;
	private static final int MSG_PROGRESS_UPDATE = 272;
	/**
	 * Ceiling at which the timed progress stops, short of 100, which only a finished load sets.
	 */
	private static final int DUMMY_LOAD = 95;
	MyHandler mHandler = new MyHandler(this);

	public PhotoPreview(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(ResourceUtils.layout(context, "view_photopreview"), this, true);
		pbLoading = (ProgressBar) findViewById(ResourceUtils.id(context, "pb_loading_vpp"));
		pbLoading.setVisibility(View.GONE);
		ivContent = (PhotoView) findViewById(ResourceUtils.id(context, "iv_content_vpp"));

		// In landscape the caps are swapped, pairing the width cap with DensityUtils.screenHeight.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ivContent.setMaxWidth(DensityUtils.screenHeight);
			ivContent.setMaxHeight(DensityUtils.screenWidth);
		} else {
			ivContent.setMaxWidth(DensityUtils.screenWidth);
			ivContent.setMaxHeight(DensityUtils.screenHeight);
		}
	}

	public void loadImage(PhotoModel photoModel) {
		// A null model or null path returns without loading anything.
		if (photoModel == null || photoModel.getNormalPhoto().path == null) {
			return;
		}
		if (photoModel.getNormalPhoto().path.startsWith("http://")
				|| photoModel.getNormalPhoto().path.startsWith("https://")) {
			loadImage(photoModel.getNormalPhoto().path);
		} else {
			loadImage("file://" + photoModel.getNormalPhoto().path);
		}
	}

	/**
	 * 加载大图片
	 */
	public void reloadImage(String filePath) {
		// Same normalization as loadImage(PhotoModel), starting from a bare path; null or empty
		// input is ignored.
		if (TextUtils.isEmpty(filePath)) {
			return;
		}
		if (filePath.startsWith("http://") || filePath.startsWith("https://")) {
			loadImage(filePath);
		} else {
			loadImage("file://" + filePath);
		}
	}

	private void loadImage(String path) {
		DisplayImageOptions options = null;
		// Disk caching is requested only for remote images; local loads pass null options, so the
		// loader defaults apply.
		if (!isLocal(path)) {
			options = new DisplayImageOptions.Builder().cacheOnDisc(true).build();
		}
		// Computed once before loading, because after the load the image is cached and the check
		// would give a different answer.
		final boolean isNeedShowProgress = isNeedShowProgress(path);
		ImageLoader.getInstance().loadImage(path, imageSize, options, new SimpleImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				if (isNeedShowProgress) {
					pbLoading.setVisibility(View.VISIBLE);
					pbLoading.setProgress(0);
					// Starts the timed progress loop in MyHandler from 0.
					mHandler.sendEmptyMessage(MSG_PROGRESS_UPDATE);
				} else {
					pbLoading.setVisibility(View.GONE);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (isNeedShowProgress && pbLoading.getVisibility() == View.VISIBLE) {
					pbLoading.setProgress(100);
				}

				LogUtil.i(this.getClass(), "imageUri=" + imageUri);
				LogUtil.i(this.getClass(),
						"maxTextureSize=" + maxTextureSize + " width=" + loadedImage.getWidth() + " height="
								+ loadedImage.getHeight());
				setBitMap(loadedImage);

				if (isNeedShowProgress && pbLoading.getVisibility() == View.VISIBLE) {
					// Stops the loop so pending messages don't keep advancing a bar that is now
					// hidden.
					mHandler.removeMessages(MSG_PROGRESS_UPDATE);
					pbLoading.setVisibility(View.GONE);
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				ivContent.setImageDrawable(getResources().getDrawable(
						ResourceUtils.drawable(getContext(), "ic_picture_loadfailed")));
				if (isNeedShowProgress && pbLoading.getVisibility() == View.VISIBLE) {
					mHandler.removeMessages(MSG_PROGRESS_UPDATE);
					pbLoading.setVisibility(View.GONE);
				}

				String toastString = "加载失败(" + failReason.getType() + ")";
				ToastUtil.showToastDefault(getContext(), toastString);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				if (isNeedShowProgress && pbLoading.getVisibility() == View.VISIBLE) {
					mHandler.removeMessages(MSG_PROGRESS_UPDATE);
					pbLoading.setVisibility(View.GONE);
				}
			}
		});
	}

	private void setBitMap(Bitmap bitMap) {
		if (bitMap != null && ivContent != null) {
			BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitMap);
			// Giving the drawable the bitmap's own density keeps it from rescaling the bitmap to
			// the screen density.
			bitmapDrawable.setTargetDensity(bitMap.getDensity());
			ivContent.setImageDrawable(bitmapDrawable);
		}
	}

	// 判断对应图片是否已在内存缓存或磁盘缓存中
	private boolean isBitmapFileExists(String url) {
		boolean result = false;
		// The memory key includes imageSize, so it matches only entries loaded with the same
		// target size used in loadImage.
		String memoryCacheKey = MemoryCacheUtils.generateKey(url, imageSize);
		Bitmap bmp = ImageLoader.getInstance().getMemoryCache().get(memoryCacheKey);
		File imageFile = ImageLoader.getInstance().getDiskCache().get(url);

		// A cached bitmap counts only if it is not recycled, and a disk file only if it exists and
		// is non-empty.
		if ((bmp != null && !bmp.isRecycled()) || (imageFile != null && imageFile.exists() && imageFile.length() > 0)) {
			result = true;
		}
		return result;
	}

	// 判断是否是本地文件
	private boolean isLocal(String url) {
		return StringUtils.getNoneNullString(url).startsWith("file://");
	}

	private boolean isNeedShowProgress(String url) {
		boolean isNeedShowProgress = false;
		boolean isLocal = isLocal(url);
		// Local files never show progress; remote ones show it only when nothing usable is cached.
		if (isLocal) {
			isNeedShowProgress = (!isLocal);
		} else {
			isNeedShowProgress = (!isBitmapFileExists(url));
		}
		return isNeedShowProgress;
	}

	public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener onPhotoTapListener) {
		ivContent.setOnPhotoTapListener(onPhotoTapListener);
	}

	/**
	 * Holds the preview weakly so queued messages don't keep a detached view alive; the loop
	 * simply stops once it is collected.
	 */
	static class MyHandler extends Handler {
		WeakReference<PhotoPreview> weakReference;

		MyHandler(PhotoPreview photoPreview) {
			this.weakReference = new WeakReference<PhotoPreview>(photoPreview);
		}

		@Override
		public void handleMessage(Message msg) {
			if (weakReference == null || weakReference.get() == null) {
				return;
			}
			// Each message adds 2. From 0 the first step gives 2, and the 48th gives 96, which
			// reaches 95 and ends the loop after 47 delays of 200 ms, about 9.4 s.
			int progress = weakReference.get().pbLoading.getProgress();
			progress = progress + 2;
			weakReference.get().pbLoading.setProgress(progress);
			if (progress >= DUMMY_LOAD) {
				removeMessages(MSG_PROGRESS_UPDATE);
			} else {
				sendEmptyMessageDelayed(MSG_PROGRESS_UPDATE, 200);
			}
		}
	}
}
