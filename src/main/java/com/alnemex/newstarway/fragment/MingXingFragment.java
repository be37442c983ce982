/*
 * Shows a pull-to-refresh list of users fetched from a remote dreams list, three users per row,
 * and falls back to a local database when there is no network. On creation, initListView either
 * starts r_getdreamlist on a background thread or calls addOffLine. The runnable posts the raw
 * response to messageHandler, which parses each user, upserts it into dao, appends new ones to
 * tempList, regroups tempList into users_list and installs a new adapter. Shared state decides
 * each request: isRefresh picks index "0" or the saved index, type comes from the choose popup,
 * and index is updated from the last user parsed. dao is only created in onActivityCreated, which
 * runs after onCreateView has already started the first request.
 */
package com.alnemex.newstarway.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.alnemex.newstarway.activity.MainAct;
import com.alnemex.newstarway.adapter.MyMingXingAdapter;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.dao.UserEntityDao;
import com.alnemex.newstarway.entity.AdvEntity;
import com.alnemex.newstarway.entity.User;
import com.alnemex.newstarway.sql.UserSqliteDBmanagerUtil;
import com.alnemex.newstarway.ui.ChoosePopup;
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

/**
 * Acts as listener for the list's refresh and load-more callbacks, its scrolling, the popup's
 * option clicks (passed in showWindow) and touches.
 */
public class MingXingFragment extends Fragment implements XListView.IXListViewListener, AbsListView.OnScrollListener, View.OnClickListener, View.OnTouchListener {
	private FrameLayout chooseLayout;
	private ChoosePopup choosePopup;
	private View rootView;
	private ImageView menuImageView;
	private MyMingXingAdapter adapter;
	private static final String TAG = "MingXingFragment";

	private XListView xListView;
	private int indicatorWidth;
	private View indicator;
	private View listHeader;
	private List<View> views;

	private List<AdvEntity> advs;
	/**
	 * 将取下来得信息分为三个一组，添加进users_get集合中，这样方便进行对应的显示
	 * */
	List<List<User>> users_list = new ArrayList<List<User>>();
	/**
	 * Holds the row currently being built; a new list is assigned for every row, so earlier rows
	 * already in users_list are not changed.
	 */
	List<User> users_get = new ArrayList<User>();

    /**
     * Flat list of every user shown so far, across pages; rows are always rebuilt from it, and it
     * is emptied on the first successful response after a refresh.
     */
    List<User> tempList = new ArrayList<>();
	/**
	 * Page size sent as "count"; 15 users fill five rows of three, matching the 15 rows addOffLine
	 * reads from the cache.
	 */
	private static String count_get = "15";
	/**
	 * Paging cursor sent on load-more; it is overwritten with the index of each parsed user, so
	 * after a page it holds the last user's value.
	 */
	private String index = "0";
	/**
	 * Filter sent to the server and used for the offline lookup; onClick sets "1" for the man
	 * option and "0" for the woman option.
	 */
	private String type = "0";
	/**
	 * True while the choose popup is expanded; it picks the menu icon and whether a tap opens or
	 * closes the popup.
	 */
	private boolean isZhankai = false;
	/**
	 * First visible row, kept by onScroll so a rebuilt adapter can scroll back to where the user
	 * was.
	 */
	private int lastPosition = 0;
	UserEntityDao dao;


    /**
     * Set true in onResume and false in onPause.
     */
    public boolean isOpen = true;

    /**
     * True means the next request starts from index "0" and the next successful response replaces
     * tempList rather than appending to it.
     */
    private boolean isRefresh = true;

	/**
	 * Runs on a worker thread because HttpUtil.execute is called synchronously; the response
	 * string, possibly null, is posted as message 1 for the main thread to parse.
	 */
	Runnable r_getdreamlist = new Runnable() {

		@Override
		public void run() {
			JSONObject obj = new JSONObject();
			try {
				obj.put("k", MyMsg.getInstance().getKey());
				obj.put("u", MyMsg.getInstance().getId());
                // A refresh always asks for the first page, while load-more continues from the
                // index of the last user received.
                if(isRefresh){
                    obj.put("index", "0");
                }else{
                    obj.put("index", index);
                }
				obj.put("type", type);
				obj.put("order", "1");
				obj.put("count", count_get);
				Log.e(TAG, obj.getString("index") + " now  index is ");
				String result = HttpUtil.execute(
						"https://data.service.example/xl/dreams_list2", obj.toString(), null, 0, 0);
				messageHandler.sendMessage(messageHandler.obtainMessage(1,
						result));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	// 将返回的json对象进行解析，然后添加进用户对象List中，在进过分组后展示在listView上
	User user = null;
	/**
	 * Handles every response, whether from refresh, load-more or a filter change, and stops both
	 * list indicators first so none stays spinning.
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {

			xListView.stopLoadMore();
			xListView.stopRefresh();
			// A fresh row list is built per response, so users_list always reflects all of
			// tempList rather than only the new page.
			users_list = new ArrayList<List<User>>();
			if (users_list.size() != 0) {
				users_list.clear();
			}

			String c = "";
			String m = "";
			if (msg.obj != null) {
				String data = msg.obj.toString();
				try {
					JSONObject obj = new JSONObject(data);
					// Every field is read only when getReturnValue finds it, so a missing "c" or
					// "m" leaves the empty string and falls to the error branches.
					if (HttpUtil
							.getReturnValue(obj.toString(), new String[] { "c" }) != null) {
						c = obj.getString("c");
					}
					if (HttpUtil
							.getReturnValue(obj.toString(), new String[] { "m" }) != null) {
						m = obj.getString("m");
					}

					if (HttpUtil
							.getReturnValue(obj.toString(), new String[] { "k" }) != null) {
						// A returned "k" replaces the key in MyMsg, so the next request sends the
						// new value.
						String k = obj.getString("k");
						MyMsg.getInstance().setKey(k);
					}
					if (HttpUtil
							.getReturnValue(obj.toString(),
									new String[] { "count" }) != null) {
						obj.getString("count");
					}

					// "1" is success; "1002" is ignored silently; any other code shows the server
					// message "m" if the fragment is still attached.
					if (c.equals("1")) {

                        // Only the first successful response after a refresh clears tempList;
                        // isRefresh is then false, so later pages append.
                        if(isRefresh){
                            if(tempList!=null){
                                tempList.clear();
                            }
                            isRefresh = false;
                        }




						if (HttpUtil
								.getReturnValue(obj.toString(),
										new String[] { "datas" }) != null) {
							JSONArray array = obj.getJSONArray("datas");
							for (int i = 0; i < array.length(); i++) {
								Log.e(TAG, array.length() + "--------");
								user = new User();
								JSONObject obj_data = array.optJSONObject(i);
								if (HttpUtil
										.getReturnValue(
												obj_data.toString(),
												new String[] { "count" }) != null) {
									obj_data.getString("count");
								}
								if (HttpUtil
										.getReturnValue(
												obj_data.toString(),
												new String[] { "id" }) != null) {
									user.setId(obj_data.getString("id"));
								}
								if (HttpUtil.getReturnValue(obj_data.toString(),
										new String[] { "index" }) != null) {
									// Because index is overwritten per item, after the loop it
									// holds the last user's index, the cursor for the next
									// load-more.
									index = obj_data.getString("index");
									user.setUserIndex(index);
									Log.d(TAG,"get the index from http :" + index);
								}
								if (HttpUtil.getReturnValue(obj_data.toString(),
										new String[] { "name" }) != null) {
									user.setName(obj_data.getString("name"));
								}
								if (HttpUtil
										.getReturnValue(
												obj_data.toString(),
												new String[] { "starvalue" }) != null) {
									user.setStarvalue(obj_data
											.getString("starvalue"));
								}
								if (HttpUtil.getReturnValue(obj_data.toString(),
										new String[] { "level" }) != null) {
									user.setLevel(obj_data.getString("level"));
								}
								if (HttpUtil
										.getReturnValue(
												obj_data.toString(),
												new String[] { "fanscount" }) != null) {
									user.setFanscount(obj_data
											.getString("fanscount"));
								}
								if (HttpUtil
										.getReturnValue(obj_data.toString(),
												new String[] { "sex" }) != null) {
									user.setSex(obj_data.getString("sex"));
								}
								if (HttpUtil
										.getReturnValue(obj_data.toString(),
												new String[] { "header" }) != null) {
									user.setHeader(obj_data.getString("header"));
								}
								if (HttpUtil
										.getReturnValue(obj_data.toString(),
												new String[] { "money" }) != null) {
									user.setMoney(obj_data.getString("money"));
								}
								if (HttpUtil
										.getReturnValue(obj_data.toString(),
												new String[] { "dream" }) != null) {
									user.setDream(obj_data.getString("dream"));
								}
								if (HttpUtil.getReturnValue(obj_data.toString(),
										new String[] { "uno" }) != null) {
									user.setUno(obj_data.getString("uno"));
								}
								if (HttpUtil
										.getReturnValue(obj_data.toString(),
												new String[] { "poster" }) != null) {
									user.setPoster(obj_data.getString("poster"));
								}
								if (HttpUtil
										.getReturnValue(obj_data.toString(),
												new String[] { "loguser" }) != null) {
									user.setLoguser(obj_data
											.getString("loguser"));
								}
								if (HttpUtil
										.getReturnValue(obj_data.toString(),
												new String[] { "proxy" }) != null) {
									user.setProxy(obj_data.getString("proxy"));
								}
								if (HttpUtil
										.getReturnValue(obj_data.toString(),
												new String[] { "mphoto" }) != null) {
									user.setMphoto(obj_data.getString("mphoto"));
								}
								if (HttpUtil
										.getReturnValue(obj_data.toString(),
												new String[] { "pphoto" }) != null) {
									user.setPphoto(obj_data.getString("pphoto"));
								}
								if (HttpUtil
										.getReturnValue(obj_data.toString(),
												new String[] { "gfile" }) != null) {
									user.setGfile(obj_data.getString("gfile"));
								}
								if (HttpUtil
										.getReturnValue(obj_data.toString(),
												new String[] { "glevel" }) != null) {
									user.setGlevel(obj_data.getString("glevel"));
								}
								if (HttpUtil
										.getReturnValue(obj_data.toString(),
												new String[] { "isplaying" }) != null) {
									user.setIsplaying(obj_data
											.getString("isplaying"));
								}
								if (HttpUtil
										.getReturnValue(obj_data.toString(),
												new String[] { "prob" }) != null) {
									user.setProb(obj_data.getString("prob"));
								}
								if (HttpUtil
										.getReturnValue(obj_data.toString(),
												new String[] { "prob" }) != null) {
									user.setProb(obj_data.getString("prob"));
								}
								// Each user is upserted into the local cache by id, which is what
								// addOffLine later reads when offline.
								if(dao.findById(user.getId())!=null){
									dao.update(user, user.getId());
								}else{
									dao.save(user);
								}
								// Users already in tempList (by User.equals) are not appended
								// again, which keeps overlapping pages from being shown twice.
								if(!tempList.contains(user)){
									Log.e(TAG, tempList.add(user)+" 添加  ");

								}
							}

							// Example: 6 users give two full rows here; 7 users go to the else
							// branch, which loops 7/3+1 = 3 times and builds [0,1,2], [3,4,5],
							// [6].
							if ((tempList.size() % 3) == 0) {
								for (int i = 0; i < (tempList.size()) / 3; i++) {
									users_get = new ArrayList<User>();
									users_get.add(tempList.get(i * 3 + 0));
									users_get.add(tempList.get(i * 3 + 1));
									users_get.add(tempList.get(i * 3 + 2));
									Log.e(TAG, users_get.size()
											+ "---users_get.size()");
									users_list.add(users_get);

									Log.e(TAG, users_list.size()
											+ "---users_list.size()");
								}
							} else {
								for (int i = 0; i < (tempList.size()) / 3 + 1; i++) {
									users_get = new ArrayList<User>();
									users_get.add(tempList.get(i * 3 + 0));
									// The bounds checks matter only for the final row, which may
									// hold one or two users.
									if (i * 3 + 1 < tempList.size()) {
										users_get.add(tempList.get(i * 3 + 1));
									}
									if (i * 3 + 2 < tempList.size()) {
										users_get.add(tempList.get(i * 3 + 2));
									}
									Log.e(TAG, users_get.size()
											+ "---users_get.size()");
									users_list.add(users_get);
									Log.e(TAG, users_list.size()
											+ "---users_list.size()");
								}

							}

							// A new adapter is installed each time, so setSelection restores the
							// saved scroll row instead of jumping to the top.
							adapter = new MyMingXingAdapter(users_list,
									MainAct.context);
							xListView.setAdapter(adapter);
							xListView.setSelection(lastPosition);
							adapter.notifyDataSetChanged();
							Log.e(TAG, lastPosition + "lastposition");

						}

					} else if (c.equals("1002")) {

					} else if (getActivity() != null) {

						Toast.makeText(getActivity(), m, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (getActivity() != null) {
				Toast.makeText(getActivity(), "网络连接失败", Toast.LENGTH_SHORT)
						.show();
			}
		};
	};

	/**
	 * Passing this as the listener routes the popup's option taps to onClick; the popup drops down
	 * under the title bar.
	 */
	private void showWindow() {
		choosePopup = new ChoosePopup(MainAct.context, this);
		choosePopup.showAsDropDown(rootView
				.findViewById(R.id.mingxing_frag_title_layout));
	}

	private void cancleWindow() {
		if (choosePopup != null) {
			if (choosePopup.isShowing()) {
				choosePopup.dismiss();
			}
		}
	}

	/**
	 * Tapping the choose area toggles between showing the popup with the expanded icon and
	 * dismissing it with the collapsed icon.
	 */
	private void initTitle() {
		chooseLayout = (FrameLayout) rootView
				.findViewById(R.id.mingxing_frag_choose);
		menuImageView = (ImageView) rootView
				.findViewById(R.id.mingxing_frag_menu_iv);
		chooseLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (isZhankai) {
					menuImageView.setImageResource(R.drawable.menushouqi);
					isZhankai = false;
					cancleWindow();
				} else {
					menuImageView.setImageResource(R.drawable.menuzhankai);
					isZhankai = true;
					showWindow();
				}
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflated without a parent; the list header view is inflated too.
		rootView = inflater.inflate(R.layout.mingxingfrag, null);
		listHeader = inflater.inflate(R.layout.mingxing_listheader, null);
		// The first load starts here, before onActivityCreated has created dao.
		initListView();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		dao = new UserSqliteDBmanagerUtil(MainAct.context);
		initTitle();
	}

	/**
	 * Sets up the list with an adapter over the current rows, enables load-more and registers this
	 * fragment for the list callbacks, then loads data.
	 */
	private void initListView() {
		xListView = (XListView) rootView.findViewById(R.id.test_xlistview);
		adapter = new MyMingXingAdapter(users_list, MainAct.context);
		xListView.setAdapter(adapter);
		xListView.setOnScrollListener(this);
		xListView.setPullLoadEnable(true);
		xListView.setXListViewListener(this);

		// With a connection the first page is fetched with isRefresh true; without one, cached
		// users of type "0" are shown instead.
		if (FileUtil.isNetworkConnected(getActivity())) {
        	isRefresh = true;
			new Thread(r_getdreamlist).start();
		} else {
			addOffLine("0");
		}


	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onRefresh() {
        // Starts the request from index "0"; the handler replaces the rows once it succeeds.
        isRefresh = true;
		new Thread(r_getdreamlist).start();
	}

	@Override
	public void onLoadMore() {
        // Keeps tempList, so the next page is appended after the rows already shown.
        isRefresh = false;
		new Thread(r_getdreamlist).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page-view tracking starts here and ends in onPause.
		MobclickAgent.onPageStart("pagemainview04_mingxing");
        isOpen = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("pagemainview04_mingxing");
        isOpen = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		lastPosition = firstVisibleItem;

	}

	/**
	 * Handles taps on the popup's filter options; any click also closes the popup, resets the icon
	 * and toggles the side menu.
	 */
	@Override
	public void onClick(View v) {
		// isRefresh is only forced true when the adapter's static view list exists, so a filter
		// change normally restarts from index "0".
		if (MyMingXingAdapter.views != null) {
			MyMingXingAdapter.views.clear();
            isRefresh = true;
		}
		switch (v.getId()) {
		case R.id.choosepopup_man_tv:
			if (FileUtil.isNetworkConnected(MainAct.context)) {
				if (users_list != null) {
					// Rows are cleared before the new filter's request so the old type is not
					// regrouped with the new results.
					users_list.clear();
				}
				type = "1";
				new Thread(r_getdreamlist).start();
			} else {
				addOffLine("1");
			}

			break;
		case R.id.choosepopup_woman_tv:
			if (FileUtil.isNetworkConnected(MainAct.context)) {
				if (users_list != null) {
					users_list.clear();
				}
				type = "0";
				new Thread(r_getdreamlist).start();
			} else {
				addOffLine("0");
			}

			break;
		default:
			break;
		}

		if (choosePopup != null) {
			if (choosePopup.isShowing()) {
				choosePopup.dismiss();
			}
		}
		menuImageView.setImageResource(R.drawable.menushouqi);
		isZhankai = false;

		MainAct.mSlideHolder.toggle();

	}

	/**
	 * Returns false so the touch still reaches the touched view after the popup has been closed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.e(TAG, "entry the ontouch");
		if(choosePopup!=null){
			if (choosePopup.isShowing()) {
				choosePopup.dismiss();
				choosePopup = null;
				menuImageView.setImageResource(R.drawable.menushouqi);
				isZhankai = false;
			}
		}

		return false;
	}

	/**
	 * Builds rows from the local cache for the given type. With 15 or more cached users, only the
	 * first 15 are used as five full rows, copied into tempList, and index is set from the 15th so
	 * load-more can continue online. With fewer, rows are built without touching tempList or
	 * index; for example 7 users give rows of 3, 3 and 1.
	 */
	public void addOffLine(String type){
		if (dao == null) {
			// Creates dao here as well, because this can run from onCreateView before
			// onActivityCreated.
			dao = new UserSqliteDBmanagerUtil(getActivity());
		}
		users_list = new ArrayList<List<User>>();
		if(dao.findAll(type)!=null){
			List<User> cacheList = dao.findAll(type);
			if(cacheList!=null){
				if(cacheList.size()>=15){
					for(int i = 0; i<5;i++){
						users_get = new ArrayList<User>();
						users_get.add(cacheList.get(i * 3 + 0));
						tempList.add(cacheList.get(i * 3 + 0));
						users_get.add(cacheList.get(i * 3 + 1));
						tempList.add(cacheList.get(i * 3 + 1));
						users_get.add(cacheList.get(i * 3 + 2));
						tempList.add(cacheList.get(i * 3 + 2));
						index = cacheList.get(i * 3 + 2).getUserIndex();
						Log.e(TAG, users_get.size()
								+ "---users_get.size()");
						users_list.add(users_get);

						Log.e(TAG, users_list.size()
								+ "---users_list.size()");
					}
					Log.d(TAG,"the sqlite get the index:" + index);
					Log.e(TAG, tempList.size()
							+ " from the sqlite templist size");
				}else{
					// group the cached users in threes; the last group may be shorter
					for(int i = 0; i * 3 < cacheList.size();i++){
						users_get = new ArrayList<User>();
						for (int j = i * 3; j < i * 3 + 3 && j < cacheList.size(); j++) {
							users_get.add(cacheList.get(j));
						}
						users_list.add(users_get);
					}
				}

			}
			adapter = new MyMingXingAdapter(users_list,
					getActivity());
			xListView.setAdapter(adapter);
			// Scrolls to row 1 here, not to lastPosition as the online path does.
			xListView.setSelection(1);
			adapter.notifyDataSetChanged();

		}

	}
}
