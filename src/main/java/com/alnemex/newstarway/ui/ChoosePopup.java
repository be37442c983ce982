/*
 * Builds a popup from the choosepopup layout with two tappable text views that both report to the
 * caller's click listener. The popup spans the full device width, and its height is derived from
 * that width rather than from the screen height.
 */
package com.alnemex.newstarway.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.starwayDK.R;

public class ChoosePopup extends PopupWindow {
	private TextView manTextView;
	private TextView womanTextView;
	private View view;
	public ChoosePopup(Context context,View.OnClickListener listener) {
		super();
		view = LayoutInflater.from(context).inflate(R.layout.choosepopup, null);
		
		manTextView = (TextView) view.findViewById(R.id.choosepopup_man_tv);
		// Both text views get the same listener, so the caller must tell the two taps apart by the
		// clicked view's id.
		manTextView.setOnClickListener(listener);
		womanTextView = (TextView) view.findViewById(R.id.choosepopup_woman_tv);
		womanTextView.setOnClickListener(listener);
		this.setOutsideTouchable(true);
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		this.setContentView(view);
		this.setWidth(DeviceInfo.getInstance(context).getDeviceWidth());
		// Height follows width: a 1080-pixel-wide device gives 1080*2/9 = 240 pixels, and integer
		// division drops any remainder.
		this.setHeight(DeviceInfo.getInstance(context).getDeviceWidth()*2/9);
		// These sizes are read inside the constructor, before the popup is shown, and are only
		// written to the log.
		int measuredWidth = manTextView.getMeasuredWidth();
		int measuredHeight = manTextView.getMeasuredHeight();
		int width = manTextView.getWidth();
		int height = manTextView.getHeight();
		int x = (int)manTextView.getX();
		int y = (int)manTextView.getY();
		Log.e("mao",measuredWidth+"  "+width+"  "+measuredHeight+"  "+height+"  "+x+" "+y);
	}
	@Override
	public void setHeight(int height) {
		super.setHeight(height);
	}
}
