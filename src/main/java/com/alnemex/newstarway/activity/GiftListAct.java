/*
 * Shows a grid of gifts the user can buy and starts the purchase of the one they pick. onCreate
 * starts a background request for the list. Its JSON reply reaches the main-thread handler as a
 * GIFT_LIST message, which rebuilds gifts and refreshes the adapter. Tapping a cell opens a
 * BuyPopupWindow with this activity as its click listener. The popup's buy button runs
 * GetBuyInfoThread, whose reply arrives as BUY_GIFT_INFO, closes the popup and passes an order
 * Gift to DKUtil.recharge. Both replies go through the same check on the code "c" before anything
 * else is parsed.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.entity.Gift;
import com.alnemex.newstarway.popupwindow.BuyPopupWindow;
import com.alnemex.newstarway.utils.DKUtil;
import com.alnemex.newstarway.utils.GetBitmapTask;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.starwayDK.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftListAct extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	public final static String TAG_STRING = "GiftListAct";

	/**
	 * These codes are the msg.what values that tell handler which request a reply belongs to, so
	 * they must differ.
	 */
	public static final int GIFT_LIST = 1;
	public static final int BUY_GIFT_INFO = 102;

	private GridView gridView;
	private MyAdapter adapter;
	/**
	 * Backs MyAdapter; it is only changed on the main thread inside handler, which keeps the grid
	 * and the list in step.
	 */
	private List<Gift> gifts = new ArrayList<Gift>();
	/**
	 * Taken from the launching intent's "uid" extra and sent as "uid" with every purchase; it is
	 * null if the extra is absent.
	 */
	private String uidString;

	/**
	 * Replaced on every item tap, so it always refers to the most recent popup.
	 */
	BuyPopupWindow buyPopupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.giftlistact);

		uidString = getIntent().getStringExtra("uid");

		findViewById(R.id.giftlist_backlayout).setOnClickListener(this);

		gridView = (GridView) findViewById(R.id.giftlistact_grid);
		adapter = new MyAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject object = new JSONObject();
					object.put("u", MyMsg.getInstance().getId());
					object.put("k", MyMsg.getInstance().getKey());
					// Asks for "count" 10 items from "index" 0; no later request here asks for
					// more, so the grid holds at most that first batch.
					object.put("index", "0");
					object.put("order", "1");
					object.put("count", "10");
					object.put("dtype", "a");
					JSONArray array = new JSONArray();
					array.put("bean");
					array.put("card1");
					object.put("type", array);

					String result = HttpUtil.execute(
							"https://data.service.example/xl/gifts_shop_list02", object.toString(), null, 0, 0);
					// The result travels as msg.obj; a null result becomes the network-error toast
					// in handler.
					handler.sendMessage(handler.obtainMessage(GIFT_LIST, result));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Created on the main thread, so its messages run there and may touch gifts and views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A null obj means HttpUtil.execute returned nothing, so the handler shows a toast and
			// stops before any parsing.
			if (msg.obj == null) {
				Toast.makeText(GiftListAct.this, "网络连接出错", Toast.LENGTH_SHORT).show();
				return;
			}
			String c = "";
			String m = "";
			try {
				JSONObject object = new JSONObject(msg.obj.toString());
				// c and m start as empty strings, so a reply without "c" fails the equals("1")
				// test below and counts as an error.
				if (HttpUtil.getReturnValue(object.toString(), "c") != null) {
					c = object.getString("c");
				}
				if (HttpUtil.getReturnValue(object.toString(), "m") != null) {
					m = object.getString("m");
				}
				// Any code but "1" stops here: "1002" is dropped silently, and any other code
				// shows the server message m, which may be empty.
				if (!c.equals("1")) {
					if (!c.equals("1002")) {
						Toast.makeText(GiftListAct.this, m, Toast.LENGTH_SHORT).show();
					}
					return;
				}
				switch (msg.what) {
				case GIFT_LIST:
					// The list is cleared before refilling, so a repeated reply replaces entries
					// instead of duplicating them; a reply without "datas" leaves the grid empty.
					gifts.clear();
					if (HttpUtil.getReturnValue(object.toString(), "datas") != null) {
						JSONArray array = object.getJSONArray("datas");
						for (int i = 0; i < array.length(); i++) {
							JSONObject o = array.optJSONObject(i);
							Gift gift = new Gift();
							// Each field is copied only when present, so missing ones keep the
							// Gift's defaults.
							if (o.has("id")) {
								gift.setId(o.getString("id"));
							}
							if (o.has("title")) {
								gift.setTitle(o.getString("title"));
							}
							if (o.has("price")) {
								gift.setPrice(o.getString("price"));
							}
							if (o.has("value")) {
								gift.setValue(o.getString("value"));
							}
							if (o.has("header")) {
								gift.setHeader(o.getString("header"));
							}
							if (o.has("appid")) {
								gift.setAppid(o.getString("appid"));
							}
							gifts.add(gift);
						}
					}
					adapter.notifyDataSetChanged();
					break;
				case BUY_GIFT_INFO:
					// "d" carries the order: its "id" is stored as the Gift's dingdan id rather
					// than its id. The popup is dismissed before recharge starts.
					if (HttpUtil.getReturnValue(object.toString(), "d") != null) {
						JSONObject o = object.getJSONObject("d");
						Gift gift = new Gift();
						if (o.has("id")) {
							gift.setDingdanId(o.getString("id"));
						}
						if (o.has("price")) {
							gift.setPrice(o.getString("price"));
						}
						if (o.has("title")) {
							gift.setTitle(o.getString("title"));
						}
						if (o.has("detail")) {
							gift.setDetail(o.getString("detail"));
						}
						if (o.has("count")) {
							gift.setCount(o.getString("count"));
						}
						cancleBuyPopupWindow();
						DKUtil.recharge(GiftListAct.this, gift);
					}
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Sends the Gift returned by the popup's getTheBuyInfo, using its id as "pid" and its count,
	 * together with uidString; the reply reaches handler as BUY_GIFT_INFO.
	 */
	class GetBuyInfoThread extends Thread {

		private Gift gift;

		public GetBuyInfoThread(Gift gift) {
			this.gift = gift;
		}

		@Override
		public void run() {
			try {
				JSONObject object = new JSONObject();
				object.put("u", MyMsg.getInstance().getId());
				object.put("k", MyMsg.getInstance().getKey());
				object.put("type", "gift");
				object.put("pid", gift.getId());
				object.put("ntype", "baidu1");
				object.put("count", gift.getCount());
				object.put("uid", uidString);

				String result = HttpUtil.execute(
						"https://data.service.example/xl/buy_all_by_netpay02", object.toString(), null, 0, 0);
				handler.sendMessage(handler.obtainMessage(BUY_GIFT_INFO, result));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes gifts directly, the same index that getItem and getItemId use.
		buyPopupWindow = new BuyPopupWindow(this, gifts.get(position), this);
		buyPopupWindow.showAtLocation((View) findViewById(R.id.giftlist_all),
				Gravity.CENTER, 0, 0);
	}

	/**
	 * Checked so it can be called whether or not a popup exists or is still showing, for example
	 * on a purchase reply after the user has already closed it.
	 */
	private void cancleBuyPopupWindow() {
		if (buyPopupWindow != null && buyPopupWindow.isShowing()) {
			buyPopupWindow.dismiss();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.giftlist_backlayout:
			finish();
			break;
		// These ids belong to views inside BuyPopupWindow, which reports their clicks here because
		// this activity was passed as its listener.
		case R.id.buypopup_cancle_btn:
			cancleBuyPopupWindow();
			break;
		case R.id.buypopup_buy_btn:
			// A purchase starts only while the popup is showing, so a click after dismissal sends
			// no request.
			if (buyPopupWindow != null && buyPopupWindow.isShowing()) {
				new GetBuyInfoThread(buyPopupWindow.getTheBuyInfo()).start();
			}
			break;
		}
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new cell is inflated and its children cached in a ViewHolder stored as the tag;
			// recycled cells reuse that holder and skip the findViewById calls.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GiftListAct.this).inflate(R.layout.giftitem, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.giftitem_img);
				holder.valueTv = (TextView) convertView.findViewById(R.id.giftitem_value_tv);
				holder.moneyTv = (TextView) convertView.findViewById(R.id.giftitem_money_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Gift gift = gifts.get(position);
			holder.valueTv.setText(gift.getTitle());
			holder.moneyTv.setText(gift.getPrice() + "元");
			// Two header values map to bundled drawables; any other header is treated as an image
			// source and loaded by GetBitmapTask.
			if (BuyPopupWindow.IMG_GIFTHEADER_XIANZHIKA.equals(gift.getHeader())) {
				holder.iv.setImageResource(R.drawable.xianzhi);
			} else if (BuyPopupWindow.IMG_GIFTHEADER_GOUMAIXINGDOU.equals(gift.getHeader())) {
				holder.iv.setImageResource(R.drawable.liliang);
			} else {
				// Clearing the image first keeps a recycled cell from showing the previous gift's
				// picture while the new load runs.
				holder.iv.setImageDrawable(null);
				new GetBitmapTask(holder.iv).execute(gift.getHeader());
			}
			return convertView;
		}

		class ViewHolder {
			ImageView iv;
			TextView valueTv;
			TextView moneyTv;
		}
	}
}
