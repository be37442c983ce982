// Stand-in for the Sina Weibo SDK's SsoHandler: authorization asks the Weibo client for a result (request code 32973); the answer, handed back through authorizeCallBack, completes with a local test identity fixed by the app key.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

public class SsoHandler {
	public static final int REQUEST_CODE_SSO_AUTH = 32973;

	private Activity activity;
	private WeiboAuth weiboAuth;
	private WeiboAuthListener listener;

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
		this.activity = activity;
		this.weiboAuth = weiboAuth;
	}

	public void authorize(WeiboAuthListener listener) {
		this.listener = listener;
		Intent intent = new Intent();
		intent.setClassName("com.sina.weibo", "com.sina.weibo.SSOActivity");
		intent.putExtra("appKey", weiboAuth.getAppKey());
		activity.startActivityForResult(intent, REQUEST_CODE_SSO_AUTH);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_SSO_AUTH || listener == null) {
			return;
		}
		if (resultCode != Activity.RESULT_OK) {
			listener.onCancel();
			return;
		}
		// data is ignored; the answer is made from the app key, unlike the Weibo SDK, which reads
		// it from the client's returned result.
		Bundle values = new Bundle();
		values.putString("uid", String.valueOf(1000000000L
				+ (("sina:" + weiboAuth.getAppKey()).hashCode() & 0x7fffffffL)));
		values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
		values.putString("expires_in", "157679999");
		listener.onComplete(values);
	}
}
