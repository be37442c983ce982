/*
 * Sends Base64-encoded JSON requests to the server and fetches files by id, caching them on local
 * storage. execute posts the JSON as multipart part "p", with an optional file as part "f", and
 * decodes a Base64 reply. getFileById and getFileById_h look in their cache directory first. On a
 * miss they fetch over the network, buffer the bytes, write them to the cache and return them from
 * memory. isInsideDir checks every cache path built from an id before it is read, written or
 * deleted.
 */
package com.alnemex.newstarway.utils;

import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonObject;
import com.alnemex.newstarway.constants.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpUtil {

	/**
	 * Returns the Base64-decoded body only for HTTP 200. Any other status, a connect timeout or
	 * any exception gives null; a null jsonStr fails at getBytes and also gives null.
	 */
	public static String execute(String url, String jsonStr, String filePath,
			int conTimeout, int soTimeout) {

		// The result of mkdirs is ignored, so the request goes ahead even if the cache directory
		// could not be made.
		File cacheDir = new File(Constants.FILECACHE_DIR);

		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		String reJsonStr = null;

		// connection time out
		if (conTimeout <= 0) {
			// Zero or negative means use the default, so callers passing 0, 0 get 3000 ms for each
			// timeout.
			conTimeout = 3000;
		}

		// response time out
		if (soTimeout <= 0) {
			soTimeout = 3000;
		}

		try {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, conTimeout);
			HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
			HttpConnectionParams.setSocketBufferSize(httpParams, 4096*1);
			// A new client is built on every call, so no connections are reused between calls.
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			MultipartEntity entity = new MultipartEntity();

			// this params(json) should be encoded by Base64
			String pp = Base64.encodeToString(jsonStr.getBytes(), Base64.DEFAULT);
			StringBody pParmas = null;
			try {
				pParmas = new StringBody(pp);
			} catch (UnsupportedEncodingException e1) {
			}

			entity.addPart("p", pParmas);

			// A null filePath sends the JSON part alone; otherwise the file is attached under "f".
			if (filePath != null) {

				// File(filePath) here could not be null;
				FileBody fileBody = new FileBody(new File(filePath));
				entity.addPart("f", fileBody);

			}
			HttpPost httpPost = new HttpPost(url);
			
			
			httpPost.setEntity(entity);

			HttpResponse response;
			try {
				response = httpClient.execute(httpPost);
				int code = response.getStatusLine().getStatusCode();
				if (code == 200) {
					String respon = EntityUtils.toString((response.getEntity()));//去掉base64加密
					
					// new String(byte[]) decodes with the platform default charset.
					reJsonStr = new String(Base64.decode(respon, Base64.DEFAULT));

				}
			} catch (ConnectTimeoutException e) {
				// Gives the same null result as the outer catch, after first closing expired
				// connections.
				httpClient.getConnectionManager().closeExpiredConnections();

				reJsonStr = null;
			}

		} catch (Exception e) {
			// This also covers a 200 reply whose body is not valid Base64, which makes
			// Base64.decode throw.
			reJsonStr = null;

		}

		return reJsonStr;
	}
	
	
	/**
	 * Copies one byte at a time until read returns -1, then hands back the whole content. The
	 * caller's stream is left open.
	 */
	public static byte[] InputStreamToByte(InputStream is) throws IOException {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		int ch;
		while ((ch = is.read()) != -1) {
			bytestream.write(ch);
		}
		byte imgdata[] = bytestream.toByteArray();
		bytestream.close();
		return imgdata;
	}

	/**
	 * On 200 it returns the live response stream, which the caller must read and close. A null
	 * argument, another status or any exception returns null without logging.
	 */
	public static InputStream getNetFileById(String fid,String u,String k) {

		InputStream inputStream = null;
		
		if (u != null&&k!=null&&fid!=null) {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpConnectionParams.setSoTimeout(httpParams, 3000);
			HttpConnectionParams.setSocketBufferSize(httpParams, 4096*1);
			
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			
			JsonObject obj=new JsonObject();
			obj.addProperty("u", u);//id
			obj.addProperty("k", k);
			obj.addProperty("f", fid);
			// This "s" value, "o", is the only field that differs from the request built by
			// getNetFileById_h, which sends "h".
			obj.addProperty("s", "o");
			
			String json=obj.toString();

			HttpPost httppost = new HttpPost(
					"https://data.appserver.example/xl/file_get");

			MultipartEntity entity = new MultipartEntity();

			// this params(json) should be encoded by Base64
			String pp = Base64.encodeToString(json.getBytes(), Base64.DEFAULT);
			StringBody pParmas = null;
			Log.d("GetFileInput", "request http:" + fid);
			try {
				pParmas = new StringBody(pp);
			} catch (UnsupportedEncodingException e1) {
				Log.e("GetFileInput", "getFile err2");
			}

			entity.addPart("p", pParmas);

			httppost.setEntity(entity);

			try {
				HttpResponse response = httpClient.execute(httppost);

				int code = response.getStatusLine().getStatusCode();

				if (code == 200) {
					HttpEntity httpEntity = response.getEntity();
					inputStream = httpEntity.getContent();
				} 

			} catch (ConnectTimeoutException e) {
			} catch (Exception e) {
			}

		}

		return inputStream;

	}
	
	public static InputStream getSdcardFileById(String fid){
		
		// Joining the directory and fid lets fid hold ".." segments. For example fid "../x"
		// resolves to the cache's parent, isInsideDir rejects it, and null comes back.
		File f=new File(Constants.FILECACHE_DIR + "/" + fid);
		
		InputStream is=null;
		
		if (!isInsideDir(Constants.FILECACHE_DIR, f)) {
			return is;
		}
		
		try {
			// A missing file throws FileNotFoundException, which is swallowed. The null result
			// then sends getFileById to the network.
			is=new FileInputStream(f);
		} catch (Exception e) {
		}
		
		return is;
	
	}
	
	
	/**
	 * Returns null when jsonstr is not valid JSON or the key is absent.
	 */
	public static String getReturnValue(String jsonstr, String param){
		try {
			return new JSONObject(jsonstr).getString(param);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns the whole object re-serialised, not the values, only when every key in params is
	 * non-null and present. For {"a":"x","b":"y"}, ["a","b"] gives the object back and ["a","c"]
	 * gives null. An empty params array returns the object unchanged.
	 */
	public static String getReturnValue(String jsonstr, String[] params){
		JSONObject jsonObj=null;
		try {
			jsonObj = new JSONObject(jsonstr);
		} catch (Exception e) {
			return null;
		}

		for (String s : params) {

			if (s == null) {
				jsonObj = null;
				break;
			}

			String value = null;
			try {
				if (jsonObj.has(s))
					value = jsonObj.getString(s);
				else {
					jsonObj = null;
					break;
				}
			} catch (Exception e) {
				jsonObj = null;
				break;
			}
			if (value == null) {
				jsonObj = null;
				break;
			}

		}
		return jsonObj == null ? null : jsonObj.toString();
	}
	
	/**
	 * Synchronized on HttpUtil, so it never overlaps another call to itself or to
	 * getNetFileById_h. On a cache hit it returns a FileInputStream; on a miss it returns an
	 * in-memory stream.
	 */
	public static synchronized InputStream getFileById(String fid,String u,String k){
		
		InputStream result=null;
		
		File file=new File(Constants.FILECACHE_DIR);
		   //if the file does not exsit ,then mkdir it.
		   // and than we can get the image file;
		   file.mkdirs();
		
		
		InputStream localInput=HttpUtil.getSdcardFileById(fid);
		if(localInput!=null){
			result=localInput;
		}else{
			InputStream netInput=HttpUtil.getNetFileById(fid,u,k);
			if(netInput!=null){
				
				byte[] imgData=null;
				
				try {
					// The whole body is buffered so the same bytes can be written to the cache and
					// also returned. A read failure returns null and nothing is cached.
					imgData=InputStreamToByte(netInput);
				} catch (IOException e1) {
					return result;
				}
				
				try {
					File cacheFile=new File(Constants.FILECACHE_DIR + "/" + fid);
					// If fid escapes the directory the cache write is skipped. Write errors are
					// ignored too, and the downloaded bytes are still returned.
					if (isInsideDir(Constants.FILECACHE_DIR, cacheFile)) {
						FileOutputStream foutput=new FileOutputStream(cacheFile);
						foutput.write(imgData);
						foutput.close();
					}
				} catch (Exception e) {
				}
				
				result=new ByteArrayInputStream(imgData);
			}
		}
		
		return result;
	
	}

	/**
	 * Same request as getNetFileById but with "s" set to "h", and errors are logged. Being
	 * synchronized, it shares its lock with getFileById.
	 */
	public static synchronized InputStream getNetFileById_h(String fid, String u,String k) {

		InputStream inputStream = null;
		if (u != null&&k!=null&&fid!=null) {		
			
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpConnectionParams.setSoTimeout(httpParams, 3000);
			HttpConnectionParams.setSocketBufferSize(httpParams, 4096*1);
			
			HttpClient httpClient = new DefaultHttpClient(httpParams);		
			
			JsonObject obj=new JsonObject();
			obj.addProperty("u", u);//id
			obj.addProperty("k", k);
			obj.addProperty("f", fid);
			obj.addProperty("s", "h");
			
			String json=obj.toString();

			HttpPost httppost = new HttpPost(
					"https://data.appserver.example/xl/file_get");

			MultipartEntity entity = new MultipartEntity();

			// this params(json) should be encoded by Base64
			String pp = Base64.encodeToString(json.getBytes(), Base64.DEFAULT);
			StringBody pParmas = null;
			Log.d("GetFileInput", "request http:" + fid);
			try {
				pParmas = new StringBody(pp);
			} catch (UnsupportedEncodingException e1) {
				Log.e("GetFileInput", "getFile err2"+e1.toString());
			}

			entity.addPart("p", pParmas);

			
			
			httppost.setEntity(entity);

			try {
				HttpResponse response = httpClient.execute(httppost);

				int code = response.getStatusLine().getStatusCode();

				if (code == 200) {
					HttpEntity httpEntity = response.getEntity();
					inputStream = httpEntity.getContent();
				} 

			} catch (ConnectTimeoutException e) {
			} catch (Exception e) {
				Log.e("GetFileInput", "getFile err2"+e.toString());
			}

		}

		return inputStream;

	}
	

	public static InputStream getSdcardFileById_h(String fid){
		
		// The id is appended straight to FILECACHE_DIR_H, while getFileById_h writes to
		// FILECACHE_DIR_H + "/" + fid. The read finds the written file only when FILECACHE_DIR_H
		// ends in a separator.
		File f=new File(Constants.FILECACHE_DIR_H + fid);
		
		InputStream is=null;
		
		if (!isInsideDir(Constants.FILECACHE_DIR_H, f)) {
			return is;
		}
		
		try {
			is=new FileInputStream(f);
		} catch (Exception e) {
		}
		
		return is;
	
	}
	
	/**
	 * Same cache-then-network flow as getFileById, for the FILECACHE_DIR_H directory. Unlike
	 * getFileById it is not synchronized, although its network step is.
	 */
	public static InputStream getFileById_h(String fid,String u,String k){
		
		InputStream result=null;
		
		File file=new File(Constants.FILECACHE_DIR_H);
		   //if the file does not exsit ,then mkdir it.
		   // and than we can get the image file;
			if(!file.exists()){
				file.mkdirs();
			}
		   
		
		
		InputStream localInput=HttpUtil.getSdcardFileById_h(fid);
		if(localInput!=null){
			result=localInput;
		}else{
			InputStream netInput=HttpUtil.getNetFileById_h(fid,u,k);
			if(netInput!=null){
				
				byte[] imgData=null;
				
				try {
					imgData=InputStreamToByte(netInput);
				} catch (IOException e1) {
					return result;
				}
				
				try {
					File cacheFile=new File(Constants.FILECACHE_DIR_H + "/" + fid);
					if (isInsideDir(Constants.FILECACHE_DIR_H, cacheFile)) {
						FileOutputStream foutput=new FileOutputStream(cacheFile);
						foutput.write(imgData);
						foutput.close();
					}
				} catch (Exception e) {
				}
				
				result=new ByteArrayInputStream(imgData);
			}
		}
		
		return result;
	
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. The appended
	 * separator stops "/cache" from matching "/cache2/x", and it means the directory itself does
	 * not count as inside. An IOException counts as outside.
	 */
	private static boolean isInsideDir(String dir, File f) {
		try {
			String base = new File(dir).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
}
