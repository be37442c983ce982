/*
 * Binds chat messages to list rows. Messages whose sender id equals the id held by MyMsg go on the
 * right, and all others go on the left with the sender's name. The content type picks the display:
 * "sound" shows a clickable voice label sized by duration, "photo" loads an image with
 * GetBitmapSrcTask, and "text" turns bracketed emoticon codes into image spans. All header and
 * photo loads run on one single-thread executor, one at a time in request order. A voice click
 * either stops the current playback through DynamicYuyinUtil or downloads the clip and plays it
 * when a handler receives the file path.
 */
package com.alnemex.newstarway.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnemex.newstarway.constants.Constants;
import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.entity.MessageEntity;
import com.alnemex.newstarway.utils.DynamicYuyinUtil;
import com.alnemex.newstarway.utils.GetBitmapSrcTask;
import com.alnemex.newstarway.utils.GetBitmapTask;
import com.alnemex.newstarway.utils.GetHBitmapTask;
import com.alnemex.starwayDK.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * 
 * 聊天页面ListView适配器
 * 
 * 
 */
public class CopyOfLiaotianAdapter extends BaseAdapter {
	public static final String TAG = "CopyOfLiaotianAdapter";

	private Context context;
	private List<MessageEntity> messages;

	private LayoutInflater inflater;

	/**
	 * Cached on each row through setTag so recycled rows skip findViewById. Both sides exist in
	 * every row, and visibility decides which one shows.
	 */
	class ViewHolder {
		LinearLayout leftLayout;// 左侧布局
		LinearLayout rightLayout;// 右侧布局
		TextView time;
		ImageView leftHeader;
		TextView leftContent;
		TextView leftNameTextView;//左侧用户昵称
		ImageView rightHeader;
		TextView rightContent;
		ImageView leftImg;
		ImageView rightImg;
	}

	private Map<Integer, View> views = new HashMap<Integer, View>();

	private boolean showTime = true;
	private static long lastTime = 0;
	private static long nowTime = 0;
	private static final String AUDIO_IMG_NAME = "maomao";

	public CopyOfLiaotianAdapter(Context context, List<MessageEntity> messages) {
		super();
		this.context = context;
		this.messages = messages;
		inflater = LayoutInflater.from(this.context);
	}

	/**
	 * One worker thread shared by every image task this adapter starts; getView recreates it if
	 * the field is null.
	 */
	ExecutorService pool = Executors.newSingleThreadExecutor();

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
	public void notifyDataSetChanged() {
		views.clear();
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(pool==null){
			pool = Executors.newSingleThreadExecutor();
		}
		final int index = position;
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.message_list_item, null);
			holder = new ViewHolder();
			holder.leftLayout = (LinearLayout) convertView
					.findViewById(R.id.liaotian_item_message_left_layout);
			holder.rightLayout = (LinearLayout) convertView
					.findViewById(R.id.liaotian_item_message_right_layout);
			holder.time = (TextView) convertView
					.findViewById(R.id.liaotian_item_message_timetv);
			// The time label is hidden once when the row is created and never shown afterwards.
			holder.time.setVisibility(View.GONE);
			holder.leftNameTextView = (TextView) convertView.findViewById(R.id.liaotian_item_left_name);
			holder.leftHeader = (ImageView) convertView
					.findViewById(R.id.liaotian_item_message_left_header);

			holder.leftContent = (TextView) convertView
					.findViewById(R.id.liaotian_item_message_left_content);

			holder.rightHeader = (ImageView) convertView
					.findViewById(R.id.liaotian_item_message_right_header);
			holder.rightContent = (TextView) convertView
					.findViewById(R.id.liaotian_item_message_right_content);
			holder.leftImg = (ImageView) convertView.findViewById(R.id.liaotian_item_message_left_img);
			holder.rightImg = (ImageView) convertView.findViewById(R.id.liaotian_item_message_right_img);
			// Worked example: on a 720 px wide device the width is 720/4 = 180 and the height is
			// 180*1136/640 = 319 in integer division. Both image views share this one params
			// object.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(DeviceInfo.getInstance(context).getDeviceWidth()/4, DeviceInfo.getInstance(context).getDeviceWidth()/4*1136/640);
			holder.rightImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.rightImg.setLayoutParams(param);
			holder.leftImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.leftImg.setLayoutParams(param);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		/**
		 * 处理数据
		 */
		String cType = messages.get(index).getcType();
		String type = messages.get(index).getRtype();
		String suheader = messages.get(index).getSuheader();
		String suname = messages.get(index).getSuname();
		String msgid = messages.get(index).getMsgId();
		
		

		/**
		 * 如果是本人的消息，就放在右侧
		 */
		if (messages.get(index).getSuid().equals(MyMsg.getInstance().getId())) {
			holder.rightLayout.setVisibility(View.VISIBLE);
			if (cType.equals("sound")) {
				holder.rightContent.setVisibility(View.VISIBLE);
				holder.rightImg.setVisibility(View.GONE);
				String length = messages.get(index).getLength();
				// A duration that is present must be numeric, because Integer.valueOf throws
				// NumberFormatException otherwise. A null or empty length keeps the row's previous
				// width and shows "null'" or "'".
				if(length!=null&&length.length()>=1){
					Log.e("CopyOfLiaotianAdapter","the length:"+length);
					int i = Integer.valueOf(length);
					int lengthTV = getVoicetextLength(i);
					holder.rightContent.setWidth(lengthTV);
				}
				String yuyinIdRht = messages.get(index).getVoice();
				String voiceExtRht = messages.get(index).getVext();
				holder.rightContent.setGravity(Gravity.RIGHT);
				// The right side shows the duration first and then the icon; the left side
				// reverses the order.
				holder.rightContent.setText(length+"'");
				holder.rightContent.append(getAudioString(
						messages.get(index).getVoice(), "right"));
				// A new listener is created on every bind so a recycled row plays the voice of the
				// message it now shows.
				holder.rightContent.setOnClickListener(new OnPlayTxtClick(
						messages.get(index).getVoice()));
			} else if (cType.equals("photo")) {
				holder.rightContent.setVisibility(View.GONE);
				holder.rightImg.setVisibility(View.VISIBLE);
				String photo = messages.get(index).getPhoto();
				GetBitmapSrcTask task2 = new GetBitmapSrcTask(holder.rightImg);
				task2.executeOnExecutor(pool, new String[]{photo});
			} else if (cType.equals("text")) {
				holder.rightContent.setVisibility(View.VISIBLE);
				holder.rightImg.setVisibility(View.GONE);
				// setWidth from a sound binding fixes both the minimum and maximum width, so text
				// rows reset both limits and the click listener on the recycled view.
				holder.rightContent.setOnClickListener(null);
				holder.rightContent.setMinWidth(0);
				holder.rightContent.setMaxWidth(Integer.MAX_VALUE);
				SpannableString ss = getExpressionString(context, messages
						.get(index).getContent());
				holder.rightContent.setText(ss);
			}
			Log.d(TAG, "entry the runnable" + suheader);
			// Own messages load the header with GetBitmapTask; other senders use GetHBitmapTask.
			final GetBitmapTask task = new GetBitmapTask(holder.rightHeader);
			task.executeOnExecutor(pool, new String[]{messages.get(index).getSuheader()});
			holder.leftLayout.setVisibility(View.GONE);
		} else {
			holder.rightLayout.setVisibility(View.GONE);
			holder.leftLayout.setVisibility(View.VISIBLE);
			holder.leftNameTextView.setText(suname);
			if (cType.equals("sound")) {
				holder.leftContent.setVisibility(View.VISIBLE);
				holder.leftImg.setVisibility(View.GONE);
				String length = messages.get(index).getLength();
				if(length!=null&&length.length()>=1){
					Log.e("CopyOfLiaotianAdapter","the length:"+length);
					int i = Integer.valueOf(length);
					int lengthTV = getVoicetextLength(i);
					holder.leftContent.setWidth(lengthTV);
				}
				String yuyinIdLeft = messages.get(index).getVoice();
				String voiceExtLeft = messages.get(index).getVext();
				holder.leftContent.setText(getAudioString(messages.get(index).getVoice(), "left"));
				holder.leftContent.append(length+"\'");
				holder.leftContent.setOnClickListener(new OnPlayTxtClick(
						messages.get(index).getVoice()));
			} else if (cType.equals("photo")) {
				holder.leftContent.setVisibility(View.GONE);
				holder.leftImg.setVisibility(View.VISIBLE);
				String photo = messages.get(index).getPhoto();
				GetBitmapSrcTask task2 = new GetBitmapSrcTask(holder.leftImg);
				task2.executeOnExecutor(pool, new String[]{photo});
			} else if (cType.equals("text")) {
				holder.leftContent.setVisibility(View.VISIBLE);
				holder.leftImg.setVisibility(View.GONE);
				holder.leftContent.setOnClickListener(null);
				holder.leftContent.setMinWidth(0);
				holder.leftContent.setMaxWidth(Integer.MAX_VALUE);
				SpannableString ss = getExpressionString(context, messages
						.get(index).getContent());
				holder.leftContent.setText(ss);
			}
			GetHBitmapTask task = new GetHBitmapTask(holder.leftHeader);
			task.executeOnExecutor(pool ,new String[] { messages.get(index).getSuheader() });
		}
		return convertView;
	}

	/**
	 * Covers the whole voice id with one icon span, so the id stays as the underlying text. An
	 * empty imgName gets a zero-length span.
	 */
	private SpannableString getAudioString(String imgName, String fangxiang) {
		Bitmap bit;
		// Any direction other than "left" gets the right-side icon.
		if(fangxiang.equals("left")){
			bit = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.yunyintubiao);
		}else{
			bit = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.liaotian_right_yuyin);
		}

		ImageSpan span = new ImageSpan(context, bit);
		SpannableString ss = new SpannableString(imgName);
		ss.setSpan(span, 0, imgName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}

	class OnPlayTxtClick implements View.OnClickListener {
		private String voice;

		public OnPlayTxtClick(String voice) {
			this.voice = voice;
		}

		@Override
		public void onClick(View v) {
			// This acts as a toggle. While the shared static player is playing anything, even
			// another message's clip, a click only stops it; otherwise it downloads this voice and
			// passes the handler for the result.
			if (DynamicYuyinUtil.mp != null && DynamicYuyinUtil.mp.isPlaying()) {
				DynamicYuyinUtil.stopVoice();
			} else {
				DynamicYuyinUtil.downLoad(voice,handler);
			}
		}

		/**
		 * Created with the listener in getView, so messages are handled on the UI thread. For what
		 * 1, obj is the path of the file to play, and a null obj shows a failure toast.
		 */
		Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 1:
					if (msg.obj != null) {
						Log.d(TAG, "WE GET THE INPUTSTREAM");
						String vPath = msg.obj.toString();
						DynamicYuyinUtil.playVoice(vPath);
					} else {
						Toast.makeText(context, "获取语音文件失败", Toast.LENGTH_SHORT)
								.show();
					}
					break;
				}
			};
		};

	}

	/** 
	 * @param i 语音时长
	 * @return 自定义宽度
	 */
	private int getVoicetextLength(int i) {
		// Worked example: on a 720 px wide screen the base is 720/5 = 144, so a 12-second clip
		// gets 144 + 12*10 = 264 px.
		int width = DeviceInfo.getInstance(context).getDeviceWidth();
		int fen = width/5;
		return fen+i*10;
	}

	/**
	 * 表情过滤
	 */
	private SpannableString replaceString(CharSequence text, int start) {
		SpannableString ss = new SpannableString(text);
		Pattern sinaPatten = Pattern.compile("\\[[^\\]]+\\]",
				Pattern.CASE_INSENSITIVE);// 表情的Patten
		Matcher matcher = sinaPatten.matcher(ss);
		while (matcher.find()) {
			String key = matcher.group();
			Log.d(TAG, "matcher.find()---------key:" + key);
			if (matcher.start() < start) {
				continue;
			}
			String value = Constants.CHATMAP.get(key);
			Log.d(TAG, "matcher.find()---------value:" + value);
			if (TextUtils.isEmpty(value)) {
				continue;
			}
			Log.d(TAG, "matcher.find()---------entry try");
			int resId = context.getResources().getIdentifier(value, "drawable",
					context.getPackageName());
			Log.d(TAG, "matcher.find()---------resId" + resId);
			if (resId == 0) {
				continue;
			}

			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
					resId);
			bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, true);

			ImageSpan imageSpan = new ImageSpan(bitmap);
			int end = matcher.start() + key.length();
			ss.setSpan(imageSpan, matcher.start(), end,
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);// 通过图片资源id来得到bitmap，用一个ImageSpan来包装
			Log.d(TAG, end + "----the ss end" + "/" + ss.length());
			if (end <= ss.length()) {
				replaceString(ss, end);
			}
		}

		return ss;
	}

	/***
	 * 通过传递的值展示相应的表情
	 *            注释:imageUri格式为 [exi]
	 */
	public SpannableString getExpressionString(Context context, String str) {
		// Spans are added directly to this string, so any emoticons replaced before an exception
		// stay in the returned text.
		SpannableString spannableString = new SpannableString(str);

		// Matches a "[" followed by one or more characters other than "]" and then a closing "]".
		// For example, "hi[smile]" yields "[smile]" at positions 2 to 9.
		Pattern sinaPatten = Pattern.compile("\\[[^\\]]+\\]",
				Pattern.CASE_INSENSITIVE);
		try {
			dealExpression(context, spannableString, sinaPatten, 0);
		} catch (Exception e) {
			Log.e("dealExpression", e.getMessage());
		}
		return spannableString;
	}

	/**
	 * Each call spans the first match at or after start whose key maps to a drawable, then
	 * recurses from that match's end and breaks. Worked example: in "a[x][y]" with both keys
	 * mapped, the first call spans [x] at 1..4 and recurses from 4. That call spans [y] at 4..7,
	 * and since 7 equals the length it stops.
	 */
	private void dealExpression(Context context,
			SpannableString spannableString, Pattern patten, int start)
			throws Exception {
		Matcher matcher = patten.matcher(spannableString);
		while (matcher.find()) {
			String key = matcher.group();

			// A new matcher scans from index 0 on every call, so matches already handled by outer
			// calls are skipped here.
			if (matcher.start() < start) { // 这里处理start前面多余的表情
				continue;
			}

			String value = Constants.CHATMAP.get(key);
			// Keys missing from CHATMAP, and names with no drawable (id 0), are left as plain text
			// and the scan moves to the next match.
			if (TextUtils.isEmpty(value)) {
				continue;
			}
			int resId = context.getResources().getIdentifier(value, "drawable",
					context.getPackageName());
			if (resId == 0) {
				continue;
			}

			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
					resId);
			// Each emoticon is scaled to a fixed 100 by 100 pixels.
			bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, true);

			ImageSpan imageSpan = new ImageSpan(bitmap);
			int end = matcher.start() + key.length();
			spannableString.setSpan(imageSpan, matcher.start(), end,
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);// 通过图片资源id来得到bitmap，用一个ImageSpan来包装
			if (end < spannableString.length()) {
				// 如果整个字符串还未验证完，则继续。。
				dealExpression(context, spannableString, patten, end);
			}
			// Later matches were handled by the recursive call, or there are none, so the scan
			// stops here.
			break;
		}
	}
}
