/*
 * Shows a paged list of system dynamics in a pull-to-refresh XListView, fetching them from a JSON
 * endpoint on a background thread. Each fetch posts its raw response to the Handler, which parses
 * the "d" array into NewDynamicEntity items, skips ids already listed and refreshes the adapter. A
 * successful first page replaces the list and is written to a cache file, and initView parses that
 * file the same way when there is no network. The "index" of the last parsed item becomes the
 * cursor for the next load-more request.
 */
package com.alnemex.newstarway.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alnemex.newstarway.activity.MainAct;
import com.alnemex.newstarway.adapter.FinalXingluAdapter;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.entity.NewDynamicEntity;
import com.alnemex.newstarway.ui.XListView;
import com.alnemex.newstarway.utils.FileUtil;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.starwayDK.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinalXinglufrag extends Fragment implements
XListView.IXListViewListener {
	public static final String TAG = "FinalXinglufrag";
	private View v;
	private XListView xListView;
	private FinalXingluAdapter adapter;
	/**
	 * Backing list shared with the adapter, so it must be changed in place and followed by
	 * notifyDataSetChanged rather than replaced.
	 */
	private List<NewDynamicEntity> dynamics = new ArrayList<NewDynamicEntity>();
	/**
	 * Scratch reference, reassigned to a fresh entity for each parsed JSON item.
	 */
	private NewDynamicEntity dynamic = null;
	/**
	 * Paging cursor sent on load-more. It is written by the parsing loops on the handler's thread
	 * and read by the fetch runnable on a worker thread, and it ends up holding the index of the
	 * last item in the latest page.
	 */
	private String index = "0";
	private String count = "10";
	/**
	 * True while the next successful response should replace the list and refresh the cache; the
	 * first successful response sets it to false.
	 */
	private boolean isFirstPage = true;
	/**
	 * Name of the cache file holding the raw JSON of the last successful first page.
	 */
	private String fileName = "FinalXinglufrag";

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.newxinglufrag, null);
		initView();
		// Starts the first fetch right away. isFirstPage is still true, so the request uses index
		// "0" and its result replaces any cached items loaded by initView.
		new Thread(r_getGynamic).start();
		return v;
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void initView() {
		xListView = (XListView) v.findViewById(R.id.newxinglufrag_xlistview);
		xListView.setPullLoadEnable(true);
		xListView.setXListViewListener(this);
		adapter = new FinalXingluAdapter(MainAct.context, dynamics);
		xListView.setAdapter(adapter);
		String savedataString = null;
		// 无网络时加载缓存数据
		if (!FileUtil.isNetworkConnected(MainAct.context)) {
			Log.e(TAG, "get the save data" + savedataString);
			if (FileUtil.readFile(fileName, MainAct.context)!=null) {
				savedataString = FileUtil.readFile(fileName,
						MainAct.context); //读取缓存文件
				try {
					JSONObject objlist = new JSONObject(savedataString); //解析
					if (HttpUtil.getReturnValue(objlist.toString(), new String[] { "d" }) !=null) {
						JSONArray array = objlist.getJSONArray("d");
						// An empty array still refreshes the adapter so the list redraws in its
						// empty state.
						if (array.length() == 0) { // 没有返回数据，刷新列表
							adapter.notifyDataSetChanged();
						}
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.optJSONObject(i);
							dynamic = new NewDynamicEntity();
							if (HttpUtil.getReturnValue(obj.toString(), new String[] { "id" }) != null) {
								String id = obj.getString("id");
								dynamic.setId(id);
							}
							// index is a field, not part of the entity, so after the loop it holds
							// the last item's index, ready to be sent by a later load-more.
							if (HttpUtil.getReturnValue(obj.toString(), new String[] { "index" }) != null) {
								index = obj.getString("index");
							}
							if (HttpUtil.getReturnValue(obj.toString(), new String[] { "time" }) != null) {
								String time = obj.getString("time");
								dynamic.setTime(time);
							}
							if (HttpUtil.getReturnValue(obj.toString(), new String[] { "content" }) != null) {
								String content = obj.getString("content");
								dynamic.setContent(content);
							}
							if (HttpUtil.getReturnValue(obj.toString(), new String[] { "systype" }) != null) {
								String systype = obj.getString("systype");
								dynamic.setSystype(systype);
							}
							if (HttpUtil.getReturnValue(obj.toString(), new String[] { "retype" }) != null) {
								String retype = obj.getString("retype");
								dynamic.setRetype(retype);
							}
							if (HttpUtil.getReturnValue(obj.toString(), new String[] { "photo" }) != null) {
								String photo = obj.getString("photo");
								dynamic.setPhoto(photo);
							}
							if (HttpUtil.getReturnValue(obj.toString(), new String[] { "pwidth" }) != null) {
								String pwidth = obj.getString("pwidth");
								dynamic.setPwidth(pwidth);
							}
							if (HttpUtil.getReturnValue(obj.toString(), new String[] { "pheiht" }) != null) {
								String pheiht = obj.getString("pheiht");
								dynamic.setPheight(pheiht);
							}
							if (HttpUtil.getReturnValue(obj.toString(), new String[] { "rid" }) != null) {
								String rid = obj.getString("rid");
								dynamic.setRid(rid);
							}
							if (HttpUtil.getReturnValue(obj.toString(), new String[] { "file" }) != null) {
								String file = obj.getString("file");
								dynamic.setFile(file);
							}
							add(dynamic);
						}
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			
		}
	}

	/**
	 * Builds the request body from the stored user id and key, the paging cursor, page size "10"
	 * and order "1", then posts the response string to h with what = 1. It runs on a plain Thread,
	 * so it must not touch views itself.
	 */
	Runnable r_getGynamic = new Runnable() {

		@Override
		public void run() {
			try {
				JSONObject obj = new JSONObject();
				obj.put("u", MyMsg.getInstance().getId());
				obj.put("k", MyMsg.getInstance().getKey());
				// A refresh always asks from index "0"; otherwise the cursor left by the last
				// parse continues the list.
				if (isFirstPage) {
					obj.put("index", "0");
				} else {
					obj.put("index", index);
				}
				obj.put("count", count);
				obj.put("order", "1");
				String result = HttpUtil.execute("https://data.app.example/xl/user_dynamic_sys_list", obj.toString(), null, 0, 0);
				// A null result reaches the handler unchanged and shows the network-error toast
				// there.
				h.sendMessage(h.obtainMessage(1, result));
			} catch (Exception e) {
			}
		}

	};

	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that builds the fragment, and this is where the list and adapter are changed.
	 */
	Handler h = new Handler() {
		public void handleMessage(Message msg) {
			// Both indicators are stopped first, so neither spinner stays visible, whatever the
			// response turns out to be.
			xListView.stopRefresh();
			xListView.stopLoadMore();
			String c = "";
			String m = "";
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					String dynamicData = msg.obj.toString();
					Log.e(TAG, "get the dynamicdata" + dynamicData);
					JSONObject objlist;
					try {
						objlist = new JSONObject(dynamicData);
						if (HttpUtil.getReturnValue(objlist.toString(),
								new String[] { "c" }) != null) {
							c = objlist.getString("c"); // 返回码
						}
						if (HttpUtil.getReturnValue(objlist.toString(),
								new String[] { "m" }) != null) {
							m = objlist.getString("m"); // 返回信息
						}
						// Only return code "1" changes the list. A missing "c" leaves c empty,
						// which goes to the toast branch with an empty or server-supplied message.
						if (c.equals("1")) {
							// Clearing and caching happen only on a successful first page.
							// Example: a refresh that returns c = "5" leaves the old items and the
							// old cache in place.
							if (isFirstPage) {
								if (dynamics != null) { 
									dynamics.clear();
								}
								FileUtil.saveFile(dynamicData, fileName, MainAct.context);
								// From here on, onLoadMore-style fetches append to the list
								// instead of replacing it.
								isFirstPage = false;
							}
							if (HttpUtil.getReturnValue(objlist.toString(), new String[] { "d" }) != null) {
								JSONArray array = objlist.getJSONArray("d");
								if (array.length() == 0) { // 没有返回数据，刷新列表
									adapter.notifyDataSetChanged();
								}
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = array.optJSONObject(i);
									dynamic = new NewDynamicEntity();
									if (HttpUtil.getReturnValue(obj.toString(), new String[] { "id" }) != null) {
										String id = obj.getString("id");
										dynamic.setId(id);
									}
									// Same cursor update as in initView. For example, items with
									// indexes 10, 9, 8 leave index = "8" for the next page
									// request.
									if (HttpUtil.getReturnValue(obj.toString(), new String[] { "index" }) != null) {
										index = obj.getString("index");
									}
									if (HttpUtil.getReturnValue(obj.toString(), new String[] { "time" }) != null) {
										String time = obj.getString("time");
										dynamic.setTime(time);
									}
									if (HttpUtil.getReturnValue(obj.toString(), new String[] { "content" }) != null) {
										String content = obj
												.getString("content");
										dynamic.setContent(content);
									}
									if (HttpUtil.getReturnValue(obj.toString(), new String[] { "systype" }) != null) {
										String systype = obj
												.getString("systype");
										dynamic.setSystype(systype);
									}
									if (HttpUtil.getReturnValue(obj.toString(), new String[] { "retype" }) != null) {
										String retype = obj.getString("retype");
										dynamic.setRetype(retype);
									}
									if (HttpUtil.getReturnValue(obj.toString(), new String[] { "photo" }) != null) {
										String photo = obj.getString("photo");
										dynamic.setPhoto(photo);
									}
									if (HttpUtil.getReturnValue(obj.toString(), new String[] { "pwidth" }) != null) {
										String pwidth = obj.getString("pwidth");
										dynamic.setPwidth(pwidth);
									}
									if (HttpUtil.getReturnValue(obj.toString(), new String[] { "pheiht" }) != null) {
										String pheiht = obj.getString("pheiht");
										dynamic.setPheight(pheiht);
									}
									if (HttpUtil.getReturnValue(obj.toString(), new String[] { "rid" }) != null) {
										String rid = obj.getString("rid");
										dynamic.setRid(rid);
									}
									if (HttpUtil.getReturnValue(obj.toString(), new String[] { "file" }) != null) {
										String file = obj.getString("file");
										dynamic.setFile(file);
									}
									add(dynamic);
								}
								adapter.notifyDataSetChanged();
							}

						} else if (!c.equals("1002")) { // 1002 不提示
							Toast.makeText(MainAct.context, m + "", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
				}else {
					// Reached when the runnable posted a null response.
					Toast.makeText(MainAct.context, "网络连接出错", Toast.LENGTH_SHORT).show();

				}
				break;

			default:
				break;
			}
		};
	};

	@Override
	public void onRefresh() {
		// Resets paging so the next response clears the list and rewrites the cache.
		isFirstPage = true;
		new Thread(r_getGynamic).start();
	}

	@Override
	public void onLoadMore() {
		// Keeps the current cursor so the request continues after the last item already shown.
		isFirstPage = false;
		new Thread(r_getGynamic).start();
	}

	// 按ID去重后加入列表
	private void add(NewDynamicEntity dynamicEntity) {

		// A linear scan compares each existing id with the new one. Example: with ids "5" and "7"
		// listed, an incoming "7" is ignored and "9" is appended, so overlapping pages add no
		// duplicates.
		if (dynamics.size() > 0) {
			for (int i = 0; i < dynamics.size(); i++) {

				Log.e(TAG, dynamics.get(i).getId());
				Log.e(TAG, dynamicEntity.getId());
				Log.e(TAG, dynamics.get(i).getId().equals(dynamicEntity.getId())
						+ "-----");
				if (dynamics.get(i).getId().equals(dynamicEntity.getId())) {
					return;
				}
			}
			dynamics.add(dynamicEntity);

		} else {
			dynamics.add(dynamicEntity);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics page timing starts here and is paired with onPageEnd in onPause under the same
		// page name, so the two strings must stay identical.
		MobclickAgent.onPageStart("pagemainview01_dongtai");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("pagemainview01_dongtai");
	}
}
