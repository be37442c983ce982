/*
 * Shows a three-page introduction in a ViewPager, building each page from the same item layout and
 * storing the pages in a list that the inner adapter serves by index. Every page uses the activity
 * as its touch listener. A press in the bottom eighth of the screen opens the main screen when the
 * user is logged in, and the login screen otherwise. On resume the activity reports to the
 * analytics agent and sets login data, calling a second time if the first call returns false.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.utils.UserUtil;
import com.alnemex.starwayDK.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class WelcomIntroductionAct extends Activity implements View.OnTouchListener{
	private ViewPager viewPager = null;
	private LayoutInflater inflater = null;
	/**
	 * Holds whichever page is being built; each page is added to views before this field is
	 * reassigned.
	 */
	private View pager;//每一页的所对应的View控件 
	private ImageView iv;
	/**
	 * Pages in display order. The adapter's count and positions come from this list, so it must be
	 * filled before setAdapter runs.
	 */
	private List<View> views = new ArrayList<View>();
	private MyPagerAdapter adapter;
	public static final String TAG = "WelcomIntroductionAct";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyMsg.getInstance().addActivity(this);
		setContentView(R.layout.welcomeintroduction);
		inflater = LayoutInflater.from(this);
		viewPager = (ViewPager) findViewById(R.id.welcomeintroduction_viewpager);
		pager = inflater.inflate(R.layout.welcomepageritem, null);
		iv = (ImageView) pager.findViewById(R.id.welcom_pager_item_iv);
		pager.setOnTouchListener(this);
		views.add(pager);//把所有页放入集合当中
		
		pager = inflater.inflate(R.layout.welcomepageritem, null);
		iv = (ImageView) pager.findViewById(R.id.welcom_pager_item_iv);
		iv.setBackgroundResource(R.drawable.welcome3);
		pager.setOnTouchListener(this);
		views.add(pager);//把所有页放入集合当中
		
		pager = inflater.inflate(R.layout.welcomepageritem, null);
		iv = (ImageView) pager.findViewById(R.id.welcom_pager_item_iv);
		iv.setBackgroundResource(R.drawable.welcome4);
		pager.setOnTouchListener(this);
		views.add(pager);//把所有页放入集合当中
		
		
		adapter = new MyPagerAdapter();
		viewPager.setAdapter(adapter);
	}
	/**
	 * Serves the prebuilt pages instead of inflating new ones. instantiateItem adds the listed
	 * view and returns that same view as the page key, which is why isViewFromObject compares by
	 * identity. destroyItem removes the view by position.
	 */
	class MyPagerAdapter extends PagerAdapter
	{

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		@Override
		public void destroyItem(ViewGroup container, int arg1, Object arg2) {
			container.removeView(views.get(arg1));
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}
		
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN triggers navigation, and the method returns false for every event, so
		// the touch is never consumed.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			float currentY = event.getRawY();
			// getRawY is in screen coordinates. On a 1920 px tall device the threshold is
			// 1920*7/8.0 = 1680, so only presses below y = 1680 leave this screen.
			if (currentY>DeviceInfo.getInstance(this).getDeviceHeight()*7/8.0) {
				boolean isLogin = UserUtil.isLogin(this);
				if(isLogin){
					Intent i = new Intent(this,MainAct.class);
					startActivity(i);
				}else{
					Intent i = new Intent(this,LoginAct.class);
					startActivity(i);
				}
			}
			break;
		}
		return false;
	}
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		//登录
		boolean isSetLogin = UserUtil.setLoginData(this);
		if(!isSetLogin){
			UserUtil.setLoginData(this);
		}
	};
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
