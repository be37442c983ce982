/*
 * Robolectric tests of the main screen against a stub server, driving real clicks, broadcasts and
 * activity results and checking views, static flags and server calls. Each test logs in a fresh
 * stub user through login, opens the main screen through main (which goes through the welcome
 * screen first), and then works through the bar, the slide menu and the more tab. MainAct's static
 * fields (context, mSlideHolder, hasSys, hasAct, hasSiliao, bottomHeight) are shared with the app
 * and between tests. So tests set or clear them directly, then call pause().resume() so the screen
 * redraws from them.
 */
package com.alnemex.newstarway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alnemex.newstarway.activity.GuanYuAct;
import com.alnemex.newstarway.activity.MainAct;
import com.alnemex.newstarway.activity.MyJiHuiAct;
import com.alnemex.newstarway.activity.MyNeedAct;
import com.alnemex.newstarway.activity.MyXiangceAct;
import com.alnemex.newstarway.activity.PlayListAct;
import com.alnemex.newstarway.activity.SixinListAct;
import com.alnemex.newstarway.activity.TianXieAct;
import com.alnemex.newstarway.activity.WelcomAct;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.entity.User;
import com.alnemex.newstarway.sql.UserSqliteDBmanagerUtil;
import com.alnemex.newstarway.thread.BroadCast;
import com.alnemex.newstarway.thread.MyPushService;
import com.alnemex.newstarway.utils.UserUtil;
import com.alnemex.starwayDK.R;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainTest extends AppTest {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Appends System.nanoTime() so each call registers a new stub user even with the same prefix.
	 * The returned array keeps the first three entries of addUser and puts that unique name at
	 * index 3; callers use index 0 as the user id and index 1 as the shown account number.
	 */
	static String[] login(String name, String header) {
		name = name + System.nanoTime();
		String[] a = StubServer.addUser(name, "pw", "normal");
		UserUtil.setIsLoginTrue(app(), a[2], a[0], header, "normal", name);
		return new String[] { a[0], a[1], a[2], name };
	}

	static ActivityController<MainAct> main() {
		// Empties the queue of started activities, so the intent read next is the one the welcome
		// screen starts and not one left over from earlier.
		while (shadowOf(app()).getNextStartedActivity() != null) {
		}
		Intent next = waitForNext(Robolectric.buildActivity(WelcomAct.class).setup().get());
		assertEquals(MainAct.class.getName(), next.getComponent().getClassName());
		// MainAct is built from the intent the welcome screen started, so it receives the same
		// extras as in a real launch.
		return Robolectric.buildActivity(MainAct.class, next).setup();
	}

	static View gengduo(MainAct m) {
		m.findViewById(R.id.main_gengduo_layout).performClick();
		// Clicking the bar entry adds or shows the fragment tagged "GengDuoFragment"; its view is
		// the root for the more tab's lookups.
		return m.getSupportFragmentManager().findFragmentByTag("GengDuoFragment").getView();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static boolean shown(View root, int id) {
		return root.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Gives -1 when the drawable is not a BitmapDrawable, for example before an image has loaded,
	 * so a waitFor on a pixel width stays false until a bitmap is set.
	 */
	static int width(ImageView iv) {
		Drawable d = iv.getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	/**
	 * Builds a square ARGB_8888 bitmap under the "data" extra, the shape of the crop result the
	 * header upload reads; photo(200) gives a 200×200 image.
	 */
	static Intent photo(int w) {
		return new Intent().putExtra("data", Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888));
	}

	static void push(String payload) {
		// Explicit broadcast to the BroadCast receiver. Idling the main looper afterwards makes
		// the receiver run before the caller's asserts.
		app().sendBroadcast(new Intent(app(), BroadCast.class).putExtra("payload", payload));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Content provider registered under the "media" authority in the header test. Only call
	 * answers with something, a fixed content Uri in EXTRA_STREAM; query, insert, delete and
	 * update return null or 0.
	 */
	public static class MediaScanner extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return b;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void mainScreenSwitchesTabsFromBarAndMenuAndShowsHeaderNameAndDots() {
		String name = login("星主页", "h1001")[3];
		ActivityController<MainAct> c = main();
		MainAct m = c.get();
		assertTrue(MainAct.context == m && MainAct.mSlideHolder != null);
		waitFor("bottom bar height", () -> MainAct.bottomHeight > 0);
		String[] tags = { "FinalXinglufrag", "JiHuiFragment", "FinalGameFragment", "MingXingFragment", "GengDuoFragment" };
		String[] titles = { "动态", "机会", "游戏", "明星", "更多" };
		int[] bar = { R.id.main_xinglu_layout, R.id.main_jihui_layout, R.id.main_game_layout, R.id.main_mingxing_layout, R.id.main_gengduo_layout };
		int[] menu = { R.id.mainact_menu_xinglulinearlayout, R.id.mainact_menu_jihuilinearlayout, R.id.mainact_menu_youxilinearlayout,
				R.id.mainact_menu_mingxingliearlayout, R.id.mainact_menu_gengduoliearlayout };
		// Round 0 switches tabs from the bottom bar and round 1 from the slide menu. i runs from 4
		// down to 0, so every click moves to a different tab.
		for (int round = 0; round < 2; round++) {
			for (int i = 4; i >= 0; i--) {
				if (round == 0) {
					m.findViewById(bar[i]).performClick();
				} else {
					// The menu button must open the slide holder and picking an entry must close
					// it again; both states are asserted around the click.
					m.findViewById(R.id.mainact_menu_framelayout).performClick();
					assertTrue(MainAct.mSlideHolder.isOpened());
					m.findViewById(menu[i]).performClick();
					assertFalse(MainAct.mSlideHolder.isOpened());
				}
				assertEquals(titles[i], text(m.getWindow().getDecorView(), R.id.mainact_title_textview));
				// Exactly one of the five fragments may be visible, the one for the clicked index.
				// Fragments not yet created count as not visible.
				for (int j = 0; j < 5; j++) {
					Fragment f = m.getSupportFragmentManager().findFragmentByTag(tags[j]);
					assertEquals(i == j, f != null && f.isVisible());
				}
			}
		}
		View root = m.getWindow().getDecorView();
		assertEquals(name, text(root, R.id.mainact_menu_name_tv));
		waitFor("the menu header", () -> width((ImageView) m.findViewById(R.id.mainact_menu_headerimg)) == 120);

		// Setting all three flags and then pausing and resuming makes the screen redraw its dots.
		// The summary dot hasxinxi is shown while any flag is set.
		MainAct.hasSys = true;
		MainAct.hasAct = true;
		MainAct.hasSiliao = true;
		c.pause().resume();
		assertTrue(shown(root, R.id.mainact_hassys_img) && shown(root, R.id.mainact_hasact_img) && shown(root, R.id.mainact_hassiliao_img));
		assertTrue(shown(root, R.id.mainact_hasxinxi_img));
		// Each flag is cleared by visiting its place: the first bar tab clears hasSys, the menu's
		// jihui entry clears hasAct, and opening the private message list from the more tab clears
		// hasSiliao once the screen resumes.
		m.findViewById(R.id.main_xinglu_layout).performClick();
		assertFalse(MainAct.hasSys || shown(root, R.id.mainact_hassys_img));
		m.findViewById(R.id.mainact_menu_jihuilinearlayout).performClick();
		assertFalse(MainAct.hasAct || shown(root, R.id.mainact_hasact_img));
		View more = gengduo(m);
		assertTrue(shown(more, R.id.gegnduoframgment_hassixin_img));
		more.findViewById(R.id.gengduo_frag_sixin_list).performClick();
		assertEquals(SixinListAct.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		c.pause().resume();
		assertFalse(MainAct.hasSiliao || shown(more, R.id.gegnduoframgment_hassixin_img) || shown(root, R.id.mainact_hassiliao_img));
		assertFalse(shown(root, R.id.mainact_hasxinxi_img));

		// A plain "notification" broadcast turns the summary dot on without any flag; opening the
		// slide menu hides it again.
		app().sendBroadcast(new Intent("notification"));
		waitFor("the message dot", () -> shown(root, R.id.mainact_hasxinxi_img));
		m.findViewById(R.id.mainact_menu_framelayout).performClick();
		assertFalse(shown(root, R.id.mainact_hasxinxi_img));
		c.pause().stop().destroy();
	}

	@Test
	public void pushPayloadSetsFlagAndNotifiesOrReachesMainActInFront() {
		login("推送", "");
		ActivityController<MainAct> c = main();
		MainAct m = c.get();
		// Creating MainAct starts MyPushService; it is the next started service right after setup.
		assertEquals(MyPushService.class.getName(), shadowOf(m).getNextStartedService().getComponent().getClassName());
		ShadowNotificationManager notes = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
		// Flags are cleared first, so each later assert can only be satisfied by the push just
		// sent.
		MainAct.hasSys = MainAct.hasAct = MainAct.hasSiliao = false;
		// A payload that is not JSON posts no notification and sets no flag.
		push("不是JSON");
		assertEquals(0, notes.size());
		assertFalse(MainAct.hasSys || MainAct.hasAct || MainAct.hasSiliao);

		push("{\"type\":\"pchat\",\"alert\":\"你有一条新私信\"}");
		assertTrue(MainAct.hasSiliao);
		// Pushes post under notification id 1. The later "act" push replaces the same entry, so id
		// 1 then carries that push's alert text.
		assertEquals("你有一条新私信", notes.getNotification(1).extras.getString("android.text"));
		push("{\"type\":\"sys\",\"alert\":\"系统消息\"}");
		push("{\"type\":\"act\",\"alert\":\"新活动\"}");
		assertTrue(MainAct.hasSys && MainAct.hasAct);
		assertEquals("新活动", notes.getNotification(1).extras.getString("android.text"));
		m.findViewById(R.id.main_game_layout).performClick();
		c.pause().resume();
		View root = m.getWindow().getDecorView();
		assertTrue(shown(root, R.id.mainact_hassys_img) && shown(root, R.id.mainact_hasact_img) && shown(root, R.id.mainact_hassiliao_img));

		MainAct.hasSys = MainAct.hasAct = MainAct.hasSiliao = false;
		c.pause().resume();
		assertFalse(shown(root, R.id.mainact_hasxinxi_img));
		// A fake running task with MainAct on top makes the app treat the main screen as being in
		// front.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app(), MainAct.class);
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Arrays.asList(task));
		try {
			push("{\"type\":\"sys\",\"alert\":\"系统消息\"}");
			waitFor("the message dot", () -> shown(root, R.id.mainact_hasxinxi_img));
			// With MainAct in front, a "sys" push only raises the summary dot and leaves hasSys
			// false.
			assertFalse(MainAct.hasSys);
		} finally {
			// The fake task list is cleared even on failure so later tests don't see MainAct as in
			// front.
			shadowOf(am).setTasks(Collections.<ActivityManager.RunningTaskInfo> emptyList());
		}
		c.pause().stop().destroy();
	}

	@Test
	public void moreTabShowsAccountAndWealthOpensEntriesAndChangesHeader() {
		String[] a = login("更多页", "h1002");
		// A locally stored user with money "77" is shown first. The server's wealth, "0" for a new
		// stub user, replaces it once its reply arrives.
		User stored = new User();
		stored.setId(a[0]);
		stored.setMoney("77");
		new UserSqliteDBmanagerUtil(app()).save(stored);
		// Calls are cleared before the screen opens, so the containsAll check below sees only the
		// requests this screen made.
		StubServer.calls.clear();
		ActivityController<MainAct> c = main();
		MainAct m = c.get();
		View more = gengduo(m);
		assertEquals("77", text(more, R.id.gengduo_frag_money));
		assertEquals(a[3], text(more, R.id.gengduo_frag_name_tv));
		waitFor("the account number", () -> text(more, R.id.gengduofragment_loguser).equals(a[1]));
		waitFor("the wealth from the server", () -> text(more, R.id.gengduo_frag_money).equals("0"));
		assertTrue(StubServer.calls.containsAll(Arrays.asList("get_userwealth", "get_game_objuser_info")));
		ImageView header = (ImageView) more.findViewById(R.id.gengduo_frag_header_iv);
		waitFor("the header", () -> width(header) == 120);

		int[] ids = { R.id.gengduo_frag_sixin_list, R.id.gengduofrag_xuqiu, R.id.gengduofrag_jihui, R.id.gengduofrag_xiangce,
				R.id.gengduofrag_dangan, R.id.gengduofrag_duizhanlist, R.id.gengduofrag_guanyu };
		Class<?>[] screens = { SixinListAct.class, MyNeedAct.class, MyJiHuiAct.class, MyXiangceAct.class, TianXieAct.class,
				PlayListAct.class, GuanYuAct.class };
		// Each entry of the more tab must start its own screen in table order. Only the album and
		// the profile form also get the logged-in user in the "user" extra.
		for (int i = 0; i < ids.length; i++) {
			more.findViewById(ids[i]).performClick();
			Intent next = shadowOf(m).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			if (screens[i] == MyXiangceAct.class || screens[i] == TianXieAct.class) {
				assertEquals(a[0], ((User) next.getExtras().get("user")).getId());
			}
		}

		// The header dialog needs mounted external storage. The fake media provider answers the
		// media calls made while picking a picture.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		more.findViewById(R.id.gengduo_frag_header_layout).performClick();
		// Item 1 of the dialog opens the album (request 3021, ACTION_GET_CONTENT); item 0 opens
		// the camera (request 3023).
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult album = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(3021, album.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
		more.findViewById(R.id.gengduo_frag_header_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult camera = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(3023, camera.requestCode);
		// The camera result leads to a crop request that reuses 3021. Returning a 200-pixel photo
		// from the crop triggers the upload.
		shadowOf(m).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		IntentForResult crop = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(3021, crop.requestCode);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		shadowOf(m).receiveResult(crop.intent, Activity.RESULT_OK, photo(200));
		// The header is first set to a value starting with "f", then replaced by the server's
		// profile field. It is kept in the "login" preferences and shown at the uploaded 200-pixel
		// width.
		waitFor("the new header", () -> MyMsg.getInstance().getHeader().startsWith("f"));
		assertTrue(StubServer.calls.contains("file_upload"));
		waitFor("the server's header", () -> MyMsg.getInstance().getHeader().equals(StubServer.profileField(a[0], "header")));
		assertEquals(MyMsg.getInstance().getHeader(), app().getSharedPreferences("login", 0).getString("header", ""));
		assertEquals(200, width(header));
		c.pause().stop().destroy();
	}

	@Test
	public void repliesToTabsLeftBeforeTheyCameShowNothing() {
		login("离开", "");
		ActivityController<MainAct> c = main();
		MainAct m = c.get();
		// With the maintenance message set, every stub reply carries it. The tabs are left before
		// their replies come back, ending on the first tab.
		StubServer.maintenance = "系统维护中";
		try {
			for (int id : new int[] { R.id.main_jihui_layout, R.id.main_game_layout, R.id.main_mingxing_layout, R.id.main_gengduo_layout,
					R.id.main_xinglu_layout }) {
				m.findViewById(id).performClick();
			}
			// Waits at least one second and until every tab's request was made, so late replies
			// have a chance to change the screen. The title must still read the first tab's.
			long end = System.currentTimeMillis() + 1000;
			waitFor("the tabs' replies", () -> System.currentTimeMillis() > end && StubServer.calls.containsAll(
					Arrays.asList("activity_list02", "game_objusers_list02", "dreams_list2", "get_userwealth")));
		} finally {
			StubServer.maintenance = null;
		}
		assertEquals("动态", text(m.getWindow().getDecorView(), R.id.mainact_title_textview));
		c.pause().stop().destroy();
	}

	@Test
	public void renamePopupSavesTheName() {
		login("改名前", "");
		ActivityController<MainAct> c = main();
		MainAct m = c.get();
		View more = gengduo(m);
		more.findViewById(R.id.gengduo_frag_namelayout).performClick();
		// The popup is read through the application shadow because the rename view is shown as a
		// PopupWindow and not as a dialog.
		PopupWindow pop = shadowOf(app()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		String name = "改名后" + System.nanoTime();
		((EditText) pop.getContentView().findViewById(R.id.notifynameview_edit)).setText(name);
		StubServer.calls.clear();
		pop.getContentView().findViewById(R.id.notifynameview_completebtn).performClick();
		// Saving sends user_b_edit02, closes the popup and updates the more tab, MyMsg, the
		// "login" preferences and the slide menu header alike.
		waitFor("the new name", () -> text(more, R.id.gengduo_frag_name_tv).equals(name));
		assertFalse(pop.isShowing());
		assertTrue(StubServer.calls.contains("user_b_edit02"));
		assertEquals(name, MyMsg.getInstance().getName());
		assertEquals(name, app().getSharedPreferences("login", 0).getString("name", ""));
		m.findViewById(R.id.mainact_menu_framelayout).performClick();
		assertEquals(name, text(m.getWindow().getDecorView(), R.id.mainact_menu_name_tv));
		c.pause().stop().destroy();
	}
}
