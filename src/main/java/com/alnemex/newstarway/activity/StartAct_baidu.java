/*
 * Splash screen that waits two seconds, checks the server for a newer build and then opens
 * DuokuLoginAct. onCreate registers the activity with MyMsg, stores the display size in DeviceInfo
 * and sets up MobclickAgent, then a sleeper thread posts GO. GO starts checkVersion, whose
 * background request reports back as CHECKVERSION. The handler saves any returned key in MyMsg and
 * either offers an update dialog or calls tiaozhuan. Every failure path, including a null reply,
 * bad JSON, c other than "1" or no version info, ends in tiaozhuan.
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
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.thread.BroadCast;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.starwayDK.R;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class StartAct_baidu extends Activity {

	View view;

	private int deviceWidth;
	private int deviceHeight;

	public static final int GO = 1;
	public static final int CHECKVERSION = 2;

	public static final String Tag = "StartAct_baidu";

	/**
	 * Calling finish after startActivity removes the splash from the back stack, so Back from the
	 * login screen does not return here.
	 */
	public void tiaozhuan() {
		Intent intent = new Intent(StartAct_baidu.this, DuokuLoginAct.class);
		startActivity(intent);
		finish();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GO:
				checkVersion();
				break;
			case CHECKVERSION:
				if (msg.obj != null) {
					String verinfo = msg.obj.toString();
					Log.e(Tag, verinfo);
					try {
						String c = "";
						JSONObject object = new JSONObject(verinfo);
						if (object.has("c")) {
							c = object.getString("c");
						}
						String m = "";
						if (object.has("m")) {
							m = object.getString("m");
						}
						// A key is only stored when c is "1"; any other code goes straight to
						// login.
						if (c.equals("1")) {
							if (object.has("k")) {
								String k = object.getString("k");
								MyMsg.getInstance().setKey(k);
							}
							if (object.has("infos")) {
								JSONObject infosJsonObject = object
										.getJSONObject("infos");
								String ver = null;
								if (infosJsonObject.has("ver_duoku")) {
									ver = infosJsonObject
											.getString("ver_duoku");
								}
								if (infosJsonObject.has("update_duoku")) {
									update_address = infosJsonObject
											.getString("update_duoku");
								}
								if (ver != null) {
									// The server's version is compared with the built-in 2.1. For
									// example, "2.2" with an update address shows the dialog,
									// while "2.1" or "2.0" goes on to login.
									float newversion = Float.valueOf(ver);
									if (newversion > 2.1f && update_address != null) {
										new AlertDialog.Builder(
												StartAct_baidu.this)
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
																// This button opens update_address through
																// ACTION_VIEW and does not call tiaozhuan, so the
																// splash stays open behind the browser.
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
																// This button skips the update and continues to
																// login.
																tiaozhuan();
															}
														}).show();
									} else {
										tiaozhuan();
									}
								} else {
									tiaozhuan();
								}

							} else {
								tiaozhuan();
							}
						} else {
							tiaozhuan();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						tiaozhuan();
					}
				} else {
					tiaozhuan();
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startact_baidu);
		MyMsg.getInstance().addActivity(this);
		BroadCast.getAppRun(this);
		getDeviceInfo();
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.setSessionContinueMillis(30000);
		MobclickAgent.updateOnlineConfig(this);
		view = (View) findViewById(R.id.startactbaidu_layout);
		// Gives the fixed two-second splash delay off the main thread; GO is posted even if the
		// sleep is interrupted.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(GO);
			}
		}).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Reads the default display's width and height and passes them to DeviceInfo both through its
	 * instance setters and through the static setDeviceInfo.
	 */
	private void getDeviceInfo() {
		WindowManager mWindowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		deviceWidth = mWindowManager.getDefaultDisplay().getWidth();
		deviceHeight = mWindowManager.getDefaultDisplay().getHeight();
		DeviceInfo.getInstance(this).setDeviceWidth(deviceWidth);
		DeviceInfo.getInstance(this).setDeviceHeight(deviceHeight);
		DeviceInfo.setDeviceInfo(StartAct_baidu.this, deviceWidth, deviceHeight);
	}

	/**
	 * Set by the handler and read later by the dialog's click listener, so it has to be a field
	 * rather than a local.
	 */
	private String update_address = null;

	private void checkVersion() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The outer thread only starts this inner one, which does the request; its result
				// or null goes to the handler, and a JSONException posts nothing.
				new Thread(new Runnable() {

					@Override
					public void run() {
						String address = "https://data.app.example/xl/check_version";
						JSONObject object = new JSONObject();
						try {
							float version = 2.1f;
							// The request reports version 2.1, the same value the handler compares
							// the server's version against.
							object.put("v", version);
							String result = HttpUtil.execute(address,
									object.toString(), null, 0, 0);
							handler.sendMessage(handler.obtainMessage(
									CHECKVERSION, result));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}).start();
	}
}
