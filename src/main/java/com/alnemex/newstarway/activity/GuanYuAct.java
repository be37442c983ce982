/*
 * Shows an about screen with entries for the usage agreement, a version check, cache clearing and
 * logout, all handled by one click listener. The version check posts the current version from a
 * worker thread and passes the raw response string to the handler h on the main thread. The
 * handler parses that response, stores any returned key in MyMsg, and then either offers the
 * update address in a dialog or reports that the app is current. The back and version-check rows
 * are hidden in init, so their click cases run only if something makes them visible again. Logout
 * clears the login state, calls MyMsg's exit, opens the login screen and deletes the message file.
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
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.utils.FileUtil;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.newstarway.utils.UserUtil;
import com.alnemex.starwayDK.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关于界面
 * 
 */
public class GuanYuAct extends Activity implements View.OnClickListener {
	public static final String TAG = "GuanYuAct";
	private FrameLayout backLayout;
	private RelativeLayout shiyongLayout;
	private RelativeLayout qingliLayout;
	private RelativeLayout banbenLayout;
	private Button exitBtn;
	/**
	 * Set by the handler from "update_duoku" and read later by the dialog's button callback, so
	 * the field carries the address into that callback.
	 */
	private String update_address = "";
	
	/**
	 * Runs on the thread that created the activity, so the toasts and dialog below are shown on
	 * the UI thread even though the request ran on a worker.
	 */
	Handler h = new Handler(){
    	public void handleMessage(android.os.Message msg) {
    		switch (msg.what) {
			case 1:
				// A null result from the request is treated as a network failure and falls to the
				// failure toast in the else branch.
				if(msg.obj != null){
					String verinfo = msg.obj.toString();
					try { 
						JSONObject obj = new JSONObject(verinfo);
						// getString throws JSONException if "c" or "m" is missing; the catch only
						// prints the trace, so nothing is shown to the user in that case.
						String c = obj.getString("c");
						String m = obj.getString("m");
						if(c.equals("1")){
							String k  = null;
							String ver = null;
							// getReturnValue serves as a presence test before each optional key is
							// read, so a response without "k" or "infos" leaves the stored key and
							// the update flow untouched.
							if(HttpUtil.getReturnValue(obj.toString(), new String[] { "k" }) != null){
								k = obj.getString("k");
								MyMsg.getInstance().setKey(k);
								}
							if(HttpUtil.getReturnValue(obj.toString(), new String[] { "infos" }) != null){
								JSONObject infosObj = obj.getJSONObject("infos");
								if(infosObj.has("ver_duoku")) ver = infosObj.getString("ver_duoku");
								if(infosObj.has("update_duoku")) update_address = infosObj.getString("update_duoku");
								// The received version is compared with the hard-coded 2.1 that is
								// also sent as "v". For example, "2.2" gives 2.2f > 2.1f and shows
								// the dialog, while "2.1" or a missing "ver_duoku" falls through
								// to the up-to-date toast.
								if(ver != null && Float.valueOf(ver) > 2.1f){
									new AlertDialog.Builder(GuanYuAct.this).setTitle("温馨提示").setMessage("现在有新版本，是否需要更新？").
									setIcon(getResources().getDrawable(R.drawable.starway_team)).
									setNegativeButton("确定", new android.content.DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The negative button opens update_address with a view
											// intent; the positive button has no listener and only
											// dismisses the dialog.
											Intent intent = new Intent();
											intent.setAction(Intent.ACTION_VIEW);	
											Uri content_url = Uri.parse(update_address);
											intent.setData(content_url);
											startActivity(intent);
										}
									}).
									setPositiveButton("取消", null).show();
								}else {
									Toast.makeText(GuanYuAct.this, "当前已经是最新版本。", Toast.LENGTH_SHORT).show();
								}
							} 
							
						  }else{
							// Code "1002" produces no message; any other code that is not "1"
							// shows the server message m.
							if(!c.equals("1002")){
								Toast.makeText(GuanYuAct.this, m, Toast.LENGTH_SHORT).show();
							}
						  }
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(GuanYuAct.this, "网络连接失败", Toast.LENGTH_SHORT).show();
					}
					break;
          }
	}
};

/**
 * 初始化函数
 */
private void init(){
	// Each row's listener and visibility are set here; onClick dispatches on these same view ids.
	backLayout =  (FrameLayout)findViewById(R.id.guanyu_back_layout);
	backLayout.setOnClickListener(this);
	backLayout.setVisibility(View.GONE);
	shiyongLayout = (RelativeLayout)findViewById(R.id.guanyuact_shiyongxieyi);
	shiyongLayout.setOnClickListener(this);
	banbenLayout = (RelativeLayout)findViewById(R.id.guanyu_banbenjiance);
	banbenLayout.setOnClickListener(this);
	banbenLayout.setVisibility(View.GONE);
	qingliLayout = (RelativeLayout)findViewById(R.id.guanyu_qinglihuancun);
	qingliLayout.setOnClickListener(this);
	exitBtn = (Button)findViewById(R.id.guanyu_exitbtn);
	exitBtn.setOnClickListener(this);
}

@Override
protected void onCreate(Bundle savedInstanceState) {
	MyMsg.getInstance().addActivity(this);
	super.onCreate(savedInstanceState);
	setContentView(R.layout.guanyuact);
	
	init();
}

/**
 * 监听点击事件
 */
@Override
public void onClick(View arg0) {
	switch (arg0.getId()) {
	case R.id.guanyu_back_layout:
		finish();
		break;
	case R.id.guanyuact_shiyongxieyi:
		Intent i = new Intent(this,XieyiAct.class);
		startActivity(i);
		break;
	case R.id.guanyu_banbenjiance:
		MobclickAgent.onEvent(this, "eventverson");
		// Only the inner thread does network work, and its result always reaches the handler as
		// what=1, holding either the raw string or null.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						JSONObject obj = new JSONObject();
						try {
							obj.put("v", 2.1f);
							String result = HttpUtil.execute("https://api.appbackend.example/xl/check_version",obj.toString(),null,0,0);
							h.sendMessage(h.obtainMessage(1, result));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}).start();
		break;
	case R.id.guanyu_qinglihuancun:	
		// Deletes the direct children of the cache directory and then the directory itself,
		// followed by the two WebView databases; the completion toast is shown whether or not each
		// delete succeeded.
		File file = getCacheDir();  
        if (file != null && file.exists() && file.isDirectory()) {
            for (File item : file.listFiles()) {  
                item.delete();  
            }  
            file.delete();  
        }  
        deleteDatabase("WebView.db");
        deleteDatabase("WebViewCache.db");
        Toast.makeText(this, "清理完成", Toast.LENGTH_SHORT).show();
        break;
	case R.id.guanyu_exitbtn:
		// Login state is cleared before MyMsg's exit and before the login screen starts, so that
		// screen sees the user as logged out.
		UserUtil.setIsLoginFalse(this);
		MyMsg.getInstance().exit();
		Intent i_denglu = new Intent(this,DuokuLoginAct.class);
		startActivity(i_denglu);
		FileUtil.delectMsgfile();  //删除消息文件
		break;
   }
}

@Override
protected void onResume() {
	super.onResume();
	// The page is counted from onPageStart in onResume to onPageEnd in onPause, once for each
	// period it is visible.
	MobclickAgent.onPageStart("pageaboutusview"); //统计页面
	MobclickAgent.onResume(this);
}
@Override
protected void onPause() {
	super.onPause();
	MobclickAgent.onPageEnd("pageaboutusview"); // 保证 onPageEnd 在 MobclickAgent.onPause 之前调用
	MobclickAgent.onPause(this);
}
}
