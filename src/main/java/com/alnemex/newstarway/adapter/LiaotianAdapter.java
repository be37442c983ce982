/*
 * Builds chat rows for a list of MessageEntity items, placing messages sent by the current user on
 * the right and all others on the left. Each row shows a voice message (an icon plus its length,
 * playable on click), a photo, or text whose bracketed tokens become emoticon images. Photos and
 * avatars load through tasks on one shared single-thread pool. Built rows are cached by position
 * until notifyDataSetChanged clears the cache. OnPlayTxtClick downloads a voice file through
 * DynamicYuyinUtil and plays it once its Handler receives the local path.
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

/**
 * 
 * 聊天界面的Adapter，处理聊天界面的表情和语音
 */
public class LiaotianAdapter extends BaseAdapter {

	public static final String TAG = "LiaotianAdapter";

	/**
	 * Built rows keyed by list position; notifyDataSetChanged empties it so the next getView calls
	 * inflate fresh rows.
	 */
	private Map<Integer, View> views = new HashMap<Integer, View>();

	/**
	 * One background thread serves every photo and avatar download, so they finish in the order
	 * rows queue them.
	 */
	ExecutorService pool = Executors.newSingleThreadExecutor();

	private Context context;
	private List<MessageEntity> messages;
	private LayoutInflater inflater;

	public LiaotianAdapter(Context context, List<MessageEntity> messages) {
		this.context = context;
		this.messages = messages;
		inflater = LayoutInflater.from(context);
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
	public void notifyDataSetChanged() {
		views.clear();
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		if (pool == null) {
			pool = Executors.newSingleThreadExecutor();
		}
		View convertView;

		// A cached row is reused only when the list also passes a recycled view. With a null view
		// a new row is inflated, and it replaces the cache entry for that position.
		if (view == null || views.get(position) == null) {
			convertView = inflater.inflate(R.layout.message_list_item, null);
			LinearLayout leftLayout = (LinearLayout) convertView
					.findViewById(R.id.liaotian_item_message_left_layout);
			LinearLayout rightLayout = (LinearLayout) convertView
					.findViewById(R.id.liaotian_item_message_right_layout);
			TextView time;
			time = (TextView) convertView
					.findViewById(R.id.liaotian_item_message_timetv);
			// The timestamp view is hidden on every row.
			time.setVisibility(View.GONE);
			TextView leftNameTextView = (TextView) convertView
					.findViewById(R.id.liaotian_item_left_name);
			ImageView leftHeader = (ImageView) convertView
					.findViewById(R.id.liaotian_item_message_left_header);
			TextView leftContent = (TextView) convertView
					.findViewById(R.id.liaotian_item_message_left_content);
			ImageView rightHeader = (ImageView) convertView
					.findViewById(R.id.liaotian_item_message_right_header);
			TextView rightContent = (TextView) convertView
					.findViewById(R.id.liaotian_item_message_right_content);

			ImageView leftImg = (ImageView) convertView
					.findViewById(R.id.liaotian_item_message_left_img);
			ImageView rightImg = (ImageView) convertView
					.findViewById(R.id.liaotian_item_message_right_img);

			// Photo views are a quarter of the device width, with a 1136:640 height, evaluated
			// left to right in integers: at a width of 720 this gives 180 by 180 * 1136 / 640 =
			// 319.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DeviceInfo
					.getInstance(context).getDeviceWidth() / 4, DeviceInfo
					.getInstance(context).getDeviceWidth() / 4 * 1136 / 640);
			rightImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
			rightImg.setLayoutParams(layoutParams);
			leftImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
			leftImg.setLayoutParams(layoutParams);

			String cType = messages.get(position).getcType();
			String rType = messages.get(position).getRtype();
			String suheader = messages.get(position).getSuheader();
			String suname = messages.get(position).getSuname();
			String msgId = messages.get(position).getMsgId();
			// A sender id equal to the current user's id selects the right layout and hides the
			// left one. Any other id selects the left layout, shows the sender's name and hides
			// the right layout. A cType other than sound, photo or text sets no content, so only
			// the avatar is loaded.
			if (messages.get(position).getSuid()
					.equals(MyMsg.getInstance().getId())) {
				if (cType.equals("sound")) {
					rightContent.setVisibility(View.VISIBLE);
					rightImg.setVisibility(View.GONE);
					String length = messages.get(position).getLength();
					// A non-empty length must parse as an integer, or Integer.valueOf throws out
					// of getView. A null or empty length keeps the layout's width but is still
					// shown as text.
					if (length != null && length.length() >= 1) {
						Log.e(TAG, "the length:" + length);
						int l = Integer.valueOf(length);
						rightContent.setWidth(getVoicetextLength(l));
					}
					String voice = messages.get(position).getVoice();
					String vext = messages.get(position).getVext();
					rightContent.setGravity(Gravity.RIGHT);
					// Right rows show the length mark first and then the voice icon. Left rows put
					// the icon first.
					rightContent.setText(length + "'");
					rightContent.append(getAudioString(
							messages.get(position).getVoice(), "right"));
					// Sound rows on either side get a click listener for playback.
					rightContent.setOnClickListener(new OnPlayTxtClick(
							messages.get(position).getVoice()));
				} else if (cType.equals("photo")) {
					rightContent.setVisibility(View.GONE);
					rightImg.setVisibility(View.VISIBLE);
					String imgUrl = messages.get(position).getPhoto();
					GetBitmapSrcTask src = new GetBitmapSrcTask(rightImg);
					// Photo rows hide the text view and queue the image load on the shared pool,
					// ahead of this row's avatar.
					src.executeOnExecutor(pool, imgUrl);
				} else if (cType.equals("text")) {
					rightContent.setVisibility(View.VISIBLE);
					rightImg.setVisibility(View.GONE);
					SpannableString ss = getExpressionString(context,
							messages.get(position).getContent());
					rightContent.setText(ss);
				}
				Log.d(TAG, "entry the runnable" + suheader);
				// The right avatar uses GetBitmapTask, while left rows use GetHBitmapTask. Both go
				// to the same pool.
				GetBitmapTask bitmapTask = new GetBitmapTask(rightHeader);
				bitmapTask.executeOnExecutor(pool,
						messages.get(position).getSuheader());
				leftLayout.setVisibility(View.GONE);
			} else {

				rightLayout.setVisibility(View.GONE);
				leftNameTextView.setText(suname);
				if (cType.equals("sound")) {
					leftContent.setVisibility(View.VISIBLE);
					leftImg.setVisibility(View.GONE);
					String length = messages.get(position).getLength();
					if (length != null && length.length() >= 1) {
						Log.e(TAG, "the length:" + length);
						int l = Integer.valueOf(length);
						leftContent.setWidth(getVoicetextLength(l));
					}
					String voice = messages.get(position).getVoice();
					String vext = messages.get(position).getVext();
					leftContent.setText(getAudioString(messages
							.get(position).getVoice(), "left"));
					leftContent.append(length + "'");
					leftContent.setOnClickListener(new OnPlayTxtClick(
							messages.get(position).getVoice()));
				} else if (cType.equals("photo")) {
					leftContent.setVisibility(View.GONE);
					leftImg.setVisibility(View.VISIBLE);
					String imgUrl = messages.get(position).getPhoto();
					GetBitmapSrcTask src = new GetBitmapSrcTask(leftImg);
					src.executeOnExecutor(pool, imgUrl);

				} else if (cType.equals("text")) {
					leftContent.setVisibility(View.VISIBLE);
					leftImg.setVisibility(View.GONE);
					SpannableString ss = getExpressionString(context, messages
							.get(position).getContent());
					leftContent.setText(ss);

				}

				GetHBitmapTask task = new GetHBitmapTask(leftHeader);
				task.executeOnExecutor(pool, messages.get(position)
						.getSuheader());

			}
			views.put(position, convertView);
		} else {
			convertView = views.get(position);
		}
		return convertView;
	}

	/**
	 * 根据方向（left/right）生成带语音图标的SpannableString
	 * 
	 * @param imgName
	 * @param fangxiang
	 * @return
	 */
	private SpannableString getAudioString(String imgName, String fangxiang) {
		// A direction of "left" picks the left icon. Any other value, including "right", picks the
		// right-side icon.
		Bitmap bit;
		if (fangxiang.equals("left")) {
			bit = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.yunyintubiao);
		} else {
			bit = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.liaotian_right_yuyin);
		}
		ImageSpan span = new ImageSpan(context, bit);
		SpannableString spannable = new SpannableString(imgName);
		// The span covers the whole voice string, so the view draws the icon in place of that
		// text.
		spannable.setSpan(span, 0, imgName.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	/**
	 * Pixel width is a fifth of the device width plus 10 per unit of length: at 720 px wide and
	 * length 5, 144 + 50 = 194.
	 */
	private int getVoicetextLength(int l) {
		int width = DeviceInfo.getInstance(context).getDeviceWidth();
		int fen = width / 5;
		return l * 10 + fen;
	}

	/**
	 * Finds bracketed tokens starting at or after start. For each one that maps through
	 * Constants.CHATMAP to a drawable name with a resource, it sets a 100 by 100 pixel image span
	 * over the token.
	 */
	private SpannableString replaceString(CharSequence text, int start) {
		SpannableString spannableString = new SpannableString(text);
		Pattern sinaPatten = Pattern.compile("\\[[^\\]]+\\]",
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = sinaPatten.matcher(spannableString);
		while (matcher.find()) {
			String key = matcher.group();
			Log.d(TAG, "matcher.find()---------key:" + key);
			if (matcher.start() >= start) {
				String value = Constants.CHATMAP.get(key);
				Log.d(TAG, "matcher.find()---------value:" + value);
				if (TextUtils.isEmpty(value)) {
					continue;
				}
				Log.d(TAG, "matcher.find()---------entry try");
				final int resId = context.getResources().getIdentifier(value,
						"drawable", context.getPackageName());
				Log.d(TAG, "matcher.find()---------resId" + resId);
				if (resId != 0) {
					Bitmap bitmap = BitmapFactory.decodeResource(
							context.getResources(), resId);
					bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
					ImageSpan imageSpan = new ImageSpan(bitmap);
					int i = key.length() + matcher.start();
					spannableString.setSpan(imageSpan, matcher.start(), i,
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					Log.d(TAG, i + "----the ss end" + "/"
							+ spannableString.length());
					if (i <= spannableString.length()) {
						replaceString(spannableString, i);
					}
				}
			}
		}
		return spannableString;
	}

	/**
	 * 根据表情符号获取对应的drawable来生成SpannableString返回，可以直接setText到TextView
	 * 
	 * @param context
	 * @param content
	 * @return
	 */
	public SpannableString getExpressionString(Context context, String content) {
		// 声明返回结果的对象
		SpannableString spannableString = new SpannableString(content);
		// 正则（系统）
		Pattern sinaPatten = Pattern.compile("\\[[^\\]]+\\]",
				Pattern.CASE_INSENSITIVE);
		// Any exception from dealExpression is logged. The string is still returned, with whatever
		// spans were set before the failure.
		try {
			// 处理
			dealExpression(context, spannableString, sinaPatten, 0);
		} catch (Exception e) {
			Log.e("dealExpression", e.getMessage());
		}
		return spannableString;
	}

	/**
	 * Each call places at most one span: on the first token at or after start that maps to an
	 * existing drawable. It then recurses from that token's end. For "ab[x]c" with [x] mapped, the
	 * span covers 2 to 5, and the recursive call from 5 skips [x] and finds nothing more.
	 */
	private void dealExpression(Context context,
			SpannableString spannableString, Pattern patten, int start)
			throws Exception {
		Matcher matcher = patten.matcher(spannableString);
		while (matcher.find()) {
			String key = matcher.group();
			// 过滤掉在任何起小于start的
			if (matcher.start() < start) {
				continue;
			}

			String value = Constants.CHATMAP.get(key);
			// Tokens missing from CHATMAP stay as plain text, and the search moves to the next
			// token at this level.
			if (TextUtils.isEmpty(value)) {
				continue;
			}
			// 把R的ID设置到Imagespan中
			final int resId = context.getResources().getIdentifier(value,
					"drawable", context.getPackageName());
			// A CHATMAP value naming no drawable gives id 0, so that token is left as text.
			if (resId == 0) {
				continue;
			}
			Bitmap bitmap = BitmapFactory.decodeResource(
					context.getResources(), resId);
			// Each emoticon is drawn at 100 by 100 pixels, whatever the size of its source.
			bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
			ImageSpan imageSpan = new ImageSpan(bitmap);

			int i = key.length() + matcher.start();
			spannableString.setSpan(imageSpan, matcher.start(), i,
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			// A token that ends the string needs no further search. Recursion depth equals the
			// number of emoticons placed.
			if (i < spannableString.length()) {
				dealExpression(context, spannableString, patten, i);
			}
			// The recursive call has already handled the rest of the text, so this level stops
			// after its one span.
			break;
		}
	}

	/**
	 * Click listener for a voice row. It carries the voice value it passes to
	 * DynamicYuyinUtil.downLoad.
	 */
	class OnPlayTxtClick implements View.OnClickListener {

		private String voice;

		public OnPlayTxtClick(String voice) {
			this.voice = voice;
		}

		@Override
		public void onClick(View v) {
			// Stops playback if the shared player is playing. If there is no player yet, or it is
			// idle, it downloads this voice and plays it when the Handler receives what == 1.
			if (DynamicYuyinUtil.mp == null) {
				DynamicYuyinUtil.downLoad(voice, h);
			} else {
				if (DynamicYuyinUtil.mp.isPlaying()) {
					DynamicYuyinUtil.stopVoice();
				} else {
					DynamicYuyinUtil.downLoad(voice, h);
				}
			}
		}

		/**
		 * This Handler binds to the looper of the thread that creates the listener, which is the
		 * one running getView. Message what == 1 carries the path of the file to play in obj. A
		 * null obj shows a failure toast.
		 */
		Handler h = new Handler() {
			@Override
			public void handleMessage(Message msg) {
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

				default:
					break;
				}
			}
		};
	}

	class ViewHolder {
		LinearLayout leftLayout;
		LinearLayout rightLayout;
		TextView time;
		TextView leftNameTextView;
		ImageView leftHeader;
		TextView leftContent;
		ImageView rightHeader;
		TextView rightContent;
		ImageView leftImg;
		ImageView rightImg;

	}

}
