// Stand-in for the Umeng analytics SDK's MobclickAgent: records nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	public static void onEvent(Context context, String event) {
	}

	public static void openActivityDurationTrack(boolean track) {
	}

	public static void setSessionContinueMillis(long millis) {
	}

	/**
	 * Fetches no online parameters, unlike the SDK's call.
	 */
	public static void updateOnlineConfig(Context context) {
	}
}
