/*
 * Builds a reusable header bar. On construction it inflates a header layout into itself, finds the
 * title, the left area, the two right buttons with their wrapping layouts and a divider, and keeps
 * them in fields. Every other method is a thin setter or getter on one of those cached views, so
 * initView must have run first. The title's placement goes through setTitlePosition, which
 * installs fresh RelativeLayout params each time.
 */
package com.zalrevio.ydgcxt.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.ydgcxt.util.ViewUtil;

public class SoftHeadView extends LinearLayout {

	private LinearLayout ly;

	private RelativeLayout ralativelayout_header;
	private View mDividerView;

	private TextView mTvTitle, mTvLeftTwo;

	private Button mRightOne;

	private Button mRightTwo;

	private View mHeadView;

	private LinearLayout mRightOneLayout, mRightTwoLayout; // 右边两个按钮的layout

	public SoftHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Each call inflates and adds another copy of the header and rebinds every field to that copy,
	 * so it is meant to run once, from the constructor.
	 */
	@SuppressLint("InflateParams")
	public void initView(Context context) {

		LayoutInflater inflater = LayoutInflater.from(context);

		// Inflating with a null root drops the layout_* attributes of the layout's root element,
		// so addView gives it this LinearLayout's default layout params instead.
		mHeadView = inflater
				.inflate(ResourceUtils.layout(context, "layout_head"), null);
		/** 把头布局加载进来 */
		addView(mHeadView);
		// 头布局层
		ralativelayout_header = (RelativeLayout) mHeadView.findViewById(ResourceUtils.id(context, "ralativelayout_header"));
		// 头文字 标题
		mTvTitle = (TextView) mHeadView.findViewById(ResourceUtils.id(context,"tv_title"));
		// 右边第一个按钮 文字
		mRightOne = (Button) mHeadView.findViewById(ResourceUtils.id(context,"im_right_one"));
		// 右边第二个(最右边)按钮 文字
		mRightTwo = (Button) mHeadView.findViewById(ResourceUtils.id(context,"im_right_two"));
		// 右边第一个按钮 按钮布局层
		mRightOneLayout = (LinearLayout) mHeadView.findViewById(ResourceUtils.id(context, "layout_right_one"));
		// 右边第二个按钮 按钮布局层
		mRightTwoLayout = (LinearLayout) mHeadView.findViewById(ResourceUtils.id(context,"layout_right_two"));
		// 最左边按钮层
		ly = (LinearLayout) mHeadView.findViewById(ResourceUtils.id(context,"ly_left"));

		mTvLeftTwo = (TextView) mHeadView.findViewById(ResourceUtils.id(context,"tv_left_two"));

		// Searched from this view rather than from mHeadView, so the divider is found anywhere in
		// the hierarchy, including inside the header.
		mDividerView = this.findViewById(ResourceUtils.id(context,"divider"));

		ViewUtil.enlargeClickRect(mRightOneLayout);
		ViewUtil.enlargeClickRect(mRightTwoLayout);
	}

	/**
	 * 设置头部的背景色
	 * 
	 * @param color
	 */
	public void setHeadViewColor(int color) {
		// Colors only the inner RelativeLayout; setHeadBackground colors the whole inflated header
		// root behind it.
		ralativelayout_header.setBackgroundColor(color);
	}

	/** 设置左边按钮布局是否显示 */
	public void setLeftLayoutVisibility(int visible) {
		ly.setVisibility(visible);
	}

	/** 设置左边按钮布局的背景 */
	public void setLeftLayoutBackground(Drawable drawable) {
		ViewUtil.setBackground(ly, drawable);
	}

	/** 设置左边按钮的背景 */
	public void setLeftImage(Drawable drawable) {
		// btn_back is looked up inside ly on each call rather than cached in a field.
		ViewUtil.setBackground(ly
				.findViewById(ResourceUtils.id(getContext(), "btn_back")),
				drawable);
	}

	/** 设置左边按钮是否显示 */
	public void setLeftImgVisibility(int visibility) {
		ly.findViewById(ResourceUtils.id(getContext(), "btn_back")).setVisibility(visibility);
	}

	/** 设置左边按钮的布局参数 */
	public void setLeftImgLayoutParams(LinearLayout.LayoutParams lp) {
		ly.findViewById(ResourceUtils.id(getContext(), "btn_back")).setLayoutParams(lp);
	}

	/**
	 * 设置标题的布局
	 * 
	 * @param lp
	 */
	public void setTitleLayoutParams(RelativeLayout.LayoutParams lp) {
		mTvTitle.setLayoutParams(lp);
	}

	/**
	 * 设置左边两个字的颜色
	 * 
	 * @param color
	 */
	public void setLeftLableColor(int color) {
		((TextView) ly.findViewById(ResourceUtils.id(getContext(), "tv_left_two"))).setTextColor(color);
		mTvLeftTwo.setTextColor(color);
	}

	/**
	 * 设置左边两个字的内容
	 * 
	 * @param txt
	 */
	public void setLeftLableText(int txt) {
		mTvLeftTwo.setText(txt);
	}

	public void setLeftLableText(String txt) {
		mTvLeftTwo.setText(txt);
	}

	public String getLeftLableText() {
		return (String) mTvLeftTwo.getText();
	}

	/**
	 * 设置左边两个字的大小
	 * 
	 * @param size
	 */
	public void setLeftLableTextSize(float size) {
		mTvLeftTwo.setTextSize(size);
	}

	/** 设置左边文字的布局参数 */
	public void setLeftLableLayoutParams(LinearLayout.LayoutParams lp) {
		mTvLeftTwo.setLayoutParams(lp);
	}

	public void setDividerVisibility(int visible) {
		mDividerView.setVisibility(visible);
	}

	/** 设置左边按钮被点击 */
	public void setLeftOnClickListener(View.OnClickListener listener) {
		ly.setOnClickListener(listener);
	}

	/** 设置左边按钮是否可点击 */
	public void setLeftEnableClick(Boolean b) {
		// Both flags are set so the area neither takes clicks nor draws as enabled; b is unboxed,
		// so passing null throws a NullPointerException.
		ly.setClickable(b);
		ly.setEnabled(b);
	}

	/** 设置左边文字是否显示 */
	public void setLeftLabelVisibility(int visible) {
		mTvLeftTwo.setVisibility(visible);
	}

	/** 设置左边文字被点击 */
	public void setLeftTwoOnClickListener(View.OnClickListener listener) {
		mTvLeftTwo.setOnClickListener(listener);
	}

	/** 设置右边第一个按钮布局是否显示 */
	public void setRightOneVisibility(int visible) {
		mRightOneLayout.setVisibility(visible);
	}

	/***
	 * 设置右边第一个按钮的文字颜色
	 * 
	 * @param id
	 */
	public void setRightOneTextColor(int id) {
		// Takes a color value, as TextView.setTextColor(int) expects, not a resource id.
		mRightOne.setTextColor(id);
	}

	/***
	 * 设置按钮是否可点击
	 * 
	 * @param isEnabled
	 */
	public void setRightOneEnable(boolean isEnabled) {
		mRightOneLayout.setEnabled(isEnabled);
	}

	/** 设置右边第一个按钮的背景 */
	public void setRightOneBackground(int id) {
		// Zero clears the background; any other value is used as a drawable resource id.
		if (id == 0) {
			mRightOne.setBackgroundDrawable(null);
		} else {
			mRightOne.setBackgroundResource(id);
		}
	}

	/** 设置右边第一个按钮的布局参数 */
	public void setRightOneLayoutParams(LinearLayout.LayoutParams lp) {
		mRightOne.setLayoutParams(lp);
	}

	/** 设置右边第一个按钮被点击 */
	public void setRightOneLayoutClickListener(View.OnClickListener listener) {
		// A clickable button would consume the tap itself, so it is made non-clickable and its
		// touches fall through to the wrapping layout that holds the listener.
		mRightOne.setClickable(false);
		mRightOneLayout.setOnClickListener(listener);
	}

	/** 设置右边第一个按钮的内容 */
	public void setRightOneContent(int title) {
		mRightOne.setText(title);
	}

	/** 设置右边第一个按钮的内容 */
	public void setRightOneContent(String title) {
		mRightOne.setText(title);
	}

	/** 设置右边第二个按钮布局是否显示 */
	public void setRightTwoVisibility(int visible) {
		mRightTwoLayout.setVisibility(visible);
	}

	/** 设置右边第二个按钮的背景 */
	public void setRightTwoBackground(int id) {
		// The text is cleared first so the button shows only the image; setRightTwoContent does
		// the reverse by clearing the background, so these two setters leave the button showing
		// either text or an image. Zero or a negative id removes the background.
		mRightTwo.setText("");
		if (id <= 0) {
			mRightTwo.setBackgroundDrawable(null);
		} else {
			mRightTwo.setBackgroundResource(id);
		}
	}

	/** 设置右边第二个按钮的布局参数 */
	public void setRightTwoLayoutParams(LinearLayout.LayoutParams lp) {
		mRightTwo.setLayoutParams(lp);
	}

	/** 设置右边第二个按钮的内容 */
	public void setRightTwoContent(int title) {
		mRightTwo.setBackgroundDrawable(null);
		mRightTwo.setText(title);
	}

	/** 设置右边第二个按钮的内容 */
	public void setRightTwoContent(String title) {
		mRightTwo.setBackgroundDrawable(null);
		mRightTwo.setText(title);
	}

	public String getRightTwoContent() {
		return (String) mRightTwo.getText();
	}

	public void setRightTwoTextColor(int color) {
		mRightTwo.setTextColor(color);
	}

	/** 设置右边第二个按钮是否可用 */
	public void setRightTwoEnable(boolean enable) {
		// Only the button itself is disabled; the click listener set by
		// setRightTwoLayoutClickListener sits on mRightTwoLayout, whose enabled state this does
		// not change.
		mRightTwo.setEnabled(enable);
	}

	/** 设置右边第二个按钮被点击 */
	public void setRightTwoLayoutClickListener(View.OnClickListener listener) {
		mRightTwo.setClickable(false);
		mRightTwoLayout.setOnClickListener(listener);
	}

	public void setTitleClickListener(View.OnClickListener listener) {
		mTvTitle.setOnClickListener(listener);
	}

	/** 设置标题的文字大小 */

	public void setTitleSize(int size) {
		mTvTitle.setTextSize(size);
	}

	/** 设置标题的文字 */

	public void setTitle(TitlePosition position, int Title) {
		// Title is a string resource id; after setting the text, the title gets new layout params
		// for the given position.
		mTvTitle.setText(Title);
		setTitlePosition(position);
	}
	
	/**
	 * Each branch builds brand-new params, so margins or rules set earlier through
	 * setTitleLayoutParams are replaced. With LEFT the title sits right of the ly_left area and is
	 * centered vertically; with CENTER it is centered both horizontally and vertically in the
	 * header.
	 */
	private void setTitlePosition(TitlePosition position){
		if (position == TitlePosition.LEFT) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			removeRule(lp,RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.RIGHT_OF,
					ResourceUtils.id(getContext(), "ly_left"));
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			mTvTitle.setLayoutParams(lp);

		} else if (position == TitlePosition.RIGHT) {

		} else if (position == TitlePosition.CENTER) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			removeRule(lp,RelativeLayout.RIGHT_OF);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			mTvTitle.setLayoutParams(lp);
		}
	}
	
	private void removeRule(RelativeLayout.LayoutParams layoutParams,int verb){
		// Above level 17 removeRule is used; otherwise addRule(verb, 0) sets that rule's anchor to
		// 0, which RelativeLayout treats as no rule.
		if(Build.VERSION.SDK_INT > 17){
			layoutParams.removeRule(verb);
		}else{
			layoutParams.addRule(verb, 0);
		}
	}

	/** 设置标题的文字 */

	public void setTitle(TitlePosition position, String Title) {
		mTvTitle.setText(Title);
		setTitlePosition(position);
	}

	/** 设置标题文字颜色 */
	public void setTitleColor(int color) {
		mTvTitle.setTextColor(color);
	}

	/** 设置标题界面是否显示 */
	public void setTitleVisibility(int visible) {
		mTvTitle.setVisibility(visible);
	}

	/** 得到右边第一个按钮的布局层 */
	public LinearLayout getRightOneLayout() {
		// Returns the live layout, so callers can change it directly, outside the setters.
		return mRightOneLayout;
	}

	public Button getRightOneBtn() {
		return mRightOne;
	}

	/** 设置背景 */
	public void setHeadBackground(int color) {
		mHeadView.setBackgroundColor(color);
	}
	
	public void setHeadBackgroundResource(int resid){
		mHeadView.setBackgroundResource(resid);
	}

	public enum TitlePosition {
		LEFT, RIGHT, CENTER
	};

}
