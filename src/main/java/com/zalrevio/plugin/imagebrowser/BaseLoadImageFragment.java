/*
 * Base class for image-browser pages. Each page gets a media object, its index and the total count
 * as arguments. When its view is created it wires a back button, a position/total title and a save
 * button, then starts an asynchronous Universal Image Loader request into the subclass's
 * ImageView. If the host activity implements OnFragmentInteractionListener, a listener is
 * registered in onStart and unregistered in onStop; page-selection events reach onPageSelectedImpl
 * through it, and notifyError sends errors back.
 */
package com.zalrevio.plugin.imagebrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zalrevio.core.L;
import com.zalrevio.core.util.ResourceUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 *
 * 图片显示基类
 */
@Instrumented
public abstract class BaseLoadImageFragment extends Fragment {
    /**
     * 日志标识
     */
    private static final String TAG  = "BaseLoadImageFragment";
    /**
     * Set in onAttach and used as the Context for resource lookups, broadcasts and finish();
     * callbacks that may run later check it for null.
     */
    protected Activity                          mActivity;
    /**
     * Argument keys written by getBundle and read back in onAttach.
     */
    public static final String PARAM_MEDIA = "MediaObj";
    public static final String PARAM_POSITION = "position";
    public static final String PARAM_TOTAL = "total";

    /**
     * Its getImgUrl value decides the disk-cache policy and is the uri that gets loaded.
     */
    protected MImageBrowser.MediaObj mMediaObj;
    protected int mPosition;
    /**
     * 加载中
     */
    protected ProgressBar mHeadLoading;
    /**
     * Used only for the title: mPosition 2 and mTotal 5 give "3/5".
     */
    private int mTotal;
    /**
     * Rebuilt on each attach by setDisplayImageOptions and passed to the single displayImage call
     * in onCreateView.
     */
    private DisplayImageOptions options;

    @NonNull
    public static Bundle getBundle(MImageBrowser.MediaObj mediaObj, int index, int total) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(PARAM_MEDIA, mediaObj);
        bundle.putInt(PARAM_POSITION, index);
        bundle.putInt(PARAM_TOTAL, total);
        return bundle;
    }

    /**
     * Activity接口
     */
    protected OnFragmentInteractionListener mOnFragmentInteractionListener;

    private TextView tv_title;


    private View btn_back;
    protected TextView mSaveImg;
    private boolean isLocal;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
        if (mActivity instanceof OnFragmentInteractionListener) {
            mOnFragmentInteractionListener = (OnFragmentInteractionListener) mActivity;
        }
        Bundle arguments = getArguments();
        // Requires arguments built by getBundle. The media object must be present, because
        // setDisplayImageOptions reads its url right after.
        mMediaObj=arguments.getParcelable(PARAM_MEDIA);
        mPosition=arguments.getInt(PARAM_POSITION);
        mTotal=arguments.getInt(PARAM_TOTAL);
        // Runs last, because the options depend on mMediaObj's url and on a placeholder drawable
        // looked up through mActivity.
        setDisplayImageOptions();

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart: ");
        if (mOnFragmentInteractionListener != null) {
            // Registration lasts from onStart to onStop, so only started pages receive
            // page-selection calls. The same listener field is passed to both calls so that
            // unregister matches.
            mOnFragmentInteractionListener.register(mOnActivityInteractionListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop: ");
        if (mOnFragmentInteractionListener != null) {
            mOnFragmentInteractionListener.unregister(mOnActivityInteractionListener);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once the reference is cleared after detach, notifyError does nothing.
        if (mOnFragmentInteractionListener != null)
            mOnFragmentInteractionListener = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: " + this);
        // The subclass layout must contain views named btn_back, tv_title and tv_save, because
        // each is used below without a null check.
        View view = onCreateMainView(inflater, container, savedInstanceState);

        int ly_left_id = ResourceUtils.id(mActivity, "btn_back");
        btn_back = view.findViewById(ly_left_id);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (mActivity != null)
                    mActivity.finish();
            }
        });

        int tv_title_id = ResourceUtils.id(mActivity, "tv_title");
        tv_title = (TextView) view.findViewById(tv_title_id);
        mSaveImg = (TextView) view.findViewById(ResourceUtils.id("tv_save"));
        mHeadLoading = (ProgressBar) view.findViewById(ResourceUtils.id("head_loading"));
        // The save button is made visible only on ImageFragment pages with toolbar parameters
        // configured; otherwise it keeps the visibility set in its layout.
        if (GlobalImageBrowserParams.getInstance().getToolbarParams() != null&&this instanceof ImageFragment) {
            mSaveImg.setVisibility(View.VISIBLE);
        }
        tv_title.setText((mPosition + 1) + "/" + mTotal);
             mSaveImg.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                onSaveImpl(mMediaObj);
            }
        });
        // Taken from the subclass before the request because the listener callbacks use it, so
        // onCreateMainView must already have created it.
        final ProgressBar spinner = getProgressBar();
        ImageLoader.getInstance()
                .displayImage(mMediaObj.getImgUrl(), getImageView(), options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        spinner.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        String message = null;
                        // Turns the failure type into readable text for the log and the broadcast.
                        switch (failReason.getType()) {
                            case IO_ERROR:
                                message = "Input/Output error";
                                break;
                            case DECODING_ERROR:
                                message = "Image can't be decoded";
                                break;
                            case NETWORK_DENIED:
                                message = "Downloads are denied";
                                break;
                            case OUT_OF_MEMORY:
                                message = "Out Of Memory error";
                                break;
                            case UNKNOWN:
                                message = "Unknown error";
                                break;
                        }
                        L.w(TAG, "message:" + message);
                        spinner.setVisibility(View.GONE);
                        if (mActivity != null) {
                            Intent intent = new Intent();
                            intent.putExtra("url", "error://" + message);
                            intent.setAction("com.zalrevio.image.browser");
                            LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        spinner.setVisibility(View.GONE);
                        if (mActivity != null) {
                            Intent intent = new Intent();
                            // On success the loaded uri is sent unchanged.
                            intent.putExtra("url", imageUri);
                            intent.setAction("com.zalrevio.image.browser");
                            LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(intent);
                        }
                    }
                });
        return view;
    }

    private void setDisplayImageOptions() {
        // Any url not starting with http or ftp counts as local, including null.
        isLocal = !isNetworkImages(mMediaObj.getImgUrl());
        int photoId = ResourceUtils.drawable(mActivity, "mimagebrowser_photo");
        // An empty uri and a failed load show the same placeholder. RGB_565 uses two bytes per
        // pixel and has no alpha channel.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().showImageForEmptyUri(photoId)
                .showImageOnFail(photoId).resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300));

        // The builder already turned disk caching on. This branch turns it off again for local
        // sources and leaves it on for network images.
        if (isLocal) {
            options = builder.cacheOnDisc(false).build();
        } else {
            options = builder.cacheOnDisc(true).build();
        }
    }
    /**
     * 是否是网络地址
     * @param str
     * @return
     */
    private boolean isNetworkImages(String str) {
        return str != null && (str.startsWith("http")|| str.startsWith("ftp"));
    }

    /**
     * 得到主布局
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    protected abstract View onCreateMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Called after onCreateMainView returns, so the subclass must create the spinner there.
     */
    public abstract ProgressBar getProgressBar();

    public abstract ImageView getImageView();

    /**
     * 通知错误
     *
     * @param code
     * @param message
     */
    public void notifyError(int code, String message) {
        // The error is dropped without notice when the activity does not implement the listener,
        // or after detach.
        if (mOnFragmentInteractionListener != null)
            mOnFragmentInteractionListener.onError(code, message);
    }

    /**
     * One instance per fragment, so that register and unregister receive the same object.
     */
    private final OnActivityInteractionListenerImpl mOnActivityInteractionListener = new OnActivityInteractionListenerImpl();

    /**
     * Called by the save button. It does nothing here; ImageFragment overrides it to save the
     * image.
     */
    protected void onSaveImpl(MImageBrowser.MediaObj mediaObj) {

    }

    private class OnActivityInteractionListenerImpl implements ImagePagerActivity.OnActivityInteractionListener {

        @Override
        public void onPageSelected(int position) {
            // Passes the activity's page-selection event to the overridable hook.
            onPageSelectedImpl(position);
        }
    }

    protected void onPageSelectedImpl(int position) {
    }

    //切换返回、保存按钮与标题的显示
    protected void controllerNotStartPlayTitleBar() {
        // btn_back's visibility serves as the toggle state. The back and save buttons flip
        // together, and the title always takes the opposite state.
        if (btn_back.getVisibility() == View.VISIBLE) {
            //执行隐藏
            btn_back.setVisibility(View.GONE);
            mSaveImg.setVisibility(View.GONE);
            tv_title.setVisibility(View.VISIBLE);
        } else {
            //需要打开
            btn_back.setVisibility(View.VISIBLE);
            mSaveImg.setVisibility(View.VISIBLE);
            tv_title.setVisibility(View.GONE);
        }
    }
    //切换返回、保存按钮的显示，标题始终隐藏
    protected void controllerPlayTitleBar() {
        // Same toggle as above, except the title stays GONE in both branches.
        if (btn_back.getVisibility() == View.VISIBLE) {
            //执行隐藏
            btn_back.setVisibility(View.GONE);
            mSaveImg.setVisibility(View.GONE);
            tv_title.setVisibility(View.GONE);
        } else {
            //需要打开
            btn_back.setVisibility(View.VISIBLE);
            mSaveImg.setVisibility(View.VISIBLE);
            tv_title.setVisibility(View.GONE);
        }
    }
    //标题栏中间标题隐藏
    protected void hideTitle() {
        tv_title.setVisibility(View.GONE);
    }

    protected void showTitle() {
        tv_title.setVisibility(View.VISIBLE);
    }
    //隐藏所有titleBar
    protected void hideAllTitleBar() {
        // Like the other title-bar helpers, this needs onCreateView to have run, because these
        // views are assigned only there.
        btn_back.setVisibility(View.GONE);
        mSaveImg.setVisibility(View.GONE);
        tv_title.setVisibility(View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each lifecycle override calls super first and then reports to VdsAgent.
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        VdsAgent.onFragmentPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        VdsAgent.onFragmentResume(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }

    /**
     * Activity接口
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called from onStart and onStop with the page's single listener instance.
         */
        void register(ImagePagerActivity.OnActivityInteractionListener listener);

        void unregister(ImagePagerActivity.OnActivityInteractionListener listener);

        /**
         * Receives the codes passed to notifyError and the -1 that ImageFragment uses when a save
         * fails.
         */
        void onError(int code, String error);
    }
}
