// Stand-in for the Duoku (Baidu game) platform SDK's DkPlatform: sign-in completes at once with a local test identity fixed by the app id; payment answers unpaid unless a test calls setPaid(true), and a paid order is reported to the replacement server as the platform notifies the game's server.
package com.duoku.platform;

import android.app.Activity;
import android.content.Context;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer;

public class DkPlatform {
	public static final int LOGIN_SUCCESS = 1021;
	public static final int SWITCH_ACCOUNT = 2005;
	public static final int PAY_SUCCESS = 3010;
	public static final int PAY_CANCEL = 3011;

	private static String appId;
	private static boolean paid = false;
	private static IDKSDKCallBack suspendWindowCallBack;

	public static void init(Context context, String appId) {
		DkPlatform.appId = appId;
	}

	public static void login(Activity activity, IDKSDKCallBack callBack) {
		JSONObject object = new JSONObject();
		try {
			object.put("state_code", LOGIN_SUCCESS);
			object.put("user_id", String.valueOf(100000000L
					+ (("duoku:" + appId).hashCode() & 0x7fffffffL)));
			object.put("user_session", UUID.randomUUID().toString().replace("-", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		callBack.onResponse(object.toString());
	}

	public static void pay(Activity activity, String orderId, String price,
			IDKSDKCallBack callBack) {
		JSONObject object = new JSONObject();
		try {
			object.put("state_code", paid ? PAY_SUCCESS : PAY_CANCEL);
			object.put("order_id", orderId);
			object.put("price", price);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (paid) {
			StubServer.payOrder(orderId);
		}
		callBack.onResponse(object.toString());
	}

	public static void setPaid(boolean paid) {
		DkPlatform.paid = paid;
	}

	public static void setDKSuspendWindowCallBack(IDKSDKCallBack callBack) {
		suspendWindowCallBack = callBack;
	}

	public static void switchAccount() {
		if (suspendWindowCallBack != null) {
			suspendWindowCallBack.onResponse("{\"state_code\":" + SWITCH_ACCOUNT + "}");
		}
	}
}
