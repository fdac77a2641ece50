/*
 * Shows one guide image. getFragment stores a drawable name in the fragment arguments, and
 * onCreateView inflates the item layout and turns that name into a drawable id. Because the name
 * lives in the arguments, a fragment the framework recreates shows the same image. The lifecycle
 * overrides call super and then pass visibility events to VdsAgent.
 */
package com.zalrevio.plugin.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zalrevio.core.util.ResourceUtils;

/**
 * 引导页面：图片显示Fragment
 */
@Instrumented
public class GuideFragment extends Fragment {

    private static final String RESOURCE_ID = "resourceId";

    public static GuideFragment getFragment(String resourceId) {
        GuideFragment fragment = new GuideFragment();
        Bundle bundle = new Bundle();
        bundle.putString(RESOURCE_ID, resourceId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceUtils.layout(getActivity(), "guide_item"), container, false);
        ImageView imgView = (ImageView) v.findViewById(ResourceUtils.id(getActivity(), "imageView"));

        // The fragment must be created through getFragment; otherwise getArguments has no bundle
        // to read the name from.
        String drawableName = getArguments().getString(RESOURCE_ID);
        int resID = ResourceUtils.drawable(getActivity(), drawableName);
        imgView.setImageResource(resID);

        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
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
}
