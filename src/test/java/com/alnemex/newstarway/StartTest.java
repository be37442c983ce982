/*
 * Checks where each start-up screen leads against StubServer. Each test builds a splash activity,
 * waits for the activity it starts and checks that activity's class. Some tests also open the next
 * screen to look for a view, or check that a given server call was made. StubServer's static
 * version, replies and calls are shared across tests, so resetVersion puts version and replies
 * back after every test.
 */
package com.alnemex.newstarway;

import static com.alnemex.newstarway.SignInTest.base64;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.alnemex.newstarway.activity.DuokuLoginAct;
import com.alnemex.newstarway.activity.LoginAct;
import com.alnemex.newstarway.activity.MainAct;
import com.alnemex.newstarway.activity.StartAct_baidu;
import com.alnemex.newstarway.activity.WelcomAct;
import com.alnemex.newstarway.utils.UserUtil;
import com.alnemex.starwayDK.R;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartTest extends AppTest {

	@After
	public void resetVersion() {
		StubServer.version = "2.1";
		StubServer.replies.clear();
	}

	@Test
	public void startActBaiduChecksVersionThenSignsInThroughDuoku() {
		// Cleared first so that the contains checks below see only the calls made during this
		// test.
		StubServer.calls.clear();
		Activity splash = Robolectric.buildActivity(StartAct_baidu.class).setup().get();
		Intent next = waitForNext(splash);
		assertEquals(DuokuLoginAct.class.getName(), next.getComponent().getClassName());
		assertTrue(StubServer.calls.contains("check_version"));
		Activity login = open(next);
		assertNotNull(login.findViewById(R.id.duokulogin_btn));
		// The login screen's next start is awaited before third_login is looked for among the
		// recorded calls.
		waitForNext(login);
		assertTrue(StubServer.calls.contains("third_login"));
	}

	@Test
	public void welcomActGoesToLoginWhenSignedOut() {
		Activity splash = Robolectric.buildActivity(WelcomAct.class).setup().get();
		Intent next = waitForNext(splash);
		assertEquals(LoginAct.class.getName(), next.getComponent().getClassName());
		assertNotNull(open(next).findViewById(R.id.loginact_login_phone));
	}

	@Test
	public void welcomActGoesToMainWhenSignedIn() {
		// addUser returns id, login name and key in that order, so account[2] is the key and
		// account[0] the id that are stored as the signed-in user.
		String[] account = StubServer.addUser("welcom", "pw", "normal");
		UserUtil.setIsLoginTrue(RuntimeEnvironment.getApplication(), account[2], account[0], "", "normal", "welcom");
		Activity splash = Robolectric.buildActivity(WelcomAct.class).setup().get();
		Intent next = waitForNext(splash);
		assertEquals(MainAct.class.getName(), next.getComponent().getClassName());
		assertNotNull(open(next).findViewById(R.id.main_contents));
	}

	@Test
	public void newerVersionShowsUpdateDialogWhoseCancelGoesOn() {
		// Set above the default 2.1, which resetVersion restores after the test.
		StubServer.version = "2.2";
		Activity splash = Robolectric.buildActivity(StartAct_baidu.class).setup().get();
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button is the one clicked, and the splash must still reach DuokuLoginAct
		// afterwards.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(DuokuLoginAct.class.getName(), waitForNext(splash).getComponent().getClassName());
	}

	@Test
	public void splashesGoOnWhateverTheVersionReply() {
		// A null entry makes StubServer answer with status 500 and an empty body. The others are
		// sent as given: non-JSON text, a code-3 answer, a code-1 answer with no infos, and one
		// whose infos hold only ver_duoku.
		String[] replies = { null, base64("<html>"), base64("{\"c\":\"3\",\"m\":\"维护中\"}"),
				base64("{\"c\":\"1\",\"m\":\"\"}"), base64("{\"c\":\"1\",\"m\":\"\",\"infos\":{\"ver_duoku\":\"2.2\"}}") };
		for (String reply : replies) {
			// The same entry is overwritten on each pass. Both kinds of splash must reach their
			// sign-in screens whatever check_version returned.
			StubServer.replies.put("check_version", reply);
			Activity welcom = Robolectric.buildActivity(WelcomAct.class).setup().get();
			assertEquals(LoginAct.class.getName(), waitForNext(welcom).getComponent().getClassName());
			Activity baidu = Robolectric.buildActivity(StartAct_baidu.class).setup().get();
			assertEquals(DuokuLoginAct.class.getName(), waitForNext(baidu).getComponent().getClassName());
		}
	}
}
