// Stand-in for the Tencent QQ Connect SDK's Tencent: login completes at once with a local test identity fixed by the app id.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	private String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/**
	 * scope is ignored here, unlike QQ Connect, which asks the user for the permissions it names.
	 */
	public void login(Activity activity, String scope, IUiListener listener) {
		JSONObject response = new JSONObject();
		try {
			response.put("openid", UUID.nameUUIDFromBytes(("qq:" + appId).getBytes())
					.toString().replace("-", "").toUpperCase());
			response.put("access_token", UUID.randomUUID().toString()
					.replace("-", "").toUpperCase());
			response.put("expires_in", "7776000");
		} catch (JSONException e) {
			listener.onError(new UiError());
			return;
		}
		listener.onComplete(response);
	}
}
