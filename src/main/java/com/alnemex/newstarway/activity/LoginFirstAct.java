/*
 * A one-time profile setup screen. The user enters a name, which can be prefilled from the "name"
 * intent extra. They pick a sex with two radio buttons and toggle up to six label tiles. They must
 * upload a header photo before the complete button will submit. The photo goes through the crop
 * activity, is JPEG-compressed to a file and uploaded on a background thread; the reply arrives in
 * the handler as what 1, which stores the returned fid in headerfid. Submission runs on another
 * thread, and its reply arrives as what 2; on success the profile is saved into MyMsg and UserUtil
 * and MainAct is started.
 */
package com.alnemex.newstarway.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.utils.DialogUtil;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.newstarway.utils.UserUtil;
import com.alnemex.starwayDK.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The suppression covers the anonymous Handler field below, which keeps an implicit reference to
 * this activity.
 */
@SuppressLint("HandlerLeak")
public class LoginFirstAct extends Activity implements OnClickListener{

	public final static String TAG = "LoginFirstAct";
	
	private FrameLayout backLayout = null;
	private Button completeButton = null;
	private ImageView header = null;
	private EditText nameText = null;
	
	private RadioGroup xuanzeGroup = null;
	private RadioButton xuanzeManButton = null;
	private RadioButton xuanzeWomanButton = null;
	
	//标签的选择
	private FrameLayout coserFrameLayout = null;
	/**
	 * Each tile is a FrameLayout and TextView pair: the frame carries the background colour and
	 * the text view the text colour, both set through setCheck and setCheckFalse.
	 */
	private FrameLayout moteFrameLayout = null;
	private FrameLayout geshouFrameLayout = null;
	private FrameLayout wudaoFrameLayout = null;
	private FrameLayout yingshiFrameLayout = null;
	private FrameLayout qitaFrameLayout = null;
	
	private TextView coserTextView = null;                                                                                                                                                                                        
	private TextView moteTextView = null;
	private TextView geshouTextView = null;
	private TextView wudaoTextView = null;
	private TextView yingshiTextView = null;
	private TextView qitaTextView = null;
	
	/**
	 * Selection flags flipped by the tile clicks; the colours only mirror them, and the submission
	 * thread reads these flags to build the itype array.
	 */
	private boolean coserCheck = false;
	private boolean moteCheck = false;
	private boolean geshouCheck = false;
	private boolean wudaoCheck = false;
	private boolean yingshiCheck = false;
	private boolean qitaCheck = false;
	
	/**
	 * Sent as-is in the submit request: "0" when woman is selected, "1" when man is selected.
	 */
	private String sex = null;
	/**
	 * Starts empty, and the complete button refuses to submit while it stays empty; only a
	 * successful upload reply in handler case 1 assigns it.
	 */
	private String headerfid = "";
	/**
	 * Read from the EditText on the UI thread before the submit thread starts, so the thread never
	 * touches the view.
	 */
	private String nameString = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.loginfirstact);
		// Registers this activity with the MyMsg singleton, which also supplies the id and key
		// sent in every request.
		MyMsg.getInstance().addActivity(this);
		Log.e("MyMsg", MyMsg.getInstance().toString());
		// Without the extra, presetName keeps its field default of "", so the name box starts
		// blank.
		if (getIntent().getStringExtra("name")!=null) {
			presetName = getIntent().getStringExtra("name");
		}
		init();
		
	}
	
	public final static int CAMERA_NOCROP = 6666;
	public final static int PICKPHOTO_NOFROP = 7777;
	
	private void init()
	{
		backLayout = (FrameLayout) findViewById(R.id.loginfirst_back_layout);
		backLayout.setOnClickListener(this);
		backLayout.setVisibility(View.GONE);
		
		completeButton = (Button) findViewById(R.id.loginfirst_complete_btn);
		completeButton.setOnClickListener(this);
		
		header = (ImageView) findViewById(R.id.loginfirst_header_iv);
		header.setOnClickListener(this);
		
		nameText = (EditText) findViewById(R.id.loginfirst_name_edit);
		nameText.setText(presetName);
		nameText.setOnClickListener(this);
		
		xuanzeGroup = (RadioGroup) findViewById(R.id.loginfirst_rg);
		xuanzeManButton = (RadioButton) findViewById(R.id.loginfirst_xuanze_man_rbtn);
		xuanzeWomanButton = (RadioButton) findViewById(R.id.loginfirst_xuanze_woman_rbtn);
		// Woman is checked by default and sex is set to "0" to match, so a submit without touching
		// the radios sends "0".
		xuanzeWomanButton.setChecked(true); //默认情况下选择woman
		sex="0";
		// Both buttons route to onClick, which checks the tapped one, unchecks the other and
		// updates sex together.
		xuanzeManButton.setOnClickListener(this);
		xuanzeWomanButton.setOnClickListener(this);
		
		//布局，文字
		coserTextView = (TextView) findViewById(R.id.loginfirst_text_coser);
		moteTextView = (TextView) findViewById(R.id.loginfirst_text_mote);
		geshouTextView = (TextView) findViewById(R.id.loginfirst_text_geshou);
		wudaoTextView = (TextView) findViewById(R.id.loginfirst_text_wudao);
		yingshiTextView = (TextView) findViewById(R.id.loginfirst_text_yingshi);
		qitaTextView = (TextView) findViewById(R.id.loginfirst_text_qita);
		
		coserFrameLayout = (FrameLayout) findViewById(R.id.loginfirst_text_coser_layout);
		moteFrameLayout = (FrameLayout) findViewById(R.id.loginfirst_text_mote_layout);
		geshouFrameLayout = (FrameLayout) findViewById(R.id.loginfirst_text_geshou_layout);
		wudaoFrameLayout = (FrameLayout) findViewById(R.id.loginfirst_text_wudao_layout);
		yingshiFrameLayout = (FrameLayout) findViewById(R.id.loginfirst_text_yingshi_layout);
		qitaFrameLayout = (FrameLayout) findViewById(R.id.loginfirst_text_qita_layout);
		
		// Each tile gets its own listener instance, but they all read and write the activity's
		// shared flags, so the instances behave identically.
		coserTextView.setOnClickListener(new WorkTextClickListener());
		moteTextView.setOnClickListener(new WorkTextClickListener());
		geshouTextView.setOnClickListener(new WorkTextClickListener());
		wudaoTextView.setOnClickListener(new WorkTextClickListener());
		yingshiTextView.setOnClickListener(new WorkTextClickListener());
		qitaTextView.setOnClickListener(new WorkTextClickListener());
	}
	
	public void onClick(View arg0)
	{
		switch (arg0.getId()) {
		case R.id.loginfirst_back_layout:
			this.finish();
			break;
		case R.id.loginfirst_complete_btn://进入主界面
			// Validation order is name first, then header; each failure shows a toast and sends
			// nothing.
			nameString = nameText.getEditableText().toString();
			if (nameString == null || nameString.equals("")) {
				Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
			}else {
				//判断是否设置头像
				if (headerfid == null || headerfid.equals("")) {
					Toast.makeText(this, "请设置头像", Toast.LENGTH_SHORT).show();
				}else {
					// Network work runs off the UI thread; the raw reply, possibly null, is posted
					// as what 2 for the handler to parse.
					new Thread(new Runnable() {
						public void run() {
							try {
								 JSONObject object = new JSONObject();
								 object.put("u", MyMsg.getInstance().getId());
								 object.put("k", MyMsg.getInstance().getKey());
								 object.put("name", nameString);
								 object.put("sex", sex);
								 object.put("header", headerfid);
								 
								 // Labels are appended in a fixed order regardless of click order;
								 // with nothing selected an empty array is sent.
								 JSONArray array = new JSONArray();
								 if (coserCheck) {
									 array.put("coser");
								 }
								 if (moteCheck) {
									 array.put("模特");
								 }
								 if (geshouCheck) {
									 array.put("歌手");
								 }
								 if (wudaoCheck) {
									 array.put("舞蹈");
								 }
								 if (yingshiCheck) {
									 array.put("影视");
								 }
								 if (qitaCheck) {
									 array.put("qita");
								 }
								 object.put("itype", array);
								 
								 // The file argument is null here; the photo upload below passes
								 // headerPath in the same slot.
								 String reString = HttpUtil.execute("https://api.example/xl/third_setbase02", object.toString(), null, 0, 0);
								 handler.sendMessage(handler.obtainMessage(2, reString));
							} catch (Exception e) {
							}
						}
					}).start();
				}
			}
			break;
		case R.id.loginfirst_header_iv://选择头像
			DialogUtil.doPickPhotoAction(this);
			break;
		case R.id.loginfirst_xuanze_man_rbtn://选择男性
			xuanzeManButton.setChecked(true);
			xuanzeWomanButton.setChecked(false);
			sex="1";
			break;
		case R.id.loginfirst_xuanze_woman_rbtn://选择女性
			xuanzeManButton.setChecked(false);
			xuanzeWomanButton.setChecked(true);
			sex="0";
			break;
		// Toggle: the first click paints the tile selected and sets its flag, and the next click
		// reverts both.
		case R.id.loginfirst_text_mote:
			if (!moteCheck) {//判断是否被选中
				setCheck(moteFrameLayout,moteTextView);
				moteCheck = true;
			}else {
				setCheckFalse(moteFrameLayout,moteTextView);
				moteCheck =false;
			}
			break;
		case R.id.loginfirst_text_geshou:
			if (!geshouCheck) {//判断是否被选中
				setCheck(geshouFrameLayout,geshouTextView);
				geshouCheck = true;
			}else {
				setCheckFalse(geshouFrameLayout,geshouTextView);
				geshouCheck =false;
			}
			break;
		case R.id.loginfirst_text_qita:
			if (!qitaCheck) {//判断是否被选中
				setCheck(qitaFrameLayout,qitaTextView);
				qitaCheck = true;
			}else {
				setCheckFalse(qitaFrameLayout,qitaTextView);
				qitaCheck =false;
			}
			break;
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled, so a cancelled camera or crop leaves the current
		// header untouched.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// A camera capture is handed to the crop activity with request code
			// PHOTO_PICKED_WITH_DATA, so its cropped result lands in the next case.
			case DialogUtil.CAMERA_WITH_DATA://裁剪拍摄的照片
				Log.v("mao", "file:" + DialogUtil.mCurrentPhotoFile);
				doCropPhoto(DialogUtil.mCurrentPhotoFile);
				break;
			case DialogUtil.PHOTO_PICKED_WITH_DATA://设置头像
				// The crop intent asks for return-data, so the cropped bitmap arrives in the
				// "data" extra rather than as a file.
				Bitmap photo = data.getParcelableExtra("data");
				File f = null;
				try {
					// On a write failure the toast is shown and break skips the upload entirely.
					f = write(Bitmap2Bytes(photo));
				} catch (IOException e1) {
					e1.printStackTrace();
					Toast.makeText(LoginFirstAct.this, "写入文件失败！", Toast.LENGTH_SHORT).show();
					break;
				}
				// Stored in a field because the upload thread sends this file and handler case 1
				// decodes it again for display.
				headerPath = f.toString();
				Log.v(TAG, headerPath);
				// The written file is decoded again to get its dimensions; a 320x320 crop gives
				// fwidth "320" and fheight "320".
				Bitmap bit = BitmapFactory.decodeFile(headerPath);
				final int width = bit.getWidth();
				final int height = bit.getHeight();
				
				final long fsize = getFileSizes(f);
				// The upload reply, possibly null, is posted as what 1; a JSONException while
				// building the request ends the thread without posting anything.
				new Thread(new Runnable() {
					
					public void run() {
						JSONObject obj = new JSONObject();
						try {
							 obj.put("k", MyMsg.getInstance().getKey());
					         obj.put("u", MyMsg.getInstance().getId());
					         obj.put("fwidth", width+"");
					         obj.put("fheight", height+"");
					         obj.put("fsize", fsize+"");
					         obj.put("ftype", "photo");
					         obj.put("candel", "0");
					         obj.put("upend", "1");
					         obj.put("ext", "jpg");
					         String result = HttpUtil.execute("https://api.example/xl/file_upload", obj.toString(), headerPath, 0, 0);
					         Log.e(TAG, result+"----");
					         handler.sendMessage(handler.obtainMessage(1, result));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						
					}
				}).start();
				break;
			}
		}
	}
	
	String headerPath;
	
	/**
	 * Any exception while launching the crop activity is reduced to an "ex" toast, and no photo is
	 * set.
	 */
	protected void doCropPhoto(File f) 
	{
		try
		{
			Intent intent = getCropImageIntent(Uri.fromFile( f ));
			this.startActivityForResult(intent, DialogUtil.PHOTO_PICKED_WITH_DATA);
		}
		catch(Exception e)
		{
			Toast.makeText(this, "ex", Toast.LENGTH_LONG ).show();
		}
	}
	
	/**
	 * Requests a square crop (aspect 1:1) scaled to 320x320, returned inline through return-data.
	 */
	public static Intent getCropImageIntent(Uri photoUri) 
	{
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		return intent;
	}
	
	// 把Bitmap对象转换成byte[]数组
	public byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 85 of 100; the resulting byte count is what getFileSizes later reports as fsize.
		bm.compress(Bitmap.CompressFormat.JPEG, 85, baos);
		return baos.toByteArray();
	}

	// 把byte数组写成文件
	public File write(byte[] b) throws IOException {
		File f = new File("/sdcard/test.jpg");
		if (f.exists()) {
			f.delete();
			f.createNewFile();
		} else {
			f.createNewFile();
		}
		FileOutputStream out = new FileOutputStream(f);
		out.write(b);
		out.flush();
		out.close();
		return f;
	}
	
	/**
	 * File.length gives the size in bytes, or 0 if the file does not exist.
	 */
	private long getFileSizes(File f)  
	{
		return f.length();
	}
	
	/**
	 *功能描述:标签点击事件处理
	 */
	class WorkTextClickListener implements OnClickListener {

		/**
		 * Dispatches by view id to flip the matching flag and repaint its tile.
		 */
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.loginfirst_text_coser:
				if (!coserCheck) {
					setCheck(coserFrameLayout,coserTextView);
					coserCheck = true;
				}else {
					setCheckFalse(coserFrameLayout,coserTextView);
					coserCheck =false;
				}
				break;
			case R.id.loginfirst_text_mote:
				if (!moteCheck) {
					setCheck(moteFrameLayout,moteTextView);
					moteCheck = true;
				}else {
					setCheckFalse(moteFrameLayout,moteTextView);
					moteCheck =false;
				}
				break;
			case R.id.loginfirst_text_geshou:
				if (!geshouCheck) {
					setCheck(geshouFrameLayout,geshouTextView);
					geshouCheck = true;
				}else {
					setCheckFalse(geshouFrameLayout,geshouTextView);
					geshouCheck =false;
				}
				break;
			case R.id.loginfirst_text_wudao:
				if (!wudaoCheck) {
					setCheck(wudaoFrameLayout,wudaoTextView);
					wudaoCheck = true;
				}else {
					setCheckFalse(wudaoFrameLayout,wudaoTextView);
					wudaoCheck =false;
				}
				break;
			case R.id.loginfirst_text_yingshi:
				if (!yingshiCheck) {
					setCheck(yingshiFrameLayout,yingshiTextView);
					yingshiCheck = true;
				}else {
					setCheckFalse(yingshiFrameLayout,yingshiTextView);
					yingshiCheck =false;
				}
				break;
			case R.id.loginfirst_text_qita:
				if (!qitaCheck) {
					setCheck(qitaFrameLayout,qitaTextView);
					qitaCheck = true;
				}else {
					setCheckFalse(qitaFrameLayout,qitaTextView);
					qitaCheck =false;
				}
				break;
			}
		}
	}
	
	/**
	 *功能描述:背景色变成红色，字体白色
	 */
	private void setCheck(FrameLayout layout,TextView textView)
	{
		layout.setBackgroundColor(Color.RED);
		textView.setTextColor(0xffffffff);
	}
	/**
	 *功能描述:背景色白色，字体 变为黑色
	 */
	private void setCheckFalse(FrameLayout layout,TextView textView){
		layout.setBackgroundColor(0xffffffff);
		textView.setTextColor(0xff000000);
	}
	
	  /**
	   * Created on the UI thread, so both reply cases run there and may touch views safely. Case 1
	   * handles the photo upload reply and case 2 the submit reply.
	   */
	  Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1 :
					if (msg.obj != null) {
						String dataU = msg.obj.toString();
						String cu = "";
						String mu = "";
						String fid = "";
						try {
							JSONObject obj_u = new JSONObject(dataU);
							// Each key is checked through HttpUtil.getReturnValue before
							// getString, so a missing key leaves the "" default instead of
							// throwing.
							if (HttpUtil.getReturnValue(obj_u.toString(), new String[] {"c"}) != null) {
								cu = obj_u.getString("c");
							}
							if (HttpUtil.getReturnValue(obj_u.toString(), new String[] {"m"}) != null) {
								mu = obj_u.getString("m");
							}
							if (HttpUtil.getReturnValue(obj_u.toString(), new String[] {"fid"}) != null) {
								fid = obj_u.getString("fid");
							}
							
							//判断上传图片是否成功
							if (cu.equals("1")) {
									Bitmap bit = BitmapFactory.decodeFile(headerPath);
									header.setImageBitmap(bit);
									Toast.makeText(LoginFirstAct.this, "头像上传成功", Toast.LENGTH_SHORT).show();
									// A later successful upload overwrites this, so the most
									// recent upload's fid is the one submitted.
									headerfid = fid;
								} else {
									Toast.makeText(LoginFirstAct.this,mu+"", Toast.LENGTH_SHORT).show();
								}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else {
						// A null reply from the upload thread ends up here.
						Toast.makeText(LoginFirstAct.this, "发送失败", Toast.LENGTH_SHORT).show();
					}
					break;
				case 2:
					if(msg.obj != null){
						String dataString = msg.obj.toString();
						String cString = "";
						String mString = "";
						
						Log.d(TAG, dataString);
						try {
							JSONObject object = new JSONObject(dataString);
							if (HttpUtil.getReturnValue(object.toString(), new String[] {"c"}) != null) {
								cString = object.getString("c");
							}
							if (HttpUtil.getReturnValue(object.toString(), new String[] {"m"}) != null) {
								mString = object.getString("m");
							}
							// The key is replaced before the success check, so it is updated even
							// when the submit fails.
							if (object.has("k")) {
								//将key重新赋值
								MyMsg.getInstance().setKey(object.getString("k"));
							}
							
							// On success the header fid, name and type "normal" are stored in
							// MyMsg and persisted through UserUtil, then MainAct starts. The code
							// "1002" is passed over silently, and every other code toasts m.
							if (cString.equals("1")) {
								/**
								 * 设置头像id，身份，姓名
								 */
								MyMsg.getInstance().setHeader(headerfid);
								MyMsg.getInstance().setName(nameText.getText().toString());
								MyMsg.getInstance().setType("normal");
								UserUtil.setIsLoginTrue(LoginFirstAct.this, MyMsg.getInstance().getKey(),
										MyMsg.getInstance().getId(), headerfid,MyMsg.getInstance().getType(),MyMsg.getInstance().getName());
								
								Intent intent = new Intent(LoginFirstAct.this,MainAct.class);
								startActivity(intent);
							}else if (cString.equals("1002")) {
							}else {
								Toast.makeText(LoginFirstAct.this,mString, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				default:
					break;
				}
			}
	   };
	
	/**
	 * The field initializer runs at construction, before onCreate, so init() always sees "" or the
	 * extra's value.
	 */
	private String presetName = "";
}
