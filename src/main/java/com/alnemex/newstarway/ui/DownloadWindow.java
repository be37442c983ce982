/*
 * A full-screen popup that shows download progress as a bar and a percentage text. Download code
 * reports progress by calling updateProgress. The cancel button sets the static
 * MyDownloadZipTask.cancledownload flag and dismisses the window; that flag is state shared with
 * the download task, and the window only raises it rather than stopping any transfer itself.
 */
package com.alnemex.newstarway.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.utils.MyDownloadZipTask;
import com.alnemex.starwayDK.R;

import java.text.DecimalFormat;

/**
 * 显示下载进度条的PopupWindow。
 */
public class DownloadWindow extends PopupWindow {
	//从布局文件中获得控件
   private ProgressBar downloadBar;
   private TextView downTextView;
   private Button cancleButton;
   //构造器
	public DownloadWindow(Context context){
		
		int screenWidth = DeviceInfo.getInstance(context).getDeviceWidth();
		int screenHeigth = DeviceInfo.getInstance(context).getDeviceHeight();
		View view = LayoutInflater.from(context).inflate(R.layout.downloadwindow, null);
		cancleButton = (Button) view.findViewById(R.id.downloadwindow_canclebutton);
		downloadBar = (ProgressBar) view.findViewById(R.id.download_progress);
		// The bar starts at 0 of 100 until the first updateProgress call replaces both values.
		downloadBar.setProgress(0);
		//设置进度条的最大值
		downloadBar.setMax(100);
		downTextView = (TextView) view.findViewById(R.id.download_text);
		downTextView.setText("0"+"%");
		// The window covers the whole screen and does not react to outside touches, which leaves
		// the cancel button as its way to close from inside.
		this.setOutsideTouchable(false);
		this.setWidth(screenWidth);
		this.setHeight(screenHeigth);
		this.setAnimationStyle(android.R.anim.fade_out);
		this.setContentView(view);
		cancleButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				MyDownloadZipTask.cancledownload = true;
				DownloadWindow.this.dismiss();
			}
		});
	}
	public void updateProgress(int progress , int fsize){
		Log.e("MyDownloadZipTask","updateProgress()----"+progress+"---get --"+fsize);
		// The maximum is reset on every call, so progress and fsize must be counted in the same
		// unit.
		downloadBar.setMax(fsize);
		downloadBar.setProgress(progress);
		// Casting before dividing keeps the fraction: 512 of 2048 gives 0.25 and shows 25%. With
		// fsize 0, float division yields NaN or infinity instead of throwing.
		float pro = (float) progress/fsize;
		Log.e("mao",""+fsize+"--fsize-");
		Log.e("mao", ""+progress+" progress");
		Log.e("mao", ""+pro+"----");
		//创建一个数字格式化对象
		DecimalFormat df = new DecimalFormat("###.#");
		String fpro = df.format(pro*100);
		downTextView.setText(fpro+"%");
	}
}
