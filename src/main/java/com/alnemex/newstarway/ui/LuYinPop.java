/*
 * A square popup that gives recording feedback. updateState picks one of nine level images, y1 to
 * y9, from a numeric level. setLuyin and setQuxiao switch the content between the image area and a
 * text view. The popup does not take focus and starts on the y1 image.
 */
package com.alnemex.newstarway.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alnemex.starwayDK.R;

public class LuYinPop extends PopupWindow {

	private ImageView iv_popView;
	private FrameLayout imgLayout;
	private TextView tv_popView;
	private View view;
	public static final String TAG = "LuYinPop";
	public LuYinPop(Context context, int screenWidth) {
		view = LayoutInflater.from(context).inflate(R.layout.luyinjar, null);
		iv_popView = (ImageView) view.findViewById(R.id.luyinjar_img);
		tv_popView = (TextView) view.findViewById(R.id.luyinjiar_tv);
		imgLayout = (FrameLayout) view.findViewById(R.id.luyinjiar_img_layout);
		this.setContentView(view);
		// The square's side is half the screen width minus 50, so a 720-pixel-wide screen gives
		// 310 pixels a side.
		this.setWidth(screenWidth / 2 - 50);
		this.setHeight(screenWidth / 2 - 50);
		this.setFocusable(false);
		this.setOutsideTouchable(true);
		iv_popView.setImageResource(R.drawable.y1);
	}

	/**
	 * Levels are paired: 0-1 shows y1, 2-3 shows y2, and so on up to 14-15, which shows y8. Any
	 * other value shows y9, including 16 and above and every negative number. For example, 7 shows
	 * y4.
	 */
	public void updateState(int state) {

		switch (state) {
		case 0:
		case 1:
			iv_popView.setImageResource(R.drawable.y1);
			break;
		case 2:
		case 3:
			iv_popView.setImageResource(R.drawable.y2);
			break;
		case 4:
		case 5:
			iv_popView.setImageResource(R.drawable.y3);
			break;
		case 6:
		case 7:
			iv_popView.setImageResource(R.drawable.y4);
			break;
		case 8:
		case 9:
			iv_popView.setImageResource(R.drawable.y5);
			break;
		case 10:
		case 11:
			iv_popView.setImageResource(R.drawable.y6);
			break;
		case 12:
		case 13:
			iv_popView.setImageResource(R.drawable.y7);
			break;
		case 14:
		case 15:
			iv_popView.setImageResource(R.drawable.y8);
			break;
		default:
			iv_popView.setImageResource(R.drawable.y9);
			break;
		}

	}

	/**
	 * The two methods set the image area and the text to opposite visibility, so after either call
	 * exactly one of them is shown.
	 */
	public void setQuxiao() {
		imgLayout.setVisibility(View.GONE);
		tv_popView.setVisibility(View.VISIBLE);
	}

	public void setLuyin() {
		imgLayout.setVisibility(View.VISIBLE);
		tv_popView.setVisibility(View.GONE);
	}
}
