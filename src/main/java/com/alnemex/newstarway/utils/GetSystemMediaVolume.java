/*
 * Returns the current music-stream volume, or 0 when the audio service is unavailable.
 */
package com.alnemex.newstarway.utils;

import android.content.Context;
import android.media.AudioManager;

public class GetSystemMediaVolume {

	public static int getInt(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (am == null) {
			return 0;
		}
		return am.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

}
