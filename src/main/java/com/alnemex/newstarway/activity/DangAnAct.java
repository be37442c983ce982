/*
 * Shows one user's profile screen: it takes a User from the launching intent, swaps in the copy
 * stored in the local database when there is one, fills the labels and background from it, then
 * asks the server for fresh data on a worker thread. Worker threads (getMsg, setBkg) never touch
 * views; they post their results to the shared handler. On what 1 the handler merges each field
 * present in the reply into user, refreshes labels and saves user through dao; on what 2 it sets
 * the background. The play button opens the game screen when the unzipped folder exists, or else
 * starts a MyDownloadZipTask whose progress and completion messages come back to the same handler.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnemex.newstarway.constants.Constants;
import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.dao.UserEntityDao;
import com.alnemex.newstarway.entity.User;
import com.alnemex.newstarway.sql.UserSqliteDBmanagerUtil;
import com.alnemex.newstarway.ui.DownloadWindow;
import com.alnemex.newstarway.utils.FileUtil;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.newstarway.utils.MyDownloadZipTask;
import com.alnemex.starwayDK.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DangAnAct extends Activity implements View.OnClickListener{

	public static final String TAG = "DangAnAct";
	/**
	 * The profile being shown; onCreate replaces it with the database copy when one exists,
	 * handler case 1 merges server fields into it, and it is passed on as the "user" extra.
	 */
	private User user = null;
	private String userId = null;
	private String userHeaderStrin = null;
	private ImageView zhuyeImageView,playImageView,yuedangImageView;
	private TextView levelTv,nameTV,sanweiTv,heightTv;
	ImageView jindu1,jindu2;
	TextView qinmiduTv;
	private FrameLayout imgsFrameLayout,bottomFrameLayout,backFrameLayout;
	private FrameLayout danganjinduFrameLayout,danganBkg;
	SpannableString msp;
	private UserEntityDao dao;
	private TextView qinmitTextView;
	private DownloadWindow downloadWindow;
	/**
	 * Built with the no-argument constructor while the activity is constructed, so it is bound to
	 * the main thread's looper and handleMessage runs on the UI thread; this is why worker threads
	 * may post view updates here.
	 */
	Handler handler = new Handler(){
		// These fields persist between messages, so a reply without "c" is judged by the previous
		// reply's code; on the first reply an empty code falls through to the toast branch.
		private String code = "";
		private String key = "";
		private String message = "";
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					String userData = msg.obj.toString();
					JSONObject jsonObject;
					try {
						// 获取返回的code
						jsonObject = new JSONObject(userData);

						// Each field below is read only when HttpUtil.getReturnValue returns
						// non-null for its key; otherwise the matching User field keeps its
						// earlier value, which may come from the database.
						if (HttpUtil.getReturnValue(userData
								.toString(), new String[] { "c" }) != null) {
							code = jsonObject.getString("c");
						}
						// 获取服务器返回的提示消息
						if ((HttpUtil.getReturnValue(userData
								.toString(), new String[] { "m" })) != null) {
							message = jsonObject.getString("m");
						}
						if ((HttpUtil.getReturnValue(userData
								.toString(), new String[] { "k" })) != null) {
							key = jsonObject.getString("k");
							// 用户key 保存到属性中
							MyMsg.getInstance().setKey(key);
						}
						
						// Only code "1" merges the profile; "1002" is dropped without any
						// feedback, and any other code shows the server message.
						if(code.equals("1")){
							// 判断是否有数据
							String dataobj = HttpUtil
									.getReturnValue(userData
											.toString(), new String[] { "d" });
							if (dataobj != null) {
								JSONObject obj = jsonObject.getJSONObject("d");
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "name" }) != null) {
									String namestr = obj.getString("name");
									user.setName(namestr);
									nameTV.setText(user.getName());
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "sex" }) != null) {
									String sexstr = obj.getString("sex");
									user.setSex(sexstr);
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "mobile" }) != null) {
									String mobile = obj
											.getString("mobile");
									user.setMobile(mobile);
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "header" }) != null) {
									String header = obj.getString("header");
									user.setHeader(header);
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "dream" }) != null) {
									String dream = obj.getString("dream");
									user.setDream(dream);
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "statename" }) != null) {
									String statename = obj
											.getString("statename");
									user.setStarName(statename);
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "starbody" }) != null) {
									String starbody = obj
											.getString("starbody");
									user.setStarBody(starbody);
									sanweiTv.setText("三围:"+starbody);
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "height" }) != null) {
									String height = obj
											.getString("height");
									user.setHeight(height);
									heightTv.setText("身高:"+height);
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "name" }) != null) {
									String name = obj
											.getString("name");
									user.setName(name);
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "weight" }) != null) {
									String weight = obj
											.getString("weight");
									user.setWeight(weight);
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "birthyear" }) != null) {
									String birthyear = obj
											.getString("birthyear");
									user.setBirthyear(birthyear);
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "birthday" }) != null) {
									String birhday = obj
											.getString("birthday");
									user.setBirhday(birhday);
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "tjr" }) != null) {
									String tjr = obj
											.getString("tjr");
									user.setTjr(tjr);
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "c_qq" }) != null) {
									String c_qq = obj
											.getString("c_qq");
									user.setC_qq(c_qq);
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "email" }) != null) {
									String email = obj
											.getString("email");
									user.setEmail(email);
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "experience" }) != null) {
									String experience = obj
											.getString("experience");
									user.setExperience(experience);
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "skills" }) != null) {
									String skills = obj
											.getString("skills");
									user.setSkills(skills);
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "photo1" }) != null) {
									String photo1 = obj
											.getString("photo1");
									user.setPhoto1(photo1);
								}
								// The background uses pphoto when the reply has it; otherwise it
								// uses photo1, which was already updated above from this reply if
								// present. Example: a reply with photo1 "a" and no pphoto leads to
								// setBkg("a").
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "pphoto" }) != null) {
									user.setPphoto(obj.getString("pphoto"));
									// Each setBkg call starts another download thread, so the
									// background can be loaded both from onCreate and again on
									// every reply.
									setBkg(obj.getString("pphoto"));
								} else if(user.getPhoto1() != null){
									setBkg(user.getPhoto1());
								}
								
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "photo2" }) != null) {
									String photo2 = obj
											.getString("photo2");
									user.setPhoto2(photo2);
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "photo3" }) != null) {
									String photo3 = obj
											.getString("photo3");
									user.setPhoto3(photo3);
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "photo4" }) != null) {
									String photo4 = obj
											.getString("photo4");
									user.setPhoto4(photo4);
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "photo5" }) != null) {
									String photo5 = obj
											.getString("photo5");
									user.setPhoto5(photo5);
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "photo6" }) != null) {
									String photo6 = obj
											.getString("photo6");
									user.setPhoto6(photo6);
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "photo7" }) != null) {
									String photo7 = obj
											.getString("photo7");
									user.setPhoto7(photo7);
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "photo8" }) != null) {
									String photo8 = obj
											.getString("photo8");
									user.setPhoto8(photo8);
								}
								if (HttpUtil.getReturnValue(obj
										.toString(), new String[] { "photo9" }) != null) {
									String photo9 = obj
											.getString("photo9");
									user.setPhoto9(photo9);
								}
								if(HttpUtil.getReturnValue(obj
										.toString(),new String[] { "loguser"}) != null) {
									user.setLoguser(obj.getString("loguser"));
								}
								if(HttpUtil.getReturnValue(obj
										.toString(),new String[] { "proxy"}) != null) {
									user.setProxy(obj.getString("proxy"));
								}
								
								if(HttpUtil.getReturnValue(obj
										.toString(),new String[] { "mphoto"}) != null) {
									user.setMphoto(obj.getString("mphoto"));
								}
								if(HttpUtil.getReturnValue(obj
										.toString(),new String[] { "gfile"}) != null) {
									user.setGfile(obj.getString("gfile"));
								}
								if(HttpUtil.getReturnValue(obj
										.toString(),new String[] { "glevel" }) != null) {
									user.setGlevel(obj.getString("glevel"));
									levelTv.setText(obj.getString("glevel"));
								}
								if(HttpUtil.getReturnValue(obj
										.toString(),new String[] { "intimacy" }) != null) {
									String intimacyString = obj.getString("intimacy");
									qinmitTextView.setText("亲密:"+intimacyString);
									user.setIntimacy(intimacyString);
								}
								if(HttpUtil.getReturnValue(obj
										.toString(),new String[] { "isplaying" }) != null) {
									String isplayingString = obj.getString("isplaying");
									user.setIsplaying(obj.getString("isplaying"));
									// Only the exact string "1" shows the play button; any other
									// value hides it.
									if(isplayingString.equals("1")){
										playImageView.setVisibility(View.VISIBLE);
									}else{
										playImageView.setVisibility(View.GONE);
									}
								}
								if(HttpUtil.getReturnValue(obj
										.toString(),new String[] { "prob" }) != null) {
									user.setProb(obj.getString("prob"));
								}
								// 用户信息保存到数据库
								dao.update(user, user.getId());

							}

						}else if(code.equals("1002")){
							
						}else{
							// message is still "" or an earlier response's text when this one carried no "m".
							Toast.makeText(DangAnAct.this, message, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					// 网络连接出错
					Toast.makeText(DangAnAct.this, "网络连接出错", Toast.LENGTH_SHORT).show();
				}
				break;
			// The stream comes from the setBkg thread and is decoded into a drawable here, on the
			// UI thread.
			case 2:
				if(msg.obj!=null){
					InputStream in = (InputStream) msg.obj;
					BitmapDrawable drawable = new BitmapDrawable(in);
					danganBkg.setBackgroundDrawable(drawable);
				}else{
					Toast.makeText(DangAnAct.this, "加载失败", Toast.LENGTH_SHORT).show();
				}
				break;
			// Closes the progress window if it is still up, then opens the game screen with the
			// current user.
			case MyDownloadZipTask.UNZIP_COMPLETE:
				Toast.makeText(DangAnAct.this, "解压完成", Toast.LENGTH_SHORT).show();
				if(downloadWindow!=null&&downloadWindow.isShowing()){
					downloadWindow.dismiss();
				}
				Bundle bundle = new Bundle();
				bundle.putSerializable("user", user);
				Intent intent = new Intent(DangAnAct.this,FinalPlayGameAct.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case MyDownloadZipTask.DOWNLOAD_FAILD:
				if(downloadWindow!=null&&downloadWindow.isShowing()){
					downloadWindow.dismiss();
				}
				Toast.makeText(DangAnAct.this, "获取文件失败，请重试", Toast.LENGTH_SHORT).show();
				// 无break，继续执行下面的进度更新
			case MyDownloadZipTask.DOWN_ISDONG:
				// arg1 and arg2 are passed to the window unchanged; their meaning is set by the
				// task that sends them.
				Log.e(TAG, msg.arg1+"-----------"+msg.arg2);
				if(downloadWindow!=null){
					downloadWindow.updateProgress(msg.arg1,msg.arg2);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * The launching intent must carry a User under "user"; otherwise getExtras() or the cast
	 * result is null and reading its id throws NullPointerException.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.danganact);
		dao = new UserSqliteDBmanagerUtil(this);
		// 拿到用户对象
		user = (User)this.getIntent().getExtras().get("user");
		userId = user.getId();
		// 从数据库查询出已经保存在数据库中的用户信息
		if(dao.findById(userId)!=null){
			user = dao.findById(userId);
		}
		// setBkg can start before initView because its result arrives as a handler message, which
		// the main thread handles only after onCreate returns, when danganBkg is set.
		if(user.getPphoto()!=null){
			setBkg(user.getPphoto());
		}else if(user.getPhoto1()!=null){
			setBkg(user.getPhoto1());
		}
		userHeaderStrin = user.getHeader();
		if(user!=null){
			Log.e(TAG, user.getName()+" 获得到用户名");
		}
		
		// initView must come first: setQinmidu writes to qinmiduTv, and the handler uses the
		// labels that initView looks up.
		initView();
		setQinmidu();
		getMsg();
	}
	
	/**
	 * Sends the caller's id and key from MyMsg plus the viewed user's id, then posts the result as
	 * what 1; a null result reaches the handler's network-error toast. It runs from onCreate and
	 * again on every window focus change, so each refocus refetches the profile.
	 */
	protected void getMsg() {
			
		new Thread(new Runnable() {
				
				@Override
				public void run() {
					JSONObject obj = new JSONObject();
					try {
						// uid 需要查阅的用户id
						obj.put("u", MyMsg.getInstance().getId());
						// A "k" in the reply replaces this key in MyMsg, so later requests use the
						// newest key.
						obj.put("k", MyMsg.getInstance().getKey());
						obj.put("uid", user.getId());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					String result = HttpUtil.execute("https://server.example/xl/get_game_objuser_info",
							obj.toString(), null, 0, 0);
					handler.sendMessage(handler.obtainMessage(1,result));
				}
			}).start();
			
		}

	/**
	 * Tries to fetch the file up to three times in total and posts the first non-null stream as
	 * what 2. Example: the first and second attempts return null and the third returns a stream,
	 * which is then posted. If all three fail, nothing is posted and the background stays as it
	 * was.
	 */
	protected void setBkg(final String fid) {
		new Thread(new Runnable() {
			private InputStream in;
			@Override
			public void run() {
				in = HttpUtil.getFileById(fid, MyMsg.getInstance().getId(), MyMsg.getInstance().getKey());
				if(in==null){
					for(int i = 0;i<2;i++){
						in = HttpUtil.getFileById(fid, MyMsg.getInstance().getId(), MyMsg.getInstance().getKey());
						if(in!=null){
							handler.sendMessage(handler.obtainMessage(2,in));
							return;
						}
					}
				}else{
					handler.sendMessage(handler.obtainMessage(2,in));
				}
			}
		}).start();
	}

	/**
	 * Sets a fixed 50% text, bold italic across its whole length; it needs qinmiduTv, which
	 * initView assigns.
	 */
	protected void setQinmidu() {
		String qinmidu = "亲密度：50%";
		msp = new SpannableString(qinmidu);
		msp.setSpan(new StyleSpan(Typeface.BOLD_ITALIC),0,msp.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		qinmiduTv.setText(msp);
	}

	/**
	 * Sizes are scaled from a 640-wide, 1136-high design using integer division. Example on a
	 * 1080x1920 screen: imgwidth = 108000/640 = 168, imgLayoutWidth = 464400/640 = 725,
	 * layoutHeigth = 422400/1136 = 371.
	 */
	protected void initView() {
		backFrameLayout = (FrameLayout) this.findViewById(R.id.danganact_backlayout);
		backFrameLayout.setOnClickListener(this);
		backFrameLayout.setVisibility(View.GONE);
		zhuyeImageView = (ImageView) this.findViewById(R.id.danganact_zhuye_img);
		playImageView = (ImageView) this.findViewById(R.id.danganact_play_img);
		yuedangImageView = (ImageView) this.findViewById(R.id.danganact_yudang_img);
		int imgwidth = DeviceInfo.getInstance(DangAnAct.this).getDeviceWidth()*100/640;
		int layoutHeigth = DeviceInfo.getInstance(DangAnAct.this).getDeviceHeight()*220/1136;
		int imgLayoutWidth = DeviceInfo.getInstance(this).getDeviceWidth()*430/640;
		// Each of the three buttons is a square imgwidth on a side with equal weight, so they
		// share the row evenly.
		zhuyeImageView.setLayoutParams(new LinearLayout.LayoutParams(imgwidth, imgwidth,1.0f));
		playImageView.setLayoutParams(new LinearLayout.LayoutParams(imgwidth, imgwidth,1.0f));
		// The play button starts hidden; the isplaying checks below and in the handler decide
		// whether it appears.
		playImageView.setVisibility(View.GONE);
		yuedangImageView.setLayoutParams(new LinearLayout.LayoutParams(imgwidth, imgwidth,1.0f));
		yuedangImageView.setOnClickListener(this);
		playImageView.setOnClickListener(this);
		zhuyeImageView.setOnClickListener(this);
		levelTv = (TextView) this.findViewById(R.id.danganact_glevel_tv);
		imgsFrameLayout = (FrameLayout) findViewById(R.id.danganact_imgs_layout);
		bottomFrameLayout = (FrameLayout) findViewById(R.id.danganact_bottom_layout);
		bottomFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,layoutHeigth,Gravity.BOTTOM));
		imgsFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(imgLayoutWidth,layoutHeigth,Gravity.RIGHT|Gravity.BOTTOM));
		danganjinduFrameLayout = (FrameLayout) this.findViewById(R.id.dangan_jindu_layout);
		nameTV = (TextView) this.findViewById(R.id.danganact_name_tv);
		sanweiTv = (TextView) this.findViewById(R.id.danganact_sanwei_tv);
		heightTv  = (TextView) this.findViewById(R.id.danganact_height_tv);
		qinmitTextView = (TextView) this.findViewById(R.id.danganact_qinmizhi_tv);
		// Filling the labels from the cached user shows stored data before the server reply
		// arrives; the handler overwrites them later.
		if(user.getIntimacy()!=null){
			qinmitTextView.setText("亲密:"+user.getIntimacy());
		}
		if(user.getGlevel()!=null){
			levelTv.setText(user.getGlevel());
		}
		if(user.getName()!=null){
			nameTV.setText(user.getName());
		}
		if(user.getStarBody()!=null){
			sanweiTv.setText("三围:"+user.getStarBody());
		}else{
			sanweiTv.setText("三围:");
		}
		if(user.getHeight()!=null){
			heightTv.setText("身高:"+user.getHeight());
		}else{
			heightTv.setText("身高:");
		}
		if(user.getIsplaying()!=null&&user.getIsplaying().equals("1")){
			playImageView.setVisibility(View.VISIBLE);
		}else{
			playImageView.setVisibility(View.GONE);
		}
		user.getPhoto1();
		jindu2 = (ImageView) this.findViewById(R.id.danganact_jindu2);
		jindu1 = (ImageView) this.findViewById(R.id.danganact_jindu1);
		qinmiduTv = (TextView) this.findViewById(R.id.danganact_qinmidu_tv);
		danganBkg = (FrameLayout) findViewById(R.id.danganact_layout_all);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		getMsg();
	}
	/**
	 * When i is 1, jindu2 takes jindu1's measured size with the full image. Otherwise it gets a
	 * copy of the whole bitmap (the Rect covers it all) and 1/i of jindu1's height, aligned to the
	 * bottom. Example: jindu1 measured at 40x200 with i = 4 gives a 40x50 bar. i must not be 0
	 * (integer division throws ArithmeticException), and measured sizes are 0 before layout.
	 */
	protected void setJindu2(int i) {
		// 计算要切割的jindu 2图片的大小
		Bitmap bit = BitmapFactory.decodeResource(getResources(), R.drawable.dangan_jindu2);
		DeviceInfo.getInstance(this).getDeviceWidth();
		int Owidth = bit.getWidth();
		int Oheight = bit.getHeight();
		int Nwidth = jindu1.getMeasuredWidth();
		int Nheight = jindu1.getMeasuredHeight();
		Log.e(TAG, Owidth+"----"+Oheight+"---"+Nwidth+"---"+Nheight);
		if(i == 1){
			jindu2.setLayoutParams(new FrameLayout.LayoutParams(Nwidth, Nheight));
			jindu2.setImageBitmap(bit);
		}else{
			Rect r = new Rect(0,0,Owidth,Oheight);
			Bitmap bit1 = cutBitmap(bit, r, Bitmap.Config.ARGB_4444);
			jindu2.setLayoutParams(new FrameLayout.LayoutParams(Nwidth,Nheight/i,Gravity.BOTTOM));
			jindu2.setImageBitmap(bit1);
		}
		
	}
	/**
	 * Creates a bitmap the size of r and draws region r of the source into its full area, giving a
	 * copy of just that region in the requested config. Example: r = (10,20,60,120) yields a
	 * 50x100 bitmap.
	 */
	public static Bitmap cutBitmap(Bitmap mBitmap,Rect r,Bitmap.Config config){
		// 切割的区域 
		int width = r.width();
		int height = r.height();
		
		// 定义切割出来的bitmap
		Bitmap croppedImage = Bitmap.createBitmap(width,height,config);
		
		// 画板
		Canvas cvs = new Canvas(croppedImage);
		// 画笔的画图区域
		Rect dr = new Rect(0,0,width,height);
		
		cvs.drawBitmap(mBitmap, r, dr, null);
		
		return croppedImage;
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.danganact_zhuye_img:{// 跳转到主页
			Bundle bundle = new Bundle();
			bundle.putSerializable("user", user);
			Intent intent = new Intent(this,ZhuyeAct.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}	
			break;
		case R.id.danganact_play_img:{ // 开始下载游戏
			// When the unzipped folder exists, the game opens with no download; the break inside
			// this branch skips the download code.
			if(hasFile()){
				if(user!=null){
					Bundle bundle2 = new Bundle();
					bundle2.putSerializable("user", user);
					Intent intent2 = new Intent(this,FinalPlayGameAct.class);
					intent2.putExtras(bundle2);
					startActivity(intent2);
				}
				break;
			}
			
			// On Wi-Fi the download starts at once; otherwise the user is asked first. A null
			// gfile starts nothing in either path.
			if(FileUtil.isWifi(this)){
				if(user.getGfile()!=null){
					// cancledownload is a static flag that onKeyDown sets to true; it is cleared
					// before each new download.
					MyDownloadZipTask.cancledownload = false;
					Log.e(TAG, user.getGfile()+" the gfile is");
					showDownloadWindow();
					// The zip goes to ZIPFILE_DIR + gfile + ".zip", while hasFile looks for
					// ZIPFILE_DIR + gfile + "/". Example: gfile "g7" gives "g7.zip" and the folder
					// "g7/".
					MyDownloadZipTask task = new MyDownloadZipTask(Constants.ZIPFILE_DIR+user.getGfile()+".zip",handler);
					task.execute(user.getGfile());
				}
			}else{
				MyDownloadZipTask.cancledownload = false;
				// The flag is cleared before the dialog appears; the negative button ("continue")
				// starts the download, and the positive button ("later") only closes the dialog.
				new AlertDialog.Builder(this).setTitle("警告！").setMessage("当前不是出在wifi环境下，是否继续下载？").setNegativeButton("继续下载",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(user.getGfile()!=null){
							Log.e(TAG, user.getGfile()+" the gfile is");
							showDownloadWindow();
							MyDownloadZipTask task = new MyDownloadZipTask(Constants.ZIPFILE_DIR+user.getGfile()+".zip",handler);
							task.execute(user.getGfile());
						}
					}
				}).setPositiveButton("稍候下载",null).show();
			}
			}
			break;
		case R.id.danganact_yudang_img:{ // 预当点击转到求助
			Intent i_xuqiu = new Intent(this,MyNeedAct.class);
			startActivity(i_xuqiu);
			}
			break;
		case R.id.danganact_backlayout:
			finish();
			break;
		}
	}

	/**
	 * Checks for the unzip folder under ZIPFILE_DIR, not for the zip beside it.
	 */
	private boolean hasFile() {
		// String concatenation turns a null gfile into "null", so the check then looks for a
		// folder with that name.
		File file = new File(Constants.ZIPFILE_DIR+user.getGfile()+"/");
		
		return file.exists();
	}

	/**
	 * Page start and resume are paired with the page end and pause calls in onPause, so the
	 * analytics time covers only the visible period.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("pagehomeview");
		MobclickAgent.onResume(this);          //统计时长
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("pagehomeview");
        MobclickAgent.onPause(this);
	}
	
	/**
	 * A new window is created on each call and kept in downloadWindow so that the handler and
	 * onKeyDown can update or dismiss it; it is centred over the root layout.
	 */
	public void showDownloadWindow(){
		downloadWindow = new DownloadWindow(this);
		downloadWindow.showAtLocation((View) findViewById(R.id.danganact_layout_all), Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Back sets the cancel flag and closes any open progress window, then passes the key to
	 * default handling, which still leaves the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			MyDownloadZipTask.cancledownload = true;
			if(downloadWindow != null && downloadWindow.isShowing()){
				downloadWindow.dismiss();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
