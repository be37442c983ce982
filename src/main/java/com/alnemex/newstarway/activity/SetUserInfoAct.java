/*
 * An Activity that only runs the base onCreate; it sets no layout and keeps no state.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.os.Bundle;

public class SetUserInfoAct extends Activity {

	public static final String TAG = "SetUserInfoAct";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
