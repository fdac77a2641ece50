/*
 * A photo-grid cell that shows a thumbnail and a checkbox-style ImageView for selecting it. A
 * checkbox tap asks onPhotoItemCheckedListener whether another photo may be chosen and reports the
 * change. setSelected then records it on the PhotoModel and greys the thumbnail. A tap elsewhere
 * on the cell goes to onItemClickListener with the position given through setOnClickListener.
 * setImageDrawable supplies the model that selection and clicks read, so it runs first.
 */
package com.zalrevio.ydgcxt.picture;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.ydgcxt.util.LogUtil;
import com.zalrevio.ydgcxt.util.ViewUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Random;

public class PhotoItem extends LinearLayout implements View.OnClickListener {

	private ImageView ivPhoto;
	private ImageView cbPhoto;
	private onPhotoItemCheckedListener listener;
	private PhotoModel photo;
	private onItemClickListener itemClickListener;
	private int position;

	/**
	 * Only reached through the public constructor, which needs a plain super call before
	 * inflating.
	 */
	private PhotoItem(Context context) {
		super(context);
	}

	public PhotoItem(Context context, onPhotoItemCheckedListener listener) {
		this(context);
		// Attaches the inflated layout to this view, so the findViewById calls below resolve its
		// children.
		LayoutInflater.from(context).inflate(ResourceUtils.layout(context, "layout_photoitem"), this, true);

		this.listener = listener;
		// The checkbox gets its own listener below, so taps on it are handled there and not by
		// onClick.
		this.setOnClickListener(this);

		ivPhoto = (ImageView) findViewById(ResourceUtils.id(context, "iv_photo_lpsi"));
		cbPhoto = (ImageView) findViewById(ResourceUtils.id(context, "cb_photo_lpsi"));

		cbPhoto.setOnClickListener(new OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Selecting needs canSelect() to return true, otherwise the tap changes nothing;
				// deselecting always goes through.
				if (!photo.isChecked()) {
					if (listener.canSelect()) {
						// The listener runs before setSelected updates the model, so
						// photo.isChecked() still holds the old value inside onCheckedChanged.
						listener.onCheckedChanged(PhotoItem.this, photo, v, true);
						PhotoItem.this.setSelected(true);
					} else {
						return;
					}
				} else {
					listener.onCheckedChanged(PhotoItem.this, photo, v, false);
					PhotoItem.this.setSelected(false);
				}
			}
		});
	}

	public ImageView getCbPhoto() {
		return cbPhoto;
	}

	/**
	 * GONE hides the checkbox without keeping its space in the layout.
	 */
	public void enableChecked(boolean enable) {
		if (enable) {
			cbPhoto.setVisibility(View.VISIBLE);
		} else {
			cbPhoto.setVisibility(View.GONE);
		}
	}

	/**
	 * 给ImageView中加载图片
	 */
	public void setImageDrawable(final PhotoModel photo) {
		this.photo = photo;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				ImageLoader.getInstance().displayImage("file://" + photo.getNormalPhoto().path, ivPhoto);
			}
		}, new Random().nextInt(10));
	}

	private void setDrawingable() {
		ivPhoto.setDrawingCacheEnabled(true);
		ivPhoto.buildDrawingCache();
	}

	/**
	 * 选中图片，更改样式
	 */
	@Override
	public void setSelected(boolean selected) {
		// Without a model nothing changes, not even the checkbox state.
		if (photo != null) {
			photo.setChecked(selected);
			cbPhoto.setSelected(selected);
			if (selected) {
				setDrawingable();
				// MULTIPLY with gray scales every channel down, so white pixels show as gray and
				// the selected photo looks dimmed.
				ivPhoto.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
			} else {
				ivPhoto.clearColorFilter();
			}
		}
	}

	/**
	 * Overload, not View.setOnClickListener; the stored position is passed back unchanged in
	 * onItemClick.
	 */
	public void setOnClickListener(onItemClickListener itemClickListener, int position) {
		this.itemClickListener = itemClickListener;
		this.position = position;
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// With no item listener set, taps on the cell are ignored.
		if (itemClickListener != null) {
			itemClickListener.onItemClick(photo, position);
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		LogUtil.i(getClass(), "--> onMeasure..id=" + this.getId());
		// Re-applied on every measure pass, once the checkbox has been laid out and has a size to
		// enlarge.
		ViewUtil.enlargeClickRect(cbPhoto, 15, 20, 15, 20);
	}

	/**
	 * 选择或取消图片的监听器
	 *
	 */
	public static interface onPhotoItemCheckedListener {
		/**
		 * 选择或取消图片时会被触发
		 *
		 * @param photoItem
		 *            当前的图片项
		 * @param photoModel
		 *            当前选中的图片
		 * @param buttonView
		 *            选中的checkbox
		 * @param isChecked
		 *            是否被选中
		 */
		void onCheckedChanged(PhotoItem photoItem, PhotoModel photoModel, View buttonView, boolean isChecked);

		/**
		 * 是否还能选择其他照片了
		 */
		boolean canSelect();
	}

	/**
	 * 图片项被点击事件
	 *
	 */
	public static interface onItemClickListener {
		/**
		 * 当Item被点击时候触发
		 *
		 * @param photoModel
		 *            被点击的图片
		 * @param position
		 *            被点击的图片所在的索引
		 */
		void onItemClick(PhotoModel photoModel, int position);
	}
}
