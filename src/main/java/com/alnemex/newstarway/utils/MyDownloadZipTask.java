/*
 * Downloads a file by id to a local path in the background and reports to a Handler.
 * doInBackground streams the response into the file and publishes the running byte count after
 * each chunk. onProgressUpdate, on the main thread, sends a progress message, or success plus a
 * MyUnzipTask once the count equals the Content-Length. The public static cancledownload flag is
 * shared by every instance and stops the copy loop. The file id must be the first argument to
 * execute; onPreExecute must build the target file before doInBackground uses it.
 */
package com.alnemex.newstarway.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonObject;
import com.alnemex.newstarway.constants.Constants;
import com.alnemex.newstarway.constants.MyMsg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MyDownloadZipTask extends AsyncTask<String, Integer, InputStream> {

    private File file;

    private Handler handler;

    /**
     * Written in doInBackground from the Content-Length header and read in onProgressUpdate for
     * the completion test.
     */
    int fileSize = 0;

    private String fileName;

    public static final String TAG_STRING1 = "maomao";

    public static final String TAG_STRING = "MyDownloadZipTask";

    /**
     * The what codes this task and its unzip step send to the Handler.
     */
    public static final int DOWNLOAD_SUCCESSFUL = 888;

    public static final int DOWNLOAD_FAILD = 889;

    public static final int UNZIP_COMPLETE = 900;

    public static final int DOWN_ISDONG = 901;

    /**
     * Setting this to true stops every running instance at its next chunk. Nothing in this class
     * sets it back to false.
     */
    public static boolean cancledownload = false;


    /**
     * Total bytes written so far, reset in onPreExecute.
     */
    private int progressNow = 0;

    public MyDownloadZipTask(String fileName, Handler handler) {
        this.fileName = fileName;
        this.handler = handler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        file = new File(fileName);
        progressNow = 0;
    }


    @Override
    protected InputStream doInBackground(String... params) {

        // create the Directory we can use it!
        File parentDir = new File(file.getParent());
        // fileName must have a parent directory: new File on a null parent path throws before any
        // request is made.
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        // Only the first argument is used; a null id skips the request and the task does nothing.
        String fid = params[0];

        if (fid != null) {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
            HttpConnectionParams.setSoTimeout(httpParams, 3000);
            HttpConnectionParams.setSocketBufferSize(httpParams, 4096 * 1);

            HttpClient httpClient = new DefaultHttpClient(httpParams);

            JsonObject obj = new JsonObject();
            obj.addProperty("u", MyMsg.getInstance().getId());// id
            obj.addProperty("k", MyMsg.getInstance().getKey());
            obj.addProperty("f", fid);
            obj.addProperty("pos", "0");

            String json = obj.toString();

            HttpPost httppost = new HttpPost(
                    "https://data.appserver.example/xl/file_get3");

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

                //get allHeader;
                Header[] headers = response.getAllHeaders();
                // With no Content-Length header, getFirstHeader returns null and the
                // NullPointerException lands in the catch. A non-numeric value fails the same way,
                // and either case reports DOWNLOAD_FAILD.
                String fsize = response.getFirstHeader("Content-Length").getValue();
                Log.e("mao", fsize + "----header fisizw");

                fileSize = Integer.valueOf(fsize);

                for (int i = 0; i < headers.length; i++) {
                    Log.e(TAG_STRING, headers[i].getName() + ">>>>>>>>>");
                    Log.e(TAG_STRING, headers[i].getValue() + "<<<<<<<<<<<<<<");
                }

                int code = response.getStatusLine().getStatusCode();

                // The status is checked only after the size is read, so a non-200 reply without
                // that header is reported through the catch.
                if (code == 200) {
                    HttpEntity httpEntity = response.getEntity();
                    InputStream inputStream = httpEntity.getContent();

                    //write this file into the Disk
                    // if cancleDonwload is true,then we will cancel it!
                    FileOutputStream f = new FileOutputStream(file);
                    // Each read fills at most 1 MiB of the buffer.
                    byte[] buffer = new byte[1024 * 1024 * 1];
                    int len1 = 0;
                    while ((len1 = inputStream.read(buffer)) > 0) {
                        if (cancledownload == false || !cancledownload) {


                            // Progress is cumulative. If Content-Length is 2500000 and the reads
                            // return 1048576, 1048576 and 402848 bytes, the published values are
                            // 1048576, 2097152 and 2500000. Only the last equals fileSize and
                            // triggers success.
                            progressNow += len1;
                            Log.e(TAG_STRING, "========" + progressNow);

                            //千万注意这一个方法
                            f.write(buffer, 0, len1);
                            publishProgress(progressNow);


                        } else {
                            // delete the Zip file
                            File file = new File(Constants.ZIPFILE_DIR
                                    + fid + ".zip");
                            if (isInsideDir(Constants.ZIPFILE_DIR, file) && file.exists()) {
                                file.delete();
                            }
                            break;
                        }
                    }
                    f.close();

                } else {
                    // On a non-200 status nothing is written and the task ends after the failure
                    // message.
                    handler.sendEmptyMessage(DOWNLOAD_FAILD);
                }

            } catch (Exception e) {
                Log.e(TAG_STRING1, "error ");
                // Reports failure, then removes any partial zip under the same inside-directory
                // check used for cancelling.
                handler.sendEmptyMessage(DOWNLOAD_FAILD);

                // delete the Zip file
                File file = new File(Constants.ZIPFILE_DIR + fid
                        + ".zip");
                if (isInsideDir(Constants.ZIPFILE_DIR, file) && file.exists()) {
                    file.delete();
                }
            }

        }

        // Results reach the caller only through Handler messages, so this is always null.
        return null;
    }


    @Override
    protected void onProgressUpdate(Integer... values) {

        super.onProgressUpdate(values);

        // Each publishProgress call arrives here separately on the main thread with the cumulative
        // count.
        int progress = values[0];
        // Success is an exact match only. If the byte count never equals the header value, only
        // progress messages are sent.
        if (progress == fileSize) {
            handler.sendEmptyMessage(DOWNLOAD_SUCCESSFUL);
            Log.e(TAG_STRING, "we can get the  progeress == fsize");
            MyUnzipTask unzipTask = new MyUnzipTask(handler);
            // The unzip step runs on the same path the download just wrote.
            unzipTask.execute(fileName);
        } else {
            Message message = new Message();
            message.what = DOWN_ISDONG;
            // arg1 is the bytes written so far and arg2 the expected total.
            message.arg1 = progress;
            message.arg2 = fileSize;
            handler.sendMessage(message);
        }

    }

    @Override
    protected void onPostExecute(InputStream result) {
        super.onPostExecute(result);
        //do nothing;
    }

    private void cancleDown() {

    }

    /**
     * Resolves both paths canonically and needs the file to sit under dir plus a trailing
     * separator; an IOException counts as outside.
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

    private class MyFileOutputStream extends FileOutputStream {

        public MyFileOutputStream(File file) throws FileNotFoundException {
            super(file);
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            super.write(buffer);
        }

        @Override
        public void write(byte[] buffer, int byteOffset, int byteCount)
                throws IOException {
            super.write(buffer, byteOffset, byteCount);
            // Publishes the size of each chunk rather than a running total.
            publishProgress(byteCount);
        }

    }
}
