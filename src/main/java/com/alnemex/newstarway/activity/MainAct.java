/*
 * Hosts the main screen: five tabs in a fragment container, a bottom bar and a slide-out
 * SlideHolder menu that both switch tabs, red-dot indicators, and the upload of a new profile
 * picture. Every tab switch goes through showTab, which replaces the content fragment, syncs the
 * selected state of the bar and the menu, clears the dot flag that tab owns and redraws the dots.
 * The dot flags hasSys, hasAct and hasSiliao are public statics, so other classes can set them,
 * and hasXinxi is set by a "notification" broadcast. A cropped photo from onActivityResult is
 * written to a file and uploaded on a worker thread, and the reply is handled in handler.
 */
package com.alnemex.newstarway.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.constants.MyToken;
import com.alnemex.newstarway.fragment.FinalGameFragment;
import com.alnemex.newstarway.fragment.FinalXinglufrag;
import com.alnemex.newstarway.fragment.GengDuoFragment;
import com.alnemex.newstarway.fragment.JiHuiFragment;
import com.alnemex.newstarway.fragment.MingXingFragment;
import com.alnemex.newstarway.thread.MyPushService;
import com.alnemex.newstarway.ui.SlideHolder;
import com.alnemex.newstarway.utils.DialogUtil;
import com.alnemex.newstarway.utils.FileUtil;
import com.alnemex.newstarway.utils.GetHBitmapTask;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.starwayDK.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MainAct extends FragmentActivity implements View.OnClickListener {

	public static final String TAG = "MainAct";

	/**
	 * Holds the most recently created instance; it is assigned first thing in onCreate.
	 */
	public static MainAct context = null;
	/**
	 * Read by setDots. showTab clears hasSys on the first tab and hasAct on the second; hasSiliao
	 * is not cleared in this class.
	 */
	public static boolean hasSys = false;
	public static boolean hasAct = false;
	public static boolean hasSiliao = false;
	/**
	 * Height of the bottom bar in pixels; it stays 0 until the runnable posted in init runs after
	 * layout.
	 */
	public static int bottomHeight = 0;
	public static SlideHolder mSlideHolder = null;

	/**
	 * These indexes address TAGS, TITLES, tabLayouts and menuLayouts, so all four must keep the
	 * same order and hold five entries.
	 */
	private static final int TAB_XINGLU = 0;
	private static final int TAB_JIHUI = 1;
	private static final int TAB_GAME = 2;
	private static final int TAB_MINGXING = 3;
	private static final int TAB_GENGDUO = 4;

	/**
	 * Tags passed to replace; handler also uses the last one to find the GengDuoFragment.
	 */
	private static final String[] TAGS = { "FinalXinglufrag", "JiHuiFragment",
			"FinalGameFragment", "MingXingFragment", "GengDuoFragment" };
	private static final int[] TITLES = { R.string.dongtai_frag_btn,
			R.string.jihui_frag_btn, R.string.youxi_frag_btn,
			R.string.mingxing_frag_btn, R.string.gengduo_frag_btn };

	private static final int UPLOAD_HEADER = 1;

	private View[] tabLayouts = new View[5];
	private View[] menuLayouts = new View[5];
	private TextView titleTextView;
	private ImageView hassysImageView;
	private ImageView hasactImageView;
	private ImageView hassiliaoImageView;
	private ImageView hasxinxiImageView;
	private ImageView menuHeaderImageView;
	private TextView menuNameTextView;
	private ImageView helpfulImageView;

	/**
	 * Set by notificationReceiver and cleared when the menu is opened from the title bar.
	 */
	private boolean hasXinxi = false;
	/**
	 * Path of the last photo written in onActivityResult, which handler reads later; a second
	 * photo written before the first reply arrives changes which file is shown.
	 */
	private String headerPath;

	/**
	 * Any "notification" broadcast only sets hasXinxi, and the intent's contents are ignored; the
	 * receiver is registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			hasXinxi = true;
			setDots();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so MainAct.context already points to this instance while any
		// restored fragments are created.
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainact);
		MyMsg.getInstance().addActivity(this);
		startService(new Intent(this, MyPushService.class));
		init();

		IntentFilter filter = new IntentFilter("notification");
		// From Tiramisu on, the receiver is registered as not exported, so broadcasts from other
		// apps do not reach it; earlier versions take no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(notificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(notificationReceiver, filter);
		}

		// The activity always opens on the first tab, which replaces any restored fragment.
		showTab(TAB_XINGLU);
	}

	private void init() {
		mSlideHolder = (SlideHolder) findViewById(R.id.main_slideHolder);
		titleTextView = (TextView) findViewById(R.id.mainact_title_textview);
		findViewById(R.id.mainact_menu_framelayout).setOnClickListener(this);

		hasxinxiImageView = (ImageView) findViewById(R.id.mainact_hasxinxi_img);
		hassysImageView = (ImageView) findViewById(R.id.mainact_hassys_img);
		hasactImageView = (ImageView) findViewById(R.id.mainact_hasact_img);
		hassiliaoImageView = (ImageView) findViewById(R.id.mainact_hassiliao_img);

		tabLayouts[TAB_XINGLU] = findViewById(R.id.main_xinglu_layout);
		tabLayouts[TAB_JIHUI] = findViewById(R.id.main_jihui_layout);
		tabLayouts[TAB_GAME] = findViewById(R.id.main_game_layout);
		tabLayouts[TAB_MINGXING] = findViewById(R.id.main_mingxing_layout);
		tabLayouts[TAB_GENGDUO] = findViewById(R.id.main_gengduo_layout);

		menuLayouts[TAB_XINGLU] = findViewById(R.id.mainact_menu_xinglulinearlayout);
		menuLayouts[TAB_JIHUI] = findViewById(R.id.mainact_menu_jihuilinearlayout);
		menuLayouts[TAB_GAME] = findViewById(R.id.mainact_menu_youxilinearlayout);
		menuLayouts[TAB_MINGXING] = findViewById(R.id.mainact_menu_mingxingliearlayout);
		menuLayouts[TAB_GENGDUO] = findViewById(R.id.mainact_menu_gengduoliearlayout);

		// Both arrays were filled above, and this loop relies on every one of those layout ids
		// resolving to a view.
		for (int i = 0; i < tabLayouts.length; i++) {
			tabLayouts[i].setOnClickListener(this);
			menuLayouts[i].setOnClickListener(this);
		}

		findViewById(R.id.mainact_menu_name_layout).setOnClickListener(this);
		menuHeaderImageView = (ImageView) findViewById(R.id.mainact_menu_headerimg);
		menuNameTextView = (TextView) findViewById(R.id.mainact_menu_name_tv);
		GetHBitmapTask task = new GetHBitmapTask(menuHeaderImageView);
		task.execute(MyMsg.getInstance().getHeader());

		helpfulImageView = (ImageView) findViewById(R.id.main_dongtai_helpful_img);
		helpfulImageView.setOnClickListener(this);

		final View bottomLayout = findViewById(R.id.mainact_bottom);
		// The runnable runs after the view has been laid out, when getHeight returns the real
		// height.
		bottomLayout.post(new Runnable() {
			@Override
			public void run() {
				bottomHeight = bottomLayout.getHeight();
			}
		});
	}

	/**
	 * Any index other than 1 to 4 falls to the default branch and yields the first tab's fragment.
	 */
	private Fragment newFragment(int index) {
		switch (index) {
		case TAB_JIHUI:
			return new JiHuiFragment();
		case TAB_GAME:
			return new FinalGameFragment();
		case TAB_MINGXING:
			return new MingXingFragment();
		case TAB_GENGDUO:
			return new GengDuoFragment();
		default:
			return new FinalXinglufrag();
		}
	}

	private void showTab(int index) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// replace discards the current fragment, so each switch creates a fresh fragment whose
		// state starts over.
		ft.replace(R.id.main_contents, newFragment(index), TAGS[index]);
		for (int i = 0; i < TAGS.length; i++) {
			tabLayouts[i].setSelected(i == index);
			menuLayouts[i].setSelected(i == index);
		}
		ft.commit();
		// Running the commit immediately means findFragmentByTag finds the new fragment straight
		// away.
		fm.executePendingTransactions();

		titleTextView.setText(TITLES[index]);
		if (index == TAB_XINGLU) {
			hasSys = false;
		} else if (index == TAB_JIHUI) {
			hasAct = false;
		}
		// The hint image appears only on the first tab, and only while MyToken still reports a
		// first entry for TAG; tapping the image clears that flag.
		if (index == TAB_XINGLU && MyToken.getFirstEntry(this, TAG)) {
			helpfulImageView.setVisibility(View.VISIBLE);
		} else {
			helpfulImageView.setVisibility(View.GONE);
		}
		setDots();
	}

	/**
	 * Works like showTab but also closes the slide menu if it is open.
	 */
	private void showTabFromMenu(int index) {
		showTab(index);
		if (mSlideHolder.isOpened()) {
			mSlideHolder.toggle();
		}
	}

	private void setDots() {
		hassysImageView.setVisibility(hasSys ? View.VISIBLE : View.GONE);
		hasactImageView.setVisibility(hasAct ? View.VISIBLE : View.GONE);
		hassiliaoImageView.setVisibility(hasSiliao ? View.VISIBLE : View.GONE);
		// The menu-button dot shows when any of the four flags is set; for example, with only
		// hasSiliao true, both the siliao dot and the menu dot are visible.
		if (hasXinxi || hasSys || hasAct || hasSiliao) {
			hasxinxiImageView.setVisibility(View.VISIBLE);
		} else {
			hasxinxiImageView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mainact_menu_framelayout:
			// Opening the menu counts as having seen the notification, so hasXinxi is cleared and
			// the name is re-read before the menu opens.
			hasXinxi = false;
			setDots();
			menuNameTextView.setText(MyMsg.getInstance().getName());
			mSlideHolder.toggle();
			break;
		case R.id.main_dongtai_helpful_img:
			helpfulImageView.setVisibility(View.GONE);
			MyToken.setIsFirstFalse(this, TAG);
			break;
		case R.id.main_xinglu_layout:
			showTab(TAB_XINGLU);
			break;
		case R.id.main_jihui_layout:
			showTab(TAB_JIHUI);
			break;
		case R.id.main_game_layout:
			showTab(TAB_GAME);
			break;
		case R.id.main_mingxing_layout:
			showTab(TAB_MINGXING);
			break;
		case R.id.main_gengduo_layout:
			showTab(TAB_GENGDUO);
			break;
		case R.id.mainact_menu_xinglulinearlayout:
			showTabFromMenu(TAB_XINGLU);
			break;
		case R.id.mainact_menu_jihuilinearlayout:
			showTabFromMenu(TAB_JIHUI);
			break;
		case R.id.mainact_menu_youxilinearlayout:
			showTabFromMenu(TAB_GAME);
			break;
		case R.id.mainact_menu_mingxingliearlayout:
			showTabFromMenu(TAB_MINGXING);
			break;
		// The menu's last entry and the name row both open the last tab.
		case R.id.mainact_menu_gengduoliearlayout:
		case R.id.mainact_menu_name_layout:
			showTabFromMenu(TAB_GENGDUO);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are dropped before requestCode is checked.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case DialogUtil.CAMERA_WITH_DATA:
			// A camera result leads to a crop, whose result comes back as PHOTO_PICKED_WITH_DATA
			// with the bitmap in the "data" extra.
			DialogUtil.doCropPhoto(DialogUtil.mCurrentPhotoFile, this);
			break;
		case DialogUtil.PHOTO_PICKED_WITH_DATA:
			if (data == null) {
				break;
			}
			Bitmap photo = data.getParcelableExtra("data");
			if (photo == null) {
				break;
			}
			File f = null;
			try {
				// Writes the bitmap's bytes to a file; on IOException f stays null and the upload
				// is skipped.
				f = DialogUtil.write(DialogUtil.Bitmap2Bytes(photo));
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (f == null) {
				break;
			}
			headerPath = f.toString();
			// Copied into final locals for the worker thread; fsize is the written file's length
			// in bytes.
			final String path = headerPath;
			final int width = photo.getWidth();
			final int height = photo.getHeight();
			final long fsize = f.length();
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						JSONObject obj = new JSONObject();
						obj.put("k", MyMsg.getInstance().getKey());
						obj.put("u", MyMsg.getInstance().getId());
						obj.put("fwidth", width + "");
						obj.put("fheight", height + "");
						obj.put("fsize", fsize + "");
						obj.put("ftype", "photo");
						obj.put("candel", "0");
						obj.put("upend", "1");
						obj.put("ext", "jpg");
						// Uploads the file at path together with its metadata; the reply, which
						// may be null, reaches handler as UPLOAD_HEADER.
						String result = HttpUtil.execute("https://api.example/xl/file_upload", obj.toString(), path, 0, 0);
						handler.sendMessage(handler.obtainMessage(UPLOAD_HEADER, result));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).start();
			break;
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_HEADER:
				if (msg.obj == null) {
					Toast.makeText(MainAct.this, "网络连接出错", Toast.LENGTH_SHORT).show();
					break;
				}
				String c = "";
				String m = "";
				String fid = "";
				try {
					JSONObject obj = new JSONObject(msg.obj.toString());
					if (HttpUtil.getReturnValue(obj.toString(), "c") != null) {
						c = obj.getString("c");
					}
					if (HttpUtil.getReturnValue(obj.toString(), "m") != null) {
						m = obj.getString("m");
					}
					if (HttpUtil.getReturnValue(obj.toString(), "fid") != null) {
						fid = obj.getString("fid");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// If parsing failed, c is still "" and the upload counts as failed; "1002" is
				// dropped silently and any other code shows m.
				if (c.equals("1")) {
					// On success the returned fid becomes the stored header. It is sent to the
					// profile-edit service on another thread whose reply is not awaited, and it is
					// saved with FileUtil.saveMyMsg.
					MyMsg.getInstance().setHeader(fid);
					final String header = fid;
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								JSONObject obj = new JSONObject();
								obj.put("u", MyMsg.getInstance().getId());
								obj.put("k", MyMsg.getInstance().getKey());
								obj.put("uid", MyMsg.getInstance().getId());
								obj.put("header", header);
								HttpUtil.execute("https://data.example/app/user_b_edit02", obj.toString(), null, 0, 0);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}).start();
					FileUtil.saveMyMsg(MainAct.this);
					// The menu and GengDuoFragment show the local file at headerPath instead of
					// downloading fid; the fragment is updated only when it is currently added.
					GengDuoFragment gengDuoFragment = (GengDuoFragment) getSupportFragmentManager().findFragmentByTag(TAGS[TAB_GENGDUO]);
					if (gengDuoFragment != null) {
						gengDuoFragment.setHeader(headerPath);
					}
					menuHeaderImageView.setImageBitmap(BitmapFactory.decodeFile(headerPath));
					Toast.makeText(MainAct.this, "头像上传成功", Toast.LENGTH_SHORT).show();
				} else if (!c.equals("1002")) {
					Toast.makeText(MainAct.this, m + "", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Back first closes an open slide menu, and only a second press leaves the activity.
		if (mSlideHolder != null && mSlideHolder.isOpened()) {
			mSlideHolder.toggle();
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The name and dots are refreshed on every resume, since both may change while another
		// screen is in front.
		menuNameTextView.setText(MyMsg.getInstance().getName());
		setDots();
		// Analytics session tracking; this call must stay paired with the one in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(notificationReceiver);
	}
}
