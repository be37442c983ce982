/*
 * Extracts a zip archive on a background thread into a directory named after the archive path with
 * ".zip" removed, deletes the archive, then reports to a Handler. doInBackground derives the
 * destination and calls unZip, which sets the shared failed flag when it catches an IOException.
 * onPostExecute runs after doInBackground returns and reads that flag to choose which message code
 * to send.
 */
package com.alnemex.newstarway.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * Unzips the given archive next to itself, deletes the archive and then
 * sends message 900 to the handler, or 889 when the unzip failed.
 */
public class MyUnzipTask extends AsyncTask<String, Void, Void> {
	public static final String TAG_STRING = "MyUnzipTask";
	private Handler handler;
	private boolean failed;

	public MyUnzipTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected Void doInBackground(String... params) {

		if (params != null && params.length > 0) {
			String zipFileString = params[0];
			// replace drops every ".zip" in the path, not only a trailing one; for example
			// "/sdcard/a.zip" becomes "/sdcard/a".
			String destFilenameString = zipFileString.replace(".zip", "");
			File file = new File(destFilenameString + "/");
			if (file.exists()) {
				file.delete();

			}

			Log.e(TAG_STRING, zipFileString+">>>>>>"+destFilenameString);
			unZip(zipFileString, destFilenameString);

		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		handler.sendEmptyMessage(failed ? MyDownloadZipTask.DOWNLOAD_FAILD : MyDownloadZipTask.UNZIP_COMPLETE);
		Log.e(TAG_STRING, "解压完成发送消息");

	}

	public void unZip(String unZipfile, String destFile) {
		// 4096 * 256 = 1,048,576 bytes, one 1 MiB copy buffer reused for every entry.
		int BUFFER = 4096 * 256;
		byte[] buf = new byte[BUFFER];
		try {
			ZipFile zipfile = new ZipFile(unZipfile);
			Log.e(TAG_STRING, "zipfile: " + zipfile.toString());
			// entries must stay inside the destination directory
			String destPath = new File(destFile).getCanonicalPath() + File.separator;
			for (Enumeration<ZipEntry> entries = zipfile.getEntries(); entries
					.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				File tempfile = new File(destFile + File.separator
						+ entry.getName());
				Log.e(TAG_STRING, tempfile.toString());
				// Canonical paths resolve ".." segments, so an entry such as "../x" lands outside
				// destPath and is skipped without failing the task; the trailing separator on
				// destPath keeps a sibling such as "/sdcard/ab" from matching the prefix
				// "/sdcard/a".
				if (!tempfile.getCanonicalPath().startsWith(destPath)) {
					continue;
				}
				if (entry.isDirectory()) {
					tempfile.mkdirs();
				} else {

					// Parent directories are made here because an archive may list file entries
					// without separate directory entries.
					File parent = tempfile.getParentFile();
					if (!parent.exists()) {
						Log.e(TAG_STRING, parent.toString());

						Log.e(TAG_STRING, parent.mkdirs() + "  mkdirs");
					}
					tempfile.createNewFile();

					InputStream in = zipfile.getInputStream(entry);
					Log.e(TAG_STRING, tempfile.toString());

					FileOutputStream out = new FileOutputStream(tempfile);
					Log.e(TAG_STRING, unZipfile + "  unzip file");
					Log.e(TAG_STRING, destFile + "  destfile ");
					// read returns -1 at end of stream, and the loop stops on any result that is
					// not positive.
					for (int length = -1; (length = in.read(buf)) > 0;) {
						out.write(buf, 0, length);
						Log.e(TAG_STRING, length + " write length");
					}
					out.close();
					in.close();
				}
			}
			// The archive is deleted only after every entry is written; an IOException jumps to
			// the catch and leaves it in place.
			zipfile.close();
			File tempfile = new File(unZipfile);
			if (tempfile.exists()) {
				tempfile.delete();
			}
		} catch (IOException e) {
			Log.e(TAG_STRING, e.getMessage());
			e.printStackTrace();
			// Only IOException marks the task failed; other exceptions are not caught here.
			failed = true;
		}
	}

}
