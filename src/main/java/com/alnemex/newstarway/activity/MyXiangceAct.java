/*
 * Shows a user's photo album in a grid, loads it from the server and, when the album is the
 * signed-in user's own, lets them upload and delete photos. Network calls run on short-lived
 * threads and post their raw reply to messageHandler, which parses it on the main thread. The
 * message code picks the step: 1 fills the list, 2 handles an upload reply and starts an add
 * request, 3 handles the add reply and reloads the list, 4 handles a delete reply and reloads the
 * list. The static photos list backs the adapter, so each change is followed by
 * notifyDataSetChanged.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnemex.newstarway.adapter.XiangceAdapter;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.entity.PhotoInfo;
import com.alnemex.newstarway.entity.User;
import com.alnemex.newstarway.utils.DialogUtil;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.starwayDK.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyXiangceAct extends Activity implements AdapterView.OnItemLongClickListener, View.OnClickListener {
	public static final String TAG = "MyXiangceAct";
	private FrameLayout backLayout;
	private GridView gridview;
	private TextView title;
	private User user;
	private String photoPath;
	/**
	 * Static, so it outlives any one instance of the activity; onCreate clears it before the first
	 * load so another user's photos never show while the request is pending.
	 */
	public static List<PhotoInfo> photos = new ArrayList<PhotoInfo>();
	private XiangceAdapter adapter;
	/**
	 * Set in onCreate for the album being shown; isMyXiangce also decides whether grid positions
	 * are shifted by one for the header item.
	 */
	public static String useridString = "";
	public static boolean isMyXiangce = false;

	private PhotoInfo photo;
	private String u_meng = "";

	/**
	 * Page size for the first load only; the reloads after an add or a delete ask for "30" and
	 * always use the signed-in user's id.
	 */
	private String countString = "100";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myxiangce);
		// getExtras() must not be null here or this throws; a null "user" extra is handled below
		// by finishing the activity.
		user = (User) this.getIntent().getExtras().get("user");
		init();
		if (photos.size() > 0) {
			photos.clear();
		}
		adapter.notifyDataSetChanged();
		if (user != null) {
			useridString = user.getId();
			// Comparing against the signed-in id from MyMsg decides ownership: only the owner
			// keeps the long-click delete that init installed, and only the owner's grid has the
			// header offset.
			if (user.getId().equals(MyMsg.getInstance().getId())) {
				gridview.setOnItemLongClickListener(this);
				title.setText("我的相册");
				u_meng = "pageselfalbumview";
				isMyXiangce = true;
			} else {
				u_meng = "pagealbumview";
				title.setText(user.getName() + "的相册");
				isMyXiangce = false;
				gridview.setOnItemLongClickListener(null);
			}
			gridview.setOnItemClickListener((new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					int index = arg2;
					// in the own album the first grid item is the header, not a photo
					if (isMyXiangce) {
						// For example, tapping grid position 3 in the own album opens photo index
						// 2.
						index = arg2 - 1;
					}
					Intent intent = new Intent(MyXiangceAct.this, GalleryPhotosAct.class);
					intent.putExtra("index", index);
					startActivity(intent);
				}
			}));

			// The reply is posted as message 1 even when it is null, so the handler can show the
			// network-failure toast.
			new Thread(new Runnable() {
				public void run() {
					JSONObject obj = new JSONObject();
					try {
						obj.put("u", MyMsg.getInstance().getId());
						obj.put("k", MyMsg.getInstance().getKey());
						obj.put("uid", user.getId());
						obj.put("type", "0");
						obj.put("index", "0");
						obj.put("order", "1");
						obj.put("count", countString);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String result = HttpUtil.execute("https://data.albumapp.example/api/photo_list", obj.toString(), null, 0, 0);
					messageHandler.sendMessage(messageHandler.obtainMessage(1, result));
				}

			}).start();
		} else {
			finish();
		}
	}

	/**
	 * The long-click listener is set here for every album; onCreate then clears it for other
	 * users' albums. The adapter wraps the shared static list, so clears and adds show after
	 * notifyDataSetChanged.
	 */
	protected void init() {
		backLayout = (FrameLayout) findViewById(R.id.myxiangce_back_layout);
		backLayout.setOnClickListener(this);
		backLayout.setVisibility(View.GONE);
		adapter = new XiangceAdapter(this, photos);
		title = (TextView) findViewById(R.id.myxiangceact_titletv);
		gridview = (GridView) findViewById(R.id.myxiangce_gridview);
		gridview.setAdapter(adapter);
		gridview.setOnItemLongClickListener(this);
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views and the adapter that the worker threads must not.
	 */
	Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String result = null;
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					result = msg.obj.toString();
				} else {
					Toast.makeText(MyXiangceAct.this, "网络连接失败", Toast.LENGTH_LONG).show();
				}
				if (result != null) {
					JSONObject obj;
					try {
						obj = new JSONObject(result);
						String c = obj.getString("c");
						// Only code "1" replaces the list; any other code leaves the current
						// photos in place and shows nothing.
						if (c.equals("1")) {
							if (photos != null && photos.size() > 0) {
								photos.clear();
							}
							JSONArray array = obj.getJSONArray("datas");
							// Every listed key must be present in each item; a missing one throws
							// JSONException, which ends the loop and skips the adapter refresh.
							for (int i = 0; i < array.length(); i++) {
								photo = new PhotoInfo();
								JSONObject object = array.optJSONObject(i);
								String pdate = object.getString("pdate");
								String height = object.getString("height");
								String width = object.getString("width");
								String size = object.getString("size");
								String id = object.getString("id");
								String img = object.getString("photo");
								photo.setHeight(height);
								photo.setId(id);
								photo.setWidth(width);
								photo.setPdate(pdate);
								photo.setImg(img);
								photo.setPdate(pdate);
								photos.add(photo);
							}
							Log.v(TAG, "photos  size:>>>" + photos.size());
							adapter.notifyDataSetChanged();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case 2:
				String uploadResult = null;
				if (msg.obj != null) {
					uploadResult = msg.obj.toString();
				} else {
					Toast.makeText(MyXiangceAct.this, "网络连接失败", Toast.LENGTH_LONG).show();
				}
				if (uploadResult != null) {
					// The reply is parsed only if getReturnValue finds a "c" key in it; otherwise
					// the upload reply is dropped without a message.
					if (HttpUtil.getReturnValue(uploadResult, new String[] { "c" }) != null) {
						try {
							JSONObject obj = new JSONObject(uploadResult);
							String c = obj.getString("c");
							String m = obj.getString("m");
							if (c.equals("1")) {
								// fid names the file just uploaded; registering it through the add
								// request triggers message 3, which reloads the album.
								String fid = obj.getString("fid");
								new Thread(new Runnable() {
									public void run() {
										JSONObject obj = new JSONObject();
										try {
											obj.put("u", MyMsg.getInstance().getId());
											obj.put("k", MyMsg.getInstance().getKey());
											obj.put("type", "0");
											obj.put("photo", fid);
											String result = HttpUtil.execute("https://data.albumapp.example/api/photo_add", obj.toString(), null, 0, 0);
											messageHandler.sendMessage(messageHandler.obtainMessage(3, result));
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

								}).start();
							} else if (c.equals("1002")) {
								// Code "1002" gets a fixed message instead of the server's "m"
								// text.
								Toast.makeText(MyXiangceAct.this, "账号已过期，请重新登录", Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(MyXiangceAct.this, m, Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case 3:
				// Unlike cases 1 and 2, a null reply here shows no toast.
				String addResult = null;
				if (msg.obj != null) {
					addResult = msg.obj.toString();
				}
				if (addResult != null) {
					if (HttpUtil.getReturnValue(addResult, new String[] { "c" }) != null) {
						try {
							JSONObject obj = new JSONObject(addResult);
							String c = obj.getString("c");
							String m = obj.getString("m");
							if (c.equals("1")) {
								Toast.makeText(MyXiangceAct.this, "发布照片成功", Toast.LENGTH_LONG).show();
								// The reload posts message 1 only when a reply arrives, so a
								// failed reload keeps the current grid.
								new Thread(new Runnable() {
									public void run() {
										JSONObject obj = new JSONObject();
										try {
											obj.put("u", MyMsg.getInstance().getId());
											obj.put("k", MyMsg.getInstance().getKey());
											obj.put("uid", MyMsg.getInstance().getId());
											obj.put("type", "0");
											obj.put("index", "0");
											obj.put("order", "1");
											obj.put("count", "30");
										} catch (JSONException e) {
											e.printStackTrace();
										}
										String result = HttpUtil.execute("https://data.albumapp.example/api/photo_list", obj.toString(), null, 0, 0);
										if (result != null) {
											messageHandler.sendMessage(messageHandler.obtainMessage(1, result));
										}
									}

								}).start();
							} else if (!c.equals("1002")) {
								// Code "1002" is silent in this branch.
								Toast.makeText(MyXiangceAct.this, m, Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case 4:
				if (msg.obj != null) {
					String deleteResult = msg.obj.toString();
					JSONObject obj = new JSONObject();
					try {
						obj = new JSONObject(deleteResult);
						String c = obj.getString("c");
						String m = obj.getString("m");
						if (c.equals("1")) {
							
							// A successful delete is not applied to the local list; the grid
							// changes only when this reload arrives as message 1.
							new Thread(new Runnable() {
								public void run() {
									JSONObject obj = new JSONObject();
									try {
										obj.put("u", MyMsg.getInstance().getId());
										obj.put("k", MyMsg.getInstance().getKey());
										obj.put("uid", MyMsg.getInstance().getId());
										obj.put("type", "0");
										obj.put("index", "0");
										obj.put("order", "1");
										obj.put("count", "30");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									String result = HttpUtil.execute("https://data.albumapp.example/api/photo_list", obj.toString(), null, 0, 0);
									if (result != null) {
										messageHandler.sendMessage(messageHandler.obtainMessage(1, result));
									}
								}

							}).start();
						} else {
							if (c.equals("1002")) {
								Toast.makeText(MyXiangceAct.this, "账号已过期，请重新登录", Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(MyXiangceAct.this, m, Toast.LENGTH_LONG).show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(MyXiangceAct.this, "网络连接失败", Toast.LENGTH_LONG).show();
				}

				break;
			}
		};
	};
	/**
	 * Reads photoPath on a worker thread, so onActivityResult must set it before starting the
	 * thread; the reply goes to message 2.
	 */
	Runnable photoUploadTask = new Runnable() {
		public void run() {
			JSONObject obj = new JSONObject();
			try {
				obj.put("u", MyMsg.getInstance().getId());
				obj.put("k", MyMsg.getInstance().getKey());
				// These size, dimension and type values are fixed and are sent whatever the actual
				// file is.
				obj.put("fsize", "5000");
				obj.put("fwidth", "200");
				obj.put("fheight", "200");
				obj.put("ftype", "photo");
				obj.put("candel", "0");
				obj.put("ext", "jpg");
				obj.put("upend", "1");
				String result = HttpUtil.execute("https://data.albumapp.example/api/file_upload", obj.toString(), photoPath, 0, 0);
				messageHandler.sendMessage(messageHandler.obtainMessage(2, result));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case DialogUtil.CAMERA_WITH_DATA:
			if (resultCode == RESULT_OK) {
				Log.v("album", "file:" + DialogUtil.mCurrentPhotoFile);
				// The camera branch only passes the captured file to DialogUtil.doCropPhoto;
				// uploads start only from the PHOTO_PICKED_WITH_DATA branch.
				DialogUtil.doCropPhoto(DialogUtil.mCurrentPhotoFile, MyXiangceAct.this);
			}
			break;

		case DialogUtil.PHOTO_PICKED_WITH_DATA:
			if (resultCode == RESULT_OK) {
				// Takes the bitmap from the "data" extra when there is one, else loads it from the
				// result's content Uri.
				Bitmap photo = data.getParcelableExtra("data");
				File f = null;
				try {
					if (photo == null) {
						photo = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
					}
					f = DialogUtil.write(DialogUtil.Bitmap2Bytes(photo));
				} catch (IOException e1) {
					e1.printStackTrace();
					Toast.makeText(MyXiangceAct.this, "写入文件失败！", Toast.LENGTH_SHORT).show();
					// Leaving the switch here skips the upload, so photoPath keeps its previous
					// value.
					break;
				}
				photoPath = f.toString();
				new Thread(photoUploadTask).start();
				Log.v("album", photoPath);
			}
			break;
		}
	}

	private int deletposition = 0;
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		// position 0 is the header item
		if (position != 0) {
			deletposition=position-1;
			// The id is captured before the dialog opens, so the delete targets the pressed photo
			// even if the list reloads while the dialog is showing.
			final String pid = photos.get(position - 1).getId();
			new AlertDialog.Builder(MyXiangceAct.this).setTitle("提示").setMessage("删除本张图片吗？")
					.setPositiveButton("确定\t", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							new Thread(new Runnable() {
								public void run() {
									JSONObject obj = new JSONObject();
									try {
										obj.put("u", MyMsg.getInstance().getId());
										obj.put("k", MyMsg.getInstance().getKey());
										obj.put("pid", pid);
										String result = HttpUtil.execute("https://data.albumapp.example/api/photo_del", obj.toString(), null, 3000, 3000);
										messageHandler.sendMessage(messageHandler.obtainMessage(4, result));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}).start();
						}

					}).setNegativeButton("取消", null).show();
		}

		// Returning true consumes the long press, so the item click that opens the gallery does
		// not also fire.
		return true;
	}

	@Override
	public void onClick(View arg0) {
		// Only the back layout registers this listener, and init hides it.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// u_meng is chosen in onCreate; if onCreate finished early because there was no user, it
		// stays empty.
		MobclickAgent.onPageStart(u_meng); //统计页面
		MobclickAgent.onResume(this);          //统计时长
		
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(u_meng);
		MobclickAgent.onPause(this);
	}

}
