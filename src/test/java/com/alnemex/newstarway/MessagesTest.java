/*
 * Robolectric tests of private messaging against a stub server: the conversation list, a chat
 * thread with every message kind, and the full-size picture screen. login also sets DeviceInfo
 * from the display metrics before any screen is built. Helpers read list rows straight from the
 * adapters inside the HeaderViewListAdapter, turning chat items into strings: the content for text
 * messages, otherwise the type. The Media provider stands in for the media store when an album
 * picture is picked, reading its file path from a static field that the test sets first.
 */
package com.alnemex.newstarway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnemex.newstarway.activity.DangAnAct;
import com.alnemex.newstarway.activity.MainAct;
import com.alnemex.newstarway.activity.MyTalkAct;
import com.alnemex.newstarway.activity.ShowOnePicAct;
import com.alnemex.newstarway.activity.SixinListAct;
import com.alnemex.newstarway.constants.Constants;
import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.entity.MessageEntity;
import com.alnemex.newstarway.entity.User;
import com.alnemex.newstarway.sql.MessageSqlite;
import com.alnemex.newstarway.utils.DynamicYuyinUtil;
import com.alnemex.newstarway.utils.UserUtil;
import com.alnemex.starwayDK.R;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MessagesTest extends AppTest {

	static String[] login(String name) {
		Context app = RuntimeEnvironment.getApplication();
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		DeviceInfo.setDeviceInfo(app, dm.widthPixels, dm.heightPixels);
		String[] a = StubServer.addUser(name, "123456", "normal");
		UserUtil.setIsLoginTrue(app, a[2], a[0], "", "normal", name);
		return a;
	}

	/**
	 * Opens the main screen, switches to the more tab and clicks the given entry. It returns the
	 * screen started by that click, opened through open.
	 */
	static Activity fromMore(int entry) {
		Activity main = Robolectric.buildActivity(MainAct.class).setup().get();
		main.findViewById(R.id.main_gengduo_layout).performClick();
		main.findViewById(entry).performClick();
		return open(waitForNext(main));
	}

	/**
	 * Dispatches a single touch at x=10 with the given action and y. Down and event time share one
	 * timestamp.
	 */
	static void touch(View v, int action, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
	}

	/**
	 * The list's adapter wraps the real one together with its header and footer. Unwrapping gives
	 * only data rows, so counts and indexes match the stored items.
	 */
	static ListAdapter rows(Activity a, int list) {
		return ((HeaderViewListAdapter) ((ListView) a.findViewById(list)).getAdapter()).getWrappedAdapter();
	}

	/**
	 * Renders each row with a null convertView and reads its name text, giving what the user would
	 * see in list order.
	 */
	static List<String> names(Activity a) {
		ListView l = a.findViewById(R.id.sixinlist_xlistview);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rows(a, R.id.sixinlist_xlistview).getCount(); i++) {
			View row = rows(a, R.id.sixinlist_xlistview).getView(i, null, l);
			out.add(((TextView) row.findViewById(R.id.sixinlistitem_name_tv)).getText().toString());
		}
		return out;
	}

	static List<String> contents(Activity a) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rows(a, R.id.liaotian_frag_xlistview).getCount(); i++) {
			MessageEntity m = (MessageEntity) rows(a, R.id.liaotian_frag_xlistview).getItem(i);
			out.add(m.getcType().equals("text") ? m.getContent() : m.getcType());
		}
		return out;
	}

	/**
	 * Uses the last matching item, so after two photos the newer one is rendered.
	 */
	static View row(Activity a, String content) {
		ListAdapter r = rows(a, R.id.liaotian_frag_xlistview);
		ViewGroup l = a.findViewById(R.id.liaotian_frag_xlistview);
		return r.getView(contents(a).lastIndexOf(content), null, l);
	}

	/**
	 * A drag from y=100 to y=500 followed by a release, the pull gesture that refreshes the list.
	 */
	static void pull(View list) {
		touch(list, MotionEvent.ACTION_DOWN, 100);
		touch(list, MotionEvent.ACTION_MOVE, 500);
		touch(list, MotionEvent.ACTION_UP, 500);
	}

	static void footer(Activity a, int list) {
		ListView l = a.findViewById(list);
		// The last item of the outer adapter is the footer; clicking it loads the next page or
		// newer messages.
		l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l).performClick();
	}

	/**
	 * User 1001 matches the partner id passed to StubServer.replyChat in the chat test, so replies
	 * land in this thread.
	 */
	static User star() {
		User u = new User();
		u.setId("1001");
		u.setName("林小雨");
		u.setHeader("h1001");
		return u;
	}

	static MyTalkAct chat(User with) {
		Bundle b = new Bundle();
		b.putSerializable("user", with);
		return (MyTalkAct) open(new Intent(RuntimeEnvironment.getApplication(), MyTalkAct.class).putExtras(b));
	}

	/**
	 * Clicks the button, picks a dialog item (0 camera, 1 album), then hands RESULT_OK with the
	 * given data back for the activity that was started.
	 */
	static void pickPhoto(Activity a, View button, int choice, Intent result) {
		button.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		shadowOf(a).receiveResult(waitForNext(a), Activity.RESULT_OK, result);
	}

	public static class Media extends ContentProvider {
		static String path;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Returns one row holding the static path, whatever column is asked for, so a lookup of
		 * any image Uri resolves to that file.
		 */
		public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[] { path });
			return c;
		}

		/**
		 * Answers a call with a file Uri built from arg.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void conversationsListLatestPerPartnerRefreshMoreAndOpenProfile() {
		String me = login("私信甲")[0];
		List<String> ids = new ArrayList<String>();
		// Sixteen partners each send one message; 友16 writes last.
		for (int i = 1; i <= 16; i++) {
			ids.add(StubServer.addUser("友" + i, "1", "normal")[0]);
			StubServer.replyChat(ids.get(i - 1), me, "在吗" + i);
		}
		// The first load gets the maintenance message, which shows as a toast; after it is
		// cleared, clicking the footer loads again.
		StubServer.maintenance = "系统维护中";
		Activity list = fromMore(R.id.gengduo_frag_sixin_list);
		assertTrue(list instanceof SixinListAct);
		waitFor("the server's message", () -> "系统维护中".equals(ShadowToast.getTextOfLatestToast()));
		StubServer.maintenance = null;
		footer(list, R.id.sixinlist_xlistview);
		// Pages hold 15 conversations, newest first: the first page starts at 友16 and the second
		// adds only 友1.
		waitFor("the first page", () -> names(list).size() == 15);
		assertEquals("友16", names(list).get(0));
		footer(list, R.id.sixinlist_xlistview);
		waitFor("the next page", () -> names(list).size() == 16);
		assertEquals("友1", names(list).get(15));
		ids.add(StubServer.addUser("友17", "1", "normal")[0]);
		StubServer.replyChat(ids.get(16), me, "新朋友");
		// A new partner writes and 友16 writes again. After the refresh, 友16 must appear once,
		// since the list keeps only the latest message per partner.
		StubServer.replyChat(ids.get(15), me, "又来了");
		pull(list.findViewById(R.id.sixinlist_xlistview));
		waitFor("the refreshed list", () -> names(list).contains("友17"));
		assertEquals(1, Collections.frequency(names(list), "友16"));

		ListView l = list.findViewById(R.id.sixinlist_xlistview);
		// Positions passed to performItemClick count header views as well. Position 1 must open
		// the profile of 友16 and position 17 that of 友17.
		l.performItemClick(null, 1, 0);
		Intent profile = waitForNext(list);
		assertEquals(DangAnAct.class.getName(), profile.getComponent().getClassName());
		assertEquals(ids.get(15), ((User) profile.getExtras().get("user")).getId());
		l.performItemClick(null, 17, 0);
		assertEquals(ids.get(16), ((User) waitForNext(list).getExtras().get("user")).getId());
	}

	@Test
	public void privateChatSendsEveryKindKeepsItInSqliteAndShowsReplies() throws IOException {
		String me = login("私信乙")[0];
		Context app = RuntimeEnvironment.getApplication();
		StubServer.replyChat("1001", me, "你好呀");
		MyTalkAct talk = chat(star());
		assertEquals("林小雨", ((TextView) talk.findViewById(R.id.liaotian_frag_title_tv)).getText().toString());
		// The thread's first load must show the reply sent before the chat opened.
		waitFor("the thread", () -> contents(talk).contains("你好呀"));

		((TextView) talk.findViewById(R.id.liaotian_frag_content_edit)).setText("晚上好");
		talk.findViewById(R.id.liaotian_frag_sendtxt_btn).performClick();
		waitFor("the text sent", () -> contents(talk).contains("晚上好"));

		talk.findViewById(R.id.liaotian_frag_chat_iv).performClick();
		ViewGroup pager = talk.findViewById(R.id.fabuact_chat_viewpager_f);
		waitFor("the emoticons", () -> pager.getChildCount() > 0);
		((GridView) pager.getChildAt(0)).performItemClick(null, 0, 0);
		talk.findViewById(R.id.liaotian_frag_sendtxt_btn).performClick();
		waitFor("the emoticon sent", () -> contents(talk).contains("[f000]"));
		TextView bubble = row(talk, "[f000]").findViewById(R.id.liaotian_item_message_right_content);
		assertEquals(1, ((Spanned) bubble.getText()).getSpans(0, 6, ImageSpan.class).length);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		View add = talk.findViewById(R.id.liaotian_frag_addsomething);
		// Camera route: a 64×48 bitmap comes back in "data".
		pickPhoto(talk, add, 0, new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
		waitFor("the photo sent", () -> contents(talk).contains("photo"));
		// Album route: an 800×600 PNG is written to external storage, and the Media provider
		// resolves the picked Uri to it.
		File picked = new File(Environment.getExternalStorageDirectory(), "picked.png");
		try (FileOutputStream o = new FileOutputStream(picked)) {
			Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		Media.path = picked.getPath();
		Robolectric.setupContentProvider(Media.class, "media");
		Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
		pickPhoto(talk, add, 1, new Intent().setData(image));
		waitFor("the album photo sent", () -> contents(talk).lastIndexOf("photo") > contents(talk).indexOf("photo"));
		row(talk, "photo").findViewById(R.id.liaotian_item_message_right_img).performClick();
		Intent big = waitForNext(talk);
		assertEquals(ShowOnePicAct.class.getName(), big.getComponent().getClassName());
		MessageEntity photo = (MessageEntity) rows(talk, R.id.liaotian_frag_xlistview).getItem(contents(talk).lastIndexOf("photo"));
		assertEquals(photo.getPhoto(), big.getStringExtra("fid"));
		// The bigger screen gets the photo's fid, and the stub server confirms the uploaded
		// picture's size matches what was sent.
		assertTrue(StubServer.sizeAsSent(photo.getPhoto()));

		talk.findViewById(R.id.liaotian_frag_sendtxt_yuyin_btn).performClick();
		View hold = talk.findViewById(R.id.liaotian_frag_sendyuyin_btn);
		assertEquals(View.VISIBLE, hold.getVisibility());
		// A cancelled press must close the recording popup without sending anything.
		touch(hold, MotionEvent.ACTION_DOWN, 300);
		touch(hold, MotionEvent.ACTION_CANCEL, 300);
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		touch(hold, MotionEvent.ACTION_DOWN, 300);
		// Writes an AMR header into the recorder's file. Holding for more than 1.3 seconds before
		// release lets the note be kept, with a length of at least 1.
		try (FileOutputStream o = new FileOutputStream(Constants.RECODER_DIR_HEAD + MyTalkAct.recoderFileName)) {
			o.write("#!AMR\n".getBytes());
		}
		long end = System.currentTimeMillis() + 1300;
		waitFor("a recording of over a second", () -> System.currentTimeMillis() > end);
		touch(hold, MotionEvent.ACTION_UP, 300);
		waitFor("the voice note sent", () -> contents(talk).contains("sound"));
		MessageEntity voice = (MessageEntity) rows(talk, R.id.liaotian_frag_xlistview).getItem(contents(talk).indexOf("sound"));
		assertTrue(Integer.parseInt(voice.getLength()) >= 1);
		String clip = new File(Constants.FILECACHE_DIR + "/" + voice.getVoice()).getAbsolutePath();
		// The media player shadow is given a 2000 ms clip for the cached voice file, so a tap
		// starts playback that isPlaying can see.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(2000, 0));
		row(talk, "sound").findViewById(R.id.liaotian_item_message_right_content).performClick();
		waitFor("the voice note playing", () -> DynamicYuyinUtil.mp != null && DynamicYuyinUtil.mp.isPlaying());
		DynamicYuyinUtil.stopVoice();

		StubServer.replyChat("1001", me, "明天见");
		footer(talk, R.id.liaotian_frag_xlistview);
		waitFor("the reply", () -> contents(talk).contains("明天见"));
		List<String> stored = new ArrayList<String>();
		SQLiteDatabase db = MessageSqlite.getInstace(app).getReadableDatabase();
		try (Cursor c = db.rawQuery("select cType, content from messages where acid = ?", new String[] { "1001" })) {
			while (c.moveToNext()) {
				stored.add(c.getString(0).equals("text") ? c.getString(1) : c.getString(0));
			}
		}
		assertTrue(stored + " vs " + contents(talk), stored.containsAll(contents(talk)));
		// Seven messages are stored for partner 1001: the first reply, the text, the emoticon, two
		// photos, the voice note and the second reply.
		assertEquals(7, stored.size());

		Activity list = open(new Intent(app, SixinListAct.class));
		waitFor("the conversation", () -> names(list).contains("林小雨"));

		// With no active network, the thread must be built only from SQLite: the same items, and
		// no further get_hd_chat_list2 call.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		int reads = Collections.frequency(StubServer.calls, "get_hd_chat_list2");
		MyTalkAct offline = chat(star());
		assertEquals(contents(talk), contents(offline));
		waitFor("the stored thread shown", () -> texts(offline).contains("你好呀"));
		assertEquals(reads, Collections.frequency(StubServer.calls, "get_hd_chat_list2"));
	}

	@Test
	public void onePictureShowsThatFileFullSize() {
		login("私信丙");
		Activity pic = open(new Intent(RuntimeEnvironment.getApplication(), ShowOnePicAct.class).putExtra("fid", "a1001"));
		ImageView img = pic.findViewById(R.id.showbigonepic_img);
		// The picture for fid a1001 is expected at its full 320×480 size, not scaled down.
		waitFor("the picture", () -> img.getDrawable() instanceof BitmapDrawable);
		Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
		assertEquals(320, b.getWidth());
		assertEquals(480, b.getHeight());
		// Any touch on the picture closes the screen.
		touch(img, MotionEvent.ACTION_DOWN, 10);
		assertTrue(pic.isFinishing());
	}
}
