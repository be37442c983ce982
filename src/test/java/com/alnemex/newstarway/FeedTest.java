/*
 * Exercises the feed, the opportunities list, the activity detail, my activities and the publish
 * screen, and holds the static helpers that ChatTest reuses. Each test logs in a new StubServer
 * user, builds an activity, then polls with until, which advances the main looper 20 ms per check
 * so asynchronous loads finish on simulated time. Every list treats its first child as a header
 * and its last as a footer, and the row helpers skip both. The network switch and
 * StubServer.maintenance drive the offline-cache and server-error paths, and @After resets both.
 */
package com.alnemex.newstarway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alnemex.newstarway.activity.FaBuActivity;
import com.alnemex.newstarway.activity.JihuiDetail;
import com.alnemex.newstarway.activity.LiaoTianAct;
import com.alnemex.newstarway.activity.MainAct;
import com.alnemex.newstarway.activity.MyJiHuiAct;
import com.alnemex.newstarway.activity.MyNeedAct;
import com.alnemex.newstarway.activity.SystemDynamicAct;
import com.alnemex.newstarway.adapter.XingluListAdapter;
import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.constants.MyToken;
import com.alnemex.newstarway.entity.AdvEntity;
import com.alnemex.newstarway.entity.DynamicEntity;
import com.alnemex.newstarway.entity.DynamicPhoto;
import com.alnemex.newstarway.entity.JiHuiEntity;
import com.alnemex.newstarway.ui.MyAutoViewPager;
import com.alnemex.newstarway.ui.MyChatView;
import com.alnemex.newstarway.utils.UserUtil;
import com.alnemex.starwayDK.R;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h2000dp")
public class FeedTest extends AppTest {

	/**
	 * Resets both settings, so a test that fails midway does not leave later tests offline or in
	 * maintenance.
	 */
	@After
	public void online() {
		StubServer.maintenance = null;
		network(true);
	}

	static String[] login(String name) {
		Context app = RuntimeEnvironment.getApplication();
		String[] u = StubServer.addUser(name, "pw", "normal");
		UserUtil.setIsLoginTrue(app, u[2], u[0], "", "normal", name);
		DeviceInfo.setDeviceInfo(app, 360, 2000);
		return u;
	}

	/**
	 * true installs a connected Wi-Fi NetworkInfo as the active network. false clears it, so
	 * getActiveNetworkInfo returns null, as it does with no connection.
	 */
	static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/**
	 * Idles the main looper by 20 ms before each check, so posted and delayed work can run between
	 * polls.
	 */
	static void until(String what, BooleanSupplier condition) {
		waitFor(what, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return condition.getAsBoolean();
		});
	}

	/**
	 * Counts exact name matches while holding the list's monitor, so the count is not taken while
	 * another holder of that lock changes the list. Callers read a count before an action and then
	 * wait for that count plus n.
	 */
	static int calls(String name) {
		synchronized (StubServer.calls) {
			return (int) StubServer.calls.stream().filter(name::equals).count();
		}
	}

	/**
	 * Maps data index i to a child view. The +1 skips the header, and subtracting the first
	 * visible position turns a list position into a child index: with nothing scrolled, row 2 is
	 * child 3.
	 */
	static View row(ListView list, int i) {
		return list.getChildAt(i + 1 - list.getFirstVisiblePosition());
	}

	/**
	 * Returns the children between the header (child 0) and the footer (the last child). With
	 * fewer than three children it returns an empty list.
	 */
	static List<View> rows(ListView list) {
		List<View> l = new ArrayList<View>();
		for (int i = 1; i < list.getChildCount() - 1; i++) {
			l.add(list.getChildAt(i));
		}
		return l;
	}

	/**
	 * Sends each action at (10,10) with zero times, in the order given.
	 */
	static void touch(View v, int... actions) {
		for (int a : actions) {
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 10, 10, 0));
		}
	}

	/**
	 * A down at y=50, a move to y=900 and an up. This 850 px downward drag is what the tests rely
	 * on to start a refresh.
	 */
	static void pull(ListView list) {
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 900, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 900, 0));
	}

	/**
	 * Clicks the footer, the last child, which loads the next page.
	 */
	static void more(ListView list) {
		list.getChildAt(list.getChildCount() - 1).performClick();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Depth-first search that returns the first view of the type, including the root itself, or
	 * null.
	 */
	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return (T) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Reads the id of the JiHuiEntity stored under "jihui"; an intent without extras throws.
	 */
	static String id(Intent i) {
		return ((JiHuiEntity) i.getExtras().get("jihui")).getId();
	}

	/**
	 * Waits until the chat view's GridView exists and has children, then clicks item 0. The tests
	 * expect that item to insert [f000].
	 */
	static void emoticon(Activity act) {
		View chat = find(act.getWindow().getDecorView(), MyChatView.class);
		until("the emoticons", () -> find(chat, GridView.class) != null && find(chat, GridView.class).getChildCount() > 0);
		GridView grid = find(chat, GridView.class);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
	}

	/**
	 * True only for Spanned text with at least one ImageSpan, that is, an emoticon drawn as an
	 * image; a plain String gives false.
	 */
	static boolean hasImage(CharSequence s) {
		return s instanceof Spanned && ((Spanned) s).getSpans(0, s.length(), ImageSpan.class).length > 0;
	}

	/**
	 * Waits for five data rows; the tests' row indexes 0 to 3 rely on that count.
	 */
	private MainAct feed() {
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		ListView list = main.findViewById(R.id.newxinglufrag_xlistview);
		until("the feed rows", () -> rows(list).size() == 5);
		return main;
	}

	/**
	 * The sign-up control must act on ACTION_UP: no activity may start after the down alone.
	 * Returns the id of the activity the detail screen is opened for.
	 */
	private String signUp(MainAct main, int row) {
		ListView list = main.findViewById(R.id.newxinglufrag_xlistview);
		View button = row(list, row).findViewById(R.id.dynamicitem_tuijian_baoming_layout);
		touch(button, MotionEvent.ACTION_DOWN);
		assertNull(shadowOf(main).getNextStartedActivity());
		touch(button, MotionEvent.ACTION_UP);
		Intent next = waitForNext(main);
		assertEquals(JihuiDetail.class.getName(), next.getComponent().getClassName());
		return id(next);
	}

	@Test
	public void feedListsSystemRowsOpensTheirScreensReloadsAndShowsTheCacheOffline() {
		login("feed1");
		MainAct main = feed();
		ListView list = main.findViewById(R.id.newxinglufrag_xlistview);
		assertTrue(texts(main).containsAll(Arrays.asList("网络剧《青春派》演员海选火热报名中", "《星光之夜》平面模特招募开始报名啦！",
				"报名", "约档", "林小雨获得本周人气之星", "2014-05-31 10:00", "系统维护通知：6月5日凌晨2点至4点暂停服务。")));
		// Row 0 opens the detail for activity 2 and row 1 for activity 1; row 2 instead opens
		// MyNeedAct.
		assertEquals("2", signUp(main, 0));
		assertEquals("1", signUp(main, 1));
		touch(row(list, 2).findViewById(R.id.dynamicitem_tuijian_baoming_layout), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		assertEquals(MyNeedAct.class.getName(), waitForNext(main).getComponent().getClassName());

		int asked = calls("user_dynamic_sys_list");
		pull(list);
		// The wait needs exactly one new user_dynamic_sys_list call; the footer click then needs
		// one more, so asked + 2.
		until("the refreshed feed", () -> calls("user_dynamic_sys_list") == asked + 1 && texts(main).contains("下拉刷新") && rows(list).size() == 5);
		more(list);
		until("the next page", () -> calls("user_dynamic_sys_list") == asked + 2 && texts(main).contains("查看更多"));
		assertEquals(5, rows(list).size());

		// Offline and in maintenance, a fresh MainAct must still show five cached rows and the
		// maintenance toast. The old and new lists must each keep their own row views.
		network(false);
		StubServer.maintenance = "系统维护中";
		MainAct offline = Robolectric.buildActivity(MainAct.class).setup().get();
		ListView cached = offline.findViewById(R.id.newxinglufrag_xlistview);
		until("the cached feed", () -> rows(cached).size() == 5 && "系统维护中".equals(toast()));
		for (View v : rows(cached)) {
			assertSame(cached, v.getParent());
		}
		for (View v : rows(list)) {
			assertSame(list, v.getParent());
		}
		assertTrue(texts(offline).containsAll(Arrays.asList("网络剧《青春派》演员海选火热报名中", "林小雨获得本周人气之星", "2014-05-31 10:00")));
	}

	@Test
	public void systemDynamicShowsTheFeedItemAndItsPage() {
		login("feed2");
		MainAct main = feed();
		// Row 3 carries dyid 4003. The WebView page is checked through the shadow's record of the
		// last loadDataWithBaseURL call.
		touch(row((ListView) main.findViewById(R.id.newxinglufrag_xlistview), 3), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		Intent next = waitForNext(main);
		assertEquals("4003", next.getStringExtra("dyid"));
		SystemDynamicAct act = open(next);
		assertEquals("林小雨获得本周人气之星", ((TextView) act.findViewById(R.id.systemdynamic_tv)).getText().toString());
		WebView web = act.findViewById(R.id.systemdynamic_wv);
		until("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("本周人气之星：林小雨"));
	}

	/**
	 * A minimal DynamicEntity the adapter can render: no praise, a fixed time and an empty photo
	 * list.
	 */
	static DynamicEntity dynamic(String content) {
		DynamicEntity d = new DynamicEntity();
		d.setPraise("0");
		d.setTime("2014-05-31 10:00:00");
		d.setContent(content);
		d.setDynamicPhotos(new ArrayList<DynamicPhoto>());
		return d;
	}

	/**
	 * Replacing item 0 and calling notifyDataSetChanged must make a fresh getView show the new
	 * content, so the adapter must read the same list instance that the test changes. The banner,
	 * given one image and one AdvEntity, must attach that ImageView.
	 */
	@Test
	public void olderFeedRowsFollowTheReloadedListAndTheBannerTakesOneImage() {
		login("feed3");
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		List<DynamicEntity> items = new ArrayList<DynamicEntity>(Arrays.asList(dynamic("旧动态")));
		XingluListAdapter adapter = new XingluListAdapter(act, items);
		adapter.getView(0, null, null);
		items.set(0, dynamic("新动态"));
		adapter.notifyDataSetChanged();
		assertEquals("新动态", ((TextView) adapter.getView(0, null, null).findViewById(R.id.xinglu_adapteritem_content)).getText().toString());

		MyAutoViewPager banner = new MyAutoViewPager(act);
		act.setContentView(banner);
		ImageView image = new ImageView(act);
		AdvEntity adv = new AdvEntity();
		adv.setAdv_photo("f1");
		banner.init(Arrays.<View>asList(image), Arrays.asList(adv));
		until("the banner image", () -> image.getParent() == banner);
	}

	/**
	 * Reads ids from the adapter, skipping position 0 (the header) and the footer. The count minus
	 * 2 assumes both are present.
	 */
	static List<String> ids(ListView list) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount() - 2; i++) {
			l.add(((JiHuiEntity) list.getItemAtPosition(i + 1)).getId());
		}
		return l;
	}

	/**
	 * Waits until both the data ids and the number of rendered rows match, so rows left over from
	 * the previous category keep the wait going.
	 */
	private void show(MainAct main, int tab, List<String> expected) {
		ListView list = main.findViewById(R.id.jihuifrag_content_list);
		main.findViewById(tab).performClick();
		until("activities " + expected, () -> ids(list).equals(expected) && rows(list).size() == expected.size());
	}

	@Test
	public void opportunitiesListByCategoryReloadCacheOfflineAndOpenDetail() {
		login("jihui1");
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		main.findViewById(R.id.main_jihui_layout).performClick();
		ListView list = main.findViewById(R.id.jihuifrag_content_list);
		until("all activities", () -> ids(list).equals(Arrays.asList("1", "2", "3", "4")));
		show(main, R.id.jihuifrag_paishe_layout, Arrays.asList("1"));
		int asked = calls("activity_list02");
		pull(list);
		until("the refreshed category", () -> calls("activity_list02") == asked + 1 && texts(main).contains("下拉刷新"));
		assertEquals(Arrays.asList("1"), ids(list));
		show(main, R.id.jihuifrag_yingshi_layout, Arrays.asList("3"));
		show(main, R.id.jihuifrag_quanbu_layout, Arrays.asList("1", "2", "3", "4"));
		more(list);
		// asked + 4 counts the pull, the yingshi tab, the quanbu tab and the footer click, one
		// activity_list02 call each.
		until("the next page", () -> calls("activity_list02") == asked + 4 && texts(main).contains("查看更多"));
		assertEquals(Arrays.asList("1", "2", "3", "4"), ids(list));

		// Offline, switching categories must be served from the cache with no activity_list02
		// call, and the yinyue tab must show an empty list.
		network(false);
		int before = calls("activity_list02");
		show(main, R.id.jihuifrag_paishe_layout, Arrays.asList("1"));
		show(main, R.id.jihuifrag_yinyue_layout, Arrays.<String>asList());
		show(main, R.id.jihuifrag_quanbu_layout, Arrays.asList("1", "2", "3", "4"));
		assertEquals(before, calls("activity_list02"));

		// Back online in maintenance, the failed load must show the message as a toast and keep
		// the four ids already listed.
		network(true);
		StubServer.maintenance = "系统维护中";
		main.findViewById(R.id.jihuifrag_yingshi_layout).performClick();
		until("the server's message", () -> "系统维护中".equals(toast()));
		assertEquals(Arrays.asList("1", "2", "3", "4"), ids(list));

		// Position 2, with the header at 0, is data index 1, which is activity 2.
		list.performItemClick(row(list, 1), 2, 0);
		Intent next = waitForNext(main);
		assertEquals(JihuiDetail.class.getName(), next.getComponent().getClassName());
		assertEquals("2", id(next));
	}

	/**
	 * position counts from 1 because the header sits at 0. The started JihuiDetail is built with
	 * window focus gained.
	 */
	private JihuiDetail detail(MainAct main, int position) {
		ListView list = main.findViewById(R.id.jihuifrag_content_list);
		until("the activities", () -> rows(list).size() == 4);
		list.performItemClick(row(list, position - 1), position, 0);
		return Robolectric.buildActivity(JihuiDetail.class, waitForNext(main)).setup().windowFocusChanged(true).get();
	}

	@Test
	public void activityDetailShowsPosterRulesAndTimesGuidesOnceJoinsAndOpensTheChat() {
		login("detail1");
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		main.findViewById(R.id.main_jihui_layout).performClick();
		JihuiDetail act = detail(main, 1);
		assertTrue(((TextView) act.findViewById(R.id.jihuidetail_content)).getText().toString().contains("招募平面模特5名"));
		assertEquals("2014-06-01-2014-06-30", ((TextView) act.findViewById(R.id.jihuidetail_time)).getText().toString());
		ImageView poster = act.findViewById(R.id.jihuidetail_img);
		until("the poster", () -> poster.getDrawable() != null);

		// The guide shows on first entry and closes only on the second click of its image. MyToken
		// then records first entry as false, and opening the detail again must not create a new
		// popup.
		PopupWindow guide = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(guide.isShowing());
		View img = guide.getContentView().findViewById(R.id.helpfullayout_img);
		img.performClick();
		assertTrue(guide.isShowing());
		img.performClick();
		assertFalse(guide.isShowing());
		assertFalse(MyToken.getFirstEntry(act, "JihuiDetail"));
		detail(main, 1);
		assertSame(guide, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

		act.findViewById(R.id.jihuidetail_baoming).performClick();
		until("the sign-up", () -> "报名成功".equals(toast()));
		// A second sign-up must be refused by the server with 您已经报过名了.
		act.findViewById(R.id.jihuidetail_baoming).performClick();
		until("the server's refusal", () -> "您已经报过名了".equals(toast()));
		act.findViewById(R.id.jihuidetail_zixun).performClick();
		Intent chat = waitForNext(act);
		assertEquals(LiaoTianAct.class.getName(), chat.getComponent().getClassName());
		assertEquals("1", id(chat));
	}

	/**
	 * Signing up for activity 2 must make it the only entry in MyJiHuiAct. A pull during
	 * maintenance must show the message as a toast.
	 */
	@Test
	public void myActivitiesListWhatTheUserJoined() {
		login("mine1");
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		main.findViewById(R.id.main_jihui_layout).performClick();
		JihuiDetail act = detail(main, 2);
		act.findViewById(R.id.jihuidetail_baoming).performClick();
		until("the sign-up", () -> "报名成功".equals(toast()));

		main.findViewById(R.id.main_gengduo_layout).performClick();
		main.findViewById(R.id.gengduofrag_jihui).performClick();
		MyJiHuiAct mine = open(waitForNext(main));
		ListView list = mine.findViewById(R.id.myjihui_xlistview);
		until("my activities", () -> ids(list).equals(Arrays.asList("2")) && rows(list).size() == 1);
		list.performItemClick(row(list, 0), 1, 0);
		Intent next = waitForNext(mine);
		assertEquals(JihuiDetail.class.getName(), next.getComponent().getClassName());
		assertEquals("2", id(next));

		StubServer.maintenance = "系统维护中";
		pull(list);
		until("the server's message", () -> "系统维护中".equals(toast()));
	}

	@Test
	public void publishScreenTakesTextAndEmoticonsAndGoesBack() {
		login("fabu1");
		FaBuActivity act = open(new Intent(RuntimeEnvironment.getApplication(), FaBuActivity.class));
		assertTrue(texts(act).containsAll(Arrays.asList("发布动态", "发布")));
		EditText edit = act.findViewById(R.id.fabuact_content_containchat);
		edit.setText("今天");
		// Puts the cursor after 今天, so the emoticon code is inserted there and drawn as an
		// ImageSpan. The back control must finish the activity.
		edit.setSelection(2);
		act.findViewById(R.id.fabuact_fabubiaoqing_iv).performClick();
		emoticon(act);
		assertEquals("今天[f000]", edit.getText().toString());
		assertTrue(hasImage(edit.getText()));
		act.findViewById(R.id.fabu_act_backlayout).performClick();
		assertTrue(act.isFinishing());
	}
}
