/*
 * Robolectric tests that drive the album screens against the stub server. One adds photos to the
 * user's own album through camera-plus-crop and through gallery pick, then deletes one by long
 * press. Another checks that another user's album allows neither adding nor deleting. A third
 * swipes through the full-size viewer and files reports. Progress is observed through the static
 * MyXiangceAct.photos list and the calls and reports recorded by StubServer. Helpers open another
 * user's album, build a 320-pixel test bitmap and a file-backed pick result, and synthesise
 * long-press and swipe gestures.
 */
package com.alnemex.newstarway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnemex.newstarway.activity.GalleryPhotosAct;
import com.alnemex.newstarway.activity.MyXiangceAct;
import com.alnemex.newstarway.activity.ZhuyeAct;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.starwayDK.R;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AlbumTest extends AppTest {

	/**
	 * Opens the home screen for MessagesTest.star(), taps its photo entry, opens whatever activity
	 * that starts, and returns once the album's static list holds two entries.
	 */
	static Activity starAlbum() {
		Bundle b = new Bundle();
		b.putSerializable("user", MessagesTest.star());
		Activity home = open(new Intent(RuntimeEnvironment.getApplication(), ZhuyeAct.class).putExtras(b));
		home.findViewById(R.id.zhuyeact_zhaopian_layout).performClick();
		Activity album = open(waitForNext(home));
		waitFor("the album", () -> MyXiangceAct.photos.size() == 2);
		return album;
	}

	static Bitmap photo() {
		return Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
	}

	/**
	 * The bitmap is written losslessly to a temp file, and only the file URI goes into the result
	 * intent, in the shape of a gallery pick result.
	 */
	static Intent picked(Bitmap photo) throws IOException {
		File f = File.createTempFile("picked", ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return new Intent().setData(Uri.fromFile(f));
	}

	static void longPress(View v) {
		long t = SystemClock.uptimeMillis();
		// getLeft and getTop are in the parent's coordinates, so the events go to the grid at the
		// cell's centre rather than to the cell itself.
		float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
		View grid = (View) v.getParent();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idles past the tap timeout plus the long-press timeout plus 100 ms, so the grid's
		// pending long-press check runs before the UP event arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	static void swipe(View v) {
		long t = SystemClock.uptimeMillis();
		// i = 0 is DOWN, 1 to 3 are MOVE and 4 is UP; x goes 280, 220, 160, 100, 40 at y 200, 10
		// ms apart, a 240-pixel drag to the left.
		for (int i = 0; i <= 4; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 280 - i * 60, 200, 0));
		}
		// 300 steps of 10 ms advance the clock by 3 s, running one main-looper task per step so
		// the gallery's fling plays out frame by frame.
		for (int i = 0; i < 300; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	@Test
	public void ownAlbumAddsByCameraAndAlbumThenDeletesAfterTheDialog() throws IOException {
		MessagesTest.login("相册甲");
		// The camera choice starts the camera only when storage reports as mounted; otherwise it
		// only toasts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MessagesTest.Media.class, "media");
		Activity album = MessagesTest.fromMore(R.id.gengduofrag_xiangce);
		assertEquals("我的相册", ((TextView) album.findViewById(R.id.myxiangceact_titletv)).getText().toString());
		GridView grid = album.findViewById(R.id.myxiangce_gridview);
		// The user's own empty album shows just the add cell.
		waitFor("the add cell", () -> grid.getChildCount() == 1);

		grid.getChildAt(0).findViewById(R.id.xiangce_item).performClick();
		// Item 0 is the camera entry in the chooser.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = waitForNext(album);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Null data, as a camera writing to EXTRA_OUTPUT returns; the app must still move on to
		// start a crop activity.
		shadowOf(album).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = waitForNext(album);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The cropped image comes back as the "data" extra, matching the return-data request.
		shadowOf(album).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo()));
		waitFor("the first photo", () -> MyXiangceAct.photos.size() == 1);
		assertEquals("发布照片成功", ShadowToast.getTextOfLatestToast());

		grid.getChildAt(0).findViewById(R.id.xiangce_item).performClick();
		// Item 1 is the gallery entry, expected to start a GET_CONTENT picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = waitForNext(album);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(album).receiveResult(pick, Activity.RESULT_OK, picked(photo()));
		// Three cells means the add cell plus both photos.
		waitFor("the second photo", () -> MyXiangceAct.photos.size() == 2 && grid.getChildCount() == 3);
		// A lower bound, because StubServer.calls is not cleared anywhere in these tests.
		assertTrue(Collections.frequency(StubServer.calls, "photo_add") >= 2);

		// Baselines taken before the long press: the id at the head of the list and the current
		// delete count.
		String newest = MyXiangceAct.photos.get(0).getId();
		int dels = Collections.frequency(StubServer.calls, "photo_del");
		// Child 1 is the first photo cell after the add cell; the assertions below expect the
		// photo at the head of the list to be the one removed.
		longPress(grid.getChildAt(1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除本张图片吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the photo deleted", () -> MyXiangceAct.photos.size() == 1);
		assertFalse(newest.equals(MyXiangceAct.photos.get(0).getId()));
		assertEquals(dels + 1, Collections.frequency(StubServer.calls, "photo_del"));
		// Deleting must not start any activity.
		assertNull(shadowOf(album).getNextStartedActivity());
	}

	@Test
	public void anotherUsersAlbumHasNoAddCellAndRefusesTheDelete() {
		MessagesTest.login("相册乙");
		Activity album = starAlbum();
		assertEquals("林小雨的相册", ((TextView) album.findViewById(R.id.myxiangceact_titletv)).getText().toString());
		GridView grid = album.findViewById(R.id.myxiangce_gridview);
		waitFor("the cells", () -> grid.getChildCount() == 3);
		// Without a click listener on the first cell, tapping it cannot open the chooser.
		assertFalse(grid.getChildAt(0).findViewById(R.id.xiangce_item).hasOnClickListeners());
		assertNull(grid.getOnItemLongClickListener());
		// Cleared so that a dialog left over from an earlier test cannot make the null check below
		// fail.
		ShadowAlertDialog.reset();
		int dels = Collections.frequency(StubServer.calls, "photo_del");
		longPress(grid.getChildAt(0));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(dels, Collections.frequency(StubServer.calls, "photo_del"));
		assertEquals(2, MyXiangceAct.photos.size());
	}

	@Test
	public void viewerSwipesFullSizePhotosAndReportsOne() {
		MessagesTest.login("相册丙");
		Activity album = starAlbum();
		GridView grid = album.findViewById(R.id.myxiangce_gridview);
		// Position 0 is expected to open GalleryPhotosAct.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent next = waitForNext(album);
		assertEquals(GalleryPhotosAct.class.getName(), next.getComponent().getClassName());
		Activity viewer = open(next);
		Gallery gallery = viewer.findViewById(R.id.galleryact_gallery);
		TextView title = viewer.findViewById(R.id.galleryact_title_tv);
		waitFor("the first photo", () -> "[1/2]".equals(title.getText().toString())
				&& ((ImageView) gallery.getSelectedView()).getDrawable() != null);
		// An intrinsic width of 320 is what the test takes as the photo shown at full size.
		assertEquals(320, ((ImageView) gallery.getSelectedView()).getDrawable().getIntrinsicWidth());
		swipe(gallery);
		waitFor("the second photo", () -> "[2/2]".equals(title.getText().toString()));

		String key = MyMsg.getInstance().getKey();
		// The substitute key should make the server refuse the report. The real key is restored
		// afterwards because MyMsg is a singleton shared with the steps and tests that follow.
		MyMsg.getInstance().setKey("expired");
		viewer.findViewById(R.id.galleryact_jubaobtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the refused report", () -> "举报失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		MyMsg.getInstance().setKey(key);

		viewer.findViewById(R.id.galleryact_jubaobtn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView().findViewById(R.id.jubaoyuanyin)).setText("盗用照片");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the report", () -> "举报成功，等待结果\t".equals(ShadowToast.getTextOfLatestToast()));
		String report = StubServer.reports.toString();
		// The report must carry uid 1001, the typed reason, and the id of photos.get(1), the photo
		// showing after the swipe to [2/2]; the report text is used as the failure message.
		assertTrue(report, report.contains("\"uid\":\"1001\"") && report.contains("盗用照片")
				&& report.contains("\"fid\":\"" + MyXiangceAct.photos.get(1).getId() + "\""));
	}
}
