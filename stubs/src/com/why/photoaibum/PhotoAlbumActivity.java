// Stand-in for the photo album library's PhotoAlbumActivity: lists the device's images and returns the chosen one's uri (data) and path (extra "path").
package com.why.photoaibum;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class PhotoAlbumActivity extends Activity implements AdapterView.OnItemClickListener {
	private Cursor cursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID,
						MediaStore.Images.Media.DISPLAY_NAME,
						MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		ListView listView = new ListView(this);
		listView.setAdapter(new SimpleCursorAdapter(this,
				android.R.layout.simple_list_item_2, cursor, new String[] {
						MediaStore.Images.Media.DISPLAY_NAME,
						MediaStore.Images.Media.DATA }, new int[] {
						android.R.id.text1, android.R.id.text2 }, 0));
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		cursor.moveToPosition(position);
		Intent data = new Intent();
		data.setData(ContentUris.withAppendedId(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
		data.putExtra("path", cursor.getString(cursor
				.getColumnIndex(MediaStore.Images.Media.DATA)));
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cursor != null) {
			cursor.close();
		}
	}
}
