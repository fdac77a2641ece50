/*
 * Pager adapter that turns an array of drawable names into pages, one GuideFragment per name, each
 * built through GuideFragment.getFragment.
 */
package com.zalrevio.plugin.guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * 引导页适配器：每个图片名一页 GuideFragment
 */
public class GuideAdapter extends FragmentPagerAdapter {

    private final String[] mDrawableNames;

    public GuideAdapter(FragmentManager fm, String[] drawableNames) {
        super(fm);
        mDrawableNames = drawableNames;
    }

    @Override
    public Fragment getItem(int position) {
        // position is used directly as an array index; the page count is the array length.
        return GuideFragment.getFragment(mDrawableNames[position]);
    }

    @Override
    public int getCount() {
        return mDrawableNames.length;
    }
}
