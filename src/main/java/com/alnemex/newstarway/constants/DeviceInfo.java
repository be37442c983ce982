/*
 * Keeps the screen width and height in a process-wide singleton backed by the "deviceinfo"
 * SharedPreferences, so the values survive a restart of the app.
 */
package com.alnemex.newstarway.constants;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceInfo {
	public static final String DEVICEINFO_STRING = "deviceinfo";
	public static final String WIDTH_STRING = "width";
	public static final String HEIGHT_STRING = "height";
	private static DeviceInfo instance;
	private int deviceWidth;
	private int deviceHeight;

	private DeviceInfo() {
	}

	public static synchronized DeviceInfo getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceInfo();
		}
		// Values are loaded from preferences only while both sizes are still 0 and a Context is
		// given; with a null context an unloaded instance reports 0 for both.
		if (instance.deviceWidth == 0 && instance.deviceHeight == 0 && context != null) {
			SharedPreferences sp = context.getSharedPreferences(DEVICEINFO_STRING, Context.MODE_PRIVATE);
			instance.deviceWidth = sp.getInt(WIDTH_STRING, 0);
			instance.deviceHeight = sp.getInt(HEIGHT_STRING, 0);
		}
		return instance;
	}

	public static void setDeviceInfo(Context context, int width, int height) {
		SharedPreferences sp = context.getSharedPreferences(DEVICEINFO_STRING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(WIDTH_STRING, width);
		editor.putInt(HEIGHT_STRING, height);
		// commit writes synchronously, so the values are stored before the in-memory copy is
		// updated.
		editor.commit();
		getInstance(context).setDeviceWidth(width);
		getInstance(context).setDeviceHeight(height);
	}

	public int getDeviceWidth() {
		return deviceWidth;
	}

	public void setDeviceWidth(int deviceWidth) {
		this.deviceWidth = deviceWidth;
	}

	public int getDeviceHeight() {
		return deviceHeight;
	}

	public void setDeviceHeight(int deviceHeight) {
		this.deviceHeight = deviceHeight;
	}
}
