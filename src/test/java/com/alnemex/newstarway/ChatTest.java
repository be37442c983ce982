/*
 * Drives the chat screens end to end against StubServer. Helpers open a chat from an activity
 * detail screen, type or attach content, then poll the ListView until the expected bubble appears.
 * Bubbles are read from the shown left and right content TextViews of each rendered row, so every
 * check depends on what is drawn, not on adapter data. Tests cover group chat, the needs chat,
 * paging with an offline cache, the SQLite page order, adapter edge cases and cancelling a
 * recording. The @After hook restores the network and stops voice playback, so each test starts
 * online and silent.
 */
package com.alnemex.newstarway;

import static com.alnemex.newstarway.FeedTest.emoticon;
import static com.alnemex.newstarway.FeedTest.hasImage;
import static com.alnemex.newstarway.FeedTest.login;
import static com.alnemex.newstarway.FeedTest.more;
import static com.alnemex.newstarway.FeedTest.network;
import static com.alnemex.newstarway.FeedTest.pull;
import static com.alnemex.newstarway.FeedTest.rows;
import static com.alnemex.newstarway.FeedTest.toast;
import static com.alnemex.newstarway.FeedTest.touch;
import static com.alnemex.newstarway.FeedTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnemex.newstarway.activity.JihuiDetail;
import com.alnemex.newstarway.activity.LiaoTianAct;
import com.alnemex.newstarway.activity.MyNeedAct;
import com.alnemex.newstarway.activity.ShowOnePicAct;
import com.alnemex.newstarway.adapter.CopyOfLiaotianAdapter;
import com.alnemex.newstarway.adapter.FinalLiaotianAdapter;
import com.alnemex.newstarway.constants.Constants;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.entity.JiHuiEntity;
import com.alnemex.newstarway.entity.MessageEntity;
import com.alnemex.newstarway.sql.MessageNeedSqlUtil;
import com.alnemex.newstarway.sql.MessageSqliteManagerUtil;
import com.alnemex.newstarway.ui.LuYinPopuwindow;
import com.alnemex.newstarway.utils.DynamicYuyinUtil;
import com.alnemex.newstarway.utils.RecoderUtil;
import com.alnemex.starwayDK.R;

import stubserver.StubServer;

/**
 * ListView only creates child views for rows that fit, and the helpers count children, so the tall
 * 360x2000dp screen keeps a whole page on screen.
 */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h2000dp")
public class ChatTest extends AppTest {

	/**
	 * Runs after every test, including a failing one, so a test that went offline or left a voice
	 * note playing cannot affect the next.
	 */
	@After
	public void online() {
		network(true);
		DynamicYuyinUtil.stopVoice();
	}

	/**
	 * Opens the chat the way a user does: a JihuiDetail screen for a JiHuiEntity that carries only
	 * the given id, then a click on its jihuidetail_zixun button, then the next started intent.
	 * Each call builds a fresh chat activity, which the paging test uses to reload from the server
	 * or from the cache.
	 */
	private static LiaoTianAct chat(String activityId) {
		JiHuiEntity jihui = new JiHuiEntity();
		jihui.setId(activityId);
		Bundle b = new Bundle();
		b.putSerializable("jihui", jihui);
		JihuiDetail detail = open(new Intent(RuntimeEnvironment.getApplication(), JihuiDetail.class).putExtras(b));
		detail.findViewById(R.id.jihuidetail_zixun).performClick();
		return open(waitForNext(detail));
	}

	private static ListView list(Activity act) {
		return act.findViewById(R.id.liaotian_frag_xlistview);
	}

	/**
	 * Collects every shown, non-empty content TextView in row order, left before right within a
	 * row. Each row holds both views, so the isShown and length checks drop the side that is not
	 * in use.
	 */
	private static List<TextView> bubbles(Activity act) {
		List<TextView> l = new ArrayList<TextView>();
		for (View row : rows(list(act))) {
			for (int id : new int[] { R.id.liaotian_item_message_left_content, R.id.liaotian_item_message_right_content }) {
				TextView tv = row.findViewById(id);
				if (tv.isShown() && tv.getText().length() > 0) {
					l.add(tv);
				}
			}
		}
		return l;
	}

	private static List<String> said(Activity act) {
		List<String> l = new ArrayList<String>();
		for (TextView tv : bubbles(act)) {
			l.add(tv.getText().toString());
		}
		return l;
	}

	/**
	 * Sets the edit text and clicks send, then polls until the text appears among the bubbles.
	 */
	private static void send(Activity act, String text) {
		((EditText) act.findViewById(R.id.liaotian_frag_content_edit)).setText(text);
		act.findViewById(R.id.liaotian_frag_sendtxt_btn).performClick();
		until("the message " + text, () -> said(act).contains(text));
	}

	/**
	 * Opens the emoticon panel, picks its first item and sends. That item must produce the code
	 * [f000], and every bubble with exactly that text must carry an ImageSpan rather than plain
	 * text.
	 */
	private static void sendEmoticon(Activity act) {
		act.findViewById(R.id.liaotian_frag_chat_iv).performClick();
		emoticon(act);
		act.findViewById(R.id.liaotian_frag_sendtxt_btn).performClick();
		until("the emoticon", () -> said(act).contains("[f000]"));
		for (TextView tv : bubbles(act)) {
			if (tv.getText().toString().equals("[f000]")) {
				assertTrue(hasImage(tv.getText()));
			}
		}
	}

	/**
	 * Returns the first shown right-side image, which is the first photo sent, or null while none
	 * is rendered; pick polls on this.
	 */
	private static View photo(Activity act) {
		for (View row : rows(list(act))) {
			View img = row.findViewById(R.id.liaotian_item_message_right_img);
			if (img.isShown()) {
				return img;
			}
		}
		return null;
	}

	/**
	 * Counts file_upload calls first, so the wait needs exactly one more upload. External storage
	 * is marked mounted before the attach button is clicked. The chooser item is clicked, then the
	 * activity receives RESULT_OK with the given data for the intent it started for a result. Item
	 * 0 is used with a "data" bitmap extra and item 1 with a content URI.
	 */
	private static void pick(Activity act, int item, Intent result) {
		int uploads = FeedTest.calls("file_upload");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		act.findViewById(R.id.liaotian_frag_addsomething).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
		until("the picture", () -> FeedTest.calls("file_upload") == uploads + 1 && photo(act) != null);
	}

	/**
	 * Sends a 160x120 bitmap and taps it. The started screen must be ShowOnePicAct, with a fid
	 * that starts with f and that StubServer.sizeAsSent accepts.
	 */
	private static void sendPhoto(Activity act) {
		pick(act, 0, new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
		photo(act).performClick();
		Intent show = waitForNext(act);
		assertEquals(ShowOnePicAct.class.getName(), show.getComponent().getClassName());
		assertTrue(show.getStringExtra("fid").startsWith("f"));
		assertTrue(StubServer.sizeAsSent(show.getStringExtra("fid")));
	}

	/**
	 * A first press is cancelled, and the popup must not be showing after it. The fileName
	 * Supplier is evaluated only after the second ACTION_DOWN, not when sendVoice is called.
	 */
	private static void sendVoice(Activity act, Supplier<String> fileName) throws Exception {
		act.findViewById(R.id.liaotian_frag_sendtxt_yuyin_btn).performClick();
		View hold = act.findViewById(R.id.liaotian_frag_sendyuyin_btn);
		assertTrue(hold.isShown());
		touch(hold, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL);
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		touch(hold, MotionEvent.ACTION_DOWN);
		// Overwrites the file under the recorder's name with content that starts with the AMR
		// header, so the upload sends a known small file.
		try (FileOutputStream out = new FileOutputStream(Constants.RECODER_DIR_HEAD + fileName.get())) {
			out.write("#!AMR\n recorded".getBytes("US-ASCII"));
		}
		// Real time passes before the release, then one poll lets the main looper run pending work
		// before ACTION_UP.
		Thread.sleep(1300);
		until("the recording ticks", () -> true);
		touch(hold, MotionEvent.ACTION_UP);
		// Done when the latest toast is 录制完成 and a bubble of the form seconds'fid is shown.
		until("the voice note", () -> "录制完成".equals(toast()) && voice(act) != null);
	}

	/**
	 * Matches text like 3'f12: digits, an apostrophe, then f and digits. play strips everything up
	 * to the apostrophe to get the fid.
	 */
	private static TextView voice(Activity act) {
		for (TextView tv : bubbles(act)) {
			if (tv.getText().toString().matches("\\d+'f\\d+")) {
				return tv;
			}
		}
		return null;
	}

	/**
	 * For the text 3'f12, the fid is f12 and the source is FILECACHE_DIR/f12. Registering a 2000
	 * ms MediaInfo for that path lets ShadowMediaPlayer prepare it. The wait reads the static
	 * DynamicYuyinUtil.mp, which online() stops after each test.
	 */
	private static void play(Activity act) {
		TextView tv = voice(act);
		String fid = tv.getText().toString().replaceAll("^\\d+'", "");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(Constants.FILECACHE_DIR + "/" + fid).getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		tv.performClick();
		until("the voice playing", () -> DynamicYuyinUtil.mp != null && DynamicYuyinUtil.mp.isPlaying());
	}

	/**
	 * Sends each kind in order: text, emoticon, camera photo, album photo, then voice with
	 * playback. Every message must be stored for acid 1 in the page at index 0, and the sign-up
	 * from the chat title must then succeed.
	 */
	@Test
	public void groupChatSendsTextEmoticonsPicturesAndVoiceAndKeepsThem() throws Exception {
		login("chat1");
		LiaoTianAct act = chat("1");
		assertEquals("机会", ((TextView) act.findViewById(R.id.liaotian_frag_title_tv)).getText().toString());
		send(act, "请问还招人吗？");
		sendEmoticon(act);
		sendPhoto(act);

		// Registers an album image in MediaStore and writes a real 800x600 JPEG at the path its
		// DATA column reports, so the picked URI resolves to a readable file.
		ContentValues image = new ContentValues();
		image.put(MediaStore.Images.Media.DISPLAY_NAME, "album.jpg");
		image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri uri = act.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		File picture;
		try (Cursor c = act.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			c.moveToFirst();
			picture = new File(c.getString(0));
		}
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		pick(act, 1, new Intent().setData(uri));

		sendVoice(act, () -> LiaoTianAct.recoderFileName);
		play(act);

		List<String> kept = new ArrayList<String>();
		for (MessageEntity m : new MessageSqliteManagerUtil(act).findAllWithAcidWithIndex("1", "0")) {
			kept.add(m.getcType() + ":" + m.getContent());
		}
		// containsAll ignores order and extra rows. The "photo:" and "sound:" entries require
		// those types to be stored with empty content.
		assertTrue(kept.containsAll(Arrays.asList("text:请问还招人吗？", "text:[f000]", "photo:", "sound:")));

		act.findViewById(R.id.liaotian_title_baoming_btn).performClick();
		until("the sign-up", () -> "报名成功".equals(toast()));
	}

	/**
	 * Sixteen messages are sent, but a reopened chat shows only the newest 15, and a pull brings
	 * in the first message. The table's page at index 0 likewise holds 15 rows.
	 */
	@Test
	public void groupChatPagesOlderMessagesAndShowsTheCacheOffline() {
		login("chat2");
		LiaoTianAct first = chat("4");
		for (int i = 1; i <= 16; i++) {
			send(first, "第" + i + "条");
		}
		LiaoTianAct again = chat("4");
		until("the newest page", () -> said(again).size() == 15 && said(again).contains("第16条"));
		assertFalse(said(again).contains("第1条"));
		// Fails if a row view of the first activity was moved into another list, which would
		// happen if row views were shared between the two chat activities.
		for (View row : rows(list(first))) {
			assertSame(list(first), row.getParent());
		}
		pull(list(again));
		until("the older page", () -> said(again).size() == 16 && said(again).get(0).equals("第1条"));
		assertEquals(15, new MessageSqliteManagerUtil(again).findAllWithAcidWithIndex("4", "0").size());

		LiaoTianAct one = chat("3");
		send(one, "只有一条");

		// Offline, both chats must come from the cache: the get_hd_act_list count is taken here
		// and must be unchanged at the end.
		network(false);
		int asked = FeedTest.calls("get_hd_act_list");
		LiaoTianAct offline = chat("4");
		// get(14) is the last of the 15 bubbles, which is the newest message, 第16条.
		until("the cached page", () -> said(offline).size() == 15 && said(offline).get(14).equals("第16条"));
		for (View row : rows(list(offline))) {
			assertSame(list(offline), row.getParent());
		}
		pull(list(offline));
		until("the cached older page", () -> said(offline).size() == 16 && said(offline).get(0).equals("第1条"));
		LiaoTianAct single = chat("3");
		until("the single cached message", () -> said(single).equals(Arrays.asList("只有一条")));
		assertEquals(asked, FeedTest.calls("get_hd_act_list"));
	}

	@Test
	public void needsChatSendsTheSameKindsAndShowsTheAgencyReply() throws Exception {
		// me[0] from the login result identifies this user to StubServer.replyNeed.
		String[] me = login("need1");
		MyNeedAct act = open(new Intent(RuntimeEnvironment.getApplication(), MyNeedAct.class));
		assertEquals("我的需求", ((TextView) act.findViewById(R.id.liaotian_frag_title_tv)).getText().toString());
		send(act, "想约一组平面拍摄");
		sendEmoticon(act);
		sendPhoto(act);
		sendVoice(act, () -> MyNeedAct.recoderFileName);
		play(act);

		StubServer.replyNeed(me[0], "好的，经纪人稍后联系你");
		// Clicks the footer to fetch new messages. The reply must be the last rendered row, on the
		// left, named 星路经纪人, and stored first in the needs page at index 0.
		more(list(act));
		until("the agency's reply", () -> said(act).contains("好的，经纪人稍后联系你"));
		View reply = rows(list(act)).get(rows(list(act)).size() - 1);
		assertEquals("好的，经纪人稍后联系你", ((TextView) reply.findViewById(R.id.liaotian_item_message_left_content)).getText().toString());
		assertEquals("星路经纪人", ((TextView) reply.findViewById(R.id.liaotian_item_left_name)).getText().toString());
		assertEquals("好的，经纪人稍后联系你", new MessageNeedSqlUtil(act).findneedWithIndex(null, "0").get(0).getContent());
	}

	/**
	 * Indexes are saved as the strings 8 to 11. A text sort would give 9, 8, 11, 10, so the
	 * expected 11, 10, 9, 8 proves a numeric sort, newest first. Index "0" asks for the newest
	 * page; any other index returns only rows below it, so "10" gives 9 and 8. The needs table
	 * gives three rows at "0" and then 8 from "9".
	 */
	@Test
	public void storedPagesOrderTheIndexAsANumber() {
		MessageSqliteManagerUtil messages = new MessageSqliteManagerUtil(RuntimeEnvironment.getApplication());
		MessageNeedSqlUtil needs = new MessageNeedSqlUtil(RuntimeEnvironment.getApplication());
		for (int i = 8; i <= 11; i++) {
			MessageEntity m = new MessageEntity();
			m.setMsgId(String.valueOf(i));
			m.setIndex(String.valueOf(i));
			m.setAcid("5");
			messages.save(m);
			needs.save(m);
		}
		assertEquals(Arrays.asList("11", "10", "9", "8"), indexes(messages.findAllWithAcidWithIndex("5", "0")));
		assertEquals(Arrays.asList("9", "8"), indexes(messages.findAllWithAcidWithIndex("5", "10")));
		assertEquals(Arrays.asList("11", "10", "9"), indexes(needs.findneedWithIndex(null, "0")));
		assertEquals(Arrays.asList("8"), indexes(needs.findneedWithIndex(null, "9")));
	}

	private static List<String> indexes(List<MessageEntity> page) {
		List<String> l = new ArrayList<String>();
		for (MessageEntity m : page) {
			l.add(m.getIndex());
		}
		return l;
	}

	/**
	 * The msgId is built from suid, cType and length, so each message is distinct. Content and
	 * voice are always set, so only the side, type and length vary.
	 */
	private static MessageEntity message(String suid, String cType, String length) {
		MessageEntity m = new MessageEntity();
		m.setMsgId(suid + cType + length);
		m.setSuid(suid);
		m.setcType(cType);
		m.setContent("你好");
		m.setVoice("f1");
		m.setLength(length);
		return m;
	}

	/**
	 * A suid equal to MyMsg's id puts the message on the right, and any other suid puts it on the
	 * left. Reusing the row for a text message must drop the voice click listener and reset
	 * maxWidth to Integer.MAX_VALUE. FinalLiaotianAdapter must still build a row for the
	 * fractional length 2.5.
	 */
	@Test
	public void voiceBubblesPlayOnBothSidesAndOddMessagesStillGiveARow() {
		String me = login("chat3")[0];
		MyMsg.getInstance().setId(me);
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		CopyOfLiaotianAdapter adapter = new CopyOfLiaotianAdapter(act, Arrays.asList(message(me, "sound", "3"), message(me, "text", ""), message("1001", "sound", "3")));
		View row = adapter.getView(0, null, null);
		TextView right = row.findViewById(R.id.liaotian_item_message_right_content);
		assertTrue(right.hasOnClickListeners());
		adapter.getView(1, row, null);
		assertFalse(right.hasOnClickListeners());
		assertEquals(Integer.MAX_VALUE, right.getMaxWidth());
		assertTrue(adapter.getView(2, null, null).findViewById(R.id.liaotian_item_message_left_content).hasOnClickListeners());
		assertNotNull(new FinalLiaotianAdapter(act, Arrays.asList(message(me, "sound", "2.5"))).getView(0, null, null));
	}

	/**
	 * Reads the private reUtil field and its mRecorder by reflection. ACTION_DOWN must create the
	 * recorder; ACTION_CANCEL must set it back to null and restore the button text 开始录音.
	 */
	@Test
	public void recordingStopsWhenTheGestureIsCancelled() throws Exception {
		login("chat4");
		LuYinPopuwindow popup = new LuYinPopuwindow(Robolectric.buildActivity(Activity.class).setup().get());
		Button button = popup.getContentView().findViewById(R.id.luyin_do_btn);
		Field util = LuYinPopuwindow.class.getDeclaredField("reUtil");
		Field recorder = RecoderUtil.class.getDeclaredField("mRecorder");
		util.setAccessible(true);
		recorder.setAccessible(true);
		touch(button, MotionEvent.ACTION_DOWN);
		assertNotNull(recorder.get(util.get(popup)));
		touch(button, MotionEvent.ACTION_CANCEL);
		assertNull(recorder.get(util.get(popup)));
		assertEquals("开始录音", button.getText().toString());
	}
}
