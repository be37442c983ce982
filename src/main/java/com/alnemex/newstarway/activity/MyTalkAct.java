/*
 * Runs a one-to-one chat screen. It fetches pages of messages on background threads, merges them
 * into an adapter-backed list keyed by each message's index, and caches every entry through a
 * local DAO, reading that cache instead when there is no network. Sending text, a photo or a voice
 * clip ends in a background HTTP call whose reply reaches the main-thread handler by code: 1 for a
 * fetched page, 2 for a send result, 4 for a photo upload, 100 for a voice upload and 10 for a
 * recording tick. A successful send switches to load-more mode and refetches from index "0", so
 * the new message shows up at the tail. The launching intent must carry a "user" extra, or
 * onCreate finishes the activity.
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
import com.alnemex.newstarway.entity.MessageEntity;
import com.alnemex.newstarway.entity.User;
import com.alnemex.newstarway.sql.MessageSqliteManagerUtil;
import com.alnemex.newstarway.ui.LuYinPop;
import com.alnemex.newstarway.ui.MyChatView;
import com.alnemex.newstarway.ui.XListView;
import com.alnemex.newstarway.utils.DialogUtil;
import com.alnemex.newstarway.utils.FileUtil;
import com.alnemex.newstarway.utils.HttpUtil;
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
 * Acts as its own click, touch, scroll, chat-panel and pull-list listener. onClick and onTouch
 * therefore dispatch on view ids and event actions within this one instance.
 */
public class MyTalkAct extends Activity implements View.OnClickListener,
		MyChatView.OnGetChatListener, AbsListView.OnScrollListener, View.OnTouchListener,
		XListView.IXListViewListener {

	public static final String TAG_STRING = "MyTalkAct";
	private static String content = "";
	public ProgressDialog pd;

	private XListView xListView;
	private MyChatView chatView;
	private TextView titleTv;

	private RelativeLayout editLayout;
	private Button sendBtn, yuyinBtn, sendYuyinBtn, baomingButton;
	private ImageView addPhoto, chatIv;
	private FrameLayout backIV;
	private EditText contentEdit;
	private FinalLiaotianAdapter adapter;
	private String count = "15";
	private User user_get;
	InputMethodManager imm = null;
	private List<MessageEntity> messages_get;
	/**
	 * The list the adapter was built over in init. It is changed in place and followed by
	 * notifyDataSetChanged, so assigning a new list here would cut it off from the adapter.
	 */
	private List<MessageEntity> messages_deal = new ArrayList<MessageEntity>();
	/**
	 * Holds the entry being parsed in handler case 1. It is overwritten for each element of a
	 * fetched page.
	 */
	private MessageEntity message = null;
	private MessageEntity sendMessage = null;
	private String sendContent = "";// 发送的内容

	/**
	 * First visible list position, kept current by onScroll. onRefresh copies it into
	 * scrollToPosition so the list can return there after older entries are prepended.
	 */
	private int firstItem = 0;
	private String pID = "";// 图库或者拍照之后的图片id
	private String voice = "";// 语音的id 暂时未用
	private String length = "0";// 语音的长度 暂时未用

	/**
	 * Set from the partner's id in onCreate and used as the chat key for every DAO lookup.
	 */
	private String aidString = "";// 聊天对象的id
	/**
	 * After each parse this holds the index of the last entry processed. onRefresh sends it as the
	 * starting index for the next page.
	 */
	private String refreshIndexString = "0";// 刷新获取的最新的index ，用来记录获取记会回的index

	private String orderString = "1";
	/**
	 * Page size sent as "count" with every fetch.
	 */
	private String countString = "15";
	private int locationEditY = 0;

	/**
	 * Background thread that posts one outgoing message. The constructor copies the entity's field
	 * values, so later reassignments of sendMessage do not change the request.
	 */
	class MyRunnable extends Thread {
		private String ctype;
		private String photoID;
		private String voiceID;
		private String voiceLength;
		private String aid;
		private String text;

		public MyRunnable(MessageEntity sendmsg) {
			this.ctype = sendmsg.getcType();
			this.photoID = sendmsg.getPhoto();
			this.voiceID = sendmsg.getVoice();
			this.voiceLength = sendmsg.getLength();
			this.aid = sendmsg.getAcid();
			this.text = sendmsg.getContent();
		}

		/**
		 * Builds the request from the session id and key plus the copied fields, then hands the
		 * reply (null included) to the handler as code 2. A JSONException is only printed, so
		 * nothing reaches the handler in that case.
		 */
		public void run() {
			try {
				JSONObject obj = new JSONObject();
				obj.put("u", MyMsg.getInstance().getId());
				obj.put("k", MyMsg.getInstance().getKey());
				obj.put("aid", aid);
				obj.put("ctype", ctype);
				obj.put("text", text);
				obj.put("photo", photoID);
				obj.put("voice", voiceID);
				obj.put("voiceext", "amr");
				obj.put("length", voiceLength);
				String result = HttpUtil.execute("https://api.chatapp.example/xl/add_hd_chat2", obj.toString(),
						null, 0, 0);
				handler.sendMessage(handler.obtainMessage(2, result));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Switches between the voice toggle and the send button. Empty text shows the voice toggle,
	 * and any text shows the send button.
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Log.d("MyTalkAct", s + "---" + start + "----" + before + "---"
					+ count);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			Log.d("MyTalkAct", s + "+++++" + start + "+++++" + after + "---"
					+ count);
		}

		@Override
		public void afterTextChanged(Editable s) {
			Log.d("MyTalkAct", s.toString());
			if (s.toString().length() == 0) {
				sendYuyinBtn.setVisibility(View.VISIBLE);
				sendBtn.setVisibility(View.GONE);
			} else {
				sendYuyinBtn.setVisibility(View.GONE);
				sendBtn.setVisibility(View.VISIBLE);
				// Updated only for non-empty text. The send click reads the edit box directly
				// anyway.
				sendContent = s.toString();
			}
		}
	};
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread. This is how the worker threads get their results onto views.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// Runs for every message code, including the recording tick 10, so both pull
			// indicators are stopped on each one.
			xListView.stopLoadMore();
			xListView.stopRefresh();
			switch (msg.what) {
			case 1:
				String c, m, index;
				c = m = index = "";
				if (msg.obj != null) {
					String data = msg.obj.toString();
					try {
						JSONObject obj_get = new JSONObject(data);
						// Each key is read only after HttpUtil.getReturnValue reports it as
						// non-null. An absent key keeps the empty-string default instead of making
						// getString throw.
						if (HttpUtil.getReturnValue(obj_get.toString(),
								new String[] { "c" }) != null) {
							c = obj_get.getString("c");
						}
						if (HttpUtil.getReturnValue(obj_get.toString(),
								new String[] { "m" }) != null) {
							m = obj_get.getString("m");
						}
						// Only code "1" counts as success. For any other code the page is dropped.
						if (c.equals("1")) {
							if (HttpUtil.getReturnValue(obj_get.toString(),
									new String[] { "d" }) != null) {
								JSONArray array = obj_get.getJSONArray("d");
								messages_get = new ArrayList<MessageEntity>();
								for (int i = 0; i < array.length(); i++) {
									String msgIdString = "", suuid = "", suname = "", suheader = "",
													photoString = "", vextString = "", rtypeString = "",
													ctypeString = "", acidString = "",
													timeString = "", contString = "";

									// A fresh entity is created for each array element, so the
									// list never shares one instance between rows.
									message = new MessageEntity();
									JSONObject obj = array.optJSONObject(i);
									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "id" }) != null) {
										msgIdString = obj.getString("id");
										message.setMsgId(msgIdString);
									}
									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "index" }) != null) {
										index = obj.getString("index");
										message.setIndex(index);
										// Overwritten for each element, so after the loop it holds
										// the index of the page's last element.
										refreshIndexString = index;
										Log.e("MyTalkAct",
												i
														+ "------"
														+ index);

									}
									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "voice" }) != null) {
										String voiceString = obj.getString("voice");
										message.setVoice(voiceString);// 语音文件id
									}
									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "vext" }) != null) {
										vextString = obj.getString("vext");
										message.setVext(vextString);
									}

									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "suid" }) != null) {
										suuid = obj.getString("suid");
										message.setSuid(suuid);
									}
									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "photo" }) != null) {
										photoString = obj.getString("photo");
										message.setPhoto(photoString);// 图片的id
									}

									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "suheader" }) != null) {
										suheader = obj.getString("suheader");
										message.setSuheader(suheader);
									}
									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "suname" }) != null) {
										suname = obj.getString("suname");
										message.setSuname(suname);
									}
									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "length" }) != null) {
										String lengString = obj
												.getString("length");
										message.setLength(lengString);// 语音的长度
									}
									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "rtype" }) != null) {
										rtypeString = obj.getString("rtype");
										message.setRtype(rtypeString);
									}
									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "ctype" }) != null) {
										ctypeString = obj.getString("ctype");
										message.setcType(ctypeString);// 消息类别
									}
									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "acid" }) != null) {
										acidString = obj.getString("acid");
										message.setAcid(acidString);
									}
									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "time" }) != null) {
										timeString = obj.getString("time");
										message.setTime(timeString);
									}
									if (HttpUtil.getReturnValue(obj.toString(),
											new String[] { "text" }) != null) {
										contString = obj.getString("text");
										message.setContent(contString);// 消息里的正文
									}

									// 判断是否已经包含index已经获取的消息
									indexStrings = new ArrayList<String>();
									// The index list is rebuilt from messages_deal for each
									// incoming element, so entries added earlier in the same page
									// also count as duplicates. Example: if the list holds "20"
									// and the page brings "20" then "19", the "20" entry is
									// skipped and "19" is added.
									for (int j = 0; j < messages_deal.size(); j++) {
										indexStrings.add(messages_deal.get(j)
												.getIndex());
										Log.e("MyTalkAct", messages_deal.get(j).getIndex()+"+++++++++++++++"+j);
									}
									if (!indexStrings.contains(message
											.getIndex())) {
										// 加载更多时加在末尾，刷新时加在开头
										if (isloadMore) {
											// Load-more appends at the tail. Refresh inserts each
											// element at position 0, so for a page A, B the list
											// begins B, A: the page's last element ends up on top.
											messages_deal.add(message);
										}else {
											messages_deal.add(0, message);
										}
									}
									// The notify and scroll steps run inside the loop, once per
									// element rather than once per page.
									adapter.notifyDataSetChanged();
									
									if (isloadMore) {
										// In load-more mode the list scrolls to the bottom. After
										// a refresh it returns to the position saved by onRefresh.
										xListView
												.smoothScrollToPosition(messages_deal
														.size());
									}
									if (!isloadMore) {
										xListView
												.smoothScrollToPosition(scrollToPosition);
									}
									// 缓存到本地
									if (dao.findByIdAndAcid(message.getMsgId(),
											aidString) != null) {

										// The cache is upserted by message id and partner id: an
										// existing row is updated, otherwise the entry is saved.
										// This runs even for entries skipped as duplicates above,
										// so cached rows follow the server's latest copy.
										dao.update(message,
												message.getMsgId());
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
					// A null reply means the HTTP call produced nothing, and a network-error toast
					// is shown.
					Toast.makeText(MyTalkAct.this, "网络连接出错",
							Toast.LENGTH_SHORT).show();
				}
				break;

			// Reply to a text, voice or photo send, whether posted by MyRunnable or by
			// sendTuPianShixin.
			case 2:
				// 发送消息的返回结果
				String c1, m1, id1, index1;
				c1 = m1 = id1 = index1 = "";
				if (msg.obj != null) {
					String data2 = msg.obj.toString();
					try {
						JSONObject obj = new JSONObject(data2);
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
							id1 = obj.getString("id");
						}

						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "index" }) != null) {
							index1 = obj.getString("index");
						}

						if (c1.equals("1")) {
							// No local echo exists, so on success the list is refetched from index
							// "0" in load-more mode. New entries are appended at the tail and
							// scrolled into view, while ones already present are filtered out by
							// index.
							isloadMore = true;
							// 重新获取最新的消息
							new GetMessageThread("0").start();
						} else {
							// On failure the server's "m" text is shown as the toast.
							Toast.makeText(MyTalkAct.this, m1,
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(MyTalkAct.this, "网络连接失败",
							Toast.LENGTH_SHORT).show();
				}
				break;

			// Reply to a photo upload. On code "1" the returned "fid" is sent as a photo message
			// to the current partner, and that send's reply comes back as case 2.
			case 4:

				if (msg.obj != null) {
					String dataU = msg.obj.toString();
					String cu, mu, fid;
					cu = mu = fid = "";
					try {
						JSONObject obj = new JSONObject(dataU);
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "c" }) != null) {
							cu = obj.getString("c");
						}
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "m" }) != null) {
							mu = obj.getString("m");
						}
						if (HttpUtil.getReturnValue(obj.toString(),
								new String[] { "fid" }) != null) {
							fid = obj.getString("fid");
						}
						if (cu.equals("1")) {

							// 跳到发送图片

							sendMessage = sendTuPianShixin(fid, user_get.getId(),handler);

						} else {
							Toast.makeText(MyTalkAct.this, mu + "",
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {

					Toast.makeText(MyTalkAct.this, "发送失败",
							Toast.LENGTH_SHORT).show();

				}
				break;
			// Reply to a voice upload. The "fid" is stored before the code is checked, and
			// sendYuyin proceeds only while voiceFileId is non-null. Code "1002" does nothing, and
			// any exception in this branch is dropped.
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

							Toast.makeText(MyTalkAct.this, "录制完成",
									Toast.LENGTH_LONG).show();

							sendYuyin(voiceFileId);
						} else if (c_luyin.equals("1002")) {

						} else {
							Toast.makeText(MyTalkAct.this,
									"录音上传失败" + m_luyin, Toast.LENGTH_LONG)
									.show();

						}
					} catch (Exception e) {
					}
				}

				break;
			// Tick from the recording timer: the first arrives after 100 ms, then one per second.
			// Example: holding for about 3.5 s gives ticks at 0.1, 1.1, 2.1 and 3.1 s, so
			// recoderTime is 4 and that is sent as the clip length.
			case 10:

				recoderTime += 1;
				break;
			}
		};
	};
	/**
	 * Created on ACTION_DOWN, then cancelled and nulled on ACTION_UP or ACTION_CANCEL.
	 */
	Timer timer = null;
	TimerTask task = null;

	/**
	 * Set by handler case 100 and cleared by sendYuyin once the voice message has been posted.
	 */
	public String voiceFileId = null;
	public int recoderTime = 0;

	/**
	 * Fetches one page for the current partner from the given index. init, onLoadMore and the
	 * post-send refetch pass "0", and onRefresh passes refreshIndexString.
	 */
	class GetMessageThread extends Thread {
		private String index;

		public GetMessageThread(String index) {
			super();
			this.index = index;
		}

		@Override
		public void run() {
			super.run();
			try {
				JSONObject obj = new JSONObject();
				obj.put("u", MyMsg.getInstance().getId());
				obj.put("k", MyMsg.getInstance().getKey());
				obj.put("aid", user_get.getId());
				obj.put("index", index);
				obj.put("order", "1");
				obj.put("count", countString);
				String result = HttpUtil.execute("https://api.chatapp.example/xl/get_hd_chat_list2",
						obj.toString(), null, 0, 0);
				// The reply, null included, is handed to the handler as code 1. A JSONException is
				// only logged.
				handler.sendMessage(handler.obtainMessage(1, result));
			} catch (JSONException e) {
				Log.e("MyTalkAct", "error:  jsonexception");
			}
		}

	}

	/**
	 * Raw screen Y of the press on the record button. distance is positive when the finger has
	 * moved up from this point.
	 */
	private float downY = 0;
	private float currentY = 0;
	private float distance = 0;
	/**
	 * Press time, compared with release time so clips shorter than 1000 ms are rejected.
	 */
	private long oldTime = 0;
	private long nowTime = 0;
	private List<MessageEntity> message_loacal = new ArrayList<MessageEntity>();
	private MessageEntityDao dao;
	private LuYinPop luYinPop;
	private RecoderUtil recoderUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.liaotian);
		// The intent must carry extras. A missing "user" value finishes the activity before any
		// view is set up.
		user_get = (User) getIntent().getExtras().get("user");
		if (user_get == null) {

			finish();
			return;

		}

		aidString = user_get.getId();
		// The DAO has to exist before init, because init's offline path reads cached messages from
		// it.
		dao = new MessageSqliteManagerUtil(this);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		init();
	}

	/**
	 * Handles the camera and gallery requests started by DialogUtil. Results other than RESULT_OK
	 * are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case DialogUtil.CAMERA_NOCROP:
				Bundle bundle = data.getExtras();
				// The camera path uses the bitmap in the "data" extra, which is the camera's
				// thumbnail. This path skips zoomImg.
				Bitmap bitmap = (Bitmap) bundle.get("data");// 获取相机返回的数据，并转换为Bitmap图片格式，这是缩略图
				Bitmap compressed = compressImage(bitmap);
				Log.e("MyTalkAct", compressed + "");
				boolean canWrite = true;
				File f = null;
				try {
					// The compressed bitmap is re-encoded at JPEG quality 80 by Bitmap2Bytes
					// before being written to disk.
					f = write(Bitmap2Bytes(compressed));
				} catch (IOException e1) {
					Toast.makeText(MyTalkAct.this, "写入文件失败！",
							Toast.LENGTH_SHORT).show();
					canWrite = false;
				}
				// The upload starts only after a successful write. size stays 0 if reading the
				// file length fails.
				if (canWrite) {
					String photoPath = f.toString();
					int width = compressed.getWidth();
					int height = compressed.getHeight();
					long size = 0;
					try {
						size = getFileSizes(f);
					} catch (Exception e) {
						Log.e("MyTalkAct", "获取文件大小失败");
					}

					upLoadPhoto(photoPath, width, height, size);
				}
				break;

			case DialogUtil.PICKPHOTO_NOCROP:
				if (resultCode == RESULT_OK) {
					Uri selectedImage = data.getData(); // 获取系统返回的照片的Uri

					String[] filePathColumn = { MediaStore.Images.Media.DATA }; // 从系统表中查询指定Uri对应的照片

					// Resolves the picked Uri to a file path through the MediaStore DATA column,
					// so the image can be decoded from disk.
					Cursor c = this.getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);

					c.moveToFirst();

					int columnIndex = c
							.getColumnIndex(filePathColumn[0]);

					String picturePath = c.getString(columnIndex);

					c.close();
					Bitmap bit_pick = BitmapFactory.decodeFile(picturePath);

					// The longer side is scaled to 640 before the size-driven compression, so the
					// compression loop works on a smaller bitmap.
					bit_pick = zoomImg(bit_pick);
					bit_pick = compressImage(bit_pick);

					boolean canWrite_pick = true;

					File f_pick = null;

					try {
						f_pick = write(Bitmap2Bytes(bit_pick));
					} catch (IOException e) {

						Toast.makeText(MyTalkAct.this, "写入文件失败！",
								Toast.LENGTH_SHORT).show();
						canWrite_pick = false;

					}
					if (canWrite_pick) {
						String photoPath = f_pick.toString();

						// The reported dimensions come from the scaled bitmap. Re-encoding in
						// Bitmap2Bytes keeps those dimensions.
						int width = bit_pick.getWidth();
						int height = bit_pick.getHeight();
						long size = 0;
						try {
							size = getFileSizes(f_pick);
						} catch (Exception e) {
							Log.e("MyTalkAct", "获取文件大小失败");
						}

						upLoadPhoto(photoPath, width, height, size);
					}

				} else {
					Toast.makeText(MyTalkAct.this, "获取不到图片", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}

	}

	private void init() {
		// The first page is loaded in refresh mode, so its entries are prepended.
		isloadMore = false;
		baomingButton = (Button) findViewById(R.id.liaotian_title_baoming_btn);
		baomingButton.setVisibility(View.GONE);
		editLayout = (RelativeLayout) findViewById(R.id.liaotian_frag_edit_layout);
		titleTv = (TextView) findViewById(R.id.liaotian_frag_title_tv);

		titleTv.setText(user_get.getName());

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

		adapter = new FinalLiaotianAdapter(this, messages_deal);
		xListView.setAdapter(adapter);
		// When online, the newest page is fetched from index "0". When offline, cached messages
		// for this partner are read from the DAO starting at index "0".
		if (FileUtil.isNetworkConnected(this)) {
			new GetMessageThread("0").start();
		} else {
			List<MessageEntity> messageEntities = dao.findAllWithAcidWithIndex(
					aidString, "0");
			// Entries are inserted at the head, so they appear in reverse order of the DAO result.
			if (!(messageEntities == null || messageEntities.size() <= 0)) {
				for (int i = 0; i < messageEntities.size(); i++) {
					messages_deal.add(0, messageEntities.get(i));
					// Ends holding the index of the DAO result's last element, which is where the
					// next refresh starts.
					refreshIndexString = messageEntities.get(i).getIndex();
				}
				adapter.notifyDataSetChanged();
				for (int i = 0; i < messageEntities.size(); i++) {
					refreshIndexString = messageEntities.get(i).getIndex();

				}
			}
		}
		view_layout = findViewById(R.id.liaotian_all);
		// Touching the root layout hides the keyboard. Returning false leaves the touch
		// unconsumed, so normal handling still runs.
		view_layout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
				return false;
			}
		});
	}

	private View view_layout;
	private List<String> indexStrings;

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.liaotian_frag_title_iv:

			finish();
			break;

		// Toggles the MyChatView panel and the keyboard in opposite directions. The icon switches
		// so it shows what the next tap will bring up.
		case R.id.liaotian_frag_chat_iv:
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

			DialogUtil.doPickPhotoAction1(MyTalkAct.this);
			break;
		// Tapping the edit box hides the chat panel so the keyboard can take its place.
		case R.id.liaotian_frag_content_edit:
			chatView.setVisibility(View.GONE);
			break;
		case R.id.liaotian_frag_sendtxt_btn:

			// The send button is visible only when the edit box is non-empty, so the text read
			// here is normally non-empty.
			sendContent = contentEdit.getEditableText().toString();

			sendMessage = new MessageEntity();

			sendMessage.setSuid(MyMsg.getInstance().getId());
			sendMessage.setSuname(MyMsg.getInstance().getName());
			sendMessage.setSuheader(MyMsg.getInstance().getHeader());
			sendMessage.setAcid(user_get.getId());
			sendMessage.setContent(sendContent);
			sendMessage.setcType("text");
			sendMessage.setPhoto("");
			sendMessage.setVoice("");
			sendMessage.setLength("0");
			sendMessage.setTime(getStringTime());

			// Nothing is added to the list here. The message appears only after the server accepts
			// it and the case 2 refetch returns it.
			MyRunnable runnable = new MyRunnable(sendMessage);
			runnable.start();

			// Clearing the box fires the watcher, which swaps the send button back to the voice
			// toggle.
			contentEdit.setText("");
			break;
		// Switches between typing and the hold-to-record button, hiding the keyboard when
		// switching to recording.
		case R.id.liaotian_frag_sendtxt_yuyin_btn:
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

	@Override
	public void onRefresh() {
		Log.e("MyTalkAct", refreshIndexString + "--refreshindex");
		isloadMore = false;
		// Saves the first visible position so that handler case 1 scrolls back to it after
		// prepending.
		scrollToPosition = firstItem;
		if (FileUtil.isNetworkConnected(this)) {
			new GetMessageThread(refreshIndexString).start();
		} else {
			// Offline refresh: cached entries from refreshIndexString onward are prepended, and
			// the refresh index moves to the last one read.
			List<MessageEntity> messageEntities = dao.findAllWithAcidWithIndex(
					aidString, refreshIndexString);
			if (!(messageEntities == null || messageEntities.size() <= 0)) {
				for (int i = 0; i < messageEntities.size(); i++) {
					messages_deal.add(0, messageEntities.get(i));
					refreshIndexString = messageEntities.get(i).getIndex();
					Log.e("MyTalkAct", "get the local data and the refresh index:"
							+ refreshIndexString);
				}
				adapter.notifyDataSetChanged();
				// No handler message is involved on this path, so the refresh indicator is stopped
				// directly.
				xListView.stopRefresh();
			} else {
				xListView.stopRefresh();
			}
		}
	}

	/**
	 * Static, so it is shared by every instance. When true, fetched entries are appended and the
	 * list scrolls to the bottom; when false, they are prepended.
	 */
	public static boolean isloadMore = true;

	/**
	 * Fetches from index "0" in append mode. This method has no offline branch.
	 */
	@Override
	public void onLoadMore() {
		isloadMore = true;
		new GetMessageThread("0").start();
	}

	/**
	 * Implements hold-to-record on the voice button: the press starts the recorder, the timer and
	 * the popup; moves update the popup; release either discards or uploads.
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

					handler.sendEmptyMessage(10);

				}
			};
			// First tick after 100 ms, then every 1000 ms. Each tick adds one second to
			// recoderTime through handler case 10.
			timer.schedule(task, 100, 1000);

			// The file name is fixed at press time. complete and deletFile both rebuild the path
			// from recoderFileName.
			recoderFileName = getFileName();
			oldTime = System.currentTimeMillis();
			recoderUtil = new RecoderUtil();
			recoderUtil.start(recoderFileName);

			downY = arg1.getRawY();
			luYinPop = new LuYinPop(this, 720);
			luYinPop.showAtLocation((View) findViewById(R.id.liaotian_all),
					Gravity.CENTER, 0, 0);

			break;
		case MotionEvent.ACTION_MOVE:
			currentY = arg1.getRawY();
			distance = -(currentY - downY);

			// Refreshes the popup on every move with the recorder's amplitude value.
			luYinPop.updateState((int) recoderUtil.getAmplitudeEMA());

			// Dragging more than 100 px upward shows the cancel state. The same threshold decides
			// the outcome on release.
			if (distance > 100) {
				luYinPop.setQuxiao();
			} else {
				luYinPop.setLuyin();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Stops the ticks before the recorder stops, so recoderTime holds the final length.
			if (task != null) {

				task.cancel();
			}
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			nowTime = System.currentTimeMillis();

			currentY = arg1.getRawY();
			distance = -(currentY - downY);
			recoderUtil.stop();
			// Example: released after 800 ms, the file is deleted; held 1500 ms and dragged 150 px
			// up, it is deleted as cancelled; held 1500 ms without dragging up, it is uploaded.
			if (nowTime - oldTime < 1000) {
				Toast.makeText(MyTalkAct.this, "时间太短，请重新录制",
						Toast.LENGTH_SHORT).show();
				deletFile();
			} else if (distance > 100) {
				deletFile();
				Toast.makeText(MyTalkAct.this, "取消本次录音，请重新录制",
						Toast.LENGTH_SHORT).show();

			} else {
				complete();
			}
			luYinPop.dismiss();

		}
		// Consuming every event keeps MOVE and UP coming to this listener for the whole gesture.
		return true;

	}

	/***************************************************** 录 音 *********************************************************/
	public static String recoderFileName = "";

	/**
	 * Sends a "sound" message that refers to the uploaded file id, with recoderTime as its length.
	 * Both are reset afterwards, so one upload is sent once.
	 */
	public void sendYuyin(String fid) {
		if (voiceFileId != null) {
			sendMessage = new MessageEntity();
			sendMessage.setSuid(MyMsg.getInstance().getId());
			sendMessage.setSuname(MyMsg.getInstance().getName());
			sendMessage.setSuheader(MyMsg.getInstance().getHeader());
			sendMessage.setAcid(user_get.getId());
			sendMessage.setContent("");
			sendMessage.setcType("sound");
			sendMessage.setPhoto("");
			sendMessage.setVoice(fid);
			sendMessage.setLength(recoderTime + "");
			sendMessage.setTime(getStringTime());

			MyRunnable runnable = new MyRunnable(sendMessage);
			runnable.start();

			voiceFileId = null;
			recoderTime = 0;
		}

	}

	/**
	 * Uploads the recorded file under the recording directory, declaring its size and length. The
	 * reply goes to the handler as code 100, and any exception is dropped, so no message is posted
	 * in that case.
	 */
	public void complete() {
		// 这里开始上传录音文件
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

					String result = HttpUtil.execute("https://api.chatapp.example/xl/file_upload",
							obj.toString(), Constants.RECODER_DIR_HEAD
									+ recoderFileName, 0, 0);
					handler.sendMessage(handler.obtainMessage(100, result));
				} catch (Exception e) {
				}
			}
		}).start();

	}

	/**
	 * 获取录音文件名
	 * 
	 * @return
	 */
	private String getFileName() {

		// The pattern has minute resolution and uses "hh", the 12-hour hour field.
		SimpleDateFormat f = new SimpleDateFormat("yy_MM_dd_hh_mm");
		Date date = new Date();
		String name_ = f.format(date);
		String name = "recoder_" + name_ + ".amr";
		return name;
	}

	/**
	 * 录音取消 清除文件
	 */
	private void deletFile() {
		// Rebuilds the path from the current recoderFileName and removes the file only if it
		// exists.
		File file = new File(Constants.RECODER_DIR_HEAD + recoderFileName);
		if (file.exists()) {
			file.delete();
		}

	}

	/***************************************************** 录 音 *******************************************************/
	/**
	 * 获取文件大小
	 */

	private long getFileSizes(File f) {
		// File.length returns 0 for a file that does not exist.
		return f.length();
	}
/**
 * 上传图片
 * @param filePath
 * @param width
 * @param height
 * @param size
 */
	private void upLoadPhoto(final String filePath, final int width,
			final int height, final long size) {
		// Uploads the image file as a "photo" with its declared width, height and size. The reply
		// goes to the handler as code 4.
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject obj = new JSONObject();
				try {
					obj.put("k", MyMsg.getInstance().getKey());
					obj.put("u", MyMsg.getInstance().getId());
					obj.put("fwidth", width + "");
					obj.put("fheight", height + "");
					obj.put("fsize", size + "");
					obj.put("ftype", "photo");
					obj.put("candel", "0");
					obj.put("upend", "1");
					obj.put("ext", "jpg");

					String result = HttpUtil.execute("https://api.chatapp.example/xl/file_upload",
							obj.toString(), filePath, 0, 0);
					Log.e("MyTalkAct", result + "----");
					handler.sendMessage(handler.obtainMessage(4, result));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Re-encodes as JPEG, lowering quality while the output is over 100 KB, then decodes the bytes
	 * back into a Bitmap. The qualities tried run 100, 100, 90, 80 and so on. The size test uses
	 * integer division, so 102,500 bytes (100 KB after truncation) already stops the loop.
	 */
	private Bitmap compressImage(Bitmap image) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 100;
		while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩

			baos.reset(); // 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中

			options -= 10;// 每次都减少10

		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(
				baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中

		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片

		return bitmap;
	}

	/**
	 * Encodes at a fixed JPEG quality of 80, whatever quality compressImage ended on.
	 */
	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		return baos.toByteArray();
	}

	/**
	 * Writes to one fixed path and replaces any file already there, so each new photo overwrites
	 * the previous one.
	 */
	public static File write(byte[] bs) throws IOException {
		String SD_PATH = "/sdcard/test.jpg";
		File f = new File(SD_PATH);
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

	// 缩放方法
	public static Bitmap zoomImg(Bitmap bm) {
		// Scales so the longer side becomes 640 while keeping the aspect ratio. Example: 1280x960
		// gives 640x480 at scale 0.5, and 960x1280 gives 480x640. A square image takes the first
		// branch, and images smaller than 640 are enlarged.
		Bitmap newbm = null;
		// 获得图片的宽高
		int width = bm.getWidth();
		int height = bm.getHeight();
		// 设置想要的大小
		int setWidth = 640;
		int setHeight = 640;
		if (width <= height) {
			setHeight = 640;
			setWidth = (int) ((float) width * setHeight / height);
			// 计算缩放比例
			float scaleWidth = ((float) setWidth) / width;
			float scaleHeight = ((float) setHeight) / height;
			// 取得想要缩放的matrix参数
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			// 得到新的图片
			newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		} else if (width > height) {
			setWidth = 640;

			setHeight = (int) ((float) height * 640.0 / width);
			// 计算缩放比例
			float scaleWidth = ((float) setWidth) / width;
			float scaleHeight = ((float) setHeight) / height;
			// 取得想要缩放的matrix参数
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			// 得到新的图片
			newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);

		}

		return newbm;
	}

	/**
	 * Local time in "yyyy-MM-dd HH:mm:ss", stored in each outgoing message's time field.
	 */
	private static String getStringTime() {

		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = sdf.format(date);

		return time;

	}

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		// Keeps firstItem current for onRefresh.
		firstItem = arg1;
	}

	/**
	 * Target position for the scroll that follows a refresh, set in onRefresh.
	 */
	private int scrollToPosition;

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {

	}

	@Override
	public void getChat(SpannableString editData) {

		// Inserts the spannable from the chat panel at the cursor position, keeping its spans.
		Editable eb = contentEdit.getEditableText();

		int startPosition = contentEdit.getSelectionStart();

		eb.insert(startPosition, editData);

	}

	/**
	 * 发送图片消息
	 * 
	 * @param pid
	 *            返回的图片的id
	 * @param aidString
	 *            聊天对象的id
	 * @param h
	 *            接收发送结果的Handler
	 */
	public static MessageEntity sendTuPianShixin(final String pid,
			final String aidString, final Handler h) {
		// Static so it can be called with any handler. It builds a "photo" entity, posts it on a
		// new thread, and returns the entity at once, before the request finishes. The reply
		// reaches the given handler as code 2.
		final MessageEntity ms = new MessageEntity();
		ms.setSuid(MyMsg.getInstance().getId());
		ms.setSuname(MyMsg.getInstance().getName());
		ms.setSuheader(MyMsg.getInstance().getHeader());
		ms.setAcid(aidString);
		ms.setContent("");
		ms.setcType("photo");
		ms.setPhoto(pid);
		ms.setVoice("");
		ms.setLength("0");
		ms.setTime(getStringTime());

		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject obj = new JSONObject();
				try {
					obj.put("u", MyMsg.getInstance().getId());
					obj.put("k", MyMsg.getInstance().getKey());
					obj.put("aid", aidString);
					obj.put("ctype", ms.getcType());
					obj.put("text", "");
					obj.put("photo", ms.getPhoto());
					obj.put("voice", "");
					obj.put("voiceext", "amr");
					obj.put("length", "0");

					String result = HttpUtil.execute("https://api.chatapp.example/xl/add_hd_chat2",
							obj.toString(), null, 0, 0);

					// The reply, null included, is posted as code 2, so MyTalkAct's handler treats
					// it like any other send.
					h.sendMessage(h.obtainMessage(2, result));

				} catch (JSONException e) {

					e.printStackTrace();

				}

			}
		}).start();
		return ms;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the keyboard when leaving the screen and ends the analytics page that onResume
		// started.
		imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
		MobclickAgent.onPageEnd("pagesixinview");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Uses the same page name as onPause, so each start is paired with an end.
		MobclickAgent.onPageStart("pagesixinview");
		MobclickAgent.onResume(this);
	}

}
