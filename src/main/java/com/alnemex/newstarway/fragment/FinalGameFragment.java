/*
 * Shows game users fetched from the server as full-screen pages in a ViewPager, with a matching
 * Gallery strip of round-cornered thumbnails along the bottom. onCreateView builds both adapters
 * over the shared users list and starts GetUsersThread. Its JSON reply reaches the handler, which
 * saves the raw reply to a file, refills users, upserts each user through the DAO and refreshes
 * both adapters. Page and gallery selections keep each other in step and record selectedUser.
 * Tapping a user either launches FinalPlayGameAct, when that user's gfile entry already exists
 * under Constants.ZIPFILE_DIR, or starts a MyDownloadZipTask whose progress and result messages
 * come back through the same handler.
 */
package com.alnemex.newstarway.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alnemex.newstarway.activity.FinalPlayGameAct;
import com.alnemex.newstarway.activity.MainAct;
import com.alnemex.newstarway.constants.Constants;
import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.dao.UserEntityDao;
import com.alnemex.newstarway.entity.User;
import com.alnemex.newstarway.manager.ImgManager;
import com.alnemex.newstarway.manager.ViewCache;
import com.alnemex.newstarway.sql.UserSqliteDBmanagerUtil;
import com.alnemex.newstarway.ui.DownloadWindow;
import com.alnemex.newstarway.utils.FileUtil;
import com.alnemex.newstarway.utils.GetBitmapTask;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.newstarway.utils.MyDownloadZipTask;
import com.alnemex.starwayDK.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the pager and gallery listeners itself, so one object keeps the two widgets in step;
 * the HandlerLeak suppression covers the anonymous Handler field below.
 */
@SuppressLint("HandlerLeak")
public class FinalGameFragment extends Fragment implements ViewPager.OnPageChangeListener,AdapterView.OnItemSelectedListener,AdapterView.OnItemClickListener{
	public static final String TAG_STRING="FinalGameFragment";
	/**
	 * Name of the local file where each successful server reply is saved whole; initOfflineData
	 * parses the same format back from it.
	 */
	public static final String FILENAME_STRING="finalgamefragment";
	/**
	 * Message code that GetUsersThread posts to handler with the raw reply string as obj.
	 */
	public static final int GETUSERSLIST=100;
	
	/**
	 * One executor of ten threads shared by the pager and gallery image loads; onDestroy shuts it
	 * down, after which executeOnExecutor on it would be rejected.
	 */
	ExecutorService pool =Executors.newFixedThreadPool(10);
	
	private ViewPager viewPager;		
	private Gallery gallery;			
	private MyPagerAdapter pagerAdapter;//viewPager的adapter
	private GalleryAdapter galleryAdapter; //gallery的adapter
	
	private View view;					
	
	UserEntityDao dao;					//数据库的访问对象
	
	/**
	 * Shared by both adapters, whose counts are users.size(); the handler clears and refills it on
	 * the main thread before notifying them.
	 */
	private List<User> users=new ArrayList<User>();//用户列表，viewpager数据来源
	/**
	 * Scratch field for parsing; every loop pass assigns a new User, so entries already added to
	 * users are not overwritten.
	 */
	private User user;					//解析时的单个用户
	/**
	 * Set by onItemSelected and read only when UNZIP_COMPLETE arrives, so the game that starts
	 * after an unzip is whichever user is selected at that moment.
	 */
	private User selectedUser=null;		//保存当前Viewpager选中的用户
	
	private static int test =0;			
	private  List<View> galleryViews=new ArrayList<View>();//gallery中view的集合
	
	private int galleryHeight=1;		//gallery的高度
	private int scrrenWidth=2;			//屏幕实际宽度
	private int screenHeight=3;			//屏幕实际高度
	private int imgHeight=4;			//图片的高度
	private int selectPosition=5;		//viewpager当前选中的位置
	/**
	 * Divides the screen width to get the square thumbnail side and the gallery height.
	 */
	private static final int imgNumonscreen=5;//画面上可见的图片个数
	
	/**
	 * A new window is created for each download; the handler dismisses the latest one on success
	 * or failure.
	 */
	private DownloadWindow downloadWindow;//下载窗口
	/**
	 * Shown on DOWNLOAD_SUCCESSFUL and dismissed on UNZIP_COMPLETE or DOWNLOAD_FAILD.
	 */
	ProgressDialog pd;					//下载完成后加载数据的进度条
	
	//加载布局重写oncreate方法
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e(TAG_STRING,"onCreateView");
		
		view=inflater.inflate(R.layout.finalgamefragment, null);
		
		// Must run after view is inflated, because initChoiceView looks up the pager and gallery
		// inside it.
		init();//初始化View
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Log.e(TAG_STRING,"onActivityCreated");
		
		// Created here, after onCreateView has already started GetUsersThread; if the reply is
		// handled first, the handler's dao null check skips the database writes for that load.
		dao=new UserSqliteDBmanagerUtil(getActivity());
	}
	
	/**
	 * 加载所有的控件及启动获取数据的线程
	 */
	private void init(){
		
		// Adapters are created before the network thread starts, because the handler calls
		// notifyDataSetChanged on both when the reply arrives.
		initChoiceView();//初始化图片容器设置数据的适配器
		
		new GetUsersThread().start();//通过后台线程启动网络获取数据线程
		
	}
	
	/**
	 * 添加离线数据到Viewpager和Gallery中
	 */
	private void initOfflineData(){
		// A null read means no reply has been saved yet, and the list is left as it is.
		if(FileUtil.readFile(FILENAME_STRING,MainAct.context)!=null){
			String returnValString=FileUtil.readFile(FILENAME_STRING,MainAct.context);
			Log.e(TAG_STRING,"  读取 的游戏用户的信息  "+returnValString);
			
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(returnValString);
				// Each key is copied only when HttpUtil.getReturnValue gives non-null for it, so
				// missing fields leave the User setters uncalled instead of reaching getString
				// with an absent key.
				String dString=HttpUtil.getReturnValue(jsonObject.toString(), new String[]{"d"});
				if(dString!=null){
					
					JSONArray jsonArray=jsonObject.getJSONArray("d");
					for (int i = 0; i < jsonArray.length(); i++) {
						user=new User();
						String index="";
						
						JSONObject targetsUserjson=jsonArray.optJSONObject(i);
						String userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"index"});
						if(userInfoString!=null){
							index=targetsUserjson.getString("index");
							
						}
						userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"uheader"});
						if(userInfoString!=null){
							String header=targetsUserjson.getString("uheader");
							user.setHeader(header);
							
						}
						userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"weight"});
						if(userInfoString!=null){
							String weight=targetsUserjson.getString("weight");
							user.setWeight(weight);
							
						}
						userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"birthyear"});
						if(userInfoString!=null){
							String birthyear=targetsUserjson.getString("birthyear");
							user.setBirthyear(birthyear);
							
						}
						userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"birhday"});
						if(userInfoString!=null){
							String birhday=targetsUserjson.getString("birhday");
							user.setBirhday(birhday);
							
						}
						userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"mphoto"});
						if(userInfoString!=null){
							String mphoto=targetsUserjson.getString("mphoto");
							user.setMphoto(mphoto);
							
						}
						userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"pphoto"});
						if(userInfoString!=null){
							String pphoto=targetsUserjson.getString("pphoto");
							user.setPphoto(pphoto);
						}
						
						userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"wnumber"});
						if(userInfoString!=null){
							String wnumber= targetsUserjson.getString("wnumber");
						}
						
						userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"gfile"});
						if(userInfoString!=null){
							String gfile=targetsUserjson.getString("gfile");
							user.setGfile(gfile);
						}
						
						userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"glevel"});
						if(userInfoString!=null){
							String glevel=targetsUserjson.getString("glevel");
							user.setGlevel(glevel);
						}
						userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"sex"});
						if(userInfoString!=null){
							String sex=targetsUserjson.getString("sex");
							user.setSex(sex);
						}
						
						userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"uid"});
						if(userInfoString!=null){
							String uid=targetsUserjson.getString("uid");
							user.setId(uid);
						}
						userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"uloguser"});
						if(userInfoString!=null){
							String uloguser=targetsUserjson.getString("uloguser");
							user.setLoguser(uloguser);
						}
						userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"uname"});
						if(userInfoString!=null){
							String uname=targetsUserjson.getString("uname");
							user.setName(uname);
						}
						userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"intimacy"});
						if(userInfoString!=null){
							String intimacy=targetsUserjson.getString("intimacy");
							user.setIntimacy(intimacy);
						}
						userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"prob"});
						if(userInfoString!=null){
							String prob=targetsUserjson.getString("prob");
							user.setProb(prob);
							Log.e(TAG_STRING,prob);
						}
						
						// Both adapters are notified after each added user, so the pager and
						// gallery grow one entry at a time during the loop.
						users.add(user);
						galleryAdapter.notifyDataSetChanged();
						pagerAdapter.notifyDataSetChanged();
					}
					Log.e(TAG_STRING,users.size()+"---users---");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * 初始化view 
	 * 包括viewpager和底部的gallery
	 */
	private void initChoiceView() {
		
		screenHeight=DeviceInfo.getInstance(getActivity()).getDeviceHeight();
		scrrenWidth=DeviceInfo.getInstance(getActivity()).getDeviceWidth();
		
		// Thumbnails are square and five fit across the screen, e.g. a 1080-pixel-wide screen
		// gives 216-pixel items and a 216-pixel gallery.
		galleryHeight=scrrenWidth/imgNumonscreen;
		
		viewPager=(ViewPager)view.findViewById(R.id.finalgamefrag_viewpager);
		viewPager.setOnPageChangeListener(this);
		pagerAdapter=new MyPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		
		gallery=(Gallery)view.findViewById(R.id.finalgamefrag_gallerty);
		gallery.setSpacing(2);
		// Full-width strip pinned to the bottom of the FrameLayout, exactly one thumbnail high,
		// laid over the pager.
		FrameLayout.LayoutParams lParams=new FrameLayout.LayoutParams(scrrenWidth, galleryHeight, Gravity.BOTTOM);
		gallery.setLayoutParams(lParams);
		
		galleryAdapter=new GalleryAdapter();
		gallery.setAdapter(galleryAdapter);
		// Selection callbacks then fire only once a fling settles, so the pager is not moved for
		// every item the gallery passes.
		gallery.setCallbackDuringFling(false);
		
		gallery.setOnItemClickListener(this);
		gallery.setOnItemSelectedListener(this);
	}
	
	/**
	 * With seven or more users, makes one square ImageView per user and loads its mphoto on the
	 * pool. Otherwise the passed list is appended to itself and the method retries, e.g. 3 users
	 * become 6, then 12, and twelve views are made. The parameter shadows the field, so the
	 * doubling applies to whichever list is passed in.
	 */
	private void addHeadersToGalleryviews(List<User> users){		
		if(users.size()>=7){
						
			for (int i = 0; i < users.size(); i++) {
				ImageView iv=new ImageView(MainAct.context);
				iv.setLayoutParams(new Gallery.LayoutParams(scrrenWidth/imgNumonscreen, scrrenWidth/imgNumonscreen));

				GetBitmapTask task=new GetBitmapTask(iv);
				task.executeOnExecutor(pool,users.get(i).getMphoto());
				
				galleryViews.add(iv);
			}

		}else{
			users.addAll(users);
			addHeadersToGalleryviews(users);
		}
		galleryAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 根据用户返回用户的文件是否在本地
	 * @param user
	 * 
	 * @return true false
	 */
	private boolean hasFile(User user){
		// The containment check comes first, so a gfile that resolves outside the download
		// directory is never probed on disk.
		if(!isInZipDir(user.getGfile())){
			return false;
		}
		File file=new File(Constants.ZIPFILE_DIR+user.getGfile()+"/");
		if(file.isDirectory()){
			Log.e(TAG_STRING,"this file is a directory");
		}
		// exists() is true for a plain file as well as for a directory; the directory test above
		// only logs.
		return file.exists();
	}
	
	/**
	 * 判断文件名对应的路径是否位于下载目录之内
	 * @param name
	 * @return true false
	 */
	private static boolean isInZipDir(String name){
		if(name==null){
			return false;
		}
		try {
			String base=new File(Constants.ZIPFILE_DIR).getCanonicalPath();
			String target=new File(Constants.ZIPFILE_DIR+name).getCanonicalPath();
			return target.startsWith(base+File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * 根据用户下载用户的文件到本地
	 * @param user
	 */
	private void downFile(final User user){
		
		// On Wi-Fi the download starts at once; on any other network the user must confirm it in a
		// dialog first.
		if(FileUtil.isWifi(getActivity())){
			if(user.getGfile()!=null&&isInZipDir(user.getGfile())){
				// Clears the shared cancel flag so a download cancelled earlier does not stop this
				// one.
				MyDownloadZipTask.cancledownload=false;
				Log.e(TAG_STRING,user.getGfile()+" the gfile is");
				showDownLoadWindow();
				// The archive is written to ZIPFILE_DIR + gfile + ".zip"; progress and completion
				// messages go to handler, which drives the window and the unzip dialog.
				MyDownloadZipTask task=new MyDownloadZipTask(Constants.ZIPFILE_DIR+user.getGfile()+".zip", handler);
				task.execute(user.getGfile());
			}
		}else{
			MyDownloadZipTask.cancledownload=false;
			// The flag is reset before the user answers; the negative button continues the
			// download, while the positive button only closes the dialog.
			new AlertDialog.Builder(getActivity()).setTitle("警告！").setMessage("当前不是出在wifi环境下，是否继续下载？").setNegativeButton("继续下载", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(user.getGfile()!=null&&isInZipDir(user.getGfile())){
						Log.e(TAG_STRING,user.getGfile()+" the gfile is");
						showDownLoadWindow();
						MyDownloadZipTask task=new MyDownloadZipTask(Constants.ZIPFILE_DIR+user.getGfile()+".zip", handler);
						task.execute(user.getGfile());
					}
					
				}
			}).setPositiveButton("稍候下载", null).show();
			
			
		}
		
	}
	
	private void showDownLoadWindow(){
		// Centred over the fragment's root view, so view must already be inflated.
		downloadWindow=new DownloadWindow(getActivity());
		downloadWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
	}
	
	
///******************************************************************   事件处理   ****************************************************************/

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
		
	}

	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
		
	}

	/**
	 * 根据viewpager返回的位置让gallery选中对应的项
	 */
	@Override
	public void onPageSelected(int position) {
		// Mirrors the pager position into the gallery; onItemSelected then records the selected
		// user in selectedUser.
		this.selectPosition=position;
		gallery.setSelection(selectPosition);
		// Redraws the gallery so the selected thumbnail is shown.
		galleryAdapter.notifyDataSetChanged();
	}

	
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Gallery positions run from 0 to users.size()-1, so the modulo leaves them unchanged,
		// e.g. 10 users and position 3 gives users.get(3).
		selectedUser=this.users.get(position%users.size());
		// Moves the pager without animation; because onPageSelected selects the same gallery
		// position, the two listeners settle after one exchange instead of calling each other
		// repeatedly.
		this.viewPager.setCurrentItem(position,false);
	}

	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}

	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Same choice as a tap on a pager page: play when the game files are present, otherwise
		// download them.
		if(hasFile(this.users.get(position%users.size()))){
			Bundle bundle=new Bundle();
			bundle.putSerializable("user", this.users.get(position%users.size()));
			Intent intent=new Intent(getActivity(),FinalPlayGameAct.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}else{
			downFile(this.users.get(position%users.size()));
		}	
	}
	
	/**
	 * 后台线程从服务器获取游戏的用户列表
	 * 结果通过handler返回
	 */
	class GetUsersThread extends Thread{

		@Override
		public void run() {
			super.run();
			
			// Requests the first 50 users (index 0, count 50, order 1) using the key and id held
			// by MyMsg.
			JSONObject paramsObject=new JSONObject();

			try {
				paramsObject.put("k",MyMsg.getInstance().getKey());
			
				paramsObject.put("u",MyMsg.getInstance().getId());
			
				paramsObject.put("index", "0");
			
				paramsObject.put("order","1");
				
				paramsObject.put("count", "50");
			
				String url="https://data.example/xl/game_objusers_list02";
				
				// Runs on this background thread; the result, which may be null, is passed
				// unchanged to the main-thread handler.
				String result=HttpUtil.execute(url, paramsObject.toString(), null, 0, 0);
				
				handler.sendMessage(handler.obtainMessage(GETUSERSLIST, result));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
	}
	/**
	 * 获取服务器数据及下载文件后的回调方法
	 */
	Handler handler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
		
			switch (msg.what) {
			
				case GETUSERSLIST:  //获取用户列表的回调
					Log.e(TAG_STRING, msg.obj+"-----");
					
					JSONObject jsonObject;
					
					// Both start empty, so a reply without "c" counts as a failure and shows an
					// empty toast.
					String cString="";
					String mString ="";
					
					if(msg.obj!=null){
						String returnValString=msg.obj.toString();
						try {
							jsonObject=new JSONObject(returnValString);
											
							String valueString=HttpUtil.getReturnValue(jsonObject.toString(), new String[]{"c"});
							if(valueString!=null){
								cString=jsonObject.getString("c");
							}
							
							valueString=HttpUtil.getReturnValue(jsonObject.toString(), new String[]{"m"});
							if(valueString!=null){
								mString=jsonObject.getString("m");
							}
							
							if(cString.equals("1")){  //成功
								//添加数据到文件
								FileUtil.saveFile(returnValString, FILENAME_STRING, MainAct.context);
								
								if(users!=null){
									// The old entries are dropped only once "c" equals "1"; a
									// failed reply leaves the current list on screen.
									users.clear();
								}
								
								String dString=HttpUtil.getReturnValue(jsonObject.toString(), new String[]{"d"});
								if(dString!=null){
									
									JSONArray jsonArray=jsonObject.getJSONArray("d");
									for (int i = 0; i < jsonArray.length(); i++) {
										user=new User();
										String index="";
										
										JSONObject targetsUserjson=jsonArray.optJSONObject(i);
										String userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"index"});
										if(userInfoString!=null){
											index=targetsUserjson.getString("index");
											
										}
										userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"uheader"});
										if(userInfoString!=null){
											String header=targetsUserjson.getString("uheader");
											user.setHeader(header);
											
										}
										userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"weight"});
										if(userInfoString!=null){
											String weight=targetsUserjson.getString("weight");
											user.setWeight(weight);
											
										}
										userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"birthyear"});
										if(userInfoString!=null){
											String birthyear=targetsUserjson.getString("birthyear");
											user.setBirthyear(birthyear);
											
										}
										userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"birhday"});
										if(userInfoString!=null){
											String birhday=targetsUserjson.getString("birhday");
											user.setBirhday(birhday);
											
										}
										userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"mphoto"});
										if(userInfoString!=null){
											String mphoto=targetsUserjson.getString("mphoto");
											user.setMphoto(mphoto);
											
										}
										userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"pphoto"});
										if(userInfoString!=null){
											String pphoto=targetsUserjson.getString("pphoto");
											user.setPphoto(pphoto);
										}
										
										userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"wnumber"});
										if(userInfoString!=null){
											String wnumber= targetsUserjson.getString("wnumber");
										}
										
										userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"gfile"});
										if(userInfoString!=null){
											String gfile=targetsUserjson.getString("gfile");
											user.setGfile(gfile);
										}
										
										userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"glevel"});
										if(userInfoString!=null){
											String glevel=targetsUserjson.getString("glevel");
											user.setGlevel(glevel);
										}
										userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"sex"});
										if(userInfoString!=null){
											String sex=targetsUserjson.getString("sex");
											user.setSex(sex);
										}
										
										userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"uid"});
										if(userInfoString!=null){
											String uid=targetsUserjson.getString("uid");
											user.setId(uid);
										}
										userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"uloguser"});
										if(userInfoString!=null){
											String uloguser=targetsUserjson.getString("uloguser");
											user.setLoguser(uloguser);
										}
										userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"uname"});
										if(userInfoString!=null){
											String uname=targetsUserjson.getString("uname");
											user.setName(uname);
										}
										userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"intimacy"});
										if(userInfoString!=null){
											String intimacy=targetsUserjson.getString("intimacy");
											user.setIntimacy(intimacy);
										}
										userInfoString=HttpUtil.getReturnValue(targetsUserjson.toString(),new String[]{"prob"});
										if(userInfoString!=null){
											String prob=targetsUserjson.getString("prob");
											user.setProb(prob);
										}
										
										// Upsert keyed on the user id: an existing row is updated
										// in place, otherwise a new row is saved.
										if(dao!=null){
											if(dao.findById(user.getId())!=null){
												dao.update(user, user.getId());
											}else{
												dao.save(user);
											}
										}
										
										users.add(user);
									}
									Log.e(TAG_STRING,users.size()+"---users---");
									// Both adapters are notified once after the whole list is
									// parsed, unlike initOfflineData, which notifies per user.
									galleryAdapter.notifyDataSetChanged();
									pagerAdapter.notifyDataSetChanged();
								}
								
							}else if(getActivity()!=null){
								
								Toast.makeText(getActivity(), mString,Toast.LENGTH_SHORT).show();
							
							}
							
							
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					
					break;
				case MyDownloadZipTask.DOWNLOAD_SUCCESSFUL:
					if(downloadWindow!=null&&downloadWindow.isShowing()){
						downloadWindow.dismiss();
					}
					if(getActivity()==null) break;
					// This dialog stays up until UNZIP_COMPLETE or DOWNLOAD_FAILD arrives.
					pd=ProgressDialog.show(getActivity(), "提示", "下载完成正在加载数据");
					break;
					
				case MyDownloadZipTask.DOWNLOAD_FAILD:
					if(downloadWindow!=null&&downloadWindow.isShowing()){
						downloadWindow.dismiss();
					}
					if(pd!=null){
						pd.dismiss();
					}
					// With no break, this case falls through to DOWN_ISDONG, so the window's
					// progress is also updated from this message's arg1 and arg2.
					if(getActivity()!=null) Toast.makeText(getActivity(), "获取文件失败，请重试", Toast.LENGTH_SHORT).show();
					//继续执行下载进度的处理
				case MyDownloadZipTask.DOWN_ISDONG:  //下载进度
					Log.e(TAG_STRING,msg.arg1+"-----------"+msg.arg2);
					
					if(downloadWindow!=null){
						// arg1 and arg2 carry the progress values sent by MyDownloadZipTask.
						downloadWindow.updateProgress(msg.arg1, msg.arg2);
					}
					
					break;
				// Starts the game for selectedUser, the user last selected in the gallery, and closes
				// the loading dialog first.
				case MyDownloadZipTask.UNZIP_COMPLETE:
					
					if(pd!=null){
						pd.dismiss();
					}
					if(getActivity()==null) break;
					Bundle bundle=new Bundle();
					bundle.putSerializable("user", selectedUser);
					Intent intent=new Intent(getActivity(), FinalPlayGameAct.class);
					intent.putExtras(bundle);
					startActivity(intent);
		
					break;

				default:
					break;
			}
		} 
	};
	
	
///*********************************************************************     适配器   *****************************************************/	
	
	class MyPagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			// Equals users.size(); an empty list gives zero pages.
			return users.size()>0?users.size():0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the page view itself, as returned by instantiateItem.
			return view==object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if(object!=null){
				container.removeView((View)object);
			}
			
		}
		
		
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A new page view is inflated for every instantiation; the pphoto bitmap comes from
			// ImgManager's cache when present, otherwise from a GetBitmapTask on the shared pool.
			View view=LayoutInflater.from(getActivity()).inflate(R.layout.gamefragment_choicepager_item, null);
			ImageView imageView=(ImageView)view.findViewById(R.id.gamefragment_choicepager_item_img);
			
			if(ImgManager.getBitmap(users.get(position%users.size()).getPphoto())!=null){
				imageView.setImageBitmap(ImgManager.getBitmap(users.get(position%users.size()).getPphoto()));
			}else{
				GetBitmapTask task=new GetBitmapTask(imageView);
				task.executeOnExecutor(pool,users.get(position%users.size()).getPphoto());
			}

			// Each page gets its own listener bound to that page's user, so a tap opens or
			// downloads that user's game.
			view.setOnTouchListener(new MyPagerTouchlistener(users.get(position)));
			
			container.addView(view);
			
			return view;
		}
		
	}
	
	/**
	 * Tells a tap from a drag on a pager page by comparing raw screen coordinates of the move with
	 * those of the press.
	 */
	class MyPagerTouchlistener implements View.OnTouchListener{
		
		float downX=0;
		float downY=0;
		float moveX=0;
		float moveY=0;
		float distanceX=0;
		float distanceY=0;
		User user;
		
		public MyPagerTouchlistener(User user) {
			this.user=user;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				downX=event.getRawX();
				downY=event.getRawY();
				Log.e(TAG_STRING,downX+"---down---"+downY);
				break;
			case MotionEvent.ACTION_MOVE:
				moveX=event.getRawX();
				moveY=event.getRawY();
				Log.e(TAG_STRING,moveX+"---move---"+moveY);
				distanceX=moveX-downX;
				distanceY=moveY-downY;
				Log.e(TAG_STRING,distanceX+"---distance---"+distanceY);
				break;
			case MotionEvent.ACTION_UP:
				// Under 20 pixels of movement on both axes counts as a tap, e.g. down at (100,200)
				// and last move at (110,205) gives 10 and 5. Larger movement returns false,
				// leaving the gesture unconsumed.
				if(Math.abs(distanceY)<20&&Math.abs(distanceX)<20){
					if(hasFile(user)){
						Bundle bundle=new Bundle();
						bundle.putSerializable("user", user);
						Intent intent=new Intent(getActivity(),FinalPlayGameAct.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}else{
						downFile(user);
					}
				}else{
					return false;
				}
				break;
			}
			// Returning true from ACTION_DOWN keeps this view receiving the rest of the gesture.
			return true;
		}
		
	}

	class GalleryAdapter extends BaseAdapter{

		List<View> views =new ArrayList<View>();
		
		
		@Override
		public int getCount() {
			return users.size()>0?users.size():0;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
		@Override
		public Object getItem(int position) {
			// No modulo here, so position must already be below users.size().
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder{
			ImageView iv;
		}
		/**
		 * Standard holder reuse: the ImageView is looked up and sized once per inflated row, then
		 * reused from the tag when the Gallery recycles the view.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			Log.e(TAG_STRING,"positiom :"+position);
			ViewHolder holder;
			if(convertView==null){
				
				convertView=LayoutInflater.from(getActivity()).inflate(R.layout.choicegalleryitem, null);
				
				holder =new ViewHolder();
				holder.iv=(ImageView)convertView.findViewById(R.id.choicegalleryitem_img);
				holder.iv.setLayoutParams(new LinearLayout.LayoutParams(scrrenWidth/imgNumonscreen,scrrenWidth/imgNumonscreen));
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			
			// A cached thumbnail is used directly; otherwise a task fetches it and rounds its
			// corners before showing and caching it.
			if(ImgManager.getBitmap(users.get(position%users.size()).getMphoto())!=null){
				holder.iv.setImageBitmap(ImgManager.getBitmap(users.get(position%users.size()).getMphoto()));
			}else{
				GetRoundBitmapTask task=new GetRoundBitmapTask(holder.iv);
				task.executeOnExecutor(pool,users.get(position%users.size()).getMphoto());
			}
			
			return convertView;
		}
	}
	
	/**
	 * Fetches an image by file id over HTTP with the user id and key from MyMsg, decodes it off
	 * the main thread, then shows and caches a rounded copy.
	 */
	class GetRoundBitmapTask extends AsyncTask<String, Void, Bitmap>{

		private Bitmap bit;
		private InputStream ins;
		private ImageView iv;
		private String fid;
		
		public GetRoundBitmapTask(ImageView iv) {
			this.iv= iv;
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			
			fid=params[0];
			
			Log.e(TAG_STRING,fid+"entry the task and  the fid is:");
			
			
			ins=HttpUtil.getFileById(fid, MyMsg.getInstance().getId(), MyMsg.getInstance().getKey());
			
			if(ins!=null){
				// decodeStream gives null for undecodable data, in which case onPostExecute leaves
				// the image unchanged.
				bit=BitmapFactory.decodeStream(ins);
				try {
					ins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			return bit;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if(result!=null){
				Log.v(TAG_STRING, result+"------------");
				Bitmap roundedBitmap=getRoundedCornerBitmap(result);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setImageBitmap(roundedBitmap);
				// The rounded copy is cached under the file id, so the next getView for this user
				// takes the cache path and skips the network.
				ImgManager.addBitmapToCache(fid, roundedBitmap);
			}
		}
	}
	
	/**
	 * Builds a same-size ARGB_8888 copy whose corners are cut to a 15-pixel radius. A rounded
	 * rectangle is painted opaque onto a fully transparent canvas; the source is then drawn with
	 * SRC_IN, which keeps source pixels only where the destination is opaque. The corners
	 * therefore stay transparent, and the grey colour never shows.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap){
		Bitmap output=Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF,15, 15, paint);
		
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		
		return output;
		
	}
	
	/**********************************************Adapter end*************************************************************************/
	/****************************************缓存选中的ViewPage中的view**************************************************/
	private View getUserBigPic(User user){
		
		// Views are cached by user id, so each user's full-screen view is inflated and loaded only
		// once while ViewCache holds it.
		View view=ViewCache.getView(user.getId());
		if(view==null){
			view=LayoutInflater.from(MainAct.context).inflate(R.layout.choicebiggalleryitem, null);
			ImageView iv=(ImageView)view.findViewById(R.id.choicebiggalleryitem_img);
			LinearLayout.LayoutParams layoutParams=new android.widget.LinearLayout.LayoutParams(scrrenWidth, screenHeight);
			iv.setLayoutParams(layoutParams);
			
			if(ImgManager.getBitmap(user.getPphoto())!=null){
				iv.setImageBitmap(ImgManager.getBitmap(user.getPphoto()));
			}else{
				GetBitmapTask getBitmapTask=new GetBitmapTask(iv);
				// Unlike the adapters, this load uses AsyncTask's default executor rather than
				// pool.
				getBitmapTask.execute(user.getPphoto());
			}
			ViewCache.saveView(user.getId(), view);
		}
		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Queued image tasks still finish after shutdown, but the pool accepts no new ones.
		pool.shutdown();
	}
}
