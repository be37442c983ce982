/*
 * Shows a shop list of gifts fetched from the backend, lets the user pick one in a popup, and
 * starts a purchase. onCreate starts two background threads: one asks for the gift list, the other
 * for the player's game info. Both post raw replies to handler, which parses them on the main
 * thread. A row tap or its button opens BuyPopupWindow, and that popup's buy button starts
 * GetBuyInfoThread. The order reply, BUY_GIFT_INFO, closes the popup and hands the order to
 * DKUtil.recharge. Every request sends the id and key held in MyMsg, so a prior login must have
 * filled them.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.constants.MyToken;
import com.alnemex.newstarway.entity.Gift;
import com.alnemex.newstarway.popupwindow.BuyPopupWindow;
import com.alnemex.newstarway.utils.DKUtil;
import com.alnemex.newstarway.utils.FileUtil;
import com.alnemex.newstarway.utils.GetBitmapTask;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.starwayDK.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyDaoJuAct extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	public final static String TAG_STRING = "BuyDaoJuAct";
	private ListView listView;
	private MyAdapter adapter;

	/**
	 * Message codes for handler; the gift list uses the literal code 1.
	 */
	public static final int BUY_GIFT_INFO = 102;
	public static final int USER_INFO = 103;
	/**
	 * Backing list for MyAdapter. Only handler changes it, on the main thread, followed by
	 * notifyDataSetChanged.
	 */
	private List<Gift> gifts = new ArrayList<Gift>();
	/**
	 * Scratch reference, overwritten by each parsed list row and by each order reply.
	 */
	private Gift gift;

	/**
	 * Replaced on every showBuyPopupWindow call, so cancleBuyPopupWindow closes only the most
	 * recent popup.
	 */
	BuyPopupWindow buyPopupWindow;

	/**
	 * File name under which FileUtil.saveFile keeps the last successful gift-list reply.
	 */
	public final static String FILENAME_STRING = "buydaojuact";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.buydaojuact);

		listView = (ListView) findViewById(R.id.buydaojuact_listview);

		adapter = new MyAdapter();

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// An index of 0 with a count of 10 and order 1 asks for the first ten items,
					// limited to the two kinds put in the type array.
					JSONObject object = new JSONObject();
					object.put("u", MyMsg.getInstance().getId());
					object.put("k", MyMsg.getInstance().getKey());
					object.put("index", "0");
					object.put("order", "1");
					object.put("count", "10");
					object.put("dtype", "a");
					JSONArray array = new JSONArray();
					array.put("bean");
					array.put("card1");
					object.put("type", array);

					// A blocking network call, kept off the main thread. handler ignores the
					// result if it is null.
					String result = HttpUtil.execute(
							"https://data.service.example/xl/gifts_shop_list02", object.toString(), null, 0, 0);

					handler.sendMessage(handler.obtainMessage(1, result));

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();

		// Runs alongside the list request, so the two replies may reach handler in either order.
		new GetPlayerInfoThread().start();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					String cgift = "";
					String mgift = "";
					String giftList = msg.obj.toString();
					Log.e(TAG_STRING, "gift list :" + giftList);
					try {
						JSONObject object = new JSONObject(giftList);

						if (HttpUtil.getReturnValue(object.toString(),
								new String[] { "c" }) != null)
							cgift = object.getString("c");
						if (HttpUtil.getReturnValue(object.toString(),
								new String[] { "m" }) != null)
							mgift = object.getString("m");
						// The old rows are cleared only when c is "1", so a failed refresh keeps
						// the current list. "1002" shows nothing, and other codes show m as a
						// toast.
						if (cgift.equals("1")) {
							if (gifts.size() > 0) {
								gifts.clear();
							}

							FileUtil.saveFile(giftList, FILENAME_STRING,
									BuyDaoJuAct.this);

							if (HttpUtil.getReturnValue(object.toString(),
									new String[] { "datas" }) != null) {
								JSONArray array = object.getJSONArray("datas");
								// Each entry becomes a new Gift. Any field whose key is absent is
								// simply not set.
								for (int i = 0; i < array.length(); i++) {
									JSONObject object2 = array.optJSONObject(i);
									gift = new Gift();
									if (HttpUtil.getReturnValue(
											object2.toString(),
											new String[] { "index" }) != null)
										object2.getString("index");
									if (HttpUtil.getReturnValue(
											object2.toString(),
											new String[] { "title" }) != null) {
										String title = object2
												.getString("title");
										gift.setTitle(title);
									}

									if (HttpUtil.getReturnValue(
											object2.toString(),
											new String[] { "price" }) != null) {
										String price = object2
												.getString("price");
										gift.setPrice(price);
									}

									if (HttpUtil.getReturnValue(
											object2.toString(),
											new String[] { "value" }) != null) {
										String value = object2
												.getString("value");
										gift.setValue(value);
									}

									if (HttpUtil.getReturnValue(
											object2.toString(),
											new String[] { "header" }) != null) {
										String header = object2
												.getString("header");
										gift.setHeader(header);
									}

									if (HttpUtil.getReturnValue(
											object2.toString(),
											new String[] { "appid" }) != null) {
										String appid = object2
												.getString("appid");
										gift.setAppid(appid);
									}

									if (HttpUtil.getReturnValue(
											object2.toString(),
											new String[] { "id" }) != null) {
										String id = object2.getString("id");
										gift.setId(id);
									}

									gifts.add(gift);
								}
								// The adapter is notified only when datas is present. After a
								// success with no datas, the list has been cleared but the screen
								// is not refreshed.
								adapter.notifyDataSetChanged();
							}

						} else if (!cgift.equals("1002")) {
							Toast.makeText(BuyDaoJuAct.this, mgift,
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

				}
				break;
			case BUY_GIFT_INFO:
				if (msg.obj != null) {
					String cString = "";
					String giftdata = msg.obj.toString();
					try {
						JSONObject object = new JSONObject(giftdata);
						if (HttpUtil.getReturnValue(object.toString(),
								new String[] { "c" }) != null)
							cString = object.getString("c");
						if (HttpUtil.getReturnValue(object.toString(),
								new String[] { "m" }) != null)
							object.getString("m");
						// On success the order's d.id goes into setDingdanId rather than setId,
						// together with the price, title, detail and count the server returned.
						if (cString.equals("1")) {
							if (HttpUtil.getReturnValue(object.toString(),
									new String[] { "d" }) != null) {
								JSONObject object2 = object
										.getJSONObject("d");
								gift = new Gift();
								if (HttpUtil.getReturnValue(
										object2.toString(),
										new String[] { "id" }) != null) {
									String id = object2.getString("id");
									gift.setDingdanId(id);
								}

								if (HttpUtil.getReturnValue(
										object2.toString(),
										new String[] { "price" }) != null) {
									String price = object2.getString("price");
									gift.setPrice(price);
								}

								if (HttpUtil.getReturnValue(
										object2.toString(),
										new String[] { "title" }) != null) {
									String titleString = object2
											.getString("title");
									gift.setTitle(titleString);
								}

								if (HttpUtil.getReturnValue(
										object2.toString(),
										new String[] { "detail" }) != null) {
									String detail = object2
											.getString("detail");
									gift.setDetail(detail);
								}

								if (HttpUtil.getReturnValue(
										object2.toString(),
										new String[] { "count" }) != null) {
									String count = object2
											.getString("count");
									gift.setCount(count);
								}

								// The popup is closed before the order is handed to
								// DKUtil.recharge.
								cancleBuyPopupWindow();
								DKUtil.recharge(BuyDaoJuAct.this, gift);

							}
						} else if (cString.equals("1002")) {

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				break;
			case USER_INFO:
				if (msg.obj != null) {
					String cString = "";
					String infodata = msg.obj.toString();
					try {
						JSONObject object = new JSONObject(infodata);
						if (HttpUtil.getReturnValue(object.toString(),
								new String[] { "c" }) != null)
							cString = object.getString("c");
						if (HttpUtil.getReturnValue(object.toString(),
								new String[] { "m" }) != null)
							object.getString("m");
						if (cString.equals("1")) {

							if (HttpUtil.getReturnValue(object.toString(),
									new String[] { "d" }) != null) {
								JSONObject object2 = object
										.getJSONObject("d");
								String card1 = null;
								String card2 = null;
								String beans = null;
								if (HttpUtil.getReturnValue(
										object2.toString(),
										new String[] { "card1" }) != null)
									card1 = object2.getString("card1");
								if (HttpUtil.getReturnValue(
										object2.toString(),
										new String[] { "card2" }) != null)
									card2 = object2.getString("card2");

								if (HttpUtil.getReturnValue(
										object2.toString(),
										new String[] { "beans" }) != null) {
									beans = object2.getString("beans");

									try {
										// Example: a beans value of "5" clears NOTHAVADOUZI. A
										// value of "0" or "-3" sets it.
										int bean = Integer.valueOf(beans);
										if (bean > 0) {
											FinalPlayGameAct.NOTHAVADOUZI = false;
										} else {
											FinalPlayGameAct.NOTHAVADOUZI = true;
										}

									} catch (Exception e) {
										// a non-numeric bean count leaves the flag unchanged
									}
								}

								// Saved even when some of the three values are null because their
								// keys were absent.
								MyToken.saveGameInfo(BuyDaoJuAct.this,
										beans, card1, card2);

							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Takes the gift from the popup, so it carries the chosen count. Its id is the product id from
	 * the list row.
	 */
	class GetBuyInfoThread extends Thread {

		private Gift gift;

		public GetBuyInfoThread(Gift gift) {
			this.gift = gift;
		}

		@Override
		public void run() {
			super.run();
			JSONObject object = new JSONObject();

			try {
				object.put("u", MyMsg.getInstance().getId());
				object.put("k", MyMsg.getInstance().getKey());
				object.put("type", "gift");
				object.put("pid", gift.getId());
				object.put("ntype", "baidu1");

				object.put("count", gift.getCount());

				String result = HttpUtil.execute(
						"https://data.service.example/xl/buy_all_by_netpay02", object.toString(),
						null, 0, 0);
				// The reply goes to handler as BUY_GIFT_INFO, where a "1" code starts the
				// recharge.
				handler.sendMessage(handler.obtainMessage(BUY_GIFT_INFO,
						result));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Fetches bean and card counts. handler stores them through MyToken and updates
	 * FinalPlayGameAct.NOTHAVADOUZI.
	 */
	class GetPlayerInfoThread extends Thread {
		@Override
		public void run() {
			super.run();

			JSONObject object = new JSONObject();
			try {
				object.put("u", MyMsg.getInstance().getId());
				object.put("k", MyMsg.getInstance().getKey());

				String result = HttpUtil.execute(
						"https://data.service.example/xl/get_player_gameinfo", object.toString(),
						null, 0, 0);
				handler.sendMessage(handler.obtainMessage(USER_INFO, result));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.e(TAG_STRING, "click the " + position);

		// The position indexes gifts directly, because the adapter shows the list in order with
		// nothing else in it.
		showBuyPopupWindow(gifts.get(position));
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return gifts.size();
		}

		@Override
		public Object getItem(int position) {
			return gifts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position; no gift id is used.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row view is inflated only when none is recycled; the ViewHolder saves repeated
			// findViewById calls.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(BuyDaoJuAct.this).inflate(
						R.layout.buydaojuitem, null);

				holder.iv = (ImageView) convertView
						.findViewById(R.id.buydaojuitem_img);

				holder.tv = (TextView) convertView
						.findViewById(R.id.buydaojuitem_giftname);
				holder.button = (Button) convertView
						.findViewById(R.id.buydaojuitem_btn);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Listeners are set again on every bind, so a recycled view captures the current
			// position, not the one it was built for.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showBuyPopupWindow(gifts.get(position));
				}
			});

			holder.button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showBuyPopupWindow(gifts.get(position));
				}
			});

			holder.tv.setText(gifts.get(position).getTitle());
			// A new GetBitmapTask starts on every bind to load this row's header image into the
			// holder's ImageView.
			GetBitmapTask task = new GetBitmapTask(holder.iv);
			Log.e(TAG_STRING,
					"gift header :" + gifts.get(position).getHeader());

			task.execute(gifts.get(position).getHeader());
			return convertView;
		}

		class ViewHolder {
			Button button;
			TextView tv;
			ImageView iv;
		}

	}

	private void showBuyPopupWindow(Gift gift) {
		// The activity is passed both as context and as the listener whose onClick handles the
		// buypopup button ids.
		buyPopupWindow = new BuyPopupWindow(BuyDaoJuAct.this, gift,
				BuyDaoJuAct.this);
		// Centred over the root view buydaojuact_all.
		buyPopupWindow.showAtLocation((View) findViewById(R.id.buydaojuact_all),
				Gravity.CENTER, 0, 0);
	}

	private void cancleBuyPopupWindow() {
		// The checks let this run before any popup exists and after one is already closed.
		if (buyPopupWindow != null && buyPopupWindow.isShowing()) {
			buyPopupWindow.dismiss();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buypopup_cancle_btn:
			cancleBuyPopupWindow();
			break;
		case R.id.buypopup_buy_btn:
			// Buys only while the popup is open. getTheBuyInfo supplies the gift with the count
			// the user chose.
			if (buyPopupWindow.isShowing()) {
				Gift gift = buyPopupWindow.getTheBuyInfo();
				Log.e(TAG_STRING, gift.getValue());
				Log.e(TAG_STRING, gift.getTitle());
				Log.e(TAG_STRING, gift.getCount());
				new GetBuyInfoThread(gift).start();

			}
			break;

		default:
			break;
		}
	}

}
