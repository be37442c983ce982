/*
 * Shows one gathering passed in the launching intent as a serializable JiHuiEntity under "jihui",
 * with its poster image, its rule text rendered as HTML, and its time range. The consult entry
 * forwards the same entity to LiaoTianAct. The sign-up entry posts the user id and key from MyMsg
 * with the gathering id from a worker thread, and the handler parses the response on the UI thread
 * to show a toast. A guide popup appears when the window gains focus, but only while MyToken
 * reports this screen as a first entry.
 */
package com.alnemex.newstarway.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.constants.MyToken;
import com.alnemex.newstarway.entity.JiHuiEntity;
import com.alnemex.newstarway.popupwindow.FirstEntryPopupWindow;
import com.alnemex.newstarway.utils.GetBitmapTask;
import com.alnemex.newstarway.utils.HttpUtil;
import com.alnemex.starwayDK.R;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 集会详情界面
 *
 */
public class JihuiDetail extends Activity implements View.OnClickListener {
	public static final String TAG = "JihuiDetail";
	private JiHuiEntity jiHuiEntity;
	private ImageView jihuiImageView;
	private TextView content;
	private TextView time;
	private TextView zixun;
	private TextView baoming;
	private FrameLayout backLayout;
	
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// Empty defaults mean missing keys fall to the else branch without null checks;
				// for example, a response with no "c" and no "m" shows an empty toast.
				String cString = "";
				String mString = "";
				String amidString = "";
				// A null result, as from a failed request, shows nothing at all.
				if(msg.obj != null){
					String data_baomingString = msg.obj.toString();
					try {
						JSONObject object = new JSONObject(data_baomingString);
						if(HttpUtil.getReturnValue(object.toString(),
								new String[] { "c" }) != null) {
							cString = object.getString("c");// 标识信息
						   }
						if(HttpUtil.getReturnValue(object.toString(),
								new String[] { "m" }) != null) {
							mString  = object.getString("m");// 提示信息
						   }
						if(HttpUtil.getReturnValue(object.toString(),
								new String[] { "amid" }) != null) {
							amidString  = object.getString("amid");// 参加人个人id
						   }
						// Code "1" shows the success toast, "1002" shows nothing, and any other
						// code shows the server's message.
						if(cString.equals("1")){
							Toast.makeText(JihuiDetail.this, "报名成功",Toast.LENGTH_SHORT).show();
						}else if(!cString.equals("1002")){
							Toast.makeText(JihuiDetail.this, mString+"",Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;

			default:
				break;
			}
		};
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jihuidetail);
        jiHuiEntity = (JiHuiEntity)getIntent().getExtras().get("jihui");
        if(jiHuiEntity == null) {
            finish();
            // Returning here skips init, which dereferences jiHuiEntity throughout.
            return;
        }
        init();
    }
    /**
     * 界面初始化
     */
	private void init() {
		backLayout = (FrameLayout)findViewById(R.id.jihuidetail_backlayout);
		backLayout.setOnClickListener(this);
		backLayout.setVisibility(View.GONE);
		zixun = (TextView)findViewById(R.id.jihuidetail_zixun);
		zixun.setOnClickListener(this);
		baoming = (TextView)findViewById(R.id.jihuidetail_baoming);
		baoming.setOnClickListener(this);
		//海报照片
		jihuiImageView = (ImageView)findViewById(R.id.jihuidetail_img);
		// The poster height is width*150/320, keeping a 320:150 ratio; on a 720-pixel-wide device
		// that is 720*150/320 = 337 after integer division. The margins are raw pixel values.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.FILL_PARENT, DeviceInfo.getInstance(this).getDeviceWidth()*150/320);
		layoutParams.setMargins(10, 10, 10, 10);
		jihuiImageView.setLayoutParams(layoutParams);
		// Loads the poster from getPhoto() asynchronously into the image view.
		GetBitmapTask task = new GetBitmapTask(jihuiImageView);
		task.execute(jiHuiEntity.getPhoto());
		//集会的详情
        content = (TextView)findViewById(R.id.jihuidetail_content);
		// Rule text and time are set only when present, so the layout defaults remain otherwise;
		// the time needs both the begin and end values.
		if(jiHuiEntity.getRuler() != null){
			content.setText(Html.fromHtml(jiHuiEntity.getRuler()));
		}
        time = (TextView)findViewById(R.id.jihuidetail_time);
		if(jiHuiEntity.getBeginTime() != null && jiHuiEntity.getEndTime() != null){
			time.setText(jiHuiEntity.getBeginTime() + "-" + jiHuiEntity.getEndTime());
			time.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		}	
	}
	
	
	/**
	 * 窗口获得焦点后再显示引导页
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus can be gained many times, so MyToken.getFirstEntry with the key "JihuiDetail"
		// decides whether to show the guide. Waiting for focus gives the root view a window token,
		// which showAtLocation needs.
		if(hasFocus){
			initFirstEntry();
		}
	}
	/**
	 *  初始化引导页
	 */
	private void initFirstEntry() {
		boolean isFirst = MyToken.getFirstEntry(this, "JihuiDetail");
		if(isFirst){
			//为true则表示这是第一次进入
			FirstEntryPopupWindow firstEntryPopupWindow =
					new FirstEntryPopupWindow(this, new int[]{R.drawable.pg_hp_act_dt01,R.drawable.pg_hp_act_dt02},"JihuiDetail");
			firstEntryPopupWindow.showAtLocation(
					(View) findViewById(R.id.jihuidetailact_genlayout),
					Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * 监听事件
	 */
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.jihuidetail_backlayout:
			finish();
			break;
		case R.id.jihuidetail_zixun:
			// The whole entity is passed on under the same "jihui" key that onCreate reads.
			Bundle b = new Bundle();
			b.putSerializable("jihui", jiHuiEntity);
			Intent i = new Intent(this,LiaoTianAct.class);
			i.putExtras(b);
			startActivity(i);
			break;
		case R.id.jihuidetail_baoming:
			baoMing();
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * 报名
	 */
	protected void baoMing() {
		MobclickAgent.onEvent(this, "eventjoinactivity");
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					JSONObject object = new JSONObject();
					// User id and key come from MyMsg, where GuanYuAct's version check also stores
					// "k".
					object.put("u", MyMsg.getInstance().getId());
					object.put("k", MyMsg.getInstance().getKey());
					object.put("aid", jiHuiEntity.getId());
					String result = HttpUtil.execute("https://api.appbackend.example/xl/join_activity", object.toString(), null,0 ,0);
					// The result, possibly null, is posted as what=1 so it is handled on the UI
					// thread; a JSONException while building the body means no message is sent.
					handler.sendMessage(handler.obtainMessage(1, result));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}).start();
		
	}
	
}
