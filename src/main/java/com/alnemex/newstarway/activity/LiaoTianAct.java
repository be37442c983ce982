/*
 * Shows the comment thread of one activity record passed in the intent extra "jihui", and lets the
 * user post text, photos and voice clips to it. Background threads make every server call and post
 * the raw reply to the main-thread handler h; the what code selects the branch: 1 list page, 2
 * post result, 4 photo upload, 100 voice upload, 5 join, 10 recording tick. Parsed messages are
 * merged into messages_deal, which the adapter displays, and are upserted into the local dao; when
 * offline, pages come from the dao instead. A post is never added locally; after a successful
 * reply, a list refetch brings it in. onCreate must set jihui, dao and imm before init runs,
 * because init uses all three.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnemex.newstarway.adapter.FinalLiaotianAdapter;
import com.alnemex.newstarway.constants.Constants;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.dao.MessageEntityDao;
import com.alnemex.newstarway.entity.JiHuiEntity;
import com.alnemex.newstarway.entity.MessageEntity;
import com.alnemex.newstarway.sql.MessageSqliteManagerUtil;
import com.alnemex.newstarway.ui.LuYinPop;
import com.alnemex.newstarway.ui.MyChatView;
import com.alnemex.newstarway.ui.SelectPicPopupWindow;
import com.alnemex.newstarway.ui.XListView;
import com.alnemex.newstarway.utils.DialogUtil;
import com.alnemex.newstarway.utils.FileUtil;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.newstarway.utils.LiaoTianUtil;
import com.alnemex.newstarway.utils.RecoderUtil;
import com.alnemex.starwayDK.R;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, scroll, pull-to-refresh and touch listener; the touch listener is
 * attached only to the hold-to-record button.
 */
public class LiaoTianAct extends Activity implements View.OnClickListener,
		MyChatView.OnGetChatListener, AbsListView.OnScrollListener,
		XListView.IXListViewListener, View.OnTouchListener {

	public static final String TAG = "LiaoTianAct";

	/**
	 * Rebuilt for every parsed message in handler case 1, holding the index of each message
	 * already shown, so that duplicates can be skipped.
	 */
	private List<String> indexStrings;

	/**
	 * Window y of the input box, written only by getEditY.
	 */
	private int locationEditY;
	public ProgressDialog pd;

	/**
	 * Set in onCreate before init, because the root touch listener, onClick and onPause all call
	 * it.
	 */
	InputMethodManager imm = null;

	private MessageEntity message;

	private Button yuyinBtn;
	private Button sendBtn;
	private Button sendYuyinBtn;
	private EditText contentEdit;
	private RelativeLayout editLayout;
	private TextView titleTv;
	private FrameLayout backIV;
	private Button baomingButton;
	private ImageView addPhoto;
	private ImageView chatIv;

	private SelectPicPopupWindow menuWindow = null;

	private XListView xListView;

	private LuYinPop luYinPop;
	private RecoderUtil recoderUtil;
	private View view_layout;

	private MyChatView chatView;
	/**
	 * Holds firstItem as it was when a pull-to-refresh started.
	 */
	private int scrollToPosition;

	/**
	 * Static flag read by handler case 1: true appends fetched messages at the end, false inserts
	 * them at the top. Set true by load-more and after a successful post, false by init and
	 * refresh.
	 */
	public static boolean isloadMore = false;

	/**
	 * Finds and wires the views, then loads the first page with index "0", from the network if
	 * connected or else from the dao. Offline, each local entity is inserted at position 0, so the
	 * dao order is reversed. For example, a result of A then B displays as [B, A] and leaves
	 * refreshIndexString equal to B's index.
	 */
	private void init() {
		isloadMore = false;
		baomingButton = (Button) findViewById(R.id.liaotian_title_baoming_btn);
		baomingButton.setOnClickListener(this);

		editLayout = (RelativeLayout) findViewById(R.id.liaotian_frag_edit_layout);
		titleTv = (TextView) findViewById(R.id.liaotian_frag_title_tv);
		titleTv.setText("机会");
		backIV = (FrameLayout) findViewById(R.id.liaotian_frag_title_iv);
		backIV.setOnClickListener(this);
		addPhoto = (ImageView) findViewById(R.id.liaotian_frag_addsomething);
		addPhoto.setOnClickListener(this);
		chatIv = (ImageView) findViewById(R.id.liaotian_frag_chat_iv);
		chatIv.setOnClickListener(this);
		chatView = (MyChatView) findViewById(R.id.liaotian_frag_chatview);
		chatView.setOnGetChatListener(this);

		contentEdit = (EditText) findViewById(R.id.liaotian_frag_content_edit);
		contentEdit.setOnClickListener(this);

		contentEdit.addTextChangedListener(watcher);

		yuyinBtn = (Button) findViewById(R.id.liaotian_frag_sendyuyin_btn);
		yuyinBtn.setOnTouchListener(this);
		yuyinBtn.setOnClickListener(this);
		sendBtn = (Button) findViewById(R.id.liaotian_frag_sendtxt_btn);
		sendBtn.setOnClickListener(this);
		sendYuyinBtn = (Button) findViewById(R.id.liaotian_frag_sendtxt_yuyin_btn);
		sendYuyinBtn.setOnClickListener(this);

		xListView = (XListView) findViewById(R.id.liaotian_frag_xlistview);
		xListView.setOnScrollListener(this);
		xListView.setPullLoadEnable(true);
		xListView.setXListViewListener(this);

		// The adapter holds messages_deal itself, so every change to that list must be followed by
		// a notify call on the adapter.
		adapter = new FinalLiaotianAdapter(this, messages_deal);

		xListView.setAdapter(adapter);

		if (FileUtil.isNetworkConnected(LiaoTianAct.this)) {
			new GetMessageThread("0").start();
		} else {
			List<MessageEntity> messageEntities = dao.findAllWithAcidWithIndex(
					jihuiIDString, "0");
			if (messageEntities != null && messageEntities.size() > 0) {
				for (int i = 0; i < messageEntities.size(); i++) {
					messages_deal.add(0, messageEntities.get(i));
					refreshIndexString = messageEntities.get(i).getIndex();
				}
				adapter.notifyDataSetChanged();
				for (int i = 0; i < messageEntities.size(); i++) {
					refreshIndexString = messageEntities.get(i).getIndex();
				}
			}
		}

		view_layout = findViewById(R.id.liaotian_all);
		// Any touch on the root layout hides the keyboard; returning false lets the touch still
		// reach the child views.
		view_layout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				imm.hideSoftInputFromWindow(LiaoTianAct.this.contentEdit
						.getWindowToken(), 0);
				return false;
			}
		});
	}

	/**
	 * Callback from MyChatView: inserts the picked spannable at the cursor instead of appending
	 * it.
	 */
	@Override
	public void getChat(SpannableString editData) {
		Editable eb = contentEdit.getEditableText();
		int startPosition = contentEdit.getSelectionStart();
		eb.insert(startPosition, editData);

	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.liaotian_frag_title_iv:
			finish();
			break;
		case R.id.liaotian_title_baoming_btn:
			baoMing();
			break;
		// Toggles between the picker panel and the keyboard; only one of them is shown at a time,
		// and the icon swaps with them.
		case R.id.liaotian_frag_chat_iv:
			// 如果chat面板是关闭的，点击弹出面板
			int i = chatView.getVisibility();
			if (i == View.GONE) {
				chatView.setVisibility(View.VISIBLE);
				chatIv.setBackgroundResource(R.drawable.liaotian_addtxt);
				imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
			} else {
				chatIv.setBackgroundResource(R.drawable.liaotian_addchat);
				chatView.setVisibility(View.GONE);
				imm.showSoftInput(contentEdit, InputMethodManager.SHOW_FORCED);
			}
			break;
		case R.id.liaotian_frag_addsomething:
			DialogUtil.doPickPhotoAction1(this);
			break;
		// Tapping the input box closes the picker panel and records the box's current y.
		case R.id.liaotian_frag_content_edit:
			chatView.setVisibility(View.GONE);
			getEditY();
			break;
		// sendBtn is visible only while the box has text (see watcher), so this branch sends
		// non-empty text. MyRunnable copies the fields in its constructor, so clearing the box
		// afterwards does not affect the request.
		case R.id.liaotian_frag_sendtxt_btn:
			sendContent = contentEdit.getEditableText().toString();
			sendMessage = new MessageEntity();
			sendMessage.setSuid(MyMsg.getInstance().getId());
			sendMessage.setSuname(MyMsg.getInstance().getName());
			sendMessage.setSuheader(MyMsg.getInstance().getHeader());
			sendMessage.setAcid(jihui.getId());
			sendMessage.setContent(sendContent);
			sendMessage.setcType("text");
			sendMessage.setPhoto("");
			sendMessage.setVoice("");
			sendMessage.setLength("0");
			sendMessage.setTime(getStringTime());
			MyRunnable runnable = new MyRunnable(sendMessage);
			runnable.start();
			contentEdit.setText("");
			break;
		// Switches between typing mode and the hold-to-talk button; the keyboard is hidden when
		// the box is hidden.
		case R.id.liaotian_frag_sendtxt_yuyin_btn:
			// 点击衔接为语音，点击变为按钮
			int edit_visible = contentEdit.getVisibility();
			if (edit_visible == View.GONE) {
				contentEdit.setVisibility(View.VISIBLE);
				yuyinBtn.setVisibility(View.GONE);
				sendYuyinBtn.setBackgroundResource(R.drawable.liaotian_yuyin);
			} else {
				contentEdit.setVisibility(View.GONE);
				imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
				yuyinBtn.setVisibility(View.VISIBLE);
				sendYuyinBtn.setBackgroundResource(R.drawable.liaotian_addtxt);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Posts a comment built from the fields ctype, content, pID, voice and length, and hands the
	 * reply to h as what 2.
	 */
	Runnable r_addMsgs = new Runnable() {

		@Override
		public void run() {
			JSONObject obj = new JSONObject();
			try {
				obj.put("u", MyMsg.getInstance().getId());
				obj.put("k", MyMsg.getInstance().getKey());
				obj.put("acid", jihui.getId());
				obj.put("type", "activity");
				obj.put("rtype", "0");
				obj.put("ctype", ctype);
				obj.put("text", content);
				obj.put("photo", pID);
				obj.put("voice", voice);
				obj.put("vext", "amr");
				obj.put("length", length);
				String result = HttpUtil.execute(
						"https://data.chat-service.example/xl/add_hd_act",
						obj.toString(), null, 0, 0);
				h.sendMessage(h.obtainMessage(2, result));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	private List<MessageEntity> messages_get;

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views. Every message first stops both list spinners, recording ticks included.
	 */
	Handler h = new Handler() {

		public void handleMessage(Message msg) {
			xListView.stopLoadMore();
			xListView.stopRefresh();
			switch (msg.what) {
			// One tick per second while recording; the count becomes the voice length sent by
			// sendYuyin.
			case 10:
				recoderTime++;
				break;
			// Join reply: "c" equal to "1" shows the success toast, "1002" shows nothing, and any
			// other code shows the server's "m" text.
			case 5:
				String cString = "";
				String mString = "";
				if (msg.obj != null) {
					String data_baomingString = msg.obj.toString();
					try {
						JSONObject object = new JSONObject(data_baomingString);
						// Each key is checked with getReturnValue before getString, because
						// getString throws JSONException on a missing key.
						if (HttpUtil.getReturnValue(object.toString(),
								new String[] { "c" }) != null) {
							cString = object.getString("c");
						}
						if (HttpUtil.getReturnValue(object.toString(),
								new String[] { "m" }) != null) {
							mString = object.getString("m");
						}
						if (HttpUtil.getReturnValue(object.toString(),
								new String[] { "amid" }) != null) {
							String amidString = object.getString("amid");
						}
						if (cString.equals("1")) {
							Toast.makeText(LiaoTianAct.this, "报名成功",
									Toast.LENGTH_SHORT).show();
						} else if (cString.equals("1002")) {

						} else {
							Toast.makeText(LiaoTianAct.this, mString + "",
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			// List page: each element of "d" becomes a MessageEntity, is added to messages_deal
			// unless its index is already shown, and is upserted into the dao. A null reply is
			// treated as a network error.
			case 1:
				String c = "";
				if (msg.obj != null) {
					String data = msg.obj.toString();
					try {
						JSONObject obj_get = new JSONObject(data);
						if (HttpUtil.getReturnValue(obj_get.toString(),
								new String[] { "c" }) != null) {
							c = obj_get.getString("c");
						}
						if (HttpUtil.getReturnValue(obj_get.toString(),
								new String[] { "m" }) != null) {
							String m = obj_get.getString("m");
						}
						if (c.equals("1")) {
							if (HttpUtil.getReturnValue(obj_get.toString(),
									new String[] { "d" }) != null) {
								JSONArray array = obj_get.getJSONArray("d");
								messages_get = new ArrayList<MessageEntity>();
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = array
											.optJSONObject(i);
									message = new MessageEntity();
									if (HttpUtil.getReturnValue(
											obj.toString(),
											new String[] { "id" }) != null) {
										String id = obj.getString("id");
										message.setMsgId(id);
									}
									if (HttpUtil.getReturnValue(
											obj.toString(),
											new String[] { "index" }) != null) {
										String index = obj.getString("index");
										message.setIndex(index);
										// Ends as the index of the last parsed element, which
										// becomes the starting index of the next pull-to-refresh
										// request.
										refreshIndexString = index;
										Log.e("LiaoTianAct",i+"------"+index);
									}
									if (HttpUtil.getReturnValue(
											obj.toString(),
											new String[] { "voice" }) != null) {
										String voice = obj.getString("voice");
										message.setVoice(voice);
									}
									if (HttpUtil.getReturnValue(
											obj.toString(),
											new String[] { "vext" }) != null) {
										String vext = obj.getString("vext");
										message.setVext(vext);
									}
									if (HttpUtil.getReturnValue(
											obj.toString(),
											new String[] { "suid" }) != null) {
										String suid = obj.getString("suid");
										message.setSuid(suid);
									}
									if (HttpUtil.getReturnValue(
											obj.toString(),
											new String[] { "photo" }) != null) {
										String photo = obj.getString("photo");
										message.setPhoto(photo);
									}
									if (HttpUtil.getReturnValue(
											obj.toString(),
											new String[] { "suheader" }) != null) {
										String suheader = obj
												.getString("suheader");
										message.setSuheader(suheader);
									}
									if (HttpUtil.getReturnValue(
											obj.toString(),
											new String[] { "suname" }) != null) {
										String suname = obj.getString("suname");
										message.setSuname(suname);
									}
									if (HttpUtil.getReturnValue(
											obj.toString(),
											new String[] { "length" }) != null) {
										String length = obj.getString("length");
										message.setLength(length);
									}
									if (HttpUtil.getReturnValue(
											obj.toString(),
											new String[] { "rtype" }) != null) {
										String rtype = obj.getString("rtype");
										message.setRtype(rtype);
									}
									if (HttpUtil.getReturnValue(
											obj.toString(),
											new String[] { "ctype" }) != null) {
										String ctype = obj.getString("ctype");
										message.setcType(ctype);
									}
									if (HttpUtil.getReturnValue(
											obj.toString(),
											new String[] { "acid" }) != null) {
										String acid = obj.getString("acid");
										message.setAcid(acid);
									}
									if (HttpUtil.getReturnValue(
											obj.toString(),
											new String[] { "time" }) != null) {
										String time = obj.getString("time");
										message.setTime(time);
									}
									if (HttpUtil.getReturnValue(
											obj.toString(),
											new String[] { "text" }) != null) {
										String text = obj.getString("text");
										message.setContent(text);
									}

									// Rebuilt per element, so duplicates within the same page are
									// caught too, at the cost of a full pass over messages_deal
									// each time.
									indexStrings = new ArrayList<String>();
									for (int j = 0; j < messages_deal.size(); j++) {
										indexStrings.add(messages_deal.get(j)
												.getIndex());
										Log.e("LiaoTianAct",messages_deal.get(j)
												.getIndex()+"+++++++++++++++"+j);
									}
									if (!indexStrings.contains(message
											.getIndex())) {
										if (isloadMore) {
											messages_deal.add(message);
										} else {
											messages_deal.add(0, message);
										}
									}

									// Load-more restores the row last recorded by onScroll. A
									// refresh selects array.length() + 1, which for a full page of
									// 15 is row 16, and resets firstItem to 1.
									if (isloadMore) {
										xListView.setSelection(firstItem);
										adapter.notifyDataSetChanged();
									} else {
										Log.e("LiaoTianAct",array.length()+"get the array length");
										xListView.setSelection(array.length() + 1);	
										adapter.notifyDataSetInvalidated();
										firstItem = 1;
									}
									// Upsert keyed on the message id and this record's id, so
									// refetching the same page updates rows instead of duplicating
									// them.
									if (dao.findByIdAndAcid(message.getMsgId(),
											jihuiIDString) != null) {
										dao.update(message, message.getMsgId());
									} else {
										dao.save(message);
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(LiaoTianAct.this, "网络连接出错",
							Toast.LENGTH_SHORT).show();
				}
				break;

			// Post reply: closes the dialog from showSendPD (canclePD checks for null). On success
			// it sets isloadMore and refetches index "0", so the new comment is appended;
			// otherwise it shows the server's message.
			case 2:
				// 添加活动评论回调
				canclePD();
				String c1 = "";
				String m1 = "";
				if (msg.obj != null) {
					String senddata = msg.obj.toString();
					try {
						JSONObject obj = new JSONObject(senddata);
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "c" }) != null) {
							c1 = obj.getString("c");
						}
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "m" }) != null) {
							m1 = obj.getString("m");
						}
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "id" }) != null) {
							String id = obj.getString("id");
						}
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "index" }) != null) {
							String index = obj.getString("index");
						}
						if (c1.equals("1")) {
							isloadMore = true;
							new GetMessageThread("0").start();
						} else {
							Toast.makeText(LiaoTianAct.this, m1,
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(LiaoTianAct.this, "网络连接失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			// Photo upload reply: on success the returned fid, the record id and h are passed to
			// LiaoTianUtil.sendTuPianJihui, and its result is kept in sendMessage.
			case 4:
				// 发送图片
				if (msg.obj != null) {
					String dataU = msg.obj.toString();
					String cu = "";
					String mu = "";
					String fid = "";
					try {
						JSONObject obj_u = new JSONObject(dataU);
						if (HttpUtil.getReturnValue(obj_u.toString(),
								new String[] { "c" }) != null) {
							cu = obj_u.getString("c");
						}
						if (HttpUtil.getReturnValue(obj_u.toString(),
								new String[] { "m" }) != null) {
							mu = obj_u.getString("m");
						}
						if (HttpUtil.getReturnValue(obj_u.toString(),
								new String[] { "fid" }) != null) {
							fid = obj_u.getString("fid");
						}
						if (cu.equals("1")) {
							sendMessage = LiaoTianUtil.sendTuPianJihui(fid,
									jihui.getId(), h);

						} else {
							Toast.makeText(LiaoTianAct.this, mu + "",
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(LiaoTianAct.this, "发送失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			// Voice upload reply: stores "fid" in voiceFileId and, when "c" is "1", posts the clip
			// through sendYuyin. Any exception is swallowed, so a malformed reply does nothing.
			case 100:
				String c_luyin = "";
				String m_luyin = "";
				if (msg.obj != null) {
					String data_luyin = msg.obj.toString();
					try {
						JSONObject obj = new JSONObject(data_luyin);
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "c" }) != null) {
							c_luyin = obj.getString("c");
						}
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "m" }) != null) {
							m_luyin = obj.getString("m");
						}
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "fid" }) != null) {
							String fid_luyin = obj.getString("fid");
							voiceFileId = fid_luyin;
						}
						if (c_luyin.equals("1")) {
							Toast.makeText(LiaoTianAct.this, "录制完成",
									Toast.LENGTH_LONG).show();
							sendYuyin(voiceFileId);
						} else if (c_luyin.equals("1002")) {
						} else {
							Toast.makeText(LiaoTianAct.this, "录音上传失败" + m_luyin,
									Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
					}
				}
				break;
			}
		}
	};
	/**
	 * The list shown on screen, owned by this activity and shared with the adapter. It is changed
	 * only on the main thread, by the handler, init and onRefresh.
	 */
	private List<MessageEntity> messages_deal = new ArrayList<MessageEntity>();

	private JiHuiEntity jihui = null;
	private FinalLiaotianAdapter adapter;
	/**
	 * Shows the send button while the box has text and the voice toggle when it is empty, and
	 * keeps sendContent in step with the box.
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Log.d("LiaoTianAct", s + "---" + start + "----" + before + "---"
					+ count);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			Log.d("LiaoTianAct", s + "+++++" + start + "+++++" + after + "---"
					+ count);
		}

		@Override
		public void afterTextChanged(Editable s) {
			Log.d("LiaoTianAct", s.toString());
			if (s.toString().length() == 0) {
				sendYuyinBtn.setVisibility(View.VISIBLE);
				sendBtn.setVisibility(View.GONE);
			} else {
				sendYuyinBtn.setVisibility(View.GONE);
				sendBtn.setVisibility(View.VISIBLE);
				sendContent = s.toString();
			}
		}
	};
	/**
	 * Local message store, created in onCreate.
	 */
	private MessageEntityDao dao;
	private List<MessageEntity> message_loacal = new ArrayList<MessageEntity>();
	private MessageEntity sendMessage = null;
	private String sendContent = "";
	private int firstItem = 0;
	private String ctype = "text";
	private String pID = "";
	private String voice = "";
	private String length = "0";
	private String jihuiIDString = "";
	/**
	 * Index sent by the next pull-to-refresh. It starts at "0", like the first load, and is
	 * overwritten by every parsed or locally loaded message.
	 */
	private String refreshIndexString = "0";
	/**
	 * Order and page size sent with every list request; countString "15" sets the page size.
	 */
	private String orderString = "1";
	private String countString = "15";
	/**
	 * Reused output buffer for getLocationInWindow.
	 */
	int[] location = new int[2];

	/**
	 * Reads the record from the extras first, because init and every request read jihui or
	 * jihuiIDString.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.liaotian);

		jihui = (JiHuiEntity) getIntent().getExtras().get("jihui");
		jihuiIDString = jihui.getId();
		Log.e("LiaoTianAct", jihuiIDString+"---lili");

		dao = new MessageSqliteManagerUtil(this);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		init();
	}

	/**
	 * Requests one list page starting at the given index. The reply, null if the request failed,
	 * goes to h as what 1.
	 */
	class GetMessageThread extends Thread {
		private String index;

		public GetMessageThread(String index) {
			this.index = index;
		}

		public void run() {
			super.run();
			try {
				JSONObject obj = new JSONObject();
				obj.put("u", MyMsg.getInstance().getId());
				obj.put("k", MyMsg.getInstance().getKey());
				obj.put("acid", jihui.getId());
				obj.put("type", "activity");
				obj.put("index", index);
				obj.put("order", orderString);
				obj.put("count", countString);
				String result = HttpUtil.execute(
						"https://data.chat-service.example/xl/get_hd_act_list",
						obj.toString(), null, 0, 0);
				h.sendMessage(h.obtainMessage(1, result));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the fields of the entity it is given, so later reassignment of sendMessage cannot
	 * change this request. It always sends rtype "0" and vext "amr", text posts included, and
	 * replies to h as what 2.
	 */
	class MyRunnable extends Thread {
		private String ctype;
		private String photoID;
		private String voiceID;
		private String voiceLength;
		private String ActID;
		private String text;

		public MyRunnable(MessageEntity sendmsg) {
			ctype = sendmsg.getcType();
			photoID = sendmsg.getPhoto();
			voiceID = sendmsg.getVoice();
			voiceLength = sendmsg.getLength();
			ActID = sendmsg.getAcid();
			text = sendmsg.getContent();
		}

		@Override
		public void run() {
			try {
				JSONObject obj = new JSONObject();
				obj.put("u", MyMsg.getInstance().getId());
				obj.put("k", MyMsg.getInstance().getKey());
				obj.put("acid", ActID);
				obj.put("type", "activity");
				obj.put("rtype", "0");
				obj.put("ctype", ctype);
				obj.put("text", text);
				obj.put("photo", photoID);
				obj.put("voice", voiceID);
				obj.put("vext", "amr");
				obj.put("length", voiceLength);
				String result = HttpUtil.execute(
						"https://data.chat-service.example/xl/add_hd_act",
						obj.toString(), null, 0, 0);
				h.sendMessage(h.obtainMessage(2, result));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
	}

	/**
	 * Keeps the first visible row, which handler case 1 reselects after a load-more.
	 */
	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		firstItem = arg1;
	}

	/**
	 * Pull-down: requests from refreshIndexString with isloadMore false, so results go to the top.
	 * The offline path inserts at the top the same way init does and stops the spinner itself,
	 * because no handler message will arrive.
	 */
	@Override
	public void onRefresh() {
		Log.e("LiaoTianAct",refreshIndexString+"--refreshindex");
		isloadMore = false;
		scrollToPosition = firstItem;
		if (FileUtil.isNetworkConnected(this)) {
			new GetMessageThread(refreshIndexString).start();
		} else {
			List<MessageEntity> messageEntities = dao.findAllWithAcidWithIndex(
					jihuiIDString, refreshIndexString);
			if (messageEntities != null && messageEntities.size() > 0) {
				for (int i = 0; i < messageEntities.size(); i++) {
					messages_deal.add(0, messageEntities.get(i));
					refreshIndexString = messageEntities.get(i).getIndex();
					Log.e("LiaoTianAct","get the local data and the refresh index:"+refreshIndexString);
				}
				adapter.notifyDataSetChanged();
				xListView.stopRefresh();
			} else {
				xListView.stopRefresh();
			}
		}
	}

	/**
	 * Refetches from index "0" with isloadMore true; messages already shown are skipped by the
	 * index check in case 1, so only new ones are appended.
	 */
	@Override
	public void onLoadMore() {
		isloadMore = true;
		new GetMessageThread("0").start();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("pagehdactview");
		MobclickAgent.onResume(this);
	}

	/**
	 * Checks the field voiceFileId rather than fid; case 100 passes that field, so they match.
	 * Clearing voiceFileId and recoderTime afterwards makes a repeated call do nothing until the
	 * next upload.
	 */
	public void sendYuyin(String fid) {
		if (voiceFileId != null) {
			sendMessage = new MessageEntity();
			sendMessage.setSuid(MyMsg.getInstance().getId());
			sendMessage.setSuname(MyMsg.getInstance().getName());
			sendMessage.setSuheader(MyMsg.getInstance().getHeader());
			sendMessage.setAcid(jihui.getId());
			sendMessage.setContent("");
			sendMessage.setcType("sound");
			sendMessage.setPhoto("");
			sendMessage.setVoice(fid);
			sendMessage.setLength(recoderTime + "");
			sendMessage.setTime(getStringTime());
			MyRunnable runnable = new MyRunnable(sendMessage);
			runnable.start();
			showSendPD();
			voiceFileId = null;
			recoderTime = 0;
		}

	}

	/**
	 * Only the voice path opens this dialog; handler case 2 closes it.
	 */
	public void showSendPD() {
		pd = ProgressDialog.show(LiaoTianAct.this, "提示", "正在发送...");
	}

	public void canclePD() {
		if (pd != null) {
			pd.dismiss();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
		MobclickAgent.onPageEnd("pagehdactview");
		MobclickAgent.onPause(this);
	}

	/**
	 * Current local time formatted as yyyy-MM-dd HH:mm:ss, used as the time of an outgoing
	 * message.
	 */
	private String getStringTime() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = sdf.format(date);
		return time;
	}

	/**
	 * Layout is finished once the window has focus, so the box position measured here is real.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		getEditY();
	}

	private void getEditY() {
		contentEdit.getLocationInWindow(location);
		locationEditY = location[1];
		Log.d("LiaoTianAct", "----" + location[1]);
	}

	private static String content = "";

	/**
	 * Gallery result: the file path comes from the MediaStore DATA column. The image is scaled to
	 * a longest side of 640, compressed to about 100 KB, written to a file and uploaded with its
	 * size. The camera result uses the bitmap in the "data" extra and skips the scaling step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case DialogUtil.PICKPHOTO_NOCROP:
				// 从相册选取的图片
				if (resultCode == RESULT_OK) {
					Uri selectedImage = data.getData();
					String[] filePathColumns = { MediaStore.Images.Media.DATA };
					Cursor c = getContentResolver().query(selectedImage,
							filePathColumns, null, null, null);
					c.moveToFirst();
					int columnIndex = c.getColumnIndex(filePathColumns[0]);
					String picturePath = c.getString(columnIndex);
					c.close();
					Bitmap bit_pick = BitmapFactory.decodeFile(picturePath);
					bit_pick = zoomImg(bit_pick);
					bit_pick = compressImage(bit_pick);
					File f = null;
					boolean canWrite = true;
					try {
						f = write(Bitmap2Bytes(bit_pick));
					} catch (IOException e) {
						Toast.makeText(this, "写入文件失败！", Toast.LENGTH_SHORT)
								.show();
						canWrite = false;
					}
					if (canWrite) {
						String headerPath = f.toString();
						int width = bit_pick.getWidth();
						int height = bit_pick.getHeight();
						long size = 0;
						try {
							size = getFileSizes(f);
						} catch (Exception e) {
							Log.e("LiaoTianAct", "获取文件大小失败");
						}
						upLoadPhoto(headerPath, width, height, size);
					}
				} else {
					Toast.makeText(LiaoTianAct.this, "获取不到图片",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case DialogUtil.CAMERA_NOCROP:
				// 相机拍摄的照片
				Bundle bundle = data.getExtras();
				Bitmap bitmap = (Bitmap) bundle.get("data");// 获取相机返回的数据，并转换为Bitmap图片格式
				bitmap = compressImage(bitmap);
				Log.e("LiaoTianAct", bitmap + "");
				File f = null;
				boolean canWrite = true;
				try {
					f = write(Bitmap2Bytes(bitmap));
				} catch (IOException e) {
					Toast.makeText(this, "写入文件失败！", Toast.LENGTH_SHORT).show();
					canWrite = false;
				}
				if (canWrite) {
					String headerPath = f.toString();
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					long size = 0;
					try {
						size = getFileSizes(f);
					} catch (Exception e) {
						Log.e("LiaoTianAct", "获取文件大小失败");
					}
					upLoadPhoto(headerPath, width, height, size);
				}
				break;
			}
		}
	}

	/**
	 * Encodes the bitmap as JPEG at quality 80. The written file is therefore re-encoded once more
	 * after compressImage.
	 */
	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		return baos.toByteArray();
	}

	/**
	 * Always writes to one fixed path, deleting any earlier file first, so each new image replaces
	 * the previous one.
	 */
	public static File write(byte[] bs) throws IOException {
		File f = new File("/sdcard/test.jpg");
		if (f.exists()) {
			f.delete();
			f.createNewFile();
		} else {
			f.createNewFile();
		}
		FileOutputStream out = new FileOutputStream(f);
		out.write(bs);
		out.flush();
		out.close();
		return f;
	}

	/**
	 * Lowers JPEG quality in steps of 10 until the encoding is at most 100 KB, counted in whole
	 * kilobytes. Quality 100 is encoded twice, once before the loop and once in its first pass.
	 * For example, if 100 gives 300 KB, the loop tries 100, 90, 80 and so on, then decodes the
	 * last encoding back into a bitmap.
	 */
	private Bitmap compressImage(Bitmap image) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		int options = 100;
		while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩

			baos.reset();// 重置baos即让下一次的写入覆盖之前的内容
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;// 每次都减少10
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片

		return bitmap;
	}

	/**
	 * Uploads the file at filePath on a background thread, with its width, height and size, and
	 * posts the reply to h as what 4.
	 */
	private void upLoadPhoto(final String filePath, final int width,
			final int height, final long size) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject obj = new JSONObject();
				try {
					obj.put("k", MyMsg.getInstance().getKey());
					obj.put("u", MyMsg.getInstance().getId());
					obj.put("fwidth", "" + width);
					obj.put("fheight", "" + height);
					obj.put("fsize", "" + size);
					obj.put("ftype", "photo");
					obj.put("candel", "0");
					obj.put("upend", "1");
					obj.put("ext", "jpg");
					String result = HttpUtil.execute(
							"https://data.chat-service.example/xl/file_upload",
							obj.toString(), filePath, 0, 0);
					Log.e("LiaoTianAct", result + "----");
					h.sendMessage(h.obtainMessage(4, result));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Length in bytes; File.length returns 0 when the file does not exist.
	 */
	private long getFileSizes(File f) {// 取得文件大小
		return f.length();
	}

	/**
	 * Scales so the longer side becomes 640 and keeps the aspect ratio, enlarging small images
	 * too. For example, 1280x960 becomes 640x480 (scale 0.5), 960x1280 becomes 480x640, and
	 * 320x240 becomes 640x480.
	 */
	public static Bitmap zoomImg(Bitmap bm) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		int setWidth;
		int setHeight;
		if (width <= height) {
			setHeight = 640;
			setWidth = (int) ((float) width * setHeight / height);
		} else {
			setWidth = 640;
			setHeight = (int) (height * 640.0 / width);
		}
		float scaleWidth = (float) setWidth / width;
		float scaleHeight = (float) setHeight / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
				true);
		return newbm;
	}

	/**
	 * Hold-to-record on yuyinBtn. Returning true consumes every event, so its click listener never
	 * fires. Down starts the tick timer, the recorder and the popup. Move switches the popup to
	 * its cancel state after the finger slides more than 100 px up. Up or cancel stops both, then
	 * discards or uploads the clip.
	 */
	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		switch (arg1.getAction()) {
		case MotionEvent.ACTION_DOWN:
			recoderTime = 0;
			timer = new Timer();
			task = new TimerTask() {
				@Override
				public void run() {
					h.sendEmptyMessage(10);

				}
			};
			// The first tick comes 100 ms after the press, then one every second. A 2.5 s hold
			// gives ticks at 100, 1100 and 2100 ms, so recoderTime is 3.
			timer.schedule(task, 100, 1000);

			// 开始录音
			recoderFileName = getFileName();
			oldTime = System.currentTimeMillis();

			recoderUtil = new RecoderUtil();
			recoderUtil.start(recoderFileName);
			downY = arg1.getRawY();
			luYinPop = new LuYinPop(this, 720);
			luYinPop.showAtLocation((View) findViewById(R.id.liaotian_all),
					Gravity.CENTER, 0, 0);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:

			if (task != null) {
				task.cancel();
			}
			if (timer != null) {
				timer.cancel();
				timer = null;
			}

			nowTime = System.currentTimeMillis();
			currentY = arg1.getRawY();
			// Positive when the finger moved up. For example, down at y 900 and up at y 750 gives
			// 150, which is over 100, so the clip is discarded.
			distance = -(currentY - downY);
			recoderUtil.stop();
			// A clip held under 1000 ms is deleted before any upload; otherwise an upward slide
			// cancels it and anything else uploads it.
			if (nowTime - oldTime < 1000) {
				Toast.makeText(LiaoTianAct.this, "时间太短，请重新录制",
						Toast.LENGTH_SHORT).show();
				deletFile();
			} else {
				if (distance > 100) {
					deletFile();
					Toast.makeText(LiaoTianAct.this, "取消本次录音，请重新录制",
							Toast.LENGTH_SHORT).show();
				} else {
					complete();
				}
			}
			luYinPop.dismiss();
			break;
		case MotionEvent.ACTION_MOVE:
			currentY = arg1.getRawY();
			distance = -(currentY - downY);
			luYinPop.updateState((int) recoderUtil.getAmplitudeEMA());
			if (distance > 100) {
				luYinPop.setQuxiao();
			} else {
				luYinPop.setLuyin();
			}
			break;
		}
		return true;
	}

	Timer timer = null;
	TimerTask task = null;

	private float downY = 0;
	private float currentY = 0;
	private float distance = 0;
	private long oldTime = 0;
	private long nowTime = 0;
	public static String recoderFileName = "";

	/**
	 * Names the file by year, month, day, 12-hour hour and minute, so two clips in the same minute
	 * get the same name. deletFile and complete use the static recoderFileName set from it.
	 */
	private String getFileName() {
		SimpleDateFormat f = new SimpleDateFormat("yy_MM_dd_hh_mm");
		Date date = new Date();
		String name_ = f.format(date);
		String name = "recoder_" + name_ + ".amr";
		return name;
	}

	/**
	 * Deletes the current clip from Constants.RECODER_DIR_HEAD if it exists.
	 */
	private void deletFile() {
		File file = new File(Constants.RECODER_DIR_HEAD + recoderFileName);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Uploads the clip with its size and the tick count under the key "lenght", and posts the
	 * reply to h as what 100. Exceptions are swallowed, so a failure produces no message.
	 */
	public void complete() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject obj = new JSONObject();
					obj.put("k", MyMsg.getInstance().getKey());
					obj.put("u", MyMsg.getInstance().getId());
					File f = new File(Constants.RECODER_DIR_HEAD
							+ recoderFileName);
					long fsize = getFileSizes(f);
					obj.put("fsize", fsize);
					obj.put("ftype", "sound");
					obj.put("candel", "0");
					obj.put("upend", "1");
					obj.put("ext", "amr");
					obj.put("lenght", recoderTime + "");
					String result = HttpUtil.execute(
							"https://data.chat-service.example/xl/file_upload",
							obj.toString(), Constants.RECODER_DIR_HEAD
									+ recoderFileName, 0, 0);
					h.sendMessage(h.obtainMessage(100, result));
				} catch (Exception e) {
				}
			}
		}).start();

	}

	/**
	 * Seconds counted by the tick timer; reset on each press and after sendYuyin.
	 */
	public int recoderTime = 0;

	/**
	 * The uploaded clip's file id, set by handler case 100 and consumed by sendYuyin.
	 */
	public String voiceFileId = null;

	/**
	 * Sends the join request for this record on a background thread; the reply goes to h as what
	 * 5.
	 */
	protected void baoMing() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject object = new JSONObject();
					object.put("u", MyMsg.getInstance().getId());
					object.put("k", MyMsg.getInstance().getKey());
					object.put("aid", jihui.getId());
					String result = HttpUtil.execute(
							"https://data.chat-service.example/xl/join_activity",
							object.toString(), null, 0, 0);
					h.sendMessage(h.obtainMessage(5, result));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Loads the local messages for the given id starting at index "0" into message_loacal and logs
	 * how many were found.
	 */
	private void readSqlite(String jihuiid) {
		message_loacal = dao.findAllWithAcidWithIndex(jihuiid, "0");
		if (message_loacal != null) {
			Log.d("LiaoTianAct", message_loacal.size() + "read messages size");
		}
	}

}
