/*
 * Shows a paged list of JiHuiEntity items filtered by a category code (atype), with six tabs that
 * choose the code and a pull-to-refresh, load-more XListView. A tab click or the first start calls
 * clickTheBtn, which either starts a MyRunnable thread that posts the server's JSON reply to the
 * handler, or, when offline, rebuilds the list from the cached file for that category. The handler
 * parses the reply into getData, the list the adapter shows, and writes the first page of each
 * category to its cache file through saveSomefile. The atype, index, isFirstPage and isRefresh
 * fields carry state between these steps, and all list changes happen on the handler's thread.
 */
package com.alnemex.newstarway.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alnemex.newstarway.activity.JihuiDetail;
import com.alnemex.newstarway.activity.MainAct;
import com.alnemex.newstarway.adapter.JihuiAdapter;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.entity.JiHuiEntity;
import com.alnemex.newstarway.ui.MyListView2;
import com.alnemex.newstarway.ui.XListView;
import com.alnemex.newstarway.utils.DateUtil;
import com.alnemex.newstarway.utils.FileUtil;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.starwayDK.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JiHuiFragment extends Fragment implements View.OnClickListener,
		MyListView2.OnRefreshListener, XListView.IXListViewListener,
		AdapterView.OnItemClickListener {

	/**
	 * Refresh time shown in the list header; set by initView and onRefresh, and pushed to the
	 * header on every handler message.
	 */
	private String lastRefrashTime = "";

	private View rootView;
	private LinearLayout quanbulayout;
	private Button quanbuBtn;
	private LinearLayout pingmianlayout;
	private Button pingmianBtn;
	private LinearLayout yingshilayout;
	private Button yingshiBtn;
	private LinearLayout yinyuelayout;
	private Button yinyueBtn;
	private LinearLayout paishelayout;
	private Button paisheBtn;
	private LinearLayout yishulayout;
	private Button yishuBtn;
	private XListView xListView;

	private static final String TAG = "JiHuiFragment";

	// 全部：null，0：其他，1：影视，2：音乐，3：电视，4：摩特
	private String atype = null;

	/**
	 * ALL is null, so code must test atype with == null before calling equals on it; the request
	 * then omits the atype key entirely.
	 */
	public static final String ATYPE_ALL = null;
	public static final String ATYPE_YINGSHI = "1";
	public static final String ATYPE_YINYUE = "2";
	public static final String ATYPE_DIANSHI = "3";
	public static final String ATYPE_MOTE = "4";
	public static final String ATYPE_QITA = "0";

	/**
	 * Per-category cache file names; saveSomefile writes them and the offline branch of
	 * clickTheBtn reads them with the same atype-to-file mapping, so both must change together.
	 */
	private String fileName_atypeallString = "atype_all";
	private String fileName_atypeyingshiString = "atype_yingshi";
	private String fileName_atypeyinyueString = "atype_yinyue";
	private String fileName_atypedianshiString = "atype_dianshi";
	private String fileName_atypemoteString = "atype_mote";
	private String fileName_atypeqitaString = "atype_qita";

	/**
	 * isRefresh is true after a pull-to-refresh and false after a load-more. When true, the
	 * handler clears the list before appending, so a refresh replaces rather than extends.
	 */
	private boolean isRefresh = false;
	/**
	 * True until the first successful reply after a category load; that reply clears the list and
	 * is cached as the category's offline copy.
	 */
	private boolean isFirstPage = true;

	/**
	 * Shared with the adapter by reference, so it is cleared and filled in place rather than
	 * replaced.
	 */
	private List<JiHuiEntity> getData = new ArrayList<JiHuiEntity>();
	JihuiAdapter adapter;
	/**
	 * Paging cursor for load-more. Parsing overwrites it with each item's "index" field, so it
	 * ends at the last item's value. For example, if the last item parsed has index "30", the next
	 * onLoadMore requests from "30".
	 */
	private String index = "0";
	/**
	 * Page size sent with every request.
	 */
	private String count = "15";
	/**
	 * Scratch holder reused while parsing and by onItemClick; it holds no lasting state.
	 */
	private JiHuiEntity jihui;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the layout's root layout params are not applied against
		// the container.
		rootView = inflater.inflate(R.layout.jihuifrag_xlistview, null);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView must run first, because clickTheBtn may touch the adapter it creates.
		initView();
		if (getData.size() > 0) {
			getData.clear();
		}
		// Every new activity start shows the All category from index 0.
		atype = ATYPE_ALL;
		clickTheBtn();
	}

	private void initView() {
		// Sets the header's refresh time before the list exists, so the first reply has a time to
		// show.
		updateTime();
		quanbulayout = (LinearLayout) rootView
				.findViewById(R.id.jihuifrag_quanbu_layout);
		quanbulayout.setOnClickListener(this);
		quanbuBtn = (Button) rootView.findViewById(R.id.jihuifrag_quanbu_btn);

		pingmianlayout = (LinearLayout) rootView
				.findViewById(R.id.jihuifrag_pingmian_layout);
		pingmianlayout.setOnClickListener(this);
		pingmianBtn = (Button) rootView
				.findViewById(R.id.jihuifrag_pingmian_btn);

		yingshilayout = (LinearLayout) rootView
				.findViewById(R.id.jihuifrag_yingshi_layout);
		yingshilayout.setOnClickListener(this);
		yingshiBtn = (Button) rootView.findViewById(R.id.jihuifrag_yingshi_btn);

		yinyuelayout = (LinearLayout) rootView
				.findViewById(R.id.jihuifrag_yinyue_layout);
		yinyuelayout.setOnClickListener(this);
		yinyueBtn = (Button) rootView.findViewById(R.id.jihuifrag_yinyue_btn);

		paishelayout = (LinearLayout) rootView
				.findViewById(R.id.jihuifrag_paishe_layout);
		paishelayout.setOnClickListener(this);
		paisheBtn = (Button) rootView.findViewById(R.id.jihuifrag_paishe_btn);

		yishulayout = (LinearLayout) rootView
				.findViewById(R.id.jihuifrag_yishu_layout);
		yishulayout.setOnClickListener(this);
		yishuBtn = (Button) rootView.findViewById(R.id.jihuifrag_yishu_btn);

		xListView = (XListView) rootView.findViewById(R.id.jihuifrag_content_list);
		// Enables the footer that triggers onLoadMore.
		xListView.setPullLoadEnable(true);
		adapter = new JihuiAdapter(getActivity(), getData);
		xListView.setAdapter(adapter);
		xListView.setXListViewListener(this);
		xListView.setOnItemClickListener(this);

	}

	private void updateTime() {
		lastRefrashTime = DateUtil.getDate();
	}

	@Override
	public void onClick(View view) {
		// Each tab passes its position (1 to 6) to setEnableFalse for highlighting and sets an
		// atype. The pingmian tab selects "1", yingshi "2", yinyue "3", paishe "4" and yishu "0".
		switch (view.getId()) {
		case R.id.jihuifrag_quanbu_layout:
			setEnableFalse(1);
			atype = ATYPE_ALL;
			clickTheBtn();
			break;
		case R.id.jihuifrag_pingmian_layout:
			setEnableFalse(2);
			atype = ATYPE_YINGSHI;
			clickTheBtn();
			break;
		case R.id.jihuifrag_yingshi_layout:
			setEnableFalse(3);
			atype = ATYPE_YINYUE;
			clickTheBtn();
			break;
		case R.id.jihuifrag_yinyue_layout:
			setEnableFalse(4);
			atype = ATYPE_DIANSHI;
			clickTheBtn();
			break;
		case R.id.jihuifrag_paishe_layout:
			setEnableFalse(5);
			atype = ATYPE_MOTE;
			clickTheBtn();
			break;
		case R.id.jihuifrag_yishu_layout:
			setEnableFalse(6);
			atype = ATYPE_QITA;
			clickTheBtn();
			break;
		default:
			break;
		}
	}

	private void clickTheBtn() {
		// Online, only the request is started; the list is cleared later, when the first page
		// arrives, so old rows stay visible until then.
		if (FileUtil.isNetworkConnected(MainAct.context)) {
			isFirstPage = true;
			new MyRunnable(atype, "0").start();
		} else {
			// Offline, the list is cleared at once, so an empty or missing cache shows an empty
			// list.
			if (getData != null) {
				getData.clear();
			}
			String dataString = "";
			if (atype == null) {
				dataString = FileUtil.readFile(fileName_atypeallString,
						MainAct.context);
			} else if (atype.equals(ATYPE_YINGSHI)) {
				dataString = FileUtil.readFile(fileName_atypeyingshiString,
						MainAct.context);
			} else if (atype.equals(ATYPE_YINYUE)) {
				dataString = FileUtil.readFile(fileName_atypeyinyueString,
						MainAct.context);
			} else if (atype.equals(ATYPE_DIANSHI)) {
				dataString = FileUtil.readFile(fileName_atypedianshiString,
						MainAct.context);
			} else if (atype.equals(ATYPE_MOTE)) {
				dataString = FileUtil.readFile(fileName_atypemoteString,
						MainAct.context);
			} else if (atype.equals(ATYPE_QITA)) {
				dataString = FileUtil.readFile(fileName_atypeqitaString,
						MainAct.context);
			}
			// Without a cached copy there is nothing to parse, but the adapter must still be told
			// the list was cleared.
			if (dataString == null || dataString.equals("")) {
				adapter.notifyDataSetChanged();
				return;
			}
			try {
				JSONObject obj_data = new JSONObject(dataString);
				// The cache holds the raw first-page reply, so it is parsed with the same
				// field-by-field rules as the handler, each field copied only when
				// HttpUtil.getReturnValue returns non-null for that key. This also moves index to
				// the last cached item.
				if (HttpUtil.getReturnValue(obj_data.toString(),
						new String[] { "d" }) != null) {
					JSONArray array = obj_data.getJSONArray("d");
					for (int i = 0; i < array.length(); i++) {
						jihui = new JiHuiEntity();
						JSONObject obj = array.optJSONObject(i);
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "index" }) != null) {
							index = obj.getString("index");
						}
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "id" }) != null) {
							jihui.setId(obj.getString("id"));
						}
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "title" }) != null) {
							jihui.setTitle(obj.getString("title"));
						}
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "ruler" }) != null) {
							jihui.setRuler(obj.getString("ruler"));
						}
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "atype" }) != null) {
							jihui.setAtype(obj.getString("atype"));
						}
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "flag" }) != null) {
							jihui.setFlag(obj.getString("flag"));
						}
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "state" }) != null) {
							jihui.setState(obj.getString("state"));
						}
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "begintime" }) != null) {
							jihui.setBeginTime(obj.getString("begintime"));
						}
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "endtime" }) != null) {
							jihui.setEndTime(obj.getString("endtime"));
						}
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "photo" }) != null) {
							jihui.setPhoto(obj.getString("photo"));
						}
						getData.add(jihui);
					}
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Resets all six tabs to enabled, black on white; setEnableFalse calls it first so that
	 * exactly one tab stays highlighted.
	 */
	private void setEnableTrue() {
		quanbulayout.setEnabled(true);
		pingmianlayout.setEnabled(true);
		yingshilayout.setEnabled(true);
		yinyuelayout.setEnabled(true);
		paishelayout.setEnabled(true);
		yishulayout.setEnabled(true);

		quanbuBtn.setTextColor(getResources().getColor(R.color.black));
		quanbuBtn.setBackgroundColor(getResources().getColor(R.color.white));
		pingmianBtn.setTextColor(getResources().getColor(R.color.black));
		pingmianBtn.setBackgroundColor(getResources().getColor(R.color.white));
		yingshiBtn.setTextColor(getResources().getColor(R.color.black));
		yingshiBtn.setBackgroundColor(getResources().getColor(R.color.white));
		yinyueBtn.setTextColor(getResources().getColor(R.color.black));
		yinyueBtn.setBackgroundColor(getResources().getColor(R.color.white));
		paisheBtn.setTextColor(getResources().getColor(R.color.black));
		paisheBtn.setBackgroundColor(getResources().getColor(R.color.white));
		yishuBtn.setTextColor(getResources().getColor(R.color.black));
		yishuBtn.setBackgroundColor(getResources().getColor(R.color.white));
	}

	/**
	 * Marks the chosen tab white on red and disables it, so clicking the current category again
	 * fires nothing. A value outside 1 to 6 leaves every tab unchanged.
	 */
	private void setEnableFalse(int i) {
		switch (i) {
		case 1:
			setEnableTrue();
			quanbulayout.setEnabled(false);
			quanbuBtn.setTextColor(getResources().getColor(R.color.white));
			quanbuBtn.setBackgroundColor(getResources().getColor(R.color.red));
			break;
		case 2:
			setEnableTrue();
			pingmianlayout.setEnabled(false);
			pingmianBtn.setTextColor(getResources().getColor(R.color.white));
			pingmianBtn.setBackgroundColor(getResources().getColor(R.color.red));
			break;
		case 3:
			setEnableTrue();
			yingshilayout.setEnabled(false);
			yingshiBtn.setTextColor(getResources().getColor(R.color.white));
			yingshiBtn.setBackgroundColor(getResources().getColor(R.color.red));
			break;
		case 4:
			setEnableTrue();
			yinyuelayout.setEnabled(false);
			yinyueBtn.setTextColor(getResources().getColor(R.color.white));
			yinyueBtn.setBackgroundColor(getResources().getColor(R.color.red));
			break;
		case 5:
			setEnableTrue();
			paishelayout.setEnabled(false);
			paisheBtn.setTextColor(getResources().getColor(R.color.white));
			paisheBtn.setBackgroundColor(getResources().getColor(R.color.red));
			break;
		case 6:
			setEnableTrue();
			yishulayout.setEnabled(false);
			yishuBtn.setTextColor(getResources().getColor(R.color.white));
			yishuBtn.setBackgroundColor(getResources().getColor(R.color.red));
			break;
		default:
			break;
		}
	}

	/**
	 * Built when the fragment is constructed, so it runs on that thread's looper, and MyRunnable
	 * threads reach the UI only through it.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Both indicators are stopped for every message, so a failed or empty reply still ends
			// the spinner.
			xListView.stopRefresh();
			xListView.stopLoadMore();
			xListView.setRefreshTime(lastRefrashTime);
			JSONObject obj_data;
			switch (msg.what) {
			case 1:
				String c = null;
				String m = null;
				if (msg.obj != null) {
					String data = msg.obj.toString();
					try {
						obj_data = new JSONObject(data);
						if (HttpUtil.getReturnValue(obj_data.toString(),
								new String[] { "c" }) != null) {
							c = obj_data.getString("c");
						}
						if (HttpUtil.getReturnValue(obj_data.toString(),
								new String[] { "m" }) != null) {
							m = obj_data.getString("m");
						}
						// A "c" of "1" marks success. Other codes show the server text "m" as a
						// toast, except "1002", which is silent.
						if (c != null && c.equals("1")) {
							// Only the first page after a category load clears the list and is
							// cached. The cache uses the fragment's current atype, not the one the
							// thread requested.
							if (isFirstPage) {
								getData.clear();
								saveSomefile(atype, data);
								isFirstPage = false;
							}
							// A refresh also clears, so a pull-to-refresh on later pages replaces
							// the list instead of appending duplicates of page one.
							if (isRefresh && getData != null
									&& getData.size() > 0) {
								getData.clear();
							}
							if (HttpUtil.getReturnValue(obj_data.toString(),
									new String[] { "d" }) != null) {
								JSONArray array = obj_data.getJSONArray("d");
								// Items are appended in reply order, and each one moves the index
								// cursor that onLoadMore will send next.
								for (int i = 0; i < array.length(); i++) {
									jihui = new JiHuiEntity();
									JSONObject obj = array.optJSONObject(i);
									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "index" }) != null) {
										index = obj.getString("index");
									}
									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "id" }) != null) {
										jihui.setId(obj.getString("id"));
									}
									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "title" }) != null) {
										jihui.setTitle(obj.getString("title"));
									}
									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "ruler" }) != null) {
										jihui.setRuler(obj.getString("ruler"));
									}
									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "atype" }) != null) {
										jihui.setAtype(obj.getString("atype"));
									}
									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "flag" }) != null) {
										jihui.setFlag(obj.getString("flag"));
									}
									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "state" }) != null) {
										jihui.setState(obj.getString("state"));
									}
									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "begintime" }) != null) {
										jihui.setBeginTime(obj
												.getString("begintime"));
									}
									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "endtime" }) != null) {
										jihui.setEndTime(obj
												.getString("endtime"));
									}
									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "photo" }) != null) {
										jihui.setPhoto(obj.getString("photo"));
									}
									getData.add(jihui);
								}
								adapter.notifyDataSetChanged();
							}
						} else {
							if (!"1002".equals(c)) {
								if (m != null && getActivity() != null) {
									Toast.makeText(getActivity(),
											m,
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (getActivity() != null) {
					Toast.makeText(getActivity(), "网络连接出错",
							Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Restarts from index "0" without resetting isFirstPage, so a refresh after the first page
	 * does not rewrite the cache.
	 */
	@Override
	public void onRefresh() {
		isRefresh = true;
		updateTime();
		new MyRunnable(atype, "0").start();
	}

	/**
	 * Continues from the index left by the last parsed item; the list is not cleared because
	 * isRefresh is false.
	 */
	@Override
	public void onLoadMore() {
		isRefresh = false;
		new MyRunnable(atype, index).start();
	}

	/**
	 * A worker thread that copies atype and index when created, so later tab clicks do not change
	 * a request already started.
	 */
	class MyRunnable extends Thread {

		private String atype;
		private String index;

		public MyRunnable(String atype, String index) {
			this.atype = atype;
			this.index = index;
		}

		public void run() {
			// Request body: user id and key from MyMsg, type "1", order "1", the page start and
			// count, plus atype unless the category is All.
			JSONObject obj = new JSONObject();
			try {
				obj.put("u", MyMsg.getInstance().getId());
				obj.put("k", MyMsg.getInstance().getKey());
				obj.put("type", "1");
				if (atype != null) {
					obj.put("atype", atype);
				}
				obj.put("index", index);
				obj.put("order", "1");
				obj.put("count", count);
				String result = HttpUtil.execute(
						"https://data.api.example/xl/activity_list02",
						obj.toString(), null, 0, 0);
				// The result is posted as message 1 even when it is null, and the handler treats
				// null as a network error.
				handler.sendMessage(handler.obtainMessage(1, result));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions are offset by one, so the first data row arrives as position 1 and maps to
		// index 0 of getData.
		jihui = getData.get(position - 1);
		Bundle bundle = new Bundle();
		// The selected entity goes to JihuiDetail as a Serializable extra under the key "jihui".
		bundle.putSerializable("jihui", jihui);
		Intent intent = new Intent(getActivity(), JihuiDetail.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name, so the analytics page timing
		// opens and closes together.
		MobclickAgent.onPageStart("pagemainview02_jihui");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("pagemainview02_jihui");
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Writes the raw reply under the file chosen by atype, the same mapping the offline reader
	 * uses. A code not listed there writes nothing.
	 */
	private void saveSomefile(String atype, String content) {
		if (atype == null) {
			FileUtil.saveFile(content, fileName_atypeallString, MainAct.context);
		} else if (atype.equals(ATYPE_YINGSHI)) {
			FileUtil.saveFile(content, fileName_atypeyingshiString,
					MainAct.context);
		} else if (atype.equals(ATYPE_YINYUE)) {
			FileUtil.saveFile(content, fileName_atypeyinyueString,
					MainAct.context);
		} else if (atype.equals(ATYPE_DIANSHI)) {
			FileUtil.saveFile(content, fileName_atypedianshiString,
					MainAct.context);
		} else if (atype.equals(ATYPE_MOTE)) {
			FileUtil.saveFile(content, fileName_atypemoteString, MainAct.context);
		} else if (atype.equals(ATYPE_QITA)) {
			FileUtil.saveFile(content, fileName_atypeqitaString, MainAct.context);
		}
	}

}
