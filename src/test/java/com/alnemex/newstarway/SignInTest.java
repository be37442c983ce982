/*
 * Covers the sign-in paths: Duoku, QQ and Weibo third-party login, phone login, registration,
 * completing a first profile, the intro pages, and the About screen's terms, cache, version and
 * logout actions. StubServer is reset before each test, and its version and canned replies are
 * restored afterwards, so a test that forces a newer version or a failing reply does not leak into
 * the next. Results are read from the "login" and "phonelogin" shared preferences, from the MyMsg
 * singleton and from the calls the stub server recorded. goesTo, forResult and toast consume or
 * wait for the next navigation or toast, so each check sees only the step just performed.
 */
package com.alnemex.newstarway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alnemex.newstarway.activity.DuokuLoginAct;
import com.alnemex.newstarway.activity.GuanYuAct;
import com.alnemex.newstarway.activity.LoginAct;
import com.alnemex.newstarway.activity.LoginFirstAct;
import com.alnemex.newstarway.activity.LonginSignUpAct;
import com.alnemex.newstarway.activity.MainAct;
import com.alnemex.newstarway.activity.PhoneLoginAct;
import com.alnemex.newstarway.activity.StartAct_baidu;
import com.alnemex.newstarway.activity.WelcomIntroductionAct;
import com.alnemex.newstarway.activity.XieyiAct;
import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.utils.UserUtil;
import com.alnemex.starwayDK.R;
import com.duoku.platform.DkPlatform;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SignInTest extends AppTest {

	@Before
	public void cleanServer() throws Exception {
		StubServer.reset();
	}

	/**
	 * Version "2.1" is what the other tests run with; with it, the logins shown below go on
	 * without the update dialog that cancelUpdate handles.
	 */
	@After
	public void resetSwitches() {
		StubServer.version = "2.1";
		StubServer.replies.clear();
	}

	/**
	 * Mode 0 is Context.MODE_PRIVATE, the same file the app reads its login state from.
	 */
	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	/**
	 * Consumes the next started activity, so a repeated goesTo checks a new navigation and not an
	 * old one.
	 */
	private static void goesTo(Class<?> cls, Activity from) {
		assertEquals(cls.getName(), waitForNext(from).getComponent().getClassName());
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void toast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Robolectric records a for-result launch in both queues; checking the plain queue as well
	 * consumes it there, so a later goesTo does not find it again.
	 */
	private static Intent forResult(Activity a, int requestCode) {
		IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(requestCode, next.requestCode);
		assertEquals(next.intent, shadowOf(a).getNextStartedActivity());
		return next.intent;
	}

	/**
	 * Waits until the dialog is actually showing, then takes the positive button, which in these
	 * tests declines the update and lets the flow continue.
	 */
	private static void cancelUpdate() {
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Canned StubServer replies are stored as Base64 of UTF-8 JSON, so test replies are encoded
	 * the same way.
	 */
	static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Creates a stub user and stores its key u[2] and id u[0] as logged in with type "normal", so
	 * screens that check the login skip straight to MainAct.
	 */
	private static String[] loggedInUser() {
		String[] u = StubServer.addUser("阿星", "pw123", "normal");
		UserUtil.setIsLoginTrue(RuntimeEnvironment.getApplication(), u[2], u[0], "", "normal", "阿星");
		return u;
	}

	@Test
	public void duokuSignsInAgainAndRestartsOnAccountSwitch() {
		Activity duoku = Robolectric.buildActivity(DuokuLoginAct.class).setup().get();
		goesTo(LoginFirstAct.class, duoku);
		String id = prefs("login").getString("id", null);
		assertEquals("third", prefs("login").getString("type", null));
		// Launching DuokuLoginAct alone signs in once, before any button is pressed.
		assertEquals(1, StubServer.calls.stream().filter("third_login"::equals).count());
		click(duoku, R.id.duokulogin_btn);
		goesTo(LoginFirstAct.class, duoku);
		// The button signs in a second time, and the id in MyMsg stays the one saved by the first
		// login.
		assertEquals(2, StubServer.calls.stream().filter("third_login"::equals).count());
		assertEquals(id, MyMsg.getInstance().getId());
		DkPlatform.switchAccount();
		Intent restart = waitForNext(duoku);
		assertEquals(StartAct_baidu.class.getName(), restart.getComponent().getClassName());
		// CLEAR_TOP is tested as a bit because other flags may be set on the same intent.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertNull(MyMsg.getInstance().getId());
	}

	@Test
	public void qqAndWeiboReachThirdLogin() {
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		click(login, R.id.loginact_login_qq);
		goesTo(LoginFirstAct.class, login);
		String qqId = MyMsg.getInstance().getId();
		click(login, R.id.loginact_login_sina);
		// Weibo returns through onActivityResult with the SSO request code; null data is enough
		// for the stubbed login to continue.
		shadowOf(login).receiveResult(forResult(login, SsoHandler.REQUEST_CODE_SSO_AUTH), Activity.RESULT_OK, null);
		goesTo(LoginFirstAct.class, login);
		// A different id shows that the Weibo login produced its own account rather than reusing
		// the QQ one.
		assertNotEquals(qqId, MyMsg.getInstance().getId());
		assertEquals(2, StubServer.calls.stream().filter("third_login"::equals).count());
	}

	@Test
	public void loginReplyWithoutCodeIsAFailure() {
		// The reply has "m" but no "c", so both QQ and Weibo must treat it as a failure and show
		// the prefix followed by "m".
		StubServer.replies.put("third_login", base64("{\"m\":\"服务器错误\"}"));
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		click(login, R.id.loginact_login_qq);
		toast("登录失败服务器错误");
		// Resetting toasts stops the second wait from being satisfied by the first failure's
		// toast.
		ShadowToast.reset();
		click(login, R.id.loginact_login_sina);
		shadowOf(login).receiveResult(forResult(login, SsoHandler.REQUEST_CODE_SSO_AUTH), Activity.RESULT_OK, null);
		toast("登录失败服务器错误");
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void updateCancelGoesOnAsTheLoginWould() {
		StubServer.version = "2.2";
		String[] u = StubServer.addUser("阿星", "pw123", "normal");
		PhoneLoginAct phone = Robolectric.buildActivity(PhoneLoginAct.class).setup().get();
		((EditText) phone.findViewById(R.id.phonelogin_nameedit)).setText(u[1]);
		((EditText) phone.findViewById(R.id.phonelogin_passwordedit)).setText("pw123");
		// A failed reply still carries version info "2.2" equal to StubServer.version, so the
		// update dialog appears even though the login fails.
		StubServer.replies.put("phone_login", base64("{\"c\":\"2\",\"m\":\"账号或密码错误\",\"infos\":{\"ver_duoku\":\"2.2\",\"update_duoku\":\"https://data.app.example/xl/starway.apk\"}}"));
		click(phone, R.id.phonelogin_btn);
		cancelUpdate();
		// After the failing reply and a cancelled update, nothing may be started.
		assertNull(shadowOf(phone).getNextStartedActivity());
		StubServer.replies.clear();
		// With the reply cleared the real login succeeds, but the server version is still "2.2",
		// so the dialog shows again before MainAct opens.
		click(phone, R.id.phonelogin_btn);
		cancelUpdate();
		goesTo(MainAct.class, phone);
		assertEquals(u[2], prefs("login").getString("key", null));
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		click(login, R.id.loginact_login_qq);
		cancelUpdate();
		goesTo(LoginFirstAct.class, login);
		click(login, R.id.loginact_login_sina);
		shadowOf(login).receiveResult(forResult(login, SsoHandler.REQUEST_CODE_SSO_AUTH), Activity.RESULT_OK, null);
		cancelUpdate();
		goesTo(LoginFirstAct.class, login);
	}

	@Test
	public void phoneLoginRemembersThePair() {
		String[] u = StubServer.addUser("阿星", "pw123", "normal");
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		click(login, R.id.loginact_login_phone);
		PhoneLoginAct phone = open(waitForNext(login));
		((EditText) phone.findViewById(R.id.phonelogin_nameedit)).setText(u[1]);
		((EditText) phone.findViewById(R.id.phonelogin_passwordedit)).setText("pw123");
		click(phone, R.id.phonelogin_btn);
		goesTo(MainAct.class, phone);
		assertTrue(prefs("login").getBoolean("login", false));
		assertEquals(u[0], prefs("login").getString("id", null));
		assertEquals(u[2], prefs("login").getString("key", null));
		// A fresh PhoneLoginAct must prefill both fields from what the successful login saved.
		PhoneLoginAct again = Robolectric.buildActivity(PhoneLoginAct.class).setup().get();
		assertEquals(u[1], ((EditText) again.findViewById(R.id.phonelogin_nameedit)).getText().toString());
		assertEquals("pw123", ((EditText) again.findViewById(R.id.phonelogin_passwordedit)).getText().toString());
	}

	@Test
	public void phoneLoginWrongPasswordOrEmptyFieldStays() {
		String[] u = StubServer.addUser("阿星", "pw123", "normal");
		PhoneLoginAct phone = Robolectric.buildActivity(PhoneLoginAct.class).setup().get();
		((EditText) phone.findViewById(R.id.phonelogin_nameedit)).setText(u[1]);
		((EditText) phone.findViewById(R.id.phonelogin_passwordedit)).setText("wrong");
		click(phone, R.id.phonelogin_btn);
		toast("账号或密码错误");
		((EditText) phone.findViewById(R.id.phonelogin_passwordedit)).setText("");
		// The empty password is rejected on the device: the call count below stays at 1, from the
		// first attempt only.
		click(phone, R.id.phonelogin_btn);
		toast("请输入正确的云途账号或密码");
		assertEquals(1, StubServer.calls.stream().filter("phone_login"::equals).count());
		assertNull(shadowOf(phone).getNextStartedActivity());
		// The default true would make this fail if the key were missing, so false here is the only
		// value accepted.
		assertFalse(prefs("login").getBoolean("login", false));
	}

	@Test
	public void registrationShowsAccountNumberThenProfileAndPhoneLogin() {
		PhoneLoginAct phone = Robolectric.buildActivity(PhoneLoginAct.class).setup().get();
		click(phone, R.id.phonelogin_signup);
		LonginSignUpAct signUp = open(waitForNext(phone));
		((EditText) signUp.findViewById(R.id.singupact_name_edittext)).setText("小明");
		((EditText) signUp.findViewById(R.id.singupact_password_edittext)).setText("abc123");
		click(signUp, R.id.signupact_zhucebutton);
		// Registration reports the new account number in a popup window rather than in a new
		// activity.
		waitFor("the complete window", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		String loguser = ((TextView) window.getContentView().findViewById(R.id.signupcompletepop_loguser)).getText().toString();
		String id = MyMsg.getInstance().getId();
		// The number shown is the one saved under "phonelogin", which the later fresh
		// PhoneLoginAct logs in with.
		assertEquals(loguser, prefs("phonelogin").getString("number", null));
		window.getContentView().findViewById(R.id.signupcompletepop_button).performClick();
		Intent first = waitForNext(signUp);
		// The name typed at sign-up is carried into LoginFirstAct's name field.
		assertEquals("小明", ((EditText) open(first).findViewById(R.id.loginfirst_name_edit)).getText().toString());
		PhoneLoginAct again = Robolectric.buildActivity(PhoneLoginAct.class).setup().get();
		// No fields are typed here: the login relies on the saved number, and the account, still
		// without a profile, lands in LoginFirstAct with the same id.
		click(again, R.id.phonelogin_btn);
		goesTo(LoginFirstAct.class, again);
		assertEquals(id, MyMsg.getInstance().getId());
	}

	@Test
	public void firstProfileMakesTheAccountNormal() {
		Activity duoku = Robolectric.buildActivity(DuokuLoginAct.class).setup().get();
		LoginFirstAct first = open(waitForNext(duoku));
		((EditText) first.findViewById(R.id.loginfirst_name_edit)).setText("星星");
		click(first, R.id.loginfirst_header_iv);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent album = forResult(first, 3021);
		// The picture is returned inline as a Bitmap under the "data" extra; its content only
		// needs to be non-empty and a known size for the upload check.
		Bitmap photo = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.MAGENTA);
		shadowOf(first).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		toast("头像上传成功");
		click(first, R.id.loginfirst_xuanze_man_rbtn);
		click(first, R.id.loginfirst_text_coser);
		click(first, R.id.loginfirst_text_geshou);
		click(first, R.id.loginfirst_complete_btn);
		goesTo(MainAct.class, first);
		assertEquals("normal", prefs("login").getString("type", null));
		assertEquals("星星", prefs("login").getString("name", null));
		assertTrue(StubServer.calls.contains("file_upload"));
		// Compares the header the server recorded with what was sent, using StubServer.sizeAsSent.
		assertTrue(StubServer.sizeAsSent(StubServer.profileField(MyMsg.getInstance().getId(), "header")));
		Activity duokuAgain = Robolectric.buildActivity(DuokuLoginAct.class).setup().get();
		// Once the profile is complete, the next Duoku launch skips LoginFirstAct.
		goesTo(MainAct.class, duokuAgain);
	}

	@Test
	public void introPagesLeadToLoginOrMain() {
		WelcomIntroductionAct intro = Robolectric.buildActivity(WelcomIntroductionAct.class).setup().get();
		assertEquals(3, ((ViewPager) intro.findViewById(R.id.welcomeintroduction_viewpager)).getAdapter().getCount());
		// bottom is the last pixel row; for example, with heightPixels 800 the tap is at y 799 and
		// the device height is set to 800, so the tap lands at the very bottom of the screen.
		int bottom = intro.getResources().getDisplayMetrics().heightPixels - 1;
		DeviceInfo.getInstance(intro).setDeviceHeight(bottom + 1);
		MotionEvent tap = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 50, bottom, 0);
		intro.dispatchTouchEvent(tap);
		goesTo(LoginAct.class, intro);
		// The same tap is replayed after logging in, so the only difference between the two
		// navigations is the login state.
		loggedInUser();
		intro.dispatchTouchEvent(tap);
		goesTo(MainAct.class, intro);
	}

	@Test
	public void aboutTermsCacheVersionAndLogout() throws Exception {
		loggedInUser();
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		click(main, R.id.main_gengduo_layout);
		waitFor("the More tab", () -> main.findViewById(R.id.gengduofrag_guanyu) != null);
		click(main, R.id.gengduofrag_guanyu);
		GuanYuAct about = open(waitForNext(main));
		click(about, R.id.guanyuact_shiyongxieyi);
		Activity terms = open(waitForNext(about));
		// The terms screen's first text is checked by its heading, and its class must be XieyiAct.
		assertTrue(texts(terms).get(0).startsWith("使用协议"));
		assertEquals(XieyiAct.class, terms.getClass());
		// A file created in the cache directory makes the clearing observable.
		File cached = new File(about.getCacheDir(), "old.tmp");
		assertTrue(cached.createNewFile());
		click(about, R.id.guanyu_qinglihuancun);
		toast("清理完成");
		assertFalse(cached.exists());
		click(about, R.id.guanyu_banbenjiance);
		toast("当前已经是最新版本。");
		assertTrue(StubServer.calls.contains("check_version"));
		click(about, R.id.guanyu_exitbtn);
		goesTo(DuokuLoginAct.class, about);
		// The default true means the flag must have been stored as false, and the key must be gone
		// entirely.
		assertFalse(prefs("login").getBoolean("login", true));
		assertNull(prefs("login").getString("key", null));
	}
}
