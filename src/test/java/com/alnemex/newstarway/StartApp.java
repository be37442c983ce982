/*
 * Opens the launch activity named by the launcher property, follows up to five activity starts,
 * and prints the final screen's class and texts.
 */
package com.alnemex.newstarway;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp extends AppTest {

	@Test
	public void start() {
		String launcher = System.getProperty("launcher", "StartAct_baidu");
		// With the default this opens com.alnemex.newstarway.activity.StartAct_baidu; the launcher
		// value changes only the class, while the component's package stays fixed.
		Intent intent = new Intent().setComponent(new ComponentName("com.alnemex.starwayDK", "com.alnemex.newstarway.activity." + launcher));
		Activity screen = open(intent);
		for (int hop = 0; hop < 5; hop++) {
			Intent next = null;
			long end = System.currentTimeMillis() + 8000;
			while (next == null && System.currentTimeMillis() < end) {
				waitFor("the main looper", () -> true);
				next = shadowOf(screen).getNextStartedActivity();
			}
			// If nothing is started within the 8-second wait, or the intent has no component, the
			// chain ends, so the screen printed is the last one opened.
			if (next == null || next.getComponent() == null) {
				break;
			}
			screen = open(next);
		}
		System.out.println("== " + screen.getClass().getSimpleName());
		for (String text : texts(screen)) {
			System.out.println(text);
		}
	}
}
