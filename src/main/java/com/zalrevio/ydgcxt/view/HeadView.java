/*
 * A title bar that inflates the view_head layout into itself and exposes setters for its
 * background, title text and right-hand text button. The back icon finishes whatever activity
 * ActivityUtil reports as top, which need not be the one hosting this view. Child views are looked
 * up by name at runtime through ResourceUtils.
 */
package com.zalrevio.ydgcxt.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.ydgcxt.util.ActivityUtil;
import com.zalrevio.ydgcxt.util.ViewUtil;

public class HeadView extends LinearLayout {
    private View headView;
    private RelativeLayout root;
    private ImageView back;
    private TextView title, rightBtn;

    /**
     * All three constructors call initView, so the bar is built the same way whether it is created
     * from code or from XML.
     */
    public HeadView(Context context) {
        super(context);
        initView(context);
    }

    public HeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public HeadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public void initView(Context context) {

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflating with a null parent means the layout root's own layout params are not applied
        // when addView attaches it.
        headView = layoutInflater.inflate(ResourceUtils.layout
                (getContext(), "view_head"), null);
        addView(headView);

        // root is searched from this view while the others are searched in headView; both lookups
        // work because headView is a child of this view.
        root = (RelativeLayout) findViewById(ResourceUtils.id(getContext(), "root"));
        back = (ImageView) headView.findViewById(ResourceUtils
                .id(getContext(), "back"));
        back.setOnClickListener(new OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // If no activity is tracked, the click does nothing.
                Activity activity = ActivityUtil.getActivityManager().getTopActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        ViewUtil.enlargeClickRect(back, 10, 10, 10, 10);

        title = (TextView) headView.findViewById(ResourceUtils.id
                (getContext(), "title"));

        rightBtn = (TextView) headView.findViewById(ResourceUtils
                .id(getContext(), "rightBtn"));
    }

    /**
     * This colors the inflated layout's RelativeLayout, not this LinearLayout itself.
     */
    public void setHeadViewColor(int color) {
        root.setBackgroundColor(color);
    }

    public void setTitle(String string) {
        title.setText(string);
    }

    public void setTitle(int resId) {
        title.setText(resId);
    }

    public void setRightBtnText(int resId) {
        rightBtn.setText(resId);
    }

    public void setRightBtnText(String srt) {
        rightBtn.setText(srt);
    }

    public String getRightBtnText() {
        return rightBtn.getText().toString();
    }

    /**
     * Takes View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    public void setRightVisibility(int visibility) {
        rightBtn.setVisibility(visibility);
    }

    /**
     * Replaces any earlier listener; the right button has no listener of its own until this is
     * called.
     */
    public void setRightOnClickListener(OnClickListener listener) {
        rightBtn.setOnClickListener(listener);
    }
}
