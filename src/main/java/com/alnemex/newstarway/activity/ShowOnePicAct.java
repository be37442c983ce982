/*
 * Shows one picture full-screen. The picture comes from the "fid" Intent extra, which is loaded
 * into the ImageView by GetBitmapSrcTask. Any touch on the image closes the screen.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.alnemex.newstarway.utils.GetBitmapSrcTask;
import com.alnemex.starwayDK.R;

/**
 * 查看大图
 */
public class ShowOnePicAct extends Activity implements View.OnTouchListener {

	public static final String TAG_STRING = "ShowOnePicAct";

	String fid;
	ImageView img;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showbigonepic);
		fid=getIntent().getStringExtra("fid");
		img=(ImageView) findViewById(R.id.showbigonepic_img);
		GetBitmapSrcTask task=new GetBitmapSrcTask(img);
		// fid is passed to the task unchanged, even when the extra is missing.
		task.execute(fid);
		img.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		finish();
		// finish is called on the first touch event; returning false does not stop the Activity
		// from closing.
		return false;
	}
}
