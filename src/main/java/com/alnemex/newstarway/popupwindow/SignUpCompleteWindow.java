/*
 * Builds the confirmation popup shown after sign-up. It displays the given login user, passes the
 * button's clicks to the caller's listener, and sizes itself to the screen width less 100 by half
 * the screen height.
 */
package com.alnemex.newstarway.popupwindow;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.starwayDK.R;

public class SignUpCompleteWindow extends PopupWindow {

	public SignUpCompleteWindow(Context context, String Userloguser, View.OnClickListener clickListener) {
		int width = DeviceInfo.getInstance(context).getDeviceWidth();
		int height = DeviceInfo.getInstance(context).getDeviceHeight();
		View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.signupcompletepop, null);
		TextView loguser = (TextView) view.findViewById(R.id.signupcompletepop_loguser);
		loguser.setText(Userloguser);
		Button button = (Button) view.findViewById(R.id.signupcompletepop_button);
		button.setOnClickListener(clickListener);
		this.setContentView(view);
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setContentView(view);
		this.setAnimationStyle(R.style.buypopupwindowanimation);
		// Example: a 1080 x 1920 screen gives a popup of 980 x 960.
		this.setWidth(width - 100);
		this.setHeight(height / 2);
		
	}

}
