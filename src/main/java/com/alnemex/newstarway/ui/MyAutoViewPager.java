package com.alnemex.newstarway.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alnemex.newstarway.entity.AdvEntity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyAutoViewPager extends ViewPager {

	private static final String TAG = "MyAutoViewPager";
	private static final int PERIOD_TIME = 4000;
	private TimerTask task;
	private Timer timer = new Timer();
	private boolean slideOnAttach;

	public MyAutoViewPager(Context context) {
		super(context);
	}

	public MyAutoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 初始化，传进两个list
	 * 
	 * @param imageViews
	 * @param advs
	 */
	public void init(List<View> imageViews, List<AdvEntity> advs) {
		ViewPageAdapter pagerAdapter = new ViewPageAdapter(imageViews, advs);
		this.setAdapter(pagerAdapter);
		// Starts at a multiple of the list size so the first page shown is index 0, with room to
		// scroll left. With 4 images, 65535 - 3 = 65532. An empty list throws ArithmeticException.
		// With fewer than three images the pager has only the real pages, so it starts on the first.
		int maxSize = 65535; // 起始位置的参考值，使左右都能滚动
		// 设置当前页面，这里让它循环滚动(当作无限循环)
		int currentPos = maxSize - (maxSize % imageViews.size());
		this.setCurrentItem(currentPos % pagerAdapter.getCount());
		startSlide();
	}

	class ViewPageAdapter extends PagerAdapter {

		private List<View> views;
		private int count;
		private List<AdvEntity> advs;

		public ViewPageAdapter(List<View> imageViews, List<AdvEntity> advs) {
			this.views = imageViews;
			count = imageViews.size();
			this.advs = advs;

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Virtual positions map to real views by modulo, so positions count apart share one
			// View.
			int pos = position % count;
			ImageView iv = (ImageView) views.get(pos);
			Log.d(TAG, iv + "  this is iv");
			// 获取图片地址
			Log.d(TAG, advs.get(pos).getAdv_photo());
			advs.get(pos).getAdv_photo();
			container.addView(iv);
			// The position itself is the page key. isViewFromObject maps it back through the same
			// modulo.
			return position;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			int pos = position % count;
			View view = views.get(pos);
			container.removeView(view);
		}

		@Override
		public int getCount() {
			// From three images on, a count of Integer.MAX_VALUE makes the pager effectively endless
			// in both directions from the start position. With fewer, the pages beside the current
			// one would need the same view, so the real count is used.
			return count < 3 ? count : Integer.MAX_VALUE;// 当作没有限值
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			int pos = ((Integer) object).intValue() % count;
			return view == views.get(pos);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only UP resumes sliding. Any other action leaves the slide state unchanged.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			stopSlide(); // 如果触摸了屏幕，那就停止滚动
			break;
		case MotionEvent.ACTION_UP:
			startSlide(); // 释放时恢复开始滚动
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 开始滚动
	 */
	public void startSlide() {
		// The null check keeps repeated calls from scheduling a second task.
		if (task == null) {
			if (timer == null) {
				timer = new Timer();
			}
			task = new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(0);
				}
			};
			// First tick after 4000 ms, then every 4000 ms. The timer thread only posts a message,
			// so page changes run on the handler's thread.
			timer.schedule(task, PERIOD_TIME, PERIOD_TIME);
		}
	}

	/**
	 * 停止滚动
	 */
	public void stopSlide() {
		if (task != null) {
			// Only the task is cancelled. The Timer and its thread stay alive for the next
			// startSlide.
			task.cancel();
			task = null;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (slideOnAttach) {
			startSlide();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		slideOnAttach = task != null;
		stopSlide();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDetachedFromWindow();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MyAutoViewPager.this
					.setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount(), true);
		}
	};

}
