/*
 * Drives login through the DkPlatform SDK. After SDK init, login starts at once and again from the
 * button. Message 99999 forwards DKUtil's stored uid and session to the app's own third-party
 * login, passing this same handler. Message 1 is parsed as the server's login reply: it stores the
 * key and user fields in MyMsg, persists them as logged in, opens the next screen by user type and
 * finishes this one. A suspend-window callback restarts the app from its launcher when state code
 * 2005 arrives.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.duoku.platform.DkPlatform;
import com.duoku.platform.IDKSDKCallBack;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.utils.DKUtil;
import com.alnemex.newstarway.utils.UserUtil;
import com.alnemex.starwayDK.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DuokuLoginAct extends Activity {
	public static final String TAG = "DuokuLoginAct";
	View view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyMsg.getInstance().addActivity(this);
		DKUtil.initApp(this);
		setContentView(R.layout.loginact_duoku);
		// Login starts as soon as the layout is set; the button repeats the same call.
		DKUtil.duokuLogin(this, handler);
		view = findViewById(R.id.duokulogin_btn);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DKUtil.duokuLogin(DuokuLoginAct.this, handler);
			}
		});
		setDkSuspendWindowCallBack();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	Handler handler = new Handler() {

		// Hold the last parsed user values so they can be passed together to setIsLoginTrue and
		// tiaoZhuan.
		private String id;
		private String header;
		private String type;
		private String name;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 99999:
				UserUtil.thirdLogin("duoku", DKUtil.uid_duoku,
						DKUtil.sessionid_duoku, "", handler);
				break;
			case 1:
				if (msg.obj != null) {
					String info = msg.obj.toString();
					Log.e(TAG, "login response received");
					try {
						JSONObject object = new JSONObject(info);
						String codestr = "";
						String msgstr = "";
						String key = "";
						if (object.has("c")) {
							codestr = object.getString("c");
						}
						if (object.has("m")) {
							msgstr = object.getString("m");
						}
						// The key is stored in MyMsg even when c is not 1.
						if (object.has("k")) {
							key = object.getString("k");
							MyMsg.getInstance().setKey(key);
						}
						if (codestr.equals("1")) {
							// A success reply without a user object does nothing more: no
							// persistence, navigation or finish.
							if (object.has("user")) {
								JSONObject userObj = object
										.getJSONObject("user");
								if (userObj.has("id")) {
									id = userObj.getString("id");
									MyMsg.getInstance().setId(id);
								}
								if (userObj.has("header")) {
									header = userObj.getString("header");
									MyMsg.getInstance().setHeader(header);
								}
								if (userObj.has("type")) {
									type = userObj.getString("type");
									MyMsg.getInstance().setType(type);
								}
								if (userObj.has("name")) {
									name = userObj.getString("name");
									MyMsg.getInstance().setName(name);
								}
								UserUtil
										.setIsLoginTrue(DuokuLoginAct.this, key,
												id, header, type, name);
								// The next screen is started before finish, so this activity
								// leaves the stack once it is running.
								tiaoZhuan(type);
								finish();
							}
						} else {
							Toast.makeText(DuokuLoginAct.this, "登录失败", Toast.LENGTH_SHORT)
									.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;

			default:
				break;
			}
		};
	};

	public void tiaoZhuan(String type) {
		Intent intent;
		// A user type of third goes to LoginFirstAct; any other type goes to MainAct.
		if (type.equals("third")) {
			intent = new Intent(DuokuLoginAct.this, LoginFirstAct.class);
		} else {
			intent = new Intent(DuokuLoginAct.this, MainAct.class);
		}
		startActivity(intent);
	}
	
	private void setDkSuspendWindowCallBack() {
		DkPlatform.setDKSuspendWindowCallBack(new IDKSDKCallBack() {
			@Override
			public void onResponse(String paramString) {
				// If parsing fails, state_code stays 0 and nothing happens.
				int state_code = 0;
				try {
					JSONObject jsonObject = new JSONObject(paramString);
					state_code = jsonObject.getInt("state_code");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 2005: the account is being switched, restart from the launcher activity
				if (state_code == 2005) {
					MyMsg.getInstance().changeUser();
					Intent i = getPackageManager().getLaunchIntentForPackage(
							getPackageName());  
					// With CLEAR_TOP, an existing launcher activity in the task has the activities
					// above it removed.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					DuokuLoginAct.this.startActivity(i);
				}
			}
		});
	}
}
