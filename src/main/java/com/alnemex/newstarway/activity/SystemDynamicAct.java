/*
 * Shows one item from the saved dynamics list: its text goes in a TextView and its "file" in a
 * WebView. The item is chosen by the "dyid" intent extra. A "file" starting with http is loaded as
 * a URL, while any other non-empty value is fetched by id on a worker thread and posted to handler
 * as HTML.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.TextView;

import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.utils.FileUtil;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.starwayDK.R;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemDynamicAct extends Activity {

	public static final String TAG_STRING = "SystemDynamicAct";
	public static final int GET_FILE = 1;
	/**
	 * This must match the name under which the dynamics list was saved, because findDynamic reads
	 * that file.
	 */
	public static final String FILENAME_STRING = "FinalXinglufrag";

	private WebView webView;
	private TextView contentTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.systemdynamicact);
		webView = (WebView) findViewById(R.id.systemdynamic_wv);
		contentTextView = (TextView) findViewById(R.id.systemdynamic_tv);

		JSONObject dynamic = findDynamic(getIntent().getStringExtra("dyid"));
		if (dynamic == null) {
			contentTextView.setText("暂无内容");
			return;
		}
		contentTextView.setText(dynamic.optString("content"));
		final String file = dynamic.optString("file");
		// optString returns "" when "file" is missing, so such an item shows only its text.
		if (file.startsWith("http")) {
			webView.loadUrl(file);
		} else if (!file.equals("")) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					String page = null;
					try {
						InputStream is = HttpUtil.getFileById(file, MyMsg.getInstance().getId(), MyMsg.getInstance().getKey());
						if (is != null) {
							// Decodes the whole stream as UTF-8; any exception leaves page null,
							// and handler then ignores the message.
							page = new String(HttpUtil.InputStreamToByte(is), "UTF-8");
							is.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendMessage(handler.obtainMessage(GET_FILE, page));
				}
			}).start();
		}
	}

	/**
	 * Searches the saved reply's "d" array in order for the first object whose "id" equals dyid.
	 * It returns null when dyid or the saved file is missing, the JSON cannot be parsed, or
	 * nothing matches.
	 */
	private JSONObject findDynamic(String dyid) {
		String saved = FileUtil.readFile(FILENAME_STRING, this);
		if (dyid == null || saved == null) {
			return null;
		}
		try {
			JSONArray array = new JSONObject(saved).getJSONArray("d");
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.optJSONObject(i);
				if (obj != null && dyid.equals(obj.optString("id"))) {
					return obj;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == GET_FILE && msg.obj != null) {
				// With a null base URL, relative links in the page have nothing to resolve
				// against.
				webView.loadDataWithBaseURL(null, msg.obj.toString(), "text/html", "utf-8", null);
			}
		}
	};
}
