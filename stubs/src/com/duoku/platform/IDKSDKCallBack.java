// Stand-in for the Duoku (Baidu game) platform SDK's IDKSDKCallBack: an answer as a JSON string with "state_code".
package com.duoku.platform;

public interface IDKSDKCallBack {

	void onResponse(String paramString);
}
