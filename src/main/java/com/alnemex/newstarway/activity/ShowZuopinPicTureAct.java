/*
 * Shows the images in a directory as a swipeable PicGallery. The directory path comes from the
 * "filename" Intent extra. The file names listed there are handed to ShowZuoPinAdapter together
 * with the directory, and a double tap zooms the selected MyImageView in or out. The adapter's
 * static views collection is cleared when the screen stops.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.alnemex.newstarway.adapter.ShowZuoPinAdapter;
import com.alnemex.newstarway.ui.MyImageView;
import com.alnemex.newstarway.ui.PicGallery;
import com.alnemex.starwayDK.R;

import java.io.File;

/**
 * 查看作品图片大图
 */
public class ShowZuopinPicTureAct extends Activity {

	public static final String TAG_STRING = "ShowZuopinPicTureAct";

	private PicGallery gallery;
	private ShowZuoPinAdapter adapter;
	private String[] imgPaths;
	private String filename;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showzuopinimgs);
		filename = getIntent().getStringExtra("filename");
		// If the path is missing, finish is requested but onCreate continues. imgPaths stays null,
		// so initView is skipped.
		if (filename != null) {
			File file = new File(filename);
			if (file.isDirectory()) {
				// File.list returns bare names, not full paths, which is why the adapter also
				// receives filename. It returns null if the path is not a readable directory.
				imgPaths = file.list();
			}
		} else {
			finish();
		}

		if (imgPaths != null) {
			Log.e(TAG_STRING, imgPaths.length + "------------");
			for (int i = 0; i < imgPaths.length; i++) {
				Log.e(TAG_STRING, imgPaths[i]);
			}
			initView();
		}
	}

	private void initView() {
		gallery = (PicGallery) findViewById(R.id.showzuopinimgs_gallery);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		gallery.setDetector(new GestureDetector(this, new MySimpleGesture()));
		adapter = new ShowZuoPinAdapter(imgPaths, this, filename);
		gallery.setAdapter(adapter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (ShowZuoPinAdapter.views != null) {
			// views is static on ShowZuoPinAdapter, so it outlives this Activity unless it is
			// cleared here.
			ShowZuoPinAdapter.views.clear();
		}
	}

	private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Consumes single taps, so they trigger no other gesture handling.
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			View v = gallery.getSelectedView();
			if (v instanceof MyImageView) {
				MyImageView imageView = (MyImageView) v;
				// Switches between the two ends: any scale above the minimum goes back to the
				// minimum, otherwise it zooms to the maximum.
				if (imageView.getScale() > imageView.getMiniZoom()) {
					imageView.zoomTo(imageView.getMiniZoom());
				} else {
					imageView.zoomTo(imageView.getMaxZoom());
				}
			}
			return true;
		}
	}
}
