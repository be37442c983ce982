/*
 * Renders chat messages as list rows. A message whose sender id matches MyMsg's id fills the
 * right-hand side, and any other message fills the left side with the sender's name. The content
 * type then picks how the bubble is filled: "sound" gets an icon span and a play listener, "photo"
 * gets an image and a tap that opens ShowOnePicAct, and "text" gets emoticon images for known
 * bracket tokens. Sender headers and photos load through GetBitmapTask on the static pool. Voice
 * playback runs through DynamicYuyinUtil, which reports the downloaded file back to the listener's
 * Handler.
 */
package com.alnemex.newstarway.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.alnemex.newstarway.activity.ShowOnePicAct;
import com.alnemex.newstarway.constants.Constants;
import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.entity.MessageEntity;
import com.alnemex.newstarway.manager.ViewCache;
import com.alnemex.newstarway.popupwindow.ShowOneBigPicturePop;
import com.alnemex.newstarway.utils.DynamicYuyinUtil;
import com.alnemex.newstarway.utils.GetBitmapTask;
import com.alnemex.newstarway.utils.GetSystemMediaVolume;
import com.alnemex.starwayDK.R;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chat list adapter. Each row is built once per message id and adapter and kept in ViewCache.
 * Later calls return that stored view whatever the position or convertView.
 */
public class FinalLiaotianAdapter extends BaseAdapter {
	/**
	 * Set only by showBigPic, which replaces it with a new popup on each call.
	 */
	ShowOneBigPicturePop showOneBigPicturePop;
	/**
	 * Header and photo loads from every row share these 15 threads, so several downloads can run
	 * at once. All adapter instances share the pool.
	 */
	private static ExecutorService pool = Executors.newFixedThreadPool(15);

	/**
	 * The caller's list is kept as given, so getCount and getItem always read its current
	 * contents.
	 */
	private List<MessageEntity> messages;
	private LayoutInflater inflater;
	private String tag = "FinalLiaotianAdapter";

	private Context context;

	public FinalLiaotianAdapter(Context context, List<MessageEntity> messages) {
		super();
		this.context = context;
		this.messages = messages;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Only the entity is taken from the position; convertView and parent are unused because
		// rows come from ViewCache.
		MessageEntity messageEntity = messages.get(position);
		return getMessageView(messageEntity);
	}

	private View getMessageView(MessageEntity message) {
		try {
			// The adapter's toString is not overridden, so it gives the class name plus an
			// identity hash; for example "FinalLiaotianAdapter@1a2b" plus msg id "42". Another
			// adapter showing the same message therefore builds its own row.
			String key = toString() + message.getMsgId();
			View view = ViewCache.getView(key);
			if (view == null) {
				view = inflater.inflate(R.layout.message_list_item, null);
				LinearLayout leftlayout = (LinearLayout) view
						.findViewById(R.id.liaotian_item_message_left_layout);
				LinearLayout rightlayout = (LinearLayout) view
						.findViewById(R.id.liaotian_item_message_right_layout);
				TextView time = (TextView) view
						.findViewById(R.id.liaotian_item_message_timetv);
				// The time line is hidden in every row.
				time.setVisibility(View.GONE);

				TextView name = (TextView) view
						.findViewById(R.id.liaotian_item_left_name);
				ImageView leftheadercircle=(ImageView)view.findViewById(R.id.liaotian_item_message_left_header);
				TextView txt_left = (TextView) view
						.findViewById(R.id.liaotian_item_message_left_content);
				ImageView header_right = (ImageView) view
						.findViewById(R.id.liaotian_item_message_right_header);
				TextView txt_right = (TextView) view
						.findViewById(R.id.liaotian_item_message_right_content);
				ImageView img_left = (ImageView) view
						.findViewById(R.id.liaotian_item_message_left_img);
				ImageView img_right = (ImageView) view
						.findViewById(R.id.liaotian_item_message_right_img);

				// Width is a quarter of the device width, and height keeps a 640:1136 ratio. For a
				// 1080-pixel screen the width is 270 and the height is 270*1136/640 = 479 after
				// integer division. Both image views share this one LayoutParams object.
				LayoutParams layoutparm = new LayoutParams(DeviceInfo
						.getInstance(context).getDeviceWidth() / 4, DeviceInfo
						.getInstance(context).getDeviceWidth() / 4 * 1136
						/ 640);
				img_right.setScaleType(ScaleType.FIT_START);
				img_right.setLayoutParams(layoutparm);

				img_left.setScaleType(ScaleType.FIT_START);
				img_left.setLayoutParams(layoutparm);

				String suid = message.getSuid();
				String ctype = message.getcType();
				String rtype = message.getRtype();
				String suheader = message.getSuheader();
				String suname = message.getSuname();
				String msgid = message.getMsgId();

				// A null sender id or content type throws here, so the catch returns an empty View
				// and nothing is cached.
				if (suid.equals(MyMsg.getInstance().getId())) {
					// 说明是自己的信息
					if (ctype.equals("sound")) {

						txt_right.setVisibility(View.VISIBLE);
						img_right.setVisibility(View.GONE);

						String length = message.getLength();
						// Width is set only for a non-empty length. Integer.valueOf throws on
						// non-numeric text, which reaches the catch below and yields an empty row.
						if (length != null && length.length() >= 1) {
							Log.e(tag, "the length:" + length);
							int len = Integer.valueOf(length);
							int width = getVoicetextLength(len);
							txt_right.setWidth(width);
						}

						String fid = message.getVoice();
						String vext = message.getVext();

						// On the right side the length text comes first and the icon is appended
						// after it; the left side uses the reverse order.
						txt_right.setGravity(Gravity.RIGHT);
						// A null length still shows, as the text "null'".
						txt_right.setText(length + "'");
						txt_right.append(getAudioString(message.getVoice(),
								"right"));
						txt_right
								.setOnClickListener(new OnPlayTxtClick(message
										.getVoice()));

					} else if (ctype.equals("photo")) {
						txt_right.setVisibility(View.GONE);
						img_right.setVisibility(View.VISIBLE);
						// Final so the click listener below can capture it.
						final String photo = message.getPhoto();

						GetBitmapTask task = new GetBitmapTask(img_right);
						task.executeOnExecutor(pool, photo);

						img_right.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// 点击跳转至查看大图
								Intent i = new Intent(context,
										ShowOnePicAct.class);
								i.putExtra("fid", photo);
								context.startActivity(i);
							}
						});

					} else if (ctype.equals("text")) {
						txt_right.setVisibility(View.VISIBLE);
						img_right.setVisibility(View.GONE);
						SpannableString spannableString = getExpressionString(
								context, message.getContent());
						txt_right.setText(spannableString);
					}
					// The header loads for every own message, whatever its type. An unknown type
					// leaves both content views as the layout defines them.
					Log.d(tag, "entry the runnable" + suheader);
					GetBitmapTask task = new GetBitmapTask(header_right);
					task.executeOnExecutor(pool, message.getSuheader());
					// Hiding the left half leaves only the right-hand bubble visible.
					leftlayout.setVisibility(View.GONE);

				} else {
					// Hiding the right half leaves only the left-hand bubble visible.
					rightlayout.setVisibility(View.GONE);
					name.setText(suname);
					if (ctype.equals("sound")) {
						txt_left.setVisibility(View.VISIBLE);
						img_left.setVisibility(View.GONE);

						String length = message.getLength();

						if (length != null && length.length() >= 1) {
							Log.e(tag, "the length:" + length);
							int len = Integer.valueOf(length);
							int width = getVoicetextLength(len);
							txt_left.setWidth(width);
						}

						String fid = message.getVoice();
						String vext = message.getVext();

						txt_left.setText(getAudioString(message.getVoice(),
								"left"));
						txt_left.append(length + "'");

						txt_left.setOnClickListener(new OnPlayTxtClick(message
								.getVoice()));
					} else if (ctype.equals("photo")) {
						txt_left.setVisibility(View.GONE);
						img_left.setVisibility(View.VISIBLE);
						final String photo = message.getPhoto();
						GetBitmapTask task = new GetBitmapTask(img_left);
						task.executeOnExecutor(pool, photo);

						img_left.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// 点击跳转至查看大图
								Intent i = new Intent(context,
										ShowOnePicAct.class);
								i.putExtra("fid", photo);
								context.startActivity(i);
							}
						});

					} else if (ctype.equals("text")) {
						txt_left.setVisibility(View.VISIBLE);
						img_left.setVisibility(View.GONE);
						SpannableString spannableString = getExpressionString(
								context, message.getContent());
						txt_left.setText(spannableString);
					}
					GetBitmapTask task = new GetBitmapTask(leftheadercircle);
					task.executeOnExecutor(pool, message.getSuheader());
				}
				// A row is cached only after it is fully built, so a failure anywhere above leads
				// to a rebuild attempt on the next call.
				ViewCache.saveView(key, view);
			}
			return view;
		} catch (Exception e) {
			Log.e(tag, "get the view error : " + e.getMessage());
			// This fallback is not saved to ViewCache.
			return new View(context);
		}
	}

	/**
	 * The width grows by 10 pixels per unit of length above a floor of one fifth of the screen.
	 * For example, a length of 6 on a 1080-pixel screen gives 60 + 216 = 276.
	 */
	private int getVoicetextLength(int len) {
		int devicewidth = DeviceInfo.getInstance(context).getDeviceWidth();
		int min = devicewidth / 5;
		return len * 10 + min;
	}

	/**
	 * The voice id text is fully covered by a single ImageSpan, so the icon is drawn in place of
	 * the id. "left" picks one icon, and any other direction picks the right-hand icon.
	 */
	private SpannableString getAudioString(String anjian, String fangxiang) {
		Bitmap bit = null;
		if (fangxiang.equals("left")) {
			bit = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.yunyintubiao);
		} else {
			bit = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.liaotian_right_yuyin);
		}

		ImageSpan imagespan = new ImageSpan(context, bit);
		SpannableString sapp = new SpannableString(anjian);
		sapp.setSpan(imagespan, 0, anjian.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sapp;
	}

	/**
	 * 获取表情的spannablestring
	 */
	public SpannableString getExpressionString(Context context, String str) {
		SpannableString spannableString = new SpannableString(str);

		// Matches a "[" followed by one or more characters other than "]" and then "]"; for
		// example "[smile]" in "hi [smile]!".
		String zhengze = "\\[[^\\]]+\\]";
		Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE);

		try {
			// If decoding or scaling fails, the error is logged and the string is returned with
			// any spans already set.
			dealExpression(context, spannableString, sinaPatten, 0);
		} catch (Exception e) {
			Log.e("dealExpression", e.getMessage());
		}
		return spannableString;
	}

	/**
	 * 处理表情
	 */
	private void dealExpression(Context context, SpannableString spannableString,
			Pattern patten, int start) throws Exception {
		// Each call scans from the start of the string and skips matches before start. After the
		// first token it replaces, it recurses from that token's end and then breaks, so each
		// replaced token adds one recursion level. For "a[x]b[y]" the first call spans [x] at 1 to
		// 4; the recursive call with start 4 skips [x] and spans [y] at 5 to 8, and since 8 equals
		// the length it stops there.
		Matcher matcher = patten.matcher(spannableString);
		while (matcher.find()) {
			String key = matcher.group();
			// 返回第一字符的索引的文本匹配整个匹配
			if (matcher.start() < start) {
				continue;
			}
			// Tokens not in CHATMAP, or mapped to an empty name, stay as plain text, and the loop
			// moves on to the next match in this same call.
			String value = Constants.CHATMAP.get(key);
			if (TextUtils.isEmpty(value)) {
				continue;
			}
			// getIdentifier returns 0 when no drawable of that name exists in the app package.
			int resId = context.getResources().getIdentifier(value, "drawable",
					context.getPackageName());
			// 通过上面匹配得到的字符串来生成图片资源id
			if (resId == 0) {
				continue;
			}
			Bitmap bitmap1 = BitmapFactory.decodeResource(context.getResources(),
					resId);
			// Every emoticon is scaled to 100 by 100 pixels, whatever the source size.
			Bitmap bitmap = Bitmap.createScaledBitmap(bitmap1, 100, 100, true);
			ImageSpan imageSpan = new ImageSpan(bitmap);
			// 计算该图片名字的长度，也就是要替换的字符串的长度
			int end = matcher.start() + key.length();
			// 将该图片替换字符串中规定的位置中
			spannableString.setSpan(imageSpan, matcher.start(), end,
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			if (end < spannableString.length()) {
				// 如果整个字符串还未验证完，则继续。。。
				dealExpression(context, spannableString, patten, end);
			}
			// Matches after this token were already handled by the recursive call, or there are
			// none because the token ends the string.
			break;
		}
	}

	private void showBigPic(View v, String fid) {
		showOneBigPicturePop = new ShowOneBigPicturePop(context, fid);
		showOneBigPicturePop.showAtLocation(v, Gravity.CENTER, 0, 0);

	}

	/**
	 * One listener is created per sound row, and it keeps that row's voice id.
	 */
	class OnPlayTxtClick implements OnClickListener {
		private String voice;

		public OnPlayTxtClick(String voice) {
			this.voice = voice;
		}

		@Override
		public void onClick(View arg0) {

			//如果是在播放状态的话 则停止播放
			if (DynamicYuyinUtil.mp != null && DynamicYuyinUtil.mp.isPlaying()) {
				DynamicYuyinUtil.stopVoice();
			} else {
				// The result is delivered to this listener's own handler h.
				DynamicYuyinUtil.downLoad(voice, h);
			}

		}

		/**
		 * Handler() binds to the looper of the thread that creates the listener, which is the
		 * thread running getView.
		 */
		Handler h =new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Only what == 1 is handled. A non-null obj is read as the local file path; a null
				// obj shows a failure toast.
				switch (msg.what) {
				case 1:
					if (msg.obj != null) {
						Log.d(tag, "WE GET THE INPUTSTREAM");
						String vPath = msg.obj.toString();
						//系统媒体音量为0时提示用户
						int currentMediaVolume = GetSystemMediaVolume.getInt(context);
						// A zero media volume only triggers a warning toast; playback still
						// starts.
						if(currentMediaVolume==0){//说明媒体音量太低需要调试
						Toast.makeText(context, "当前媒体音量为0，设置媒体音量", Toast.LENGTH_SHORT).show();
						}
						DynamicYuyinUtil.playVoice(vPath);
					} else {
						Toast.makeText(context, "获取语音文件失败", Toast.LENGTH_SHORT)
								.show();
					}
					break;

				default:
					break;
				}
			};
		};
	}
}
