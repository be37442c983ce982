/*
 * Receives push messages from the arrownock push library. If this app's task is on top, it only
 * sends a local broadcast with action "notification" and ignores the payload. Otherwise it parses
 * the "payload" extra as JSON and reads its "type": for "sys", "pchat" or "act" it sets the
 * matching static flag on MainAct and calls showNotification; any other type is ignored.
 */
package com.alnemex.newstarway.thread;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.arrownock.push.PushBroadcastReceiver;
import com.alnemex.newstarway.activity.MainAct;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadCast extends PushBroadcastReceiver {

	private String TAG = "BroadCast";

	@Override
	public void onReceive(Context arg0, Intent arg1) {
		String data = arg1.getStringExtra("payload");
		// getAppRun decides the branch: in the foreground the payload goes unused.
		if (getAppRun(arg0)) {
			Intent broadCast = new Intent();
			broadCast.setAction("notification");
			arg0.sendBroadcast(broadCast);
		} else
			dealData(arg0, data);
	}

	private void dealData(Context context, String newData) {
		JSONObject json=null;
		// Malformed JSON raises JSONException, which is swallowed, so such messages are dropped
		// silently.
		try {
			json = new JSONObject(newData);
			if (json.has("type")) {
				String type = json.getString("type");
				if (type.equals("sys") ) {

					MainAct.hasSys = true;
					 
					showNotification(context, json, 1);
				} else if (type.equals("pchat")) {

					MainAct.hasSiliao = true;
					 
					 
					showNotification(context, json, 1);
				} else if (type.equals("act")) {

					MainAct.hasAct = true;
					 
					 
					showNotification(context, json, 1);
				}
			}
		} catch (JSONException e) { 
		} 
	}

	/**
	 * True only when the top activity of the most recent running task belongs to this package;
	 * getRunningTasks(1) asks for just that one task.
	 */
	public static boolean getAppRun(Context context) {
		String packname = context.getPackageName();
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runTasks = am.getRunningTasks(1);
		if (runTasks.size() > 0) {
			String topPackname = runTasks.get(0).topActivity.getPackageName();
			if (packname.equals(topPackname)) {
				return true;
			}
		}
		return false;
	}
}
