/*
 * Drives the own-profile form TianXieAct and the profile views under Robolectric, checking results
 * both in the local SQLite store through UserSqliteDBmanagerUtil and in calls recorded by
 * StubServer. Each test logs in through MainTest.login and then opens the form with form(). form()
 * waits until the name field shows the logged-in name, so the asynchronous profile load has filled
 * the fields before the test edits them. The set and get helpers write and read fields by view id.
 * Reopening the form after a save checks that the edits round-trip through the server.
 */
package com.alnemex.newstarway;

import static com.alnemex.newstarway.MainTest.app;
import static com.alnemex.newstarway.MainTest.text;
import static com.alnemex.newstarway.MainTest.width;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnemex.newstarway.activity.DangAnAct;
import com.alnemex.newstarway.activity.MainAct;
import com.alnemex.newstarway.activity.StarDanganAct;
import com.alnemex.newstarway.activity.TianXieAct;
import com.alnemex.newstarway.activity.ZhuyeAct;
import com.alnemex.newstarway.entity.User;
import com.alnemex.newstarway.sql.UserSqliteDBmanagerUtil;
import com.alnemex.starwayDK.R;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ProfileTest extends AppTest {

	/**
	 * Clicks gengduofrag_dangan inside MainTest.gengduo on a fresh MainAct and builds the activity
	 * that click queued. The name argument must be the name the load is expected to show, because
	 * the wait on it is how the caller knows the fields are populated.
	 */
	static TianXieAct form(String name) {
		MainAct m = MainTest.main().get();
		MainTest.gengduo(m).findViewById(R.id.gengduofrag_dangan).performClick();
		// getNextStartedActivity consumes the queued intent, so building from it gives the form
		// the same extras the app sent.
		TianXieAct t = Robolectric.buildActivity(TianXieAct.class, shadowOf(m).getNextStartedActivity()).setup().get();
		waitFor("the profile", () -> text(t.findViewById(android.R.id.content), R.id.tianxieact_name_edit).equals(name));
		return t;
	}

	/**
	 * Casts to EditText, so an id of a plain TextView throws ClassCastException rather than being
	 * set.
	 */
	static void set(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	/**
	 * Looks the id up from the activity's content root through MainTest.text, the same way form()
	 * reads the name.
	 */
	static String get(Activity a, int id) {
		return text(a.findViewById(android.R.id.content), id);
	}

	@Test
	public void ownProfileFormLoadsTakesAPhotoEditsAndSaves() throws IOException {
		// a[0] is the user id used for database lookups and a[3] is the name the form shows, as
		// form() and findById use them below.
		String[] a = MainTest.login("资料", "");
		UserSqliteDBmanagerUtil dao = new UserSqliteDBmanagerUtil(app());
		TianXieAct t = form(a[3]);
		// Opening the form has already written the logged-in profile into the local database.
		assertEquals(a[3], dao.findById(a[0]).getName());

		t.findViewById(R.id.tianxie_pager1_iv3).performClick();
		// Item 1 of the picture-source dialog leads to an activity started for a result, whose
		// request code is checked next.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult pick = shadowOf(t).getNextStartedActivityForResult();
		assertEquals(3021, pick.requestCode);
		// The 300-pixel photo from MainTest.photo lets the later width check confirm that this
		// exact picture is displayed in slot 3.
		shadowOf(t).receiveResult(pick.intent, Activity.RESULT_OK, MainTest.photo(300));
		waitFor("photo 3 stored", () -> dao.findById(a[0]).getPhoto3() != null);
		assertTrue(StubServer.sizeAsSent(dao.findById(a[0]).getPhoto3()));
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		waitFor("photo 3 shown", () -> width((ImageView) t.findViewById(R.id.tianxie_pager1_iv3)) == 300);
		t.findViewById(R.id.tianxie_pager1_iv4).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Slot 4 is fed result data built by AlbumTest.picked instead, so the other form of
		// picked-picture result also reaches storage.
		shadowOf(t).receiveResult(shadowOf(t).getNextStartedActivityForResult().intent, Activity.RESULT_OK, AlbumTest.picked(AlbumTest.photo()));
		waitFor("photo 4 stored", () -> dao.findById(a[0]).getPhoto4() != null);

		// The nanoTime suffix makes the name unique, so the later form(name) wait can only be
		// satisfied by the saved value.
		String name = "新名" + System.nanoTime();
		set(t, R.id.tianxieact_name_edit, name);
		t.findViewById(R.id.tianxieact_sex_man_layout).performClick();
		t.findViewById(R.id.tianxieact_shengri_textview).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so month 4 is May, and the form shows it unpadded as
		// "1995-5-20".
		date.updateDate(1995, 4, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the callbacks the dialog button posted, so the date text view is updated before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1995-5-20", get(t, R.id.tianxieact_shengri_textview));
		t.findViewById(R.id.tianxieact_jiguan_textview).performClick();
		ListView regions = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.tianxieact_jiguanpop_list);
		// Position 1 selects the second entry of the region popup list, which the next line
		// expects to read 上海.
		regions.performItemClick(null, 1, 1);
		assertEquals("上海", get(t, R.id.tianxieact_jiguan_textview));
		set(t, R.id.tianxieact_shengao_edit, "170");
		set(t, R.id.tianxieact_tizhong_edit, "50");
		set(t, R.id.tianxieact_sanwei_edit, "85-60-88");
		set(t, R.id.tianxieact_xiongwei_edit, "85");
		set(t, R.id.tianxieact_yaowei_edit, "60");
		set(t, R.id.tianxieact_tunwei_edit, "88");
		// Toggles the coser and geshou tags; the reopened form checks the tag colours to confirm
		// the selection was saved.
		t.findViewById(R.id.tianxieact_text_coser_layout).performClick();
		t.findViewById(R.id.tianxieact_text_geshou_layout).performClick();
		t.findViewById(R.id.tianxie_complete_btn).performClick();
		waitFor("the form to close", t::isFinishing);
		User u = dao.findById(a[0]);
		// One joined comparison reports every field at once on failure; the man layout gives sex
		// 1, and the birthday is stored split as year 1995 and "5-20".
		assertEquals(name + "|1|170|50|1995|5-20|上海", u.getName() + "|" + u.getSex() + "|" + u.getHeight() + "|" + u.getWeight() + "|"
				+ u.getBirthyear() + "|" + u.getBirhday() + "|" + u.getCity());
		// photo3 set before editing must survive the form save.
		assertTrue(u.getPhoto3().startsWith("f"));

		// Reopening waits for the new name, so the following checks read the saved profile and not
		// the one from before the edit.
		TianXieAct again = form(name);
		waitFor("the saved measurements", () -> get(again, R.id.tianxieact_xiongwei_edit).equals("85"));
		assertEquals("上海", get(again, R.id.tianxieact_jiguan_textview));
		assertEquals("85-60-88", get(again, R.id.tianxieact_sanwei_edit));
		// A selected tag is drawn in white and an unselected one in black: geshou was clicked,
		// mote was not.
		assertEquals(Color.WHITE, ((TextView) again.findViewById(R.id.tianxieact_text_geshou)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) again.findViewById(R.id.tianxieact_text_mote)).getCurrentTextColor());
		waitFor("photo 3 from the stored profile", () -> width((ImageView) again.findViewById(R.id.tianxie_pager1_iv3)) == 300);
	}

	@Test
	public void emptyNameShowsMessageAndSendsNothing() {
		String[] a = MainTest.login("空名", "");
		TianXieAct t = form(a[3]);
		set(t, R.id.tianxieact_name_edit, "");
		// Clearing the recorded calls first means the check below sees only what this click sent.
		StubServer.calls.clear();
		t.findViewById(R.id.tianxie_complete_btn).performClick();
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		// Idling lets any request the click might post get recorded before asserting that
		// user_b_edit02 was not called.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(StubServer.calls.contains("user_b_edit02"));
		assertFalse(t.isFinishing());
	}

	@Test
	public void profileViewShowsStoredOwnProfileAndPassedStarProfile() {
		String[] a = MainTest.login("档案", "");
		// Seeds the local store with height 171 and a photo1 value, which the preview is expected
		// to show.
		User stored = new User();
		stored.setId(a[0]);
		stored.setHeight("171");
		stored.setPhoto1("a1002");
		new UserSqliteDBmanagerUtil(app()).save(stored);
		TianXieAct t = form(a[3]);
		t.findViewById(R.id.tianxieact_yulanbtn).performClick();
		Intent preview = shadowOf(t).getNextStartedActivity();
		assertEquals(StarDanganAct.class.getName(), preview.getComponent().getClassName());
		StarDanganAct own = open(preview);
		// The own preview labels use a full-width colon, unlike DangAnAct's "身高:168" further down.
		assertTrue(texts(own).containsAll(Arrays.asList(a[3], "性别：女", "身高：171")));
		waitFor("the own photo", () -> width((ImageView) own.findViewById(R.id.myimgs_p1)) == 320);

		User star = new User();
		star.setId("1001");
		star.setName("林小雨");
		star.setHeader("h1001");
		// The passed star has no height, so "身高:168" can only appear after DangAnAct loads the
		// full profile.
		Bundle b = new Bundle();
		b.putSerializable("user", star);
		DangAnAct dangan = Robolectric.buildActivity(DangAnAct.class, new Intent(app(), DangAnAct.class).putExtras(b)).setup().get();
		waitFor("the star's profile", () -> texts(dangan).contains("身高:168"));
		dangan.findViewById(R.id.danganact_zhuye_img).performClick();
		ZhuyeAct home = open(shadowOf(dangan).getNextStartedActivity());
		home.findViewById(R.id.zhuyeact_dangan_layout).performClick();
		// Reaches StarDanganAct for the star through DangAnAct and then ZhuyeAct, so the user is
		// carried through both intents.
		StarDanganAct view = open(shadowOf(home).getNextStartedActivity());
		assertTrue(texts(view).containsAll(Arrays.asList("林小雨", "身高：168")));
		waitFor("the star's photos", () -> width((ImageView) view.findViewById(R.id.myimgs_p1)) == 320
				&& width((ImageView) view.findViewById(R.id.myimgs_p2)) == 320);
		assertEquals(View.VISIBLE, view.findViewById(R.id.myimgs_back).getVisibility());
	}
}
