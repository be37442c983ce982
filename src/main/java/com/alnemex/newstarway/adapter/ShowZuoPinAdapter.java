/*
 * Gallery adapter for images read from files, each path being the parent string followed by a name
 * from the array. Each page is a MyImageView first given the full-size decode, which MyTask then
 * replaces with a smaller copy decoded on a single-thread pool. Built pages sit in a static map
 * keyed by position, and getView trims it to the current page and the one before it.
 */
package com.alnemex.newstarway.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.alnemex.newstarway.ui.MyImageView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShowZuoPinAdapter extends BaseAdapter {

	private String[] imgs;
	private Context context;
	
	private String fileParent;
	ExecutorService pool;
	
	public static Map<Integer,View> views=new HashMap<Integer, View>();
	
	public ShowZuoPinAdapter(String[] imgs,Context context,String filePath){
		this.context=context;
		this.imgs=imgs;
		this.fileParent=filePath;
	}
	
	@Override
	public int getCount() {
		return imgs.length;
	}

	@Override
	public Object getItem(int position) {
		return imgs[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(pool==null){
			pool=Executors.newSingleThreadExecutor();
		}
		
		// At position 5 these loops drop keys 0 to 3 and then 6 upward, leaving pages 4 and 5
		// cached.
		for (int i = 0; i < position-1; i++) {
			views.remove(i);
		}
		for (int i = position+1; i < imgs.length; i++) {
			views.remove(i);
		}
		View v=null;
		if(views.get(position)==null){
			MyImageView iv=new MyImageView(context);
			iv.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
			Bitmap bt=BitmapFactory.decodeFile(fileParent+imgs[position]);
			// When the file cannot be decoded, no reduced copy is requested and the page stays
			// empty.
			if(bt!=null){
				iv.setImageBitmap(bt);
				MyTask task=new MyTask(iv);
				task.executeOnExecutor(pool, fileParent+imgs[position]);
			}
			
			v=iv;
			views.put(position, v);
		}else{
			v=views.get(position);
		}
		
		return v;
		
	}
	class MyTask extends AsyncTask<String, Void, Bitmap> {

		private MyImageView view;

		public MyTask(MyImageView view) {
			this.view = view;
		}

		@Override
		protected android.graphics.Bitmap doInBackground(String... params) {
			String pathString = params[0];
			Bitmap bitmap = null;
			if (pathString != null) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				opt.inSampleSize = 2;
				BitmapFactory.decodeFile(pathString, opt);
				opt.inJustDecodeBounds = false;
				// The sample factor aims at a height near 200 px: a bounds-pass height of 1000
				// gives 5. A height under 200 gives 0, which is raised to 1 so the image is
				// decoded without sampling.
				int be = (int) (opt.outHeight / (float) 200);
				if (be <= 0)
					be = 1;
				opt.inSampleSize = be;
				bitmap = BitmapFactory.decodeFile(pathString, opt);
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {
				view.setImageBitmap(result);
			}

		}

	}

}
