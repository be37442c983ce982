/*
 * Exercises the star game: choosing an opponent from the game tab, downloading its clip package,
 * playing rounds, the prophet card, the intimacy gates and the shop. chooseStar returns the intent
 * for FinalPlayGameAct. playGame registers the clip files with ShadowMediaPlayer, starts the
 * activity, creates the surface by hand and waits for the bean count. Each new MediaPlayer's
 * shadow is stored in player, so waitClip checks the most recent one. Game controllers are
 * collected in games and torn down in @After, together with resetting the DkPlatform paid flag.
 */
package com.alnemex.newstarway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alnemex.newstarway.activity.BuyDaoJuAct;
import com.alnemex.newstarway.activity.FinalPlayGameAct;
import com.alnemex.newstarway.activity.GiftListAct;
import com.alnemex.newstarway.activity.MainAct;
import com.alnemex.newstarway.activity.MyTalkAct;
import com.alnemex.newstarway.activity.MyXiangceAct;
import com.alnemex.newstarway.activity.PlayListAct;
import com.alnemex.newstarway.constants.Constants;
import com.alnemex.newstarway.entity.User;
import com.alnemex.newstarway.sql.UserSqliteDBmanagerUtil;
import com.alnemex.newstarway.ui.DownloadWindow;
import com.alnemex.newstarway.utils.UserUtil;
import com.alnemex.starwayDK.R;
import com.duoku.platform.DkPlatform;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GameTest extends AppTest {

	/**
	 * Folder and file names in a game package; each clip lives at
	 * ZIPFILE_DIR/gfile/name/name1.mp4.
	 */
	private static final String[] CLIPS = { "intro", "ready", "urge", "win", "lose", "draw" };
	/**
	 * Every started game, so close() can pause, stop and destroy it even when a test fails.
	 */
	private final List<ActivityController<FinalPlayGameAct>> games = new ArrayList<>();
	/**
	 * Shadow of the latest MediaPlayer created, set by the create listener in playGame.
	 */
	private ShadowMediaPlayer player;

	@After
	public void close() {
		DkPlatform.setPaid(false);
		for (ActivityController<FinalPlayGameAct> game : games) {
			game.pause().stop().destroy();
		}
	}

	/**
	 * System.nanoTime in the name makes every call a new StubServer user, so beans, cards and
	 * intimacy start fresh in each test.
	 */
	private static String[] login() {
		String[] a = StubServer.addUser("玩家" + System.nanoTime(), "pw", "normal");
		UserUtil.setIsLoginTrue(RuntimeEnvironment.getApplication(), a[2], a[0], "", "normal", "玩家");
		return a;
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The bean count the app keeps in the gameinfo preferences, or null if it was never written.
	 */
	private static String beans() {
		return app().getSharedPreferences("gameinfo", Context.MODE_PRIVATE).getString("beans", null);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		waitFor("the click", () -> true);
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Waits until both the gallery and the pager hold six opponents, then selects and clicks
	 * position. A dialog, if one is showing, is answered with its negative button before the next
	 * started intent is returned.
	 */
	private static Intent chooseStar(int position) {
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		click(main, R.id.main_game_layout);
		Gallery gallery = (Gallery) main.findViewById(R.id.finalgamefrag_gallerty);
		ViewPager pager = (ViewPager) main.findViewById(R.id.finalgamefrag_viewpager);
		waitFor("the opponents", () -> gallery.getAdapter().getCount() == 6 && pager.getAdapter().getCount() == 6);
		gallery.setSelection(position);
		waitFor("the selection", () -> true);
		gallery.performItemClick(null, position, position);
		waitFor("the click", () -> true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		return waitForNext(main);
	}

	/**
	 * The clips are registered under the opponent's gfile before the activity starts, so each
	 * MediaPlayer the game creates can prepare them with a 3000 ms duration. Robolectric does not
	 * create the SurfaceView's surface, so surfaceCreated is called on every registered callback
	 * by hand. A bean text other than 0 shows the player's data has arrived.
	 */
	private FinalPlayGameAct playGame(Intent intent) {
		String gfile = ((User) intent.getExtras().get("user")).getGfile();
		for (String c : CLIPS) {
			ShadowMediaPlayer.addMediaInfo(clip(gfile, c), new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
		ActivityController<FinalPlayGameAct> game = Robolectric.buildActivity(FinalPlayGameAct.class, intent).setup();
		games.add(game);
		FinalPlayGameAct act = game.get();
		SurfaceView surface = (SurfaceView) act.findViewById(R.id.finalplaygameact_surfaceview);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		waitFor("the player's beans", () -> !text(act, R.id.finalplaygameact_dou_numtv).equals("0"));
		return act;
	}

	/**
	 * For game1001 and ready, this is ZIPFILE_DIR + "game1001/ready/ready1.mp4".
	 */
	private static DataSource clip(String gfile, String name) {
		return DataSource.toDataSource(Constants.ZIPFILE_DIR + gfile + "/" + name + "/" + name + "1.mp4");
	}

	/**
	 * Fixed to game1001, the package that chooseStar(0) loads; true once the latest player is
	 * playing that clip.
	 */
	private void waitClip(String name) {
		waitFor("the " + name + " clip", () -> clip("game1001", name).equals(player.getDataSource()) && player.isReallyPlaying());
	}

	/**
	 * Reveals the star's hand with the card, then clicks the counter to the drawable shown:
	 * final_chuquan_bu is answered with jiandao, final_chuquan_jiandao with shitou, and anything
	 * else with bu. The win must bring intimacy to 100/1000.
	 */
	private static void winRound(Activity act) {
		click(act, R.id.finalplaygameact_card_framelayout);
		int shown = shadowOf(((ImageView) act.findViewById(R.id.finalplaygameact_chuquan_jieguo_phone_img)).getDrawable()).getCreatedFromResId();
		click(act, shown == R.drawable.final_chuquan_bu ? R.id.finalplaygameact_chuquan_jiandao_framelayout
				: shown == R.drawable.final_chuquan_jiandao ? R.id.finalplaygameact_chuquan_shitou_framelayout
				: R.id.finalplaygameact_chuquan_bu_framelayout);
		assertEquals("胜利", text(act, R.id.finalplaygameact_jieguo_large_tv));
		waitFor("the result", () -> text(act, R.id.finalplaygameact_qinmi_tv).equals("100/1000"));
		endRound(act);
	}

	/**
	 * A round is over once the result frame is GONE.
	 */
	private static void endRound(Activity act) {
		View result = act.findViewById(R.id.finalplaygameact_chuquan_jieguo_framelayout);
		waitFor("the round's end", () -> result.getVisibility() == View.GONE);
	}

	/**
	 * Deletes any game1002 folder bottom-up (reverseOrder puts children before their parents), so
	 * the package must be downloaded again. calls is cleared, so containsAll sees only this flow.
	 * Afterwards the package must exist, the DownloadWindow must be closed, and the opponent must
	 * be stored with glevel 2 and intimacy 0.
	 */
	@Test
	public void gameTabListsOpponentsAndDownloadsThePackageBeforeTheGame() throws IOException {
		login();
		File dir = new File(Constants.ZIPFILE_DIR + "game1002");
		if (dir.exists()) {
			Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		StubServer.calls.clear();
		Intent next = chooseStar(1);
		assertEquals(FinalPlayGameAct.class.getName(), next.getComponent().getClassName());
		assertEquals("1002", ((User) next.getExtras().get("user")).getId());
		assertTrue(StubServer.calls.containsAll(Arrays.asList("game_objusers_list02", "file_get3")));
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(window instanceof DownloadWindow && !window.isShowing());
		assertTrue(new File(dir, "ready/ready1.mp4").exists());
		User saved = new UserSqliteDBmanagerUtil(app()).findById("1002");
		assertEquals("2", saved.getGlevel());
		assertEquals("0", saved.getIntimacy());
	}

	/**
	 * With one bean, the intro, ready and urge clips each play for 3000 ms. The result of playing
	 * shitou then picks the clip and the intimacy: 胜利 (index 0) gives lose and 100, 平局 gives draw
	 * and 50, and 失败 gives win and 20. The single bean is spent, and the buy dialog follows the
	 * round.
	 */
	@Test
	public void roundPlaysClipsReportsTheResultAndAsksToBuyWithoutBeans() {
		StubServer.setBeans(login()[0], 1);
		FinalPlayGameAct act = playGame(chooseStar(0));
		waitClip("intro");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		waitClip("ready");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		waitClip("urge");
		click(act, R.id.finalplaygameact_chuquan_shitou_framelayout);
		String result = text(act, R.id.finalplaygameact_jieguo_large_tv);
		int at = Arrays.asList("胜利", "平局", "失败").indexOf(result);
		waitClip(new String[] { "lose", "draw", "win" }[at]);
		waitFor("the result", () -> text(act, R.id.finalplaygameact_dou_numtv).equals("0"));
		String intimacy = new String[] { "100", "50", "20" }[at];
		assertEquals(intimacy + "/1000", text(act, R.id.finalplaygameact_qinmi_tv));
		assertEquals("0", beans());
		assertEquals(intimacy, new UserSqliteDBmanagerUtil(app()).findById("1001").getIntimacy());
		endRound(act);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		waitFor("the buy dialog", () -> dialogMessage().equals("星豆数量不足请进行购买"));
	}

	/**
	 * The card count starts at 1. The card shows the hand once; a second use in the same round
	 * shows the toast 已经使用过了. After the win the count is 0, and using the card opens the buy
	 * dialog.
	 */
	@Test
	public void prophetCardShowsTheStarsHandOncePerRound() {
		login();
		FinalPlayGameAct act = playGame(chooseStar(0));
		waitFor("one card", () -> text(act, R.id.finalplaygameact_xianzhicard_num_tv).equals("1"));
		click(act, R.id.finalplaygameact_start_framelayout);
		click(act, R.id.finalplaygameact_card_framelayout);
		assertNotNull(((ImageView) act.findViewById(R.id.finalplaygameact_chuquan_jieguo_phone_img)).getDrawable());
		click(act, R.id.finalplaygameact_card_framelayout);
		assertEquals("已经使用过了", ShadowToast.getTextOfLatestToast());
		winRound(act);
		waitFor("no card left", () -> text(act, R.id.finalplaygameact_xianzhicard_num_tv).equals("0"));
		click(act, R.id.finalplaygameact_start_framelayout);
		click(act, R.id.finalplaygameact_card_framelayout);
		assertEquals("先知卡数量不足请进行购买", dialogMessage());
	}

	/**
	 * At 0/1000, talk and album only show toasts, while gift always opens GiftListAct for uid
	 * 1001. After the server's intimacy is set to 1000, the activity is cycled through stop and
	 * restart so it reads intimacy again, and then both open for user 1001.
	 */
	@Test
	public void chatAndAlbumOpenAtIntimacy1000AndGiftOpensGiftList() {
		String[] me = login();
		FinalPlayGameAct act = playGame(chooseStar(0));
		waitFor("the intimacy", () -> text(act, R.id.finalplaygameact_qinmi_tv).equals("0/1000"));
		click(act, R.id.finalplaygameact_talk_framelayout);
		assertEquals("亲密度不够，还不能跟我聊天！", ShadowToast.getTextOfLatestToast());
		click(act, R.id.finalplaygameact_xiangce_framelayout);
		assertEquals("亲密度不够，还不能查看相册！", ShadowToast.getTextOfLatestToast());
		click(act, R.id.finalplaygameact_gift_framelayout);
		Intent gifts = waitForNext(act);
		assertEquals(GiftListAct.class.getName(), gifts.getComponent().getClassName());
		assertEquals("1001", gifts.getStringExtra("uid"));
		StubServer.setIntimacy(me[0], "1001", 1000);
		games.get(0).pause().stop().restart().start().resume().windowFocusChanged(true);
		waitFor("the intimacy", () -> text(act, R.id.finalplaygameact_qinmi_tv).equals("1000/1000"));
		click(act, R.id.finalplaygameact_talk_framelayout);
		Intent talk = waitForNext(act);
		assertEquals(MyTalkAct.class.getName(), talk.getComponent().getClassName());
		assertEquals("1001", ((User) talk.getExtras().get("user")).getId());
		click(act, R.id.finalplaygameact_xiangce_framelayout);
		Intent album = waitForNext(act);
		assertEquals(MyXiangceAct.class.getName(), album.getComponent().getClassName());
		assertEquals("1001", ((User) album.getExtras().get("user")).getId());
	}

	/**
	 * Moves the urge folder aside so the third clip cannot play. The game must finish with the
	 * failure toast, and its TimerThread must end. The finally block puts the folder back for
	 * later tests.
	 */
	@Test
	public void packageWithoutTheUrgeClipClosesTheGameWithAMessage() {
		login();
		Intent intent = chooseStar(0);
		File urge = new File(Constants.ZIPFILE_DIR + "game1001/urge"), away = new File(Constants.ZIPFILE_DIR + "game1001-urge");
		assertTrue(urge.renameTo(away));
		try {
			FinalPlayGameAct act = playGame(intent);
			waitClip("intro");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
			waitClip("ready");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
			waitFor("the game to close", act::isFinishing);
			assertEquals("视频播放失败，请重试", ShadowToast.getTextOfLatestToast());
			// Threads are matched by the class name of the inner TimerThread, so any live instance
			// keeps the wait going.
			waitFor("the timer to stop", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().equals(FinalPlayGameAct.class.getName() + "$TimerThread")));
		} finally {
			away.renameTo(urge);
		}
	}

	/**
	 * Sets whether DkPlatform reports the payment as paid, then orders count units of the first
	 * item, 星豆x10. The price must be 6 per unit, for example 12 for a count of 2. The popup
	 * closing marks the order as sent.
	 */
	private static void buy(Intent shopIntent, String count, boolean paid) {
		DkPlatform.setPaid(paid);
		BuyDaoJuAct shop = open(shopIntent);
		ListView list = (ListView) shop.findViewById(R.id.buydaojuact_listview);
		waitFor("the shop", () -> list.getAdapter().getCount() == 4);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("星豆x10", ((TextView) row.findViewById(R.id.buydaojuitem_giftname)).getText().toString());
		row.findViewById(R.id.buydaojuitem_btn).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View v = popup.getContentView();
		assertEquals("星豆x10", ((TextView) v.findViewById(R.id.buypopup_giftname)).getText().toString());
		((EditText) v.findViewById(R.id.buypopup_giftnum_edit)).setText(count);
		assertEquals(String.valueOf(6 * Integer.parseInt(count)), ((EditText) v.findViewById(R.id.buypopup_giftprice_edit)).getText().toString());
		v.findViewById(R.id.buypopup_buy_btn).performClick();
		waitFor("the order", () -> !popup.isShowing());
	}

	@Test
	public void shopCreditsBeansOnlyWhenThePaymentIsPaid() {
		login();
		FinalPlayGameAct act = playGame(chooseStar(0));
		click(act, R.id.finalplaygameact_buycard_relativelayout);
		Intent shop = waitForNext(act);
		assertEquals(BuyDaoJuAct.class.getName(), shop.getComponent().getClassName());
		// The unpaid order must add nothing. The paid pack adds 10 to the 10 the label counts as
		// already held, giving 20.
		buy(shop, "2", false);
		buy(shop, "1", true);
		open(shop);
		waitFor("10 + 10 beans", () -> "20".equals(beans()));
	}

	@Test
	public void battleLogFromMoreListsTheStarAndReopensTheGame() {
		login();
		winRound(playGame(chooseStar(0)));
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		click(main, R.id.main_gengduo_layout);
		click(main, R.id.gengduofrag_duizhanlist);
		Intent next = waitForNext(main);
		assertEquals(PlayListAct.class.getName(), next.getComponent().getClassName());
		PlayListAct log = open(next);
		ListView list = (ListView) log.findViewById(R.id.playlastlist_listview);
		// Data rows are the adapter count minus header and footer views; getView(1) below skips
		// the header.
		waitFor("the battles", () -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("姓名:林小雨", ((TextView) row.findViewById(R.id.playladtitem_name_tv)).getText().toString());
		assertEquals("亲密:100", ((TextView) row.findViewById(R.id.playladtitem_qinmi_tv)).getText().toString());
		int asked = Collections.frequency(StubServer.calls, "get_user_latest_battle_list");
		// The footer click must fetch exactly one more page. Offline afterwards, the reopened log
		// must still list the one cached battle.
		list.getChildAt(list.getChildCount() - 1).performClick();
		waitFor("the next page", () -> Collections.frequency(StubServer.calls, "get_user_latest_battle_list") == asked + 1 && texts(log).contains("查看更多"));
		list.performItemClick(row, 1, 0);
		Intent game = waitForNext(log);
		assertEquals(FinalPlayGameAct.class.getName(), game.getComponent().getClassName());
		assertEquals("1001", ((User) game.getExtras().get("user")).getId());

		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ListView cached = (ListView) open(next).findViewById(R.id.playlastlist_listview);
		assertEquals(1, cached.getAdapter().getCount() - cached.getHeaderViewsCount() - cached.getFooterViewsCount());
	}
}
