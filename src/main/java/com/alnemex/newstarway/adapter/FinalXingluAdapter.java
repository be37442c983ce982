/*
 * Builds feed rows from NewDynamicEntity according to systype. Type "1" shows content, a photo and
 * a button whose target depends on retype. Type "2" hides the button, and a short tap on the whole
 * row opens SystemDynamicAct. Type "3" swaps in a separate text layout showing the time and
 * content. Photos load through GetBitmapTask on a single-thread pool created on the first getView
 * call, so downloads run one at a time in request order.
 */
package com.alnemex.newstarway.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnemex.newstarway.activity.JihuiDetail;
import com.alnemex.newstarway.activity.MyNeedAct;
import com.alnemex.newstarway.activity.SystemDynamicAct;
import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.entity.JiHuiEntity;
import com.alnemex.newstarway.entity.NewDynamicEntity;
import com.alnemex.newstarway.utils.GetBitmapTask;
import com.alnemex.starwayDK.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Feed adapter. Rows are cached by position in a static map shared by all instances; the map is
 * cleared whenever the list reloads.
 */
public class FinalXingluAdapter extends BaseAdapter {
	private List<NewDynamicEntity> dynamics;
	private Context context;
	/**
	 * The pool is static: it is created once and shared by all instances.
	 */
	static ExecutorService pool;
	public static final String TAG = "FinalXingluAdapter";
	/**
	 * Rows are keyed by list position, so if the list changes they stay out of date until
	 * notifyDataSetChanged clears the map.
	 */
	public static Map<Integer, View> views = new HashMap<Integer, View>();

	public FinalXingluAdapter(Context context, List<NewDynamicEntity> dynamic) {
		this.context = context;
		this.dynamics = dynamic;
	}

	@Override
	public int getCount() {
		return dynamics.size();
	}

	@Override
	public Object getItem(int position) {
		return dynamics.get(position);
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

		View view = null;

		if (views.get(position) == null) {
			// A null systype throws at the equals checks below; nothing in getView catches it.
			String systype = dynamics.get(position).getSystype();
			
			view = LayoutInflater.from(context).inflate(
					R.layout.dynamicitem_tuijian, null);
			final FrameLayout genLayout = (FrameLayout) view
					.findViewById(R.id.dynamicitem_alllayout);

			
			ImageView iv = (ImageView) view
					.findViewById(R.id.dynamicitem_tuijian_img);
			Log.e(TAG,
					DeviceInfo.getInstance(context).getDeviceWidth()
							+ "------00000000");
			
			//下面在加载图片之前按320:150的比例设定imageview的尺寸
			LayoutParams lp = new LayoutParams(DeviceInfo.getInstance(context)
					.getDeviceWidth(), DeviceInfo.getInstance(context)
					.getDeviceWidth() * 150 / 320);
			iv.setLayoutParams(lp);

			TextView content = (TextView) view
					.findViewById(R.id.dynamicitem_tuijian_content_tv);
			
			final FrameLayout baoming_layout = (FrameLayout) view
					.findViewById(R.id.dynamicitem_tuijian_baoming_layout);
			ImageView baoming_img = (ImageView) view
					.findViewById(R.id.dynamicitem_tuijian_baoming_layout_img);
			TextView baoming_tv = (TextView) view
					.findViewById(R.id.dynamicitem_tuijian_baoming_layout_tv);

			if (dynamics.get(position).getContent() != null) {
				content.setText(dynamics.get(position).getContent());
			}

			if (dynamics.get(position).getPhoto() != null
					&& !dynamics.get(position).getPhoto().equals("")) {
				String photo = dynamics.get(position).getPhoto();

				GetBitmapTask task = new GetBitmapTask(iv);
				// executeOnExecutor exists only from HONEYCOMB onward; older systems fall back to
				// execute.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(pool, photo);
				} else {
					task.execute(photo);
				}
			}

			// A systype other than "1", "2" or "3" leaves the button as the layout defines it,
			// with no handler attached.
			if (systype.equals("1")) {
				baoming_layout.setVisibility(View.VISIBLE);
				String retype = null;
				if (dynamics.get(position).getRetype() != null) {
					retype = dynamics.get(position).getRetype();
				}
				String rid = null;
				if (dynamics.get(position).getRid() != null) {
					rid = dynamics.get(position).getRid();
				}

				// "0".equals(retype) is null-safe, so a missing retype takes the sign-up branch
				// below.
				if ("0".equals(retype)) {
					// 跳转至约档界面

					baoming_img.setImageResource(R.drawable.finaldynamic_yuedang);
					baoming_tv.setText("约档");

					// The handler acts on release only.
					baoming_layout.setOnTouchListener(new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {

							if (event.getAction() == MotionEvent.ACTION_UP) {
								Intent i = new Intent(context, MyNeedAct.class);
								context.startActivity(i);
							}
							// Returning true consumes every event, so the button reacts only to
							// ACTION_UP and never to down or move.
							return true;
						}
					});

				} else {
					baoming_img.setImageResource(R.drawable.finaldynamic_baoming);
					baoming_tv.setText("报名");

					// Only the id is set, and it may be null, so JihuiDetail receives an entity
					// carrying just that id.
					final JiHuiEntity jihui = new JiHuiEntity();
					jihui.setId(rid);
					baoming_layout.setOnTouchListener(new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								Bundle b = new Bundle();
								b.putSerializable("jihui", jihui);
								Intent i = new Intent(context, JihuiDetail.class);
								i.putExtras(b);
								context.startActivity(i);
							}
							return true;
						}
					});

				}

			} else if (systype.equals("2")) {
				// 普通信息就是不用报名
				baoming_layout.setVisibility(View.GONE);
				//系统消息设定跳转
				genLayout.setOnTouchListener(new OnTouchListener() {
					// 按下位置和移动距离需在多次触摸事件之间保留
					float distanceX = 0;
					float distanceY = 0;
					float downx = 0;
					float downY = 0;

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						float nowx = 0;
						float nowy = 0;
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							downx = event.getRawX();
							downY = event.getRawY();
							// Resetting on each press keeps movement from an earlier gesture from
							// counting against this tap.
							distanceX = 0;
							distanceY = 0;
							Log.e(TAG, "we can get the downx" + downx);
							break;
						case MotionEvent.ACTION_MOVE:
							nowx = event.getRawX();
							nowy = event.getRawY();
							Log.e(TAG, "we can get the nowx" + nowx);
							distanceX = nowx - downx;
							distanceY = nowy - downY;
							break;
						case MotionEvent.ACTION_UP:
							//防止误操作
							if (Math.abs(distanceX) < 3
									&& Math.abs(distanceY) < 3) {
								Log.e(TAG, "we can get the distance");
								Intent i_web = new Intent(context,
										SystemDynamicAct.class);
								i_web.putExtra("dyid",
										dynamics.get(position).getId());
								context.startActivity(i_web);
							}
							break;
						default:
							break;
						}
						return true;
					}
				});

			} else if (systype.equals("3")) {
				//通知型系统消息
				view = LayoutInflater.from(context).inflate(
						R.layout.finalxingluadapter_systemtext, null);
				TextView tv = (TextView) view
						.findViewById(R.id.final_xinglu_adapteritem_time);
				TextView content_sys = (TextView) view
						.findViewById(R.id.final_xinglu_adapteritem_content);

				if (dynamics.get(position).getContent() != null) {
					content_sys.setText(dynamics.get(position).getContent());
				}
				if (dynamics.get(position).getTime() != null) {
					// Keeps the first 16 characters. Text shorter than that throws
					// StringIndexOutOfBoundsException, which is not caught here.
					tv.setText(dynamics.get(position).getTime()
							.substring(0, 16));
				}
				
			}

			views.put(position, view);
		} else {
			view = views.get(position);
		}

		return view;
	}

	@Override
	public void notifyDataSetChanged() {
		// The map is cleared before the superclass call, so the redraw it triggers rebuilds every
		// row from the current list.
		views.clear();
		super.notifyDataSetChanged();
	}

}
