/*
 * Shows each path in the list as an image row. Each getView call inflates a new row, ignoring
 * convertView, and starts a GetBitmapTask that loads the image for that path into the row's
 * ImageView.
 */
package com.alnemex.newstarway.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alnemex.newstarway.utils.GetBitmapTask;
import com.alnemex.starwayDK.R;

import java.util.List;

public class FaBuImgAdapter extends BaseAdapter {
	public static final String TAG="FaBuImgAdapter";
	private List<String> photosPath;
	private Context context;
	public FaBuImgAdapter(Context context,List<String> photosPath){
		this.context=context;
		this.photosPath=photosPath;
	}

	@Override
	public int getCount() {
		return photosPath.size();
	}

	@Override
	public Object getItem(int position) {
		return photosPath.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is built on every call and never reused, so scrolling back to a position inflates
		// it again and starts a fresh image load.
		View view = LayoutInflater.from(context).inflate(R.layout.fabuimgitem, null);
		ImageView iv = (ImageView)view.findViewById(R.id.fabuimgitem_iv);			
		Log.e(TAG,photosPath.get(position) + "-----this is the fid");
		
		GetBitmapTask task = new GetBitmapTask(iv);
		// The row is returned at once; the task fills the ImageView later.
		task.execute(new String[]{photosPath.get(position)});
		
		return view;
	}

}
