/*
 * Shows the user's private-message conversations in a pull-to-refresh, load-more list and opens
 * the other party's profile when a row is tapped. Each refresh or load-more starts a
 * GetListThread, which posts the raw HTTP response to the handler on the main thread. The handler
 * parses the JSON into Sixin objects, appends them to sixins through add(), which skips duplicate
 * ids, and tells MyAdapter to redraw. Paging works by sending the index of the last loaded entry
 * as the cursor for the next request. Row avatars come from the ImgManager cache or are fetched on
 * a single background executor.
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
import com.alnemex.newstarway.manager.ImgManager;
import com.alnemex.newstarway.ui.XListView;
import com.alnemex.newstarway.utils.GetBitmapTask;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.starwayDK.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for back clicks, XListView refresh and load-more, and row taps.
 */
public class SixinListAct extends Activity implements View.OnClickListener,
		XListView.IXListViewListener, AdapterView.OnItemClickListener {
	public static final String TAG_STRING = "SixinListAct";

	public static final int FLAG_SIXIN_LIST = 1;

	private XListView xListView;

	private FrameLayout backFrameLayout;

	/**
	 * The one list backing the adapter; it is only written on the main thread, through add(), and
	 * is read by the adapter, onLoadMore and onItemClick.
	 */
	private List<Sixin> sixins = new ArrayList<Sixin>();

	/**
	 * Cursor for the first request; "0" is also the value onRefresh and an empty-list load-more
	 * send.
	 */
	private String index = "0";

	/**
	 * Reused as scratch by the handler's parse loop; each item gets a fresh Sixin before it is
	 * stored.
	 */
	private Sixin sixin;

	private MyAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sixinlistact);
		init();
	}

	private void init() {
		backFrameLayout = (FrameLayout) findViewById(R.id.sixinlist_backlayout);
		backFrameLayout.setOnClickListener(this);
		// The listener is wired and then the layout is hidden, so onClick's finish branch only
		// runs if the layout is shown again.
		backFrameLayout.setVisibility(View.GONE);
		xListView = (XListView) findViewById(R.id.sixinlist_xlistview);
		xListView.setPullRefreshEnable(true);
		xListView.setPullLoadEnable(true);
		xListView.setXListViewListener(this);
		xListView.setOnItemClickListener(this);
		adapter = new MyAdapter();
		xListView.setAdapter(adapter);
		// Loads the first page as soon as the list is ready; the result comes back through the
		// handler.
		new GetListThread(index).start();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLAG_SIXIN_LIST:
				// Both indicators are stopped on every reply, because the same message answers
				// refresh and load-more alike.
				xListView.stopRefresh();
				xListView.stopLoadMore();
				if (msg.obj != null) {
					String data = msg.obj.toString();
					try {
						String cCode="";
						String mCode="";
						JSONObject object = new JSONObject(data);
						// c and m start as empty strings, so a reply without c falls into the else
						// branch and shows m, or an empty toast if m is also missing.
						if(HttpUtil.getReturnValue(object.toString(), "c")!=null){
							cCode=object.getString("c");
						}
						if(HttpUtil.getReturnValue(object.toString(), "m")!=null){
							mCode=object.getString("m");
						}
						if (cCode.equals("1")) {
							if(HttpUtil.getReturnValue(object.toString(), "datas")!=null){
								JSONArray array = object.getJSONArray("datas");
								// Each datas element becomes one Sixin, and a field is set only
								// when HttpUtil.getReturnValue reports that key; any other field
								// stays null.
								for (int i = 0; i < array.length(); i++) {
									sixin = new Sixin();
									JSONObject o = array.optJSONObject(i);
									if(HttpUtil.getReturnValue(o.toString(), "id")!=null){
										String id = o.getString("id");
										sixin.setId(id);
									}
									if(HttpUtil.getReturnValue(o.toString(), "index")!=null){
										String index = o.getString("index");
										sixin.setIndex(index);
									}
									if(HttpUtil.getReturnValue(o.toString(), "hdid")!=null){
										String hdid = o.getString("hdid");
										sixin.setHdid(hdid);
									}
									if(HttpUtil.getReturnValue(o.toString(), "suid")!=null){
										String suid = o.getString("suid");
										sixin.setSuid(suid);
									}
									if(HttpUtil.getReturnValue(o.toString(), "suname")!=null){
										String suname = o.getString("suname");
										sixin.setSuname(suname);
									}
									if(HttpUtil.getReturnValue(o.toString(), "suheader")!=null){
										String suheader = o.getString("suheader");
										sixin.setSuheader(suheader);
									}
									if(HttpUtil.getReturnValue(o.toString(), "ctype")!=null){
										String ctype = o.getString("ctype");
										sixin.setCtype(ctype);
									}
									if(HttpUtil.getReturnValue(o.toString(), "text")!=null){
										String text = o.getString("text");
										sixin.setText(text);
									}
									if(HttpUtil.getReturnValue(o.toString(), "photo")!=null){
										String photo = o.getString("photo");
										sixin.setPhoto(photo);
									}
									if(HttpUtil.getReturnValue(o.toString(), "voice")!=null){
										String voice = o.getString("voice");
										sixin.setVoice(voice);
									}
									if(HttpUtil.getReturnValue(o.toString(), "length")!=null){
										String length = o.getString("length");
										sixin.setLength(length);
									}
									if(HttpUtil.getReturnValue(o.toString(), "voiceext")!=null){
										String voiceext = o
												.getString("voiceext");
										sixin.setVoiceext(voiceext);
									}
									// Only new ids are appended. If ids 5 and 6 are shown and a
									// refresh returns 6 and 7, only 7 is added at the end, and
									// entry 6 keeps its old data.
									add(sixin);
									adapter.notifyDataSetChanged();
								}
							}
						}else {
							Toast.makeText(SixinListAct.this, mCode, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else {
					// A null obj means HttpUtil.execute returned nothing, so a network-error toast
					// is shown and the list is left as it was.
					Toast.makeText(SixinListAct.this, "网络连接出错	", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		};
	};

	// Adds the message only if no entry with the same id is already in the list
	private void add(Sixin sixin) {
		// A linear scan by id; the size check and the loop give the same result on an empty list,
		// since the loop simply does not run.
		if (sixins.size() > 0) {
			for (int i = 0; i < sixins.size(); i++) {
				if (sixins.get(i).getId().equals(sixin.getId())) {
					return;
				}
			}
			sixins.add(sixin);
		}else {
			sixins.add(sixin);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sixinlist_backlayout:
			SixinListAct.this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// A refresh asks again from cursor "0" and does not clear sixins, so it can only append
		// entries whose ids are not yet listed.
		new GetListThread("0").start();
	}

	@Override
	public void onLoadMore() {
		// Uses the last entry's index as the paging cursor. If the last row has index "42", the
		// request sends index "42" with count "15"; an empty list falls back to "0".
		new GetListThread(sixins.isEmpty() ? "0" : sixins.get(sixins.size() - 1).getIndex()).start();
	}

	class GetListThread extends Thread {
		/**
		 * order and count are the same for every request; only the index cursor changes.
		 */
		private String order = "1";

		private String count = "15";

		private String index;

		public GetListThread(String index) {
			this.index = index;
		}

		@Override
		public void run() {
			super.run();
			JSONObject object = new JSONObject();
			try {
				object.put("u", MyMsg.getInstance().getId());
				object.put("k", MyMsg.getInstance().getKey());
				object.put("order", order);
				object.put("count", count);
				object.put("index", index);
				String result = HttpUtil.execute("https://data.app.example/xl/get_latest_hd_chat_list2",
						object.toString(), null, 0, 0);
				// The result is posted even when it is null, so that the handler can show the
				// network-error toast.
				handler.sendMessage(handler.obtainMessage(FLAG_SIXIN_LIST,
						result));
			} catch (JSONException e) {
				// If building the request fails, nothing is posted, so stopRefresh and
				// stopLoadMore are not called for this request.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		User user = new User();
		// The tapped position is reduced by one before indexing sixins, so position 1 maps to the
		// first conversation; only the sender's suid is passed to DangAnAct.
		user.setId(sixins.get(position - 1).getSuid());
		Bundle bundle = new Bundle();
		bundle.putSerializable("user", user);
		Intent intent = new Intent(SixinListAct.this, DangAnAct.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Holds one conversation entry exactly as the server sent it; every field is kept as a string
	 * with no conversion.
	 */
	class Sixin {
		private String id;

		private String index;

		private String hdid;

		private String suid;

		private String suname;

		private String suheader;

		private String ctype;

		private String text;

		private String photo;

		private String voice;

		private String length;

		private String voiceext;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getIndex() {
			return index;
		}

		public void setIndex(String index) {
			this.index = index;
		}

		public String getHdid() {
			return hdid;
		}

		public void setHdid(String hdid) {
			this.hdid = hdid;
		}

		public String getSuid() {
			return suid;
		}

		public void setSuid(String suid) {
			this.suid = suid;
		}

		public String getSuname() {
			return suname;
		}

		public void setSuname(String suname) {
			this.suname = suname;
		}

		public String getSuheader() {
			return suheader;
		}

		public void setSuheader(String suheader) {
			this.suheader = suheader;
		}

		public String getCtype() {
			return ctype;
		}

		public void setCtype(String ctype) {
			this.ctype = ctype;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getPhoto() {
			return photo;
		}

		public void setPhoto(String photo) {
			this.photo = photo;
		}

		public String getVoice() {
			return voice;
		}

		public void setVoice(String voice) {
			this.voice = voice;
		}

		public String getLength() {
			return length;
		}

		public void setLength(String length) {
			this.length = length;
		}

		public String getVoiceext() {
			return voiceext;
		}

		public void setVoiceext(String voiceext) {
			this.voiceext = voiceext;
		}
	}

	/**
	 * Reads straight from sixins, so notifyDataSetChanged after add() is all it needs to show new
	 * rows.
	 */
	class MyAdapter extends BaseAdapter {
		
		ExecutorService pool;
		
		@Override
		public int getCount() {
			return sixins.size();
		}

		@Override
		public Object getItem(int position) {
			return sixins.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// The executor is created on the first getView call and kept; being single-threaded,
			// it runs avatar downloads one at a time, in the order rows request them.
			if (pool==null) {
				pool=Executors.newSingleThreadExecutor();
			}
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(SixinListAct.this).inflate(
						R.layout.sixinlistitem, null);
				viewHolder.header = (ImageView) convertView
						.findViewById(R.id.sixinlistitem_header_iv);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.sixinlistitem_name_tv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// A cached bitmap is shown at once. Otherwise a GetBitmapTask bound to this row's
			// ImageView is queued with the suheader URL.
			if (ImgManager.getBitmap(sixins.get(position).getSuheader())!=null) {
				viewHolder.header.setImageBitmap(ImgManager.getBitmap(sixins.get(position).getSuheader()));
			}else {
				GetBitmapTask task=new GetBitmapTask(viewHolder.header);
				task.executeOnExecutor(pool, sixins.get(position).getSuheader());
			}
			viewHolder.name.setText(sixins.get(position).getSuname());
			return convertView;
		}

		class ViewHolder {
			private ImageView header;

			private TextView name;
		}
	}
}
