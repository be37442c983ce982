/*
 * Sends photo chat messages. Each method builds a MessageEntity from the current user held by the
 * MyMsg singleton and returns it at once so the caller can show it. Meanwhile a new thread posts a
 * JSON request through HttpUtil.execute. The decoded reply, or null on failure, reaches the
 * caller's Handler as a message with what = 2. The three methods differ only in endpoint and in
 * whether activity fields are sent.
 */
package com.alnemex.newstarway.utils;

import android.os.Handler;

import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.entity.MessageEntity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LiaoTianUtil {
	

	/**
	 * 聊天页面：发送图片活动
	 */

	public static MessageEntity sendTuPianJihui(String pid,String actid,final Handler h) {

		// The background thread reads acid, cType and photo back from this same object. Any change
		// the caller makes before the thread runs therefore reaches the request.
		MessageEntity sendMessage = new MessageEntity();
		sendMessage.setSuid(MyMsg.getInstance().getId());
		sendMessage.setSuname(MyMsg.getInstance().getName());
		sendMessage.setSuheader(MyMsg.getInstance().getHeader());
		sendMessage.setAcid(actid);
		sendMessage.setContent("");
		sendMessage.setcType("photo");
		sendMessage.setPhoto(pid);
		sendMessage.setVoice("");
		sendMessage.setLength("0");
		// The timestamp comes from the device clock, not from the server reply.
		sendMessage.setTime(getStringTime());

		// HttpUtil.execute blocks the calling thread for up to its connect and read timeouts, so
		// it runs here. The zero timeouts passed below mean 3000 ms each.
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject obj = new JSONObject();
				try {
					obj.put("u", MyMsg.getInstance().getId());//id
					obj.put("k", MyMsg.getInstance().getKey());
					obj.put("acid", sendMessage.getAcid());
					obj.put("type", "activity");
					obj.put("rtype", "0");
					obj.put("ctype", sendMessage.getcType());
					obj.put("text", "");
					obj.put("photo", sendMessage.getPhoto());
					obj.put("voice", "");
					obj.put("vext", "amr");
					obj.put("length", "0");

					String result = HttpUtil.execute(
							"https://data.appserver.example/xl/add_hd_act",
							obj.toString(), null,0,0);
					// obtainMessage puts the result in obj, which is null when the request failed.
					// The Handler runs it on its own thread.
					h.sendMessage(h.obtainMessage(2, result));
				} catch (JSONException e) {
					// If building the JSON fails, no message is sent, so the Handler never hears
					// about this send.
					e.printStackTrace();
				}
				 
			}

		}).start();

		return sendMessage;

	}
	
	/**
	 * 获取系统当前时间
	 */
	private static String getStringTime() {
		// Uses the device's default time zone, with a 24-hour clock and second precision.
		Date date = new Date(System.currentTimeMillis());

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		String time = sdf.format(date); // 格式化时间

		return time;
	}
	
	/**
	 * 聊天页面:发送图片需求
	 */
	public static MessageEntity sendTuPianNeed(String pid,final Handler h) {

		// No acid is set, and the request below omits acid, type and rtype.
		MessageEntity sendMessage = new MessageEntity();
		sendMessage.setSuid(MyMsg.getInstance().getId());
		sendMessage.setSuname(MyMsg.getInstance().getName());
		sendMessage.setSuheader(MyMsg.getInstance().getHeader());
		sendMessage.setContent("");
		sendMessage.setcType("photo");
		sendMessage.setPhoto(pid);
		sendMessage.setVoice("");
		sendMessage.setLength("0");
		sendMessage.setTime(getStringTime());

		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject obj = new JSONObject();
				try {
					obj.put("u", MyMsg.getInstance().getId());//id
					obj.put("k", MyMsg.getInstance().getKey());
					obj.put("ctype", sendMessage.getcType());
					obj.put("text", "");
					obj.put("photo", sendMessage.getPhoto());
					obj.put("voice", "");
					obj.put("vext", "amr");
					obj.put("length", "0");

					String result = HttpUtil.execute(
							"https://data.appserver.example/xl/add_hd_need",
							obj.toString(), null,0,0);
					h.sendMessage(h.obtainMessage(2, result));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				 
			}

		}).start();

		return sendMessage;

	}
	
	/**
	 * 聊天页面：发送图片实习
	 */
	public static MessageEntity sendTuPianShixin(String pid, String aidString, final Handler h){
		
		// Sends the same fields to the same endpoint as sendTuPianJihui, with aidString as acid.
		MessageEntity sendMessage=new MessageEntity();
		sendMessage.setSuid(MyMsg.getInstance().getId());
		sendMessage.setSuname(MyMsg.getInstance().getName());
		sendMessage.setSuheader(MyMsg.getInstance().getHeader());
		sendMessage.setAcid(aidString);
		sendMessage.setContent("");
		sendMessage.setcType("photo");
		sendMessage.setPhoto(pid);
		sendMessage.setVoice("");
		sendMessage.setLength("0");
		sendMessage.setTime(getStringTime());
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				JSONObject obj=new JSONObject();
				try {
					obj.put("u", MyMsg.getInstance().getId());
					obj.put("k", MyMsg.getInstance().getKey());
					obj.put("acid", sendMessage.getAcid());
					obj.put("type", "activity");
					obj.put("rtype", "0");
					obj.put("ctype", sendMessage.getcType());
					obj.put("text", "");
					obj.put("photo", sendMessage.getPhoto());
					obj.put("voice", "");
					obj.put("vext", "amr");
					obj.put("length", "0");
					
					String result=HttpUtil.execute("https://data.appserver.example/xl/add_hd_act", obj.toString(), null, 0, 0);
					
					h.sendMessage(h.obtainMessage(2,result));
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
		
		return sendMessage;
	}
	
}
