/*
 * Shows the photos stored in MyXiangceAct's static user id and photo list as a swipeable
 * full-screen gallery, and lets the user report the photo on screen. onCreate reads that shared
 * static state, calls init to bind the views, then sets the adapter and jumps to the "index"
 * extra. The selection listener keeps CurrentPosition and the "[n/total]" title in step, and the
 * report dialog uses CurrentPosition to choose which photo id to send. The report request runs on
 * a background thread, and its response comes back through messageHandler, which shows a toast.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.alnemex.newstarway.adapter.GalleryAdapter;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.entity.PhotoInfo;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.starwayDK.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示大图界面
 * 
 */
public class GalleryPhotosAct extends Activity {

	public static final String TAG = "GalaryPhotosAct";

	private Gallery gallery;

	private GalleryAdapter adapter;

	private TextView title;

	private FrameLayout back;
	private List<PhotoInfo> photos;
	/**
	 * Never written in this class; any value comes from outside it.
	 */
	public static int screenWidth = 0, screenHeight = 0;
	private Button jubaoBtn;
	private EditText et;
	private View jubao;
	private int index;
	private int CurrentPosition = 0;

	String user_id = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.galleryact);
		// The screen is wired up only when a user id has been set; otherwise the layout shows with
		// no adapter and no listeners.
		if (MyXiangceAct.useridString != null) {

			user_id = MyXiangceAct.useridString;
			photos = MyXiangceAct.photos;
			// Inflated once and reused by every report dialog, so the EditText keeps its typed
			// reason between dialogs.
			jubao = LayoutInflater.from(GalleryPhotosAct.this).inflate(
					R.layout.jubao, null);
			et = (EditText) jubao.findViewById(R.id.jubaoyuanyin);
			// init must run before gallery and back are used below, because it is what assigns
			// them.
			init();
			index = getIntent().getIntExtra("index", 0);
			adapter = new GalleryAdapter(photos, GalleryPhotosAct.this);
			gallery.setAdapter(adapter);
			gallery.setSelection(index);
			back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Example: position 0 in a list of 5 photos shows "[1/5]".
					title.setText("[" + (position + 1) + "/" + photos.size() + "]");
					CurrentPosition = position;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}

	}

	private void init() {
		gallery = (Gallery) this.findViewById(R.id.galleryact_gallery);
		gallery.setSpacing(1);
		title = (TextView) this.findViewById(R.id.galleryact_title_tv);
		back = (FrameLayout) this.findViewById(R.id.gallery_back_layout);
		jubaoBtn = (Button) this.findViewById(R.id.galleryact_jubaobtn);
		jubaoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 上次弹框仍持有该视图时先移除，否则再次 setView 会崩溃
				if (jubao.getParent() instanceof ViewGroup) {
					((ViewGroup) jubao.getParent()).removeView(jubao);
				}
				new AlertDialog.Builder(GalleryPhotosAct.this)
						.setMessage("举报原因：").setView(jubao)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										final String yuanyin = et.getEditableText()
												.toString();
										// The reason and photo id are read on the UI thread before
										// the worker starts, so a later swipe cannot change which
										// photo is reported.
										final String photo_fid = photos.get(CurrentPosition).getId();
										 new Thread(new Runnable() {
											@Override
											public void run() {
												JSONObject obj = new JSONObject();
												try {
													// The body carries the session id and key from
													// MyMsg, the album owner's uid, the photo's fid and
													// the typed reason.
													obj.put("u", MyMsg.getInstance().getId());
													obj.put("k", MyMsg.getInstance().getKey());
													obj.put("uid",user_id);
													obj.put("fid",photo_fid);
													obj.put("note",yuanyin);
													String result = HttpUtil.execute(
															"https://data.example/xl/photo_report",
															obj.toString(), null,0, 0);
													// The handler ignores the what code and treats every
													// message as a report response.
													messageHandler.sendMessage(messageHandler.obtainMessage(1, result));
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										}).start();
									}
								}).setNegativeButton("取消", null).show();
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (GalleryAdapter.viewsMap != null) {
			GalleryAdapter.viewsMap.clear(); // 把已求得的这张大image清空，以便节省内存
		}
	}

	/**
	 * Built on the main thread, so handleMessage runs there and can show toasts for the worker
	 * thread.
	 */
	Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Success only when the response's "c" field is "1"; any other returned value shows
			// the failure toast.
			if ("1".equals(HttpUtil.getReturnValue((String) msg.obj, "c"))) {
				Toast.makeText(GalleryPhotosAct.this, "举报成功，等待结果\t", Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(GalleryPhotosAct.this, "举报失败，请重试", Toast.LENGTH_SHORT).show();
			}
		}
	};

}
