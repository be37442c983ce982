/*
 * Launch screen that checks the server for a newer build when a network is available and then
 * routes the user by login state. onCreate stores the display size in DeviceInfo and sets up
 * MobclickAgent, then either starts checkVersion or, when offline, sleepAmonment. The version
 * reply arrives as CHECKWERSION. The handler saves any key, offers an update dialog when the
 * server version is above 2.1, and otherwise waits one second through sleepAmonment. That wait
 * ends with message 1, which calls tiaoZhuan to open MainAct or LoginAct and close this screen.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.thread.BroadCast;
import com.alnemex.newstarway.utils.FileUtil;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.newstarway.utils.UserUtil;
import com.alnemex.starwayDK.R;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomAct extends Activity {
	private ImageView iv;

	private Animation anim;

	public static final int CHECKWERSION = 2;

	private static final String TAG = "WelcomAct";

	private int deviceWidth;
	private int deviceHeight;

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1 is sent only by sleepAmonment after its one-second wait.
			case 1:
				tiaoZhuan();
				break;
			case CHECKWERSION:
				if (msg.obj != null) {
					String verinfo = msg.obj.toString();
					try {
						JSONObject obj = new JSONObject(verinfo);
						// c and m are both required here: a reply missing either throws
						// JSONException, which the catch turns into the normal delayed move
						// forward.
						String c = obj.getString("c");
						String m = obj.getString("m");
						if (c.equals("1")) {
							if (HttpUtil.getReturnValue(obj.toString(), "k") != null) {
								String k = obj.getString("k");
								MyMsg.getInstance().setKey(k);
							}
							if (HttpUtil
									.getReturnValue(obj.toString(), "infos") != null) {
								JSONObject infos = obj.getJSONObject("infos");
								String ver = null;
								if (infos.has("ver_duoku")) {
									ver = infos.getString("ver_duoku");
								}
								if (infos.has("update_duoku")) {
									update_address = infos
											.getString("update_duoku");
								}
								if (ver != null) {
									float newversion = Float.valueOf(ver);
									// For example, a ver_duoku of "2.2" with an update address
									// shows the dialog, while "2.1" only waits and moves on.
									if (newversion > 2.1f && update_address != null) {
										new AlertDialog.Builder(WelcomAct.this)
												.setTitle("温馨提示")
												.setMessage("现在有新版本，是否需要更新？")
												.setIcon(
														getResources()
																.getDrawable(
																		R.drawable.starway_team))
												.setNegativeButton(
														"确定",
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																// This button opens the update address through
																// ACTION_VIEW and does not move on, so this screen
																// stays underneath the browser.
																Intent intent = new Intent();
																intent.setAction("android.intent.action.VIEW");
																Uri content_url = Uri
																		.parse(update_address);
																intent.setData(content_url);
																startActivity(intent);
															}
														})
												.setPositiveButton(
														"取消",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																tiaoZhuan();
															}
														}).show();
									} else {
										sleepAmonment();
									}
								} else {
									sleepAmonment();
								}
							} else {
								sleepAmonment();
							}
						} else {
							// Any code other than "1" shows the server's message m, except "1002",
							// which moves on without a toast.
							if (!c.equals("1002")) {
								Toast.makeText(WelcomAct.this, m,
										Toast.LENGTH_SHORT).show();
							}
							sleepAmonment();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						sleepAmonment();
					}
				} else {
					sleepAmonment();
				}
				break;
			}
		};
	};

	private String update_address = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcom);
		BroadCast.getAppRun(this);
		getDeviceInfo();
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.setSessionContinueMillis(30000);
		MobclickAgent.updateOnlineConfig(this);
		iv = (ImageView) findViewById(R.id.welcom_iv);
		// With no network the check is skipped entirely and only the one-second wait runs.
		if (FileUtil.isNetworkConnected(this)) {
			checkVersion();
		} else {
			sleepAmonment();
		}
	}

	/**
	 * Waits one second on a background thread, then asks the handler to route the user.
	 */
	private void sleepAmonment() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(1000);
					// The message is sent inside the try, so an interrupted sleep never routes the
					// user.
					handler.sendEmptyMessage(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void getDeviceInfo() {
		WindowManager mWindowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		deviceWidth = mWindowManager.getDefaultDisplay().getWidth();
		deviceHeight = mWindowManager.getDefaultDisplay().getHeight();
		DeviceInfo.getInstance(this).setDeviceWidth(deviceWidth);
		DeviceInfo.getInstance(this).setDeviceHeight(deviceHeight);
		DeviceInfo.setDeviceInfo(WelcomAct.this, deviceWidth, deviceHeight);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page start here and the page end in onPause are paired under the same "WELCOME" name
		// for the analytics session.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("WELCOME");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("WELCOME");
	}

	/**
	 * A logged-in user goes to MainAct, anyone else to LoginAct, both with a fade transition;
	 * finish removes this screen from the back stack.
	 */
	private void tiaoZhuan() {
		Intent intent;
		if (UserUtil.isLogin(this)) {
			intent = new Intent(this, MainAct.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		} else {
			intent = new Intent(this, LoginAct.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		}
		finish();
	}

	private void checkVersion() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The request runs on the inner thread; a JSONException posts nothing, while a
				// null result is handled by the handler's null branch.
				new Thread(new Runnable() {

					@Override
					public void run() {
						String address = "https://data.app.example/xl/check_version";
						JSONObject object = new JSONObject();
						try {
							float version = 2.1f;
							// Reports version 2.1, the same value the handler compares the
							// server's version against.
							object.put("v", version);
							String result = HttpUtil.execute(address,
									object.toString(), null, 0, 0);
							handler.sendMessage(handler.obtainMessage(
									CHECKWERSION, result));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}).start();
	}
}
