/*
 * Activity with no behaviour beyond base creation; it sets no layout.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.os.Bundle;

public class DkLoginAct extends Activity {
	public static final String TAG="DkLoginAct";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
}
