/*
 * Runs the login screen, which offers three ways in: Sina Weibo single sign-on, QQ through the
 * inherited Tencent helpers, and a separate phone-number screen. A Weibo grant comes back through
 * onActivityResult to AuthListener, which passes the uid, token and expiry to UserUtil.thirdLogin
 * together with the handler h. h parses the server's JSON reply, stores the key and user id in
 * MyMsg, and may show an update dialog. It then opens either LoginFirstAct or MainAct. The static
 * isOpen flag follows whether the screen is in the foreground.
 */
package com.alnemex.newstarway.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.dao.UserEntityDao;
import com.alnemex.newstarway.sql.UserSqliteDBmanagerUtil;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.newstarway.utils.ToastUtil;
import com.alnemex.newstarway.utils.UserUtil;
import com.alnemex.starwayDK.R;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself, so all three login buttons share the one onClick switch.
 */
public class LoginAct extends BaseTencentActivity implements
		View.OnClickListener {
	private static final String TAG = "LoginAct";
	private LinearLayout loginbtnlayout;

	private WeiboAuth mWeiboAuth;
	private SsoHandler mSsoHandler;
	/**
	 * Static, so the last Weibo token stays reachable from other classes after this activity is
	 * gone; it is overwritten on every completed authorization.
	 */
	public static Oauth2AccessToken mAccessToken;// 保存新浪登录token
	private Button loginBtn_qq, loginBtn_sina, loginBtn_phone;
	public static final String QQ_THIRDLOGIN_SIGN = "qq";
	public static final String SINA_THIRDLOGIN_SIGN = "sina";
	/**
	 * Set true in onResume and false in onPause, so it reads true only while this screen is in the
	 * foreground.
	 */
	public static boolean isOpen = true;// 标识是否在运行
	
	/**
	 * When true, the handler skips its own navigation and leaves it to the update dialog's
	 * buttons.
	 */
	private boolean hasNewVer = false;
	private UserEntityDao dao;

	/**
	 * Sizes the button strip against a 1136-pixel reference height and wires the three buttons to
	 * onClick.
	 */
	private void initView() {
		int mDeviceWidth = DeviceInfo.getInstance(this).getDeviceWidth();
		int mDeviceHeight = DeviceInfo.getInstance(this).getDeviceHeight();
		loginbtnlayout = (LinearLayout) findViewById(R.id.loginbtnlinearlayout);
		// On a 1920-pixel-tall screen the strip gets 1920*335/1136 = 566 pixels of height and a
		// top margin of 743, because integer division truncates; multiplying before dividing keeps
		// the fraction from being lost first.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				mDeviceWidth, mDeviceHeight * 335 / 1136);
		params.setMargins(0, mDeviceHeight * 440 / 1136, 0,
				mDeviceHeight * 365 / 1136);
		loginbtnlayout.setLayoutParams(params);

		loginBtn_qq = (Button) findViewById(R.id.loginact_login_qq);
		loginBtn_qq.setOnClickListener(this);

		loginBtn_sina = (Button) findViewById(R.id.loginact_login_sina);
		loginBtn_sina.setOnClickListener(this);

		loginBtn_phone = (Button) findViewById(R.id.loginact_login_phone);
		loginBtn_phone.setOnClickListener(this);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyMsg.getInstance().addActivity(this);
		setContentView(R.layout.loginact);

		// Created here but not read elsewhere in this class.
		dao = new UserSqliteDBmanagerUtil(LoginAct.this);

		// Must follow setContentView, otherwise every findViewById in initView returns null.
		initView();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SSO 授权回调
		if (mSsoHandler != null) {
			// Without this forwarding the Weibo SSO result never reaches AuthListener. mSsoHandler
			// is null until the Sina button has been pressed, hence the check.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.loginact_login_sina:
			// sina登录
			mWeiboAuth = new WeiboAuth(LoginAct.this, "YOUR_SINA_APP_KEY",
					"https://api.weibo.com/oauth2/default.html",
					"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");

			mSsoHandler = new SsoHandler(LoginAct.this, mWeiboAuth);
			// Authorization runs asynchronously; its outcome arrives through onActivityResult and
			// then AuthListener.
			mSsoHandler.authorize(new AuthListener());
			break;
		case R.id.loginact_login_qq:
			// qq登陆
			initTencent();
			// initTencent and login come from BaseTencentActivity; messages from that flow come
			// back through showResult.
			login();
			break;
		case R.id.loginact_login_phone:
			// 手机号登录
			Intent intent = new Intent(LoginAct.this, PhoneLoginAct.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	/**
	 * Called by the inherited Tencent login code to report its result as a short toast.
	 */
	@Override
	public void showResult(String msg) {
		ToastUtil.showToast(LoginAct.this, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * Receives the Weibo authorization outcome and, on completion, starts the server-side
	 * third-party login.
	 */
	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// The invalid branch only shows a toast; it does not return, so the server login below
			// is still attempted with whatever the bundle holds.
			if (mAccessToken.isSessionValid()) {
				Log.d(TAG, "VALUES :" + values.keySet());
				Toast.makeText(LoginAct.this,
						R.string.weibosdk_demo_toast_auth_success,
						Toast.LENGTH_SHORT).show();
			} else {
				String code = values.getString("code");
				String message = LoginAct.this
						.getString(R.string.weibosdk_demo_toast_auth_failed);
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(LoginAct.this, message, Toast.LENGTH_LONG).show();
			}
			Log.v(TAG, values.getString("uid") + "<<<<<<<<<<<<");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); 
			// getExpiresTime is milliseconds since the epoch, which is what Date expects.
			Log.v(TAG, sdf.format(new Date(mAccessToken.getExpiresTime())));
			/**
			 * 账号登录
			 */
			String uid = values.getString("uid");
			String expires_in = values.getString("expires_in");
			String access_token = values.getString("access_token");
			Log.v(TAG, "uid:" + uid);
			Log.v(TAG, "expires:" + expires_in);
			// The server reply comes back as a message to h, so the navigation decision happens in
			// the handler, not here.
			UserUtil.thirdLogin(SINA_THIRDLOGIN_SIGN, uid, access_token,
					expires_in, h);
		}

		@Override
		public void onCancel() {
			Toast.makeText(LoginAct.this,
					R.string.weibosdk_demo_toast_auth_canceled,
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(LoginAct.this,
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Receives login replies for what == 1; any other what value is ignored. msg.obj carries the
	 * raw JSON text, and null is taken as a network failure.
	 */
	public Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// c starts as an empty string rather than null, so the later c.equals calls work
				// even when the reply has no "c" key.
				String c = "", k = null, m = null;
				String id = null, header = null, type = null, name = null;
				String ver_android = null, update_android = null, info_android = null;
				float ver_and = 0;
				if (msg.obj != null) {
					String loginInfo = msg.obj.toString();
					try {
						JSONObject obj = new JSONObject(loginInfo);
						// Each field is read only when getReturnValue finds its key, so absent
						// keys leave c empty and the other values null.
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "c" }) != null)
							c = obj.getString("c");
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "m" }) != null)
							m = obj.getString("m");
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "k" }) != null) {
							k = obj.getString("k");
							// The session key is stored globally before the result code is
							// checked, so it is kept even for a failed login.
							MyMsg.getInstance().setKey(k);
						}
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "user" }) != null) {
							JSONObject user_obj = obj
									.getJSONObject("user");
							if (HttpUtil
									.getReturnValue(user_obj.toString(), new String[] { "id" }) != null) {
								id = user_obj.getString("id");
								MyMsg.getInstance().setId(id);
							}
							if (HttpUtil
									.getReturnValue(user_obj.toString(), new String[] { "header" }) != null)
								header = user_obj.getString("header");
							if (HttpUtil
									.getReturnValue(user_obj.toString(), new String[] { "type" }) != null)
								type = user_obj.getString("type");
							if (HttpUtil
									.getReturnValue(user_obj.toString(), new String[] { "name" }) != null)
								name = user_obj.getString("name");
						}
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "infos" }) != null) {
							JSONObject info_obj = obj
									.getJSONObject("infos");
							if (info_obj
									.has("ver_duoku"))
								ver_android = info_obj
										.getString("ver_duoku");
							// ver_and stays 0 when ver_duoku is absent, which never passes the 2.1
							// test below.
							if (ver_android == null) {
								hasNewVer = false;	
							}
							else {
								// For example, ver_duoku "2.2" gives 2.2F, which is above 2.1F and
								// shows the dialog; "2.1" parses to exactly 2.1F and does not.
								ver_and = Float.valueOf(ver_android);
							}
							if (HttpUtil
									.getReturnValue(info_obj.toString(),
											new String[] { "update_duoku" }) != null)
								update_android = info_obj
										.getString("update_duoku");
							if (HttpUtil
									.getReturnValue(info_obj.toString(),
											new String[] { "info_android" }) != null)
								info_android = info_obj
										.getString("info_android");
							// The dialog's listeners are anonymous classes and can only capture
							// final copies.
							final String update_android_url = update_android;
							final String login_c = c, login_k = k, login_id = id,
									login_header = header, login_type = type, login_name = name;
							// A server version above 2.1 counts as newer when update_duoku is given.
							// hasNewVer then stays true until a reply arrives without ver_duoku.
							if (ver_and > 2.1F && update_android_url != null) {
								hasNewVer = true;
								// "确定" opens update_duoku in a browser. "取消" goes on as a login
								// without the dialog does.
								new AlertDialog.Builder(LoginAct.this)
										.setTitle("发现新版本")
										.setMessage(info_android)
										.setIcon(
												getResources().getDrawable(
														R.drawable.starway_team))
										.setNegativeButton(
												"确定",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														/* 用于打开浏览器 */
														Intent intent = new Intent();
														// An ACTION_VIEW intent with an http URL lets the
														// system pick a browser.
														intent.setAction("android.intent.action.VIEW");
														Uri content_url = Uri
																.parse(update_android_url);
														intent.setData(content_url);
														startActivity(intent);
													}
												})
										.setPositiveButton(
												"取消",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Only result code "1" counts as a successful login;
														// any other code makes this button just close the
														// dialog.
														if (!login_c.equals("1")) {
															return;
														}
														// Type "third" sends the user to LoginFirstAct
														// without saving login state; any other type opens
														// MainAct and saves it through
														// UserUtil.setIsLoginTrue.
														if (login_type.equals("third")) {
															Intent i = new Intent(LoginAct.this,
																	LoginFirstAct.class);
															startActivity(i);
														} else {
															Intent i = new Intent(
																	LoginAct.this,
																	MainAct.class);
															startActivity(i);
															UserUtil.setIsLoginTrue(LoginAct.this, login_k,
																	login_id, login_header, login_type, login_name);
														}
													}
												}).show();
							}
						}
						// Runs right after the dialog is shown, not after it is dismissed, so
						// hasNewVer decides whether this path or the dialog does the navigation.
						if (c.equals("1")) {
							if (!hasNewVer) {
								if (type.equals("third")) {
									Intent i = new Intent(LoginAct.this,
											LoginFirstAct.class);
									startActivity(i);
								} else {
									Intent i = new Intent(LoginAct.this,
											MainAct.class);
									startActivity(i);
									UserUtil.setIsLoginTrue(LoginAct.this, k,
											id, header, type, name);
								}
							}
						} else if (!c.equals("1002")) {

							Toast.makeText(LoginAct.this, "登录失败" + m,
									Toast.LENGTH_LONG).show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Reached when msg.obj is null, meaning the login call produced no reply.
					ToastUtil.showToast(LoginAct.this, "登录失败，请检查网络设置",
							Toast.LENGTH_LONG);
				}
				break;
			}
		};

	};

	@Override
	protected void onResume() {
		super.onResume();
		isOpen = true;
		MobclickAgent.onResume(LoginAct.this);
		// The page name passed here must match the one given to onPageEnd in onPause so the page
		// time is counted.
		MobclickAgent.onPageStart("LOGINACT");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(LoginAct.this);
		MobclickAgent.onPageEnd("LOGINACT");
		// Cleared after the analytics calls; anything checking isOpen sees false once the screen
		// has left the foreground.
		isOpen = false;
	}
}
