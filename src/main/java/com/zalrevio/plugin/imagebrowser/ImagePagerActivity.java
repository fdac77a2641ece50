/*
 * Shows a list of media in a swipeable pager built in code. The media list and the start index
 * come from the launching Intent, and a FragmentStatePagerAdapter creates one ImageFragment per
 * position, given its item, its index and the list size. Fragments register through the listener
 * interface this activity implements and are told of every page change. Errors they report are
 * logged and shown as a toast on the UI thread.
 */
package com.zalrevio.plugin.imagebrowser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.zalrevio.core.L;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片浏览页：一页一张图片（ImageFragment），打开时显示 EXTRA_INDEX 指定的那一张。
 */
public class ImagePagerActivity extends FragmentActivity implements BaseLoadImageFragment.OnFragmentInteractionListener {

    private static final String TAG = "ImagePagerActivity";
    /**
     * ArrayList&lt;MImageBrowser.MediaObj&gt;
     */
    public static final String EXTRA_MEDIAS = "medias";
    /**
     * 打开时显示的位置，从 0 开始
     */
    public static final String EXTRA_INDEX = "index";

    /**
     * 已启动的页面，页面切换时通知它们
     */
    private final List<OnActivityInteractionListener> mListeners = new ArrayList<OnActivityInteractionListener>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<MImageBrowser.MediaObj> list = getIntent().getParcelableArrayListExtra(EXTRA_MEDIAS);

        ViewPager viewPager = new ViewPager(this);
        // The pager adapter needs a container id to restore its fragments.
        viewPager.setId(View.generateViewId());
        setContentView(viewPager);
        // The state adapter creates each page's fragment on demand when the pager asks for that
        // position.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return ImageFragment.create(list.get(position), position, list.size());
            }

            @Override
            public int getCount() {
                return list.size();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (OnActivityInteractionListener listener : mListeners) {
                    listener.onPageSelected(position);
                }
            }
        });
        // false jumps straight to the start page without a scroll animation; without EXTRA_INDEX
        // the first page is shown.
        viewPager.setCurrentItem(getIntent().getIntExtra(EXTRA_INDEX, 0), false);
    }

    @Override
    public void register(OnActivityInteractionListener listener) {
        // A listener added twice is notified twice; unregister removes one occurrence.
        mListeners.add(listener);
    }

    @Override
    public void unregister(OnActivityInteractionListener listener) {
        mListeners.remove(listener);
    }

    /**
     * May be called off the UI thread (the save runs on its own thread).
     */
    @Override
    public void onError(int code, final String error) {
        L.e(TAG, "onError: " + code + " " + error);
        // Logging happens on the calling thread; only the toast is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VdsAgent.showToast(Toast.makeText(ImagePagerActivity.this, error, Toast.LENGTH_SHORT));
            }
        });
    }

    /**
     * 页面切换通知
     */
    public interface OnActivityInteractionListener {
        void onPageSelected(int position);
    }
}
