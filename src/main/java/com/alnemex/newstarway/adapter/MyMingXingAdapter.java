/*
 * Feeds a list view whose rows each hold up to three users. Row 0 is a header with one large and
 * two small portraits, and every later row shows three equal squares. Built rows are stored by
 * position in the static views map and returned from there until notifyDataSetChanged clears it,
 * which the handler triggers on any message. A portrait is set directly when ImgManager already
 * has its bitmap; otherwise a GetHBitmapTask loads it on the single-thread pool, so loads run one
 * at a time. Lifting a finger over a portrait opens DangAnAct for that user.
 */
package com.alnemex.newstarway.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnemex.newstarway.activity.DangAnAct;
import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.entity.User;
import com.alnemex.newstarway.manager.ImgManager;
import com.alnemex.newstarway.utils.GetHBitmapTask;
import com.alnemex.starwayDK.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyMingXingAdapter extends BaseAdapter {

	/**
	 * The outer list holds rows and the inner list holds the users of one row. The header row at
	 * index 0 must hold at least three users, because getView reads its indexes 0 to 2 without a
	 * size check.
	 */
	private List<List<User>> lists;
	private Context context;
	/**
	 * Rows are cached by position in a static map shared by all instances, and convertView is
	 * ignored, so a cached row is returned unchanged until the data set changes.
	 */
	public static Map<Integer,View> views=new HashMap<Integer, View>();
	public static final String TAG="MyMingXingAdapter";
	/**
	 * Screen size in pixels, read once when the adapter is built; the tap regions are computed
	 * from width.
	 */
	private int width;
	private int height;
	
	/**
	 * A single worker thread, so portrait tasks queued by getView run one after another in the
	 * order they were queued.
	 */
	private ExecutorService pool=Executors.newSingleThreadExecutor();
	
	public MyMingXingAdapter(List<List<User>> lists,Context ctx){
		this.lists=lists;
		this.context=ctx;
		width=DeviceInfo.getInstance(context).getDeviceWidth();
		height=DeviceInfo.getInstance(context).getDeviceHeight();
	}
	/**
	 * Any message posted here, whatever its content, makes the adapter drop its cached rows and
	 * redraw.
	 */
	public Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Log.e(TAG, "recive the message");
			notifyDataSetChanged();
		}
		
	};

	@Override
	public int getCount() {
		Log.e(TAG, lists.size()+"--------");
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The cache is cleared before the base call; otherwise getView would keep returning rows built
	 * from the old data.
	 */
	@Override
	public void notifyDataSetChanged() {
		Log.e(TAG, "notifyDataSetChanged");
		views.clear();
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(pool==null){
			pool=Executors.newSingleThreadExecutor();
		}
		
		View v=null;
		
		// The header is built once and then taken from the cache until the next data change.
		if(position==0){
			if(views.get(0)==null){
				v=LayoutInflater.from(context).inflate(R.layout.mingxingfrag_header, null);
				final List<User> users=lists.get(0);
				
				//根据抬起手指的位置打开对应用户的档案
				v.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						float downx=0;
						float downY=0;
						float distanceX=0;
						float distanceY=0;
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							downx=event.getRawX();
							downY=event.getRawY();
							break;
						// The header splits taps by area: the left two thirds open user 0. On the
						// right, a lift at a y no greater than width/3 opens user 1, and anything
						// lower opens user 2. With width 720, a lift at x 500, y 200 is past 480
						// and not above 240, so user 1 opens.
						case MotionEvent.ACTION_UP:
							float upX=event.getX();
							float upY=event.getY();
							if(distanceX<3&&distanceY<3){
								if(upX<width*2/3.0){
									User user=lists.get(position).get(0);
									Log.e(TAG, "get the user name"+user.getName()+upX);
									toUserActivity(user);
								}else if(upY<=width/3.0){
									User user=lists.get(position).get(1);
									Log.e(TAG, "get the user name"+user.getName());
									toUserActivity(user);
								}else{
									User user=lists.get(position).get(2);
									Log.e(TAG, "get the user name"+user.getName());
									toUserActivity(user);
								}
							}
							break;
						case MotionEvent.ACTION_MOVE:
							float nowX=event.getRawX();
							float nowY=event.getRawY();
							
							distanceX=nowX-downx;
							distanceY=nowY-downY;
							break;
						}
						return true;
					}
				});
				
				ImageView iv1=(ImageView) v.findViewById(R.id.mingxing_frag_header_iv1);
				// The large portrait is a square two thirds of the screen width, 480 by 480 on a
				// 720 px screen. The two small ones get a third of the width and 10 px less
				// height, 240 by 230.
				LinearLayout.LayoutParams params1=new LinearLayout.LayoutParams(DeviceInfo.getInstance(context).getDeviceWidth()*2/3, DeviceInfo.getInstance(context).getDeviceWidth()*2/3);
				iv1.setLayoutParams(params1);
				iv1.setScaleType(ImageView.ScaleType.FIT_XY);
				ImageView iv2=(ImageView) v.findViewById(R.id.mingxing_frag_header_iv2);
				LinearLayout.LayoutParams params2=new LinearLayout.LayoutParams(DeviceInfo.getInstance(context).getDeviceWidth()/3, DeviceInfo.getInstance(context).getDeviceWidth()/3-10);
				iv2.setLayoutParams(params2);
				iv2.setScaleType(ImageView.ScaleType.FIT_XY);
				ImageView iv3=(ImageView) v.findViewById(R.id.mingxing_frag_header_iv3);
				LinearLayout.LayoutParams params3=new LinearLayout.LayoutParams(DeviceInfo.getInstance(context).getDeviceWidth()/3, DeviceInfo.getInstance(context).getDeviceWidth()/3-10);
				iv3.setLayoutParams(params3);
				iv3.setScaleType(ImageView.ScaleType.FIT_XY);
				
				// Each portrait is shown at once when ImgManager already holds its bitmap;
				// otherwise it is queued for loading on the pool.
				if(ImgManager.getBitmap(lists.get(position).get(0).getHeader())!=null){
					iv1.setImageBitmap(ImgManager.getBitmap(lists.get(position).get(0).getHeader()));
				}else{
					GetHBitmapTask task1=new GetHBitmapTask(iv1);
					task1.executeOnExecutor(pool, lists.get(position).get(0).getHeader());
				}
				
				if(ImgManager.getBitmap(lists.get(position).get(1).getHeader())!=null){
					iv2.setImageBitmap(ImgManager.getBitmap(lists.get(position).get(1).getHeader()));
				}else{
					GetHBitmapTask task2=new GetHBitmapTask(iv2);
					task2.executeOnExecutor(pool, lists.get(position).get(1).getHeader());
				}
				
				if(ImgManager.getBitmap(lists.get(position).get(2).getHeader())!=null){
					iv3.setImageBitmap(ImgManager.getBitmap(lists.get(position).get(2).getHeader()));
				}else{
					GetHBitmapTask task3=new GetHBitmapTask(iv3);
					task3.executeOnExecutor(pool,lists.get(position).get(2).getHeader());
				}
				
				views.put(position, v);
				
			}else{
				v=views.get(0);
			}
		}
		
		if(position>0){
			
			// Later rows are cached only when they hold three users, so a shorter row is rebuilt
			// and its images reloaded on every call.
			if(views.get(position)==null){
			
				// Captured by the touch listener so that taps resolve against this row's own
				// users.
				final List<User> users=lists.get(position);
				v=LayoutInflater.from(context).inflate(R.layout.threeimageview, null);
				v.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						float downx=0;
						float downY=0;
						float nowX=0;
						float nowY=0;
						
						float distanceX=0;
						float distanceY=0;

						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							downx=event.getRawX();
							downY=event.getRawY();
							Log.e(TAG, "we can get the downx"+downx);
							break;
						case MotionEvent.ACTION_MOVE:
							nowX=event.getRawX();
							nowY=event.getRawY();
							Log.e(TAG, "we can get the nowx"+nowX);
							
							distanceX=nowX-downx;
							distanceY=nowY-downY;
							
							break;
						// Columns are equal thirds of the screen width. With width 720, x below
						// 240 opens user 0, 240 up to 480 opens user 1, and above 480 opens user
						// 2. The size checks skip columns that have no user in a short row.
						case MotionEvent.ACTION_UP:
							float upX=event.getX();
							if(distanceX<3&&distanceY<3){
								Log.e(TAG, "we can get the distance"+(nowX-downx));
								if(upX<width/3.0){
									User user=users.get(0);
									Log.e(TAG, "get the user name"+user.getName());
									toUserActivity(user);
								}else if(upX>=width/3.0&&upX<width*2/3.0){
									if(users.size()>=2){
										User user=users.get(1);
										Log.e(TAG, "get the user name"+user.getName());
										toUserActivity(user);
									}
								}else if(upX>width*2/3.0){
									if(users.size()>=3){
										User user=users.get(2);
										Log.e(TAG, "get the user name"+user.getName());
										toUserActivity(user);
									}
								}
							}
							
							break;

						default:
							break;
						}
						return true;
					}
				});
				ImageView iv1=(ImageView) v.findViewById(R.id.threeimg_iv1);
				ImageView iv2=(ImageView) v.findViewById(R.id.threeimg_iv2);
				ImageView iv3=(ImageView) v.findViewById(R.id.threeimg_iv3);
				
				FrameLayout f1=(FrameLayout) v.findViewById(R.id.threeimg_f1);
				FrameLayout f2=(FrameLayout) v.findViewById(R.id.threeimg_f2);
				FrameLayout f3=(FrameLayout) v.findViewById(R.id.threeimg_f3);
				// Each frame keeps at least a third of the screen width in both directions, so the
				// three cells fill the row even while their images are still loading.
				f1.setMinimumWidth(width/3);
				f1.setMinimumHeight(width/3);
				f2.setMinimumWidth(width/3);
				f2.setMinimumHeight(width/3);
				f3.setMinimumWidth(width/3);
				f3.setMinimumHeight(width/3);
				
				iv1.setLayoutParams(new FrameLayout.LayoutParams(DeviceInfo.getInstance(context).getDeviceWidth()/3, DeviceInfo.getInstance(context).getDeviceWidth()/3));
				iv2.setLayoutParams(new FrameLayout.LayoutParams(DeviceInfo.getInstance(context).getDeviceWidth()/3, DeviceInfo.getInstance(context).getDeviceWidth()/3));
				iv3.setLayoutParams(new FrameLayout.LayoutParams(DeviceInfo.getInstance(context).getDeviceWidth()/3, DeviceInfo.getInstance(context).getDeviceWidth()/3));
				
				iv1.setBackgroundColor(Color.TRANSPARENT);
				iv2.setBackgroundColor(Color.TRANSPARENT);
				iv3.setBackgroundColor(Color.TRANSPARENT);
				
				// Images load only for the users present; empty cells keep their transparent
				// background.
				if(users.size()>=1){
					if(ImgManager.getBitmap(users.get(0).getHeader())!=null){
						iv1.setImageBitmap(ImgManager.getBitmap(users.get(0).getHeader()));
					}else{
						GetHBitmapTask task1=new GetHBitmapTask(iv1);
						Log.e(TAG, users.get(0).getHeader()+"   iv1-----header");
						task1.executeOnExecutor(pool, users.get(0).getHeader());
					}
				}
				
				if(users.size()>=2){
					if(ImgManager.getBitmap(users.get(1).getHeader())!=null){
						iv2.setImageBitmap(ImgManager.getBitmap(users.get(1).getHeader()));
					}else{
						GetHBitmapTask task2=new GetHBitmapTask(iv2);
						Log.e(TAG, users.get(1).getHeader()+"   iv2-----header");
						task2.executeOnExecutor(pool, users.get(1).getHeader());
					}
				}
				
				if(users.size()>=3){
					if(ImgManager.getBitmap(users.get(2).getHeader())!=null){
						iv3.setImageBitmap(ImgManager.getBitmap(users.get(2).getHeader()));
					}else{
						GetHBitmapTask task3=new GetHBitmapTask(iv3);
						Log.e(TAG, users.get(2).getHeader()+"   iv2-----header");
						task3.executeOnExecutor(pool, users.get(2).getHeader());
					}
					//只缓存满三个用户的行
					views.put(position, v);
				}
			}else{
				v=views.get(position);
			}
		}
		return v;
	}
	/**
	 * Puts the whole user into the intent as a Serializable extra under the key user, then starts
	 * DangAnAct from the adapter's context.
	 */
	private void toUserActivity(User u){
		Bundle b=new Bundle();
		b.putSerializable("user", u);
		Intent i=new Intent(context,DangAnAct.class);
		i.putExtras(b);
		context.startActivity(i);
	}
}
