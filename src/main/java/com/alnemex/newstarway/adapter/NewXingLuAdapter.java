/*
 * Shows one advertisement image per row, each as wide as the screen. Built rows are kept in a
 * per-instance map keyed by position, so a row revisited near the current position is reused
 * rather than inflated again.
 */
package com.alnemex.newstarway.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.entity.AdvEntity;
import com.alnemex.newstarway.utils.GetBitmapTask;
import com.alnemex.starwayDK.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewXingLuAdapter extends BaseAdapter {

	private List<AdvEntity> advs;
	private Context context;
	private Map<Integer, View> views=new HashMap<Integer, View>();
	
	ExecutorService pool=Executors.newSingleThreadExecutor();

	/**
	 * 该适配器只负责展示新星路、返回给用户的广告
	 * @param context
	 * @param advs 广告
	 */
	public NewXingLuAdapter(Context context,List<AdvEntity> advs){
		this.context=context;
		this.advs=advs;
	}

	
	@Override
	public int getCount() {
		return advs.size();
	}

	@Override
	public Object getItem(int position) {
		return advs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//清除离当前位置较远的缓存视图
		
		for (int i=0;i<position-10;i++) {
			// Drops cached rows more than ten positions below the current one; at position 25 this
			// removes keys 0 to 14.
			views.remove(i);
		}
		for (int i=position+10;i<views.size();i++) {
			views.remove(i);
		}
		
		View v=null;
		
		if(views.get(position)==null){
			v=LayoutInflater.from(this.context).inflate(R.layout.newxingluitem, null);
			// The image is sized to the screen width and 150/320 of that as height, which is 337
			// px on a 720 px screen because integer division drops the fraction.
			final ImageView iv=(ImageView) v.findViewById(R.id.newxingluitem_iv);
			//让ImageView的规格为所在手机的规格
			iv.setLayoutParams(new FrameLayout.LayoutParams(DeviceInfo.getInstance(this.context).getDeviceWidth(), DeviceInfo.getInstance(this.context).getDeviceWidth()*150/320));
			pool.execute(new Runnable() {
				
				@Override
				public void run() {
					GetBitmapTask gt=new GetBitmapTask(iv);
					gt.execute(advs.get(position).getAdv_photo());
				}
			});
			// The row is cached before its image arrives; the task later fills the same ImageView,
			// so the cached row shows the image once it is loaded.
			views.put(position, v);
		}else{
			v=views.get(position);
		}
		
		return v;
	}

}
