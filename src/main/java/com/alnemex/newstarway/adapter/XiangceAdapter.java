/*
 * Grid adapter for square photo tiles a third of the screen wide, 240 px on a 720 px screen.
 * getCount reports one tile more than there are photos. When MyXiangceAct.isMyXiangce is set, that
 * extra tile comes first and opens the photo picker; otherwise it is a blank tile at the end.
 * Nothing is cached or recycled, so each getView call inflates a new tile and queues its photo on
 * the single-thread pool.
 */
package com.alnemex.newstarway.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnemex.newstarway.activity.MyXiangceAct;
import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.entity.PhotoInfo;
import com.alnemex.newstarway.utils.DialogUtil;
import com.alnemex.newstarway.utils.GetHBitmapTask;
import com.alnemex.starwayDK.R;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class XiangceAdapter extends BaseAdapter {
	public static final String TAG="XiangceAdapter";

	private Context context;
	private List<PhotoInfo> photos;
	
	int width=0;
	
	ExecutorService pool=Executors.newSingleThreadExecutor();
	
	
	public XiangceAdapter(Context c,List<PhotoInfo> ps){
		this.context=c;
		this.photos=ps;
		
		width=DeviceInfo.getInstance(context).getDeviceWidth();
		
	}
	
	@Override
	public int getCount() {
		return photos.size()+1;
	}

	@Override
	public Object getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position+1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v=null;
		// The flag is static and read on every call, so changing it alters the layout from the
		// next redraw onward.
		if(MyXiangceAct.isMyXiangce){
			if(position==0){
				v=LayoutInflater.from(context).inflate(R.layout.myxiangcefirst, null);
				ImageView iv=(ImageView) v.findViewById(R.id.xiangce_item);
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(width/3, width/3);
				iv.setLayoutParams(params);
				
				iv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The adapter's context is cast to Activity here, so it must be built with
						// an Activity when this mode is used.
						DialogUtil.doPickPhotoAction((Activity)context);
					}
				});
			}else{
				v=LayoutInflater.from(context).inflate(R.layout.myxiangceitem, null);
				ImageView iv=(ImageView) v.findViewById(R.id.xiangce_item);
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(width/3, width/3);
				iv.setLayoutParams(params);
				
				GetHBitmapTask task=new GetHBitmapTask(iv);
				// Photos are shifted by one past the add tile, so position 1 shows photo 0.
				task.executeOnExecutor(pool,photos.get(position-1).getImg());
			}
		}else{
			v=LayoutInflater.from(context).inflate(R.layout.myxiangceitem, null);
			
			ImageView iv=(ImageView) v.findViewById(R.id.xiangce_item);
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(width/3, width/3);
			iv.setLayoutParams(params);
			
			// The position equal to photos.size() is the extra last tile; it is left transparent
			// with no image.
			if(position!=photos.size()){
				GetHBitmapTask task=new GetHBitmapTask(iv);
				task.executeOnExecutor(pool,photos.get(position).getImg());
			}else{
				iv.setBackgroundColor(Color.TRANSPARENT);
			}
			
			
		}
		
		
		return v;
	}

}
