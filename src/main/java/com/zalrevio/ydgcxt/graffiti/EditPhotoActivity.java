/*
 * Shows a photo for doodling and returns the saved drawing to the screen that launched it. The
 * image address from the launching Intent goes to TuyaView, whose load callbacks drive a round
 * progress bar, and the save button writes the drawing and finishes with its local path. The inner
 * handler fakes progress while a remote image downloads, and the load callbacks either jump the
 * bar to 100 or hide it. Red and blue buttons switch the pen colour, the cancel button and the
 * back key undo strokes, and onDestroy frees the view's bitmaps.
 */
package com.zalrevio.ydgcxt.graffiti;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.ydgcxt.BaseActivity;
import com.zalrevio.ydgcxt.util.LogUtil;
import com.zalrevio.ydgcxt.util.ToastUtil;
import com.zalrevio.ydgcxt.view.HeadView;
import com.zalrevio.ydgcxt.view.RoundProgressBarWidthNumber;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * 功能：涂鸦
 */
public class EditPhotoActivity extends BaseActivity {

    private static final int MSG_PROGRESS_UPDATE = 0x110;
    /**
     * Cap for the simulated progress: ticks stop once the bar reaches 95 or more, leaving the rest
     * to onLoadComplete, which sets 100.
     */
    private static final int DUMMY_LOAD = 95;//模拟正常加载图片的完成进度
    private ImageView iv_red;
    private ImageView iv_blue;
    private TextView tv_save;
    private TextView tv_cancel;
    private String imageUrl;//需要编辑的图片的地址
    /**
     * Read from the launching Intent with a default of 100 and put back unchanged into the result
     * Intent on save.
     */
    private int thumbnailSize;//缩略图尺寸，保存时原样返回

    private HeadView headView;
    private TuyaView tuyaView;
    private RoundProgressBarWidthNumber progressBar;

    MyHandler mHandler = new MyHandler(this);

    /**
     * Holds the activity only weakly, so a pending delayed message does not keep a destroyed
     * activity reachable; any message arriving after the activity is gone is dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<EditPhotoActivity> weakReference;

        MyHandler(EditPhotoActivity activity) {
            weakReference = new WeakReference<EditPhotoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (weakReference == null || weakReference.get() == null) {
                return;
            }

            // Each tick adds 2 and reschedules itself 200 ms later. Starting at 0, the bar reads
            // 96 after the 48th tick, about 9.4 s after the first message, and the loop stops
            // there.
            int currentProgress = weakReference.get().progressBar.getProgress() + 2;
            weakReference.get().progressBar.setProgress(currentProgress);
            if (currentProgress >= DUMMY_LOAD) {
                removeMessages(MSG_PROGRESS_UPDATE);
            } else {
                sendEmptyMessageDelayed(MSG_PROGRESS_UPDATE, 200);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageUrl = getIntent().getStringExtra("imageUrl");
        thumbnailSize = getIntent().getIntExtra("thumbnailSize", 100);
        setContentView(ResourceUtils.layout(this,"activity_edit_photo"));

        initView();
    }

    private void initView() {
        headView = (HeadView) findViewById(ResourceUtils.id(this,"headView"));
        headView.setHeadViewColor(Color.parseColor("#ff000000"));
        headView.setTitle(ResourceUtils.string(this,"edit_photo"));

        progressBar = (RoundProgressBarWidthNumber) findViewById(ResourceUtils.id(this,"loading"));
        progressBar.setVisibility(View.GONE);
        tuyaView = (TuyaView) findViewById(ResourceUtils.id(this,"tuya"));
        // TuyaView passes false for local files, so the bar stays hidden for them. With true,
        // start shows the bar and begins the tick loop, and complete, fail and cancel stop the
        // loop and hide the bar, but only while it is visible.
        tuyaView.setOnBitMapLoading(new TuyaView.OnBitMapLoading() {
            @Override
            public void onLoadStart(boolean isNeedShowProgress) {
                LogUtil.i(getClass(),"myselfloadstart");

                if (isNeedShowProgress) {
                    progressBar.setVisibility(View.VISIBLE);
                    mHandler.sendEmptyMessage(MSG_PROGRESS_UPDATE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadComplete(boolean isNeedShowProgress) {
                // Jumps to 100 before hiding and removes the pending tick so the loop ends.
                if (isNeedShowProgress && progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setProgress(100);
                    mHandler.removeMessages(MSG_PROGRESS_UPDATE);
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadFail(boolean isNeedShowProgress) {
                if (isNeedShowProgress && progressBar.getVisibility() == View.VISIBLE) {
                    mHandler.removeMessages(MSG_PROGRESS_UPDATE);
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadCancel(boolean isNeedShowProgress) {
                if (isNeedShowProgress && progressBar.getVisibility() == View.VISIBLE) {
                    mHandler.removeMessages(MSG_PROGRESS_UPDATE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        // Must follow setOnBitMapLoading: for a local file the start and complete callbacks fire
        // synchronously inside this call.
        tuyaView.setTuyaImgUri(imageUrl);
        iv_red = (ImageView) findViewById(ResourceUtils.id(this,"read"));
        iv_blue = (ImageView) findViewById(ResourceUtils.id(this,"blue"));
        tv_save = (TextView) findViewById(ResourceUtils.id(this,"save"));
        tv_cancel = (TextView) findViewById(ResourceUtils.id(this,"cancel"));
        // Switching colour only stores it in TuyaView, and the stroke paint picks it up at the
        // next draw. The two backgrounds are swapped so only the chosen button shows its selected
        // art.
        iv_red.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                tuyaView.changePaintColor(TuyaView.COLOR_RED);
                iv_red.setBackgroundResource(ResourceUtils.drawable(EditPhotoActivity.this,"icon_draw_red_selected"));
                iv_blue.setBackgroundResource(ResourceUtils.drawable(EditPhotoActivity.this,"icon_draw_blue"));
            }
        });
        iv_blue.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                tuyaView.changePaintColor(TuyaView.COLOR_BLUE);
                iv_red.setBackgroundResource(ResourceUtils.drawable(EditPhotoActivity.this,"icon_draw_red"));
                iv_blue.setBackgroundResource(ResourceUtils.drawable(EditPhotoActivity.this,"icon_draw_blue_selected"));
            }
        });
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // If saving throws, no result is set, a toast tells so and the screen stays open.
                try {
                    tuyaView.saveToSDCard();
                    Intent in = new Intent();
                    in.putExtra("graffitiImageUrl", tuyaView.getSaveImageLocalPath());//涂鸦后的图片的地址
                    in.putExtra("thumbnailSize", thumbnailSize);//把缩略图的宽高返回
                    setResult(RESULT_OK, in);
                    finish();

                } catch (IOException e) {
                    e.printStackTrace();
                    ToastUtil.showToastDefault(EditPhotoActivity.this, "保存失败");
                }
            }
        });
        // Undoes the last stroke; it does not leave the screen.
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                tuyaView.undo();
            }
        });
    }

    /**
     * 有撤销记录时 返回键撤销上一笔
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back removes one stroke at a time. Once none remain, it falls through to the superclass
        // handling, and no result has been set on this path.
        if (keyCode == KeyEvent.KEYCODE_BACK && tuyaView.canUndo()) {
            tuyaView.undo();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycles both bitmaps held by the view, so nothing may draw or save from it afterwards.
        if (tuyaView != null) {
            tuyaView.release();
        }
    }
}
