/*
 * Shows a paged list of JiHuiEntity items in an XListView. Runnable r runs on a background thread
 * and posts the user's id and key from MyMsg, plus type 3, order 1, the current index and count,
 * to the activity list endpoint. It passes the raw reply to handler h as message 1. h stops the
 * list indicators, turns each element of d into an entity appended to jihuis (which JihuiAdapter
 * displays), and keeps the last element's index for the next page. Refresh clears the list and
 * resets index to "0", load-more reuses the stored index, and tapping a row opens JihuiDetail.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alnemex.newstarway.adapter.JihuiAdapter;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.entity.JiHuiEntity;
import com.alnemex.newstarway.ui.XListView;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.starwayDK.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJiHuiAct extends Activity implements XListView.IXListViewListener,View.OnClickListener,AdapterView.OnItemClickListener {
	public static final String TAG = "MyJiHuiAct";
	
	private XListView xListView;
	private JihuiAdapter adapter;
	private FrameLayout backLayout;
	
	/**
	 * Paging cursor sent as index: "0" for the first page, then the index of the last parsed item,
	 * so each load-more continues from there.
	 */
	private String index="0";
	/**
	 * Page size sent with every request.
	 */
	private String count="10";
	
	private JiHuiEntity jihui;
	
	/**
	 * The adapter was given this same list, so changes appear once notifyDataSetChanged is called.
	 */
	private List<JiHuiEntity> jihuis=new ArrayList<JiHuiEntity>();
	
	Handler h = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Both indicators are stopped for every reply, whichever action started the
				// request.
				xListView.stopLoadMore();
				xListView.stopRefresh();
				String c = null;
				String m = null;
				if (msg.obj != null) {
					String data = msg.obj.toString(); // http获取到的数据
					try {
						JSONObject obj_data = new JSONObject(data);

						// A key is read only when HttpUtil.getReturnValue finds it; otherwise c
						// and m stay null.
						if (null != HttpUtil.getReturnValue(obj_data.toString(), new String[]{"c"})) {
							c = obj_data.getString("c");
						}
						if (null != HttpUtil.getReturnValue(obj_data.toString(), new String[]{"m"})) {
							m = obj_data.getString("m");
						}
						
						// Items are added only when c is "1"; a null c goes to the else branch.
						if(c != null && c.equals("1")){
							
							if (null != HttpUtil.getReturnValue(obj_data.toString(), new String[]{"d"})) {
								JSONArray d_array=obj_data.getJSONArray("d");
								// For example, for two items with index "10" and "20", both
								// entities are appended and index ends as "20"; an item without
								// index leaves index unchanged.
								for (int i = 0; i < d_array.length(); i++) {
									jihui=new JiHuiEntity();
									JSONObject d_obj = d_array.optJSONObject(i);
									if (null != HttpUtil.getReturnValue(d_obj.toString(), new String[]{"index"})) {
										index=d_obj.getString("index");
									}
									if (null != HttpUtil.getReturnValue(d_obj.toString(), new String[]{"id"})) {
										jihui.setId(d_obj.getString("id"));
									}
									if (null != HttpUtil.getReturnValue(d_obj.toString(),new String[]{"title"})) {
										jihui.setTitle(d_obj.getString("title"));
									}
									if (null != HttpUtil.getReturnValue(d_obj.toString(),new String[]{"ruler"})) {
										jihui.setRuler(d_obj.getString("ruler"));
									}
									if (null != HttpUtil.getReturnValue(d_obj.toString(),new String[]{"atype"})) {
										jihui.setAtype(d_obj.getString("atype"));
									}
									if (null != HttpUtil.getReturnValue(d_obj.toString(),new String[]{"flag"})) {
										jihui.setFlag(d_obj.getString("flag"));
									}
									if (null != HttpUtil.getReturnValue(d_obj.toString(),new String[]{"state"})) {
										jihui.setState(d_obj.getString("state"));
									}
									if (null != HttpUtil.getReturnValue(d_obj.toString(),new String[]{"begintime"})) {
										jihui.setBeginTime(d_obj.getString("begintime"));
									}
									if (null != HttpUtil.getReturnValue(d_obj.toString(),new String[]{"endtime"})) {
										jihui.setEndTime(d_obj.getString("endtime"));
									}
									if (null != HttpUtil.getReturnValue(d_obj.toString(),new String[]{"photo"})) {
										jihui.setPhoto(d_obj.getString("photo"));
									}
									
									jihuis.add(jihui);
								}
								
								// This runs once per reply after all items are appended.
								adapter.notifyDataSetChanged();
								
							}
						} else if(!"1002".equals(c)){
							// A code other than "1" is shown as its message if the response
							// carried m.
							if (m != null) {
								Toast.makeText(MyJiHuiAct.this, m, Toast.LENGTH_SHORT).show();
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else { // 网络连接错误
					// A null obj means HttpUtil.execute returned null.
					Toast.makeText(MyJiHuiAct.this, "网络连接出错",Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		}
		  
	  };
	  
	  /**
	   * Reads index and count at run time, so each thread sends whatever value they hold when it
	   * starts.
	   */
	  Runnable r = new Runnable() {
			
			@Override
			public void run() {
				JSONObject obj = new JSONObject();
				
				try {
					obj.put("u", MyMsg.getInstance().getId());
					obj.put("k", MyMsg.getInstance().getKey());
					// type and order are sent as the strings "3" and "1".
					obj.put("type", 3 + "");
					obj.put("index", index);
					obj.put("order", 1 + "");
					obj.put("count", count);
					
					String httpUrl = "https://data.app.example/xl/activity_list02";
					
					String str_returnData = HttpUtil.execute(httpUrl, obj.toString(), null, 0, 0);
					
					h.sendMessage(h.obtainMessage(1,str_returnData));
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		private void init(){
			
			backLayout = (FrameLayout) findViewById(R.id.myjihui_back_layout);
			backLayout.setOnClickListener(this);
			// The back layout is this activity's only registered click source, and it starts
			// hidden.
			backLayout.setVisibility(View.GONE);
			
			xListView=(XListView)findViewById(R.id.myjihui_xlistview);
			xListView.setOnItemClickListener(this);
			// Enabling load-more lets XListView call onLoadMore.
			xListView.setPullLoadEnable(true);
			xListView.setXListViewListener(this);
			adapter=new JihuiAdapter(MyJiHuiAct.this,jihuis);
			xListView.setAdapter(adapter);
		}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myjihuiact);
		init();
		// Loads the first page, with index "0", once the views exist.
		new Thread(r).start();
	}

	@Override
	public void onRefresh() {
		// Clearing the list and resetting index makes the reply replace the list instead of being
		// appended.
		jihuis.clear();
		adapter.notifyDataSetChanged();
		index="0";
		new Thread(r).start();
	}

	@Override
	public void onLoadMore() {
		// Appends the next page, using the index left by the previous reply.
		new Thread(r).start();
	}

	@Override
	public void onClick(View v) {
		// Any click that reaches this listener closes the activity.
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Bundle bundle=new Bundle();
		// The clicked position is reduced by one, so position 1 maps to jihuis.get(0).
		bundle.putSerializable("jihui", jihuis.get(arg2-1));
		
		Intent intent=new Intent(this,JihuiDetail.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

}
