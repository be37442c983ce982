/*
 * Drives a profile-editing screen that shows a cached user record at once, refreshes it from the
 * server, lets the user change the form and nine photo slots, and sends the changes back.
 * Background threads do every network call and hand the raw reply string to the main-thread
 * handler, which uses the message code to decide how to parse it and which views and cache rows to
 * update. A photo change runs as a chain: a slot click stores its number in clickNum, the camera
 * or gallery returns a cropped bitmap, the bitmap is written to a JPEG and uploaded, and the
 * returned fid is then bound to that slot. The handler shares fidString between the upload step
 * and the bind step. The fields user and the check flags are read and written by both the form
 * listeners and the handler.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.dao.UserEntityDao;
import com.alnemex.newstarway.entity.User;
import com.alnemex.newstarway.sql.UserSqliteDBmanagerUtil;
import com.alnemex.newstarway.ui.MyLinear;
import com.alnemex.newstarway.utils.GetBitmapTask;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.starwayDK.R;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资料填写Activity
 */
public class TianXieAct extends Activity implements View.OnClickListener {
	
	/**
	 * Id passed to showDialog when the birthday text is tapped; onCreateDialog matches the same
	 * value to build the date picker.
	 */
	static final int DATE_PICK = 1;	//日期控件的dialog的id；
	
	/**来自系统相册的请求码*/
	public static final int PHOTO_PICKED_WITH_DATA = 3021; 
	/**来自系统相机的请求码*/
	public static final int CAMERA_WITH_DATA = 3023;
	
	public static final String TAG = "TianXieAct";
	
	/**
	 * Opens the preview screen; the back layout and complete button below are handled by the same
	 * onClick switch.
	 */
	private Button yulanButton;	//预览
	private FrameLayout backFrameLayout;
	private Button completeButton;	//完成
	/**
	 * Used only once, in init, to hide the soft keyboard for the root layout's window.
	 */
	private InputMethodManager imm;	//输入法控制
	
	/**首先声明的  是LayoutInflater对象,使用他的from()静态方法*/
	private LayoutInflater inflater;
	/**
	 * Shows the two inflated photo pages; its height is set in code in init, not taken from the
	 * layout.
	 */
	private ViewPager phototsPager;
	/**
	 * Position in this list is the page index the adapter uses, so pager1 must be added before
	 * pager2.
	 */
	private List<View> pagers = new ArrayList<View>();
	private View pager1;
	private View pager2;
	
	/**
	 * Slots 1 to 8 live on pager1 and slot 9 on pager2; the number in each name matches the number
	 * given to MyImgClickListener and the photoN key sent to the server.
	 */
	private ImageView photo1;
	private ImageView photo2;
	private ImageView photo3;
	private ImageView photo4;
	private ImageView photo5;
	private ImageView photo6;
	private ImageView photo7;
	private ImageView photo8;
	private ImageView photo9;
	
	
	/**
	 * Each work type has a clickable frame and a label; the frame's id chooses the branch in
	 * WorkTypeClickListener and its colours show the selection.
	 */
	private FrameLayout coserFrameLayout;
	private TextView coserTextView;
	private FrameLayout moteFrameLayout;
	private TextView moTextView;
	private FrameLayout geshouFrameLayout;
	private TextView geshouTextView;
	private FrameLayout wudaoFrameLayout;
	private TextView wudaoTextView;
	private FrameLayout yingshiFrameLayout;
	private TextView yingshiTextView;
	private FrameLayout qitaFrameLayout;
	private TextView qitaTextView;
	
	/**
	 * Selection state for the six work types, flipped by WorkTypeClickListener, set to true by
	 * setWorkType, and read when the itype array is built on submit.
	 */
	private boolean coserCheck = false;
	private boolean moteCheck = false;
	private boolean geshouCheck = false;
	private boolean wudaoCheck = false;
	private boolean yingshiCheck = false;
	private boolean qitaCheck = false;
	
	/**
	 * Only name, height, weight, three-sizes and b1 to b3 are read on submit; the xingzuo and
	 * xiehao edits are looked up but never read.
	 */
	private EditText nameEditText;
	private EditText xingzuoEditText;
	private EditText shengaoEditText;
	private EditText tizhognEditText;
	private EditText sanweiEditText;
	private EditText xiehaoEditText;
	private EditText xiongweiEditText;
	private EditText yaoweiEditText;
	private EditText tunweiEditText;
	
	/**
	 * Display-only boxes; their checked state is changed only through setCheckSex.
	 */
	private CheckBox manBox;
	private CheckBox womanBox;
	private TextView shengriTextView;	//生日
	private TextView jiguanTextView;	//籍贯
	/**
	 * Sex code sent to the server: "1" for the man layout, "0" otherwise, and "0" until a choice
	 * or a loaded record says otherwise.
	 */
	private String mySexString = "0";
	/**
	 * Month-day part of the birthday, such as "5-7"; it stays null until a date is picked in this
	 * session, and a null value put into a JSONObject removes that key, so no birthday is sent
	 * then.
	 */
	private String myBitthday = null;
	private String myBirthdayyear = null;
	/**
	 * Set only by a tap in the city popup; the submit request reads the city from the text view
	 * instead, but the cache update after a successful submit uses this field.
	 */
	private String myCity = null;
	private String myHeightString = null;	//身高
	private String myWeightString = null;	//体重
	private String mySanweiString = null;	//三维
	private String myNameString = null;	//姓名
	
	/**
	 * Receives the picked date from the dialog built in onCreateDialog.
	 */
	private DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker arg0, int arg1, int arg2, int arg3) {
			// The month argument is zero-based, hence the +1: picking 1990, month index 4, day 7
			// gives year "1990", birthday "5-7" and the text "1990-5-7".
			myBirthdayyear = "" + arg1;
			myBitthday = (arg2 + 1) + "-" + arg3;
			shengriTextView.setText(myBirthdayyear+"-"+myBitthday);
		}
	};
	
	
	/**
	 * Filled in initJiguanPop; the list position from a tap indexes straight into it.
	 */
	private String[] citys;
	
	/**
	 * Clicks on these two layouts pick the sex, because the checkboxes inside them are disabled.
	 */
	private MyLinear sexManLayout;	//包括性别选择的layout
	private MyLinear sexWomanLayout;

	/**
	 * Rebuilt every time the city text is tapped, since initJiguanPop runs on each click.
	 */
	private View jiguanView;
	private PopupWindow jiguanPopupWindow;
	
	/**
	 * Latest profile: from the local DAO in init, then replaced by the server reply in GET_INFO
	 * and by the object in GET_INFO_FORM_CACHE.
	 */
	private User user;
	/**
	 * Local cache keyed by the id from MyMsg; read in init and written after every successful
	 * server exchange.
	 */
	private UserEntityDao dao;
	
	
	/**
	 * The order matters: the layout must be set and dao created before init, because init finds
	 * views and queries the cache.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tianxiexinxiact);


		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		dao = new UserSqliteDBmanagerUtil(this);
		init();
	}
	
	/**
	 * Builds every view reference and listener, then starts loading data; initWorkType runs last,
	 * which still works because the handler messages sent earlier are only handled after onCreate
	 * returns.
	 */
	private void init(){	
		//隐藏输入法键盘
		imm.hideSoftInputFromInputMethod(findViewById(R.id.tianxieact_all_layout).getWindowToken(), 0);
		//init
		inflater = LayoutInflater.from(this);
		
		yulanButton = (Button)findViewById(R.id.tianxieact_yulanbtn);
		yulanButton.setOnClickListener(this);
		
		backFrameLayout = (FrameLayout) findViewById(R.id.tianxie_back_layout);
		backFrameLayout.setOnClickListener(this);
		// The back layout is hidden here, so its case in onClick fires only if something makes it
		// visible again.
		backFrameLayout.setVisibility(View.GONE);
		
		
		completeButton = (Button)findViewById(R.id.tianxie_complete_btn);
		completeButton.setOnClickListener(this);
		
		// The photo pager is half the screen width tall; on a 720 px wide screen that is 360 px.
		int pagerHeight = DeviceInfo.getInstance(this).getDeviceWidth()/2;
		phototsPager = (ViewPager)findViewById(R.id.tianxieact_photospager);
		
		//重新设置pager的高度
		LinearLayout.LayoutParams vpParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pagerHeight);
		phototsPager.setLayoutParams(vpParams);
		
		//初始化“性别”打开；
		initCheckSex();
		//初始化pager1
		this.initpager1();
		//初始化pager2
		this.initpager2();
		//设置pager
		pagers.add(pager1);
		pagers.add(pager2);
		// The adapter reads pagers, so both pages must be inflated and added before it is set.
		phototsPager.setAdapter(new myPagerAdapter());
		
		// The text and edit views must be found before the queued GET_INFO_FORM_CACHE or GET_INFO
		// message writes into them.
		initTextView();
		initEdit();
		
		// The DAO is queried twice: once to test for a row and again to read it.
		if(dao.findById(MyMsg.getInstance().getId())!=null){
			user = dao.findById(MyMsg.getInstance().getId());				
		}
		// With no cached row, only the server fetch runs; otherwise the cache fills the form at
		// once and the fetch then overwrites it with fresher data.
		if(user==null){
			Log.e(TAG, "start the thread get the user info");
			new Thread(runnable).start();
			
		}else{
			handler.sendMessage(handler.obtainMessage(GET_INFO_FORM_CACHE, user));
			new Thread(runnable).start();
		}
		initWorkType();
	}
	/**
	 * Finds the six work-type frames and labels; each frame gets its own listener instance, but
	 * every instance chooses its branch by the clicked view's id.
	 */
	private void initWorkType(){
		//设置点击事件
		//coser的layout，textview
		coserFrameLayout = (FrameLayout)findViewById(R.id.tianxieact_text_coser_layout);
		coserTextView = (TextView)findViewById(R.id.tianxieact_text_coser);
		coserFrameLayout.setOnClickListener(new WorkTypeClickListener());
		//模特
		moteFrameLayout = (FrameLayout)findViewById(R.id.tianxieact_text_mote_layout);
		moTextView = (TextView)findViewById(R.id.tianxieact_text_mote);
		moteFrameLayout.setOnClickListener(new WorkTypeClickListener());
		//歌手
		geshouFrameLayout = (FrameLayout)findViewById(R.id.tianxieact_text_geshou_layout);
		geshouTextView = (TextView)findViewById(R.id.tianxieact_text_geshou);
		geshouFrameLayout.setOnClickListener(new WorkTypeClickListener());
		//舞蹈
		wudaoFrameLayout = (FrameLayout)findViewById(R.id.tianxieact_text_wudao_layout);
		wudaoTextView = (TextView)findViewById(R.id.tianxieact_text_wudao);
		wudaoFrameLayout.setOnClickListener(new WorkTypeClickListener());
		
		//影视
		yingshiFrameLayout = (FrameLayout)findViewById(R.id.tianxieact_text_yingshi_layout);
		yingshiTextView = (TextView)findViewById(R.id.tianxieact_text_yingshi);
		yingshiFrameLayout.setOnClickListener(new WorkTypeClickListener());
		//其他
		qitaFrameLayout = (FrameLayout)findViewById(R.id.tianxieact_text_qita_layout);
		qitaTextView = (TextView)findViewById(R.id.tianxieact_text_qita);
		qitaFrameLayout.setOnClickListener(new WorkTypeClickListener());
		
	}
	
	/**
	 * 初始化显示照片的viewpager的第一页
	 */
	public void initpager1(){
		// The page is inflated with no parent, so the ViewPager adapter attaches it later.
		pager1 = inflater.inflate(R.layout.tianxie_photos_pager1, null);
		LinearLayout pager1_layout1 = (LinearLayout) pager1.findViewById(R.id.tianxie_pager1_photos_layout1);
		LinearLayout pager1_layout2 = (LinearLayout) pager1.findViewById(R.id.tianxie_pager1_photos_layout2);
		
		// Each of the two photo rows is a quarter of the screen width tall; at 720 px that is 180
		// px per row.
		int w = DeviceInfo.getInstance(this).getDeviceWidth()/4;
		
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, w);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, w);
		pager1_layout1.setLayoutParams(params1);
		pager1_layout2.setLayoutParams(params2);
		
		//初始化每个位置上的图片
		photo1 = (ImageView) pager1.findViewById(R.id.tianxie_pager1_iv1);
		photo2 = (ImageView) pager1.findViewById(R.id.tianxie_pager1_iv2);
		photo3 = (ImageView) pager1.findViewById(R.id.tianxie_pager1_iv3);
		photo4 = (ImageView) pager1.findViewById(R.id.tianxie_pager1_iv4);
		photo5 = (ImageView) pager1.findViewById(R.id.tianxie_pager1_iv5);
		photo6 = (ImageView) pager1.findViewById(R.id.tianxie_pager1_iv6);
		photo7 = (ImageView) pager1.findViewById(R.id.tianxie_pager1_iv7);
		photo8 = (ImageView) pager1.findViewById(R.id.tianxie_pager1_iv8);
		
		// Only slots 1 to 6 are stretched to fill their frame; slots 7 and 8 keep the sizes from
		// their layout.
		photo1.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		photo2.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		photo3.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		photo4.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		photo5.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		photo6.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		
		// The number given to each listener becomes clickNum, which later picks the photoN key
		// that the uploaded file is bound to.
		photo1.setOnClickListener(new MyImgClickListener(1));
		photo2.setOnClickListener(new MyImgClickListener(2));
		photo3.setOnClickListener(new MyImgClickListener(3));
		photo4.setOnClickListener(new MyImgClickListener(4));
		photo5.setOnClickListener(new MyImgClickListener(5));
		photo6.setOnClickListener(new MyImgClickListener(6));
		photo7.setOnClickListener(new MyImgClickListener(7));
		photo8.setOnClickListener(new MyImgClickListener(8));
		
		
	}

	/**
	 * 初始化显示照片的viewpager的第二页
	 */
	public void initpager2(){
		pager2 = inflater.inflate(R.layout.tianxie_photos_pager2, null);
		// The second page holds one square cell, a quarter of the screen width on each side.
		int w = DeviceInfo.getInstance(this).getDeviceWidth()/4;
		LinearLayout pager2Layout = (LinearLayout) pager2.findViewById(R.id.tianxie_pager2_layout);
		
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, w);
		
		pager2Layout.setLayoutParams(params);
		
		photo9 = (ImageView) pager2.findViewById(R.id.tianxie_pager2_iv9);
		
		photo9.setOnClickListener(new MyImgClickListener(9));
		
	}

	/**
	 * 初始化所有的euiitext控件
	 */
	public void initEdit(){
		// Called after the cache message is queued but before it is handled, so these views exist
		// when the form is filled.
		nameEditText = (EditText)findViewById(R.id.tianxieact_name_edit);
		xingzuoEditText = (EditText)findViewById(R.id.tianxieact_xingzuo_edit);
		shengaoEditText = (EditText)findViewById(R.id.tianxieact_shengao_edit);
		tizhognEditText = (EditText)findViewById(R.id.tianxieact_tizhong_edit);
		sanweiEditText = (EditText)findViewById(R.id.tianxieact_sanwei_edit);
		xiehaoEditText = (EditText)findViewById(R.id.tianxieact_xiehao_edit);
		xiongweiEditText = (EditText)findViewById(R.id.tianxieact_xiongwei_edit);
		yaoweiEditText = (EditText)findViewById(R.id.tianxieact_yaowei_edit);
		tunweiEditText = (EditText)findViewById(R.id.tianxieact_tunwei_edit);
		
	}
	
	/**
	 * The birthday and city texts act as buttons; their clicks go to this activity's onClick.
	 */
	private void initTextView(){
		shengriTextView = (TextView)findViewById(R.id.tianxieact_shengri_textview);
		jiguanTextView = (TextView)findViewById(R.id.tianxieact_jiguan_textview);
		shengriTextView.setOnClickListener(this);
		jiguanTextView.setOnClickListener(this);
	}
	
	
	/**
	 * 初始化籍贯的popupwindow
	 */
	public void initJiguanPop(){
		// Inflates a new view and popup on each call, so list state from an earlier opening is not
		// kept.
		jiguanView = LayoutInflater.from(this).inflate(R.layout.jiguanpop, null);
		jiguanPopupWindow = new PopupWindow(jiguanView);
		// The popup is a third of the screen tall and spans the full width.
		jiguanPopupWindow.setHeight(DeviceInfo.getInstance(this).getDeviceHeight()/3);
		jiguanPopupWindow.setWidth(DeviceInfo.getInstance(this).getDeviceWidth());
		jiguanPopupWindow.setFocusable(true);
		// Focusable, outside-touchable and a background drawable together let a touch outside the
		// popup close it.
		jiguanPopupWindow.setOutsideTouchable(true);
		jiguanPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		// The list shows these labels in this order; the tapped position picks the same index
		// here.
		citys = new String[]{"北京","上海","四川","湖南","山西","河北","江苏","其他"};
		ListView listView = (ListView) jiguanView.findViewById(R.id.tianxieact_jiguanpop_list);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,android.R.id.text1, citys);
		listView.setAdapter(adapter);
		
		//设置listitem的监听
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the tapped position, so choosing the third row stores citys[2] and shows
				// it before the popup closes.
				myCity = citys[arg2];
				jiguanTextView.setText(myCity);
				jiguanPopupWindow.dismiss();
			}
		});
	}
	
	/**
	 * Binds the sex layouts and boxes; the boxes are disabled and not focusable so touches reach
	 * the surrounding layouts, which call setCheckSex.
	 */
	private void initCheckSex(){
		sexManLayout = (MyLinear)findViewById(R.id.tianxieact_sex_man_layout);
		sexWomanLayout = (MyLinear)findViewById(R.id.tianxieact_sex_woman_layout);
		
		sexManLayout.setOnClickListener(this);
		sexWomanLayout.setOnClickListener(this);
		
		manBox = (CheckBox)findViewById(R.id.tianxieact_sex_man);
		womanBox = (CheckBox)findViewById(R.id.tianxieact_sex_woman);
		
		manBox.setEnabled(false);
		manBox.setFocusable(false);
		womanBox.setEnabled(false);
		womanBox.setFocusable(false);
		
	}
	
	
	@Override
	public void onClick(View arg0) {
		// Every click registered with this activity as listener comes here and is told apart by
		// view id.
		switch (arg0.getId()) {
		case R.id.tianxie_back_layout:
			finish();
			break;
			
		case R.id.tianxie_complete_btn:
			// Records an analytics event with MobclickAgent before the form is read.
			MobclickAgent.onEvent(this, "eventmodifybaseinfo");
			
			// The form values are copied into fields because the handler reuses them after a
			// successful reply to update the cache.
			myNameString = nameEditText.getEditableText().toString();
			myHeightString = shengaoEditText.getEditableText().toString();
			myWeightString = tizhognEditText.getEditableText().toString();
			mySanweiString = sanweiEditText.getEditableText().toString();
			
			// getEditableText().toString() never returns null, so b1 to b3 are always sent, as
			// empty strings when the fields are blank.
			final String b1 = xiongweiEditText.getEditableText().toString();
			final String b2 = yaoweiEditText.getEditableText().toString();
			final String b3 = tunweiEditText.getEditableText().toString();
			
			// The city comes from the visible text, so a city filled in from the server is sent
			// again even if the popup was never opened.
			final String jiguanString = (String) jiguanTextView.getText();
			
			// A blank name stops the submit with a toast and no request is made.
			if(myNameString.equals("")||myNameString==null){
				Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
			}else{
				//开启线程，提交请求
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						JSONObject jsonObject = new JSONObject();
						try {
							// Every request carries the user id and key from MyMsg; uid repeats
							// the id as the record being edited.
							jsonObject.put("u", MyMsg.getInstance().getId());
							jsonObject.put("k", MyMsg.getInstance().getKey());
							jsonObject.put("uid", MyMsg.getInstance().getId());
							if(jiguanString!=null){
								jsonObject.put("city", jiguanString);
							
							}
							jsonObject.put("name", myNameString);
							jsonObject.put("sex",mySexString);
							jsonObject.put("height", myHeightString);
							jsonObject.put("weight", myWeightString);
							// The birth fields are null unless a date was picked in this session;
							// put with a null value removes the key, so they are left out of the
							// request.
							jsonObject.put("birthyear", myBirthdayyear);
							jsonObject.put("birthday", myBitthday);
							jsonObject.put("starbody", mySanweiString);
							
							if(b1!=null)
								jsonObject.put("b1", b1);
							if(b2!=null)
								jsonObject.put("b2", b2);
							if(b3!=null)
								jsonObject.put("b3", b3);

							
							
							// Selected work types are sent as labels in this fixed order;
							// selecting coser and 舞蹈 sends ["coser","舞蹈"].
							JSONArray array = new JSONArray();
							if(coserCheck)
								array.put("coser");
							if(geshouCheck)
								array.put("歌手");
							if(moteCheck)
								array.put("模特");
							if(wudaoCheck)
								array.put("舞蹈");
							if(yingshiCheck)
								array.put("影视");
							if(qitaCheck)
								array.put("其他");
							jsonObject.put("itype", array);
							
							// The raw reply, which may be null, goes to MODIFY_BASE_INFO; the
							// handler treats a null reply as a network error.
							String data = HttpUtil.execute("https://data.example/api/user_b_edit02", jsonObject.toString(), null, 0, 0);
							
							handler.sendMessage(handler.obtainMessage(MODIFY_BASE_INFO, data));
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				}).start();
				Log.e(TAG, myBirthdayyear+"-"+myBitthday+">>"+mySanweiString);
				
			}
			
			
			break;
			
		// Opens the preview for the current user, passing a User that holds only the id and name
		// from MyMsg under the key "user".
		case R.id.tianxieact_yulanbtn:
			//用户id和name
			User user = new User();
			user.setId(MyMsg.getInstance().getId());
			user.setName(MyMsg.getInstance().getName());
			
			//传递
			Bundle bundle = new Bundle();
			bundle.putSerializable("user",user);
			Intent intent = new Intent(this, StarDanganAct.class);
			intent.putExtras(bundle);
			startActivity(intent);
			
			
			break;
			
		// The layout clicks pass fixed codes, so the stored sex always matches the box that
		// setCheckSex checks.
		case R.id.tianxieact_sex_man_layout:
			mySexString = setCheckSex("1");
			break;
			
		case R.id.tianxieact_sex_woman_layout:
			mySexString = setCheckSex("0");
			break;
			
		case R.id.tianxieact_jiguan_textview:
			// The popup is rebuilt on every tap and shown centred over the root layout.
			initJiguanPop();
			jiguanPopupWindow.showAtLocation((View) findViewById(R.id.tianxieact_all_layout),
					Gravity.CENTER, 0, 0);
			break;
		
		case R.id.tianxieact_shengri_textview:
			// With this managed-dialog API, onCreateDialog runs only on the first request and the
			// activity reuses that dialog afterwards, so later openings keep the last picked date.
			showDialog(DATE_PICK);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Checks exactly one box and returns the code to store; any value other than "1", including
	 * null from a record without sex, selects woman and returns "0".
	 */
	private String setCheckSex(String i){
		String s = "";
		if("1".equals(i)){
			manBox.setChecked(true);
			womanBox.setChecked(false);
			s="1";
		}else{
			manBox.setChecked(false);
			womanBox.setChecked(true);
			s="0";
		}
		return s;
		
	}
	/**
	 * Builds the dialog for showDialog; ids it does not know return null.
	 */
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_PICK:
			// The picker starts on 2000-01-01, because months are zero-based and 0 is January.
			dialog = new DatePickerDialog(this, listener, 2000, 0, 1);
			break;

		default:
			break;
		}
		return dialog;
		
	}
	
	
	/**
	 * Toggles a work type: a selected type is cleared and an unselected one is marked, and the
	 * colours and flag always change together.
	 */
	class WorkTypeClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tianxieact_text_coser_layout:
				if(coserCheck){
					setCheckFalse(coserFrameLayout, coserTextView);
					coserCheck = false;
				}else{
					setCheck(coserFrameLayout, coserTextView);
					coserCheck = true;
				}
				break;
			
			case R.id.tianxieact_text_mote_layout:
				if(moteCheck){
					setCheckFalse(moteFrameLayout, moTextView);
					moteCheck = false;
				}else{
					setCheck(moteFrameLayout, moTextView);
					moteCheck = true;
				}
				break;
				
			case R.id.tianxieact_text_geshou_layout:
				if(geshouCheck){
					setCheckFalse(geshouFrameLayout, geshouTextView);
					geshouCheck = false;
				}else{
					setCheck(geshouFrameLayout, geshouTextView);
					geshouCheck = true;
				}
				break;
			
			case R.id.tianxieact_text_wudao_layout:
				if(wudaoCheck){
					setCheckFalse(wudaoFrameLayout,wudaoTextView);
					wudaoCheck = false;
				}else{
					setCheck(wudaoFrameLayout, wudaoTextView);
					wudaoCheck = true;
				}
				break;
			
			case R.id.tianxieact_text_yingshi_layout:
				if(yingshiCheck){
					setCheckFalse(yingshiFrameLayout, yingshiTextView);
					yingshiCheck = false;
				}else{
					setCheck(yingshiFrameLayout, yingshiTextView);
					yingshiCheck = true;
				}
				break;
				
			case R.id.tianxieact_text_qita_layout:
				if(qitaCheck){
					setCheckFalse(qitaFrameLayout, qitaTextView);
					qitaCheck = false;
				}else{
					setCheck(qitaFrameLayout, qitaTextView);
					qitaCheck = true;
				}
				break;
			default:
				break;
			}
			
		}
		
	}
	
	/**
	 * A red background with white text marks a selected work type; setCheckFalse restores white
	 * with black.
	 */
	private void setCheck(FrameLayout frameLayout,TextView textView){
		frameLayout.setBackgroundColor(Color.RED);
		textView.setTextColor(Color.WHITE);
	}
	
	private void setCheckFalse(FrameLayout frameLayout,TextView textView){
		frameLayout.setBackgroundColor(Color.WHITE);
		textView.setTextColor(Color.BLACK);
	}
	/**
	 * 对回调结果进行处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled picker, are ignored.
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			
			
			// Both a gallery pick and the crop that follows a camera shot return with this code,
			// so this one branch handles every finished photo.
			case PHOTO_PICKED_WITH_DATA:{
				// The crop extras ask for the bitmap in the "data" extra; if it is missing, the
				// image is loaded from the returned URI instead.
				Bitmap b = data.getParcelableExtra("data");
				if (b == null) {
					try {
						b = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
					} catch (IOException e) {
						Toast.makeText(this, "获取不到图片", Toast.LENGTH_SHORT).show();
						// Leaves the switch without uploading when the image cannot be read.
						break;
					}
				}
				
				// The size is read from the returned bitmap before compression and is sent as the
				// upload's fwidth and fheight.
				int width = b.getWidth();
				int height = b.getHeight();
				long fsize = 0;
				
				Log.e(TAG, b.getWidth()+"--"+b.getHeight());
				
				//传递图片数据
				
				File f = null;
				
				try {
					// The bitmap is compressed to JPEG and written to one fixed file, which is
					// overwritten on every pick.
					f =write(Bitmap2Bytes(b));
					fsize = getFileSizes(f);
					Log.e(TAG, "fsize--"+fsize);
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(this, "写入文件失败！", Toast.LENGTH_SHORT).show();
					break;
				}
				
				Log.v("TianXieAct", f.toString());
				Log.e(TAG, clickNum + " the clicknum is");
				// clickNum still holds the slot that was tapped before the picker opened; the
				// upload thread carries it on to the handler.
				new UploadImgThread(clickNum, width, height, fsize, f.toString()).start();
				
				
				break;
			}
			
			
			// The camera has written to mCurrentPhotoFile, so the crop is started on that file;
			// its result comes back as PHOTO_PICKED_WITH_DATA.
			case CAMERA_WITH_DATA:{
				Log.v("mao", "file:"+mCurrentPhotoFile);
				//这里直接调用系统裁剪图片
				doCropPhoto(mCurrentPhotoFile, this);
				
				break;
			}
			
			
			default:
				break;
			}
		}
	}

	/**
	 * 根据user数据，设置其图片显示
	 */
	private void setPhotos(User user){
		
		// A null id leaves that slot's current image as it is.
		String photo1S = user.getPhoto1();
		String photo2S = user.getPhoto2();
		String photo3S = user.getPhoto3();
		String photo4S = user.getPhoto4();
		String photo5S = user.getPhoto5();
		String photo6S = user.getPhoto6();
		String photo7S = user.getPhoto7();
		String photo8S = user.getPhoto8();
		String photo9S = user.getPhoto9();
		
		
		// Every load goes to the single-thread poolExecutorService, so the slots are fetched one
		// after another, not at once.
		if(photo1S!=null){
			GetBitmapTask task = new GetBitmapTask(photo1);
			task.executeOnExecutor(poolExecutorService,photo1S);
		}
		if(photo2S!=null){
			GetBitmapTask task = new GetBitmapTask(photo2);
			task.executeOnExecutor(poolExecutorService,photo2S);
		}
		if(photo3S!=null){
			GetBitmapTask task = new GetBitmapTask(photo3);
			task.executeOnExecutor(poolExecutorService,photo3S);
		}
		if(photo4S!=null){
			GetBitmapTask task = new GetBitmapTask(photo4);
			task.executeOnExecutor(poolExecutorService,photo4S);
		}
		if(photo5S!=null){
			GetBitmapTask task = new GetBitmapTask(photo5);
			task.executeOnExecutor(poolExecutorService,photo5S);
		}
		if(photo6S!=null){
			GetBitmapTask task = new GetBitmapTask(photo6);
			task.executeOnExecutor(poolExecutorService,photo6S);
		}
		if(photo7S!=null){
			GetBitmapTask task = new GetBitmapTask(photo7);
			task.executeOnExecutor(poolExecutorService,photo7S);
		}
		if(photo8S!=null){
			GetBitmapTask task = new GetBitmapTask(photo8);
			task.executeOnExecutor(poolExecutorService,photo8S);
		}
		if(photo9S!=null){
			GetBitmapTask task = new GetBitmapTask(photo9);
			task.executeOnExecutor(poolExecutorService,photo9S);
		}
		
		
	}
	/**
	 * 自定义图片点击监听
	 */
	class MyImgClickListener implements View.OnClickListener{

		/**
		 * Fixed slot number, 1 to 9, for the image this listener is attached to.
		 */
		public int photoNum;
		public MyImgClickListener(int photoNum) {
			this.photoNum = photoNum;
		}
		
		@Override
		public void onClick(View v) {
			// The slot must be stored before the picker opens, because onActivityResult gets no
			// slot information back.
			clickNum = photoNum;
			doPickPhotoAction(TianXieAct.this);
			
		}
		
	}
	
	/**
	 * 上传图片的线程；参数：1，图片位置，2，width，3，height，4，fsize，5，文件路径
	 */
	class UploadImgThread extends Thread{
		/**
		 * The slot number travels with the upload so the handler knows which photoN key to set.
		 */
		private int pic;
		private int width;
		private int height;
		private long fsize;
		private String filePath;
		
		public UploadImgThread(int pic, int width, int height, long fsize,
				String filePath) {
			this.pic = pic;
			this.width = width;
			this.height = height;
			this.fsize = fsize;
			this.filePath = filePath;
		}

		@Override
		public void run() {
			// Sends the file's metadata as JSON, with every number turned into a string.
			super.run();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("u", MyMsg.getInstance().getId());
				jsonObject.put("k", MyMsg.getInstance().getKey());
				jsonObject.put("fsize", fsize+"");
				jsonObject.put("fwidth", width+"");
				jsonObject.put("fheight", height+"");
				jsonObject.put("ftype", "photo");
				jsonObject.put("candel", "0");
				jsonObject.put("ext", "jpg");
				jsonObject.put("upend", "1");
				// The file path is passed so HttpUtil.execute can send the file with the metadata;
				// the reply goes to FILE_UPLOAD with the slot in arg1.
				String data = HttpUtil.execute("https://data.example/api/file_upload", jsonObject.toString(), filePath, 0, 0);
				handler.sendMessage(handler.obtainMessage(FILE_UPLOAD, pic,0,data));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	
	/** 选择照片来源：拍照或从相册选取 */
	public static void doPickPhotoAction(final Activity act) {
		// The dialog uses a light-themed wrapper, while the activity itself receives the picker
		// results.
		final Context context = act;
		final Context dialogContext = new ContextThemeWrapper(context, android.R.style.Theme_Light);
		String cancel = "返回";
		String[] choices = new String[] { "拍照", "从相册选取照片" };
		ListAdapter adapter = new ArrayAdapter<String>(dialogContext, android.R.layout.simple_list_item_1, choices);
		final AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle("提示");
		// -1 means no row starts checked; which is 0 for the camera row and 1 for the gallery row.
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0:
					// 判断是否有存储卡
					String status = Environment.getExternalStorageState();
					// The camera needs mounted external storage because the shot is written under
					// PHOTO_DIR.
					if (status.equals("mounted")) {
						doTakePhoto(act);
					} else {
						Toast.makeText(context, "没有SD卡", Toast.LENGTH_SHORT).show();
					}
					break;

				case 1:
					doPickPhotoFromGallery(act);
					break;
				}
			}
		});

		// The cancel button only closes the dialog; no request is started.
		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 获取照片文件名
	 */
	public static String getPhotoFileName() {
		// Names look like "img" + year_month_day_hour_minute_second + ".jpg", so two shots in the
		// same second get the same name.
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		return "img" + dateFormat.format(date) + ".jpg";
	}

	/**
	 * 调用系统拍照
	 */
	public static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
	/**
	 * Static so the camera result handler can find where the shot was written; set by doTakePhoto
	 * and read in the CAMERA_WITH_DATA branch.
	 */
	public static File mCurrentPhotoFile;// 照相机拍照得到的图片

	/**
	 * Starts the system camera with a target file; when no camera app exists, the exception is
	 * caught and nothing happens.
	 */
	public static void doTakePhoto(Activity context) {
		try {
			// The directory is created first so the camera can write the new file into it.
			PHOTO_DIR.mkdirs();// 创建照片的存储目录
			mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());// 给新照的照片文件命名
			Intent intent = getTakePickIntent(mCurrentPhotoFile);
			// 把图片路径传给系统相机
			context.startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * 得到拍照的Intent
	 */
	public static Intent getTakePickIntent(File f) {
		// EXTRA_OUTPUT makes the camera save to the given file, which is why the crop step reads
		// the file and not the result intent.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

	/**
	 * 调用系统相册选择照片
	 */
	public static void doPickPhotoFromGallery(Activity context) {
		// A missing gallery app is caught and ignored, so nothing happens.
		try {
			final Intent intent = getPhotoPickIntent();
			context.startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * 调用系统指定组件
	 */
	public static Intent getPhotoPickIntent() {
		// The gallery is asked to crop to 320 by 568 and to return the bitmap itself, which
		// onActivityResult reads from the "data" extra.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 320);
		intent.putExtra("aspectY", 568);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 568);
		intent.putExtra("return-data", true);
		return intent;
	}
	
	/**
	 * 把Bitmap转Byte
	 */
	public static byte[] Bitmap2Bytes(Bitmap bm) {
		// Compresses at JPEG quality 85 into memory; the bytes are then written out by write.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 85, baos);
		return baos.toByteArray();
	}

	public static File write(byte[] bs) throws IOException {
		// Always the same path; an existing file is deleted and recreated, so each pick replaces
		// the last one.
		File f = new File("/sdcard/test.jpg");
		if (f.exists()) {
			f.delete();
			f.createNewFile();
		} else {
			f.createNewFile();
		}
		// The whole array is written, flushed and closed before the file is returned for upload.
		FileOutputStream out = new FileOutputStream(f);
		out.write(bs);
		out.flush();
		out.close();

		return f;
	}

	/**
	 * 打开裁剪图片
	 */
	public static void doCropPhoto(File f, Activity context) {
		try {
			// 启动gallery去剪辑这个照片
			final Intent intent = getCropImageIntent(Uri.fromFile(f));
			// The crop result uses the gallery request code, so camera shots and gallery picks
			// share the same upload path.
			context.startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (Exception e) {
			// Any failure to start the crop shows a toast and drops the shot.
			Toast.makeText(context, "找不到照相机", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 调用系统指定组件
	 */
	public static Intent getCropImageIntent(Uri photoUri) {
		// Uses the crop action with the same 320 by 568 aspect, output size and return-data extras
		// as the gallery intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 320);
		intent.putExtra("aspectY", 568);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 568);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * 计算图片文件大小
	 */
	public static long getFileSizes(File f) {
		// File.length returns 0 for a missing file, so fsize is then sent as "0".
		return f.length();
	}

	
	
	/**
	 * Created with the activity on the main thread, so every background reply is handled on the UI
	 * thread; msg.what picks the branch and msg.obj carries the raw reply or a User.
	 */
	Handler handler = new Handler(){
		// Holds the fid from the last successful upload; the bind request and the MODIFY_INFO
		// branch both read it after it is set.
		String fidString;
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			// Server profile reply: builds a new User from the "d" object, fills a few views
			// directly, hands the User to GET_INFO_FORM_CACHE and saves it in the DAO.
			case GET_INFO:
				if(msg.obj!=null){
					String data=msg.obj.toString();
					String c = "";
					String m = "";
					JSONObject jsonObjectAll;
					try {
						jsonObjectAll = new JSONObject(data);
						// Each field is copied only when HttpUtil.getReturnValue reports a
						// non-null value for its key, so missing keys leave the User's default.
						if (HttpUtil.getReturnValue(jsonObjectAll.toString(), new String[] { "c" }) != null) {
							 c = jsonObjectAll.getString("c");
						}
						if (HttpUtil.getReturnValue(jsonObjectAll.toString(), new String[] { "m" }) != null) {
							 m = jsonObjectAll.getString("m");				
						}
						if (HttpUtil.getReturnValue(jsonObjectAll.toString(), new String[] { "d" }) != null) {
							JSONObject jsonObject = jsonObjectAll.getJSONObject("d");
							// The new User replaces the field, starting from the local id, not an
							// id from the reply.
							user = new User();
							//先设置用户id
							user.setId(MyMsg.getInstance().getId());
							
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "name" }) != null) {
								String name = jsonObject.getString("name");
								user.setName(name);

							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "sex" }) != null) {
								String sex = jsonObject.getString("sex");
								user.setSex(sex);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "mobile" }) != null) {
								String mobile = jsonObject.getString("mobile");
								user.setMobile(mobile);
							}
							
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "header" }) != null) {
								String header = jsonObject.getString("header");
								user.setHeader(header);
							}

							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "dream" }) != null) {
								String dream = jsonObject.getString("dream");
								user.setDream(dream);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "statename" }) != null) {
								String statename = jsonObject.getString("statename");
								user.setStarName(statename);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "starbody" }) != null) {
								String starbody = jsonObject.getString("starbody");
								user.setStarBody(starbody);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "height" }) != null) {
								String height = jsonObject.getString("height");
								user.setHeight(height);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "weight" }) != null) {
								String weight = jsonObject.getString("weight");
								user.setWeight(weight);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "birthyear" }) != null) {
								String birthyear = jsonObject.getString("birthyear");
								user.setBirthyear(birthyear);
							}
							// Both the "birhday" and "birthday" keys feed setBirhday; if both
							// exist, "birthday" wins because it is read last.
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "birhday" }) != null) {
								String birhday = jsonObject.getString("birhday");
								user.setBirhday(birhday);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "birthday" }) != null) {
								String birhday = jsonObject.getString("birthday");
								user.setBirhday(birhday);
							}
							
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "tjr" }) != null) {
								String tjr = jsonObject.getString("tjr");
								user.setTjr(tjr);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "c_qq" }) != null) {
								String c_qq = jsonObject.getString("c_qq");
								user.setC_qq(c_qq);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "email" }) != null) {
								String email = jsonObject.getString("email");
								user.setEmail(email);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "experience" }) != null) {
								String experience = jsonObject.getString("experience");
								user.setExperience(experience);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "skills" }) != null) {
								String skills = jsonObject.getString("skills");
								user.setSkills(skills);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "fanscount" }) != null) {
								String fanscount = jsonObject.getString("fanscount");
								user.setFanscount(fanscount);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "starvalue" }) != null) {
								String starvalue = jsonObject.getString("starvalue");
								user.setStarvalue(starvalue);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "money" }) != null) {
								String money = jsonObject.getString("money");
								user.setMoney(money);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "level" }) != null) {
								String level = jsonObject.getString("level");
								user.setLevel(level);
							}
							
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "photo1" }) != null) {
								String photo1 = jsonObject.getString("photo1");
								user.setPhoto1(photo1);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "photo2" }) != null) {
								String photo2 = jsonObject.getString("photo2");
								user.setPhoto2(photo2);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "photo3" }) != null) {
								String photo3 = jsonObject.getString("photo3");
								user.setPhoto3(photo3);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "photo4" }) != null) {
								String photo4 = jsonObject.getString("photo4");
								user.setPhoto4(photo4);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "photo5" }) != null) {
								String photo5 = jsonObject.getString("photo5");
								user.setPhoto5(photo5);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "photo6" }) != null) {
								String photo6 = jsonObject.getString("photo6");
								user.setPhoto6(photo6);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "photo7" }) != null) {
								String photo7 = jsonObject.getString("photo7");
								user.setPhoto7(photo7);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "photo8" }) != null) {
								String photo8 = jsonObject.getString("photo8");
								user.setPhoto8(photo8);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "photo9" }) != null) {
								String photo9 = jsonObject.getString("photo9");
								user.setPhoto9(photo9);
							}
							
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "city" }) != null) {
								String city = jsonObject.getString("city");
								user.setCity(city);
								// The city is shown at once here and shown again when the cache
								// branch runs.
								jiguanTextView.setText(city);
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(), new String[] { "itype" }) != null) {
								JSONArray array = jsonObject.getJSONArray("itype");
								user.setItype(array);
								// setWorkType only marks types as selected, so a type selected
								// before the reply stays selected.
								setWorkType(array);
							}
							// b1 to b3 go straight into the edit fields and are not stored in the
							// User.
							if(jsonObject.has("b1")){
								xiongweiEditText.setText(jsonObject.getString("b1"));
							}
							if(jsonObject.has("b2")){
								yaoweiEditText.setText(jsonObject.getString("b2"));
							}
							if(jsonObject.has("b3")){
								tunweiEditText.setText(jsonObject.getString("b3"));
							}
							
							// The rest of the form is filled through the same branch a cached
							// record uses, so both sources fill the screen the same way.
							handler.sendMessage(handler.obtainMessage(GET_INFO_FORM_CACHE, user));
							//如果简单 的查询结果没有，插入，有，则更新。
							if(dao.findById(MyMsg.getInstance().getId())==null){
								dao.save(user);								
							}else{
								dao.update(user, MyMsg.getInstance().getId());
								
							}
							
										
						}			
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					// A null reply counts as a network failure.
					Toast.makeText(TianXieAct.this, "网络连接出错", Toast.LENGTH_SHORT).show();
				}
				break;
			// Fills the form from a User, whether it came from the DAO or from the server reply.
			case GET_INFO_FORM_CACHE:
				if(msg.obj!=null){
					user = (User)msg.obj;
					nameEditText.setText(user.getName());
					shengaoEditText.setText(user.getHeight());
					tizhognEditText.setText(user.getWeight());
					sanweiEditText.setText(user.getStarBody());
					
					Log.d(TAG, user.getBirhday()+user.getBirthyear());
					// The birthday is shown only when both the year and the month-day are known;
					// otherwise the prompt text is shown.
					if(user.getBirhday()==null||user.getBirthyear()==null){
						shengriTextView.setText("请选择出生日期");
					}else{
						shengriTextView.setText(user.getBirthyear()+"-"+user.getBirhday());						
					}
					setPhotos(user);
					// Syncs the boxes and mySexString, so a later submit sends the loaded sex
					// unless the user changes it.
					mySexString = setCheckSex(user.getSex());
					
					jiguanTextView.setText(user.getCity());
				}
				break;
			
			// Upload reply: on code "1" with a fid, a second request binds the fid to the slot's
			// photoN key.
			case FILE_UPLOAD:
				if(msg.obj!=null){
					String data=msg.obj.toString();
					String c = "";
					String m = "";
					JSONObject jsonObjectAll;
					try {
						jsonObjectAll = new JSONObject(data);
						if (HttpUtil.getReturnValue(jsonObjectAll.toString(), new String[] { "c" }) != null) {
							c = jsonObjectAll.getString("c");
						}
						if (HttpUtil.getReturnValue(jsonObjectAll.toString(), new String[] { "m" }) != null) {
							m = jsonObjectAll.getString("m");
						}
						if (c.equals("1")) {
							if(HttpUtil.getReturnValue(jsonObjectAll.toString(), new String[] { "fid" }) != null){
								fidString = jsonObjectAll.getString("fid");
								//接着传递给后台，改变数据库
								final int num = msg.arg1;
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										JSONObject jsonObject = new JSONObject();
										
										try {
											jsonObject.put("u", MyMsg.getInstance().getId());
											jsonObject.put("k", MyMsg.getInstance().getKey());
											jsonObject.put("uid", MyMsg.getInstance().getId());
											
											// Slots 1 to 9 choose the photo key; any other number
											// sends only u, k and uid.
											switch (num) {
											case 1:
												jsonObject.put("photo1", fidString);
												break;
											case 2:
												jsonObject.put("photo2", fidString);
												break;
											case 3:
												jsonObject.put("photo3", fidString);
												break;
											case 4:
												jsonObject.put("photo4", fidString);
												break;
											case 5:
												jsonObject.put("photo5", fidString);
												break;
											case 6:
												jsonObject.put("photo6", fidString);
												break;
											case 7:
												jsonObject.put("photo7", fidString);
												break;
											case 8:
												jsonObject.put("photo8", fidString);
												break;
											case 9:
												jsonObject.put("photo9", fidString);
												break;
											default:
												break;
											}
											String data = HttpUtil.execute("https://data.example/api/user_b_edit02", jsonObject.toString(), null, 0, 0);
											// The slot rides along in arg1 so MODIFY_INFO knows
											// which image view and cache field to refresh.
											handler.sendMessage(handler.obtainMessage(MODIFY_INFO, num,0,data));
											
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
										
									}
								}).start();
								
							}
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(TianXieAct.this, "上传图片失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				break;
			
			// Bind reply: on code "1" it loads the new image into the slot and stores the fid in
			// the cache.
			case MODIFY_INFO:
				if(msg.obj!=null){
					// This User holds only the changed photo field before it is passed to
					// dao.update.
					User user = new User();
					
					String data=msg.obj.toString();
					String c = "";
					String m = "";
					JSONObject jsonObjectAll;
					try {
						jsonObjectAll = new JSONObject(data);
						if (HttpUtil.getReturnValue(jsonObjectAll.toString(), new String[] { "c" }) != null) {
							c = jsonObjectAll.getString("c");
						}
						if (HttpUtil.getReturnValue(jsonObjectAll.toString(), new String[] { "m" }) != null) {
							m = jsonObjectAll.getString("m");
							
						}
						if (c.equals("1")) {
								Toast.makeText(TianXieAct.this, "修改成功", Toast.LENGTH_SHORT).show();
								int flag = msg.arg1;
								
								switch (flag) {
								case 1:
									GetBitmapTask task1 = new GetBitmapTask(photo1);
									// Plain execute is used here, not the shared executor, and the
									// image is loaded from the current fidString.
									task1.execute(fidString);
									user.setPhoto1(fidString);
									dao.update(user, MyMsg.getInstance().getId());
									break;
									
								case 2:
									GetBitmapTask task2 = new GetBitmapTask(photo2);
									task2.execute(fidString);
									user.setPhoto2(fidString);
									dao.update(user, MyMsg.getInstance().getId());
									break;
								case 3:
									GetBitmapTask task3 = new GetBitmapTask(photo3);
									task3.execute(fidString);
									user.setPhoto3(fidString);
									dao.update(user, MyMsg.getInstance().getId());
									break;
								case 4:
									GetBitmapTask task4 = new GetBitmapTask(photo4);
									task4.execute(fidString);
									user.setPhoto4(fidString);
									dao.update(user, MyMsg.getInstance().getId());
									break;
								case 5:
									GetBitmapTask task5 = new GetBitmapTask(photo5);
									task5.execute(fidString);
									user.setPhoto5(fidString);
									dao.update(user, MyMsg.getInstance().getId());
									break;
								case 6:
									GetBitmapTask task6 = new GetBitmapTask(photo6);
									task6.execute(fidString);
									user.setPhoto6(fidString);
									dao.update(user, MyMsg.getInstance().getId());
									break;
								case 7:
									GetBitmapTask task7 = new GetBitmapTask(photo7);
									task7.execute(fidString);
									user.setPhoto7(fidString);
									dao.update(user, MyMsg.getInstance().getId());
									break;
								case 8:
									GetBitmapTask task8 = new GetBitmapTask(photo8);
									task8.execute(fidString);
									user.setPhoto8(fidString);
									dao.update(user, MyMsg.getInstance().getId());
									break;
								case 9:
									user.setPhoto9(fidString);
									dao.update(user, MyMsg.getInstance().getId());
									GetBitmapTask task9 = new GetBitmapTask(photo9);
									task9.execute(fidString);
									break;
								
								default:
									break;
								}
								
								
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(TianXieAct.this, "修改信息失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				break;
			
			// Submit reply: the server's message is shown either way, and on code "1" the cache is
			// updated and the screen closes.
			case MODIFY_BASE_INFO:
				if(msg.obj!=null){					
					String data=msg.obj.toString();
					String c = "";
					String m = "";
					JSONObject jsonObjectAll;
					try {
						jsonObjectAll = new JSONObject(data);
						if (HttpUtil.getReturnValue(jsonObjectAll.toString(), new String[] { "c" }) != null) {
							c = jsonObjectAll.getString("c");
						}
						if (HttpUtil.getReturnValue(jsonObjectAll.toString(), new String[] { "m" }) != null) {
							m = jsonObjectAll.getString("m");
						}
						if (c.equals("1")) {
								Toast.makeText(TianXieAct.this, m+"", Toast.LENGTH_SHORT).show();
								Log.e(TAG, myBirthdayyear+"-"+myBitthday+">>"+mySanweiString);
								// The cache row is rebuilt from the values read on submit; myCity
								// comes only from the popup, so it is null if the popup was not
								// used in this session.
								User user = new User();
								user.setId(MyMsg.getInstance().getId());
								user.setName(myNameString);
								user.setSex(mySexString);
								user.setHeight(myHeightString);
								user.setWeight(myWeightString);
								user.setBirhday(myBitthday);
								user.setBirthyear(myBirthdayyear);
								user.setCity(myCity);
								dao.update(user, user.getId());
								// The screen closes only after a successful reply; on failure the
								// form stays open for another try.
								finish();
						} else {
							Toast.makeText(TianXieAct.this, m+"", Toast.LENGTH_SHORT).show();	
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(TianXieAct.this, "修改信息失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
			
			
			
		}
		
	};
	
	
	/**
	 * Marks each known label as selected; unknown labels are skipped, and an element that cannot
	 * be read as a string is skipped too.
	 */
	private void setWorkType(JSONArray array){
		for(int i = 0;i<array.length();i++){
			try {
				String s = array.getString(i);
				if(s.equals("coser")){
					setCheck(coserFrameLayout, coserTextView);
					coserCheck = true;
				}else if(s.equals("模特")){
					setCheck(moteFrameLayout, moTextView);
					moteCheck = true;
				}else if(s.equals("歌手")){
					setCheck(geshouFrameLayout, geshouTextView);
					geshouCheck = true;
				}else if(s.equals("舞蹈")){
					setCheck(wudaoFrameLayout, wudaoTextView);
					wudaoCheck = true;
				}else if(s.equals("影视")){
					setCheck(yingshiFrameLayout, yingshiTextView);
					yingshiCheck = true;
				}else if(s.equals("其他")){
					setCheck(qitaFrameLayout, qitaTextView);
					qitaCheck = true;
				}
			} catch (JSONException e) {
			}
		}
		
		
	}
	
	
	/**
	 * Message codes the background threads send to the handler; each one names the request whose
	 * reply msg.obj carries.
	 */
	private static final int GET_INFO = 0x1;
	private static final int GET_INFO_FORM_CACHE= 0x2;
	private static final int FILE_UPLOAD= 0x3;
	private static final int MODIFY_INFO= 0x4;
	private static final int MODIFY_BASE_INFO= 0x5;
	
	
	/**
	 * Fetches the full profile and posts the reply as GET_INFO; any exception is swallowed, so no
	 * message is sent and no error is shown.
	 */
	Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("u", MyMsg.getInstance().getId());
				jsonObject.put("k", MyMsg.getInstance().getKey());
				jsonObject.put("uid", MyMsg.getInstance().getId());

				String data = HttpUtil.execute("https://data.example/api/get_game_objuser_info", jsonObject.toString(), null, 0, 0);

				handler.sendMessage(handler.obtainMessage(GET_INFO, data));

			} catch (Exception e) {
			}

		}
	};
	/**
	 * One worker thread, so the setPhotos image loads run one at a time.
	 */
	ExecutorService poolExecutorService = Executors.newSingleThreadExecutor();
	
	
	
	/**
	 * Starts at 1 so an upload with no earlier tap goes to slot 1; every image click overwrites
	 * it.
	 */
	private int clickNum = 1;
	
	/**
	 * Serves the two pre-inflated pages; each page view is its own key, so isViewFromObject
	 * compares by identity.
	 */
	class myPagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return pagers.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			// Only removes the view from the container; the view stays in pagers and is added
			// again when the page comes back.
			container.removeView(pagers.get(position));
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Adds the stored page for this position and returns it as the key.
			container.addView(pagers.get(position));
			
			return pagers.get(position);
		}
		
	}
	
	
}
