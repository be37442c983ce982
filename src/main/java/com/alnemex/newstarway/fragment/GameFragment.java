/*
 * Shows a horizontally scrolling, endless gallery of users on a game screen, filled first from a
 * cached JSON file and then from a network request whose successful reply replaces that cache.
 * onActivityCreated creates the DAO and then calls init, which reads the cache and starts a worker
 * thread; the worker's reply comes back through the handler, which parses users into the shared
 * users list and rebuilds the adapter only while the fragment is resumed. Selecting an item sets
 * selectUser, which the background tap, the play button and the unzip-complete message all read.
 * Playing either opens the game for an already unpacked file or downloads its zip, with progress
 * reported back through the same handler.
 */
package com.alnemex.newstarway.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.alnemex.newstarway.activity.DangAnAct;
import com.alnemex.newstarway.activity.MainAct;
import com.alnemex.newstarway.activity.PlayListAct;
import com.alnemex.newstarway.activity.FinalPlayGameAct;
import com.alnemex.newstarway.constants.Constants;
import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.dao.UserEntityDao;
import com.alnemex.newstarway.entity.User;
import com.alnemex.newstarway.manager.ImgManager;
import com.alnemex.newstarway.sql.UserSqliteDBmanagerUtil;
import com.alnemex.newstarway.ui.DownloadWindow;
import com.alnemex.newstarway.utils.FileUtil;
import com.alnemex.newstarway.utils.GetBitmapTask;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameFragment extends Fragment implements ViewSwitcher.ViewFactory, AdapterView.OnItemSelectedListener,
		View.OnTouchListener, AdapterView.OnItemClickListener ,View.OnClickListener{
	/**
	 * Log tag used by every Log call in this class.
	 */
	public static final String TAG_STRING = "GameFragment";

	/**
	 * Set in onActivityCreated before init runs, because readFile saves each cached user through
	 * it.
	 */
	private UserEntityDao dao;
	private ImageView backImgView;
	private Gallery gallery;

	private ImageAdapter imgaAdapter;
	/**
	 * Scratch slot for the user being built by the most recent parse loop; each loop iteration
	 * replaces it.
	 */
	private User user; // 从网络返回或本地文件中解析
	/**
	 * Backing list shared by the gallery adapter, selection, clicks and the handler; gallery
	 * positions map into it modulo its size.
	 */
	private List<User> users = new ArrayList<User>();
	/**
	 * Static so the static showPopupWindow can anchor to the most recently inflated layout.
	 */
	private static View view;
	private int screenHeight = DeviceInfo.getInstance(MainAct.context)
			.getDeviceHeight();
	private int screenWidth = DeviceInfo.getInstance(MainAct.context)
			.getDeviceWidth();
	/**
	 * Name of the local file holding the last successful server reply, written by the handler and
	 * read by readFile.
	 */
	private String filenameString = "GameFragment";
	/**
	 * Holds the gfile value of the last cached user readFile parsed that had one.
	 */
	String gfileString;
	static PopupWindow popupWindow;
	private ImageView playlastlistImageView;
	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates; views are looked up later in init, after the DAO exists.
		view = inflater.inflate(R.layout.gamefragment, null);
		
		return view;
	}

	/**
	 * Wires listeners, sizes the gallery, shows cached users, then refreshes from the network when
	 * connected.
	 */
	private void init() {
		playlastlistImageView = (ImageView) view.findViewById(R.id.gamefragment_playlastlist_img);
		playlastlistImageView.setOnClickListener(this);
		playLayout=(FrameLayout) view.findViewById(R.id.gamefragment_play_layout);
		playLayout.setOnClickListener(this);
		backImgView = (ImageView) view.findViewById(R.id.gamefrag_imgswitcher_img);
		gallery=(Gallery) view.findViewById(R.id.gamefrag_gallery);
		// Weight 80 with WRAP_CONTENT height, plus a bottom margin equal to MainAct.bottomHeight
		// so the gallery sits above that bottom area.
		LinearLayout.LayoutParams lParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT,80);
		lParams.setMargins(0, 0, 0, MainAct.bottomHeight);
		gallery.setLayoutParams(lParams);
		gallery.setSpacing(2);
		gallery.setOnItemClickListener(this);
		Log.e(TAG_STRING, ">>>>gallery>>>>>"+screenWidth/3);
		Log.e(TAG_STRING, screenWidth+">>>>imgswitcher>>>>>"+(screenHeight-screenWidth/3));
	
		backImgView.setOnTouchListener(this);
		gallery.setOnItemSelectedListener(this);
		// Cached users are shown first so the gallery has content before the network reply
		// arrives.
		readFile();
		if (FileUtil.isNetworkConnected(MainAct.context)) {
			// The list is emptied before the request starts so the handler's appends do not add to
			// the cached entries.
			if (users != null){
				users.clear();
			}else{
				users = new ArrayList<User>();
			}
			new Thread(r_getusers).start();
			
		}
	}
	
	
	/**
	 * Parses the cached reply into users, saving new users to the DAO and updating existing ones
	 * by id, then installs a fresh adapter; a missing file or bad JSON leaves the list untouched.
	 */
	private void readFile() {
		String readString = null;
		if (FileUtil.readFile(filenameString, MainAct.context) != null) {
			try {
				readString = FileUtil.readFile(filenameString,MainAct.context);
			} catch (Exception e) {
				return;
			}
		}
		if (readString != null) {
			// A new list replaces the old one, so any adapter built earlier keeps pointing at the
			// previous list.
			users = new ArrayList<User>();
			Log.e(TAG_STRING, "game frag read the file:" + readString);
			try {
				JSONObject jo = new JSONObject(readString);
				if (HttpUtil.getReturnValue(jo.toString(),"d") != null) {
					JSONArray ja = jo.getJSONArray("d");
					if (ja.length() != 0) {
						for (int i = 0; i < ja.length(); i++) {
							user = new User();
							JSONObject o1 = ja.optJSONObject(i);
							if (HttpUtil.getReturnValue(o1.toString(),
									"index") != null) {
								// The index value is read but not kept.
								o1.getString("index");
							}
							if (HttpUtil.getReturnValue(o1.toString(),
									"uid") != null) {
								String uidString = o1.getString("uid");
								user.setId(uidString);
							}
							if (HttpUtil.getReturnValue(o1.toString(),
									"uname") != null) {
								String unameString = o1.getString("uname");
								user.setName(unameString);
							}
							if (HttpUtil.getReturnValue(o1.toString(),
									"uloguser") != null) {
								String ulogusString = o1.getString("uloguser");
								user.setLoguser(ulogusString);
							}
							if (HttpUtil.getReturnValue(o1.toString(),
									"mphoto") != null) {
								String mphotoString = o1.getString("mphoto");
								user.setMphoto(mphotoString);
							}
							if (HttpUtil.getReturnValue(o1.toString(),
									"pphoto") != null) {
								String pphotoString = o1.getString("pphoto");
								user.setPphoto(pphotoString);
							}
							if (HttpUtil.getReturnValue(o1.toString(),
									"levle") != null) {
								String glevelString = o1.getString("levle");
								user.setGlevel(glevelString);
							}
							if (HttpUtil.getReturnValue(o1.toString(),
									"gfile") != null) {
								gfileString = o1.getString("gfile");
								user.setGfile(gfileString);
							}
							
							// Upsert by id: save when the DAO has no row for this id, otherwise
							// overwrite it.
							if (dao.findById(user.getId())==null) {
								dao.save(user);
							}else{
								dao.update(user, user.getId());
							}
							
							users.add(user);
						}
						imgaAdapter = new ImageAdapter(MainAct.context, users);
						gallery.setAdapter(imgaAdapter);
						// The adapter reports Integer.MAX_VALUE items, so position 3 maps to user
						// 3 % size; with 5 users that is user 3, with 2 users it is user 1.
						gallery.setSelection(3);
						imgaAdapter.notifyDataSetChanged();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	
		super.onActivityCreated(savedInstanceState);
		// Must precede init, since readFile dereferences dao for every cached user.
		dao=new UserSqliteDBmanagerUtil(getActivity());
		init();
	}

	@Override
	public View makeView() {
		ImageView i = new ImageView(MainAct.context);
		i.setBackgroundColor(Color.BLACK);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return i;
	}

	/**
	 * Records the centred user and loads its large photo into the background image.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (users!=null&&users.size()>0) {
			// Positions grow without bound in the endless gallery, so they wrap by list size; with
			// 4 users, position 10 selects user 2.
			selectUser=users.get(position%users.size());
		}
		// Lets the adapter refresh its rows only when the selected position actually changes.
		imgaAdapter.setSelectItem(position);
		
		
		if (users.size()>0) {
			GetBitmapTask imgLoader = new GetBitmapTask(backImgView);
			imgLoader.execute(users.get(position%users.size()).getPphoto());
		}
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
	/**
	 * The user under the gallery's selection; stays null until something is selected, which
	 * disables the background tap and the play button.
	 */
	private User selectUser;
	@Override
	public boolean onTouch(View v, MotionEvent event) { // 跳转到档案活动
		if (selectUser!=null) {
			Bundle bundle=new Bundle();
			bundle.putSerializable("user", selectUser);
			Intent intent=new Intent(MainAct.context, DangAnAct.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		
		return false;
	}

	/**
	 * Runs off the UI thread and always posts what=1 with the raw reply, which may be null, so the
	 * handler can report network errors.
	 */
	Runnable r_getusers = new Runnable() {
		@Override
		public void run() {
			JSONObject jo = new JSONObject();
			try {
				jo.put("u", MyMsg.getInstance().getId());
				jo.put("k", MyMsg.getInstance().getKey());
				// Requests the first page: index 0, order 1, up to 20 users.
				jo.put("index", "0");
				jo.put("order", "1");
				jo.put("count", "20");
				String r = HttpUtil.execute("https://data.example/xl/game_objusers_list02", jo.toString(), null, 0, 0);
				handler.sendMessage(handler.obtainMessage(1, r));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
    
	/**
	 * Receives the list reply (what 1) and the download task's status messages, all on the looper
	 * of the thread that created the fragment.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				String cString = "", mString = "";
				// A null reply means the request produced nothing; a short network-error toast is
				// shown and nothing changes.
				if (msg.obj == null) {
					Toast.makeText(MainAct.context, "网络连接出错", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				String result = msg.obj.toString();
				try {
					JSONObject jo = new JSONObject(result);
					if (HttpUtil.getReturnValue(jo.toString(), "c") != null) {
						cString = jo.getString("c");
					}
					if (HttpUtil.getReturnValue(jo.toString(), "m") != null) {
						mString = jo.getString("m");
					}
					// Code "1" is success: the raw reply is cached for the next readFile, then
					// each entry is parsed and appended to users.
					if (cString.equals("1")) {
						FileUtil.saveFile(result, filenameString,MainAct.context);
						if (HttpUtil.getReturnValue(jo.toString(),"d") != null) {
							JSONArray ja = jo.getJSONArray("d");
							if (ja.length() != 0) {
								for (int i = 0; i < ja.length(); i++) {
									// Unlike readFile, this loop does not write users to the DAO
									// and also reads intimacy, header, body, height, weight and
									// birth fields.
									user = new User();
									JSONObject o1 = ja.optJSONObject(i);
									if (HttpUtil.getReturnValue(
											o1.toString(), "index") != null) {
										o1.getString("index");
									}
									if (HttpUtil
											.getReturnValue(o1.toString(),"uid") != null) {
										String uidString = o1
												.getString("uid");
										user.setId(uidString);
									}
									if (HttpUtil.getReturnValue(
											o1.toString(), "uname") != null) {
										String unameString = o1
												.getString("uname");
										user.setName(unameString);
									}
									if (HttpUtil.getReturnValue(
											o1.toString(), "uloguser") != null) {
										String ulogusString = o1
												.getString("uloguser");
										user.setLoguser(ulogusString);
									}
									if (HttpUtil.getReturnValue(o1.toString(),"mphoto") != null) {
										String mphotoString = o1.getString("mphoto");
										user.setMphoto(mphotoString);
									}
									if (HttpUtil.getReturnValue(o1.toString(),"pphoto") != null) {
										String pphotoString = o1.getString("pphoto");
										user.setPphoto(pphotoString);
									}
									if (HttpUtil.getReturnValue(o1.toString(),"glevle") != null) {
										String glevelString = o1.getString("glevle");
										user.setGlevel(glevelString);
									}
									if (HttpUtil.getReturnValue(o1.toString(),"intimacy") != null) {
										String intimacyString = o1.getString("intimacy");
										user.setIntimacy(intimacyString);
									}
									if (HttpUtil.getReturnValue(o1.toString(),"header") != null) {
										String header = o1.getString("header");
										user.setHeader(header);
									}
									if (HttpUtil.getReturnValue(o1.toString(),"starbody") != null) {
										String starbody = o1.getString("starbody");
										user.setStarBody(starbody);
									}
									if (HttpUtil.getReturnValue(o1.toString(),"height") != null) {
										String height = o1.getString("height");
										user.setHeight(height);
									}
									if (HttpUtil.getReturnValue(o1.toString(),"weight") != null) {
										String weight = o1.getString("weight");
										user.setWeight(weight);
									}
									if (HttpUtil.getReturnValue(o1.toString(),"birthyear") != null) {
										String birthyear = o1.getString("birthyear");
										user.setBirthyear(birthyear);
									}
									if (HttpUtil.getReturnValue(o1.toString(),"birhday") != null) {
										String birhday = o1.getString("birhday");
										user.setBirhday(birhday);
									}
									if (HttpUtil.getReturnValue(o1.toString(),"gfile") != null) {
										String gfileString = o1.getString("gfile"); // 为游戏文件zip
										user.setGfile(gfileString);
									}
									
									users.add(user);
									Log.d(TAG_STRING, users.size() + "------");
									
								}
								Log.e(TAG_STRING, MainAct.context
										+ "---------------");
								// The adapter is rebuilt only while resumed; when paused, users
								// still grows but the gallery keeps its previous adapter.
								if (isOpen) {
									imgaAdapter = new ImageAdapter(
											MainAct.context, users);
									gallery.setAdapter(imgaAdapter);
									gallery.setSelection(3);
									imgaAdapter.notifyDataSetChanged();
								}

							}
						}
					} else if (cString.equals("1002")) {
					} else {
						Toast.makeText(MainAct.context, mString,
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case MyDownloadZipTask.DOWNLOAD_SUCCESSFUL:
				Toast.makeText(MainAct.context, "下载完成，正在解压",
						Toast.LENGTH_SHORT).show();
				break;
			case MyDownloadZipTask.DOWNLOAD_FAILD:
				Toast.makeText(MainAct.context, "获取文件失败，请重试", Toast.LENGTH_SHORT)
						.show();
			case MyDownloadZipTask.DOWN_ISDONG:
				if (downloadWindow != null) {
					// arg1 and arg2 are handed straight to the download window's progress display.
					downloadWindow.updateProgress(msg.arg1, msg.arg2);
				}

				break;
			case MyDownloadZipTask.UNZIP_COMPLETE: // 解压完成，打开游戏
				Toast.makeText(MainAct.context, "解压完成", Toast.LENGTH_SHORT).show();
				// The window is dismissed only if it exists and is still showing.
				if (downloadWindow != null && downloadWindow.isShowing()) {
					downloadWindow.dismiss();
				}
				// Stops here if the fragment is no longer attached, since startActivity needs an
				// activity.
				if (getActivity() == null) break;
				Bundle bundle=new Bundle();
				// Launches the game for selectUser as it is now, which may differ from the user
				// whose download started if the selection moved meanwhile.
				bundle.putSerializable("user", selectUser);
				Intent intent=new Intent(MainAct.context, FinalPlayGameAct.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * True between onResume and onPause; gates gallery rebuilds in the handler.
	 */
	private boolean isOpen = true;

	/**
	 * Gallery adapter that reports Integer.MAX_VALUE items so scrolling never ends, drawing each
	 * position with user position % size.
	 */
	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private Context mContext;
		private int selectItem;
		ExecutorService pool;
		private Map<Integer, View> views = new HashMap<Integer, View>();
		private List<User> users1;

		public ImageAdapter(Context context, List<User> users1) {
			mContext = context;
			this.users1 = users1;
			// Reads the theme's galleryItemBackground resource id, falling back to 0 when unset.
			TypedArray a = getActivity().obtainStyledAttributes(// 把属性包加载进来
					R.styleable.Gallery);
			mGalleryItemBackground = a.getResourceId(R.styleable.Gallery_android_galleryItemBackground, 0);
		}

		public int getCount() {
			// Integer.MAX_VALUE makes the gallery effectively endless; getItem and getItemId just
			// echo the position.
			return Integer.MAX_VALUE;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public void setSelectItem(int selectItem) {
			if (this.selectItem != selectItem) {
				this.selectItem = selectItem;
				notifyDataSetChanged();
			}
		}

		/**
		 * Reuses rows through a ViewHolder tag, sizes each icon square, and shows the user's small
		 * photo from the image cache or loads it asynchronously.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.gamefragment_galleryitem, null);
				holder.iv = (ImageView) convertView
						.findViewById(R.id.gamefragment_item_iv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Icon side is screenWidth * 100 / 390 in integer math; on a 1080-wide screen that is
			// 108000 / 390 = 276 pixels.
			holder.iv.setLayoutParams(new LinearLayout.LayoutParams(screenWidth*100/390, screenWidth*100/390));
			// With no users the row keeps its inflated or recycled image.
			if (users1.size()>0) {
				if (ImgManager.getBitmap(users.get(position%users1.size()).getMphoto())!=null){
					holder.iv.setImageBitmap(ImgManager.getBitmap(users1.get(position%users1.size()).getMphoto()));
				}else{
					GetBitmapTask imgLoader = new GetBitmapTask(holder.iv);
					imgLoader.execute(users1.get(position%users1.size()).getMphoto());
				}
			}
			return convertView;
		}
	}

	/**
	 * Caches the item's image view on the row so recycled rows skip findViewById.
	 */
	class ViewHolder {
		private ImageView iv;
	}
	private FrameLayout playLayout;
	/**
	 * The most recent download window; replaced on each download and updated or dismissed by
	 * handler messages.
	 */
	private DownloadWindow downloadWindow;
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping an item opens that wrapped user's profile; nothing happens when the list is
		// empty.
		if (users.size()==0) return;
		User user=users.get(position%users.size());
		Bundle bundle=new Bundle();
		bundle.putSerializable("user", user);
		Intent intent=new Intent(MainAct.context, DangAnAct.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isOpen = true;
		// Page start and end are reported for the same page name so analytics can time visits.
		MobclickAgent.onPageStart("pagemainview03_hudong");
	}

	@Override
	public void onPause() {
		super.onPause();
		isOpen = false;
		MobclickAgent.onPageEnd("pagemainview03_hudong");
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gamefragment_playlastlist_img:
			Intent intent = new Intent(MainAct.context, PlayListAct.class);
			startActivity(intent);
			break;
		case R.id.gamefragment_play_layout:
			// Play does nothing until a user with a game file is selected.
			if (selectUser!=null && selectUser.getGfile()!=null) {
				// Already unpacked: open the game directly with the selected user.
				if ( hasFile(selectUser)) { // 判断用户是否已经下载此用户的文件
					Bundle b = new Bundle();
					b.putSerializable("user", selectUser);
					Intent intent2 = new Intent(MainAct.context,FinalPlayGameAct.class);
					intent2.putExtras(b);
					startActivity(intent2);
				}else {
					if (FileUtil.isWifi(MainAct.context)) {
						// Download proceeds only if both the zip path and the unpack path for this
						// gfile resolve inside their base directories.
						if (selectUser.getGfile()!=null && gfileStaysInDirs(selectUser.getGfile())) {
							// Clears the shared cancel flag so the new download task is not
							// stopped at once.
							MyDownloadZipTask.cancledownload=false;
							Log.e(TAG_STRING, selectUser.getGfile()+" the gfile is");
							showDownloadWindow();
							 // The zip is written to ZIPFILE_DIR + gfile + ".zip"; progress and
							 // completion arrive as handler messages.
							 MyDownloadZipTask task=new MyDownloadZipTask(Constants.ZIPFILE_DIR+selectUser.getGfile()+".zip", handler);
							 task.execute(selectUser.getGfile());
						}
					} else {
						MyDownloadZipTask.cancledownload=false;
						// Off Wi-Fi the user is asked first; the negative button starts the
						// download, the positive one simply closes the dialog.
						new AlertDialog.Builder(
								MainAct.context).setTitle("警告！")
								.setMessage("当前不是出在wifi环境下，是否继续下载？")
								.setNegativeButton("继续下载",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												if (selectUser.getGfile()!=null && gfileStaysInDirs(selectUser.getGfile())) {
													Log.e(TAG_STRING, selectUser.getGfile()+" the gfile is");
													showDownloadWindow();
													MyDownloadZipTask task=new MyDownloadZipTask(Constants.ZIPFILE_DIR+selectUser.getGfile()+".zip", handler);
													task.execute(selectUser.getGfile());
												}
											}
										})
								.setPositiveButton("稍候下载", null).show();

					}

				}
			}
			
			
			break;

		default:
			break;
		}
		
	}

	/**
	 * Rejects gfile values whose paths escape ZIPFILE_DIR or VIDEO_USERS_DIR_STRING, such as ones
	 * containing "../".
	 */
	private boolean gfileStaysInDirs(String gfile) {
		return isInsideDir(Constants.ZIPFILE_DIR, Constants.ZIPFILE_DIR + gfile + ".zip")
				&& isInsideDir(Constants.VIDEO_USERS_DIR_STRING, Constants.VIDEO_USERS_DIR_STRING + gfile);
	}

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved before the check; any
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Requiring a trailing separator stops a sibling like base "/data/zip" from matching
			// "/data/zipx/a".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Treats the game as present when a path named ZIPFILE_DIR + gfile exists; a null gfile always
	 * counts as absent.
	 */
	private boolean hasFile(User user) {
		boolean FileExist=false;
		if (user.getGfile()!=null) {
			File file = new File(
					Constants.ZIPFILE_DIR + user.getGfile()+File.separator);
			if (file.exists()) {
				FileExist=true;
			}
		}
		return FileExist;
	}

	
	/**
	 * Creates a new window on each call and centres it over the gamefragment_all view of the
	 * inflated layout.
	 */
	private void showDownloadWindow() {
		downloadWindow = new DownloadWindow(MainAct.context);
		downloadWindow.showAtLocation((View) view.findViewById(R.id.gamefragment_all),
				Gravity.CENTER, 0, 0);
	}

	/**
	 * Shows the downloadview layout in a focusable popup as wide as the screen and a fifth of its
	 * height, for example 384 pixels on a 1920-high screen, centred vertically over the static
	 * view.
	 */
	public static void showPopupWindow() {
		LayoutInflater mLayoutInflater = LayoutInflater
				.from(MainAct.context);
		View v = mLayoutInflater.inflate(R.layout.downloadview, null);
		popupWindow = new PopupWindow(DeviceInfo.getInstance(MainAct.context)
				.getDeviceWidth(), DeviceInfo.getInstance(MainAct.context)
				.getDeviceHeight() / 5);
		popupWindow.setContentView(v);
		popupWindow.setFocusable(true);
		popupWindow.showAtLocation(view, Gravity.CENTER_VERTICAL, 0, 0);
	}
}
