/*
 * Displays the fixed usage agreement XIEYI_STRING as black text in a white scrollable view built
 * in code, without a layout resource.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class XieyiAct extends Activity {

	public static final String TAG_STRING = "XieyiAct";

	public static final String XIEYI_STRING = "使用协议\n\n"
			+ "1. 用户注册时应提供真实的信息，并妥善保管自己的账号和密码。\n\n"
			+ "2. 用户发布的文字、图片、语音等内容须遵守国家法律法规，不得侵犯他人的合法权益。\n\n"
			+ "3. 星豆、道具等虚拟物品只能在本应用内使用，不能兑换为现金。\n\n"
			+ "4. 对违反本协议的账号，我们有权限制或停止其使用。\n\n"
			+ "5. 使用本应用即表示您已阅读并同意本协议。";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrollView scrollView = new ScrollView(this);
		scrollView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		scrollView.setBackgroundColor(Color.WHITE);

		TextView textView = new TextView(this);
		// setPadding takes raw pixels while setTextSize(16) uses sp, so the margin shrinks
		// relative to the text on denser screens.
		textView.setPadding(30, 30, 30, 30);
		textView.setTextSize(16);
		textView.setTextColor(Color.BLACK);
		textView.setText(XIEYI_STRING);
		scrollView.addView(textView);

		setContentView(scrollView);
	}
}
