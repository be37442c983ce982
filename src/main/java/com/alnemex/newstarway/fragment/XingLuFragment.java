/*
 * Shows a paged feed of DynamicEntity posts in an XListView, with a drop-down menu popup and a
 * button that opens FaBuActivity. r_getdynamic runs on a worker thread, posts the session id and
 * key with lastIndex and count, and hands the raw response to the handler h. When "c" is "1", h
 * turns the "d" array into DynamicEntity objects with nested DynamicPhoto lists, appends them to
 * dynamics (shared with the adapter) and advances lastIndex. The first successful page after
 * creation or refresh is saved to a file. When a response is null, that saved text is re-posted
 * through h and parsed like a live reply.
 */
package com.alnemex.newstarway.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.alnemex.newstarway.activity.FaBuActivity;
import com.alnemex.newstarway.activity.MainAct;
import com.alnemex.newstarway.adapter.XingluListAdapter;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.entity.DynamicEntity;
import com.alnemex.newstarway.entity.DynamicPhoto;
import com.alnemex.newstarway.ui.MyListView2;
import com.alnemex.newstarway.ui.XListView;
import com.alnemex.newstarway.utils.DateUtil;
import com.alnemex.newstarway.utils.FileUtil;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.newstarway.utils.ToastUtil;
import com.alnemex.starwayDK.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XingLuFragment extends Fragment implements MyListView2.OnRefreshListener, View.OnClickListener,XListView.IXListViewListener {
	public static final String TAG = "XingLuFragment";
	private View v;
	private PopupWindow popupWindow;
	private View popupView;
	private ImageView imgMenu;
	private ImageView imgFabu;
	private XListView listView;
	private XingluListAdapter adapter;
	private List<String> contents = new ArrayList<String>();
	private DynamicEntity dynamic;
	private List<DynamicEntity> dynamics = new ArrayList<DynamicEntity>();
	/**
	 * Paging cursor sent as "index". "0" requests the first page; every parsed item with an index
	 * overwrites it.
	 */
	private String lastIndex = "0";
	/**
	 * Page size sent as "count"; fixed at fifteen.
	 */
	private String count = "15";
	/**
	 * File name used both to save the first page and to read it back when the network fails.
	 */
	private static final String FileName = "XingLuFragment";
	/**
	 * True until a first page is saved. It gates both writing the cache and falling back to it,
	 * and is set true again in onCreateView and onRefresh.
	 */
	private boolean firstPage = true;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.xinglufrag, null);
		popupView = inflater.inflate(R.layout.xinglufragpopup, null);
		// A recreated view caches its next first page again.
		firstPage = true;
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
		// adapter is created in init, so this notify must come after it.
		adapter.notifyDataSetChanged();
	}
	
	private void init(){
		listView = (XListView)v.findViewById(R.id.xinglufrag_listview);
		listView.setPullLoadEnable(true);
		// The adapter reads the same dynamics list the handler appends to, so every change to it
		// is followed by notifyDataSetChanged.
		adapter = new XingluListAdapter(MainAct.context, dynamics);
		listView.setAdapter(adapter);
		String huancundata = FileUtil.readFile(FileName, MainAct.context);
		listView.setXListViewListener(this);
		imgMenu = (ImageView)v.findViewById(R.id.xinglufrag_menu);
		imgMenu.setOnClickListener(this);
		imgFabu = (ImageView)v.findViewById(R.id.xinglufrag_fabu);
		imgFabu.setOnClickListener(this);
		// initPopup needs popupView from onCreateView, and its dismiss listener uses imgMenu,
		// which is assigned above.
		initPopup();
		// Initial fetch; lastIndex is "0" here unless a previous view left it advanced.
		new Thread(r_getdynamic).start();
	}
	
	private void initPopup(){
		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,false);
		// A background drawable is what lets a PopupWindow close on an outside touch together with
		// setOutsideTouchable.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// Every dismissal, including an outside touch, puts the menu icon back to its
				// collapsed image.
				imgMenu.setBackgroundResource(R.drawable.menushouqi);
			}
		});
	}

	Handler h = new Handler(){
		public void handleMessage(Message msg) {
			// Indicators are stopped for every message, including the replay of cached data.
			listView.stopLoadMore();
			listView.stopRefresh();
			switch (msg.what) {
			case 1:
				String data = null;
				
				if(msg.obj != null){
					data = msg.obj.toString();
					try {
						JSONObject obj = new JSONObject(data);
						String c = null,m = null;
						if(HttpUtil.getReturnValue(obj.toString(), new String[]{"c"}) != null){
		                   	c = obj.getString("c");
		                }
		                if(HttpUtil.getReturnValue(obj.toString(), new String[]{"m"}) != null){
		                   	m = obj.getString("m");
		                }
		                // Only "1" counts as success. Any other code shows the server's "m" text,
		                // except "1002", which stays silent. A missing "c" shows nothing.
		                if(c != null){
		                	if(c.equals("1")){
		                		if(HttpUtil.getReturnValue(obj.toString(), new String[]{"d"}) != null){
		                			JSONArray array = obj.getJSONArray("d");
		                			
		                			// The whole response text is saved, so it can later go back
		                			// through this same parser. A cached replay also passes here
		                			// while firstPage is true. It rewrites the same text and
		                			// clears the flag, so a second failure will not replay it
		                			// again.
		                			if(firstPage  ){
		                				FileUtil.saveFile(obj.toString(), FileName, MainAct.context);
		                				firstPage = false;
		                			}
		                			
		                			for(int i = 0;i<array.length();i++){
		                				// optJSONObject yields the element at i as an object, or
		                				// null if it is not one.
		                				JSONObject objDynamic = array.optJSONObject(i);
		                				dynamic = new DynamicEntity();
		                        		if(HttpUtil.getReturnValue(objDynamic.toString(), new String[]{"id"}) != null){
		                                  	String id = objDynamic.getString("id");
		                                  	dynamic.setId(id);
		                                }
		                        		if(HttpUtil.getReturnValue(objDynamic.toString(), new String[]{"index"}) != null){
		                                  	String index = objDynamic.getString("index");
		                                  	// After the loop lastIndex holds the last item's
		                                  	// index; if that item carries "86", the next load-more
		                                  	// requests from "86".
		                                  	lastIndex = index;
		                                  	dynamic.setIndex(index);
		                                }
		                        		if(HttpUtil.getReturnValue(objDynamic.toString(), new String[]{"type"}) != null){
		                                  	String type = objDynamic.getString("type");
		                                  	dynamic.setType(type);
		                                }
		                        		if(HttpUtil.getReturnValue(objDynamic.toString(), new String[]{"suid"}) != null){
		                                  	String suid = objDynamic.getString("suid");
		                                  	dynamic.setSuid(suid);
		                                }
		                        		if(HttpUtil.getReturnValue(objDynamic.toString(), new String[]{"suname"}) != null){
		                                  	String suname = objDynamic.getString("suname");
		                                  	dynamic.setSuname(suname);
		                                }
		                        		if(HttpUtil.getReturnValue(objDynamic.toString(), new String[]{"suheader"}) != null){
		                                  	String suheader = objDynamic.getString("suheader");
		                                  	dynamic.setSuheader(suheader);
		                                }
		                        		if(HttpUtil.getReturnValue(objDynamic.toString(), new String[]{"sutype"}) != null){
		                                  	String sutype = objDynamic.getString("sutype");
		                                  	dynamic.setSutype(sutype);
		                                }
		                        		if(HttpUtil.getReturnValue(objDynamic.toString(), new String[]{"time"}) != null){
		                                  	String time = objDynamic.getString("time");
		                                  	dynamic.setTime(time);
		                                }
		                        		if(HttpUtil.getReturnValue(objDynamic.toString(), new String[]{"content"}) != null){
		                                  	String content = objDynamic.getString("content");
		                                  	dynamic.setContent(content);
		                                }
		                        		if(HttpUtil.getReturnValue(objDynamic.toString(), new String[]{"vedio"}) != null){
		                                  	String video = objDynamic.getString("vedio");
		                                  	dynamic.setVideo(video);
		                                }
		                        		if(HttpUtil.getReturnValue(objDynamic.toString(), new String[]{"voice"}) != null){
		                                  	String voice = objDynamic.getString("voice");
		                                  	dynamic.setVoice(voice);
		                                }
		                        		// The "length" field is stored as the voice clip's length.
		                        		if(HttpUtil.getReturnValue(objDynamic.toString(), new String[]{"length"}) != null){
		                                  	String voice_length = objDynamic.getString("length");
		                                  	dynamic.setVoice_length(voice_length);
		                                }
		                        		if(HttpUtil.getReturnValue(objDynamic.toString(), new String[]{"voiceext"}) != null){
		                                  	String voiceext = objDynamic.getString("voiceext");
		                                  	dynamic.setVoiceext(voiceext);
		                                }
		                        		if(HttpUtil.getReturnValue(objDynamic.toString(), new String[]{"commentscount"}) != null){
		                                  	String commentsCount = objDynamic.getString("commentscount");
		                                  	dynamic.setCommentsCount(commentsCount);
		                                }
		                        		if(HttpUtil.getReturnValue(objDynamic.toString(), new String[]{"prasiecount"}) != null){
		                                  	String laudCount = objDynamic.getString("prasiecount");
		                                  	dynamic.setLaudCount(laudCount);
		                                }
		                        		if(HttpUtil.getReturnValue(objDynamic.toString(), new String[]{"prasie"}) != null){
		                                  	dynamic.setPraise(objDynamic.getString("prasie"));
		                                }
		                        		
		                        		// Each post gets its own photo list; three photo objects
		                        		// give a list of size three, which the log below reports.
		                        		if(HttpUtil.getReturnValue(objDynamic.toString(), new String[]{"photos"}) != null){
		                                  	ArrayList<DynamicPhoto> getphotos = new ArrayList<DynamicPhoto>();
		                                  	JSONArray photoArray = objDynamic.getJSONArray("photos");
		                                  	for(int j = 0;j<photoArray.length();j++){
		                                  		DynamicPhoto photo = new DynamicPhoto();
		                                  		JSONObject photoObj = photoArray.optJSONObject(j);
		                                  		if(HttpUtil.getReturnValue(photoObj.toString(), new String[]{"photoid"}) != null){
		                                           	String p_id = photoObj.getString("photoid");
		                                           	photo.setId(p_id);
		                                        }
		                                  		if(HttpUtil.getReturnValue(photoObj.toString(), new String[]{"index"}) != null){
		                                           	String p_index = photoObj.getString("index");
		                                           	photo.setIndex(p_index);
		                                        }
		                                  		if(HttpUtil.getReturnValue(photoObj.toString(), new String[]{"photo"}) != null){
		                                           	String p_photo = photoObj.getString("photo");
		                                           	photo.setPhoto(p_photo);
		                                        }
		                                  		if(HttpUtil.getReturnValue(photoObj.toString(), new String[]{"pdate"}) != null){
		                                           	String p_update = photoObj.getString("pdate");
		                                           	photo.setUpdateTime(p_update);
		                                        }
		                                  		if(HttpUtil.getReturnValue(photoObj.toString(), new String[]{"width"}) != null){
		                                           	String p_width = photoObj.getString("width");
		                                           	photo.setWidth(p_width);
		                                        }
		                                  		if(HttpUtil.getReturnValue(photoObj.toString(), new String[]{"height"}) != null){
		                                           	String p_height = photoObj.getString("height");
		                                           	photo.setHeight(p_height);
		                                        }
		                                  		if(HttpUtil.getReturnValue(photoObj.toString(), new String[]{"size"}) != null){
		                                           	String p_size = photoObj.getString("size");
		                                           	photo.setSize(p_size);
		                                        }
		                                  		
		                                  		Log.d(TAG, j+"-----photo size");
		                                  		getphotos.add(photo);
		                                  	}
		                                  	Log.d(TAG, getphotos.size()+" get size");
		                                  	dynamic.setDynamicPhotos(getphotos);
		                                }
		                        		// The adapter is notified and the indicators stopped once
		                        		// per appended post. The refresh time shown is whatever
		                        		// DateUtil.getDate returns at that moment.
		                        		dynamics.add(dynamic);
		                        		adapter.notifyDataSetChanged();
		                        		listView.stopLoadMore();
		                        		listView.stopRefresh();
		                        		listView.setRefreshTime(DateUtil.getDate());
		                			}
		                		}
		                	}else{
		                		// Code "1002" is the one failure shown without a toast.
		                		if (!c.equals("1002")) {
		                			ToastUtil.showToast(MainAct.context, m, Toast.LENGTH_SHORT);
								}
		                		
		                	}
		                }
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					// A null result arrives when the HTTP call returned nothing.
					ToastUtil.showToast(MainAct.context, "网络连接出错", Toast.LENGTH_SHORT);
					// no network: show the cached first page instead
					if(firstPage  ){
	                			String huancundata = FileUtil.readFile(FileName, MainAct.context);
	                			h.sendMessage(h.obtainMessage(1, huancundata));
	                		}
					// Returning here skips the break; nothing else follows in this method.
					return;
				}
	            break;
	        }
		};
	};
	
	Runnable r_getdynamic = new Runnable() {
		
		@Override
		public void run() {
			JSONObject obj = new JSONObject();
	        try {
				obj.put("u", MyMsg.getInstance().getId());
	        	obj.put("k", MyMsg.getInstance().getKey());
	        	// "uid" is the session's own id, the same value as "u".
	        	obj.put("uid", MyMsg.getInstance().getId());
	        	obj.put("type", "def");
	        	obj.put("index", lastIndex);
	        	obj.put("order", "1");
	        	obj.put("count", count);
	        	// The result may be null; the handler then shows an error and may fall back to the
	        	// cached page.
	        	String result = HttpUtil.execute("https://data.app.example/xl/dynamic_list", obj.toString(), null, 0, 0);
	        	// Only JSONException is caught below, so a failure while building the body posts
	        	// no message.
	        	Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				h.sendMessage(msg);
	        	
	        	
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}
	};
	
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.xinglufrag_menu:
			// Opens the popup only when it is hidden and switches the icon to its expanded image;
			// the dismiss listener switches it back.
			if(!popupWindow.isShowing()){
				popupWindow.showAsDropDown(arg0);
				imgMenu.setBackgroundResource(R.drawable.menuzhankai);
			}
			break;
		case R.id.xinglufrag_fabu:
			Intent i = new Intent(getActivity(),FaBuActivity.class);
			startActivity(i);
			break;

		default:
			break;
		}
		
	}

	@Override
	public void onRefresh() {
		// A fresh first page will overwrite the cached file, and lastIndex restarts at "0".
		firstPage = true;
		lastIndex = "0";
		// Clearing before the fetch keeps the new first page from being appended after stale
		// posts.
		dynamics.clear();
		adapter.notifyDataSetChanged();
		new Thread(r_getdynamic).start();
	}

	@Override
	public void onLoadMore() {
		// Continues from lastIndex. Once a first page has been saved, firstPage is false, so these
		// later pages are never cached.
		new Thread(r_getdynamic).start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause, so the page name is tracked for exactly the time the
		// fragment is resumed.
		MobclickAgent.onPageStart("pagemainview01_dongtai");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("pagemainview01_dongtai");
	}
}
