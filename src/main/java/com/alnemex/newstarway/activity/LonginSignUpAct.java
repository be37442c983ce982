/*
 * Registers a new account. Tapping the register button copies the name and password fields into
 * nameSign and passwordSign and starts signThread. That thread posts them as JSON to the
 * registration endpoint and passes the raw reply to handler as a REGIST message. On code "1" the
 * handler stores the returned user fields in the MyMsg singleton. When the reply's user object has
 * loguser, it also hides the keyboard, shows SignUpCompleteWindow and saves loguser through
 * MyToken; the popup's button then opens LoginFirstAct with the entered name.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.constants.MyToken;
import com.alnemex.newstarway.popupwindow.SignUpCompleteWindow;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.starwayDK.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 */
public class LonginSignUpAct extends Activity implements View.OnClickListener {
	public static final String TAG = "LonginSignUpAct";
	
	/**
	 * Message code that carries the registration reply from signThread to handler.
	 */
	private final static int REGIST=101;
	
	private EditText nameEdittext;
	private EditText passwordEdittext;
	private Button zhuceButton;
	private InputMethodManager imm;
	private SignUpCompleteWindow window;
	
	/**
	 * These hold the values from the last tap, so the handler and the popup button use that name
	 * even if the field is edited afterward.
	 */
	private String nameSign = "";
	private String passwordSign = "";
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and can touch
	 * views and show toasts.
	 */
	Handler handler = new Handler() {
		
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REGIST:
				if (msg.obj != null) {
					// http 返回数据
					String result = msg.obj.toString();
					String c = "";
					String m = "";
					String id = "";
					String k = "";
					String loguser = "";
					String type = "";
					
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.has("c")) {
							c = jsonObject.getString("c");
						}
						if (jsonObject.has("m")) {
							m = jsonObject.getString("m");
						}
						// Only code "1" counts as success; any other value, including a missing c,
						// shows m as a toast.
						if (c.equals("1")) {
							if (jsonObject.has("user")) {
								JSONObject userObject = jsonObject
										.getJSONObject("user");
								if (userObject.has("id")) {
									id = userObject.getString("id");
								}
								if (userObject.has("type")) {
									type = userObject.getString("type");
								}
								if (userObject.has("k")) {
									k = userObject.getString("k");
								}
								
								// Any of id, k or type missing from user is still stored, with the
								// empty value it started with.
								MyMsg.getInstance().setId(id);
								MyMsg.getInstance().setKey(k);
								MyMsg.getInstance().setType(type);
								MyMsg.getInstance().setName(nameSign);
								
								// Without loguser, the user data is stored but no popup appears
								// and nothing is saved through MyToken.
								if (userObject.has("loguser")) {
									
									imm.hideSoftInputFromWindow(passwordEdittext.getWindowToken(), 0); // 强制隐藏键盘
									
									loguser = userObject.getString("loguser");
									
									// 弹出框
									window = new SignUpCompleteWindow(LonginSignUpAct.this,loguser,LonginSignUpAct.this);
									// The popup is centered over the screen's root layout view.
									window.showAtLocation((View) findViewById(R.id.login_signup_all), Gravity.CENTER, 0, 0);
									
									// This saves the password field's current text, not
									// passwordSign.
									MyToken.savePhoneLogin(LonginSignUpAct.this, loguser,passwordEdittext.getText().toString());
									
								}
							}
						} else {
							Toast.makeText(LonginSignUpAct.this, m,Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else { // 网络连接错误
					// A null obj means HttpUtil.execute returned null for the request.
					Toast.makeText(LonginSignUpAct.this, "网络连接出错",
							Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		};
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imm = (InputMethodManager) getSystemService(LonginSignUpAct.INPUT_METHOD_SERVICE);
		
		MyMsg.getInstance().addActivity(this);
		
		setContentView(R.layout.login_signup);
		
		init();
		// Forces the keyboard open on the name field at entry; the handler hides it again before
		// showing the popup.
		imm.showSoftInput(nameEdittext, InputMethodManager.SHOW_FORCED);
		
	}
	
	private void init() {
		nameEdittext = (EditText) findViewById(R.id.singupact_name_edittext);
		passwordEdittext = (EditText) findViewById(R.id.singupact_password_edittext);
		
		
		
		zhuceButton = (Button) findViewById(R.id.signupact_zhucebutton);
		zhuceButton.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.signupact_zhucebutton:
			nameSign = nameEdittext.getText().toString();
			passwordSign = passwordEdittext.getText().toString();
			
			// The request runs off the main thread, and its reply comes back through handler.
			new signThread(nameSign, passwordSign).start();
			break;
			
		// This is the completion popup's button; window is null if no popup was created, so the
		// dismiss is skipped.
		case R.id.signupcompletepop_button:
			if (window != null) {
				window.dismiss();
			}
			Intent intent=new Intent(LonginSignUpAct.this,LoginFirstAct.class);
			intent.putExtra("name", nameSign);
			startActivity(intent);
			
			break;
		default:
			break;
		}
	}
	
	// 注册的线程
	class signThread extends Thread {
		String name;
		String password;

		public signThread(String name, String password) {
			this.name = name;
			this.password = password;
		}

		@Override
		public void run() {
			super.run();
			try {
				// 设置要传输的json字符串
				JSONObject obj = new JSONObject();
				obj.put("name", name);
				obj.put("password", password);
				String jsonData = obj.toString(); // 返回json字符串
				String httpurl = "https://data.app.example/xl/user_uloguser_reg"; // 注册的url
				// Whatever execute returns, null included, is forwarded; the handler treats null
				// as a connection error.
				String result = HttpUtil.execute(httpurl, jsonData, null, 0, 0); // 发送数据
				// 返回数据
				
				handler.sendMessage(handler.obtainMessage(REGIST, result));

			} catch (JSONException e) {
			}
		}
	}
}
