/*
 * Shows a toast on the given activity, short for TIME_SHORT and long for TIME_LONG; any other
 * timeInfo value shows nothing.
 */
package com.alnemex.newstarway.utils;

import android.app.Activity;
import android.widget.Toast;

public class ToastUtil {
	public static final int TIME_SHORT = 0;
	public static final int TIME_LONG = 1;

	public static void showToast(Activity act, String content,int timeInfo) {

		if (timeInfo==TIME_SHORT) {
			Toast.makeText(act, content, Toast.LENGTH_SHORT).show();
		} else if(timeInfo==TIME_LONG) {
			Toast.makeText(act, content, Toast.LENGTH_LONG).show();
		}

	}
}
