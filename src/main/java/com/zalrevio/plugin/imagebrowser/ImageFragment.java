/*
 * A concrete image-browser page built on BaseLoadImageFragment. It supplies a zoomable PhotoView
 * layout and spinner, closes the activity on a single tap, and saves the shown image from the base
 * class's save button or from a long-press dialog. Saving runs on a background thread: it copies
 * the displayed bitmap, draws any configured watermark and writes a JPEG to external storage. It
 * then requests a media scan, sends a local save broadcast and shows a toast on the UI thread.
 * Failures are logged and reported to the activity listener with code -1.
 */
package com.zalrevio.plugin.imagebrowser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zalrevio.core.L;
import com.zalrevio.core.util.DrawWaterMarkUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.ResourceUtils;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageFragment extends BaseLoadImageFragment {
  public static final String PARAM_SAVE_ON_LONG_PRESS = "saveOnlongPress";
  protected PhotoView mPhotoView;
  public static final String TAG = "ImageFragment";
  private boolean saveOnlongPress;
  private  ProgressBar mProgressBar;

  public static ImageFragment create(MImageBrowser.MediaObj mediaObj, int position, int total) {
    ImageFragment mImageFragment = new ImageFragment();
    Bundle bundle = BaseLoadImageFragment.getBundle(mediaObj, position, total);
    // The global long-press setting is copied into the arguments at creation, so a recreated
    // fragment keeps the value it was created with.
    bundle.putBoolean(PARAM_SAVE_ON_LONG_PRESS, GlobalImageBrowserParams.getInstance().SaveOnlongPress());
    mImageFragment.setArguments(bundle);
    return mImageFragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    Bundle arguments = getArguments();
      // Defaults to false when the key is missing, for example when the bundle came from getBundle
      // alone.
      saveOnlongPress=arguments.getBoolean(PARAM_SAVE_ON_LONG_PRESS,false);
  }

  @Override
  protected View onCreateMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View imageLayout = inflater.inflate(ResourceUtils.layout(getActivity(), "item_pager_image"), container, false);
    mPhotoView = (PhotoView) imageLayout.findViewById(ResourceUtils.id(getActivity(), "image"));
    // A tap anywhere on the photo closes the whole browser, not just this page.
    mPhotoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
      @Override
      public void onViewTap(View view, float x, float y) {
        if (mActivity != null) {
          mActivity.finish();
        }
      }
    });
    mPhotoView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        if (saveOnlongPress) {
          showPressLongDialog();
        }
        // Returns true even when saving is disabled, so every long press is consumed.
        return true;
      }
    });
    mProgressBar= (ProgressBar) imageLayout.findViewById(ResourceUtils.id(getActivity(), "loading"));
    L.i(TAG, "onCreateView() called with: imageLayout = [" + imageLayout + "]");
    // onAttachView is called to add extra views only when the layout root is a RelativeLayout.
    if (imageLayout instanceof RelativeLayout) {
      onAttachView(inflater, (RelativeLayout) imageLayout, savedInstanceState);
    }
    return imageLayout;
  }

  @Override
  public ImageView getImageView() {
    return mPhotoView;
  }

  @Override
  public ProgressBar getProgressBar() {
    return mProgressBar;
  }

  protected void onAttachView(LayoutInflater inflater, RelativeLayout layout, Bundle savedInstanceState) {

  }
  private void showPressLongDialog() {
          if (mActivity != null) {
              AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
              // There is only one item, at index 0, so which == 0 is the only case that saves.
              builder.setItems(new String[]{"保存图片"}, new DialogInterface.OnClickListener() {
                  @Override
                  @Instrumented
                  public void onClick(DialogInterface dialog, int which) {
                      VdsAgent.onClick(this, dialog, which);
                      switch (which) {
                          case 0:
                              saveImg();
                              break;
                          default:
                              break;
                      }
                  }
              });
              AlertDialog alertDialog = builder.create();
              alertDialog.setCanceledOnTouchOutside(true);
              alertDialog.show();
          }
      }

  @Override
  protected void onSaveImpl(MImageBrowser.MediaObj mediaObj) {
    saveImg();
  }

  protected void saveImg() {
    // Does nothing before attach or before the PhotoView exists.
    if(mActivity!=null&&mPhotoView!=null){
      new Thread(){
        @Override
        public void run() {
          try {
            // The cast requires the PhotoView to hold a BitmapDrawable. Any other drawable, or
            // none, throws, and the catch below handles it.
            Bitmap bitmap = ((BitmapDrawable) mPhotoView.getDrawable()).getBitmap();
            // Drawing into a new bitmap of the same size and config gives a separate copy, so the
            // watermark never touches the bitmap on screen.
            Bitmap createBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Bitmap copy = copy(bitmap, createBitmap);
              WaterPhotoOptions mOptions=    GlobalImageBrowserParams.getInstance().getWaterPhotoOptions();
              // A watermark is drawn only when global watermark options are set.
              if(mOptions!=null){
                  DrawWaterMarkUtils.draw(mOptions.text,mOptions.text_vertical_orient,mOptions.textColor,mOptions.text_horizontal_orient,
                          mOptions.textBackground,copy);
              }
            File file = insertImg(copy);
            // The media-scanner broadcast makes the new file appear in the system gallery.
            mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(file)));
            // Only the copy is recycled; the original bitmap still belongs to the PhotoView.
            MBitmapUtils.recycle(copy);
            LocalBroadcastManager.getInstance(mActivity.getApplicationContext())
                    .sendBroadcast(new Intent("com.zalrevio.image.save"));// 发送保存完成广播
            // The toast must be shown on the UI thread, so it is posted from this worker thread.
            mActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Toast toast = Toast.makeText(mActivity, "已保存到系统相册", Toast.LENGTH_SHORT);
                VdsAgent.showToast(toast);
              }
            });
          } catch (Exception e) {
            L.e(TAG, "" + e);
              if (mOnFragmentInteractionListener != null) {
                  mOnFragmentInteractionListener.onError(-1, "save fail :" + e.getMessage());
              }
          }
        }
      }.start();
    }
  }

  //resource:指输入图片
  //target :指输出图片
  private Bitmap copy(Bitmap resource, Bitmap target) {
    // The identity matrix draws the source 1:1 at the origin, so an 800x600 source exactly fills
    // the 800x600 target made in saveImg.
    Canvas canvas = new Canvas(target);
    Matrix matrix = new Matrix(); //空矩阵，没有进行任何缩放变换
    canvas.drawBitmap(resource, matrix, null);
    return target;
  }
  private File insertImg(Bitmap bitmap) throws Exception {
            File appDir = null;
            String fileName = "";
            if (bitmap != null && mActivity != null) {
                ApplicationInfo applicationInfo = mActivity.getApplicationInfo();
                String name = (String) mActivity.getPackageManager().getApplicationLabel(applicationInfo);
                String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                // The directory is external storage/mysoft/<package name>/<application label>; it
                // is created with any missing parents on first save.
                String dirPath=sdcardPath+ File.separator+"mysoft"+ File.separator+mActivity.getPackageName()+ File.separator+name;
                File dirFile=new File(dirPath);
                if (!dirFile.exists()){//判断文件目录是否存在
                  dirFile.mkdirs();
                }
                    // 保存图片
                    fileName = System.currentTimeMillis() + ".jpg";
                appDir=new File(dirFile,fileName);
                    FileOutputStream fos = new FileOutputStream(appDir);
                    // The image is written as JPEG at quality 75, which drops any alpha.
                    // Exceptions pass up to the catch in saveImg.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                    fos.flush();
                    fos.close();
            }
    // Null when the bitmap or the activity is null.
    return appDir;
        }

}
