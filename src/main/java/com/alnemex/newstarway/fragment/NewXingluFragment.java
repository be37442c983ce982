/*
 * Shows a paged list of AdvEntity items in an XListView. r_getadv runs on a worker thread. It
 * sends the session id and key together with the current index and count, then passes the raw
 * response string to the handler h. h parses the "datas" array and appends one AdvEntity per
 * element to advs, the list the adapter also reads. It keeps the last element's "index" so the
 * next load continues from there. Pull-to-refresh empties the list and resets the cursor to "0";
 * load-more reruns the same request from the current cursor.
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
import com.alnemex.newstarway.adapter.NewXingLuAdapter;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.entity.AdvEntity;
import com.alnemex.newstarway.ui.XListView;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.starwayDK.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewXingluFragment extends Fragment implements XListView.IXListViewListener{

	public final static String TAG = "NewXingluFragment";
	private View v;
	private List<AdvEntity> advs = new ArrayList<AdvEntity>();
	private AdvEntity adv;
	/**
	 * Paging cursor sent as "index". It starts at "0", the handler overwrites it with each parsed
	 * item's index, and onRefresh resets it.
	 */
	private String index = "0";
	/**
	 * Page size sent as "count" on every request; it never changes.
	 */
	private String count = "10";
	private XListView xListView;
	private NewXingLuAdapter adapter;
	/**
	 * Runs on a background thread. If building the body or the HTTP call throws, the exception is
	 * swallowed and no message is posted, so the handler does not run for that attempt.
	 */
	Runnable r_getadv = new Runnable() {
		
		@Override
		public void run() {
			try {
				JSONObject obj = new JSONObject();
				obj.put("u", MyMsg.getInstance().getId());
               	obj.put("k", MyMsg.getInstance().getKey());
               	obj.put("index", index);
               	obj.put("count", count);
               	obj.put("order", "1");
               	obj.put("s", "1");
               	String result = HttpUtil.execute("https://data.app.example/xl/adv_list02", obj.toString(), null, 0, 0);
               	// The response goes to h as what=1. A null result reaches the handler's
               	// network-failure branch.
               	h.sendMessage(h.obtainMessage(1, result));
			} catch (Exception e) {
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.newxinglufrag, null);
		
		return v;
	}
	
	private void initView(){
		// The request starts before xListView and adapter are assigned. Its result is only handled
		// later through h, which reads both fields.
		new Thread(r_getadv).start();
		xListView = (XListView)v.findViewById(R.id.newxinglufrag_xlistview);
		xListView.setPullLoadEnable(true);
		xListView.setXListViewListener(this);
		adapter = new NewXingLuAdapter(getActivity(), advs);
		xListView.setAdapter(adapter);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView reads v, so it must run after onCreateView has inflated it.
		initView();
	}
	
	Handler h = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Both indicators are stopped whatever started the request, because refresh and
				// load-more share one message code.
				xListView.stopRefresh();
				xListView.stopLoadMore();
				String data = null;
				if(msg.obj != null){
					data = msg.obj.toString();
					Log.d(TAG, "get the adv data:"+data);
					try {
						JSONObject obj_data = new JSONObject(data);
						String c = null,m = null;
						// Each key is read only when HttpUtil.getReturnValue reports it non-null,
						// so an absent key is skipped rather than making getString throw.
						if(HttpUtil.getReturnValue(obj_data.toString(), new String[]{"c"}) != null){
		                   	c = obj_data.getString("c");
		                }
		                if(HttpUtil.getReturnValue(obj_data.toString(), new String[]{"m"}) != null){
		                   	m = obj_data.getString("m");
		                }
		                if(HttpUtil.getReturnValue(obj_data.toString(), new String[]{"datas"}) != null){
		                	JSONArray array = obj_data.getJSONArray("datas");
		                	for(int i = 0;i<array.length();i++){
		                		// optJSONObject gives the element at i as an object, or null if it
		                		// is not one.
		                		JSONObject obj = array.optJSONObject(i);
		                		adv = new AdvEntity();
		                		if(HttpUtil.getReturnValue(obj.toString(), new String[]{"photo"}) != null){
		                           	String photo = obj.getString("photo");
		                           	adv.setAdv_photo(photo);
		                        }
		                		if(HttpUtil.getReturnValue(obj.toString(), new String[]{"index"}) != null){
		                           	// The local shadows the field, hence the qualified assignment.
		                           	// After the loop the cursor holds the last item's index; if
		                           	// the last item has "40", the next load-more requests from
		                           	// "40".
		                           	String index = obj.getString("index");
		                           	NewXingluFragment.this.index = index;
		                        }
		                		if(HttpUtil.getReturnValue(obj.toString(), new String[]{"state"}) != null){
		                           	String state = obj.getString("state");
		                           	adv.setAdv_state(state);
		                        }
		                		if(HttpUtil.getReturnValue(obj.toString(), new String[]{"id"}) != null){
		                           	String id = obj.getString("id");
		                           	adv.setAdv_id(id);
		                        }
		                		if(HttpUtil.getReturnValue(obj.toString(), new String[]{"date"}) != null){
		                           	String date = obj.getString("date");
		                           	adv.setAdv_time(date);
		                        }
		                		if(HttpUtil.getReturnValue(obj.toString(), new String[]{"name"}) != null){
		                           	String name = obj.getString("name");
		                           	adv.setName(name);
		                        }
		                		if(HttpUtil.getReturnValue(obj.toString(), new String[]{"weight"}) != null){
		                           	String weight = obj.getString("weight");
		                           	adv.setpWidth(weight);
		                        }
		                		if(HttpUtil.getReturnValue(obj.toString(), new String[]{"height"}) != null){
		                           	String height = obj.getString("height");
		                           	adv.setpHeight(height);
		                        }
		                		if(HttpUtil.getReturnValue(obj.toString(), new String[]{"rid"}) != null){
		                           	String rid = obj.getString("rid");
		                           	adv.setAdv_rid(rid);
		                        }
		                		if(HttpUtil.getReturnValue(obj.toString(), new String[]{"dream"}) != null){
		                           	String dream = obj.getString("dream");
		                           	adv.setAdv_dream(dream);
		                        }
		                		if(HttpUtil.getReturnValue(obj.toString(), new String[]{"content"}) != null){
		                           	String content = obj.getString("content");
		                           	adv.setAdv_content(content);
		                        }
		                		// Each element gets a fresh AdvEntity in the shared field, and the
		                		// adapter is notified once per appended item.
		                		advs.add(adv);
		                		adapter.notifyDataSetChanged();
		                	}
		                }
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(MainAct.context, "联网失败", Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
			
		};
	};

	@Override
	public void onRefresh() {
		// Clearing first and resetting the cursor makes the next response rebuild the list from
		// the first page instead of appending to old rows.
		advs.clear();
		adapter.notifyDataSetChanged();
		index = "0";
		new Thread(r_getadv).start();
	}

	@Override
	public void onLoadMore() {
		// Loads the next page from whatever index the last response left.
		new Thread(r_getadv).start();
	}
}
