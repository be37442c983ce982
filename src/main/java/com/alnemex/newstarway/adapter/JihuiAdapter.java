/*
 * Builds list rows for JiHuiEntity items, each an inflated jihuiitem layout whose image is sized
 * to the device width and filled by a GetBitmapTask. Rows are cached in a static map keyed by
 * position and returned instead of the recycled convertView. getView trims the map around the
 * current position, and notifyDataSetChanged empties it so every row is inflated again.
 */
package com.alnemex.newstarway.adapter;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.entity.JiHuiEntity;
import com.alnemex.newstarway.utils.GetBitmapTask;
import com.alnemex.starwayDK.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * 极积会的adapter，防oom进过特殊处理
 */
public class JihuiAdapter extends BaseAdapter {

	private static final String TAG = "JihuiAdapter";
	private Context context;
	private List<JiHuiEntity> jihuis;

	/**
	 * Static, so all instances of this adapter share one row cache, which lasts until
	 * notifyDataSetChanged clears it.
	 */
	public static Map<Integer, View> views = new HashMap<Integer, View>();

	/**
	 * Created on the first getView call; its single thread downloads photos one at a time, in the
	 * order rows are built.
	 */
	ExecutorService pool;

	Handler h = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

		}
	};

	public JihuiAdapter(Context context, List<JiHuiEntity> jihuis) {
		this.context = context;
		this.jihuis = jihuis;
	}

	@Override
	public int getCount() {
		return jihuis.size();
	}

	@Override
	public Object getItem(int position) {
		return jihuis.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (pool == null) {
			pool = Executors.newSingleThreadExecutor();
		}
		// Drops cached rows more than ten positions above this one: at position 15, keys 0 to 4
		// are removed, and at position 10 or less nothing is.
		for (int i = 0; i < position - 10; i++) {
			views.remove(i);
		}
		// The upper bound is the map size, which shrinks with each removal, not the largest key. At
		// position 3 with keys 0 to 19 cached, keys 13 to 16 are removed.
		for (int i = position + 10; i < views.size(); i++) {
			views.remove(i);
		}
		View view;
		if (views.get(position) == null) {
			view = LayoutInflater.from(context).inflate(R.layout.jihuiitem,
					null);
			ImageView iv = (ImageView) view.findViewById(R.id.jihuiitem_iv);
			// Full device width with a 150:320 height by integer division: a width of 720 gives
			// 720 * 150 / 320 = 337.
			iv.setLayoutParams(new FrameLayout.LayoutParams(DeviceInfo.getInstance(context)
					.getDeviceWidth(),
					DeviceInfo.getInstance(context).getDeviceWidth() * 150
							/ 320));
			GetBitmapTask task = new GetBitmapTask(iv);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(pool, jihuis.get(position).getPhoto());
			} else {
				task.execute(jihuis.get(position).getPhoto());
			}

			views.put(position, view);
		} else {
			view = views.get(position);
		}
		return view;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		views.clear();
	}
}
