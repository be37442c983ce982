/*
 * Builds the "more" tab: it shows the user's number, wealth, name and header image, and its rows
 * open other activities. `onCreateView` must inflate `rootView` before `onActivityCreated` runs
 * `init`, because `init` looks up every view from it and reads money through `dao`. Three network
 * requests run on their own threads: wealth, user info and rename. Each posts its raw response
 * string to `messageHandler`, which parses the JSON and updates the views. State is shared with
 * other code through the `MyMsg` singleton, `MainAct.context` and the static `MainAct.hasSiliao`
 * flag.
 */
package com.alnemex.newstarway.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnemex.newstarway.activity.GuanYuAct;
import com.alnemex.newstarway.activity.MainAct;
import com.alnemex.newstarway.activity.MyJiHuiAct;
import com.alnemex.newstarway.activity.MyNeedAct;
import com.alnemex.newstarway.activity.MyXiangceAct;
import com.alnemex.newstarway.activity.PlayListAct;
import com.alnemex.newstarway.activity.SixinListAct;
import com.alnemex.newstarway.activity.TianXieAct;
import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.dao.UserEntityDao;
import com.alnemex.newstarway.entity.User;
import com.alnemex.newstarway.sql.UserSqliteDBmanagerUtil;
import com.alnemex.newstarway.utils.DialogUtil;
import com.alnemex.newstarway.utils.FileUtil;
import com.alnemex.newstarway.utils.GetBitmapTask;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.starwayDK.R;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single `onClick` handles every clickable row and picks the action by view id, so each new row
 * needs both `setOnClickListener(this)` in `init` and a case here.
 */
public class GengDuoFragment extends Fragment implements View.OnClickListener{

	
	public static final String TAG_STRING = "GengDuoFragment";
	
	ImageView hassiliaoImageView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's XML layout params are not applied from a
		// parent; the view is kept in `rootView` for `init` to search.
		rootView = inflater.inflate(R.layout.gengduofrag, null);
		
		return rootView;
	}
	
	
	
	
	private View rootView;
	private TextView loguser;
	
	private RelativeLayout xuqiuLayout;
	private RelativeLayout xiangceLayout;
	
	private RelativeLayout  duizhanListLayout;
	
	
	private RelativeLayout danganLayout;
	private RelativeLayout jihuiLayout;
	private RelativeLayout guanyuLayout;
	private RelativeLayout sixinlistLayout;
	
	private UserEntityDao dao;
	private TextView money;
	
	private FrameLayout headerLayout;
	private TextView name;
	private FrameLayout nameLayout;
	private ImageView header;
	
	private String headerPath = null;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Created before `init` because `init` reads the cached money through `dao`.
		dao = new UserSqliteDBmanagerUtil(MainAct.context);
		init();
	}
	private void init(){
		hassiliaoImageView = (ImageView) rootView.findViewById(R.id.gegnduoframgment_hassixin_img);
		// The dot is set from MainAct.hasSiliao here; opening the private message list clears both.
		if(MainAct.hasSiliao){
			hassiliaoImageView.setVisibility(View.VISIBLE);
		}else{
			hassiliaoImageView.setVisibility(View.GONE);
		}
		
		loguser = (TextView) rootView.findViewById(R.id.gengduofragment_loguser);
		// When the file has not been saved yet, the layout's own text stays; the `UserMsg` case of
		// the handler writes this file, so later visits show the last number received.
		if(FileUtil.readFile(filename_Loguser, MainAct.context) != null ){
			String loguserNum = FileUtil.readFile(filename_Loguser, MainAct.context);
			loguser.setText(loguserNum);
		}
		
		headerLayout = (FrameLayout) rootView.findViewById(R.id.gengduo_frag_header_layout);
		headerLayout.setOnClickListener(this);
		
		
		
		money = (TextView) rootView.findViewById(R.id.gengduo_frag_money);
		// Looks up the same id up to three times and falls back to "0" when there is no dao, no
		// stored user or no money. `MoneyThread` then replaces the value if the server answers
		// with c equal to "1".
		if(dao != null && dao.findById(MyMsg.getInstance().getId()) != null && dao.findById(MyMsg.getInstance().getId()).getMoney() != null){
			money.setText(dao.findById(MyMsg.getInstance().getId()).getMoney());
		}else{
			money.setText("0");
		}
		//获取财富信息
		new MoneyThread().start();
		//获取用户的靓号信息
		new LoguserThread().start();
		
		
		
		xuqiuLayout = (RelativeLayout) rootView.findViewById(R.id.gengduofrag_xuqiu);
		xuqiuLayout.setOnClickListener(this);
		
		jihuiLayout = (RelativeLayout) rootView.findViewById(R.id.gengduofrag_jihui);
		jihuiLayout.setOnClickListener(this);
		
		xiangceLayout = (RelativeLayout) rootView.findViewById(R.id.gengduofrag_xiangce);
		xiangceLayout.setOnClickListener(this);
		
		danganLayout = (RelativeLayout) rootView.findViewById(R.id.gengduofrag_dangan);
		danganLayout.setOnClickListener(this);
		
		guanyuLayout = (RelativeLayout) rootView.findViewById(R.id.gengduofrag_guanyu);
		guanyuLayout.setOnClickListener(this);
		
		sixinlistLayout = (RelativeLayout) rootView.findViewById(R.id.gengduo_frag_sixin_list);
		sixinlistLayout.setOnClickListener(this);
		
		duizhanListLayout = (RelativeLayout) rootView.findViewById(R.id.gengduofrag_duizhanlist);
		duizhanListLayout.setOnClickListener(this);
		
		header = (ImageView) rootView.findViewById(R.id.gengduo_frag_header_iv);
		// Loads the header image in the background from the value in `MyMsg`; `setHeader` can
		// later replace it with a local file.
		GetBitmapTask task = new GetBitmapTask(header);
		task.execute(MyMsg.getInstance().getHeader());
		
		nameLayout = (FrameLayout) rootView.findViewById(R.id.gengduo_frag_namelayout);
		nameLayout.setOnClickListener(this);
		name = (TextView) rootView.findViewById(R.id.gengduo_frag_name_tv);
		name.setText(MyMsg.getInstance().getName());
		
		// Must run here so that `notifynamePopupWindow` exists before the name row can be clicked.
		initNotifyName();
	}//end init

	
	@Override
	public void onClick(View arg0) {
		switch(arg0.getId()){
		
		case R.id.gengduo_frag_header_layout:
			MobclickAgent.onEvent(getActivity() , "eventmodifyheader");
			DialogUtil.doPickPhotoAction(MainAct.context);
			break;
		
		case R.id.gengduo_frag_sixin_list:
			Intent intent2 = new Intent(MainAct.context , SixinListAct.class);
			startActivity(intent2);
			
			// The flag and the dot are cleared only after the private message list has been
			// launched.
			if(MainAct.hasSiliao){
				MainAct.hasSiliao = false;
				hassiliaoImageView.setVisibility(View.GONE);
			}
			break;
		case R.id.gengduofrag_xuqiu:
			Intent i_need = new Intent(getActivity() , MyNeedAct.class);
			startActivity(i_need);
			break;
			
		case R.id.gengduofrag_jihui:
			Intent i = new Intent(getActivity() , MyJiHuiAct.class);
			startActivity(i);
			break;
		case R.id.gengduofrag_xiangce:
			// Only the id is filled in; the target activity receives it as a Serializable under
			// the key "user".
			User user = new User();
			user.setId(MyMsg.getInstance().getId());
			
			Bundle b = new Bundle();
			b.putSerializable("user" , user);
			
			Intent i_xiangce = new Intent(getActivity() , MyXiangceAct.class);
			i_xiangce.putExtras(b);
			startActivity(i_xiangce);
			break;
		case R.id.gengduofrag_dangan:
			// Unlike the album case, the name is sent as well as the id.
			User user2 = new User();
			user2.setName(MyMsg.getInstance().getName());
			user2.setId(MyMsg.getInstance().getId());
			
			Bundle bundle = new Bundle();
			bundle.putSerializable("user", user2);
			
			Intent intent = new Intent(MainAct.context , TianXieAct.class);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
			
		case R.id.gengduofrag_duizhanlist:
			Intent intent3 = new Intent(getActivity(),PlayListAct.class);
			startActivity(intent3);
			break;
		case R.id.gengduofrag_guanyu:
			Intent i_guanyu = new Intent(getActivity() , GuanYuAct.class);
			startActivity(i_guanyu);
			break;
		case R.id.gengduo_frag_namelayout:
			// Shows the rename popup anchored below the name row.
			notifynamePopupWindow.showAsDropDown(nameLayout);
			break;
		}
	}
	
	/**
	 * Created as a field, so it binds to the looper of the thread that constructs the fragment. It
	 * routes by `what`: 3 for a rename reply, `UserMsg` (111) for user info, `GETUSER_WEALTH`
	 * (1111) for wealth. `msg.obj` is the raw response string, which may be null.
	 */
	Handler messageHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			
			switch(msg.what){
			//修改名字
			case 3:{
				String dataString ;
				// "c" and "m" default to empty and are read only when `HttpUtil.getReturnValue`
				// finds the key. For example, {"c":"1"} applies the new name, while
				// {"c":"0","m":"x"} toasts x.
				String cString = "" ,mString= "";
				if(msg.obj != null){
					dataString = msg.obj.toString();
					
					try {
						JSONObject object = new JSONObject(dataString);
						
						if(HttpUtil.getReturnValue(object.toString(), new String[] {"c"}) != null){
							cString = object.getString("c");
						}
						if(HttpUtil.getReturnValue(object.toString(), new String[] {"m"}) != null){
							mString = object.getString("m");
						}
						if(cString.equals("1")){
							// `nameString` is the field set by the popup's button, so a second
							// submit before this reply arrives would change what is shown here.
							name.setText(nameString);
							notifynamePopupWindow.dismiss();
							//修改内存中的名字并保存
							User user = new User();
							user.setName(nameString);
							
							
							// The singleton is updated first, so `FileUtil.saveMyMsg` writes the
							// new name.
							MyMsg.getInstance().setName(nameString);
							FileUtil.saveMyMsg(getActivity());
							
						}else{
							Toast.makeText(MainAct.context , mString, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					// A null response is treated as a network failure.
					Toast.makeText(MainAct.context , "网络连接出错", Toast.LENGTH_SHORT).show();
				}
			}
				break;
			
			// No "c" check here: any reply with a "d" object updates the name and the number. The
			// number is also cached to `filename_Loguser`, where `init` reads it next time.
			case UserMsg:
				if(msg.obj != null){
					String data = msg.obj.toString();
					try {
						JSONObject object = new JSONObject(data);
						
						if(object.has("d")){
							JSONObject obj = object.getJSONObject("d");
							if(obj.has("name")){
								name.setText(obj.getString("name"));
							}
							if(obj.has("loguser")){
								loguser.setText(obj.getString("loguser"));
								FileUtil.saveFile(obj.getString("loguser"), filename_Loguser, getActivity());
							}
						}
						
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				break;
			// Wealth is shown only when c is "1". Code "1002" is silently ignored; other codes
			// toast "m", and only while the fragment is attached, since `getActivity()` can be
			// null.
			case GETUSER_WEALTH:
				String dataString = "" ,cString = "",mString ="";
				if(msg.obj != null){
					dataString = msg.obj.toString();
					try {
						JSONObject obj = new JSONObject(dataString);
						if(HttpUtil.getReturnValue(dataString, new String[]{"c"}) != null){
							cString = obj.getString("c");
						}
						if(HttpUtil.getReturnValue(dataString, new String[]{"m"}) != null){
							mString = obj.getString("m");
						}
						if(cString.equals("1")){
							String wealthString = obj.getString("wealth");
							//金钱
							money.setText(wealthString);
						}else{
							if(!cString.equals("1002") && getActivity()!=null){
								Toast.makeText(getActivity(), mString, Toast.LENGTH_SHORT).show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			
			
			};
		};
	};
	
	/**
	 * 获取用户的财富的线程
	 * */
	class MoneyThread extends Thread{
		/**
		 * Sends the user id as "u" and the key as "k", then posts the result even if it is null. A
		 * `JSONException` while building the body means no message is posted.
		 */
		public void run() {
			super.run();
			
			JSONObject object = new JSONObject();
			try {
				object.put("u", MyMsg.getInstance().getId());
				object.put("k", MyMsg.getInstance().getKey());
				
				String result = HttpUtil.execute("https://data.example/app/get_userwealth", object.toString(), null, 0, 0);
				messageHandler.sendMessage(messageHandler.obtainMessage(GETUSER_WEALTH, result));
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 获取靓号
	 * */
	public static String filename_Loguser = "myloguser";
	/**
	 * Must differ from 3 and `GETUSER_WEALTH` so the handler switch can tell the replies apart.
	 */
	private static final int UserMsg = 111;
	
	class LoguserThread extends Thread{
		public void run() {
			super.run();
			
			// Every exception is swallowed, so on failure nothing is posted and the views keep
			// their cached values.
			try {
				JSONObject object = new JSONObject();
				object.put("u", MyMsg.getInstance().getId());
				object.put("k", MyMsg.getInstance().getKey());
				// "uid" is the same as "u", so the request asks about the current user.
				object.put("uid", MyMsg.getInstance().getId());
				
				String dataString = HttpUtil.execute("https://data.example/app/get_game_objuser_info", object.toString(), null, 0, 0);
				messageHandler.sendMessage(messageHandler.obtainMessage(UserMsg, dataString));
				
			} catch (Exception e) {
				
			}
		}
	}
	
	private View popView;
	PopupWindow notifynamePopupWindow;
	
	public void initNotifyName(){
		popView = LayoutInflater.from(MainAct.context).inflate(R.layout.notifynameview, null);
		
		// The width is the device width minus 100 pixels. A background drawable plus outside touch
		// lets a tap outside the popup dismiss it, and focusable lets the `EditText` receive
		// input.
		notifynamePopupWindow = new PopupWindow(popView, DeviceInfo.getInstance(MainAct.context).getDeviceWidth() - 100, ViewGroup.LayoutParams.WRAP_CONTENT);
		notifynamePopupWindow.setFocusable(true);
		notifynamePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		notifynamePopupWindow.setOutsideTouchable(true);
		
		final EditText nameEditText = (EditText) popView.findViewById(R.id.notifynameview_edit);
		
		Button completeButton = (Button) popView.findViewById(R.id.notifynameview_completebtn);
		
		completeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Stored in a field rather than a local variable so the handler's case 3 can show
				// the same text once the server accepts it.
				nameString = nameEditText.getEditableText().toString();
				// Empty input just closes the popup without a request.
				if(nameString != null && !nameString.equals("")){
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								JSONObject object = new JSONObject();
								object.put("u", MyMsg.getInstance().getId());
								object.put("k", MyMsg.getInstance().getKey());
								object.put("uid", MyMsg.getInstance().getId());
								object.put("name", nameString);
								
								String resultString = HttpUtil.execute("https://data.example/app/user_b_edit02", object.toString(), null, 0, 0);
								// What code 3 sends the reply to the rename case of the handler.
								messageHandler.sendMessage(messageHandler.obtainMessage(3, resultString));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}).start();
				}else{
					notifynamePopupWindow.dismiss();
				}
			}
		});
		
	}
	private String nameString;
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with `onPageEnd` in `onPause` so the analytics page time covers only the resumed
		// period.
		MobclickAgent.onPageStart("pagemainview05_gengduo");
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("pagemainview05_gengduo");
	}
	
	/**
	 * The what code for wealth replies; it must stay distinct from 3 and `UserMsg`.
	 */
	public static final int GETUSER_WEALTH = 1111;
	/**
	 * Replaces the header image with the bitmap decoded from the given file path.
	 */
	public void setHeader(String pathString){
		// Requires `init` to have run, since `header` is bound there.
		Bitmap photoBitmap = BitmapFactory.decodeFile(pathString);
		BitmapDrawable drawable = new BitmapDrawable(photoBitmap);
		
		header.setImageDrawable(drawable);
	}
	
	
}
