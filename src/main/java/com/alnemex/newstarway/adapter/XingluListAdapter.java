/*
 * Shows a list of posts (DynamicEntity) by inflating one row per position and keeping each row in
 * a position-keyed map, so a row is built once and reused until the data set changes. Each row
 * shows the poster's text fields, an optional video link, an optional voice clip, up to nine
 * photos and a like button. Images load on a single background thread through GetHBitmapTask. Like
 * clicks post to the server on a new thread and report back to a Handler that updates that row's
 * icon and count. Voice clicks download through DynamicYuyinUtil and play once voiceHandler
 * receives the file path.
 */
package com.alnemex.newstarway.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.entity.DynamicEntity;
import com.alnemex.newstarway.entity.DynamicPhoto;
import com.alnemex.newstarway.utils.DynamicYuyinUtil;
import com.alnemex.newstarway.utils.GetHBitmapTask;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.starwayDK.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class XingluListAdapter extends BaseAdapter {
	private Context context;
	private List<DynamicEntity> dynamics;
	/**
	 * Row cache keyed by list position; getView returns the stored view instead of using
	 * convertView, so every position keeps its own bound row until the cache is cleared or
	 * trimmed.
	 */
	private Map<Integer,View>views=new HashMap<Integer,View>();
	public static final String TAG="XingluListAdapter";
	/**
	 * A single worker runs the image-load jobs one at a time, in the order getView queued them;
	 * each job only creates and starts a GetHBitmapTask.
	 */
	ExecutorService pool=Executors.newSingleThreadExecutor();
	
	public XingluListAdapter(Context context,List<DynamicEntity> dynamics) {
		super();
		this.context=context;
		this.dynamics=dynamics;
}
	@Override
	public int getCount() {
		return dynamics.size();
	}

	@Override
	public Object getItem(int position) {
		return dynamics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public void notifyDataSetChanged() {
		// Clearing the cache first makes every row re-inflate and re-bind from the current list;
		// without it, stale rows would be shown for changed positions.
		views.clear();
		super.notifyDataSetChanged();
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		 /**限制键值对的长度*/
		for (int i2 = 0; i2 < position-50; i2++) {
			views.remove(i2);
		}
		for (int i2 = position+50; i2 < dynamics.size(); i2++) {
			views.remove(i2);
		}
		/**获取视图*/
			View view=null;
			// Cache miss: inflate and fully bind a new row. The convertView argument is never
			// used.
			if(views.get(position)==null){
				view= LayoutInflater.from(context).inflate(R.layout.xingluadapteritem, null);
				final ImageView iv=(ImageView)view.findViewById(R.id.xinglu_adapteritem_header);
				TextView name=(TextView)view.findViewById(R.id.xinglu_adapteritem_name);
				TextView job=(TextView)view.findViewById(R.id.xinglu_adapteritem_job);
				TextView time=(TextView)view.findViewById(R.id.xinglu_adapteritem_time);
				TextView content=(TextView)view.findViewById(R.id.xinglu_adapteritem_content);
				TextView laudCount=(TextView)view.findViewById(R.id.xinglu_adapteritem_laudCount);
				TextView commentCount=(TextView)view.findViewById(R.id.xinglu_adapteritem_commentcounts);
				RelativeLayout yuyinLayout=(RelativeLayout)view.findViewById(R.id.xinglu_adapteritem_yuyin_relalayout);
				ImageView yuyinIv=(ImageView)view.findViewById(R.id.xinglu_adapteritem_yuyin_iv);
				TextView yuyinTime=(TextView)view.findViewById(R.id.xinglu_adapteritem_yuyin_time_tv);
				TextView vedioTv=(TextView)view.findViewById(R.id.xinglu_adapteritem_vedio_tv);
				// A praise value of "1" means the current user has already liked this post; it
				// picks the filled icon and seeds the listener's toggle state.
				String prasie=dynamics.get(position).getPraise();
				final String dyid=dynamics.get(position).getId();
				/**点赞**/
				FrameLayout laudLayout=(FrameLayout)view.findViewById(R.id.xinglu_adapteritem_laud_layout);
				ImageView zanImg=(ImageView)view.findViewById(R.id.xinglu_adapteritem_zan_iv);
				if(prasie.equals("1")){
					zanImg.setBackgroundResource(R.drawable.zan2);
				}else{
					zanImg.setBackgroundResource(R.drawable.zan);
				}
				// The listener keeps this row's icon and count views so the server reply can
				// update exactly this row.
				MyOnclickListener listener=new MyOnclickListener(prasie, dyid,zanImg,laudCount);
				laudLayout.setOnClickListener(listener);
				/**点赞**/
				//{点赞数:laudCount 发布者名字:name 发布者职位:job 发布时间:time 动态内容:conitent  动态评论数commentCount}
				laudCount.setText(dynamics.get(position).getLaudCount());
				commentCount.setText(dynamics.get(position).getCommentsCount());
				name.setText(dynamics.get(position).getSuname());
				job.setText(dynamics.get(position).getSutype());
				// Keeps the first 16 characters of the time string; a shorter string throws
				// StringIndexOutOfBoundsException here.
				time.setText((dynamics.get(position).getTime().substring(0, 16)));
				content.setText(dynamics.get(position).getContent());
				yuyinTime.setText(dynamics.get(position).getVoice_length()+"'");
				/**视频**/
				String vedio=dynamics.get(position).getVideo();
				// A null or empty video value hides the link view; otherwise Linkify makes the
				// text tappable.
				if(vedio!=null&&!vedio.equals("")){
					vedioTv.setVisibility(View.VISIBLE);
					vedioTv.setAutoLinkMask(Linkify.ALL);
					vedioTv.setText(vedio);
				}else{
					vedioTv.setVisibility(View.GONE);
				}
				/**视频**/
				pool.execute(new Runnable() {
					@Override
					public void run() {
						GetHBitmapTask task=new GetHBitmapTask(iv);
						task.execute(dynamics.get(position).getSuheader());
					}
				});
						/**语音**/
				String voice=dynamics.get(position).getVoice();
				if(voice!=null&&!voice.equals("")){
				yuyinLayout.setVisibility(View.VISIBLE);
				final String vid=voice;
				// Tapping downloads the clip by its id; the result comes back to voiceHandler,
				// which plays it.
				yuyinLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						DynamicYuyinUtil.downLoad(vid, voiceHandler);
					}
				});
				}else{
					yuyinLayout.setVisibility(View.GONE);
				}
				/**语音**/
				/**图片**/
				final List<DynamicPhoto> photos=dynamics.get(position).getDynamicPhotos();
				LinearLayout layout=(LinearLayout)view.findViewById(R.id.xinglu_adapter_item_phpto_laout1);
				LinearLayout layout1=(LinearLayout)view.findViewById(R.id.xinglu_adapter_item_phpto_laout2);
				LinearLayout layout2=(LinearLayout)view.findViewById(R.id.xinglu_adapter_item_phpto_laout3);
				// Photos fill a fixed 3 by 3 grid in order: indexes 0 to 2 go to the first row, 3
				// to 5 to the second, 6 to 8 to the third. With four photos, the first row is full
				// and only the second row's first slot is set. Photos past the ninth are not
				// shown.
				int imgCount=photos.size();
				if(imgCount>=1){
					final ImageView ph1=(ImageView)view.findViewById(R.id.xinglu_adapter_item_phpto_laout1_iv1);
					ph1.setScaleType(ImageView.ScaleType.FIT_XY);
					// The minimum size is one third of the device width less 20 pixels; on a
					// 1080-pixel-wide device that is 340 by 340.
					ph1.setMinimumWidth(DeviceInfo.getInstance(context).getDeviceWidth()/3-20);
					ph1.setMinimumHeight(DeviceInfo.getInstance(context).getDeviceWidth()/3-20);
					pool.execute(new Runnable() {
						@Override
						public void run() {
							GetHBitmapTask task=new GetHBitmapTask(ph1);
							task.execute(photos.get(0).getId());
						}
					});
				}
				if(imgCount>=2){
					final ImageView ph2=(ImageView)view.findViewById(R.id.xinglu_adapter_item_phpto_laout1_iv2);
					ph2.setScaleType(ImageView.ScaleType.FIT_XY);
					ph2.setMinimumWidth(DeviceInfo.getInstance(context).getDeviceWidth()/3-20);
					ph2.setMinimumHeight(DeviceInfo.getInstance(context).getDeviceWidth()/3-20);
					pool.execute(new Runnable() {
						@Override
						public void run() {
							GetHBitmapTask task=new GetHBitmapTask(ph2);
							task.execute(photos.get(1).getId());
						}
					});
				}
				if(imgCount>=3){
					final ImageView ph3=(ImageView)view.findViewById(R.id.xinglu_adapter_item_phpto_laout1_iv3);
					ph3.setScaleType(ImageView.ScaleType.FIT_XY);
					ph3.setMinimumWidth(DeviceInfo.getInstance(context).getDeviceWidth()/3-20);
					ph3.setMinimumHeight(DeviceInfo.getInstance(context).getDeviceWidth()/3-20);
					pool.execute(new Runnable() {
						@Override
						public void run() {
							GetHBitmapTask task=new GetHBitmapTask(ph3);
							task.execute(photos.get(2).getId());
						}
					});
				}
				if(imgCount>=4){
					final ImageView ph4=(ImageView)view.findViewById(R.id.xinglu_adapter_item_phpto_laout2_iv1);
					ph4.setScaleType(ImageView.ScaleType.FIT_XY);
					ph4.setMinimumWidth(DeviceInfo.getInstance(context).getDeviceWidth()/3-20);
					ph4.setMinimumHeight(DeviceInfo.getInstance(context).getDeviceWidth()/3-20);
					pool.execute(new Runnable() {
						@Override
						public void run() {
							GetHBitmapTask task=new GetHBitmapTask(ph4);
							task.execute(photos.get(3).getId());
						}
					});
				}
				if(imgCount>=5){
					final ImageView ph5=(ImageView)view.findViewById(R.id.xinglu_adapter_item_phpto_laout2_iv2);
					ph5.setScaleType(ImageView.ScaleType.FIT_XY);
					ph5.setMinimumWidth(DeviceInfo.getInstance(context).getDeviceWidth()/3-20);
					ph5.setMinimumHeight(DeviceInfo.getInstance(context).getDeviceWidth()/3-20);
					pool.execute(new Runnable() {
						@Override
						public void run() {
							GetHBitmapTask task=new GetHBitmapTask(ph5);
							task.execute(photos.get(4).getId());
						}
					});
				}
				if(imgCount>=6){
					final ImageView ph6=(ImageView)view.findViewById(R.id.xinglu_adapter_item_phpto_laout2_iv3);
					ph6.setScaleType(ImageView.ScaleType.FIT_XY);
					ph6.setMinimumWidth(DeviceInfo.getInstance(context).getDeviceWidth()/3-20);
					ph6.setMinimumHeight(DeviceInfo.getInstance(context).getDeviceWidth()/3-20);
					pool.execute(new Runnable() {
						@Override
						public void run() {
							GetHBitmapTask task=new GetHBitmapTask(ph6);
							task.execute(photos.get(5).getId());
						}
					});
				}
				if(imgCount>=7){
					final ImageView ph7=(ImageView)view.findViewById(R.id.xinglu_adapter_item_phpto_laout3_iv1);
					ph7.setScaleType(ImageView.ScaleType.FIT_XY);
					ph7.setMinimumWidth(DeviceInfo.getInstance(context).getDeviceWidth()/3-20);
					ph7.setMinimumHeight(DeviceInfo.getInstance(context).getDeviceWidth()/3-20);
					pool.execute(new Runnable() {
						@Override
						public void run() {
							GetHBitmapTask task=new GetHBitmapTask(ph7);
							task.execute(photos.get(6).getId());
						}
					});
				}
				if(imgCount>=8){
					final ImageView ph8=(ImageView)view.findViewById(R.id.xinglu_adapter_item_phpto_laout3_iv2);
					ph8.setScaleType(ImageView.ScaleType.FIT_XY);
					ph8.setMinimumWidth(DeviceInfo.getInstance(context).getDeviceWidth()/3-20);
					ph8.setMinimumHeight(DeviceInfo.getInstance(context).getDeviceWidth()/3-20);
					pool.execute(new Runnable() {
						@Override
						public void run() {
							GetHBitmapTask task=new GetHBitmapTask(ph8);
							task.execute(photos.get(7).getId());
						}
					});
				}
				if(imgCount>=9){
					final ImageView ph9=(ImageView)view.findViewById(R.id.xinglu_adapter_item_phpto_laout3_iv3);
					ph9.setScaleType(ImageView.ScaleType.FIT_XY);
					ph9.setMinimumWidth(DeviceInfo.getInstance(context).getDeviceWidth()/3-20);
					ph9.setMinimumHeight(DeviceInfo.getInstance(context).getDeviceWidth()/3-20);
					pool.execute(new Runnable() {
						@Override
						public void run() {
							GetHBitmapTask task=new GetHBitmapTask(ph9);
							task.execute(photos.get(8).getId());
						}
					});
				}
				/**图片**/
				views.put(position, view);
			}else
			{
				// Cache hit: the previously bound row is returned as is, with its images and
				// listeners intact.
				view=views.get(position);
			}
		return view;
	}
	/**
	 * Like-button handler for one row. It keeps the row's current praise state, post id and the
	 * views to update, and toggles the state on each click.
	 */
	class MyOnclickListener implements View.OnClickListener{
		 String praiseType;
		 String dyid;
		 ImageView icon;
		 TextView laudCount;
		public MyOnclickListener(String praiseType,String dyid,ImageView icon,TextView lc){
			this.praiseType=praiseType;
			this.dyid=dyid;
			this.icon=icon;
			this.laudCount=lc;
		}
		@Override
		public void onClick(View v) {
			
			// Acts only when the click comes from the like layout; any other view id does nothing.
			switch(v.getId()){
			case R.id.xinglu_adapteritem_laud_layout:
				// The state flips before the request, so the type sent is the state the user is
				// switching to: "1" to like, "0" to unlike.
				if(praiseType.equals("1")){
					praiseType="0";
				}else{
					praiseType="1";
				}
				// The HTTP call runs on a new thread, since it blocks. Its result reaches the UI
				// through praiseHandler.
				new Thread(new Runnable() {
					@Override
					public void run() {
						JSONObject obj=new JSONObject();
						try {
							obj.put("u", MyMsg.getInstance().getId());
							obj.put("k", MyMsg.getInstance().getKey());
							obj.put("dyid", dyid);
							obj.put("type",praiseType);
							String resule=HttpUtil.execute("https://data.example/xl/praise_dynamic", obj.toString(),null,0,0);
							if(praiseType.equals("1")){
								// The message has what 10, and arg1 is 100 after a like or 0 after
								// an unlike. The raw response string, or null on failure, goes in
								// obj.
								praiseHandler.sendMessage(voiceHandler.obtainMessage(10,100,0,resule));	
							}else{
								praiseHandler.sendMessage(voiceHandler.obtainMessage(10,0,0,resule));	
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}).start();

			}
		}
		/**
		 * Created with the no-argument Handler constructor, so it uses the Looper of the thread
		 * that builds the listener, which is the thread calling getView.
		 */
		Handler praiseHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 10:
					int flag=msg.arg1;
					if(msg.obj!=null){
						String data=msg.obj.toString();
						try {
							JSONObject obj=new JSONObject(data);
							String c = null;
							// Each field is read only when getReturnValue finds it in the
							// response, so a missing key leaves c null instead of throwing.
							if(HttpUtil.getReturnValue(obj.toString(), new String[]{"c"})!=null){
								c=obj.getString("c");
							}
							if(HttpUtil.getReturnValue(obj.toString(), new String[]{"m"})!=null){
								obj.getString("m");
							}
							// The count from the server replaces the shown count whether or not
							// the request reports success.
							if(HttpUtil.getReturnValue(obj.toString(), new String[]{"count"})!=null){
							String count=obj.getString("count");
							laudCount.setText(count);
							}
							// The icon changes only when c is "1"; any other code, or no code at
							// all, leaves the old icon even though the local toggle state has
							// already flipped.
							if("1".equals(c)){
							if(flag==100){
								icon.setBackgroundResource(R.drawable.zan2);
							}else if(msg.arg1==0){
								icon.setBackgroundResource(R.drawable.zan);
							}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else
					{
						// A null response is treated as a network failure and shown as a short
						// toast.
						Toast.makeText(context, "连网失败", Toast.LENGTH_SHORT).show();
					}
			
					break;

				}

			}
		};
	}
	/**播放语音**/
	Handler voiceHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {


			// Only what 1 is handled here; obj holds the local path of the downloaded clip, and
			// null means the download failed.
			switch(msg.what){
			case 1:
				if(msg.obj!=null){
					Log.d(TAG, "WE GET THE INPUTSTREAM");
					String vPath=msg.obj.toString();
					// Playback is handed to DynamicYuyinUtil with the path; this adapter keeps no
					// player state.
					DynamicYuyinUtil.playVoice(vPath);
				}else{
					Toast.makeText(context, "获取语音文件失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}

		}
	};

	/**
	 * @类描述：供XingluListAdapter中使用的的照片适配器
	 */
	class MyPhotoAdapter extends BaseAdapter {
		private Context context;
		private List<DynamicPhoto> photos;
		/**
		 * Photo grid adapter with its own single-thread executor, separate from the outer
		 * adapter's, so its image jobs queue independently.
		 */
		ExecutorService pool=Executors.newSingleThreadExecutor();
		public MyPhotoAdapter(Context context,List<DynamicPhoto> photos) {
			super();
			this.context=context;
			this.photos=photos;
		}

		@Override
		public int getCount() {
			// One cell per photo; the list is used as given, with no nine-photo limit.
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh ImageView is built on every call and convertView is ignored, so each bind
			// queues a new download. Cells are one third of the device width square, with no
			// margin subtracted.
			final ImageView iv=new ImageView(context);
			iv.setMinimumWidth(DeviceInfo.getInstance(context).getDeviceWidth()/3);
			iv.setMinimumHeight(DeviceInfo.getInstance(context).getDeviceWidth()/3);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			pool.execute(new Runnable() {
				@Override
				public void run() {
					GetHBitmapTask task=new GetHBitmapTask(iv);
					task.execute(photos.get(position).getId());
				}
			});
			return iv;
		}
	}
}
