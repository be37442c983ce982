/*
 * Base class for the Robolectric tests. It starts the stub server once per class and resets touch
 * mode and the message database before each test. After each test it fails if any call reached the
 * server over plain http. Its static helpers poll the main looper until a condition holds, take
 * the next started activity, launch an activity from an intent and collect the visible texts on
 * screen.
 */
package com.alnemex.newstarway;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowInstrumentation;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnemex.newstarway.sql.MessageSqlite;

import stubserver.StubServer;

public abstract class AppTest {

	@BeforeClass
	public static void startServer() {
		StubServer.start();
		// Creates /sdcard on the host filesystem, so code that writes under the external storage
		// path has a directory to write into.
		new File("/sdcard").mkdirs();
	}

	@Before
	public void touchModeAndOwnMessageDb() throws Exception {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		// Reflection clears MessageSqlite's private static sqlite field, so no database object
		// carries over from the previous test.
		Field sqlite = MessageSqlite.class.getDeclaredField("sqlite");
		sqlite.setAccessible(true);
		sqlite.set(null, null);
	}

	@After
	public void noKeyInCleartext() {
		// The list is copied and cleared before the assertion, so a failure does not carry the
		// same entries into the next test's check.
		List<String> plain = new ArrayList<String>(StubServer.cleartext);
		StubServer.cleartext.clear();
		Assert.assertEquals("calls over plain http", new ArrayList<String>(), plain);
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		// The 15-second deadline uses real wall time, not the shadowed clock.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs every queued main-looper task, so results that background threads have posted
			// are delivered before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				Assert.fail("timed out waiting for " + what);
			}
			try {
				// A real sleep gives background threads time to make progress between polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static Intent waitForNext(Activity from) {
		final Intent[] next = new Intent[1];
		// A one-element array lets the lambda hand back the intent. getNextStartedActivity removes
		// the intent it returns, so a second call yields the next one or null.
		waitFor("an activity started from " + from.getClass().getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup drives the activity through create, start and resume until it is visible.
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A view that is invisible or gone is skipped together with its whole subtree; texts are
		// collected depth first, in child order.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
