/*
 * Full-screen, focusable popup that shows a single drawable, given by resource id, as the
 * background of its image view. The first touch anywhere on the content dismisses it. show centers
 * it over the given parent view.
 */
package com.alnemex.newstarway.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.starwayDK.R;

public class YindaoPage extends PopupWindow {

	public static final String TAG_STRING = "YindaoPage";

	public YindaoPage(Context context, View parent, int id) {
		super();

		View itemView = LayoutInflater.from(context).inflate(
				R.layout.yindaopage, null);

		this.setWidth(DeviceInfo.getInstance(context).getDeviceWidth());
		this.setHeight(DeviceInfo.getInstance(context).getDeviceHeight());

		this.setOutsideTouchable(false);
		this.setFocusable(true);

		ImageView imgImageView = (ImageView) itemView
				.findViewById(R.id.yindaopage_img);
		imgImageView.setBackgroundResource(id);
		
		// Returning false leaves the event unconsumed, but dismiss has already run on the first
		// touch event, normally the down event.
		itemView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return false;
			}
		});
		if (itemView != null) {
			this.setContentView(itemView);
		}
	}

	/** 显示popupwindow */
	public void show(View parent) {
		// A null parent means the popup is never shown.
		if (parent != null) {
			showAtLocation(parent, Gravity.CENTER, 0, 0);
		}
	}
}
