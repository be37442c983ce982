// Stand-in for the Tencent QQ Connect SDK's IUiListener: the answer to a login.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {

	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
