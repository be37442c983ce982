/*
 * Plays an .mp4 video from a directory given in the "video" Intent extra, using a full-screen
 * VideoView with standard media controls. onCreate lists the directory, chooses the file and
 * starts playback at once.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

/**
 * 播放作品视频
 */
public class ShowZuopinVideoAct extends Activity {

	public static final String TAG_STRING = "ShowZuopinVideoAct";

	private String[] paths;
	private String pathMP4 = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView videoView = new VideoView(this);
		videoView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(videoView);

		String filename = getIntent().getStringExtra("video");
		Log.e(TAG_STRING, filename + "--video");
		if (filename == null) {
			finish();
			return;
		}
		File file = new File(filename);
		if (file.isDirectory()) {
			paths = file.list();
		}
		if (paths != null) {
			for (int i = 0; i < paths.length; i++) {
				// The loop does not break, so when several names end in ".mp4" the last one in
				// listing order wins.
				if (paths[i].endsWith(".mp4")) {
					pathMP4 = paths[i];
					Log.e(TAG_STRING, pathMP4);
				}
			}
		}
		try {
			videoView.setMediaController(new MediaController(this));
			// Joins the path and the name with no separator, so the extra must end with "/", e.g.
			// "/x/y/" + "a.mp4". If no .mp4 file is found, pathMP4 stays "" and the directory path
			// itself is used.
			videoView.setVideoPath(filename + pathMP4);
			videoView.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
