/*
 * Records microphone audio as AMR-NB into RECODER_DIR_HEAD and exposes a smoothed input level for
 * live meters. A single MediaRecorder is held per instance. start releases any existing recorder
 * before it creates a new one. A failed start leaves the field null, so stop and getAmplitudeEMA
 * then do nothing or report 0.
 */
package com.alnemex.newstarway.utils;

import android.media.MediaRecorder;

import com.alnemex.newstarway.constants.Constants;

import java.io.File;

public class RecoderUtil {

	private static final double EMA_FILTER = 0.6;

	private MediaRecorder mRecorder = null;
	private double mEMA = 0.0;

	public void start(String fileName) {
		if (mRecorder != null) {
			stop();
		}
		File dir = new File(Constants.RECODER_DIR_HEAD);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// The file name is appended directly to RECODER_DIR_HEAD, with no separator added.
			mRecorder.setOutputFile(Constants.RECODER_DIR_HEAD + fileName);
			mRecorder.prepare();
			mRecorder.start();
			// The average is reset only after a successful start, so each recording's level begins
			// at 0.
			mEMA = 0.0;
		} catch (Exception e) {
			e.printStackTrace();
			mRecorder.release();
			mRecorder = null;
		}
	}

	public void stop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mRecorder.release();
			mRecorder = null;
		}
	}

	private double getAmplitude() {
		if (mRecorder != null) {
			try {
				// getMaxAmplitude reports the peak since the previous call, scaled here by 2700.0,
				// so a peak of 2700 reads as 1.0.
				return mRecorder.getMaxAmplitude() / 2700.0;
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}

	public double getAmplitudeEMA() {
		double amp = getAmplitude();
		// Weights each new reading by 0.6: from 0, two readings of 1.0 give 0.6 and then 0.84.
		// Every call updates the average, including calls made after stop, which feed in 0.
		mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
		return mEMA;
	}

}
