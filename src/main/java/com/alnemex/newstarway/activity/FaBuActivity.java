/*
 * Lets the user compose text and insert expression images from a chat panel. onCreate builds the
 * layout, then appends a MyChatView to the root LinearLayout, hidden at first. The face button
 * switches between that panel and the soft keyboard, so only one of them shows at a time, and
 * tapping the text field hides the panel. Picked expressions come back through getChat, which
 * inserts them into the field's editable text.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alnemex.newstarway.ui.MyChatView;
import com.alnemex.starwayDK.R;

public class FaBuActivity extends Activity implements View.OnClickListener,
		MyChatView.OnGetChatListener {

	public static final String TAG_STRING = "FaBuActivity";

	private EditText contentEdit;
	private MyChatView chatView;
	private InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fabuactivity);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		findViewById(R.id.fabu_act_backlayout).setOnClickListener(this);
		findViewById(R.id.fabuact_fabubiaoqing_iv).setOnClickListener(this);
		contentEdit = (EditText) findViewById(R.id.fabuact_content_containchat);
		contentEdit.setOnClickListener(this);

		chatView = new MyChatView(this);
		chatView.setVisibility(View.GONE);
		chatView.setOnGetChatListener(this);
		((LinearLayout) findViewById(R.id.fabuactivity)).addView(chatView);
	}

	@Override
	public void getChat(SpannableString editData) {
		Editable eb = contentEdit.getEditableText();
		// getSelectionStart returns -1 when the field has no cursor or selection, so the
		// expression is then appended at the end; for example, in an empty field without focus it
		// goes in at 0.
		int startPosition = contentEdit.getSelectionStart();
		if (startPosition < 0) {
			startPosition = eb.length();
		}
		eb.insert(startPosition, editData);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fabu_act_backlayout:
			finish();
			break;
		case R.id.fabuact_fabubiaoqing_iv:
			if (chatView.getVisibility() == View.GONE) {
				chatView.setVisibility(View.VISIBLE);
				// The keyboard is hidden as the panel opens, and the else branch reverses both
				// steps.
				imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
			} else {
				chatView.setVisibility(View.GONE);
				imm.showSoftInput(contentEdit, InputMethodManager.SHOW_IMPLICIT);
			}
			break;
		case R.id.fabuact_content_containchat:
			chatView.setVisibility(View.GONE);
			break;
		}
	}
}
