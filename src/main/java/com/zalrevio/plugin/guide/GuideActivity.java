/*
 * Shows a swipeable series of guide images, one page per entry of a string-array resource, and
 * shows the confirm button only on the last page. Pressing that button saves the guide version
 * from a string resource into preferences and re-broadcasts the launching action locally if it
 * matches. It then returns RESULT_OK and closes. The back key does nothing, and every view, layout
 * and array is looked up by name through ResourceUtils.
 */
package com.zalrevio.plugin.guide;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zalrevio.core.L;
import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.core.util.ResourceUtils;

@SuppressLint("InflateParams")
public final  class GuideActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener {
    static String GROWINGIONAME = "com/zalrevio/plugin/guide/GuideActivity";
    private static final String TAG = "GuideActivity";

    private ViewPager mPager;
    private String[] mGuideDatas;
    private View mTasteBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The array holds drawable names, not ids; GuideFragment resolves each name. Its length
        // sets the page count and the last-page test in onPageSelected.
        int guide_img_ids = ResourceUtils.array(this, "guide_img_ids");
        mGuideDatas = getResources().getStringArray(guide_img_ids);
        L.d(TAG,"mGuideDatas:"+mGuideDatas.length + ", " + mGuideDatas[0] + ", ss:" + mGuideDatas[1]);

        setContentView(ResourceUtils.layout(this, "guide"));
        // Must follow setContentView, because it finds views in the inflated layout, and the
        // assignment of mGuideDatas, because the adapter is built from it.
        setViewListener();
    }
    private void setViewListener() {
        mPager = (ViewPager) findViewById(ResourceUtils.id(this, "viewPager"));
        mTasteBtn = findViewById(ResourceUtils.id(this, "tasteBtn"));

        GuideAdapter adapter = new GuideAdapter(getSupportFragmentManager(), mGuideDatas);
        mPager.setAdapter(adapter);
        mPager.setOnPageChangeListener(this);
        mTasteBtn.setOnClickListener(this);
    }
    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        if (view.getId() == ResourceUtils.id(this, "tasteBtn")) {
            String action = getIntent().getAction();
            L.i(TAG, "action: " + action);
            // The action is re-sent as a local broadcast only when the activity was started with
            // this exact action; other callers get just the result code.
            if ("com.zalrevio.plugin.action.guide".equals(action)) {
                Intent intent = new Intent(action);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
            // Integer.parseInt throws NumberFormatException if the guide_version_code string
            // resource is not a whole number.
            PrefsUtils.putInt(this, "guide_version_code", Integer.parseInt(getString(ResourceUtils.string(this, "guide_version_code"))));
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        L.i(TAG, "onPageSelected position:" + position);
        // Example: with 4 guide images the button appears only at position 3. Swiping back to 2
        // sets it to GONE, so it takes no layout space.
        if (position == mGuideDatas.length - 1) {
            mTasteBtn.setVisibility(View.VISIBLE);
        } else {
            mTasteBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * 重写后退按钮，屏蔽返回
     */
    @Override
    public void onBackPressed() {

    }

}
