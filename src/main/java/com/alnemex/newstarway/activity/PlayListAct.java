/*
 * A screen that lists the current user's recent battles, 15 rows per request, with pull-to-refresh
 * and pull-up paging. init picks the data source: a background MyThread posts the server response
 * to the main-thread handler, or, when offline, readFile parses a cached copy. Both paths parse
 * the "d" array into User objects in the shared users list and then notify MyAdapter. The handler
 * also moves the paging cursor index forward. It caches the first page's raw response so readFile
 * can show it later. Tapping a row opens FinalPlayGameAct with that User.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.entity.User;
import com.alnemex.newstarway.ui.XListView;
import com.alnemex.newstarway.utils.FileUtil;
import com.alnemex.newstarway.utils.GetBitmapSrcTask;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.starwayDK.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对战列表Activity
 */
public class PlayListAct extends Activity implements View.OnClickListener,
		XListView.IXListViewListener, AdapterView.OnItemClickListener {

	public static final String TAG_STRING = "PlayListAct";

	/**
	 * Used as Message.what when MyThread posts to handler; handleMessage handles only this code.
	 */
	public static final int MSG_GET_LIST = 1;

	private FrameLayout backLayout;
	private XListView xListView;
	private MyAdapter adapter;

	/**
	 * Includes the current id from MyMsg, so each account reads and writes its own offline cache
	 * file.
	 */
	private String FILENAME_STRING = MyMsg.getInstance().getId()
			+ "111playlist22";
	private User user;
	private List<User> users = new ArrayList<User>();
	/**
	 * Paging cursor sent as "index" in the request. "0" asks for the first page. After each parsed
	 * page it holds the last item's "index", which onLoadMore sends next.
	 */
	private String index = "0";
	/**
	 * Decides whether handleMessage appends to users (true) or clears them first (false). It
	 * starts true, so the first fetch from init appends to the empty list.
	 */
	private boolean isLoadmore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlastlist);
		init();
	}

	private void init() {
		backLayout = (FrameLayout) findViewById(R.id.playlastlist_backlayout);
		backLayout.setOnClickListener(this);
		backLayout.setVisibility(View.GONE);

		xListView = (XListView) findViewById(R.id.playlastlist_listview);
		xListView.setXListViewListener(this);
		xListView.setPullLoadEnable(true);
		xListView.setPullRefreshEnable(true);
		xListView.setOnItemClickListener(this);
		adapter = new MyAdapter();
		xListView.setAdapter(adapter);

		// Only when there is no network is the cache shown; otherwise page "0" is fetched, and a
		// successful reply also rewrites the cache.
		if (FileUtil.isNetworkConnected(this)) {
			new MyThread("0").start();
		} else {
			readFile();
		}
	}

	/**
	 * 没网络时读取本地文件
	 */
	private void readFile() {
		// Parses the same layout as handleMessage but reads only the fields stored here. It also
		// sets the index cursor, so a later load-more continues after the cached rows.
		String temp = FileUtil.readFile(FILENAME_STRING, this);
		try {
			if (temp != null) {
				JSONObject jsonObject = new JSONObject(temp);
				if (HttpUtil.getReturnValue(jsonObject.toString(),
						new String[] { "d" }) != null) {
					JSONArray jsonArray = jsonObject.getJSONArray("d");
					// An empty cached array leaves users unchanged and only refreshes the list.
					if (jsonArray.length() == 0) {
						adapter.notifyDataSetChanged();
						return;
					}
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject tJsonObject = jsonArray.optJSONObject(i);
						user = new User();
						if (HttpUtil.getReturnValue(tJsonObject.toString(),
								new String[] { "index" }) != null) {
							String index = tJsonObject.getString("index");
							// Each item overwrites the cursor, so after the loop it holds the last
							// item's value.
							this.index = index;
						}
						if (HttpUtil.getReturnValue(tJsonObject.toString(),
								new String[] { "uid" }) != null) {
							String id = tJsonObject.getString("uid");
							user.setId(id);
						}
						if (HttpUtil.getReturnValue(tJsonObject.toString(),
								new String[] { "uname" }) != null) {
							String name = tJsonObject.getString("uname");
							user.setName(name);
						}
						if (HttpUtil.getReturnValue(tJsonObject.toString(),
								new String[] { "uphoto" }) != null) {
							String header = tJsonObject.getString("uphoto");
							user.setHeader(header);
						}
						if (HttpUtil.getReturnValue(tJsonObject.toString(),
								new String[] { "isplaying" }) != null) {
							String isplaying = tJsonObject
									.getString("isplaying");
							user.setIsplaying(isplaying);
						}
						if (HttpUtil.getReturnValue(tJsonObject.toString(),
								new String[] { "mphoto" }) != null) {
							// Read after "uphoto", so if both keys are present the header ends up
							// as "mphoto".
							String header = tJsonObject.getString("mphoto");
							user.setHeader(header);
						}
						if (HttpUtil.getReturnValue(tJsonObject.toString(),
								new String[] { "pphoto" }) != null) {
							String pphoto = tJsonObject.getString("pphoto");
							user.setPphoto(pphoto);
						}
						if (HttpUtil.getReturnValue(tJsonObject.toString(),
								new String[] { "gfile" }) != null) {
							String gfile = tJsonObject.getString("gfile");
							user.setGfile(gfile);
						}
						if (HttpUtil.getReturnValue(tJsonObject.toString(),
								new String[] { "intimacy" }) != null) {
							String intimacy = tJsonObject
									.getString("intimacy");
							user.setIntimacy(intimacy);
						}
						users.add(user);
					}
					adapter.notifyDataSetChanged();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.playlastlist_backlayout:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// 下拉刷新
		isLoadmore = false;
		// Resets the cursor to page "0"; the handler then clears users before adding the new rows.
		new MyThread("0").start();
	}

	@Override
	public void onLoadMore() {
		// 上拉加载更多
		isLoadmore = true;
		// Resumes from the cursor saved by the last parse, e.g. the last row's "index" of the
		// previous 15.
		new MyThread(index).start();
	}

	/**
	 * 与服务器连接
	 */
	class MyThread extends Thread {
		private String index;
		/**
		 * Page size sent to the server; the server decides how many rows actually come back.
		 */
		private String count = "15"; // 每次加载15条

		public MyThread(String index) {
			this.index = index;
		}

		@Override
		public void run() {
			// Runs off the main thread, so the blocking HttpUtil.execute call does not stall the
			// UI; results go back only through handler.
			super.run();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("u", MyMsg.getInstance().getId());
				jsonObject.put("k", MyMsg.getInstance().getKey());
				jsonObject.put("order", "1");
				jsonObject.put("count", count);
				jsonObject.put("index", index);
				String url = "https://data.appserver.example/xl/get_user_latest_battle_list";
				String str = HttpUtil.execute(url, jsonObject.toString(), null,
						0, 0);
				// arg1 is 1 only for a first-page request (index "0"). The handler uses it to
				// decide whether to overwrite the offline cache. obj is the raw response string.
				handler.sendMessage(handler.obtainMessage(MSG_GET_LIST,
						index.equals("0") ? 1 : 0, 0, str));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created as a field while the Activity is constructed on the main thread, so messages from
	 * MyThread are handled on the UI thread, where views and users may be touched.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_LIST:
				// Both indicators are stopped for every reply, so a refresh or load-more spinner
				// ends even when the reply is null or an error.
				xListView.stopRefresh();
				xListView.stopLoadMore();
				if (msg.obj != null) {
					String jsonString = msg.obj.toString();
					String c = "";
					String m = "";
					try {
						JSONObject jsonObject = new JSONObject(jsonString);
						if (HttpUtil.getReturnValue(jsonObject.toString(),
								new String[] { "c" }) != null) {
							c = jsonObject.getString("c");
						}
						if (HttpUtil.getReturnValue(jsonObject.toString(),
								new String[] { "m" }) != null) {
							m = jsonObject.getString("m");
						}
						// "1" means success; only then is the raw response of the first page saved
						// as the offline cache.
						if (c.equals("1")) {
							if (msg.arg1 == 1) {
								FileUtil.saveFile(jsonString, FILENAME_STRING,
										PlayListAct.this);
							}

							// A refresh replaces the list; a load-more keeps the current rows and
							// appends the new page after them.
							if (!isLoadmore) {
								try {
									users.clear();
								} catch (Exception e) {
								}
							}
							if (HttpUtil.getReturnValue(jsonObject.toString(),
									new String[] { "d" }) != null) {
								JSONArray jsonArray = jsonObject
										.getJSONArray("d");
								// On an empty page after a refresh, users has already been
								// cleared, so the list shows empty.
								if (jsonArray.length() == 0) {
									adapter.notifyDataSetChanged();
									return;
								}
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject tJsonObject = jsonArray
											.optJSONObject(i);
									user = new User();
									if (HttpUtil.getReturnValue(
											tJsonObject.toString(),
											new String[] { "index" }) != null) {
										String index = tJsonObject
												.getString("index");
										// Qualified with PlayListAct.this because the local
										// "index" shadows the Activity's cursor field.
										PlayListAct.this.index = index;
									}
									if (HttpUtil.getReturnValue(
											tJsonObject.toString(),
											new String[] { "uid" }) != null) {
										String id = tJsonObject
												.getString("uid");
										user.setId(id);
									}
									if (HttpUtil.getReturnValue(
											tJsonObject.toString(),
											new String[] { "uname" }) != null) {
										String name = tJsonObject
												.getString("uname");
										user.setName(name);
									}
									if (HttpUtil.getReturnValue(
											tJsonObject.toString(),
											new String[] { "uphoto" }) != null) {
										String header = tJsonObject
												.getString("uphoto");
										user.setHeader(header);
									}
									if (HttpUtil.getReturnValue(
											tJsonObject.toString(),
											new String[] { "isplaying" }) != null) {
										String isplaying = tJsonObject
												.getString("isplaying");
										user.setIsplaying(isplaying);
									}
									if (HttpUtil.getReturnValue(
											tJsonObject.toString(),
											new String[] { "mphoto" }) != null) {
										String header = tJsonObject
												.getString("mphoto");
										user.setHeader(header);
									}
									if (HttpUtil.getReturnValue(
											tJsonObject.toString(),
											new String[] { "pphoto" }) != null) {
										String pphoto = tJsonObject
												.getString("pphoto");
										user.setPphoto(pphoto);
									}
									if (HttpUtil.getReturnValue(
											tJsonObject.toString(),
											new String[] { "gfile" }) != null) {
										String gfile = tJsonObject
												.getString("gfile");
										user.setGfile(gfile);
									}
									if (HttpUtil.getReturnValue(
											tJsonObject.toString(),
											new String[] { "intimacy" }) != null) {
										String intimacy = tJsonObject
												.getString("intimacy");
										user.setIntimacy(intimacy);
									}
									if (HttpUtil.getReturnValue(
											tJsonObject.toString(),
											new String[] { "prob" }) != null) {
										String prob = tJsonObject
												.getString("prob");
										user.setProb(prob);
									}
									if (HttpUtil.getReturnValue(
											tJsonObject.toString(),
											new String[] { "glevel" }) != null) {
										String glevel = tJsonObject
												.getString("glevel");
										user.setGlevel(glevel);
									}
									users.add(user);
								}
								adapter.notifyDataSetChanged();
							}
						} else if (!c.equals("1002")) {
							Toast.makeText(PlayListAct.this, m,
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Shifts the list position down by one, so position 1 selects users.get(0).
		User user = users.get(position - 1);
		Bundle bundle = new Bundle();
		bundle.putSerializable("user", user);
		Intent it = new Intent(this, FinalPlayGameAct.class);
		it.putExtras(bundle);
		startActivity(it);
	}

	/**
	 * 适配器
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int arg0) {
			return users.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			User user = users.get(arg0);
			// Inflates a row only when there is no recycled view; otherwise it rebinds the given
			// one.
			if (arg1 == null) {
				arg1 = LayoutInflater.from(PlayListAct.this).inflate(
						R.layout.playlastlistitem, null);
			}
			ImageView img = (ImageView) arg1
					.findViewById(R.id.playlastlistitem_header_iv);
			// A new image load starts for the row's header URL every time the row is bound,
			// including on reuse.
			GetBitmapSrcTask task = new GetBitmapSrcTask(img);
			task.execute(user.getHeader());

			TextView tName = (TextView) arg1
					.findViewById(R.id.playladtitem_name_tv);
			tName.setText("姓名:" + user.getName());

			TextView tQinmi = (TextView) arg1
					.findViewById(R.id.playladtitem_qinmi_tv);
			tQinmi.setText("亲密:" + user.getIntimacy());
			return arg1;
		}

	}
}
