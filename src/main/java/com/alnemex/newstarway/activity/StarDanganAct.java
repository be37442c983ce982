/*
 * Shows one user's profile: text fields and up to nine photo slots, filled from the User passed in
 * the launching Intent, or from the stored copy of that user when one exists. Photos load through
 * GetBitmapTask, either from the User in setPhotos or from a server JSON reply handled by the
 * Handler's case 1. Static helpers drive photo capture: a chooser dialog opens the camera or a
 * gallery pick, and a camera result is sent on to a crop activity. The cropped or picked bitmap is
 * written to a file and uploaded by r_upload on a new thread. The Handler h gets the upload reply
 * on the main thread, then posts a request that stores the returned file id in a photo slot.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.dao.UserEntityDao;
import com.alnemex.newstarway.entity.User;
import com.alnemex.newstarway.sql.UserSqliteDBmanagerUtil;
import com.alnemex.newstarway.utils.GetBitmapTask;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.starwayDK.R;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the back button; onClick dispatches on the clicked view's
 * id.
 */
public class StarDanganAct extends Activity implements View.OnClickListener {

	public static final String TAG = "StarDanganAct";

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to tell a camera
	 * result from a crop or gallery result.
	 */
	public static final int CAMERA_WITH_DATA = 3023;
	public static final int PHOTO_PICKED_WITH_DATA = 3021;
	/**
	 * Static so that the file chosen by the static doTakePhoto can be read back by the instance's
	 * onActivityResult when the camera returns.
	 */
	public static File mCurrentPhotoFile;// 照相机拍照得到的图片
	/**
	 * Built once at class load from the external storage root; doTakePhoto creates the directory
	 * before each shot.
	 */
	public static final File PHOTO_DIR = new File(Environment
			.getExternalStorageDirectory()
			+ "/DCIM/Camera");

	/**
	 * Analytics page name, set in onCreate and used as the key for the paired page start and end
	 * calls in onResume and onPause.
	 */
	private String u_meng = "";

	/*
	 * 图像布局元素
	 */
	private ImageView p1;
	private ImageView p2;
	private ImageView p3;
	private ImageView p4;
	private ImageView p5;
	private ImageView p6;
	private ImageView p7;
	private ImageView p8;
	private ImageView p9;
	private ImageView back;
	/*
	 * 文字布局元素
	 */
	private TextView name;
	private TextView sex;
	private TextView birthday;
	private TextView height;
	private TextView weight;
	private TextView sanwei;
	private TextView level;
	private TextView like;

	private LinearLayout infoLayout;
	private LinearLayout p2top5Layout;
	private LinearLayout p6top9Layout;

	private ImageView ivTemp;

	/**
	 * Path of the JPEG written in onActivityResult; r_upload reads it on a background thread as
	 * the file to send.
	 */
	private String headerPath;

	/**
	 * Builds the upload request from the current id and key in MyMsg plus fixed size, type and
	 * flag fields, and sends headerPath as the file. The reply goes to h as message 2 so the UI
	 * work runs on the main thread; a JSONException is only printed and posts nothing.
	 */
	Runnable r_upload = new Runnable() {

		@Override
		public void run() {
			JSONObject obj = new JSONObject();
			try {
				obj.put("u", MyMsg.getInstance().getId());
				obj.put("k", MyMsg.getInstance().getKey());
				obj.put("fsize", "5000");
				obj.put("fwidth", "600");
				obj.put("fheight", "600");
				obj.put("ftype", "photo");
				obj.put("candel", "0");
				obj.put("ext", "jpg");
				obj.put("upend", "1");
				String result = HttpUtil.execute(
						"https://data.service.example/xl/file_upload", obj.toString(),
						headerPath, 0, 0);
				// result may be null; case 2 of the Handler treats a null obj as a network
				// failure.
				h.sendMessage(h.obtainMessage(2, result));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	};

	private Button applyBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stardangan);

		// 初始化数据访问接口
		dao = new UserSqliteDBmanagerUtil(this);

		// 获取传递过来的Bundle对象
		user = (User) getIntent().getExtras().get("user");
		// With no user the activity closes before init, so none of the view fields are bound.
		if (user == null) {
			finish();
			return;
		}

		// A stored record with the same id replaces the passed-in user, so local data wins over
		// the Intent's copy.
		if (dao.findById(user.getId()) != null) {
			user = dao.findById(user.getId());
		}

		init(user);

		// The page name depends on whether the shown user is the signed-in user.
		if (user.getId().equals(MyMsg.getInstance().getId())) {
			u_meng = "pageselfarchivesview";
		} else {
			u_meng = "pagearchivesview";
		}
	}

	/**
	 * Sizes the layouts from the screen width, binds the views, fills the text fields from the
	 * user, then starts the photo loads.
	 */
	private void init(User user) {
		int devicewidth = DeviceInfo.getInstance(this).getDeviceWidth();
		DeviceInfo.getInstance(this).getDeviceHeight();

		infoLayout = (LinearLayout) findViewById(R.id.myimgs_infolayout);
		// Integer math runs left to right: on a 720 pixel wide screen, 720 / 2 = 360 and 360 *
		// 1136 / 640 = 639, giving a 360 by 639 info block.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(devicewidth / 2, devicewidth / 2
				* 1136 / 640);
		infoLayout.setLayoutParams(params);

		p2top5Layout = (LinearLayout) findViewById(R.id.myimgs_p2top5_layout);
		p6top9Layout = (LinearLayout) findViewById(R.id.myimgs_p6top9_layout);

		// Each row of four small photos is a quarter-width slot tall: 720 / 4 = 180, and 180 *
		// 1136 / 640 truncates to 319.
		android.widget.LinearLayout.LayoutParams lParams = new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
				devicewidth / 4 * 1136 / 640);
		p2top5Layout.setLayoutParams(lParams);
		p6top9Layout.setLayoutParams(lParams);

		name = (TextView) findViewById(R.id.starinfo_name);
		sex = (TextView) findViewById(R.id.starinfo_sex);
		birthday = (TextView) findViewById(R.id.starinfo_birthday);
		height = (TextView) findViewById(R.id.starinfo_height);
		weight = (TextView) findViewById(R.id.starinfo_weight);
		sanwei = (TextView) findViewById(R.id.starinfo_sanwei);
		level = (TextView) findViewById(R.id.starinfo_level);
		like = (TextView) findViewById(R.id.starinfo_like);

		p1 = (ImageView) findViewById(R.id.myimgs_p1);
		// p1 gets the same size as infoLayout. The params class must match the parent's layout
		// type, so this requires p1 to sit directly in a FrameLayout.
		FrameLayout.LayoutParams ps = new FrameLayout.LayoutParams(
				devicewidth / 2, devicewidth / 2 * 1136 / 640);
		p1.setLayoutParams(ps);
		p2 = (ImageView) findViewById(R.id.myimgs_p2);
		p3 = (ImageView) findViewById(R.id.myimgs_p3);
		p4 = (ImageView) findViewById(R.id.myimgs_p4);
		p5 = (ImageView) findViewById(R.id.myimgs_p5);
		p6 = (ImageView) findViewById(R.id.myimgs_p6);
		p7 = (ImageView) findViewById(R.id.myimgs_p7);
		p8 = (ImageView) findViewById(R.id.myimgs_p8);
		p9 = (ImageView) findViewById(R.id.myimgs_p9);

		back = (ImageView) findViewById(R.id.myimgs_back);

		// A null name leaves whatever text the layout already holds.
		if (user.getName() != null) {
			name.setText(user.getName());
		}
		// "1" shows male and any other non-null value shows female; null leaves the layout's text.
		if (user.getSex() != null) {
			if (user.getSex().equals("1")) {
				sex.setText("性别：男");
			} else {
				sex.setText("性别：女");
			}
		}
		// The birthday is shown only when both year and day are present, as year-day.
		if (user.getBirthyear() != null && user.getBirhday() != null) {
			birthday.setText("生日：" + user.getBirthyear() + "-"
					+ user.getBirhday());
		}
		// Height, weight, measurements, level and hobbies all fall back to a "no info" label when
		// null.
		if (user.getHeight() != null) {
			height.setText("身高：" + user.getHeight());
		} else {
			height.setText("身高：暂无信息");
		}
		// 体重
		if (user.getWeight() != null) {
			weight.setText("体重：" + user.getWeight());
		} else {
			weight.setText("体重：暂无信息");
		}
		if (user.getStarBody() != null) {
			sanwei.setText("三围：" + user.getStarBody());
		} else {
			sanwei.setText("三围：" + "暂无信息");
		}

		if (user.getLevel() != null) {
			level.setText("level：" + user.getLevel());
		} else {
			level.setText("level：暂无信息");
		}
		// 爱好
		if (user.getSkills() != null) {
			like.setText("爱好:" + user.getSkills());
		} else {
			like.setText("爱好：暂无信息");
		}

		// Photos are requested only after every view is bound, since the tasks capture p1 to p9.
		setPhotos(user);

		// The back image is the only view given this activity as its click listener.
		back.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		// Re-enables the nine photo views on every resume; this relies on init having bound them
		// in onCreate.
		setFocuseTrue();
		super.onResume();
		MobclickAgent.onPageStart(u_meng);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		// onPageEnd uses the same u_meng value as onPageStart so the two calls pair up.
		super.onPause();
		MobclickAgent.onPageEnd(u_meng);
		MobclickAgent.onPause(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myimgs_back:
			finish();
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// The crop and gallery routes both return here. The bitmap comes from the "data"
			// extra, which return-data asks for; if that is absent, it is loaded from the result's
			// content URI.
			case PHOTO_PICKED_WITH_DATA: {
				// 保存图片并记录路径
				Bitmap bitmap = data.getParcelableExtra("data");
				File f = null;
				boolean Cflag = true;
				try {
					if (bitmap == null) {
						bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
					}
					// The bitmap is compressed to JPEG at quality 85 and written out; an
					// IOException shows a toast and skips the upload.
					f = write(Bitmap2Bytes(bitmap));
				} catch (IOException e) {
					Toast.makeText(this, "写入文件失败！", Toast.LENGTH_SHORT).show();
					Cflag = false;
				}
				if (Cflag) {
					// headerPath must be set before the thread starts, because r_upload reads it
					// when it runs.
					headerPath = f.toString();
					// 接下来要进行上传操作了
					new Thread(r_upload).start();
					Log.v("mao","dangan++++"+headerPath);
				}

				break;
			}
			// The camera wrote its image to mCurrentPhotoFile through EXTRA_OUTPUT, so the static
			// file is used instead of the result data. Cropping reports back as
			// PHOTO_PICKED_WITH_DATA, which sends the image through the upload path above.
			case CAMERA_WITH_DATA: {
				Log.v("mao", "file:" + mCurrentPhotoFile);
				doCropPhoto(mCurrentPhotoFile, this);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * 功能：点击头像，更换头像
	 */
	public static void doPickPhotoAction(final Activity act) {
		// Builds a themed two-item chooser; the list index passed as which maps to choices, 0 for
		// camera and 1 for gallery.
		Context context = act;
		// Wrap our context to inflate list items using correct theme
		final Context dialogContext = new ContextThemeWrapper(context,
				android.R.style.Theme_Light);
		String cancel = "返回";
		String[] choices;
		choices = new String[2];
		choices[0] = "拍照"; // 拍照
		choices[1] = "从相册选取照片"; // 从相册中去获取

		ListAdapter adapter = new ArrayAdapter<String>(dialogContext,
				android.R.layout.simple_list_item_1, choices);

		final AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle("提示");

		// -1 means no item is preselected; picking an item dismisses the dialog and then acts.
		builder.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

						// The camera route needs mounted external storage because the shot is
						// saved under PHOTO_DIR; the gallery route makes no such check.
						switch (which) {
						case 0: {
							// 如果有SD卡
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
								doTakePhoto(act);
							} else {
								Toast.makeText(context, "没有SD卡",
										Toast.LENGTH_SHORT).show();
							}
							break;
						}
						case 1: {
							doPickPhotoFromGallery(act);
							break;
						}
						default:
							break;
						}

					}
				});
		builder.setNegativeButton(cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * 拍照获取图片
	 */
	public static void doTakePhoto(Activity context) {
		// If no camera app can handle the Intent, the exception is caught and nothing happens,
		// with no message.
		try {

			PHOTO_DIR.mkdirs();// 创建照片的存储目录

			// The name comes from the current time to the second, so two shots taken within the
			// same second get the same file name.
			mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());// 给新照的照片文件命名

			final Intent intent = getTakePickIntent(mCurrentPhotoFile);

			context.startActivityForResult(intent, CAMERA_WITH_DATA);

		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * 用当前时间给取得的图片命名
	 * 
	 * @return
	 */
	public static String getPhotoFileName() {
		// The pattern gives "img", then year_month_day_hour_minute_second, then ".jpg".
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy_MM_dd_HH_mm_ss");
		return "img" + dateFormat.format(date) + ".jpg";
	}

	/**
	 * 请求Gallery程序
	 */
	public static void doPickPhotoFromGallery(Activity context) {
		// As with the camera, a missing picker app is caught silently.
		try {
			final Intent intent = getPhotoPickIntent();
			context.startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * 向照相机请求图片
	 */
	public static Intent getTakePickIntent(File f) {
		// With EXTRA_OUTPUT set, the camera saves the full image to f, and the result Intent may
		// carry no bitmap.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

	/**
	 * 向Gallery请求图片
	 */
	public static Intent getPhotoPickIntent() {
		// The crop extras ask the picker to crop to 320 by 568 and return the bitmap in the "data"
		// extra. A picker that ignores them returns only a URI, which onActivityResult falls back
		// to.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 320);
		intent.putExtra("aspectY", 568);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 568);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * Encodes the whole bitmap in memory as JPEG at quality 85 and returns the bytes.
	 */
	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 85, baos);
		return baos.toByteArray();
	}

	/**
	 * Always writes to the same fixed path, so each call replaces the previous file. An existing
	 * file is deleted and recreated before writing.
	 */
	public static File write(byte[] data) throws IOException {
		File file = new File("/sdcard/test.jpg");
		if (file.exists()) {
			file.delete();
			file.createNewFile();
		} else {
			file.createNewFile();
		}
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.flush();
		out.close();
		return file;
	}

	/**
	 * Sends the captured file to the crop activity. Any exception, including a missing crop
	 * handler, shows a toast instead of propagating.
	 */
	public static void doCropPhoto(File f, final Activity context) {
		try {
			// 启动gallery去剪辑这个照片
			final Intent intent = getCropImageIntent(Uri.fromFile(f));
			context.startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (Exception e) {

			Toast.makeText(context, "e", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Uses the same 320 by 568 crop settings as the gallery intent, so both routes yield the same
	 * image size.
	 */
	public static Intent getCropImageIntent(Uri photoUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 320);
		intent.putExtra("aspectY", 568);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 568);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * Created in a field initializer, so it is bound to the main looper and its handleMessage runs
	 * on the UI thread. Background threads post here: what 1 is a profile reply, 2 an upload reply
	 * and 4 another upload-style reply.
	 */
	Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					String result = msg.obj.toString();
					try {
						JSONObject jsonObject = new JSONObject(result);
						// A code of "1" means success. The new key "k" is stored in MyMsg first,
						// so later requests use it.
						String c = jsonObject.getString("c");
						if (c.equals("1")) {
							String k = jsonObject.getString("k");
							MyMsg.getInstance().setKey(k);

							JSONObject obj = jsonObject.getJSONObject("datas");

							String star_sex = obj.getString("sex");

							String star_level = obj.getString("level");

							String star_name = obj.getString("name");
							String star_type = obj.getString("type");
							if (star_type.equals("1")) {
								applyBtn.setVisibility(View.GONE);
							}

							// Optional fields are read with getString only when
							// HttpUtil.getReturnValue gives a non-null value for them.
							// JSONObject.getString throws on a missing key, which would jump to
							// the catch and skip the rest of the update.
							if (HttpUtil.getReturnValue(obj.toString(),
									new String[] { "starbody" }) != null) {
								String star_sanwei = obj.getString("starbody");
								sanwei.setText("三围：" + star_sanwei);
							} else {
								sanwei.setText("三围：" + "暂时保密");
							}

							if (star_name != null) {
								name.setText(star_name);
							}

							// Same rule as init: "1" is male and anything else is female.
							if (star_sex.equals("1")) {
								sex.setText("性别：男");
							} else {
								sex.setText("性别：女");
							}

							// 身高
							if (HttpUtil.getReturnValue(obj.toString(),
									new String[] { "height" }) != null) {
								String star_height = obj.getString("height");
								height.setText("身高：" + star_height);
							} else {
								height.setText("身高：暂无身高信息");
							}
							// 体重
							if (HttpUtil.getReturnValue(obj.toString(),
									new String[] { "weight" }) != null) {
								String star_weight = obj.getString("weight");
								weight.setText("体重：" + star_weight);
							} else {
								weight.setText("体重：暂无体重信息");
							}
							// The birthday is updated only when both "birhday" and "birthyear" are
							// present; otherwise the earlier text stays.
							if (HttpUtil.getReturnValue(obj.toString(),
									new String[] { "birhday" }) != null
									&& HttpUtil.getReturnValue(obj.toString(),
											new String[] { "birthyear" }) != null) {
								String star_birthyear = obj
										.getString("birthyear");
								String star_birthday = obj.getString("birhday");
								birthday.setText("生日：" + star_birthyear + "-"
										+ star_birthday);
							}
							if (star_level != null) {
								level.setText("等级：" + star_level);
							}
							// 爱好
							if (HttpUtil.getReturnValue(obj.toString(),
									new String[] { "skills" }) != null) {
								String star_skills = obj.getString("skills");
								like.setText("爱好：" + star_skills);
							} else {
								like.setText("爱好：");
							}

							// Present photo URLs are kept in the instance fields photo1 to photo9,
							// then each non-null one starts its own GetBitmapTask on the matching
							// slot.
							if (HttpUtil.getReturnValue(obj.toString(),
									new String[] { "photo1" }) != null) {
								photo1 = obj.getString("photo1");
							}
							if (HttpUtil.getReturnValue(obj.toString(),
									new String[] { "photo2" }) != null) {
								photo2 = obj.getString("photo2");
							}
							if (HttpUtil.getReturnValue(obj.toString(),
									new String[] { "photo3" }) != null) {
								photo3 = obj.getString("photo3");
							}
							if (HttpUtil.getReturnValue(obj.toString(),
									new String[] { "photo4" }) != null) {
								photo4 = obj.getString("photo4");
							}
							if (HttpUtil.getReturnValue(obj.toString(),
									new String[] { "photo5" }) != null) {
								photo5 = obj.getString("photo5");
							}
							if (HttpUtil.getReturnValue(obj.toString(),
									new String[] { "photo6" }) != null) {
								photo6 = obj.getString("photo6");
							}
							if (HttpUtil.getReturnValue(obj.toString(),
									new String[] { "photo7" }) != null) {
								photo7 = obj.getString("photo7");
							}
							if (HttpUtil.getReturnValue(obj.toString(),
									new String[] { "photo8" }) != null) {
								photo8 = obj.getString("photo8");
							}
							if (HttpUtil.getReturnValue(obj.toString(),
									new String[] { "photo9" }) != null) {
								photo9 = obj.getString("photo9");
							}
							if (photo1 != null) {
								GetBitmapTask task = new GetBitmapTask(p1);
								task.execute(photo1);
							}
							if (photo2 != null) {
								GetBitmapTask task = new GetBitmapTask(p2);
								task.execute(photo2);
							}
							if (photo3 != null) {
								GetBitmapTask task = new GetBitmapTask(p3);
								task.execute(photo3);
							}
							if (photo4 != null) {
								GetBitmapTask task = new GetBitmapTask(p4);
								task.execute(photo4);
							}
							if (photo5 != null) {
								GetBitmapTask task = new GetBitmapTask(p5);
								task.execute(photo5);
							}
							if (photo6 != null) {
								GetBitmapTask task = new GetBitmapTask(p6);
								task.execute(photo6);
							}
							if (photo7 != null) {
								GetBitmapTask task = new GetBitmapTask(p7);
								task.execute(photo7);
							}
							if (photo8 != null) {
								GetBitmapTask task = new GetBitmapTask(p8);
								task.execute(photo8);
							}
							if (photo9 != null) {
								GetBitmapTask task = new GetBitmapTask(p9);
								task.execute(photo9);
							}
						} else {
							// Any code other than "1" shows a generic error and changes nothing.
							Toast.makeText(StarDanganAct.this, "获取数据出错",
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// A null reply means the request failed, so the activity closes after the
					// toast.
					Toast.makeText(StarDanganAct.this, "网络获取数据失败，请稍后重试。",
							Toast.LENGTH_SHORT).show();
					finish();
				}

				break;

			// Upload reply from r_upload. A null obj shows a network failure, and a reply without
			// "c" is silently dropped.
			case 2:

				if (msg.obj != null) {

					String data = msg.obj.toString();

					if (data == null
							|| HttpUtil.getReturnValue(data, new String[] { "c" }) == null) {
						return;
					}
					try {
						JSONObject obj = new JSONObject(data);

						String c = obj.getString("c");

						// "m" is read before the code is checked, so a reply missing "m" throws
						// and shows nothing, even on success.
						String m = obj.getString("m");

						// On success the returned file id is saved into a profile slot by a second
						// request. With photoPosition at 1, the key is "photo1".
						if (c.equals("1")) {
							Toast.makeText(StarDanganAct.this, "图片上传成功",
									Toast.LENGTH_SHORT).show();
							final String uploadFid = obj.getString("fid");
							new Thread(new Runnable() {

								@Override
								public void run() {

									JSONObject obj = new JSONObject();

									try {
										obj.put("u", MyMsg.getInstance()
												.getId());
										obj.put("k", MyMsg.getInstance()
												.getKey());
										obj.put("uid", MyMsg.getInstance()
												.getId());
										obj.put("photo" + photoPosition,
												uploadFid);
										Log.v("StarDanganAct", photoPosition
												+ "///////++++++________"
												+ uploadFid);
										String result = HttpUtil
												.execute(
														"https://data.service.example/xl/user_b_edit02",
														obj.toString(), null, 0,
														0);
										// The edit reply is posted back to h as message 3.
										h.sendMessage(h.obtainMessage(3, result));

									} catch (JSONException e1) {
										e1.printStackTrace();
									}

								}
							}).start();

						} else if (!c.equals("1002")) {
							// Code "1002" produces no toast; every other failure code shows the
							// server's "m" text.
							Toast.makeText(StarDanganAct.this, "上传失败：" + m,
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

				} else {
					Toast.makeText(StarDanganAct.this, "上传失败：由于网络原因",
							Toast.LENGTH_SHORT).show();
				}

				break;
			// Parses the same c and m fields as case 2, but only shows a toast for success or
			// failure.
			case 4:

				String data = null;
				if (msg.obj != null) {

					data = msg.obj.toString();

				}

				if (data == null
						|| HttpUtil.getReturnValue(data, new String[] { "c" }) == null) {
					return;
				}
				try {

					JSONObject obj = new JSONObject(data);

					String c = obj.getString("c");

					String m = obj.getString("m");

					if (c.equals("1")) {
						Toast.makeText(StarDanganAct.this, "上传成功：" + m,
								Toast.LENGTH_SHORT).show();
					} else if (!c.equals("1002")) {
						Toast.makeText(StarDanganAct.this, "失败：" + m,
								Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;

			default:
				break;
			}

		}
	};
	private User user;
	private UserEntityDao dao;
	private boolean isMyDangan = false;
	/**
	 * Static, so its value is shared by every instance; it picks which photoN key the edit request
	 * in case 2 writes.
	 */
	private static int photoPosition = 1;
	private String uid;

	/**
	 * 照片板块
	 */
	private String photo1 = null;
	private String photo2 = null;
	private String photo3 = null;
	private String photo4 = null;
	private String photo5 = null;
	private String photo6 = null;
	private String photo7 = null;
	private String photo8 = null;
	private String photo9 = null;
	/**
	 * Single worker thread: setPhotos hands each slot's task start to it, and they run one after
	 * another in submission order.
	 */
	ExecutorService poolExecutorService = Executors.newSingleThreadExecutor();

	// 使图片控件可获取焦点并可用
	private void setFocuseTrue() {
		// Makes all nine photo slots focusable and enabled again.
		p1.setFocusable(true);
		p1.setEnabled(true);
		p2.setFocusable(true);
		p2.setEnabled(true);
		p3.setFocusable(true);
		p3.setEnabled(true);
		p4.setFocusable(true);
		p4.setEnabled(true);
		p5.setFocusable(true);
		p5.setEnabled(true);
		p6.setFocusable(true);
		p6.setEnabled(true);
		p7.setFocusable(true);
		p7.setEnabled(true);
		p8.setFocusable(true);
		p8.setEnabled(true);
		p9.setFocusable(true);
		p9.setEnabled(true);
	}

	/**
	 * The final locals shadow the photo1 to photo9 fields so the anonymous Runnables can capture
	 * them; the fields filled by the Handler are left untouched.
	 */
	private void setPhotos(User user) {

		final String photo1 = user.getPhoto1();
		final String photo2 = user.getPhoto2();
		final String photo3 = user.getPhoto3();
		final String photo4 = user.getPhoto4();
		final String photo5 = user.getPhoto5();
		final String photo6 = user.getPhoto6();
		final String photo7 = user.getPhoto7();
		final String photo8 = user.getPhoto8();
		final String photo9 = user.getPhoto9();
		// A null URL skips the slot, which then keeps whatever image the layout gives it.
		if (photo1 != null ) {
			poolExecutorService.execute(new Runnable() {
				
				@Override
				public void run() {
					GetBitmapTask task = new GetBitmapTask(p1);
					task.execute(photo1);
				}
			});
		}
		if (photo2 != null) {
			poolExecutorService.execute(new Runnable() {
				
				@Override
				public void run() {
					GetBitmapTask task = new GetBitmapTask(p2);
					task.execute(photo2);
				}
			});
		}
		if (photo3 != null) {
			poolExecutorService.execute(new Runnable() {
				
				@Override
				public void run() {
					GetBitmapTask task = new GetBitmapTask(p3);
					task.execute(photo3);
				}
			});
		}
		if (photo4 != null) {
			poolExecutorService.execute(new Runnable() {
				
				@Override
				public void run() {
					GetBitmapTask task = new GetBitmapTask(p4);
					task.execute(photo4);
				}
			});
		}
		if (photo5 != null) {
			poolExecutorService.execute(new Runnable() {
				
				@Override
				public void run() {
					GetBitmapTask task = new GetBitmapTask(p5);
					task.execute(photo5);
				}
			});
		}
		if (photo6 != null) {
			poolExecutorService.execute(new Runnable() {
				
				@Override
				public void run() {
					GetBitmapTask task = new GetBitmapTask(p6);
					task.execute(photo6);
				}
			});
		}
		if (photo7 != null) {
			poolExecutorService.execute(new Runnable() {
				
				@Override
				public void run() {
					GetBitmapTask task = new GetBitmapTask(p7);
					task.execute(photo7);
				}
			});
		}
		if (photo8 != null) {
			poolExecutorService.execute(new Runnable() {
				
				@Override
				public void run() {
					GetBitmapTask task = new GetBitmapTask(p8);
					task.execute(photo8);
				}
			});
		}
		if (photo9 != null) {
			poolExecutorService.execute(new Runnable() {
				
				@Override
				public void run() {
					GetBitmapTask task = new GetBitmapTask(p9);
					task.execute(photo9);
				}
			});
		}
	}
}
