/*
 * Wraps the platform SDK's init, login and pay calls for an activity. A successful login stores
 * the user id and session in the static uid_duoku and sessionid_duoku fields, then notifies the
 * caller's handler with message code 99999. A response whose state code is not the success code,
 * or that is not valid JSON, leaves both fields unchanged and sends nothing. recharge only logs
 * the payment response.
 */
package com.alnemex.newstarway.utils;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.duoku.platform.DkPlatform;
import com.duoku.platform.IDKSDKCallBack;
import com.alnemex.newstarway.entity.Gift;

import org.json.JSONException;
import org.json.JSONObject;

public class DKUtil {
	public static final String TAG = "DKUtil";
	public static final String APPID = "YOUR_DUOKU_APP_ID";

	public static String uid_duoku;
	public static String sessionid_duoku;

	public static void initApp(Activity activity) {
		DkPlatform.init(activity, APPID);
	}

	public static void duokuLogin(Activity activity, final Handler handler) {
		DkPlatform.login(activity, new IDKSDKCallBack() {
			@Override
			public void onResponse(String paramString) {
				try {
					JSONObject object = new JSONObject(paramString);
					// Any state code other than the SDK's success constant falls through silently,
					// so the handler hears only about successes.
					if (object.getInt("state_code") == DkPlatform.LOGIN_SUCCESS) {
						uid_duoku = object.getString("user_id");
						sessionid_duoku = object.getString("user_session");
						handler.sendEmptyMessage(99999);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void recharge(Activity activity, Gift gift) {
		// The gift supplies both the order id and the price passed to the SDK.
		DkPlatform.pay(activity, gift.getDingdanId(), gift.getPrice(),
				new IDKSDKCallBack() {
					@Override
					public void onResponse(String paramString) {
						Log.e(TAG, "recharge response :" + paramString);
					}
				});
	}
}
