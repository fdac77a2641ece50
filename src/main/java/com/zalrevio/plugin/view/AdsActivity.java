/*
 * Shows a full-screen ad image from a file path, counts down, then either opens the guide screen
 * or just closes. onCreate loads the image, processParam copies JSON options into the shared
 * FadeOutTask, and the task is posted on a main-thread handler so it reruns each second. When the
 * duration runs out, or the image or skip label is clicked, launchGuide cancels pending runs, may
 * open the guide and always finishes. A click first sends a local broadcast with the ad payload.
 */
package com.zalrevio.plugin.view;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zalrevio.core.L;
import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.core.view.MActivity;

import java.io.File;

import org.json.JSONObject;

/**
 * desc   : 广告界面
 */
public class AdsActivity extends MActivity implements View.OnClickListener {

    /**
     * 直接启动模式（参数从本地存储读取）
     */
    public static final int APPLICATION_LAUNCH_MODEL = 1;
    /**
     * 外部启动模式
     */
    public static final int EXTERNAL_LAUNCH_MODEL    = 2;

    static String GROWINGIONAME = "com/zalrevio/plugin/view/AdsActivity";

    private static final int TIME_UNIT = 1000;

    private int                    launchModel;
    private Handler                mHandler = new Handler(Looper.getMainLooper());
    private ImageView              imageView;
    private TextView               mSkipTextView;
    /**
     * Ad payload sent with each click broadcast; the image accepts clicks only when this is
     * non-empty and not the text "null".
     */
    private String                 mParams  = "";
    private FadeOutTask            mTask    = new FadeOutTask();
    private String skipTextColor;
    private String countDownTextColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String adsPath = getIntent().getStringExtra("ads_path");
        launchModel = getIntent().getIntExtra("launchModel", APPLICATION_LAUNCH_MODEL);
        L.i(TAG, "adsPath:" + adsPath);

        int layoutId = ResourceUtils.layout(this, "activity_ads");
        setContentView(layoutId);
        imageView = (ImageView) findViewById(ResourceUtils.id(this, "iv_ads"));
        mSkipTextView = (TextView) findViewById(ResourceUtils.id(this, "tv_skip"));
        File f = new File(adsPath);
        Uri u = Uri.fromFile(f);
        imageView.setImageURI(u);
        // Must come before showSkipTextView, which reads skippable and showDuration to build the
        // first label.
        processParam();
        mTask.showSkipTextView();
        mHandler.postDelayed(mTask, TIME_UNIT);
    }

    /**
     * Reads options from preferences in mode 1 or from the intent in mode 2; any other mode leaves
     * them empty. Missing keys default to 3000 ms, not skippable, no countdown and white text. A
     * parse failure is only logged, and settings already applied stay. With options that cannot be
     * parsed, the task keeps duration 0, so the first tick ends the ad after one second.
     */
    private void processParam() {
        String options = "";
        if (launchModel == APPLICATION_LAUNCH_MODEL) {
            options = PrefsUtils.getString(this, "ads_opt");
        } else if (launchModel == EXTERNAL_LAUNCH_MODEL) {
            options = getIntent().getStringExtra("ads_opt");
        }
        try {
            JSONObject jo = new JSONObject(options);
            int duration = jo.optInt("duration", 3000);
            boolean skippable = jo.optBoolean("skippable", false);
            mParams = jo.optString("params", "");
            if (!TextUtils.isEmpty(mParams)) {
                if (!mParams.equals("null")) {
                    imageView.setOnClickListener(this);
                }
            }
            boolean showDuration = jo.optBoolean("showDuration", false);
            mTask.setDuration(duration);
            mTask.setShowDuration(showDuration);
            mTask.setSkippable(skippable);
            skipTextColor = jo.optString("skipTextColor", "#ffffff");
            countDownTextColor = jo.optString("countDownTextColor", "#ffffff");
            // Parsed last, so a bad colour here throws after the task settings are already stored.
            int skipBgColor = Color.parseColor(jo.optString("skipBtnBgColor", "#7f000000"));
            mSkipTextView.setBackgroundColor(skipBgColor);
        } catch (Exception e) {
            Log.w(TAG, "processParam not params:", e);
        }
    }

    private class FadeOutTask implements Runnable {
        private boolean skippable;
        private boolean showDuration;
        private int     count = 0;
        private int     duration;

        public void setDuration(int time) {
            duration = time;
        }

        public void setSkippable(boolean value) {
            skippable = value;
        }

        public void setShowDuration(boolean show) {
            showDuration = show;
        }


        /**
         * Rebuilds the label: with skippable and showDuration set, duration 3000 and count 0, it
         * reads "跳过 3". Only the skippable branch attaches the click listener, and the view is
         * made visible only for non-empty text. A bad colour string skips the remaining spans, but
         * the text is still set.
         */
        public void showSkipTextView() {
            StringBuilder sb = new StringBuilder();
            if (skippable) {
                mSkipTextView.setOnClickListener(AdsActivity.this);
                sb.append("跳过 ");
            }
            if (showDuration) {
                sb.append(duration / TIME_UNIT - count);
            }
            if (!TextUtils.isEmpty(sb)) {
                mSkipTextView.setVisibility(View.VISIBLE);

                SpannableString sp = new SpannableString(sb);
                try {
                    if(skippable){
                        sp.setSpan(new ForegroundColorSpan(Color.parseColor(skipTextColor)), 0, 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    if(showDuration){
                        // 倒计时数字紧跟在“跳过 ”之后，无跳过文字时从开头开始
                        int start = skippable ? 3 : 0;
                        sp.setSpan(new ForegroundColorSpan(Color.parseColor(countDownTextColor)), start, sb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "set color fail:", e);
                }
                mSkipTextView.setText(sp);
            }
        }

        /**
         * Advances one tick, repaints, and reposts while elapsed time is under duration. With 3000
         * ms the label shows 3, 2, 1, 0; at count 3 the test 3000 < 3000 fails, so launchGuide
         * runs instead.
         */
        @Override
        public void run() {
            count++;
            showSkipTextView();
            if (count * TIME_UNIT < duration) {
                mHandler.postDelayed(this, TIME_UNIT);
            } else {
                launchGuide();
            }

        }
    }

    /**
     * Opens the guide only when the integer resource guide_version_code is greater than the stored
     * preference of that key, which defaults to 0. A non-numeric or missing value is logged, and
     * finally always closes this screen.
     */
    public void launchGuide() {
        try {
            // Stops a pending tick, so after a click the countdown cannot call this method again.
            mHandler.removeCallbacks(mTask);
            String guideCodeValue = getString(ResourceUtils.string(this, "guide_version_code"));
            int guideCode = Integer.valueOf(guideCodeValue);
            int value = PrefsUtils.getInt(this, "guide_version_code", 0);
            if (guideCode > value) {
                Intent intent = new Intent("com.zalrevio.plugin.action.guide");
                ComponentName cpn = new ComponentName(getPackageName(), "com.zalrevio.plugin.guide.GuideActivity");
                intent.setComponent(cpn);
                VdsAgent.startActivity(this, intent);
            }
        } catch (NumberFormatException e) {
            L.e(TAG, "guideCodeValue must integer");
        } catch (Exception e) {
            L.e(TAG, "no guideCodeValue.");
        } finally {
            finish();
        }
    }

    /**
     * Back is ignored; only the countdown or a click ends the screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        // The main-looper handler outlives the activity, so a pending tick is removed here.
        mHandler.removeCallbacks(mTask);
        super.onDestroy();
    }

    /**
     * Sends ads_event 102 for the image or 103 for the skip label, then takes the same exit as the
     * countdown.
     */
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        Intent intent = new Intent("com.zalrevio.plugin.action.ads");
        intent.putExtra("params", mParams);
        if (v.getId() == ResourceUtils.id("iv_ads")) {
            intent.putExtra("ads_event", 102);
        } else if (v.getId() == ResourceUtils.id("tv_skip")) {
            intent.putExtra("ads_event", 103);
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        launchGuide();
    }


}
