/*
 * Shows up to three user header images side by side, each in a square frame one third of the
 * device width wide. The list constructor records how many users there are in size, then init
 * inflates the row, sizes the frames and image views, and calls setImg. setImg starts a background
 * GetBitmapTask per filled slot. Because setImg runs inside the constructor, no listener exists
 * yet, so setOnClick must be called afterwards to make the filled images clickable.
 */
package com.alnemex.newstarway.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.entity.User;
import com.alnemex.newstarway.utils.GetBitmapTask;
import com.alnemex.starwayDK.R;

import java.util.ArrayList;
import java.util.List;

public class MyMingxingView extends LinearLayout {

	private LayoutInflater inflater;
	private View mView;
	private ImageView iv1, iv2, iv3;
	/**
	 * Starts empty; only the list constructor replaces it, and setImg reads at most its first
	 * three entries.
	 */
	private List<User> users = new ArrayList<User>();
	private Context context;
	private FrameLayout f1,f2,f3;
	private static final String TAG="MyMingxingView";

	/**
	 * Inflation path: size stays 0, so setImg loads no images and setOnClick attaches nothing.
	 */
	public MyMingxingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	public MyMingxingView(Context context, List<User> users){
		super(context);
		this.users = users;
		Log.d(TAG, "the users size :" + users.size());
		size = users.size();
		init(context);
	}

	/**
	 * The field initializer runs right after super() and before the constructor body, so the value
	 * assigned from users.size() is not reset to 0.
	 */
	int size = 0;

	private void init(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(getContext());
		mView = inflater.inflate(R.layout.threeimageview, null);
		iv1 = (ImageView) mView.findViewById(R.id.threeimg_iv1);
		iv2 = (ImageView) mView.findViewById(R.id.threeimg_iv2);
		iv3 = (ImageView) mView.findViewById(R.id.threeimg_iv3);
		f1 = (FrameLayout) mView.findViewById(R.id.threeimg_f1);
		f2 = (FrameLayout) mView.findViewById(R.id.threeimg_f2);
		f3 = (FrameLayout) mView.findViewById(R.id.threeimg_f3);
		// Integer division gives each slot the same square side; a 1080 px wide screen yields 360
		// px, and a 1081 px screen also yields 360 px.
		int width = DeviceInfo.getInstance(context).getDeviceWidth();
		
		f1.setMinimumWidth(width/3);
		f1.setMinimumHeight(width/3);
		f2.setMinimumWidth(width/3);
		f2.setMinimumHeight(width/3);
		f3.setMinimumWidth(width/3);
		f3.setMinimumHeight(width/3);
		
		iv1.setLayoutParams(new FrameLayout.LayoutParams(DeviceInfo.getInstance(context)
				.getDeviceWidth() / 3, DeviceInfo.getInstance(context)
				.getDeviceWidth() / 3));
		iv2.setLayoutParams(new FrameLayout.LayoutParams(DeviceInfo.getInstance(context)
				.getDeviceWidth() / 3, DeviceInfo.getInstance(context)
				.getDeviceWidth() / 3));
		iv3.setLayoutParams(new FrameLayout.LayoutParams(DeviceInfo.getInstance(context)
				.getDeviceWidth() / 3, DeviceInfo.getInstance(context)
				.getDeviceWidth() / 3));
		// mView was inflated with no parent, so its root uses the layout parameters that addView
		// gives it here.
		this.addView(mView);

		setImg();
	}

	/**
	 * The checks cascade, so size 2 loads slots one and two and clears slot three's background.
	 * Users past the third are ignored. The listener attached here is still null when this runs
	 * from the constructor.
	 */
	private void setImg() {
		if (size >= 1) {

			// Each slot gets its own task instance, because an AsyncTask can be executed only
			// once.
			GetBitmapTask task = new GetBitmapTask(iv1);
			task.execute(users.get(0).getHeader());
			 iv1.setOnClickListener(onClickListener);

			iv2.setBackgroundColor(Color.TRANSPARENT);
			iv3.setBackgroundColor(Color.TRANSPARENT);
		}
		if(size >= 2){
			GetBitmapTask task = new GetBitmapTask(iv2);
			task.execute(users.get(1).getHeader());
			iv3.setBackgroundColor(Color.TRANSPARENT);
			iv2.setOnClickListener(onClickListener);

		}
		if(size >= 3){
			GetBitmapTask task = new GetBitmapTask(iv3);
			task.execute(users.get(2).getHeader());

			iv3.setOnClickListener(onClickListener);
		}
	}

	OnClickListener onClickListener;

	/**
	 * Attaches the listener only to slots that received a user, so empty slots stay unclickable.
	 */
	public void setOnClick(OnClickListener listener) {
		this.onClickListener = listener;
		// images are bound during construction, so attach the listener to them here as well
		if (size >= 1) {
			iv1.setOnClickListener(listener);
		}
		if (size >= 2) {
			iv2.setOnClickListener(listener);
		}
		if (size >= 3) {
			iv3.setOnClickListener(listener);
		}
	}

}
