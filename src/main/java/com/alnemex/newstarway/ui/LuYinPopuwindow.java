/*
 * A full-screen, focusable popup for press-and-hold voice recording through RecoderUtil. Pressing
 * the record button names a file from the clock, notes the time and Y position, and starts
 * recording. Moving updates the prompt and the amplitude icon. On release, a press shorter than
 * one second or an upward drag of more than 100 pixels deletes the file; otherwise complete()
 * dismisses the popup. Each release or cancel calls stop, so every start from a press is paired
 * with a stop.
 */
package com.alnemex.newstarway.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alnemex.newstarway.constants.Constants;
import com.alnemex.newstarway.utils.RecoderUtil;
import com.alnemex.starwayDK.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LuYinPopuwindow extends PopupWindow {

	private TextView voicetv;
	private Button quedingBtn;
	private Button quxiaoBtn;
	private Button luyinBtn;
	private ImageView voiceState;
	private LayoutInflater inflater;
	private View popView;
	private static final String TAG = "LuYinPopuwindow";
	/**
	 * Set on each press and used by deletFile; it stays empty until the first press.
	 */
	private String recoderFileName = "";
	private float downY = 0;
	private float currentY = 0;
	// 按下与松开按键的时间，用于计算录音时长
	private long oldTime = 0;
	private long nowTime = 0;
	/**
	 * Positive when the finger has moved up, because screen Y grows downward.
	 */
	private float distance = 0;
	private RecoderUtil reUtil = new RecoderUtil();

	public LuYinPopuwindow(Context context) {

		super(context);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popView = inflater.inflate(R.layout.luyinpop, null);
		initView();
		this.luyinBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					voicetv.setText("松开按钮完成录音");
					luyinBtn.setText("正在录音");
					recoderFileName = getFileName();
					oldTime = System.currentTimeMillis();
					reUtil.start(recoderFileName); // 开始录音
					downY = event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					nowTime = System.currentTimeMillis();
					currentY = event.getRawY();
					// An upward drag lowers currentY, so distance is positive: moving from 800 to
					// 650 gives 150.
					distance = -(currentY - downY);
					// Duration is checked first, so a 600 ms press is discarded as too short even
					// if it was also dragged up.
					if (nowTime - oldTime < 1000) {
						Toast.makeText(context, "时间太短，请重新录制", Toast.LENGTH_SHORT)
								.show();
						voicetv.setText("点击按钮开始录音");
						luyinBtn.setText("开始录音");
						deletFile();
					} else if (distance > 100) {
						// Reached only for presses of at least one second dragged up more than 100
						// pixels; a drag of exactly 100 still completes.
						voicetv.setText("点击按钮开始录音");
						luyinBtn.setText("开始录音");
						deletFile();
						Toast.makeText(context, "取消本次录音，请重新录制",
								Toast.LENGTH_SHORT).show();
					} else {
						complete();
					}
					// stop runs after whichever branch was taken, whether the file was kept or
					// deleted.
					reUtil.stop();
					voiceState.setBackgroundColor(Color.TRANSPARENT);// 清空语音大小图标
					break;
				case MotionEvent.ACTION_MOVE:
					voicetv.setText("向上滑动取消录音");
					currentY = event.getRawY();
					distance = -(currentY - downY);
					// The smoothed amplitude is truncated to an int before mapping to an icon.
					// distance is recomputed here, but only the release branch acts on it.
					updateState((int) reUtil.getAmplitudeEMA());
					break;
				// A gesture cancelled by the system always discards the recording, as the
				// too-short and drag-up cases do.
				case MotionEvent.ACTION_CANCEL:
					voicetv.setText("点击按钮开始录音");
					luyinBtn.setText("开始录音");
					reUtil.stop();
					deletFile();
					voiceState.setBackgroundColor(Color.TRANSPARENT);
					break;
				}
				// Consuming every event keeps the MOVE and UP events coming to this listener, and
				// also keeps the button's own touch and click handling from running.
				return true;
			}
		});
		setContentView(popView);
		setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		setHeight(ViewGroup.LayoutParams.FILL_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);

	}

	private void initView() {

		voicetv = (TextView) popView.findViewById(R.id.luyin_notif_tv);
		luyinBtn = (Button) popView.findViewById(R.id.luyin_do_btn);
		luyinBtn.setText("开始录音");
		voiceState = (ImageView) popView.findViewById(R.id.luyin_state_iv);
		voiceState.setBackgroundColor(Color.TRANSPARENT);
		quedingBtn = (Button) popView.findViewById(R.id.luyin_queding_btn);
		quxiaoBtn = (Button) popView.findViewById(R.id.luyin_quxiao_btn);
		quxiaoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismisses the popup, then removes the fixed file abcd.amr from the external
				// storage root; if that file is missing, delete returns false rather than
				// throwing.
				dismiss();
				File f = new File(Environment.getExternalStorageDirectory()
						+ "/abcd.amr");
				f.delete();
			}
		});
	}

	/**
	 * 更新麦克风图标状态
	 * 
	 * @param number
	 */
	private void updateState(int number) {
		// Levels are paired: 0-1 shows amp1 and so on up to 10-11, which shows amp6. Anything
		// else, including 12 and above and negatives, shows amp7. For example, 9 shows amp5.
		switch (number) {
		case 0:
		case 1:
			voiceState.setBackgroundResource(R.drawable.amp1);
			break;

		case 2:
		case 3:
			voiceState.setBackgroundResource(R.drawable.amp2);
			break;

		case 4:
		case 5:
			voiceState.setBackgroundResource(R.drawable.amp3);
			break;

		case 6:
		case 7:
			voiceState.setBackgroundResource(R.drawable.amp4);
			break;
		case 8:
		case 9:
			voiceState.setBackgroundResource(R.drawable.amp5);
			break;
		case 10:
		case 11:
			voiceState.setBackgroundResource(R.drawable.amp6);
			break;
		default:
			voiceState.setBackgroundResource(R.drawable.amp7);
			break;
		}
	}

	private String getFileName() {
		// 使用系统当前日期作为录音文件的名称
		SimpleDateFormat dateFormat = new SimpleDateFormat("yy_MM_dd_hh_mm");
		Date date = new Date();
		String date_ = dateFormat.format(date);
		return "recoder_" + date_ + ".amr";
	}

	private void deletFile() {
		// The path is the directory prefix plus the name from the last press; before any press the
		// name is empty.
		File file = new File(Constants.RECODER_DIR_HEAD + recoderFileName);
		file.delete();
	}

	/**
	 * A kept recording only dismisses the popup, and its file is not deleted.
	 */
	public void complete() {
		dismiss();
	}

}
