/*
 * Phone-number login screen: checks that both fields are filled, calls UserUtil.login with a
 * Handler, and handles the server reply in handleMessage. A successful reply stores the key and
 * user id in the MyMsg singleton, saves or clears the remembered credentials, and opens
 * LoginFirstAct for "third" accounts or MainAct for the rest. If the reply reports a version above
 * 2.1 with an update link, an update dialog is shown instead, and its cancel button carries on the
 * same navigation. onResume refills the fields from MyToken each time the screen returns.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.constants.MyToken;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.newstarway.utils.ToastUtil;
import com.alnemex.newstarway.utils.UserUtil;
import com.alnemex.starwayDK.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneLoginAct extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private FrameLayout backFrameLayout;
	private EditText nameEditText, passwordEditText;
	private Button loginBtn, signUpButton;
	private String name, password;
	private CheckBox remeberMM;
	/**
	 * Starts true to match the checkbox that init checks; onCheckedChanged keeps the two in step.
	 */
	private boolean hasRemeberMM = true;
	public static final String TAG = "PhoneLoginAct";
	/**
	 * Set true when the update dialog is shown and set false only when "infos" has no "ver_duoku";
	 * while true, a successful login does not navigate by itself.
	 */
	private boolean hasNewVer = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) 	{
		super.onCreate(savedInstanceState);
		MyMsg.getInstance().addActivity(PhoneLoginAct.this);
		this.getWindowManager();
		setContentView(R.layout.phoneloginact);
		init();
	}

	private void init() {
		nameEditText = (EditText) findViewById(R.id.phonelogin_nameedit);
		passwordEditText = (EditText) findViewById(R.id.phonelogin_passwordedit);
		backFrameLayout = (FrameLayout) findViewById(R.id.phonelogin_backlayout);
		backFrameLayout.setVisibility(View.GONE);
		loginBtn = (Button) findViewById(R.id.phonelogin_btn);
		loginBtn.setOnClickListener(this);
		signUpButton = (Button) findViewById(R.id.phonelogin_signup);
		signUpButton.setOnClickListener(this);
		remeberMM = (CheckBox) findViewById(R.id.phone_login_checkbox);
		remeberMM.setChecked(true);
		remeberMM.setOnCheckedChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so any typed text is replaced by the saved number and password
		// when saved data exists.
		Map<String, String> map = MyToken.getPhoneLoginData(this);
		if (map != null) {
			String number = map.get("number");
			String password = map.get("password");
			nameEditText.setText(number);
			passwordEditText.setText(password);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String name = null;
			String m = "";
			String c = "";
			String id = null;
			String k = "";
			switch (msg.what) {
			case 1:
				String header = null;
				String type = null;
				String ver_android = null;
				String update_android = null;
				String info_android = null;
				float ver_and = 0;
				if (msg.obj != null) {
					String loginInfo = msg.obj.toString();
					Log.e(TAG, loginInfo);
					JSONObject obj;
					try {
						obj = new JSONObject(loginInfo);
						// Each field is read only when getReturnValue reports its key, so a
						// missing key keeps the default set above rather than throwing.
						if (HttpUtil.getReturnValue(obj.toString(), new String[] { "c" }) != null) {
							c = obj.getString("c");
						}

						if (HttpUtil.getReturnValue(obj.toString(), new String[] { "m" }) != null) {
							m = obj.getString("m");
						}

						if (HttpUtil.getReturnValue(obj.toString(), new String[] { "k" }) != null) {
							k = obj.getString("k");
							// The key and id go into MyMsg as soon as they are read, before the
							// result code is checked.
							MyMsg.getInstance().setKey(k);
						}

						JSONObject user_obj;
						if (HttpUtil.getReturnValue(obj.toString(), new String[] { "user" }) != null) {
							user_obj = obj.getJSONObject("user");
							if (HttpUtil.getReturnValue(user_obj.toString(), new String[] { "id" }) != null) {
								id = user_obj.getString("id");
								MyMsg.getInstance().setId(id);
							}
							if (HttpUtil.getReturnValue(user_obj.toString(), new String[] { "header" }) != null) {
								header = user_obj.getString("header");
							}
							if (HttpUtil.getReturnValue(user_obj.toString(), new String[] { "type" }) != null) {
								type = user_obj.getString("type");
							}
							if (HttpUtil.getReturnValue(user_obj.toString(), new String[] { "name" }) != null) {
								name = user_obj.getString("name");
							}

						}

						JSONObject info_obj;
						if (HttpUtil.getReturnValue(obj.toString(), new String[] { "infos" }) != null) {
							info_obj = obj.getJSONObject("infos");
							if (info_obj.has("ver_duoku")) {
								ver_android = info_obj.getString("ver_duoku");
							}
							if (ver_android == null) {
								hasNewVer = false;
							}else{
								 ver_and = Float.valueOf(ver_android);
							}

							if (HttpUtil.getReturnValue(info_obj.toString(), new String[] { "update_duoku" }) != null) {
								update_android = info_obj.getString("update_duoku");
							}

							if (HttpUtil.getReturnValue(info_obj.toString(), new String[] { "info_android" }) != null) {
								info_android = info_obj.getString("info_android");
							}

							final String update_android_url = update_android;
							// Copies the locals into finals so the dialog's cancel listener can
							// finish the login with the same values later.
							final String login_c = c, login_k = k, login_id = id, login_header = header, login_type = type, login_name = name;
							// For example, "ver_duoku" of "2.2" gives 2.2f, which is above 2.1f,
							// so the dialog shows when "update_duoku" is present; "2.1" does not
							// pass.
							if (ver_and > 2.1f && update_android_url != null) {
								hasNewVer = true;
								new AlertDialog.Builder(PhoneLoginAct.this).setTitle("发现新版本").setMessage(info_android)
										.setIcon(getResources().getDrawable(R.drawable.starway_team))
										.setNegativeButton("确定", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												// This button sends the update link to any app that
												// handles ACTION_VIEW and does not go on with the
												// login.
												Intent intent = new Intent();
												intent.setAction("android.intent.action.VIEW");
												Uri content_url = Uri.parse(update_android_url);
												intent.setData(content_url);
												startActivity(intent);
											}
										}).setPositiveButton("取消", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												// Continues only for a successful reply, using the
												// same "third" rule as the normal path below.
												if (!login_c.equals("1")) {
													return;
												}
												if (login_type.equals("third")) {
													Intent i = new Intent(PhoneLoginAct.this, LoginFirstAct.class);
													startActivity(i);
												} else {
													Intent i = new Intent(PhoneLoginAct.this, MainAct.class);
													startActivity(i);
													UserUtil.setIsLoginTrue(PhoneLoginAct.this, login_k, login_id, login_header, login_type, login_name);
												}
											}
										}).show();
							}
						}// infos	
						if (c.equals("1")) {
							// Credentials are saved or cleared only after code "1", so a failed
							// attempt leaves the stored pair unchanged.
							if (hasRemeberMM)// 是否保存账号
								MyToken.savePhoneLogin(PhoneLoginAct.this, nameEditText.getText().toString(),
										passwordEditText.getText().toString());
							else {
								MyToken.clearPhoneLoginData(PhoneLoginAct.this);
							}
							
							if(!hasNewVer){// 成功登陆,保存本地
								
								if (type.equals("third")) {//第三方登录时，并且补充用户信息
									Intent i = new Intent(PhoneLoginAct.this, LoginFirstAct.class);
									startActivity(i);
								} else {
									Intent i = new Intent(PhoneLoginAct.this, MainAct.class);
									startActivity(i);
									UserUtil.setIsLoginTrue(PhoneLoginAct.this, k, id, header, type, name);
								}
							}		
						} else if (!c.equals("1002")) {
							// Code "1002" gets no message here; any other failure code shows the
							// server's "m" text.
							Toast.makeText(PhoneLoginAct.this, m, Toast.LENGTH_LONG).show();
						}					
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else {
					// A null reply means no response was received, so a network-settings hint is
					// shown.
					ToastUtil.showToast(PhoneLoginAct.this, "登录失败，请检查网络设置", Toast.LENGTH_LONG);
				}
			}
		}
	};

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		// 返回
		case R.id.phonelogin_backlayout:
			this.finish();
			break;
		// 登录
		case R.id.phonelogin_btn:
			name = nameEditText.getEditableText().toString();
			password = passwordEditText.getEditableText().toString();
			// Blocks an empty number or password before any request is made.
			if (name.equals("") || password.equals("")) {
				Toast.makeText(this, "请输入正确的云途账号或密码", Toast.LENGTH_SHORT).show();
			} else {
				// handleMessage acts only on message code 1, so the reply must arrive with that
				// code.
				UserUtil.login(name, password, handler);
			}
			break;
		// 跳转注册
		case R.id.phonelogin_signup:
			Intent intent = new Intent(PhoneLoginAct.this, LonginSignUpAct.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		// Only the flag changes here; it takes effect at the next successful login.
		if (arg1) {
			hasRemeberMM = true;
		} else {
			hasRemeberMM = false;
		}
	}
}
