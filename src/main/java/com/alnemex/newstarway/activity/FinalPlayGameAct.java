/*
 * Runs a hand game against a recorded character. Videos are picked at random from per-user folders
 * and played on a SurfaceView, the player taps one of three hand frames, and the outcome decides
 * which result clip plays and is posted to a server. Control runs from the intro to a ready round,
 * then either to the urge video after ten timer ticks or to a result clip that leads back to a new
 * ready round. Worker threads fetch intimacy, bean and card counts and post results, handing raw
 * replies as Messages to the main-thread handler, which parses the JSON and updates views and
 * flags. One static MediaPlayer and several static booleans are shared by every instance and read
 * from callbacks and threads, so the lifecycle methods have to keep them consistent.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnemex.newstarway.constants.Constants;
import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.constants.MyToken;
import com.alnemex.newstarway.dao.UserEntityDao;
import com.alnemex.newstarway.entity.User;
import com.alnemex.newstarway.sql.UserSqliteDBmanagerUtil;
import com.alnemex.newstarway.utils.GetChoiceUtil;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.newstarway.utils.animaition.Anims;
import com.alnemex.starwayDK.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class FinalPlayGameAct extends Activity implements SurfaceHolder.Callback {
	
	private final static String TAG_STRING="FinalPlayGameAct";
	
	/**
	 * Outcome strings from the player's side; getResult returns them and GameResultThread sends
	 * them as the result field.
	 */
	public final static String RESULT_WIN_STRING="win";
	public final static String RESULT_DRAW_STRING="draw";
	public final static String RESULT_LOSE_STRING="lose";
	
	/**
	 * Handler message codes; FIX_TIME carries the TimerThread tick count in arg1.
	 */
	public final static int PLAY_READY=100;
	public final static int PLAY_WAIT=101;
	public final static int PLAY_WIN=102;
	public final static int PLAY_LOSE=103;
	public final static int PLAY_DRAW=104;
	public final static int GETQINMI=105;
	public final static int USERINFO=106;
	public final static int GAMERESULT=107;
	public final static int CHUQUAN_USEREND=108;
	public final static  int FIX_TIME=1;
	
	
	/**
	 * Subfolder names appended to pathAll; each holds the video files of one phase, and initFile
	 * lists them once.
	 */
	public final static String PATH_INTRO_STRING="intro/";
	public final static String PATH_READY_STRING="ready/";
	public final static String PATH_URGE_STRING="urge/";
	public final static String PATH_FAILEDTOCONQUER_STRING="failedtoconquer/";
	public final static String PATH_CONQUEST_STRING="conquest/";
	public final static String PATH_ATTENTION_STRING="attention/";
	public final static String PATH_ROB_STRING="rob/";
	public final static String PATH_PROVOKE_STRING="provoke/";
	public final static String PATH_MEET_STRING="meet/";
	public final static String PATH_RECGIFT_STRING="recgift/";
	
	public final static String PATH_WIN_STRING="win/";
	public final static String PATH_LOSE_STRING="lose/";
	public final static String PATH_DRAW_STRING="draw/";
	
	
	private User user;
	private UserEntityDao dao; 
	
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private LinearLayout menuLinearLayout;
	private ImageView cardImageView,giftImageView,xiangceImageView,talkImageView;
	private FrameLayout cardFrameLayout,giftFrameLayout,xiangceFrameLayout,talkFrameLayout;
	private ImageView startImg;
	private FrameLayout startFrameLayout;
	private TextView xianzhiCardNum; //先知卡数量
	private FrameLayout chuquanjieguoFrameLayout;
	private ImageView chuquanPhoneImg,chuquanUserImg;
	private LinearLayout chuquanLinearLayout;
	private FrameLayout jiandaoFrameLayout,shitouFrameLayout,buFrameLayout;
	private ImageView jiandaoImageView,shitouImageView,buImageView;
	private TextView chuquanjieguoTextView;
	private LinearLayout daojuandqinmiLinearLayout;
	RelativeLayout qinmizhiRelativeLayout,douziRelativeLayout;
	TextView qinmizhiTextView,douzinumTextView;
	
	/**
	 * An x,y pair computed in initChuquanJieguoLayout from the screen size.
	 */
	private int [] chuquanjieguo_user=new int[2];
	private int [] jiandaoLocation=new int[2];
	private int [] shitouLocation=new int[2];
	private int [] buLocation=new int[2];
	private int [] startFrameLayoutLocation=new int[2];
	/**
	 * Phone hand code 1, 2 or 3 as getResult reads it; set by the card preview in
	 * MenuClickListener or by GetChoiceUtil when a hand frame is tapped, and kept between rounds.
	 */
	private int choice;
	
	private int screenWidth=0;
	private int screenHeight=1;
	private float screenRatio;

	/**
	 * Defaults used when the user's prob JSON is absent or a value fails to parse; 0.3 + 0.3 + 0.4
	 * sum to 1.
	 */
	private float winProbs=0.3f;
	private float loseProbs=0.3f;
	private float drawProbs=0.4f;

	/**
	 * Static, so shared by all instances and read from callbacks; set from the bean count in
	 * server replies and in playReady, and checked by PLAY_READY, onRestart and ToBuyDaojuAct.
	 */
	public static boolean NOTHAVADOUZI=false;//ture代表没有豆子
	public static boolean useXianzhiCard=false;//ture代表已经使用过
	
	/**
	 * Written only through setCanUseXianzhiCard, which keeps it the opposite of useXianzhiCard.
	 */
	public static boolean canUseXianzhiCard=true;
	public static boolean isPlayReady=false;//当前视频是否执行完
	public static boolean isOpen=true;//当前activity是否可见
	/**
	 * Chooses in surfaceCreated between playing the intro and resuming the existing player;
	 * onDestroy sets it back to true so the next launch starts with the intro.
	 */
	private static boolean isFirstEntry=true;//第一次进入
	/**
	 * Loop condition of TimerThread; cleared by a hand pick, a menu tap, the tenth tick, the urge
	 * video and onDestroy.
	 */
	public static boolean isRun=true;//timethread是否执行
	
	private Random random;
	/**
	 * Static, so it can outlive an instance; each play method resets and reuses it or builds a new
	 * one, and onDestroy releases it.
	 */
	private static MediaPlayer mediaPlayer;
	private Animation showStartLayoutAnimation,hideStartLayoutAnimation;
	//vodeo file
	private String pathAll="";
	/**
	 * File names only, from File.list; each array stays null when its folder is missing, and the
	 * play method that indexes it then fails into its catch branch.
	 */
	private String [] introPath;
	private String [] readyPath;
	private String [] waitPath;
	private String [] winPath;
	private String [] losePath;
	private String [] drawPath;
	/**
	 * Created on the main thread with the activity, so every case runs on the UI thread; worker
	 * threads reach the views only through this handler.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PLAY_READY:
				// With no beans left, the purchase prompt replaces the ready round.
				if (NOTHAVADOUZI) {
					showBuyDialog(0);//提示购买豆子
				}else {
					playReady();
				}
				break;
			case FIX_TIME:
				
				// TimerThread sends 1, 2, … once a second, so about ten seconds after the ready
				// video ends arg1 reaches 10, the urge video plays and the timer loop is told to
				// stop.
				if (msg.arg1 == 10) {
				playWait();
				isRun=false;
				}
				break;
			case GETQINMI:
				// A null obj means the worker passed no reply, and the message is then ignored.
				if (msg.obj!=null) {
					String cString="";
					String mString="";
					String retdata=msg.obj.toString();
					Log.e(TAG_STRING, retdata);
					try {
						JSONObject jObject=new JSONObject(retdata);
						// Each key is read only when HttpUtil.getReturnValue gives non-null for
						// it, so a missing key keeps the empty default; the intimacy value is
						// applied only when c is "1".
						if (HttpUtil.getReturnValue(jObject.toString(), new String[]{"c"})!=null) {
							cString=jObject.getString("c");
						}
						if (HttpUtil.getReturnValue(jObject.toString(), new String[]{"m"})!=null) {
							mString=jObject.getString("m");
						}
						if (cString.equals("1")) {
							if (HttpUtil.getReturnValue(jObject.toString(), new String[]{"intimacy"})!=null) {
								String  sQinmizhi=jObject.getString("intimacy");
								setQinmiTv(sQinmizhi);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case USERINFO:
				if (msg.obj!=null) {
					String cString="";
					String mString="";
					String infodata=msg.obj.toString();
					Log.e(TAG_STRING, "  infodata:  "+infodata);
					try {
						JSONObject jObject=new JSONObject(infodata);
						if (HttpUtil.getReturnValue(jObject.toString(), new String[]{"c"})!=null) {
							cString=jObject.getString("c");
						}
						if (HttpUtil.getReturnValue(jObject.toString(), new String[]{"m"})!=null) {
							mString=jObject.getString("m");
						}
						if (cString.equals("1")) {
							// With c "1" and a d object, card1 and beans update their views. Beans
							// "0" sets NOTHAVADOUZI and any other value clears it. All three
							// values are then cached through MyToken, even those left null.
							String data_card1=null,data_card2=null,data_beans=null;
							if (HttpUtil.getReturnValue(jObject.toString(), new String[]{"d"})!=null) {
									JSONObject datajObject=jObject.getJSONObject("d");
									if (HttpUtil.getReturnValue(datajObject.toString(), new String[]{"card1"})!=null) {
										data_card1=datajObject.getString("card1");
										xianzhiCardNum.setText(data_card1);
									}
									if (HttpUtil.getReturnValue(datajObject.toString(), new String[]{"card2"})!=null) {
										data_card2=datajObject.getString("card2");
									}
									if (HttpUtil.getReturnValue(datajObject.toString(), new String[]{"beans"})!=null) {
										data_beans=datajObject.getString("beans");
										douzinumTextView.setText(data_beans);
										if (data_beans.equals("0")) {
											NOTHAVADOUZI=true;
										}else {
											NOTHAVADOUZI=false;
										}
									}
								MyToken.saveGameInfo(FinalPlayGameAct.this, data_beans, data_card1, data_card2);
							}
						}else {
							// Code "1002" is passed over silently; any other failing code marks
							// the player as having no beans and shows the server's m text.
							if (cString.equals("1002")) {
							}else {
								NOTHAVADOUZI=true;
								Toast.makeText(FinalPlayGameAct.this, mString, Toast.LENGTH_SHORT).show();
							}
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case GAMERESULT:
				// data_intimacy starts at "0", so a successful reply without an intimacy key still
				// writes "0" into the stored user.
				String data_intimacy="0",data_card1=null,data_card2=null,data_beans=null;String gcString="",gmString="";
				if (msg.obj!=null) {
					String gamedata=msg.obj.toString();
					try {
						JSONObject jObject=new JSONObject(gamedata);
						if (HttpUtil.getReturnValue(jObject.toString(), new String[]{"c"})!=null) {
							gcString=jObject.getString("c");
						}
						if (HttpUtil.getReturnValue(jObject.toString(), new String[]{"m"})!=null) {
							gmString=jObject.getString("m");
						}
						if (gcString.equals("1")) {
							if (HttpUtil.getReturnValue(jObject.toString(), new String[]{"intimacy"})!=null) {
								data_intimacy=jObject.getString("intimacy");
									setQinmiTv(data_intimacy);
							}
							// Updates the stored row keyed by user.getId(), so
							// initTitleQinmiAndDouzi can show this value on the next launch before
							// the network reply arrives.
							if (user!=null) {
								user.setIntimacy(data_intimacy);
								dao.update(user, user.getId());
							}
							if (HttpUtil.getReturnValue(jObject.toString(), new String[]{"card1"})!=null) {
									data_card1=jObject.getString("card1");
									xianzhiCardNum.setText(data_card1);
							}
							if (HttpUtil.getReturnValue(jObject.toString(), new String[]{"card2"})!=null) {
									data_card2=jObject.getString("card2");
							}
							if (HttpUtil.getReturnValue(jObject.toString(), new String[]{"beans"})!=null) {
									data_beans=jObject.getString("beans");
									douzinumTextView.setText(data_beans);
									if (data_beans.equals("0")) {
										NOTHAVADOUZI=true;
									}else {
										NOTHAVADOUZI=false;
									}
								}
							MyToken.saveGameInfo(FinalPlayGameAct.this, data_beans, data_card1, data_card2);
						}else {
							if (gcString.equals("1002")) {
							}else {
								Toast.makeText(FinalPlayGameAct.this, gmString, Toast.LENGTH_SHORT).show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else {
					// No reply at all, so the player is told this round's result did not count.
					Toast.makeText(FinalPlayGameAct.this, "网络连接出错，本局游戏结果无效", Toast.LENGTH_SHORT).show();
				}
				break;
			case CHUQUAN_USEREND:
				// Posted 1.5 s after the user hand animation ends: both hand images slide out and
				// the result text animates.
				setUserImgGone();
				setPhoneImgGone();
				Anims.playGameResultTextAnimation(chuquanjieguoTextView);
				break;
			default:
				break;
			}
		};
	};
	TimerThread timerThread=null;
	
	int resulttime=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.finalplaygameact);
		dao=new UserSqliteDBmanagerUtil(FinalPlayGameAct.this);
		// The caller must put a User under "user" in the extras; without one the activity closes
		// before any view or player is set up.
		Bundle bundle=getIntent().getExtras();
		user=(User) bundle.get("user");
		if (user==null) {
			finish();
			return;
		}
		Log.e(TAG_STRING, user.getId());
		// init runs in order: probabilities, then video file lists, then the player, then the
		// views, which need the screen size and start the first network fetches.
		init();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// isOpen gates TimerThread counting, so ticks do not advance while the activity is paused.
		isOpen=true;
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		isOpen=false;
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from another screen: leave if there are still no beans, otherwise resume the
		// paused shared player; with no player there is nothing to resume, so the screen closes.
		if (NOTHAVADOUZI) {
			finish();
		}else {
			if (mediaPlayer!=null) {
				mediaPlayer.start();
			}else {
				finish();
			}
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Every regain of focus, including after dialogs and returning from the shop, refetches
		// intimacy and game info, so counts bought elsewhere show up.
		if (hasFocus) {
			new GetQinmiThread().start(); //获取用户亲密值
			new GetPlayerInfoThread().start();//获取用户信息
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releasing the static player and resetting isFirstEntry lets the next instance start
		// fresh with the intro; clearing isRun ends a running TimerThread loop after its current
		// sleep.
		if (mediaPlayer!=null) {
			mediaPlayer.release();
			mediaPlayer=null;
		}
		isFirstEntry=true;
		isRun=false;
	}
	
	private void init(){
		// prob is a JSON string carried by the User; without it the default odds stay.
		if (user.getProb()!=null) {
			setProbs(user.getProb());
		}
		initFile();
		initMediaplayer();
		initView();
	}
	
	private void setProbs(String prob){
		if (prob!=null) {
			try {
				JSONObject jObject=new JSONObject(prob);
				// win, lose and draw are each parsed on their own; a missing key or an unparsable
				// number keeps that field's current value.
				if (HttpUtil.getReturnValue(jObject.toString(), new String[]{"win"})!=null) {
					String winString=jObject.getString("win");
					try {
						winProbs=Float.valueOf(winString);
					} catch (Exception e) {
					}
				}
				if (HttpUtil.getReturnValue(jObject.toString(), new String[]{"lose"})!=null) {
					String loseString=jObject.getString("lose");
					try {
						loseProbs=Float.valueOf(loseString);
					} catch (Exception e) {
					}
				}
				if (HttpUtil.getReturnValue(jObject.toString(), new String[]{"draw"})!=null) {
					String drawString=jObject.getString("draw");
					try {
						drawProbs=Float.valueOf(drawString);
					} catch (Exception e) {
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void initView(){
		screenWidth=DeviceInfo.getInstance(this).getDeviceWidth();
		screenHeight=DeviceInfo.getInstance(this).getDeviceHeight();
		// Width over height, for example 720 / 1280 = 0.5625; initSurfaceView compares it with a
		// fixed proportion.
		screenRatio=(float)screenWidth/(float)screenHeight;
		initSurfaceView();
		initMenuLayout();
		initChuQuan();
		initStartFrameLayout();
		initChuquanJieguoLayout();
		initTitleQinmiAndDouzi();
		initUserInfo();
	}

	private void initSurfaceView(){
		surfaceView=(SurfaceView) findViewById(R.id.finalplaygameact_surfaceview);
		surfaceHolder=surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// The surface keeps a fixed width-to-height proportion, and the two constants are
		// reciprocals (0.5647… × 1.7708… ≈ 1). A narrower screen fills the height: 720×1280 gives
		// 0.5625, so width = (int)(1280 × 0.5647…) = 722. A wider screen fills the width: 800×1280
		// gives a height of (int)(800 × 1.7708…) = 1416.
		if (screenRatio<0.5647058823529412) {
			int surfaceview_width=(int) (screenHeight*0.5647058823529412);
			android.util.Log.e(TAG_STRING, screenRatio+"---"+0.5647058823529412+"---surfaceview  width_height---"+surfaceview_width+ "+++++"+screenHeight);
			FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(surfaceview_width,screenHeight);
			surfaceView.setLayoutParams(layoutParams);
		}else {
			int surfaceview_height=(int) (screenWidth*1.7708333333333333);
			android.util.Log.e(TAG_STRING, screenRatio+"---"+0.5647058823529412+"---surfaceview  width_height---"+screenWidth+ "+++++"+surfaceview_height);
			FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(screenWidth,surfaceview_height);
			surfaceView.setLayoutParams(layoutParams);
		}
	}
	
	private void initMenuLayout(){
		menuLinearLayout=(LinearLayout) findViewById(R.id.finalplaygameact_menu_layout);
		FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
		// Sizes and margins are fractions of the screen, multiplied before dividing so integer
		// division keeps precision. On 720×1280 the top margin is 1280*130/1136 = 146 and the
		// right margin is 720*20/640 = 22 pixels.
		layoutParams.setMargins(0, screenHeight*130/1136, screenWidth*20/640, 0);
		menuLinearLayout.setLayoutParams(layoutParams);
		
		cardImageView=(ImageView) findViewById(R.id.finalplaygameact_card_img);
		giftImageView=(ImageView) findViewById(R.id.finalplaygameact_gift_img);
		xiangceImageView=(ImageView) findViewById(R.id.finalplaygameact_xiangce_img);
		talkImageView=(ImageView) findViewById(R.id.finalplaygameact_talk_img);
		// One params object is shared by all four icons, each side being 95/1136 of the height,
		// for example 107 px on a 1280-high screen.
		FrameLayout.LayoutParams imgLayoutParams=new FrameLayout.LayoutParams(screenHeight*95/1136,screenHeight*95/1136,Gravity.CENTER);
		cardImageView.setBackgroundResource(R.drawable.daoju);
		cardImageView.setLayoutParams(imgLayoutParams);
		giftImageView.setLayoutParams(imgLayoutParams);
		giftImageView.setBackgroundResource(R.drawable.songli);
		xiangceImageView.setLayoutParams(imgLayoutParams);
		xiangceImageView.setBackgroundResource(R.drawable.zuopin);
		talkImageView.setLayoutParams(imgLayoutParams);
		talkImageView.setBackgroundResource(R.drawable.siliao);
		LinearLayout.LayoutParams layoutParams1=new LinearLayout.LayoutParams(screenHeight*110/1136,screenHeight*110/1136);
		cardFrameLayout=(FrameLayout) findViewById(R.id.finalplaygameact_card_framelayout);
		giftFrameLayout=(FrameLayout) findViewById(R.id.finalplaygameact_gift_framelayout);
		xiangceFrameLayout=(FrameLayout) findViewById(R.id.finalplaygameact_xiangce_framelayout);
		talkFrameLayout=(FrameLayout) findViewById(R.id.finalplaygameact_talk_framelayout);
		cardFrameLayout.setLayoutParams(layoutParams1);
		giftFrameLayout.setLayoutParams(layoutParams1);
		xiangceFrameLayout.setLayoutParams(layoutParams1);
		talkFrameLayout.setLayoutParams(layoutParams1);
		cardFrameLayout.setOnClickListener(new MenuClickListener());
		giftFrameLayout.setOnClickListener(new MenuClickListener());
		xiangceFrameLayout.setOnClickListener(new MenuClickListener());
		talkFrameLayout.setOnClickListener(new MenuClickListener());

		xianzhiCardNum=(TextView) findViewById(R.id.finalplaygameact_xianzhicard_num_tv);
		// Each screen opens with the card usable for the first round.
		setCanUseXianzhiCard(true);
	}
	
	private void initChuQuan(){
		chuquanLinearLayout=(LinearLayout) findViewById(R.id.finalplaygameact_chuquan_linearlayout);
		FrameLayout.LayoutParams linearlayoutparams1=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		linearlayoutparams1.setMargins(screenWidth*60/640, 0, screenWidth*60/640, screenHeight*70/1136);
		FrameLayout.LayoutParams imglayoutparams=new FrameLayout.LayoutParams(screenHeight*110/1136,screenHeight*110/1136, Gravity.CENTER);
		jiandaoFrameLayout=(FrameLayout) findViewById(R.id.finalplaygameact_chuquan_jiandao_framelayout);
		jiandaoImageView=(ImageView) findViewById(R.id.finalplaygameact_chuquan_jiandao_img);
		shitouFrameLayout=(FrameLayout) findViewById(R.id.finalplaygameact_chuquan_shitou_framelayout);
		shitouImageView=(ImageView) findViewById(R.id.finalplaygameact_chuquan_shitou_img);
		buFrameLayout=(FrameLayout) findViewById(R.id.finalplaygameact_chuquan_bu_framelayout);
		buImageView=(ImageView) findViewById(R.id.finalplaygameact_chuquan_bu_img);
		
		jiandaoImageView.setLayoutParams(imglayoutparams);
		shitouImageView.setLayoutParams(imglayoutparams);
		buImageView.setLayoutParams(imglayoutparams);
		chuquanLinearLayout.setLayoutParams(linearlayoutparams1);
		jiandaoFrameLayout.setOnClickListener(new ChuquanClickListener());
		shitouFrameLayout.setOnClickListener(new ChuquanClickListener());
		buFrameLayout.setOnClickListener(new ChuquanClickListener());
		
		// The hand buttons stay hidden until start is tapped or playReady runs.
		chuquanLinearLayout.setVisibility(View.GONE);
	}
	
	private void initFile(){
		String fileString=user.getGfile();
		// Videos live under Constants.ZIPFILE_DIR in a folder named by the user's gfile; the play
		// methods join pathAll, a subfolder and a listed name.
		pathAll=Constants.ZIPFILE_DIR+fileString+"/";
		android.util.Log.e(TAG_STRING, "all file -----"+Constants.ZIPFILE_DIR+fileString+"/");
		File introDir =new File(pathAll+PATH_INTRO_STRING);
		if (introDir.exists()&&introDir.isDirectory()) {
			introPath=introDir.list();
		}
		File readyDir =new File(pathAll+PATH_READY_STRING);
		if (readyDir.exists()&&readyDir.isDirectory()) {
			readyPath=readyDir.list();
		}
		File urgeDir =new File(pathAll+PATH_URGE_STRING);
		if (urgeDir.exists()&&urgeDir.isDirectory()) {
			// The urge folder fills waitPath, which playWait reads.
			waitPath=urgeDir.list();
		}
		File winDir =new File(pathAll+PATH_WIN_STRING);
		if (winDir.exists()&&winDir.isDirectory()) {
			winPath=winDir.list();
		}
		File loseDir =new File(pathAll+PATH_LOSE_STRING);
		if (loseDir.exists()&&loseDir.isDirectory()) {
			losePath=loseDir.list();
		}
		File drawDir =new File(pathAll+PATH_DRAW_STRING);
		if (drawDir.exists()&&drawDir.isDirectory()) {
			drawPath=drawDir.list();
		}
	}
	
	private void initMediaplayer(){
		random=new Random();
		// The static player may remain from an earlier instance. A new one is built when none
		// exists; otherwise the old one is released and left null, and the play methods create one
		// on demand.
		if (mediaPlayer==null) {
			mediaPlayer=new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDisplay(surfaceHolder);
		}else {
			mediaPlayer.release();
			mediaPlayer=null;
		}
	}
	
	private void initStartFrameLayout(){
		startImg=(ImageView) findViewById(R.id.finalplaygameact_starimg);
		FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(screenHeight*110/1136,screenHeight*110/1136,Gravity.CENTER_HORIZONTAL);
		startImg.setLayoutParams(layoutParams);
		startFrameLayout=(FrameLayout) findViewById(R.id.finalplaygameact_start_framelayout);
		// Tapping start clears leftover result animations, shows the hand buttons and hides the
		// result overlay, then asks the handler for a ready round, which may become the bean
		// prompt instead.
		startFrameLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				chuquanPhoneImg.clearAnimation();
				chuquanUserImg.clearAnimation();
				chuquanjieguoTextView.clearAnimation();
				chuquanLinearLayout.setVisibility(View.VISIBLE);
				chuquanjieguoTextView.setVisibility(View.GONE);
				chuquanjieguoFrameLayout.setVisibility(View.GONE);
				handler.sendEmptyMessage(PLAY_READY);
			}
		});
	}
		
	private void initChuquanJieguoLayout(){
		chuquanjieguoTextView=(TextView) findViewById(R.id.finalplaygameact_jieguo_large_tv);
		chuquanjieguoTextView.getPaint().setFakeBoldText(true);
		chuquanjieguoTextView.setVisibility(View.GONE);
		chuquanjieguoFrameLayout=(FrameLayout) findViewById(R.id.finalplaygameact_chuquan_jieguo_framelayout);
		chuquanPhoneImg=(ImageView) findViewById(R.id.finalplaygameact_chuquan_jieguo_phone_img);
		chuquanUserImg=(ImageView) findViewById(R.id.finalplaygameact_chuquan_jieguo_user_img);
		FrameLayout.LayoutParams l1=new FrameLayout.LayoutParams(screenHeight*150/1136,screenHeight*150/1136,Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
		l1.setMargins(0, 0, 0, screenHeight*400/1136);
		chuquanPhoneImg.setLayoutParams(l1);
		FrameLayout.LayoutParams l2=new FrameLayout.LayoutParams(screenHeight*150/1136,screenHeight*150/1136,Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
		l2.setMargins(0, 0, 0, screenHeight*230/1136);
		chuquanUserImg.setLayoutParams(l2);
		chuquanjieguoFrameLayout.setVisibility(View.GONE);
		// Example on 720×1280: x = 360 − 1280*55/1136 = 360 − 61 = 299, and y = 1280 −
		// 1280*200/1136 = 1280 − 225 = 1055.
		chuquanjieguo_user[0]=screenWidth/2-screenHeight*55/1136;
		chuquanjieguo_user[1]=screenHeight-screenHeight*200/1136;
		android.util.Log.e(TAG_STRING, chuquanjieguo_user[0]+"++++++"+chuquanjieguo_user[1]);
	}

	private void initTitleQinmiAndDouzi(){
		FrameLayout.LayoutParams f1params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
		f1params.setMargins(0, screenHeight*20/1136, screenWidth*20/640, 0);
		daojuandqinmiLinearLayout=(LinearLayout) findViewById(R.id.finalplaygameact_daojuandqinmi_linearlayout);
		daojuandqinmiLinearLayout.setLayoutParams(f1params);
		
		LinearLayout.LayoutParams l1params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, screenHeight*50/1136);
		qinmizhiRelativeLayout=(RelativeLayout) findViewById(R.id.finalplaygameact_qinmi_relativelayout);
		qinmizhiRelativeLayout.setLayoutParams(l1params);
		
		LinearLayout.LayoutParams l2params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, screenHeight*50/1136);
		l2params.setMargins(screenWidth*30/640, 0, 0, 0);
		douziRelativeLayout=(RelativeLayout) findViewById(R.id.finalplaygameact_buycard_relativelayout);
		douziRelativeLayout.setLayoutParams(l2params);
		douziRelativeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mediaPlayer.pause();
				Intent intent=new Intent(FinalPlayGameAct.this, BuyDaoJuAct.class);
				startActivity(intent);
			}
		});
		
		qinmizhiTextView=(TextView) findViewById(R.id.finalplaygameact_qinmi_tv);
		douzinumTextView=(TextView) findViewById(R.id.finalplaygameact_dou_numtv);
		// "0" is the fallback bean text, which playReady treats as having no beans. Cached counts
		// from MyToken replace it at once, and the USERINFO reply overwrites them later.
		douzinumTextView.setText("0");
		Map<String, Integer> gameMap=MyToken.getGameInfo(FinalPlayGameAct.this);
		if (gameMap!=null) {
			int dou_num=0;int card1=0;
			if (gameMap.get("beans")!=null) {
				dou_num=gameMap.get("beans");
				douzinumTextView.setText(dou_num+"");
			}
			if (gameMap.get("card1")!=null) {
				card1=gameMap.get("card1");
				xianzhiCardNum.setText(card1+"");
			}
		}
		// If the user is stored locally, that copy replaces the passed one so its saved intimacy
		// shows at once; otherwise 0 shows until GETQINMI answers.
		if (dao.findById(user.getId())!=null) {
			user=dao.findById(user.getId());
			if (user.getIntimacy()!=null) {
				setQinmiTv(user.getIntimacy());
			}
		}else {
			setQinmiTv("0");
		}
		new GetQinmiThread().start(); //获取用户亲密值
	}
	
	private void initUserInfo(){
		new GetPlayerInfoThread().start();//获取用户信息
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
		android.util.Log.e(TAG_STRING, format+"--------"+width+"宽-----surface------- 高"+height);
		android.util.Log.e(TAG_STRING, "surfaceChanged");
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		android.util.Log.e(TAG_STRING, "surfaceCreated"+isFirstEntry);
		// The intro plays only once per launch; a later surface, after coming back, reattaches the
		// shared player to the holder and resumes it.
		if (isFirstEntry) {
			playIntro();
			isFirstEntry=false;
		}else {
			if (mediaPlayer!=null) {
				mediaPlayer.setDisplay(surfaceHolder);
				mediaPlayer.start();
			}
		}
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		android.util.Log.e(TAG_STRING, "surfaceDestroyed");
	}
	
	
	/**
	 * 初始化介绍视频
	 */
	private void playIntro() {
		// A reused player is reset so a new data source can be set; a null one is rebuilt.
		if (mediaPlayer==null) {
			mediaPlayer=new MediaPlayer();
		}else {
			mediaPlayer.reset();
		}
		try {
			mediaPlayer.setDisplay(surfaceHolder);
			// Picks a random file: nextInt(length) yields 0 to length−1. A missing folder (null
			// array) or an empty one (nextInt(0)) throws, which lands in the catch below.
			String introString=introPath[random.nextInt(introPath.length)];
			android.util.Log.e(TAG_STRING, "intropath:"+pathAll+PATH_INTRO_STRING+introString);
			mediaPlayer.setDataSource(pathAll+PATH_INTRO_STRING+introString);
			mediaPlayer.prepare();
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mediaPlayer.start();
				}
			});
			// When the intro ends, the handler starts the ready round, the same path the start
			// button takes.
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					handler.sendEmptyMessage(PLAY_READY);
				}
			});
		} catch (Exception e) {
			// Any failure setting up the video shows an error, tries to delete the user's video
			// folder named by getLoguser, and closes the screen; the other play methods repeat
			// this pattern.
			android.util.Log.e(TAG_STRING, "play intro is error ");
			Toast.makeText(this, "初始化失败，请重试", Toast.LENGTH_SHORT).show();
			File userVideoDir=new File(Constants.VIDEO_USERS_DIR_STRING+user.getLoguser() +"/");
			if (userVideoDir.exists()) {
				userVideoDir.delete();
			}
			finish();
		}
	}
	
	
	
	private void playReady(){
		// Hides the start button and shows the hand buttons for this round.
		startFrameLayout.setVisibility(View.GONE);
		chuquanLinearLayout.setVisibility(View.VISIBLE);
		if (mediaPlayer==null) {
			mediaPlayer=new MediaPlayer();
		}else {
			mediaPlayer.reset();
		}
		try {
			mediaPlayer.setDisplay(surfaceHolder);
			 // When the ready video ends, the round enters its waiting phase: a new TimerThread
			 // counts seconds, and at ten the urge video plays.
			 mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					isPlayReady=false;
					android.util.Log.e(TAG_STRING, "ready is play OnCompletionListener");
					isRun=true;
					timerThread=new TimerThread();
					timerThread.start();
				}
			});
			String readyString=readyPath[random.nextInt(readyPath.length)];
			mediaPlayer.setDataSource(pathAll+PATH_READY_STRING+readyString);
			mediaPlayer.prepare();
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// The bean check uses the displayed count: text "0" blocks playback and opens
					// the bean prompt, while any other text plays the ready video and marks it as
					// running.
					if (!((String) douzinumTextView.getText()).equals("0")) {
						NOTHAVADOUZI=false;
						mediaPlayer.start();
						isPlayReady=true;
					}else {
						NOTHAVADOUZI=true;
						showBuyDialog(0);
					}
				}
			});
		} catch (Exception e) {
			android.util.Log.e(TAG_STRING, "play ready is error ");
			Toast.makeText(this, "初始化失败，请重试", Toast.LENGTH_SHORT).show();
			File userVideoDir=new File(Constants.VIDEO_USERS_DIR_STRING+user.getLoguser() +"/");
			if (userVideoDir.exists()) {
				userVideoDir.delete();
			}
			finish();
		}
	}
	
	private void playWait(){
		// The urge clip plays once; its listeners only clear isRun, so no new timer starts and the
		// round waits for a hand tap.
		isPlayReady=false;
		if (mediaPlayer==null) {
			mediaPlayer=new MediaPlayer();
		}else {
			mediaPlayer.reset();
		}
		mediaPlayer.setDisplay(surfaceHolder);
		try {
			String waitString=waitPath[random.nextInt(waitPath.length)];
			mediaPlayer.setDataSource(pathAll+PATH_URGE_STRING+waitString);
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					android.util.Log.e(TAG_STRING, "this is wait play complete");
					isRun=false;
				}
			});
			mediaPlayer.prepare();
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mediaPlayer.start();
					isRun=false;
				}
			});
		} catch (Exception e) {
			android.util.Log.e(TAG_STRING, "play ready is error ");
			Toast.makeText(this, "视频播放失败，请重试", Toast.LENGTH_SHORT).show();
			File userVideoDir=new File(Constants.VIDEO_USERS_DIR_STRING+user.getLoguser() +"/");
			if (userVideoDir.exists()) {
				userVideoDir.delete();
			}
			finish();
		}
	}

	private void playLose(){
		isPlayReady=false;
		// Shows the result text first and then plays a random clip. When the clip ends, the
		// overlay hides, the card becomes usable again and a new ready round starts unless one is
		// already running.
		chuquanjieguoTextView.setVisibility(View.VISIBLE);
		chuquanjieguoTextView.setText("失败");
		if (mediaPlayer==null) {
			mediaPlayer=new MediaPlayer();
		}else {
			mediaPlayer.reset();
		}
		mediaPlayer.setDisplay(surfaceHolder);
		try {
			String loseString=winPath[random.nextInt(winPath.length)];
			mediaPlayer.setDataSource(pathAll+PATH_WIN_STRING+loseString);
			 mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					chuquanjieguoFrameLayout.setVisibility(View.GONE);
					chuquanjieguoTextView.setVisibility(View.GONE);
					setCanUseXianzhiCard(true);
					// isPlayReady is true only while a ready video plays, so this check avoids
					// starting a second ready round on top of one.
					if (!isPlayReady) {
							playReady();
					}
				}
			});
			mediaPlayer.prepare();
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mediaPlayer.start();
				}
			});
		} catch (Exception e) {
			android.util.Log.e(TAG_STRING, "play ready is error ");
			Toast.makeText(this, "视频播放失败，请重试", Toast.LENGTH_SHORT).show();
			File userVideoDir=new File(Constants.VIDEO_USERS_DIR_STRING+user.getLoguser() +"/");
			if (userVideoDir.exists()) {
				userVideoDir.delete();
			}
			finish();
		}
		
	}
	
	private void playWin(){
		isPlayReady=false;
		// Same flow as playLose with the win text: hide the overlay on completion, allow the card
		// again, then start the next ready round.
		chuquanjieguoTextView.setVisibility(View.VISIBLE);
		chuquanjieguoTextView.setText("胜利");
		if (mediaPlayer==null) {
			mediaPlayer=new MediaPlayer();
		}else {
			mediaPlayer.reset();
		}
		mediaPlayer.setDisplay(surfaceHolder);
		try {
			String winString=losePath[random.nextInt(losePath.length)];
			mediaPlayer.setDataSource(pathAll+PATH_LOSE_STRING+winString);
			 mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					chuquanjieguoFrameLayout.setVisibility(View.GONE);
					chuquanjieguoTextView.setVisibility(View.GONE);
					setCanUseXianzhiCard(true);
					if (!isPlayReady) {
							playReady();
					}
				}
			});
			mediaPlayer.prepare();
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mediaPlayer.start();
				}
			});
		} catch (Exception e) {
			android.util.Log.e(TAG_STRING, "play ready is error ");
			Toast.makeText(this, "视频播放失败，请重试", Toast.LENGTH_SHORT).show();
			File userVideoDir=new File(Constants.VIDEO_USERS_DIR_STRING+user.getLoguser() +"/");
			if (userVideoDir.exists()) {
				userVideoDir.delete();
			}
			finish();
		}
	}
	
	/**
	 * Same flow as playLose with the draw text, except that the completion listener is attached
	 * before the data source is set.
	 */
	private void playDraw(){
		isPlayReady=false;
		chuquanjieguoTextView.setVisibility(View.VISIBLE);
		chuquanjieguoTextView.setText("平局");
		if (mediaPlayer==null) {
			mediaPlayer=new MediaPlayer();
		}else {
			mediaPlayer.reset();
		}
		mediaPlayer.setDisplay(surfaceHolder);
		 mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				chuquanjieguoFrameLayout.setVisibility(View.GONE);
				chuquanjieguoTextView.setVisibility(View.GONE);
				setCanUseXianzhiCard(true);
				if (!isPlayReady) {
						playReady();
				}
			}
		});
		try {
			String drawString=drawPath[random.nextInt(drawPath.length)];
			mediaPlayer.setDataSource(pathAll+PATH_DRAW_STRING+drawString);
			mediaPlayer.prepare();
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mediaPlayer.start();
				}
			});
		} catch (Exception e) {
			android.util.Log.e(TAG_STRING, "play ready is error ");
			Toast.makeText(this, "视频播放失败，请重试", Toast.LENGTH_SHORT).show();
			File userVideoDir=new File(Constants.VIDEO_USERS_DIR_STRING+user.getLoguser() +"/");
			if (userVideoDir.exists()) {
				userVideoDir.delete();
			}
			finish();
		}
	}
	
	/**
	 * Shows a load error and closes the screen.
	 */
	public void playFaild(){
		Toast.makeText(this, "资源加载失败", Toast.LENGTH_SHORT).show();
		finish();
	}
	
	/**
	 * Table of user hand against phone hand, with codes 1 to 3 as the jiandao, shitou and bu
	 * frames pass them. Equal codes draw; 1 beats 3, 2 beats 1 and 3 beats 2. For example, user 1
	 * against phone 3 gives win and user 3 against phone 1 gives lose. Codes outside 1 to 3 return
	 * null.
	 */
	private String getResult(int user,int phone){
		switch (user) {
		case 1:
			switch (phone) {
			case 1:				
				return RESULT_DRAW_STRING;
			case 2:
				return RESULT_LOSE_STRING;
			case 3:
				return RESULT_WIN_STRING;
			}
			break;
		case 2:
			switch (phone) {
			case 1:
				return RESULT_WIN_STRING;
			case 2:
				return RESULT_DRAW_STRING;
			case 3:
				return RESULT_LOSE_STRING;
			}
			break;
		case 3:
			switch (phone) {
			case 1:
				return RESULT_LOSE_STRING;
			case 2:
				return RESULT_WIN_STRING;
			case 3:
				return RESULT_DRAW_STRING;
			}
			break;
		}
		return null;
	}
	
	/**
	 * Keeps the two static flags opposite: true lets the card be used this round, while false
	 * marks it spent and makes GameResultThread add the card field.
	 */
	private void setCanUseXianzhiCard(Boolean canUse){
		useXianzhiCard=!canUse;
		canUseXianzhiCard=canUse;	
	}
	
	/**
	 * Shows intimacy out of 1000 and swaps the talk and album icons to their unlocked art at 1000
	 * or more; MenuClickListener later tests those backgrounds to allow opening. For example,
	 * "1200" shows 1200/1000 with unlocked icons, while text that is not an integer changes
	 * nothing.
	 */
	private void setQinmiTv( String sQinmizhi){
		try {
			int sqinmizhi=Integer.valueOf(sQinmizhi);
			if (sqinmizhi<1000) {
				qinmizhiTextView.setText(sqinmizhi+"/"+1000);
				talkImageView.setBackgroundResource(R.drawable.siliao);
				xiangceImageView.setBackgroundResource(R.drawable.zuopin);
			}else {
				qinmizhiTextView.setText(sqinmizhi+"/"+1000);
				talkImageView.setBackgroundResource(R.drawable.siliao_jiesuo);
				xiangceImageView.setBackgroundResource(R.drawable.zuopin_jiesuo);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Pauses the shared player before the shop opens, so onRestart can resume it on return.
	 */
	private void ToBuyDaojuAct(){
		if (NOTHAVADOUZI) {
			Toast.makeText(getApplicationContext(), "星豆数量不足 ，请购买星豆礼包进行充值！",1000).show();
		}
		if (mediaPlayer!=null) {
			mediaPlayer.pause();
		}
		Intent intent=new Intent(FinalPlayGameAct.this, BuyDaoJuAct.class);
		startActivity(intent);
	}
	/**********************************************************   动画   *************************************************************************************************/
	
	private void setPhoneImgVisible(){
		// Restarts the phone-hand slide-in; used by the card preview and after a pick made without
		// the card.
		chuquanPhoneImg.clearAnimation();
		chuquanPhoneImg.setVisibility(View.VISIBLE);
		Animation animation=Anims.UseXianzhiCardPhoneChuquanAnimation1(screenWidth);
		chuquanPhoneImg.setAnimation(animation);
		chuquanPhoneImg.startAnimation(animation);
	} 
	
	private void setPhoneImgGone(){
		Animation animation=Anims.UseXianzhiCardPhoneChuquanAnimation2(screenWidth);
		chuquanPhoneImg.clearAnimation();
		chuquanPhoneImg.setAnimation(animation);
		chuquanPhoneImg.startAnimation(animation);
	} 
	
	private void setUserImgVisible(){
		chuquanUserImg.clearAnimation();
		// resulttime takes the duration in milliseconds of the clip loaded at this moment.
		if (mediaPlayer!=null) {
			 resulttime=mediaPlayer.getDuration();
			android.util.Log.e(TAG_STRING, resulttime+"");
		}
		chuquanUserImg.setVisibility(View.VISIBLE);
		Animation animation=Anims.playerChuquAnimation1(screenWidth);
		chuquanUserImg.setAnimation(animation);
		chuquanUserImg.startAnimation(animation);
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Waits 1.5 s off the UI thread so both hands stay visible, then CHUQUAN_USEREND
				// hides them back on the main thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						handler.sendEmptyMessage(CHUQUAN_USEREND);
					}
				}).start();
			}
		});
	}
	
	private void setUserImgGone(){
		chuquanUserImg.clearAnimation();
		Animation animation=Anims.playerChuquAnimation2(screenWidth);
		chuquanUserImg.setAnimation(animation);
		chuquanUserImg.startAnimation(animation);
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// As the hands slide out, the card is marked spent until a result clip finishes
				// and allows it again.
				setCanUseXianzhiCard(false);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				chuquanjieguoFrameLayout.setVisibility(View.GONE);//结果
				chuquanjieguoTextView.setVisibility(View.GONE);
			}
		});
	}
	/************************************************************* 点击事件 *************************************************************************************************/
	private void showBuyDialog(int type){
		// type 0 is the bean prompt and 1 the card prompt; playback pauses while the dialog shows.
		if (mediaPlayer!=null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		switch (type) {
		case 0:
			builder.setMessage("星豆数量不足请进行购买");
			break;
		case 1:
			builder.setMessage("先知卡数量不足请进行购买");
			break;
		}
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
			
			@Override 
			public void onClick(DialogInterface dialog, int which) { 
				ToBuyDaojuAct();
			} 
		});
		// Cancelling the card prompt resumes the video; cancelling the bean prompt leaves the
		// screen, since a round cannot start without beans.
		if (type==1) {
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
				
				@Override 
				public void onClick(DialogInterface dialog, int which) {
					if (mediaPlayer!=null) {
						if (!mediaPlayer.isPlaying()) {
							mediaPlayer.setDisplay(surfaceHolder);
							mediaPlayer.start();
						}
					}
				} 
			});
		}else if (type==0) {
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
				
				@Override 
				public void onClick(DialogInterface dialog, int which) {
					finish();
				} 
			});
		}
		builder.show();
	}
	
	class ChuquanClickListener implements OnClickListener{
		private String result; 
		@Override
		public void onClick(View v) {
			// The card count text is read once, and the same test below decides whether the phone
			// hand was already revealed.
			String xianzhinum=(String) xianzhiCardNum.getText();
			chuquanjieguoFrameLayout.setVisibility(View.VISIBLE);
			switch (v.getId()) {
			case R.id.finalplaygameact_chuquan_jiandao_framelayout:
				// If the card is marked used and the count is not "0", choice keeps the phone hand
				// revealed by the card tap; otherwise GetChoiceUtil is given the three odds and
				// the user's hand code 1 and returns the phone hand.
				if (useXianzhiCard&&!xianzhinum.equals("0")) {
				}else {
					choice=GetChoiceUtil.getChoice(winProbs, drawProbs, loseProbs, 1);
				}
				chuquanUserImg.setImageResource(R.drawable.final_jiandao);
				result=getResult(1, choice); 
				// The phone image matches the result against this hand: win shows bu (code 3),
				// lose shows shitou (code 2) and draw shows jiandao (code 1), as getResult(1,
				// choice) requires.
				if (result.equals(RESULT_WIN_STRING)) {
					chuquanPhoneImg.setImageResource(R.drawable.final_chuquan_bu);
					playWin();
					android.util.Log.e(TAG_STRING, "user win");
				}else if (result.equals(RESULT_LOSE_STRING)) {
					chuquanPhoneImg.setImageResource(R.drawable.final_chuquan_shitou);
					playLose();
					android.util.Log.e(TAG_STRING, "user lose");
				}else {
					chuquanPhoneImg.setImageResource(R.drawable.final_chuquan_jiandao);
					android.util.Log.e(TAG_STRING, "user draw ");
					playDraw();
				}
				break;
			case R.id.finalplaygameact_chuquan_shitou_framelayout:
				if (useXianzhiCard&&!xianzhinum.equals("0")) {
				}else {
					choice=GetChoiceUtil.getChoice(winProbs, drawProbs, loseProbs, 2);
				}
				result=getResult(2, choice);
				chuquanUserImg.setImageResource(R.drawable.final_shitou);
				if (result.equals(RESULT_WIN_STRING)) {
					chuquanPhoneImg.setImageResource(R.drawable.final_chuquan_jiandao);
					playWin();
					android.util.Log.e(TAG_STRING, "user win");
				}else if (result.equals(RESULT_LOSE_STRING)) {
					chuquanPhoneImg.setImageResource(R.drawable.final_chuquan_bu);
					playLose();
					android.util.Log.e(TAG_STRING, "user lose");
				}else {
					chuquanPhoneImg.setImageResource(R.drawable.final_chuquan_shitou);
					android.util.Log.e(TAG_STRING, "user draw");
					playDraw();
				}
				break;
			case R.id.finalplaygameact_chuquan_bu_framelayout:
				if (useXianzhiCard&&!xianzhinum.equals("0")) {
				}else {
					choice=GetChoiceUtil.getChoice(winProbs, drawProbs, loseProbs, 3);
				}
				result=getResult(3, choice);
				chuquanUserImg.setImageResource(R.drawable.final_bu);
				if (result.equals(RESULT_WIN_STRING)) {
					chuquanPhoneImg.setImageResource(R.drawable.final_chuquan_shitou);
					playWin();
					android.util.Log.e(TAG_STRING, "user win");
				}else if (result.equals(RESULT_LOSE_STRING)) {
					chuquanPhoneImg.setImageResource(R.drawable.final_chuquan_jiandao);
					playLose();
					android.util.Log.e(TAG_STRING, "user lose");
				}else {
					chuquanPhoneImg.setImageResource(R.drawable.final_chuquan_bu);
					android.util.Log.e(TAG_STRING, "user draw");
					playDraw();
				}
				break;
			}
			// After any pick: stop the timer, bring back start, hide the buttons, animate the
			// hands and post the result. The phone hand slides in here only when the card has not
			// already shown it.
			isRun=false;
			startFrameLayout.setVisibility(View.VISIBLE);
			chuquanLinearLayout.setVisibility(View.GONE);
			if (useXianzhiCard&&!xianzhinum.equals("0")) {
			}else {
				setPhoneImgVisible();
			}
			setUserImgVisible();
			//将结果提交到服务器上面
			new GameResultThread(result).start();
		}
	}
	
	/**
	 * Posts the session id and key from MyMsg with this user's id, and hands the raw reply to the
	 * handler as GETQINMI.
	 */
	class GetQinmiThread extends Thread{
		@Override
		public void run() {
			super.run();
			JSONObject jObject=new JSONObject();
			try {
				jObject.put("u", MyMsg.getInstance().getId());
				jObject.put("k", MyMsg.getInstance().getKey());
				jObject.put("uid", user.getId());
				String retString=HttpUtil.execute("https://data.service.example/api/get_user_to_user_intimacy", jObject.toString(), null, 0, 0);
				handler.sendMessage(handler.obtainMessage(GETQINMI, retString));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends the same credentials without uid; the reply fills the card and bean counts through
	 * USERINFO.
	 */
	class GetPlayerInfoThread extends Thread{
		@Override
		public void run() {
			super.run();
			JSONObject jObject=new JSONObject();
			try {
				jObject.put("u", MyMsg.getInstance().getId());
				jObject.put("k", MyMsg.getInstance().getKey());
				String retString=HttpUtil.execute("https://data.service.example/api/get_player_gameinfo", jObject.toString(), null, 0, 0);
				handler.sendMessage(handler.obtainMessage(USERINFO, retString));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Posts one round's outcome. The card field is added when canUseXianzhiCard is false at the
	 * moment run executes, and the reply returns as GAMERESULT.
	 */
	class GameResultThread extends Thread{
		private String result;
		
		public GameResultThread(String result) {
			this.result=result;
		}
		
		@Override
		public void run() {
			super.run();
			JSONObject jObject=new JSONObject();
			try {
				jObject.put("u", MyMsg.getInstance().getId());
				jObject.put("k", MyMsg.getInstance().getKey());
				jObject.put("uid", user.getId());
				jObject.put("result", result);
				if (!canUseXianzhiCard) {
					jObject.put("card", "card1");
				}
				String retString=HttpUtil.execute("https://data.service.example/api/game_results", jObject.toString(), null, 0, 0);
				handler.sendMessage(handler.obtainMessage(GAMERESULT, retString));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	class MenuClickListener implements OnClickListener{
		
		@Override
		public void onClick(View v) {
			// Any menu tap stops the waiting timer.
			isRun=false;
			switch (v.getId()) {
			case R.id.finalplaygameact_card_framelayout:
				String xianzhinum=(String) xianzhiCardNum.getText();
				int xianzhiNum=0;
				try {
					xianzhiNum= Integer.valueOf(xianzhinum);
					android.util.Log.e(TAG_STRING, xianzhinum+"----"+xianzhiNum);
				} catch (Exception e) {
				}
				// With at least one card and the card unused this round, a random phone hand is
				// shown and stored in choice (0 gives bu as 3, 1 gives jiandao as 1, 2 gives
				// shitou as 2) and the user image is cleared. The card is marked used afterwards
				// either way, so a second tap only shows a notice. A count of zero or unparsable
				// text opens the card prompt instead.
				if (xianzhiNum>0) {
					if (canUseXianzhiCard) {
						int phoneHand=random.nextInt(3);
						switch (phoneHand) {
						case 0:
							chuquanPhoneImg.setImageResource(R.drawable.final_chuquan_bu);
							chuquanUserImg.setImageDrawable(null);
							choice=3;
							break;
						case 1:
							chuquanPhoneImg.setImageResource(R.drawable.final_chuquan_jiandao);
							chuquanUserImg.setImageDrawable(null);
							choice=1;
							break;
						case 2:
							chuquanPhoneImg.setImageResource(R.drawable.final_chuquan_shitou);
							chuquanUserImg.setImageDrawable(null);
							choice=2;
							break;
						}
						setPhoneImgVisible();
					}else {
						Toast.makeText(FinalPlayGameAct.this, "已经使用过了", Toast.LENGTH_SHORT).show();
					}
					chuquanjieguoFrameLayout.setVisibility(View.VISIBLE);
					setCanUseXianzhiCard(false);
				}else {
					showBuyDialog(1);
				}
				break;
			case R.id.finalplaygameact_gift_framelayout:
				// The gift, album and talk screens pause the shared player first; onRestart
				// resumes it when the player returns.
				mediaPlayer.pause();
				Intent intent=new Intent(FinalPlayGameAct.this, GiftListAct.class);
				intent.putExtra("uid", user.getId());
				startActivity(intent);
				break;
			case R.id.finalplaygameact_xiangce_framelayout:
				Log.e(TAG_STRING, xiangceImageView.getBackground().getConstantState()+"-----"+getResources().getDrawable(R.drawable.zuopin_jiesuo).getConstantState());
				// The album opens only when its icon shows the unlocked drawable, which setQinmiTv
				// sets at intimacy 1000 or more.
				if (xiangceImageView.getBackground().getConstantState().equals(getResources().getDrawable(R.drawable.zuopin_jiesuo).getConstantState())) {
					mediaPlayer.pause();
					Bundle bundle=new Bundle();
					bundle.putSerializable("user", user);
					Intent intent2=new Intent(FinalPlayGameAct.this, MyXiangceAct.class);
					intent2.putExtras(bundle);
					startActivity(intent2);
				}else {
					Toast.makeText(FinalPlayGameAct.this, "亲密度不够，还不能查看相册！", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.finalplaygameact_talk_framelayout:
				Log.e(TAG_STRING, talkImageView.getBackground().getConstantState()+"-----"+getResources().getDrawable(R.drawable.siliao_jiesuo).getConstantState());
				// Chat opens under the same unlocked-drawable test applied to the talk icon.
				if (talkImageView.getBackground().getConstantState().equals(getResources().getDrawable(R.drawable.siliao_jiesuo).getConstantState())) {
					Log.e(TAG_STRING, "他是相等的，可以聊天");
					mediaPlayer.pause();
					Bundle bundle=new Bundle();
					bundle.putSerializable("user", user);
					Intent intent2=new Intent(FinalPlayGameAct.this, MyTalkAct.class);
					intent2.putExtras(bundle);
					startActivity(intent2);
				}else {
					Log.e(TAG_STRING, "不相等，不能聊天");
					Toast.makeText(FinalPlayGameAct.this, "亲密度不够，还不能跟我聊天！", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}
		
	/**
	 * Ticks once a second while isRun holds, sending i as the FIX_TIME arg1. Once i passes 10 it
	 * is reset to 0 on the next tick, so the values sent run 1 to 10, then 0, 1, and so on.
	 */
	class TimerThread extends Thread{
		int i=1;
	
		@Override
		public void run() {
			while (isRun) {
			
				try {
					sleep(1000);
					Log.e(TAG_STRING, " this time i is :"+i+"--"+currentThread().getName());
					if (i<=10) {
					}else {
						i=0;
					}
					handler.sendMessage(handler.obtainMessage(FIX_TIME,i,0));
					// i advances only while the activity is in the foreground, so time spent away
					// does not count toward the ten ticks.
					if (isOpen) {
						i++;
					}
				} catch (InterruptedException e) {
					Log.e(TAG_STRING, "error: InterruptedException");
				} 
			}
			Log.e(TAG_STRING, "the timerthread is stop");
		}
	}
}
