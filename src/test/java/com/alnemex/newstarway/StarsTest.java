/*
 * Exercises the stars tab, a star's profile DangAnAct, the star's home ZhuyeAct, the works list
 * CaiyiListAct and the gift list against StubServer data. The helpers build on each other: main()
 * logs in a new user and opens the stars tab, profile() filters to women and opens the first star,
 * zhuye() opens that star's home, and works() opens the works grid. grid, stars and sexes unwrap
 * the list's header adapter, whose items are rows each holding a List<User>, and turn a page of
 * stars into a string of sex codes such as "000". Package folders under Constants.ZIPFILE_DIR are
 * deleted with rm before the download checks, so a download has to happen.
 */
package com.alnemex.newstarway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alnemex.newstarway.activity.CaiyiListAct;
import com.alnemex.newstarway.activity.DangAnAct;
import com.alnemex.newstarway.activity.FinalPlayGameAct;
import com.alnemex.newstarway.activity.GiftListAct;
import com.alnemex.newstarway.activity.MainAct;
import com.alnemex.newstarway.activity.MyNeedAct;
import com.alnemex.newstarway.activity.MyTalkAct;
import com.alnemex.newstarway.activity.MyXiangceAct;
import com.alnemex.newstarway.activity.ShowZuopinPicTureAct;
import com.alnemex.newstarway.activity.ShowZuopinVideoAct;
import com.alnemex.newstarway.activity.StarDanganAct;
import com.alnemex.newstarway.activity.WelcomAct;
import com.alnemex.newstarway.activity.ZhuyeAct;
import com.alnemex.newstarway.constants.Constants;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.entity.User;
import com.alnemex.newstarway.sql.UserSqliteDBmanagerUtil;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.newstarway.utils.UserUtil;
import com.alnemex.starwayDK.R;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StarsTest extends AppTest {

	/**
	 * Incremented before use, so the first user is 星迷1 and each main() call signs in as a distinct
	 * user.
	 */
	static int n;

	static MainAct main() {
		String name = "星迷" + (++n);
		String[] u = StubServer.addUser(name, "pw", "normal");
		UserUtil.setIsLoginTrue(RuntimeEnvironment.getApplication(), u[2], u[0], "", "normal", name);
		// WelcomAct finds the stored login and starts MainAct, which open() then builds.
		MainAct main = open(waitForNext(Robolectric.buildActivity(WelcomAct.class).setup().get()));
		main.findViewById(R.id.main_mingxing_layout).performClick();
		return main;
	}

	/**
	 * The list wraps the app adapter with its header and footer views; getWrappedAdapter returns
	 * the app's own row adapter.
	 */
	static BaseAdapter grid(ListView list) {
		return (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Each adapter item is one grid row holding a List<User>; the rows are flattened in display
	 * order.
	 */
	@SuppressWarnings("unchecked")
	static List<User> stars(ListView list) {
		List<User> out = new ArrayList<User>();
		for (int i = 0; i < grid(list).getCount(); i++) {
			out.addAll((List<User>) grid(list).getItem(i));
		}
		return out;
	}

	/**
	 * Joins getSex of every star, so three women give "000" and three men give "111", as the
	 * filter calls expect.
	 */
	static String sexes(ListView list) {
		String s = "";
		for (User u : stars(list)) {
			s += u.getSex();
		}
		return s;
	}

	/**
	 * Waits for a loaded grid before opening the filter, then waits until the sex string matches,
	 * since the reload is asynchronous.
	 */
	static void filter(MainAct main, int option, String sexes) {
		ListView list = main.findViewById(R.id.test_xlistview);
		waitFor("the star grid", () -> grid(list).getCount() > 0);
		main.findViewById(R.id.mingxing_frag_choose).performClick();
		popup().getContentView().findViewById(option).performClick();
		waitFor("stars " + sexes, () -> sexes(list).equals(sexes));
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * Builds row 0 with getView and sends it a press and release at (10,10), because the row
	 * responds to touches rather than to performClick.
	 */
	static Intent tapFirstStar(MainAct main) {
		ListView list = main.findViewById(R.id.test_xlistview);
		View row = grid(list).getView(0, null, list);
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		return waitForNext(main);
	}

	static DangAnAct profile() {
		MainAct main = main();
		filter(main, R.id.choosepopup_woman_tv, "000");
		return open(tapFirstStar(main));
	}

	/**
	 * Returns the intent the click started, waiting for it if the start is delayed.
	 */
	static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		return waitForNext(a);
	}

	static ZhuyeAct zhuye() {
		return open(click(profile(), R.id.danganact_zhuye_img));
	}

	static CaiyiListAct works() {
		CaiyiListAct caiyi = open(click(zhuye(), R.id.zhuyeact_caiyi_layout));
		GridView grid = caiyi.findViewById(R.id.caiyilist_gridview);
		// Two grid children mean both works are laid out, so cell() can address positions 0 and 1.
		waitFor("the works", () -> grid.getChildCount() == 2);
		return caiyi;
	}

	static View cell(GridView grid, int position, int id) {
		return grid.getChildAt(position).findViewById(id);
	}

	static void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/**
	 * Converts the cell's window position into grid coordinates and drags 100 pixels downwards
	 * from 5 pixels into the cell; for example, a cell at y 200 in a grid at y 50 gets its press
	 * at 155 and the move and release at 255.
	 */
	static void scroll(GridView grid, View from) {
		int[] g = new int[2], at = new int[2];
		grid.getLocationInWindow(g);
		from.getLocationInWindow(at);
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 5 }, { MotionEvent.ACTION_MOVE, 105 }, { MotionEvent.ACTION_UP, 105 } }) {
			grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], at[0] - g[0] + 5, at[1] - g[1] + e[1], 0));
		}
	}

	/**
	 * listFiles returns null for a plain or missing file, which ends the recursion; children are
	 * removed before the folder, which could not be deleted while still holding files.
	 */
	static void rm(File f) {
		File[] in = f.listFiles();
		if (in != null) {
			for (File c : in) {
				rm(c);
			}
		}
		f.delete();
	}

	static String user(Intent i) {
		return ((User) i.getExtras().get("user")).getId();
	}

	/**
	 * Counts under the list's own lock, since the stub server may record calls while the list is
	 * being iterated.
	 */
	static int count(String call) {
		int c = 0;
		synchronized (StubServer.calls) {
			for (String s : StubServer.calls) {
				c += s.equals(call) ? 1 : 0;
			}
		}
		return c;
	}

	@Test
	public void starsTabLoadsMoreFiltersRefreshesAndOpensProfile() {
		MainAct main = main();
		ListView list = main.findViewById(R.id.test_xlistview);
		waitFor("the women", () -> sexes(list).equals("000"));
		assertEquals("林小雨", new UserSqliteDBmanagerUtil(main).findById("1001").getName());
		BaseAdapter before = grid(list);
		HeaderViewListAdapter wrapper = (HeaderViewListAdapter) list.getAdapter();
		// The last wrapper position is the footer, and clicking it loads more; a new adapter
		// instance is how the test detects that the load finished.
		wrapper.getView(wrapper.getCount() - 1, null, list).performClick();
		waitFor("more", () -> grid(list) != before);
		assertEquals("000", sexes(list));

		filter(main, R.id.choosepopup_man_tv, "111");
		assertEquals("陈子轩", stars(list).get(0).getName());
		BaseAdapter men = grid(list);
		// A 400-pixel downward drag on the list triggers a refresh, which again installs a new
		// adapter.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 1000 }, { MotionEvent.ACTION_MOVE, 1400 }, { MotionEvent.ACTION_UP, 1400 } }) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
		}
		waitFor("the refresh", () -> grid(list) != men);
		assertEquals("111", sexes(list));

		Intent profile = tapFirstStar(main);
		assertEquals(DangAnAct.class.getName(), profile.getComponent().getClassName());
		// After the men filter, the first star is 1004, while the first woman is 1001.
		assertEquals("1004", user(profile));

		// A new login shows women again, so the men filter chosen above did not carry over.
		MainAct again = main();
		ListView women = again.findViewById(R.id.test_xlistview);
		waitFor("the women again", () -> sexes(women).equals("000"));
		assertEquals("1001", user(tapFirstStar(again)));
	}

	@Test
	public void profileShowsStarAndDownloadsPackageOnceThenPlays() {
		DangAnAct dangan = profile();
		waitFor("the profile", () -> texts(dangan).contains("身高:168"));
		assertTrue(texts(dangan).containsAll(Arrays.asList("林小雨", "三围:模特", "3", "亲密:0")));
		// The fetched profile is also written into the local database, where the height appears
		// once the load completes.
		waitFor("the stored profile", () -> "168".equals(new UserSqliteDBmanagerUtil(dangan).findById("1001").getHeight()));
		View all = dangan.findViewById(R.id.danganact_layout_all);
		// The background counts as loaded once it is a BitmapDrawable of the 480-pixel-high
		// picture.
		waitFor("the background picture", () -> all.getBackground() instanceof BitmapDrawable
				&& ((BitmapDrawable) all.getBackground()).getBitmap().getHeight() == 480);
		assertEquals(ZhuyeAct.class.getName(), click(dangan, R.id.danganact_zhuye_img).getComponent().getClassName());
		assertEquals(MyNeedAct.class.getName(), click(dangan, R.id.danganact_yudang_img).getComponent().getClassName());

		// Deleting the game folder forces the first play to download it.
		File dir = new File(Constants.ZIPFILE_DIR + "game1001");
		rm(dir);
		dangan.findViewById(R.id.danganact_play_img).performClick();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("警告！", shadowOf(warning).getTitle());
		// The negative button of the warning is the choice that goes on to the download window.
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("the download window", () -> popup().getContentView().findViewById(R.id.download_progress) != null);
		PopupWindow window = popup();
		Intent game = waitForNext(dangan);
		assertEquals(FinalPlayGameAct.class.getName(), game.getComponent().getClassName());
		assertEquals("1001", user(game));
		assertFalse(window.isShowing());
		// The package ends up unpacked into the folder and the zip is deleted afterwards.
		assertTrue(new File(dir, "intro").isDirectory());
		assertFalse(new File(Constants.ZIPFILE_DIR + "game1001.zip").exists());

		// With the folder present, a second play opens the game without a new warning or another
		// file_get3 download.
		int downloads = count("file_get3");
		game = click(dangan, R.id.danganact_play_img);
		assertEquals(FinalPlayGameAct.class.getName(), game.getComponent().getClassName());
		assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(downloads, count("file_get3"));
	}

	@Test
	public void homePageShowsRoomAndOpensAlbumWorksArchiveGiftAndChat() {
		ZhuyeAct zhuye = zhuye();
		assertTrue(texts(zhuye).contains("林小雨的房间"));
		int[] imgs = { R.id.zhuyeact_img1, R.id.zhuyeact_img2, R.id.zhuyeact_img3, R.id.zhuyeact_img4 };
		for (int id : imgs) {
			ImageView iv = zhuye.findViewById(id);
			waitFor("the header picture", () -> iv.getDrawable() != null);
		}
		// Each entry pairs a layout id with the activity it must open; all four must carry the
		// star's user 1001.
		Object[][] opens = { { R.id.zhuyeact_dangan_layout, StarDanganAct.class }, { R.id.zhuyeact_zhaopian_layout, MyXiangceAct.class },
				{ R.id.zhuyeact_caiyi_layout, CaiyiListAct.class }, { R.id.zhuyeact_shixin_layout, MyTalkAct.class } };
		Intent next = null;
		for (Object[] o : opens) {
			next = click(zhuye, (Integer) o[0]);
			assertEquals(((Class<?>) o[1]).getName(), next.getComponent().getClassName());
			assertEquals("1001", user(next));
		}
		// Building the last opened screen, MyTalkAct, checks that it does not finish itself when
		// started from this intent.
		assertFalse(open(next).isFinishing());
		next = click(zhuye, R.id.zhuyeact_bottom_sendgift);
		assertEquals(GiftListAct.class.getName(), next.getComponent().getClassName());
		// The gift list receives the star as a "uid" string extra rather than as a User.
		assertEquals("1001", next.getStringExtra("uid"));
	}

	@Test
	public void worksUnlockThenDownloadAndShowVideoAndPictures() {
		CaiyiListAct caiyi = works();
		GridView grid = caiyi.findViewById(R.id.caiyilist_gridview);
		assertTrue(texts(caiyi).containsAll(Arrays.asList("林小雨的作品", "海边写真", "舞蹈视频")));
		// Work 0 is already unlocked and work 1 is locked, so the unlock below changes only cell
		// 1.
		assertEquals(View.GONE, cell(grid, 0, R.id.caiyiitem_img_lock).getVisibility());
		assertEquals(View.VISIBLE, cell(grid, 1, R.id.caiyiitem_img_lock).getVisibility());
		rm(new File(Constants.ZIPFILE_DIR + "work7001"));
		rm(new File(Constants.ZIPFILE_DIR + "work7002"));

		cell(grid, 1, R.id.caiyiitem_img_lock).performClick();
		waitFor("the unlocked work", () -> cell(grid, 1, R.id.caiyiitem_img_lock).getVisibility() == View.GONE);
		assertEquals("解锁成功", ShadowToast.getTextOfLatestToast());

		touch(cell(grid, 1, R.id.caiyiitem_img));
		Intent video = waitForNext(caiyi);
		assertEquals(ShowZuopinVideoAct.class.getName(), video.getComponent().getClassName());
		// The "video" extra is the work's folder path ending in "/", and clip.mp4 inside it must
		// already be downloaded.
		assertEquals(Constants.ZIPFILE_DIR + "work7002/", video.getStringExtra("video"));
		assertTrue(new File(Constants.ZIPFILE_DIR + "work7002/clip.mp4").isFile());
		assertFalse(open(video).isFinishing());
		// A drag that starts on the same cell must not open anything, so only a tap counts.
		scroll(grid, cell(grid, 1, R.id.caiyiitem_img));
		assertNull(shadowOf(caiyi).getNextStartedActivity());

		touch(cell(grid, 0, R.id.caiyiitem_img));
		Intent pictures = waitForNext(caiyi);
		assertEquals(ShowZuopinPicTureAct.class.getName(), pictures.getComponent().getClassName());
		// The picture work opens a gallery with three images.
		assertEquals(3, ((Gallery) open(pictures).findViewById(R.id.showzuopinimgs_gallery)).getAdapter().getCount());
	}

	@Test
	public void failedWorkDownloadClosesTheWindow() {
		CaiyiListAct caiyi = works();
		GridView grid = caiyi.findViewById(R.id.caiyilist_gridview);
		rm(new File(Constants.ZIPFILE_DIR + "work7001"));
		String key = MyMsg.getInstance().getKey();
		// An invalid key makes the download fail; the key is restored in finally so the second
		// failure case starts from a valid session.
		MyMsg.getInstance().setKey("expired");
		try {
			downloadFails(caiyi, grid);
		} finally {
			MyMsg.getInstance().setKey(key);
		}
		// A failed download must leave no work folder behind.
		assertFalse(new File(Constants.ZIPFILE_DIR + "work7001").exists());

		// setFile returns the previous bytes, which are put back in finally so the corrupt archive
		// does not affect later tests.
		byte[] zip = StubServer.setFile("work7001", "not a zip".getBytes());
		try {
			downloadFails(caiyi, grid);
		} finally {
			StubServer.setFile("work7001", zip);
		}
	}

	/**
	 * The download window must be showing right after the touch and must close on failure, with
	 * the error toast and no started activity.
	 */
	private static void downloadFails(CaiyiListAct caiyi, GridView grid) {
		touch(cell(grid, 0, R.id.caiyiitem_img));
		PopupWindow window = popup();
		assertTrue(window.isShowing());
		waitFor("the download window to close", () -> !window.isShowing());
		assertEquals("获取文件失败，请重试", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(caiyi).getNextStartedActivity());
	}

	@Test
	public void giftListOrdersTheChosenGiftWhichStaysUnpaid() throws Exception {
		GiftListAct gifts = open(click(zhuye(), R.id.zhuyeact_bottom_sendgift));
		GridView grid = gifts.findViewById(R.id.giftlistact_grid);
		waitFor("the gifts", () -> grid.getAdapter().getCount() == 4);
		assertTrue(texts(gifts).containsAll(Arrays.asList("星豆x10", "6元", "先知卡x1")));
		// Reads the bean balance before ordering, to show that creating the order does not charge
		// it.
		String beans = beans();
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		PopupWindow popup = popup();
		int orders = count("buy_all_by_netpay02");
		popup.getContentView().findViewById(R.id.buypopup_buy_btn).performClick();
		// Waits both for a new buy_all_by_netpay02 call and for the popup to close, so the balance
		// is read after the order finished.
		waitFor("the order", () -> count("buy_all_by_netpay02") > orders && !popup.isShowing());
		assertEquals(beans, beans());
	}

	/**
	 * Queries the stub server directly with the current id "u" and key "k" and returns the beans
	 * value from the "d" object of the reply.
	 */
	static String beans() throws Exception {
		JSONObject o = new JSONObject();
		o.put("u", MyMsg.getInstance().getId());
		o.put("k", MyMsg.getInstance().getKey());
		return new JSONObject(HttpUtil.execute("https://data.service.example/api/get_player_gameinfo", o.toString(), null, 0, 0))
				.getJSONObject("d").getString("beans");
	}
}
