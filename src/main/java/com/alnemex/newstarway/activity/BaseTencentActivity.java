/*
 * Signs the user in through the Tencent SDK and passes the returned credentials to the app's own
 * backend. Subclasses must call initTencent before login, because login uses mTencent, and
 * initTencent in turn needs the context that onCreate sets. On success the listener takes the
 * token, expiry and openid from the SDK response and calls UserUtil.thirdLogin with the handler h.
 * The handler then receives the backend reply as message 1, stores the session key and user id in
 * MyMsg, may show an update dialog, and opens LoginFirstAct or MainAct. Subclasses decide through
 * showResult how status text is shown.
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
import android.widget.Toast;

import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.newstarway.utils.UserUtil;
import com.alnemex.starwayDK.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseTencentActivity extends Activity{

	/**
	 * Null until initTencent runs; login uses it without a check.
	 */
	protected Tencent mTencent; 
	
	public static final String APPID = "YOUR_TENCENT_APP_ID";
	
	/**
	 * The application context, not the activity. The handler uses it for toasts and intents, and
	 * it outlives this screen.
	 */
	private Context context;
	public static final String TAG = "BaseTencentActivity";
	
	/**
	 * Set to true once the update dialog is shown. That stops the handler's normal navigation, so
	 * the dialog's cancel button carries the login forward instead.
	 */
	private boolean hasNewVer = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getApplicationContext();
	}
	
	public void initTencent(){
		mTencent = Tencent.createInstance(APPID, context);
	}
	
	public void login(){
		// Asks for the "all" scope. Each callback reports through showResult, and only onComplete
		// goes on to the backend login.
		mTencent.login(this, "all", new IUiListener() {
			
			@Override
			public void onError(UiError e) {
				showResult("登录失败");
			}
			
			@Override
			public void onComplete(JSONObject response) {
				// the response holds the access token, so it is not logged
				Log.v(TAG, "tencent: login complete");
				// Reports success before any parsing, so the message appears even when the fields
				// below are missing.
				doComplete(response);
				String tencentToken = null;
				String tencentExpires=null;
				String uid = null;
				try {
					// Any missing key throws JSONException, which skips thirdLogin, so no backend
					// login takes place.
					JSONObject obj = new JSONObject(response.toString());
					tencentToken = obj.getString("access_token");
					tencentExpires = obj.getString("expires_in");
					uid = obj.getString("openid");
					
					Log.d(TAG, tencentExpires+"--------expires------"+"-----uid-----"+uid);
					// The backend reply arrives at h as message 1. A null obj there is treated as
					// a network failure.
					UserUtil.thirdLogin("qq", uid, tencentToken, tencentExpires, h);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				Log.v("mao", "tencent: login complete");
			}
			
			protected void doComplete(JSONObject values) {
				showResult("登录成功");
			}
			
			@Override
			public void onCancel() {
				showResult("取消登录");
			}
		});
	}
	
	Handler h = new Handler(){
		
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			// Handles the backend login reply. Every field starts at a default, and c starts as ""
			// so that the equals checks below cannot fail on it.
			case 1:
				String c = "";
				String m = null;
				String k = null;
				String id = null;
				String header = null;
				String type = null;
				String name=null;
				
				String ver_android = null;
				String update_android = null;
				String info_android = null;
				float ver_and= 0;
				if(msg.obj != null)
				{
					String loginInfo = msg.obj.toString();
					// the login info holds the session key, so it is not logged
					Log.d(TAG, "登录的信息");
					try {
						JSONObject obj = new JSONObject(loginInfo);
						// Each key is checked with getReturnValue before getString, so an absent
						// field keeps its default instead of throwing.
						if(HttpUtil.getReturnValue(obj.toString(), new String[]{"c"}) != null)
							c = obj.getString("c");
						if(HttpUtil.getReturnValue(obj.toString(), new String[]{"m"}) != null)
							m = obj.getString("m");
						if(HttpUtil.getReturnValue(obj.toString(), new String[]{"k"}) != null){
							k = obj.getString("k");
							// Key and id stored in MyMsg identify the user in later requests, for
							// example those built by BuyDaoJuAct.
							MyMsg.getInstance().setKey(k);
						}
						if(HttpUtil.getReturnValue(obj.toString(), new String[]{"user"}) != null){
							
							JSONObject user_obj = obj.getJSONObject("user");
							
							if(HttpUtil.getReturnValue(user_obj.toString(), new String[]{"id"}) != null)
							{
								id = user_obj.getString("id");
								MyMsg.getInstance().setId(id);
							
							}
							if(HttpUtil.getReturnValue(user_obj.toString(), new String[]{"header"}) != null)
							header = user_obj.getString("header");
							if(HttpUtil.getReturnValue(user_obj.toString(), new String[]{"type"}) != null)
							type = user_obj.getString("type");
							if(HttpUtil.getReturnValue(user_obj.toString(), new String[]{"name"}) != null)
							name = user_obj.getString("name");
						}
						
						if(HttpUtil.getReturnValue(obj.toString(), new String[]{"infos"}) !=  null){
							JSONObject info_obj = obj.getJSONObject("infos");
							if(info_obj.has("ver_duoku")){
								ver_android = info_obj.getString("ver_duoku");
							}
							// Without a ver_duoku entry, ver_and stays 0, so no update dialog
							// appears.
							if(ver_android==null){
								hasNewVer = false;
							}else{
								ver_and= Float.valueOf(ver_android);
							}
							if(HttpUtil.getReturnValue(info_obj.toString(), new String[]{"update_duoku"}) != null)
								update_android = info_obj.getString("update_duoku");
							if(HttpUtil.getReturnValue(info_obj.toString(), new String[]{"info_android"}) != null)
								info_android = info_obj.getString("info_android");
							
							final String update_android_url = update_android;
							// Copied into final locals so the dialog listeners can capture the
							// reply's values.
							final String login_c = c, login_k = k, login_id = id, login_header = header, login_type = type, login_name = name;
							// newer than the installed version 2.1
							if(ver_and > 2.1F && update_android_url != null){
								hasNewVer = true;
								new AlertDialog.Builder(BaseTencentActivity.this)
		    					.setTitle("发现新版本")
		    					.setMessage(info_android)
		    					.setIcon(getResources().getDrawable(R.drawable.starway_team))
		    					.setNegativeButton("确定", new DialogInterface.OnClickListener() {
		    						@Override
		    						public void onClick(DialogInterface dialog, int which) {
		    							// Opens the update URL in whatever app handles
		    							// ACTION_VIEW.
		    							Intent intent=new Intent();
		    							intent.setAction("android.intent.action.VIEW");      
		    							Uri content_url = Uri.parse(update_android_url);         
		    							intent.setData(content_url);
		    							startActivity(intent);
		    			    			}
		    					})
		    					.setPositiveButton("取消", new DialogInterface.OnClickListener() {
		    					@Override
		    					public void onClick(DialogInterface dialog, int which) {
		    						// Dismissing the update dialog continues the login only when
		    						// the reply code was "1".
		    						if(!login_c.equals("1")){
		    							return;
		    						}
		    						if(login_type.equals("third")){
		    							Intent i = new Intent(context,LoginFirstAct.class);
		    							startActivity(i);
		    						}else{
		    						UserUtil.setIsLoginTrue(context,login_k, login_id, login_header, login_type,login_name);
		    						Intent i=new Intent(BaseTencentActivity.this,MainAct.class);
		    						
		    						startActivity(i);
		    						}
		    					}
		    					}).show();
			
							}
							
							
						}
						// Code "1" means success. "1002" is passed over without a message. Any
						// other code, say "0", shows a toast ending in the server message m.
						if(c.equals("1"))
						{
							if(!hasNewVer){
							// An account of type "third" goes to LoginFirstAct. Any other type is
							// marked logged in through UserUtil.setIsLoginTrue and goes to
							// MainAct.
							if(type.equals("third")){
								Intent i = new Intent(context,LoginFirstAct.class);
								startActivity(i);
							}else{
							
							UserUtil.setIsLoginTrue(context,k, id, header, type,name);
							Intent i = new Intent(context,MainAct.class);
							startActivity(i);
							}
							}
						}
						else if(!c.equals("1002"))
						{
							Toast.makeText(context, "登录失败"+m, Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					
				}
				else
					Toast.makeText(context, "登录失败，请检查网络设置", Toast.LENGTH_LONG).show();
			default:
			}
			
		};
	};
	
	/**
	 * Receives the status text from every login callback.
	 */
	public abstract void showResult(String s);
}
