/*
 * Full-screen popup that shows a seven-day check-in strip built from a JSON string. The
 * constructor inflates the layout and looks up the seven image, overlay and text slots. It then
 * calls prase, which copies the day1 to day7 values and regdays into fields. Only if prase
 * succeeds are the day texts filled in and setBack called with regdays to highlight the current
 * day and show overlays on the earlier ones. Clicking the frame registered as layout3 closes the
 * window.
 */
package com.alnemex.newstarway.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.starwayDK.R;

import org.json.JSONException;
import org.json.JSONObject;

public class QianDaoWindow extends PopupWindow implements View.OnClickListener {

	private LinearLayout bkgLayout;
	private FrameLayout layout1, layout2, layout3;
	private ImageView imageView1, imageView2, imageView3, imageView4,
			imageView5, imageView6, imageView7;
	private ImageView imageView1up, imageView2up, imageView3up, imageView4up,
			imageView5up, imageView6up, imageView7up;
	private TextView img1_num, img1_day, img2_num, img2_day, img3_num, img3_day,
			img4_num, img4_day, img5_num, img5_day, img6_num, img6_day,
			img7_num, img7_day;
	/**
	 * Both dimensions come from DeviceInfo, and the window is sized to cover the whole screen.
	 */
	private int screenWidth, screenHeigth;

	public QianDaoWindow(Context mContext, String value) {
		super();

		screenHeigth = DeviceInfo.getInstance(mContext).getDeviceHeight();
		screenWidth = DeviceInfo.getInstance(mContext).getDeviceWidth();

		View itemView = LayoutInflater.from(mContext).inflate(
				R.layout.qiandaoview, null);

		this.setWidth(screenWidth);
		this.setHeight(screenHeigth);

		this.setOutsideTouchable(false);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				screenWidth, screenWidth * 325 / 370);
		layoutParams.setMargins(0, (screenHeigth - screenWidth * 325 / 370) / 2,
				0, 0);
		LinearLayout.LayoutParams layout1pParams = new android.widget.LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout1pParams.setMargins(0, screenWidth * 75 / 370, 0, 0);

		bkgLayout = (LinearLayout) itemView.findViewById(R.id.qiandao_bkg);

		layout1 = (FrameLayout) itemView.findViewById(R.id.qiandao_layout1);
		layout3 = (FrameLayout) itemView.findViewById(R.id.qiandao_layout3);
		// Only this frame gets the click handler, so it is the single view whose click dismisses
		// the window.
		layout3.setOnClickListener(this);
		imageView1 = (ImageView) itemView.findViewById(R.id.qiandao_img1);
		imageView1up = (ImageView) itemView.findViewById(R.id.qiandao_img1_up);
		img1_num = (TextView) itemView.findViewById(R.id.qiandao_img1_numtv);
		img1_day = (TextView) itemView.findViewById(R.id.qiandao_img1_daytv);

		imageView2 = (ImageView) itemView.findViewById(R.id.qiandao_img2);
		imageView2up = (ImageView) itemView.findViewById(R.id.qiandao_img2_up);
		img2_num = (TextView) itemView.findViewById(R.id.qiandao_img2_numtv);
		img2_day = (TextView) itemView.findViewById(R.id.qiandao_img2_daytv);

		imageView3 = (ImageView) itemView.findViewById(R.id.qiandao_img3);
		imageView3up = (ImageView) itemView.findViewById(R.id.qiandao_img3_up);
		img3_num = (TextView) itemView.findViewById(R.id.qiandao_img3_numtv);
		img3_day = (TextView) itemView.findViewById(R.id.qiandao_img3_daytv);

		imageView4 = (ImageView) itemView.findViewById(R.id.qiandao_img4);
		imageView4up = (ImageView) itemView.findViewById(R.id.qiandao_img4_up);
		img4_num = (TextView) itemView.findViewById(R.id.qiandao_img4_numtv);
		img4_day = (TextView) itemView.findViewById(R.id.qiandao_img4_daytv);

		imageView5 = (ImageView) itemView.findViewById(R.id.qiandao_img5);
		imageView5up = (ImageView) itemView.findViewById(R.id.qiandao_img5_up);
		img5_num = (TextView) itemView.findViewById(R.id.qiandao_img5_numtv);
		img5_day = (TextView) itemView.findViewById(R.id.qiandao_img5_daytv);

		imageView6 = (ImageView) itemView.findViewById(R.id.qiandao_img6);
		imageView6up = (ImageView) itemView.findViewById(R.id.qiandao_img6_up);
		img6_num = (TextView) itemView.findViewById(R.id.qiandao_img6_numtv);
		img6_day = (TextView) itemView.findViewById(R.id.qiandao_img6_daytv);

		imageView7 = (ImageView) itemView.findViewById(R.id.qiandao_img7);
		imageView7up = (ImageView) itemView.findViewById(R.id.qiandao_img7_up);
		img7_num = (TextView) itemView.findViewById(R.id.qiandao_img7_numtv);
		img7_day = (TextView) itemView.findViewById(R.id.qiandao_img7_daytv);

		// The slots are filled only when prase returns true. A num field stays null when its key
		// was absent from everydays.
		if (prase(value)) {

			img1_num.setText(num1);
			img2_num.setText(num2);
			img3_num.setText(num3);
			img4_num.setText(num4);
			img5_num.setText(num5);
			img6_num.setText(num6);
			img7_num.setText(num7);

			// If regdays was not found, week stays 0, and setBack's default branch leaves every
			// slot as inflated.
			int week = 0;

			if (regdays != null) {
				// A regdays value that is not an integer string makes Integer.valueOf throw
				// NumberFormatException, which is not caught in this constructor.
				week = Integer.valueOf(regdays);

			}

			setBack(week);
		}

		this.setContentView(itemView);
	}

	/**
	 * prase fills these, and the constructor reads them only after prase has returned.
	 */
	private String num1, num2, num3, num4, num5, num6, num7;
	private String regdays;

	@Override
	public void onClick(View v) {
		dismiss();
	}

	/**
	 * Each key is first checked with HttpUtil.getReturnValue against the raw text and read from
	 * the parsed object only when that check is non-null. The result is true only when everydays
	 * was found and read without a JSONException. A null string returns false at once.
	 */
	private boolean prase(String jstr) {
		boolean can = false;

		if (jstr != null) {
			try {
				JSONObject jsonObject = new JSONObject(jstr);

				String ret_beans = HttpUtil.getReturnValue(jstr,
						new String[] { "beans" });
				if (ret_beans != null) {
					jsonObject.getString("beans");
				}

				// 签到天数
				String regdays1 = HttpUtil.getReturnValue(jstr,
						new String[] { "regdays" });
				// regdays is stored as text and converted to an int in the constructor.
				if (regdays1 != null) {
					regdays = jsonObject.getString("regdays");
				}
				
				String everydays = HttpUtil.getReturnValue(jstr,
						new String[] { "everydays" });
				// Without everydays, can stays false, so the constructor skips the texts and the
				// highlight even if regdays was read.
				if (everydays != null) {
					// org.json throws JSONException here if everydays is not an object, which ends
					// parsing with can still false.
					JSONObject day = jsonObject
							.getJSONObject("everydays");

					// The nested object is turned back into a string so the same lookup helper
					// used on the top-level text can test each day key.
					String ret_num1 = HttpUtil.getReturnValue(day.toString(),
							new String[] { "day1" });
					if (ret_num1 != null) {
						num1 = day.getString("day1");
					} 
					String ret_num2 = HttpUtil.getReturnValue(day.toString(),
							new String[] { "day2" });
					if (ret_num2 != null) {
						num2 = day.getString("day2");
					} 
					String ret_num3 = HttpUtil.getReturnValue(day.toString(),
							new String[] { "day3" });
					if (ret_num3 != null) {
						num3 = day.getString("day3");
					} 

					String ret_num4 = HttpUtil.getReturnValue(day.toString(),
							new String[] { "day4" });
					if (ret_num4 != null) {
						num4 = day.getString("day4");
					} 

					String ret_num5 = HttpUtil.getReturnValue(day.toString(),
							new String[] { "day5" });
					if (ret_num5 != null) {
						num5 = day.getString("day5");
					} 

					String ret_num6 = HttpUtil.getReturnValue(day.toString(),
							new String[] { "day6" });
					if (ret_num6 != null) {
						num6 = day.getString("day6");
					} 

					String ret_num7 = HttpUtil.getReturnValue(day.toString(),
							new String[] { "day7" });

					if (ret_num7 != null) {
						num7 = day.getString("day7");
					} 

					// Reached even when some of day1 to day7 are missing, so success does not mean
					// all seven values are set.
					can = true;
				}
			} catch (JSONException e) {

			}
		}

		return can;
	}

	/**
	 * For week n from 1 to 7, slot n gets the highlight background, overlays 1 to n-1 are shown,
	 * and overlays n to 7 are hidden. For example, week 4 highlights imageView4, shows overlays 1
	 * to 3, and hides overlays 4 to 7. Values outside 1 to 7 change nothing.
	 */
	private void setBack(int week) {
		switch (week) {
		case 1:
			imageView1.setBackgroundResource(R.drawable.res_qiandao_yel);
			imageView1up.setVisibility(View.GONE);
			imageView2up.setVisibility(View.GONE);
			imageView3up.setVisibility(View.GONE);
			imageView4up.setVisibility(View.GONE);
			imageView5up.setVisibility(View.GONE);
			imageView6up.setVisibility(View.GONE);
			imageView7up.setVisibility(View.GONE);
			break;
		case 2:
			imageView2.setBackgroundResource(R.drawable.res_qiandao_yel);
			imageView1up.setVisibility(View.VISIBLE);
			imageView2up.setVisibility(View.GONE);
			imageView3up.setVisibility(View.GONE);
			imageView4up.setVisibility(View.GONE);
			imageView5up.setVisibility(View.GONE);
			imageView6up.setVisibility(View.GONE);
			imageView7up.setVisibility(View.GONE);

			break;
		case 3:

			imageView3.setBackgroundResource(R.drawable.res_qiandao_yel);
			imageView1up.setVisibility(View.VISIBLE);
			imageView2up.setVisibility(View.VISIBLE);
			imageView3up.setVisibility(View.GONE);
			imageView4up.setVisibility(View.GONE);
			imageView5up.setVisibility(View.GONE);
			imageView6up.setVisibility(View.GONE);
			imageView7up.setVisibility(View.GONE);

			break;
		case 4:
			imageView4.setBackgroundResource(R.drawable.res_qiandao_yel);
			imageView1up.setVisibility(View.VISIBLE);
			imageView2up.setVisibility(View.VISIBLE);
			imageView3up.setVisibility(View.VISIBLE);
			imageView4up.setVisibility(View.GONE);
			imageView5up.setVisibility(View.GONE);
			imageView6up.setVisibility(View.GONE);
			imageView7up.setVisibility(View.GONE);
			break;
		case 5:
			imageView5.setBackgroundResource(R.drawable.res_qiandao_yel);
			imageView1up.setVisibility(View.VISIBLE);
			imageView2up.setVisibility(View.VISIBLE);
			imageView3up.setVisibility(View.VISIBLE);
			imageView4up.setVisibility(View.VISIBLE);
			imageView5up.setVisibility(View.GONE);
			imageView6up.setVisibility(View.GONE);
			imageView7up.setVisibility(View.GONE);
			break;
		case 6:
			imageView6.setBackgroundResource(R.drawable.res_qiandao_yel);
			imageView1up.setVisibility(View.VISIBLE);
			imageView2up.setVisibility(View.VISIBLE);
			imageView3up.setVisibility(View.VISIBLE);
			imageView4up.setVisibility(View.VISIBLE);
			imageView5up.setVisibility(View.VISIBLE);
			imageView6up.setVisibility(View.GONE);
			imageView7up.setVisibility(View.GONE);
			break;
		case 7:
			imageView7.setBackgroundResource(R.drawable.res_qiandao_yel);
			imageView1up.setVisibility(View.VISIBLE);
			imageView2up.setVisibility(View.VISIBLE);
			imageView3up.setVisibility(View.VISIBLE);
			imageView4up.setVisibility(View.VISIBLE);
			imageView5up.setVisibility(View.VISIBLE);
			imageView6up.setVisibility(View.VISIBLE);
			imageView7up.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

}
