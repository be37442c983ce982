/*
 * Downloads and plays voice clips. downLoad resolves a clip id to a local file path on a
 * background thread and hands the result to the caller's handler as message what 1, with the path
 * or null as obj. Playback goes through the single static MediaPlayer mp. playVoice always stops
 * and releases the current player first, so at most one clip plays at a time.
 */
package com.alnemex.newstarway.utils;

import android.media.MediaPlayer;
import android.os.Handler;

import com.alnemex.newstarway.constants.Constants;
import com.alnemex.newstarway.constants.MyMsg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class DynamicYuyinUtil {

	public static MediaPlayer mp;

	public static void downLoad(final String voiceFid, final Handler h) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String path = null;
				// A null or empty id skips the request, but the handler still receives a message,
				// with a null path.
				if (voiceFid != null && !voiceFid.equals("")) {
					InputStream in = HttpUtil.getFileById(voiceFid, MyMsg.getInstance().getId(), MyMsg.getInstance().getKey());
					if (in != null) {
						try {
							// The stream is closed without being read. A path is reported only if
							// a regular file named after the id exists in FILECACHE_DIR once the
							// call has returned.
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						File f = new File(Constants.FILECACHE_DIR + "/" + voiceFid);
						if (f.isFile()) {
							path = f.getAbsolutePath();
						}
					}
				}
				h.sendMessage(h.obtainMessage(1, path));
			}
		}).start();
	}

	public static void playVoice(String voice) {
		stopVoice();
		if (voice == null) {
			return;
		}
		// The argument may be a full file path or just a name inside FILECACHE_DIR; the cache
		// location is tried when the first is not an existing file.
		File f = new File(voice);
		if (!f.isFile()) {
			f = new File(Constants.FILECACHE_DIR + "/" + voice);
		}
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(f.getAbsolutePath());
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer p) {
					// The identity check stops an older player finishing late from clearing a
					// newer one that has replaced it.
					if (mp == p) {
						mp = null;
					}
					p.release();
				}
			});
			player.prepare();
			player.start();
			mp = player;
		} catch (Exception e) {
			e.printStackTrace();
			// stopVoice has already cleared mp, so after a failure no player is current.
			player.release();
		}
	}

	public static void stopVoice() {
		if (mp != null) {
			MediaPlayer player = mp;
			// mp is cleared before stopping, so the player is removed from the shared field even
			// if stop throws.
			mp = null;
			try {
				if (player.isPlaying()) {
					player.stop();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			player.release();
		}
	}

}
