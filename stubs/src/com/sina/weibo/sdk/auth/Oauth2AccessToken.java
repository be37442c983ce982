// Stand-in for the Sina Weibo SDK's Oauth2AccessToken: the token read from an authorization answer.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
	private String token;
	private long expiresTime;

	/**
	 * Keeps only the token and expiry; the SDK also reads uid and refresh_token.
	 */
	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		Oauth2AccessToken accessToken = new Oauth2AccessToken();
		accessToken.token = values.getString("access_token");
		try {
			accessToken.expiresTime = System.currentTimeMillis()
					+ Long.parseLong(values.getString("expires_in")) * 1000;
		} catch (NumberFormatException e) {
			accessToken.expiresTime = 0;
		}
		return accessToken;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
	}

	public long getExpiresTime() {
		return expiresTime;
	}
}
