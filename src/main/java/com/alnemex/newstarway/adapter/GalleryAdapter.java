/*
 * Supplies Gallery images. Each position gets a new ImageView, and a MyAsyncTask downloads its
 * bitmap by photo id through HttpUtil with MyMsg's id and key. Built views live in a static map
 * keyed by position that all instances share, and each getView call prunes it to a window around
 * the current position.
 */
package com.alnemex.newstarway.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.entity.PhotoInfo;
import com.alnemex.newstarway.utils.HttpUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryAdapter extends BaseAdapter{
	private List<PhotoInfo> photos;
	private Context context;
	public static Map<Integer,View> viewsMap=new HashMap<Integer, View>();
	public GalleryAdapter(List<PhotoInfo> photos,Context context){
		this.photos=photos;
		this.context=context;
	}

	@Override
	public int getCount() {
		return photos.size();
	}

	@Override
	public Object getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//清空当前位置前后5个以外缓存的图片,同时显示本页的图片
		for(int i=0;i<position-5;i=i+1){
			viewsMap.remove(i);
		} 
		for(int j=position+5;j<photos.size();j=j+1){
			viewsMap.remove(j);
		}
		if(viewsMap.get(position)==null){
			//先初始化imageview
			ImageView iv=new ImageView(context);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
			
			MyAsyncTask task=new MyAsyncTask(iv);
			synchronized (task) {
				task.execute(photos.get(position).getImg());
			}
			// The view is stored before its bitmap arrives; onPostExecute later fills the same
			// ImageView instance.
			viewsMap.put(position, iv);
		}
		return  viewsMap.get(position);
	}
	class MyAsyncTask extends AsyncTask<String, Void, Bitmap>{
		private ImageView iv;
		private Bitmap bit;
		public MyAsyncTask( ImageView iv){
			this.iv=iv;
		}
		@Override
		protected Bitmap doInBackground(String... params) {
			String fid=params[0];
			Log.v("test", fid+"------doinback");
			InputStream in=HttpUtil.getFileById(fid, MyMsg.getInstance().getId(), MyMsg.getInstance().getKey());
			if(in==null){
				// When the first request returns null, up to three more are made, four in total.
				// If all fail, the bitmap stays null.
				for(int i=0;i<3;i=i+1){
					in=HttpUtil.getFileById(fid, MyMsg.getInstance().getId(), MyMsg.getInstance().getKey());
					if(in!=null){
						break;
						}
				}
				if(in!=null){
				bit=BitmapFactory.decodeStream(in);
				}else{
					bit=null;
				}
			}else{
				bit=BitmapFactory.decodeStream(in);
			}
			return bit;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// A null result leaves the ImageView empty.
			if(result!=null){
				iv.setImageBitmap(result);
			}
		}
		
	}
	
}
