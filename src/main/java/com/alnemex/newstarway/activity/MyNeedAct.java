/*
 * Shows the user's own "need" entries as a chat-style list and lets them post text, photo and
 * voice entries to a remote service. Background threads (GetMessageThread, MyRunnable and the
 * upload threads) make the HTTP calls and hand each JSON reply to handler h, tagged with a message
 * code. h runs on the UI thread and parses the reply, then updates the shared messages list, the
 * adapter, the local dao store and refreshIndex. A voice post goes: touch down, then touch up,
 * then complete(), then code 100, then sendYuyin(), then MyRunnable, then code 2, which reloads
 * the list. A photo goes: onActivityResult(), resize/compress, write(), upLoadPhoto(), then code
 * 4. With no network, the dao supplies previously saved entries.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.alnemex.newstarway.dao.MessageNeedDao;
import com.alnemex.newstarway.entity.JiHuiEntity;
import com.alnemex.newstarway.entity.MessageEntity;
import com.alnemex.newstarway.sql.MessageNeedSqlUtil;
import com.alnemex.newstarway.ui.LuYinPop;
import com.alnemex.newstarway.ui.MyChatView;
import com.alnemex.newstarway.ui.XListView;
import com.alnemex.newstarway.utils.DialogUtil;
import com.alnemex.newstarway.utils.FileUtil;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.newstarway.utils.LiaoTianUtil;
import com.alnemex.newstarway.utils.RecoderUtil;
import com.alnemex.newstarway.utils.TakePhotoUtil;
import com.alnemex.starwayDK.R;
import com.umeng.analytics.MobclickAgent;
import com.why.photoaibum.PhotoAlbumActivity;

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

/*
 * 我的需求
 */
public class MyNeedAct extends Activity implements View.OnClickListener,
		MyChatView.OnGetChatListener, XListView.IXListViewListener, AbsListView.OnScrollListener,
		View.OnTouchListener {

	public static final String TAG = "MyNeedAct";
	private FrameLayout backIV;
	private ImageView chatIv;
	private MyChatView chatView;
	private EditText contentEdit;
	private Button yuyinBtn;
	private Button sendBtn,sendYuyinBtn;
	private XListView xListView;
	private FinalLiaotianAdapter adapter;
	private TextView titleTv;
	private RelativeLayout editLayout;
	private ImageView addPhoto;

	/**
	 * Local store of received entries; filled from handler code 1 and read back when offline.
	 */
	private MessageNeedDao dao;// 本地消息管理，聊天记录

	/* ---------------------------活动聊天内容设置------------------------ */
	InputMethodManager imm = null;// 虚拟键盘的作用
	/**
	 * Backing list shared with the adapter; only touched on the UI thread, in init, onRefresh and
	 * handler h. Index 0 is the top of the list view.
	 */
	private List<MessageEntity> messages = new ArrayList<MessageEntity>();// 本地的消息集合
	private MessageEntity message = null;// 手机上端的消息内容
	/**
	 * Entity last built for sending. MyRunnable copies its fields at construction, so reassigning
	 * this afterwards does not change a post already started.
	 */
	private MessageEntity sendMessage = null;// 需要发送的消息
	private static String content = "";// 发送出去的消息
	private String sendContent = "";// 发送消息的值
	private int firstItem = 0;// listview 第一个item
	private String ctype = "text";// 内容类型text文本；image图像，sound声音。多
								// 个文件存取不连续
	private String pID = "";// 图片ID
	private String voice = "";// 声音资源ID，可根据length值判断是否存在声音内容
	private String length = "0";// 声音时长，单位：秒
	/**
	 * Cursor sent by onRefresh: after each fetch it holds the index of the last entry processed,
	 * server or local.
	 */
	private String refreshIndex = "0";// 刷新的时候更新获取消息列表的最大Index
	/**
	 * Chooses where handler code 1 places new entries: true appends to the end and scrolls down,
	 * false inserts at position 0.
	 */
	private boolean isLoadMore = false;// 设定用户下拉加载还是新活动加载
	/**
	 * Sent as "count" by every GetMessageThread, so both refresh and load-more ask for at most 15
	 * entries per call.
	 */
	private String countString = "15";// 默认每次游标查询数量, 同时设置自动刷新（最新）和加载（历史）

	/* ------------------------------------------------------------------ */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dao must exist before init(), because the offline branch there reads from it.
		dao=new MessageNeedSqlUtil(this);
		setContentView(R.layout.liaotian);
		imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		init();
	}

	/**
	 * Wires every view listener, then either starts a network fetch from index 0 or, when offline,
	 * fills the list from the dao.
	 */
	private void init() {
		isLoadMore = false;
		findViewById(R.id.liaotian_title_baoming_btn).setVisibility(
				View.GONE);
		editLayout = (RelativeLayout) findViewById(R.id.liaotian_frag_edit_layout);
		titleTv = (TextView) findViewById(R.id.liaotian_frag_title_tv);
		titleTv.setText("我的需求");
		backIV = (FrameLayout) findViewById(R.id.liaotian_frag_title_iv);
		backIV.setOnClickListener(this);
		backIV.setVisibility(View.GONE);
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
		sendBtn = (Button) findViewById(R.id.liaotian_frag_sendtxt_btn);
		sendBtn.setOnClickListener(this);
		sendYuyinBtn=(Button) findViewById(R.id.liaotian_frag_sendtxt_yuyin_btn);
		sendYuyinBtn.setOnClickListener(this);
		xListView = (XListView) findViewById(R.id.liaotian_frag_xlistview);
		xListView.setOnScrollListener(this);
		xListView.setPullLoadEnable(true);
		xListView.setXListViewListener(this);		
		// The adapter holds the same list object that handler h mutates, so notifyDataSetChanged()
		// is enough to show changes.
		adapter = new FinalLiaotianAdapter(this, messages);
		xListView.setAdapter(adapter);
		/*----------------------为了连接网络-------------------------------------*/
		if (FileUtil.isNetworkConnected(MyNeedAct.this)) {
			new GetMessageThread("0").start();
		} else {
			// 无网络时显示本地保存的消息
			List<MessageEntity> messageEntities=dao.findneedWithIndex(null, refreshIndex);
			if(messageEntities!=null&&messageEntities.size()>0){
				for (int i = 0; i < messageEntities.size(); i++) {
					// Each entry is inserted at position 0, so the displayed order is the reverse
					// of the order the dao returned; refreshIndex ends as the last returned
					// entry's index.
					messages.add(0, messageEntities.get(i));	
					refreshIndex=messageEntities.get(i).getIndex();
					Log.e(TAG, "get the local data and the refresh index:"+refreshIndex);
				}
				adapter.notifyDataSetChanged();
				for (int i = 0; i < messageEntities.size(); i++) {
					refreshIndex=messageEntities.get(i).getIndex();
				}
				// Returning here skips stopRefresh(); it is only called when nothing was found
				// locally.
				return;
			}
			xListView.stopRefresh();
		}
	
	}

	@Override
	public void getChat(SpannableString editData) {

		// Inserts the chosen emoji span at the cursor rather than appending it, so text after the
		// cursor is kept.
		Editable eb = contentEdit.getEditableText();
		int startPosition = contentEdit.getSelectionStart();
		eb.insert(startPosition, editData);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_take_photo:
			// 拍照
			TakePhotoUtil.doTakePhoto(MyNeedAct.this);
			break;
		case R.id.btn_pick_photo:
			// 从相册选择
			Intent photoAct = new Intent(MyNeedAct.this,PhotoAlbumActivity.class);
			startActivity(photoAct);
			break;
		case R.id.liaotian_frag_title_iv:
			finish();
			break;
		case R.id.liaotian_frag_chat_iv:
			// 切换表情面板
			int i = chatView.getVisibility();
			if (i == View.GONE) {
				chatView.setVisibility(View.VISIBLE);
				chatIv.setBackgroundResource(R.drawable.liaotian_addtxt);
				// 软键盘取消响应
				imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
			} else {
				chatIv.setBackgroundResource(R.drawable.liaotian_addchat);
				chatView.setVisibility(View.GONE);
				// 弹出软键盘
				imm.showSoftInput(contentEdit, InputMethodManager.SHOW_FORCED);
			}
			break;
		case R.id.liaotian_frag_addsomething:
			// add something
			// 选择从相册获取或者拍照获取
			DialogUtil.doPickPhotoAction1(MyNeedAct.this);
			
			break;
		case R.id.liaotian_frag_content_edit:
			chatView.setVisibility(View.GONE);
			// Records the edit box's window position in location.
			getEditY();
			break;
		case R.id.liaotian_frag_sendtxt_btn:
			// 发送文本
			sendContent = contentEdit.getEditableText().toString();
			// 发送信息
			sendMessage = new MessageEntity();
			// The sender's id, name and header come from the MyMsg singleton, so they reflect the
			// logged-in user at send time.
			sendMessage.setSuid(MyMsg.getInstance().getId());// 来自人的固定ID
			sendMessage.setSuname(MyMsg.getInstance().getName());// 来自人的固定Name
				
			sendMessage.setSuheader(MyMsg.getInstance().getHeader());// 来自人的固定头像
			sendMessage.setContent(sendContent);
			sendMessage.setcType("text");
			sendMessage.setPhoto("");
			sendMessage.setVoice("");
			sendMessage.setLength("0");
			sendMessage.setTime(getStringTime());
			MyRunnable runnable = new MyRunnable(sendMessage);
			runnable.start();
			// Clearing the box fires afterTextChanged with empty text, which swaps the send button
			// back to the voice toggle.
			contentEdit.setText("");
			break;
		case R.id.liaotian_frag_sendtxt_yuyin_btn:
			// Switches between typing and hold-to-talk: the edit box and the hold button are never
			// visible together, and the keyboard is hidden when typing is turned off.
			int edit_visible=contentEdit.getVisibility();
			if(edit_visible==View.GONE){
				contentEdit.setVisibility(View.VISIBLE);
				yuyinBtn.setVisibility(View.GONE);
				sendYuyinBtn.setBackgroundResource(R.drawable.liaotian_yuyin);
			}else{
				contentEdit.setVisibility(View.GONE);
				// 软键盘取消响应
				imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
				yuyinBtn.setVisibility(View.VISIBLE);
				sendYuyinBtn.setBackgroundResource(R.drawable.liaotian_addtxt);
			}
			break;

		default:
			break;
		}
	}

	// 自动刷新
	@Override
	public void onRefresh() {
		// A pull-to-refresh prepends entries newer than refreshIndex; offline, it reads the dao
		// from the same cursor.
		isLoadMore = false;
		if (FileUtil.isNetworkConnected(MyNeedAct.this)) {
			new GetMessageThread(refreshIndex).start();
		} else {
			// 无网络时读取本地保存的消息
			List<MessageEntity> messageEntities=dao.findneedWithIndex(null, refreshIndex);
			if(messageEntities!=null&&messageEntities.size()>0){
				for (int i = 0; i < messageEntities.size(); i++) {
					messages.add(0, messageEntities.get(i));	
					refreshIndex=messageEntities.get(i).getIndex();
					Log.e(TAG, "get the local data and the refresh index:"+refreshIndex);
				}
				adapter.notifyDataSetChanged();
				xListView.stopRefresh();
				// Return early after showing local data; stopRefresh() is called just before so
				// the header is closed on both paths.
				return;
			}
			xListView.stopRefresh();
		}

	}

	// 下拉加载
	@Override
	public void onLoadMore() {
		// Load-more always refetches from index 0 with isLoadMore set, and relies on the msgId
		// duplicate check in handler code 1 to skip entries already shown.
		isLoadMore = true;
		// 每次获取15条数据，所以从0开始一直到获取all 活动列表
		new GetMessageThread("0").start();

	}
	public void onResume() {        
	     super.onResume();   
	     // Page-start and resume calls to the analytics agent; onPause ends the same page name, so
	     // the two stay paired.
	     MobclickAgent.onPageStart("pagehdneedview"); //统计页面
	     MobclickAgent.onResume(this);
	}       
	/**
	 * Builds a "sound" entry whose duration is recoderTime, the number of timer ticks counted
	 * while the button was held, and posts it. The progress dialog stays up until handler code 2
	 * dismisses it.
	 */
	public void sendYuyin(String fid) {
		if (voiceFileId != null) {
			// 发送信息
			sendMessage = new MessageEntity();
			sendMessage.setSuid(MyMsg.getInstance().getId());// 来自人的固定ID
			sendMessage.setSuname(MyMsg.getInstance().getName());// 来自人的固定Name
			sendMessage.setSuheader(MyMsg.getInstance().getHeader());// 来自人的固定头像
			sendMessage.setContent("");
			sendMessage.setcType("sound");
			sendMessage.setPhoto("");
			sendMessage.setVoice(fid);
			// Length is sent as whole ticks, for example "4" for a press lasting about 3.5 s.
			sendMessage.setLength(recoderTime+"");
			sendMessage.setTime(getStringTime());
			MyRunnable runnable = new MyRunnable(sendMessage);
			runnable.start();
			showSendPD();
		}
	}
	/**
	 * Shows a blocking "sending" dialog; only voice sends open it, while handler code 2 always
	 * calls canclePD().
	 */
	public ProgressDialog pd;public void showSendPD(){
		pd= ProgressDialog.show(this, "提示","正在发送...");
	}
	/**
	 * Null-safe, because handler code 2 runs for text sends too, when no dialog may ever have been
	 * shown.
	 */
	public void canclePD(){
		if(pd!=null){
			pd.dismiss();
		}
	}
	public void onPause() {        
	     super.onPause();      
	     //软键盘取消响应
		 imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
	     MobclickAgent.onPageEnd( "pagehdneedview");
	     MobclickAgent.onPause(this);
	}       
	/**
	 * Created as a field of the activity, so its messages are handled on the main thread.
	 * Background threads post their HTTP results here so the list and views are updated on the UI
	 * thread.
	 */
	Handler h = new Handler() {
		private List<String> idStrings;


		public void handleMessage(Message msg) {
			// Every message, including the once-a-second recording tick, closes both the refresh
			// header and the load-more footer.
			xListView.stopLoadMore();
			xListView.stopRefresh();
			switch (msg.what) {
			/* -------------------------------聊天界面获取服务器信息h------------------- */
			/* 1、获取，2、发送，4、upload 上传，10、录音计时，100、录音上传 */
			case 1:
				if (msg.obj != null) {
					String data = msg.obj.toString();

					try {
						JSONObject obj_get = new JSONObject(data);
						// c and m are read but not used further in this branch; only "d" drives
						// the update.
						String c = "", m = "";
						if (HttpUtil.getReturnValue(obj_get.toString(),new String[] { "c" }) != null) {
							c = obj_get.getString("c");
						}
						if (HttpUtil.getReturnValue(obj_get.toString(),new String[] { "m" }) != null) {
							m = obj_get.getString("m");
						}
						JSONArray array = null;
						if (HttpUtil.getReturnValue(obj_get.toString(),new String[] { "d" }) != null) {
							array = obj_get.getJSONArray("d");
							// An empty "d" array ends handling without touching the list or
							// refreshIndex.
							if (array.length() == 0) {
								return;
							}
							for (int i = 0; i < array.length(); i++) {
								message = new MessageEntity();
								JSONObject obj = array.optJSONObject(i);
								// Each field is read only when HttpUtil.getReturnValue gives
								// non-null for its key, so a key that is absent leaves that entity
								// field at its default instead of throwing.
								if (HttpUtil.getReturnValue(obj.toString(),new String[] { "id" }) != null) {
									String id = obj.getString("id");
									message.setMsgId(id);
								}
								if (HttpUtil.getReturnValue(obj.toString(),new String[] { "index" }) != null) {
									String index = obj.getString("index");
									message.setIndex(index);
									// Overwritten for every item, so after the loop refreshIndex
									// is the last item's index in server order.
									refreshIndex=index;
								}
								if (HttpUtil.getReturnValue(obj.toString(),new String[] { "voice" }) != null) {
									String voice = obj.getString("voice");
									message.setVoice(voice);
								}
								if (HttpUtil.getReturnValue(obj.toString(),new String[] { "vext" }) != null) {
									String vext = obj.getString("vext");
									message.setVext(vext);
								}
								if (HttpUtil.getReturnValue(obj.toString(),new String[] { "suid" }) != null) {
									String suid = obj.getString("suid");
									message.setSuid(suid);
								}
								if (HttpUtil.getReturnValue(obj.toString(),new String[] { "photo" }) != null) {
									String photo = obj.getString("photo");
									message.setPhoto(photo);
								}
								if (HttpUtil.getReturnValue(obj.toString(),new String[] { "suheader" }) != null) {
									String suheader = obj.getString("suheader");
									message.setSuheader(suheader);
								}
								if (HttpUtil.getReturnValue(obj.toString(),new String[] { "suname" }) != null) {
									String suname = obj.getString("suname");
									message.setSuname(suname);
								}
								if (HttpUtil.getReturnValue(obj.toString(),new String[] { "length" }) != null) {
									String length = obj.getString("length");
									message.setLength(length);
								}
								if (HttpUtil.getReturnValue(obj.toString(),new String[] { "rtype" }) != null) {
									String rtype = obj.getString("rtype");
									message.setRtype(rtype);
								}
								if (HttpUtil.getReturnValue(obj.toString(),new String[] { "ctype" }) != null) {
									String ctype = obj.getString("ctype");
									message.setcType(ctype);
								}
								if (HttpUtil.getReturnValue(obj.toString(),new String[] { "acid" }) != null) {
									String acid = obj.getString("acid");
									message.setAcid(acid);
								}
								if (HttpUtil.getReturnValue(obj.toString(),new String[] { "time" }) != null) {
									String time = obj.getString("time");
									message.setTime(time);// 发送时间
								}
								if (HttpUtil.getReturnValue(obj.toString(),new String[] { "time" }) != null) {
									String time = obj.getString("time");
									message.setTime(time);// 发送时间
								}
								if (HttpUtil.getReturnValue(obj.toString(),new String[] { "text" }) != null) {
									String text = obj.getString("text");
									message.setContent(text);
								}
								// The id list is rebuilt from the current messages for every item,
								// so duplicates are caught both against earlier fetches and
								// against items added earlier in this same response.
								idStrings = new ArrayList<String>();
								for (int j = 0; j < messages.size(); j++) {
									
									idStrings.add(messages.get(j).getMsgId());
									Log.e(TAG, messages.get(j).getMsgId()+"+++++++++++++++"+j);
								}
								if (!idStrings.contains(message.getMsgId())) {// 为了保证再次下载不下载重复的数据
									// Load-more and post-send reloads append at the end; refreshes
									// insert at the top.
									if(isLoadMore){
										messages.add(message);
									}else{
										messages.add(0, message);
									}
									
								}
								adapter.notifyDataSetChanged();
								if(isLoadMore){
									//自动将视图移到最下方
									xListView.smoothScrollToPosition(messages.size());
								}
								//add data to dao
								if(dao.findById(message.getMsgId())==null){
									dao.save(message);
								}
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					Toast.makeText(MyNeedAct.this, "网络连接出错",
							Toast.LENGTH_SHORT).show();
				}

				break;
			case 2:
				// Dismissed first so the dialog closes whatever the outcome, including a null or
				// unparsable reply.
				canclePD();
				String c1 = "", m1 = null;
				if (msg.obj != null) {
					String senddata = msg.obj.toString();
					JSONObject obj;
					try {
						obj = new JSONObject(senddata);
						if (HttpUtil.getReturnValue(obj.toString(),new String[] { "c" }) != null) {
							c1 = obj.getString("c");
						}
						if (HttpUtil.getReturnValue(obj.toString(),new String[] { "m" }) != null) {
							m1 = obj.getString("m");
						}
						// id and index from the send reply are parsed but not used; the list is
						// refreshed by a new fetch instead.
						String id = "", index = "";
						if (HttpUtil.getReturnValue(obj.toString(),new String[] { "id" }) != null) {
							id = obj.getString("id");
						}
						if (HttpUtil.getReturnValue(obj.toString(),new String[] { "index" }) != null) {
							index = obj.getString("index");
						}
						// 发送成功，然后刷新重新获取一次消息列表
						if (c1.equals("1")) {
							// 获取新的消息，重新加载解决问题
							isLoadMore = true;
							new GetMessageThread("0").start();
						
						}else{
							Toast.makeText(MyNeedAct.this, "发送失败"+m1,
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(MyNeedAct.this, "网络连接失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 4:// upload image
				JSONObject obj_u;
				String cu = "", mu = "";
				String fid = "";
				if (msg.obj != null) {
					String dataU = msg.obj.toString();
					try {
						obj_u = new JSONObject(dataU);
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
						// On a "1" code the uploaded file id goes to LiaoTianUtil.sendTuPianNeed
						// together with this handler, and its return value replaces sendMessage.
						if (cu.equals("1")) {
							sendMessage = LiaoTianUtil.sendTuPianNeed(fid, h);
						} else {
							Toast.makeText(MyNeedAct.this,
									"" + mu, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(MyNeedAct.this, "网络连接出错",
							Toast.LENGTH_SHORT).show();
				}
				break;
			/*------------------------录音方面h---------------------*/
			case 10:
				// One tick per timer period (see onTouch); this counter becomes the voice length
				// sent by sendYuyin.
				recoderTime = recoderTime + 1;
				break;
			case 100:
				String c_luyin = null, m_luyin = null;
				if (msg.obj != null) {
					String data_luyin = msg.obj.toString();
					JSONObject obj;
					try {
						obj = new JSONObject(data_luyin);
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
							// The uploaded recording's file id is kept in voiceFileId, the field
							// sendYuyin checks before posting.
							voiceFileId = fid_luyin;
						}
						// Code "1" sends the voice entry at once; code "1002" fails with no toast;
						// any other code shows the server message.
						if (c_luyin.equals("1")) {
							Toast.makeText(MyNeedAct.this, "录制完成", Toast.LENGTH_LONG)
									.show();
							sendYuyin(voiceFileId);
						} else if(!c_luyin.equals("1002")){
							Toast.makeText(MyNeedAct.this, "录音上传失败" + m_luyin,
									Toast.LENGTH_LONG).show();
						}

					} catch (Exception e) {
					}
				}
				break;
			default:
				break;

			}
		}
	};
	private JiHuiEntity jihui = null;

	Runnable r_addMsgs = new Runnable() {
		@Override
		public void run() {
			JSONObject obj = new JSONObject();
			try {
				obj.put("u", MyMsg.getInstance().getId());// 用户id
				obj.put("k", MyMsg.getInstance().getKey());// 用户密钥
				obj.put("acid", jihui.getId());// 消息所属活动ID
				obj.put("type", "activity");// notice或activity二选一
				obj.put("rtype", "0");// 0活动1需求
				obj.put("ctype", ctype);// text文本；image图像；sound声音
				obj.put("text", content);// 文本正文内容，不含样式
				obj.put("photo", pID);// 图片资源ID，仅限上传接口生成的FID
				obj.put("voice", voice);// 声音资源ID
				obj.put("vext", "amr");// 声音文件格式
				obj.put("length", length);// 声音时长，单位：秒
				String result = HttpUtil.execute(
						"https://data.service.example/xl/add_hd_need",
						obj.toString(), null, 0, 0);
				h.sendMessage(h.obtainMessage(2, result));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	Runnable r_getMsgs = new Runnable() {
		@Override
		public void run() {
			try {
				JSONObject obj = new JSONObject();
				obj.put("u", MyMsg.getInstance().getId());
				obj.put("k", MyMsg.getInstance().getKey());
				obj.put("index", "0");// 获取列表起始Index，传0获取最新数据
				obj.put("order", "0");// order 取值 0或1 向下或反向取寻
				obj.put("count", "100");// 需要获取总数，此项目可以多些把所有列表数据拿过来
				String result = HttpUtil.execute(
						"https://data.service.example/xl/get_hd_need_list",
						obj.toString(), null, 0, 0);
				h.sendMessage(h.obtainMessage(1, result));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * A Thread that posts one entry to the add endpoint, copying the entity's type, photo, voice,
	 * length and text in its constructor. Its reply goes to handler code 2.
	 */
	class MyRunnable extends Thread {
		private String ctype;
		private String photoID;
		private String voiceID;
		private String voiceLength;
		private String text;

		public MyRunnable(MessageEntity sendmsg) {
			this.ctype = sendmsg.getcType();
			this.photoID = sendmsg.getPhoto();
			this.voiceID = sendmsg.getVoice();
			this.voiceLength = sendmsg.getLength();
			this.text = sendmsg.getContent();
		}

		public void run() {

			JSONObject obj = new JSONObject();
			try {
			
				obj.put("u", MyMsg.getInstance().getId());
				obj.put("k", MyMsg.getInstance().getKey());
				obj.put("ctype", ctype);// text文本；image图像；sound声音
				obj.put("text", text);// 文本正文内容，不含样式
				obj.put("photo", photoID);// 图片资源ID，仅限上传接口生成的FID
				obj.put("voice", voiceID);// 声音资源ID
				obj.put("vext", "amr");
				obj.put("length", voiceLength);// 声音时长，取整数
				// HttpUtil.execute runs on this worker thread; only the handler touches views.
				String result = HttpUtil.execute(
						"https://data.service.example/xl/add_hd_need",
						obj.toString(), null, 0, 0);
				h.sendMessage(h.obtainMessage(2, result));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/*---------------------------------活动聊天内容设置-----------------------------------*/
	
	// 监听当前edit的输入状态
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Log.d(TAG, s + "---" + start + "----" + before + "---" + count);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			Log.d(TAG, s + "+++++" + start + "+++++" + after + "---" + count);
		}

		@Override
		public void afterTextChanged(Editable s) {
			Log.d(TAG, s.toString());
			if(s.toString().length()==0){
			sendYuyinBtn.setVisibility(View.VISIBLE);
			sendBtn.setVisibility(View.GONE);
			}else{
				sendYuyinBtn.setVisibility(View.GONE);
				sendBtn.setVisibility(View.VISIBLE);
				sendContent = s.toString();
			}
		}
	};

	// 拍照或从相册获取照片结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as a cancelled camera or picker, is ignored.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		// 如果是调用相机拍照时
		case DialogUtil.CAMERA_NOCROP:
			// The camera path uses the bitmap in the "data" extra, which is not resized here; only
			// compressImage is applied.
			Bundle bundle = data.getExtras();
			Bitmap bitmap = (Bitmap) bundle.get("data");
			Bitmap compressed = compressImage(bitmap);
			Log.e(TAG, compressed + "");
			File f = null;
			boolean canWrite = true;
			try {
				// The bitmap is re-encoded at JPEG quality 80 by Bitmap2Bytes before being
				// written, so the file size sent differs from the compressed bitmap's byte count.
				f = write(Bitmap2Bytes(compressed));
			} catch (IOException e1) {
				Toast.makeText(MyNeedAct.this, "写入文件失败！", Toast.LENGTH_SHORT)
						.show();
				canWrite = false;
			}
			if (canWrite) {
				String photoPath = f.toString();
				// Width and height sent with the upload are those of the bitmap after compression,
				// not of the original capture.
				int width = compressed.getWidth();
				int height = compressed.getHeight();
				long size = 0;
				try {
					size = getFileSizes(f);
				} catch (Exception e) {
					Log.e(TAG, "获取文件大小失败");
				}
				upLoadPhoto(photoPath, width, height, size);
			}
			break;
		// 从相册选择时
		case DialogUtil.PICKPHOTO_NOCROP:
			if (resultCode == RESULT_OK) {
				Uri selectedImage = data.getData();
				// Resolves the picked content URI to a file path through the MediaStore DATA
				// column, then decodes that file directly.
				String[] filePathColumns = { MediaStore.Images.Media.DATA };
				Cursor c = getContentResolver().query(selectedImage,
						filePathColumns, null, null, null);
				c.moveToFirst();
				int columnIndex = c.getColumnIndex(filePathColumns[0]);
				String picturePath = c.getString(columnIndex);
				c.close();
				Bitmap bit = BitmapFactory.decodeFile(picturePath);
				// Album images are scaled to a 640-pixel long edge before compression, unlike
				// camera images.
				bit = zoomImg(bit);
				bit = compressImage(bit);
				boolean canWrite1 = true;
				File f1 = null;
				try {
					f1 = write(Bitmap2Bytes(bit));
				} catch (IOException e) {
					Toast.makeText(MyNeedAct.this, "写入文件失败！", Toast.LENGTH_SHORT)
							.show();
					canWrite1 = false;
				}
				if (canWrite1) {
					String photoPath = f1.toString();
					int width = bit.getWidth();
					int height = bit.getHeight();
					long size = 0;
					try {
						size = getFileSizes(f1);
					} catch (Exception e) {
						Log.e(TAG, "获取文件大小失败");
					}
					upLoadPhoto(photoPath, width, height, size);
				}
			} else {
				Toast.makeText(MyNeedAct.this, "获取不到图片", Toast.LENGTH_SHORT)
						.show();
			}
			break;
			
		default:
			break;
		}
	}

	/**
	 * Encodes as JPEG at quality 80 into memory; the caller writes the bytes to disk.
	 */
	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		return baos.toByteArray();
	}

	/**
	 * Always writes to the same fixed path, deleting any earlier file first, so each new photo
	 * replaces the previous one on disk.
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

	// 压缩图像大小的核心代码
	private Bitmap compressImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 100;
		// Example: 250 KB at quality 100 passes the check; the first loop pass encodes again at
		// 100, then 90, 80 and so on, stopping at the first result that fits.
		while (baos.toByteArray().length / 1024 > 100) {
			baos.reset();
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);
			options -= 10;
		}
		// The returned bitmap is decoded from the last encoding, so it carries that quality loss;
		// its pixel size is unchanged.
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
		return bitmap;

	}

	/**
	 * Uploads the file on a new thread together with its width, height and byte size; the JSON
	 * reply goes to handler code 4.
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
					obj.put("fwidth", width + "");
					obj.put("fheight", height + "");
					obj.put("fsize", size + "");
					obj.put("ftype", "photo");
					obj.put("candel", "0");
					obj.put("upend", "1");
					obj.put("ext", "jpg");
					String result = HttpUtil.execute(
							"https://data.service.example/xl/file_upload",
							obj.toString(), filePath, 0, 0);
					Log.e(TAG, result + "----");
					h.sendMessage(h.obtainMessage(4, result));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Scales so the longer edge becomes 640 and keeps the aspect ratio. Example: 1280x960 gives
	 * 640x480 (scale 0.5), 960x1280 gives 480x640, and a 320x240 image is enlarged to 640x480.
	 */
	public static Bitmap zoomImg(Bitmap bm) {
		// 获取这个图片的宽和高
		int width = bm.getWidth();
		int height = bm.getHeight();
		// 定义预转换成的图片的宽度和高度

		int setWidth;
		int setHeight;
		if (width <= height) {
			setHeight = 640;
			// Cast to int truncates the value: a 1000x1500 image gets width 426 (from 426.67).
			setWidth = (int) ((float) width * setHeight / height);
		} else {
			setWidth = 640;
			setHeight = (int) (height * 640.0 / width);
		}
		// 计算缩放率，新尺寸除原始尺寸
		float scaleWidth = ((float) setWidth) / width;
		float scaleHeight = ((float) setHeight) / height;
		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);
		// createBitmap with the matrix scales the whole source area in one pass; the filter flag
		// smooths the result.
		Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
				true);
		return newbm;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Keeps the first visible row up to date on every scroll.
		firstItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
	private String getStringTime() {
		Date date = new Date(System.currentTimeMillis());
		// Local time at second resolution; used as the display time of entries built on this
		// device.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		String time = sdf.format(date);
		return time;
	}
	/*---------------------------------活动聊天内容设置-----------------------------------*/

	/*---------------------------------录音内容设置-------------------------------------*/
	int[] location = new int[2];
	/**
	 * The timer and task exist only while the hold button is pressed; ACTION_UP/CANCEL cancels
	 * both.
	 */
	Timer timer = null;
	TimerTask task = null;
	public String voiceFileId = null;
	public int recoderTime = 0;
	/**
	 * Static, so the name of the current recording is shared by the touch handler, deletFile and
	 * complete's upload thread.
	 */
	public  static String recoderFileName="";
	/* 上滑距离 */
	private float downY = 0, currentY = 0, distance = 0;
	/* 录音时长 */
	private long oldTime = 0, nowTime = 0;
	private LuYinPop luYinPop;
	private RecoderUtil recoderUtil;

	
	 /**
	  * Stores the edit box's window coordinates in location.
	  */
	 private void getEditY() {
		contentEdit.getLocationInWindow(location);
	}
	 
	 @Override
		public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);
			// Refreshed when focus changes because the layout has its final position only once the
			// window is shown.
			getEditY();
		}
	
	/**
	 * 按住说话触发开始录音
	 * 
	 */

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Always returns true, so the hold button consumes the whole gesture and receives MOVE and
		// UP events.
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN: {
			
			// Resetting the tick count before scheduling gives each recording its own duration
			// count.
			recoderTime=0;// 录制时间设为0
			timer = new Timer();
			task = new TimerTask() {
				@Override
				public void run() {
					h.sendEmptyMessage(10);
				}
			};
			// First tick at 100 ms, then every 1000 ms. Example: a 3.5 s press gets ticks at 0.1,
			// 1.1, 2.1 and 3.1 s, so recoderTime is 4.
			timer.schedule(task, 100, 1000);
			// 开始录音
			recoderFileName=getFileName();
			oldTime = System.currentTimeMillis();
			recoderUtil = new RecoderUtil();
			recoderUtil.start(recoderFileName);
			downY = event.getRawY();
			// The popup is centred over the root layout and shows level and cancel state while
			// recording.
			luYinPop = new LuYinPop(MyNeedAct.this, 720);			
			luYinPop.showAtLocation((View) findViewById(R.id.liaotian_all), Gravity.CENTER, 0, 0);
	
		}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:{
			if(task!=null){
				task.cancel();
			}
			if(timer!=null){
				timer.cancel();
				timer=null;
			}
			nowTime = System.currentTimeMillis();
			currentY = event.getRawY();
			// Positive when the finger has moved up. More than 100 pixels up counts as a cancel
			// gesture, both here and in ACTION_MOVE.
			distance = -(currentY - downY);
			recoderUtil.stop();
			// Presses under one second, measured by wall clock and not by ticks, are discarded and
			// the file deleted; a slide-up cancel also deletes it; otherwise the file is uploaded.
			if (nowTime - oldTime < 1000) {
				Toast.makeText(MyNeedAct.this, "时间太短，请重新录制",
						Toast.LENGTH_SHORT).show();
				deletFile();
			} else if (distance > 100) {
				deletFile();
				Toast.makeText(MyNeedAct.this, "取消本次录音，请重新录制",
						Toast.LENGTH_SHORT).show();
			} else {				
				complete();
			}
			luYinPop.dismiss();			
		}
		
			break;
		case MotionEvent.ACTION_MOVE:

			currentY = event.getRawY();
			distance = -(currentY - downY);
			// Feeds the recorder's smoothed amplitude to the popup so its level display follows
			// the voice.
			luYinPop.updateState((int)recoderUtil.getAmplitudeEMA());
			if (distance > 100) {
				luYinPop.setQuxiao();
			} else {
				luYinPop.setLuyin();
			}

			break;
		default:
			break;
		}
		return true;
	}
	
	private String getFileName() {
		// Minute resolution with a 12-hour clock, so two recordings started in the same minute get
		// the same name and the second overwrites the first.
		SimpleDateFormat f = new SimpleDateFormat("yy_MM_dd_hh_mm");
		Date date = new Date();
		String name_ = f.format(date);
		String name = "recoder_" + name_ + ".amr";
		return name;
	}
	
	private void deletFile() {// 删除文件
		// Builds the path from Constants.RECODER_DIR_HEAD plus the current name, the same way
		// complete() does.
		File file = new File(Constants.RECODER_DIR_HEAD
				+ recoderFileName);
		if (file.exists()) {
			file.delete();
		}			
	}
	
	/**
	 * Uploads the just-finished recording on a worker thread, with its size and tick count; the
	 * JSON reply goes to handler code 100, which sends the voice entry.
	 */
	public void complete() {

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				JSONObject obj = new JSONObject();
				try {						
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
					obj.put("lenght", recoderTime+"");
					String result = HttpUtil.execute(
							"https://data.service.example/xl/file_upload",
							obj.toString(), Constants.RECODER_DIR_HEAD
									+ recoderFileName, 0, 0);
					h.sendMessage(h.obtainMessage(100, result));
				} catch (Exception e) {
				}

			}
		}).start();
	}
	
	/**
	 * Plain File.length(): 0 for a missing file, never an exception.
	 */
	private long getFileSizes(File f)
	{
	    return f.length();
	}
	/**
	 * Fetches one page of entries from the list endpoint starting at the given index and posts the
	 * raw JSON to handler code 1. The index is fixed when the thread is created, so later changes
	 * to refreshIndex do not affect a fetch already running.
	 */
	class GetMessageThread extends Thread {
		private String index;

		public GetMessageThread(String index) {
			this.index = index;
		}

		@Override
		public void run() {
			super.run();
			try {
				JSONObject obj = new JSONObject();
				obj.put("u", MyMsg.getInstance().getId());
				obj.put("k", MyMsg.getInstance().getKey());
				obj.put("index", index);// 根据游标Index获取数据。首次传0，以后每次传上次最大的index
				// Order "1" is used for every fetch from this thread.
				obj.put("order", "1");// order 取值 0或1 向下或反向取寻。默认0
				obj.put("count", countString);
				String result = HttpUtil.execute(
						"https://data.service.example/xl/get_hd_need_list",
						obj.toString(), null, 0, 0);
				h.sendMessage(h.obtainMessage(1, result));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/*---------------------------------录音内容设置-------------------------------------*/
	

	
}
