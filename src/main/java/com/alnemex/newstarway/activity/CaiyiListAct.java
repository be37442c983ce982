/*
 * Shows a grid of another user's works. A background thread posts the list request, and the
 * handler parses the JSON reply into zuoPins and refreshes the adapter. The adapter builds and
 * caches one cell per position. Tapping a thumbnail either opens the already unpacked work or
 * downloads and unpacks its zip, with progress and completion reported back through the same
 * handler. Tapping a lock overlay posts an unlock request and reloads the list on success. The
 * handler runs on the main thread, so zuoPins and the view cache are only changed there.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnemex.newstarway.constants.Constants;
import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.entity.User;
import com.alnemex.newstarway.entity.ZuoPin;
import com.alnemex.newstarway.ui.DownloadWindow;
import com.alnemex.newstarway.utils.GetHBitmapTask;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.newstarway.utils.MyDownloadZipTask;
import com.alnemex.starwayDK.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户作品列表
 * 
 */
public class CaiyiListAct extends Activity implements View.OnClickListener {
	public static final String TAG_STRING = "CaiyiListAct";
	private FrameLayout backLayout;
	private TextView titleView;
	private GridView gridView;
	private MyAdapter adapter;
	/**
	 * Filled only by the handler on a successful list reply; its size is what getCount reports.
	 */
	private List<ZuoPin> zuoPins = new ArrayList<ZuoPin>();
	private User user;
	/**
	 * Scratch reference reused while parsing; each parsed item gets a fresh instance before it is
	 * added.
	 */
	private ZuoPin zuoPin;
	/**
	 * Id of the user whose works are listed; sent as uid in both the list and the unlock requests.
	 */
	private String uidString;
	/**
	 * Replaced on every showDownloadWindow call; the handler updates or dismisses whichever window
	 * is current.
	 */
	private DownloadWindow downloadWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.caiyilist);
		// The starting intent must carry a User under the key user.
		Bundle bundle = getIntent().getExtras();
		user = (User) bundle.get("user");
		uidString = user.getId();
		if (uidString == null) {
			finish();
		}
		init();
	}

	private void init() {
		// The request starts before the views exist, but its reply is handled on the main thread
		// only after onCreate returns, so adapter is set by then.
		new getCaiyiListThread("0").start();
		backLayout = (FrameLayout) findViewById(R.id.caiyilist_backlayout);
		backLayout.setOnClickListener(this);
		backLayout.setVisibility(View.GONE);
		titleView = (TextView) findViewById(R.id.caiyilist_titletv);
		// The title is the user's name followed by the suffix for "works".
		titleView.setText(user.getName() + "的作品");
		gridView = (GridView) findViewById(R.id.caiyilist_gridview);
		adapter = new MyAdapter();
		gridView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.caiyilist_backlayout:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Keeps its own position-keyed cache of inflated cells in views instead of reusing
	 * convertView.
	 */
	class MyAdapter extends BaseAdapter {
		/**
		 * Created lazily on the first getView; a single thread means thumbnails load one at a time
		 * in request order.
		 */
		ExecutorService pool;

		public MyAdapter() {
			views = new HashMap<Integer, View>();
		}

		@Override
		public int getCount() {
			return zuoPins.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (pool == null) {
				pool = Executors.newSingleThreadExecutor();
			}
			// keep cached item views only within 10 positions of the current one
			for (int i = 0; i < position - 10; i++) {
				views.remove(i);
			}
			for (int i = position + 10; i < zuoPins.size(); i++) {
				views.remove(i);
			}
			View view;
			// A cached cell is returned as is, so its title, lock state and listeners reflect the
			// data at the time it was built until its entry is removed.
			if (views.get(position) == null) {
				view = LayoutInflater.from(CaiyiListAct.this).inflate(
						R.layout.caiyiitem, null);
				TextView tv = (TextView) view.findViewById(R.id.caiyiitem_tv);
				tv.setText(zuoPins.get(position).getTitle());
				ImageView img = (ImageView) view
						.findViewById(R.id.caiyiitem_img);
				// Thumbnail side is 180/640 of the device width with integer division; on a
				// 720-pixel-wide screen that is 129600 / 640 = 202 pixels.
				img.setLayoutParams(new FrameLayout.LayoutParams(DeviceInfo.getInstance(
						CaiyiListAct.this).getDeviceWidth() * 180 / 640,
						DeviceInfo.getInstance(CaiyiListAct.this)
								.getDeviceWidth() * 180 / 640, 1));
				GetHBitmapTask task = new GetHBitmapTask(img);
				// Runs on pool rather than the default executor, with the item's photo value as
				// the task argument.
				task.executeOnExecutor(pool, zuoPins.get(position).getPhoto());

				final ImageView lockimg = (ImageView) view
						.findViewById(R.id.caiyiitem_img_lock);
				lockimg.setLayoutParams(new FrameLayout.LayoutParams(DeviceInfo
						.getInstance(CaiyiListAct.this).getDeviceWidth() * 180
						/ 640, DeviceInfo.getInstance(CaiyiListAct.this)
						.getDeviceWidth() * 180 / 640, 1));
				lockimg.setBackgroundColor(0xff808080);
				lockimg.setVisibility(View.GONE);

				// State 0 marks a locked work: the overlay is shown, with one icon for type 0 and
				// another for any other type. equals is called on state and type, so both must
				// have been set by parsing.
				if (zuoPins.get(position).getState().equals("0")) {
					lockimg.setVisibility(View.VISIBLE);
					if (zuoPins.get(position).getType().equals("0")) {
						lockimg.setImageResource(R.drawable.suo);
					} else {
						lockimg.setImageResource(R.drawable.suo_shipin);
					}
				} else {
					lockimg.setVisibility(View.GONE);
				}
				img.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Consuming every non-UP event keeps the gesture routed to this listener
						// so the UP arrives; only UP triggers the action.
						if (event.getAction() != MotionEvent.ACTION_UP) {
							return true;
						}
						// A fid that does not resolve inside ZIPFILE_DIR makes the tap do nothing.
						if (!isInZipDir(zuoPins.get(position).getFid())) {
							return false;
						}
						if (zuoPins.get(position).getFid() != null) {
							// Kept in activity fields because the UNZIP_COMPLETE message carries
							// no item, so the viewer opened after unpacking is the one for the
							// most recently tapped item.
							tempFidString = Constants.ZIPFILE_DIR
									+ zuoPins.get(position).getFid() + "/";
						}
						if (zuoPins.get(position).getType() != null) {
							tempTypeString = zuoPins.get(position).getType();
						}

						// An existing path named by the fid counts as already unpacked; type 0
						// opens the picture viewer, any other type the video viewer.
						if (hasFile(zuoPins.get(position).getFid())) {
							if (zuoPins.get(position).getType().equals("0")) {
								Intent intent = new Intent(CaiyiListAct.this,
										ShowZuopinPicTureAct.class);
								intent.putExtra("filename", tempFidString);
								startActivity(intent);
							} else {
								Intent intent = new Intent(CaiyiListAct.this,
										ShowZuopinVideoAct.class);
								intent.putExtra("video", tempFidString);
								startActivity(intent);
							}
						} else {
							// Otherwise the zip is saved as fid.zip in the same directory. The
							// shared cancel flag is cleared so an earlier back press does not
							// carry over, and the progress window is shown.
							MyDownloadZipTask task = new MyDownloadZipTask(
									Constants.ZIPFILE_DIR
											+ zuoPins.get(position).getFid()
											+ ".zip", handler);
							Log.e(TAG_STRING,
									"fid:" + zuoPins.get(position).getFid());
							MyDownloadZipTask.cancledownload = false;
							task.execute(zuoPins.get(position).getFid());
							showDownloadWindow();
						}
						// Returning false on UP leaves the event to the ImageView's own handling
						// as well.
						return false;
					}
				});

				lockimg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The request runs off the main thread; its reply is sent as message 2
						// with the tapped position in arg1.
						Thread thread = new Thread(new Runnable() {

							@Override
							public void run() {
								Log.e(TAG_STRING, "unlock the fid");
								JSONObject object = new JSONObject();

								try {
									object.put("u", MyMsg.getInstance().getId());
									object.put("k", MyMsg.getInstance()
											.getKey());
									object.put("uid", uidString);
									// guwid is the id of the work at this position.
									object.put("guwid", zuoPins.get(position)
											.getId());
									String result = HttpUtil.execute(
											"https://data.works-service.example/xl/unlock_work",
											object.toString(), null, 0, 0);
									handler.sendMessage(handler.obtainMessage(
											2, position, 0, result));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						thread.start();
					}
				});
				views.put(position, view);
			} else {
				view = views.get(position);
			}
			return view;
		}
	}

	/**
	 * Only the existence of the unpacked path for the fid is tested.
	 */
	private boolean hasFile(String fid) {
		File file = new File(Constants.ZIPFILE_DIR + fid + "/");
		return file.exists();
	}

	/**
	 * Both paths are canonicalised, resolving .. segments, and the target must start with the base
	 * plus a separator. A fid of ../x resolves beside the base and is rejected, and the trailing
	 * separator stops a sibling named like the base plus extra characters from matching. Any
	 * IOException counts as outside.
	 */
	private boolean isInZipDir(String fid) {
		try {
			String base = new File(Constants.ZIPFILE_DIR).getCanonicalPath();
			String target = new File(Constants.ZIPFILE_DIR + fid)
					.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Main-thread dispatcher for list replies (1), unlock replies (2) and the download task's
	 * status codes.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					String data = msg.obj.toString();
					Log.e(TAG_STRING, "caiyilist data:" + data);
					try {
						// c defaults to empty, so a reply without c is treated as failure and the
						// list is left as it was.
						String codestr = "";
						JSONObject object = new JSONObject(data);
						if (HttpUtil.getReturnValue(object.toString(),
								new String[] { "c" }) != null) {
							codestr = object.getString("c");
						}
						if (HttpUtil.getReturnValue(object.toString(),
								new String[] { "m" }) != null) {
							object.getString("m");
						}
						if (codestr.equals("1")) {
							// A successful reply replaces the whole list rather than appending to
							// it.
							if (zuoPins != null) {
								zuoPins.clear();
							}
							if (HttpUtil.getReturnValue(object.toString(),
									new String[] { "d" }) != null) {
								JSONArray array = object.getJSONArray("d");
								for (int i = 0; i < array.length(); i++) {
									JSONObject jsonObject = array
											.optJSONObject(i);
									zuoPin = new ZuoPin();
									// Each field is copied only when its key is present, so
									// missing keys leave that ZuoPin field unset.
									if (HttpUtil.getReturnValue(
											jsonObject.toString(),
											new String[] { "index" }) != null) {
										zuoPin.setIndex(jsonObject
												.getString("index"));
									}
									if (HttpUtil.getReturnValue(
											jsonObject.toString(),
											new String[] { "id" }) != null) {
										zuoPin.setId(jsonObject
												.getString("id"));
									}
									if (HttpUtil.getReturnValue(
											jsonObject.toString(),
											new String[] { "uid" }) != null) {
										zuoPin.setUid(jsonObject
												.getString("uid"));
									}
									if (HttpUtil.getReturnValue(
											jsonObject.toString(),
											new String[] { "title" }) != null) {
										zuoPin.setTitle(jsonObject
												.getString("title"));
									}
									if (HttpUtil.getReturnValue(
											jsonObject.toString(),
											new String[] { "photo" }) != null) {
										zuoPin.setPhoto(jsonObject
												.getString("photo"));
									}
									if (HttpUtil.getReturnValue(
											jsonObject.toString(),
											new String[] { "type" }) != null) {
										zuoPin.setType(jsonObject
												.getString("type"));
									}
									if (HttpUtil.getReturnValue(
											jsonObject.toString(),
											new String[] { "fid" }) != null) {
										zuoPin.setFid(jsonObject
												.getString("fid"));
									}
									if (HttpUtil.getReturnValue(
											jsonObject.toString(),
											new String[] { "state" }) != null) {
										zuoPin.setState(jsonObject
												.getString("state"));
									}
									zuoPins.add(zuoPin);
								}
								Log.e(TAG_STRING,
										"get the zuopins size:"
												+ zuoPins.size());
								// The grid is only refreshed when d is present.
								adapter.notifyDataSetChanged();
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				break;
			case 2:
				String codestr = "";
				String msgstr = "";
				if (msg.obj != null) {
					String unlock = msg.obj.toString();
					try {
						JSONObject object = new JSONObject(unlock);
						if (HttpUtil.getReturnValue(object.toString(),
								new String[] { "c" }) != null) {
							codestr = object.getString("c");
						}
						if (HttpUtil.getReturnValue(object.toString(),
								new String[] { "m" }) != null) {
							msgstr = object.getString("m");
						}
						// On success the cached cell for the unlocked position is dropped so
						// getView rebuilds it, and the list is requested again so the new state
						// reaches that cell.
						if (codestr.equals("1")) {
							int position = msg.arg1;
							views.remove(position);
							Toast.makeText(CaiyiListAct.this, msgstr, Toast.LENGTH_SHORT).show();
							new getCaiyiListThread("0").start();
						} else if (!codestr.equals("1002")) {
							Toast.makeText(CaiyiListAct.this, msgstr, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			// The progress window stays open here; it is only closed on unzip completion or on
			// failure.
			case MyDownloadZipTask.DOWNLOAD_SUCCESSFUL:
				Toast.makeText(CaiyiListAct.this, "下载完成,正在解压", Toast.LENGTH_SHORT)
						.show();
				break;

			case MyDownloadZipTask.UNZIP_COMPLETE:
				if (downloadWindow != null && downloadWindow.isShowing()) {
					downloadWindow.dismiss();
				}
				Toast.makeText(CaiyiListAct.this, "解压完成", Toast.LENGTH_SHORT)
						.show();
				// Uses the type and path saved at the tap; a type other than 0 or 1 opens nothing.
				if (tempTypeString.equals("0")) {
					Intent intent = new Intent(CaiyiListAct.this,
							ShowZuopinPicTureAct.class);
					intent.putExtra("filename", tempFidString);
					startActivity(intent);
				} else if (tempTypeString.equals("1")) {
					Intent intent = new Intent(CaiyiListAct.this,
							ShowZuopinVideoAct.class);
					intent.putExtra("video", tempFidString);
					startActivity(intent);
				}
				break;
			case MyDownloadZipTask.DOWNLOAD_FAILD:
				if (downloadWindow != null && downloadWindow.isShowing()) {
					downloadWindow.dismiss();
				}
				Toast.makeText(CaiyiListAct.this, "获取文件失败，请重试", Toast.LENGTH_SHORT)
						.show();
				break;
			case MyDownloadZipTask.DOWN_ISDONG:
				// Both message arguments are forwarded unchanged to the current window.
				downloadWindow.updateProgress(msg.arg1, msg.arg2);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Posts one list request for uidString's works with the given index, order 1 and count 30, and
	 * sends the raw reply string to the handler as message 1.
	 */
	class getCaiyiListThread extends Thread {
		private String index;

		public getCaiyiListThread(String indexString) {
			index = indexString;
		}

		@Override
		public void run() {
			super.run();
			JSONObject object = new JSONObject();
			try {
				object.put("u", MyMsg.getInstance().getId());
				object.put("k", MyMsg.getInstance().getKey());
				object.put("uid", uidString);
				object.put("index", index);
				object.put("order", "1");
				object.put("count", "30");
				String result = HttpUtil.execute(
						"https://data.works-service.example/xl/get_gameuser_works_list", object.toString(),
						null, 0, 0);
				// The reply goes through the handler so parsing and list changes happen on the
				// main thread.
				handler.sendMessage(handler.obtainMessage(1, result));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page name here pairs with the onPageEnd call in onPause.
		MobclickAgent.onPageStart("pagecaiyiview");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("pagecaiyiview");
		MobclickAgent.onPause(this);
	}

	/**
	 * A new window is created on each call and centred over the root layout, so downloadWindow
	 * always refers to the latest one.
	 */
	public void showDownloadWindow() {
		downloadWindow = new DownloadWindow(this);
		downloadWindow.showAtLocation((View) findViewById(R.id.caiyilist_all),
				Gravity.CENTER, 0, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Sets the static flag that the tap handler clears before each new download; the key
			// event still goes on to the default handling.
			MyDownloadZipTask.cancledownload = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Cell cache keyed by position, created in the adapter constructor and trimmed in getView.
	 */
	Map<Integer, View> views;
	/**
	 * Path and type of the last tapped item, read when unpacking completes.
	 */
	private String tempFidString = "";
	private String tempTypeString = "";
}
