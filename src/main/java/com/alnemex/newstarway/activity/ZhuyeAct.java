/*
 * Room page for a user passed as a serializable "user" extra; views are bound and images loaded
 * only when that extra is non-null. setImg first decodes the header from the file cache and puts
 * the same bitmap on four image views. It then starts a GetHBitmapTask for any view still without
 * a drawable. Clicks on the profile, photo, talent and message sections each open another activity
 * carrying the whole user. The gift button passes only the user's id, under "uid". onResume and
 * onPause pair "pageroomview" page events with the analytics session calls.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnemex.newstarway.constants.Constants;
import com.alnemex.newstarway.entity.User;
import com.alnemex.newstarway.utils.GetHBitmapTask;
import com.alnemex.starwayDK.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 主页
 */
public class ZhuyeAct extends Activity implements View.OnClickListener{
	
	
	public  static final String TAG_STRING = "ZhuyeAct";

		/**
		 * Each view field is assigned in initView, which runs only when a user was passed in.
		 */
		private   Button bottomSendgift;
		private User user = null;
		
		private ImageView img1;
		private ImageView img2;
		private ImageView img3;
		private ImageView img4;
		
		
		private FrameLayout backLayout;
		private LinearLayout danganLayout;
		private LinearLayout zhaopianLayout;//相册
		private LinearLayout caiyiLayout;
		private LinearLayout shixinLayout;
		TextView titleTextView ;
		
		
		Handler handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				
					
				}
			}
			
		};
		
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.zhuyeact);
			// When the extra is null, initView and setImg are skipped, so no click listeners are
			// registered and the page stays as the layout inflated it.
			user = (User)getIntent().getExtras().get("user");
			if(user  != null){
				Log.d(TAG_STRING, user.getHeader());
				initView();
				setImg(user.getHeader());
			}
			
		}
		
		
		/**
		 * Must run before setImg, which reads img1 to img4, and before any click, since onClick
		 * and the title both use user.
		 */
		private void initView(){
			bottomSendgift = (Button) findViewById(R.id.zhuyeact_bottom_sendgift);
			bottomSendgift.setOnClickListener(this);
			
			img1 = (ImageView) findViewById(R.id.zhuyeact_img1);
			img2 = (ImageView) findViewById(R.id.zhuyeact_img2);
			img3 = (ImageView) findViewById(R.id.zhuyeact_img3);
			img4 = (ImageView) findViewById(R.id.zhuyeact_img4);
			
			
			backLayout = (FrameLayout) findViewById(R.id.zhuyeact_backlayout);
			backLayout.setOnClickListener(this);
			// The back control is hidden right after its listener is set; a GONE view receives no
			// clicks.
			backLayout.setVisibility(View.GONE);
			
			danganLayout = (LinearLayout) findViewById(R.id.zhuyeact_dangan_layout);
			danganLayout.setOnClickListener(this);
			
			zhaopianLayout = (LinearLayout) findViewById(R.id.zhuyeact_zhaopian_layout);
			zhaopianLayout.setOnClickListener(this);
			
			caiyiLayout  = (LinearLayout) findViewById(R.id.zhuyeact_caiyi_layout);
			caiyiLayout.setOnClickListener(this);
			
			shixinLayout = (LinearLayout) findViewById(R.id.zhuyeact_shixin_layout);
			shixinLayout.setOnClickListener(this);
			
			titleTextView = (TextView) findViewById(R.id.zhuyeact_titletv);
			// The title is the user's name followed by the Chinese suffix meaning "'s room".
			titleTextView.setText(user.getName()+"的房间");
		}
		
		
		//设置页面图片资源
		private void setImg(String headerString){
			Log.d(TAG_STRING,Constants.FILECACHE_DIR_H+headerString);
			// decodeFile returns null when the cached file is missing or cannot be decoded; only
			// then do the views below stay empty.
			Bitmap bitmap = BitmapFactory.decodeFile(Constants.FILECACHE_DIR_H+headerString);
			// One bitmap instance is shared by all four views.
			if(bitmap != null){
					img1.setImageBitmap(bitmap);
					img2.setImageBitmap(bitmap);
					img3.setImageBitmap(bitmap);
					img4.setImageBitmap(bitmap);
				
				
			} 
			// Each view is checked separately, so a view that already has an image, from the cache
			// or from its layout, starts no task. After a cache miss, four tasks each fetch the
			// same header name for their own view.
			if(img1.getDrawable() == null){
					GetHBitmapTask task = new GetHBitmapTask(img1);
					task.execute(new String []{headerString});
			}
			if(img2.getDrawable() == null){
					GetHBitmapTask task = new GetHBitmapTask(img2);
					task.execute(new String []{headerString});
				} 
			if(img3.getDrawable() == null){
					GetHBitmapTask task = new GetHBitmapTask(img3);
					task.execute(new String []{headerString});
				} 
			if(img4.getDrawable() == null){
					GetHBitmapTask task = new GetHBitmapTask(img4);
					task.execute(new String []{headerString});
			} 
		}
		
		
		

		  
		/**
		 * Dispatches on the clicked view's id. Every branch except back and default reads user,
		 * which is non-null whenever listeners exist.
		 */
		@Override
		public void onClick(View v) {
			Bundle bundle;
		      Intent intent_caiyiIntent;
			switch (v.getId()) {
			case R.id.zhuyeact_backlayout://后退键
				finish();
				break;
				
			case R.id.zhuyeact_dangan_layout://個人檔案
				 bundle = new Bundle();
				  // The profile, photo and talent screens get the user in a Bundle through
				  // putSerializable. The message screen uses putExtra. Both store it under "user"
				  // in the intent extras.
				  bundle.putSerializable("user", user);
				 Intent intentDangan = new Intent(this,StarDanganAct.class);
			      intentDangan.putExtras(bundle);
			      startActivity(intentDangan);
				break;
			case R.id.zhuyeact_zhaopian_layout:
				bundle = new Bundle();
				  bundle.putSerializable("user", user);
			      Intent intent =new Intent(this,MyXiangceAct.class);
			      intent.putExtras(bundle);
			      startActivity(intent);
				break;
				
			case R.id.zhuyeact_caiyi_layout:
				bundle = new Bundle();
				  bundle.putSerializable("user", user);
			       intent_caiyiIntent = new Intent(ZhuyeAct.this,CaiyiListAct.class);
			            intent_caiyiIntent.putExtras(bundle);
			          startActivity(intent_caiyiIntent);
				break;   
			case R.id.zhuyeact_shixin_layout:
				Intent intentShixin = new Intent(ZhuyeAct.this,MyTalkAct.class);
				intentShixin.putExtra("user", user);
				startActivity(intentShixin);
				break;   
			case R.id.zhuyeact_bottom_sendgift:
				// The analytics event is recorded before the gift list opens, whether or not a
				// gift is sent.
				MobclickAgent.onEvent(this, "will_send_gift");
				Intent intentGift = new Intent(ZhuyeAct.this,GiftListAct.class);
				// The gift screen receives only the id, not the whole user object.
				intentGift.putExtra("uid", user.getId());
	            startActivity(intentGift);
				break;
				default:
					break;
			}
		}
		
		@Override
		  protected void onResume() {
		      super.onResume();
		      // The page start is sent before the session resume, and onPause ends the page before
		      // pausing the session, keeping the two events in the same order.
		      MobclickAgent.onPageStart("pageroomview");
		      MobclickAgent.onResume(this);
		      }
		 @Override
		 protected void onPause() {
		      super.onPause();
		      MobclickAgent.onPageEnd("pageroomview");
		      MobclickAgent.onPause(this);
		  }
}
