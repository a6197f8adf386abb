package utils;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the files under external storage whose names end with the EXTENT_NAME extra. A tap returns
 * RESULT_OK with the file's absolute path in SELECT_FILE_NAME; back leaves RESULT_CANCELED.
 */
public class SelectFileActivity extends ListActivity {
	private final ArrayList<String> mFileNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		findFiles(Environment.getExternalStorageDirectory(), getIntent().getStringExtra("EXTENT_NAME"));
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mFileNames));
	}

	private void findFiles(File dir, String extentName) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory())
				findFiles(file, extentName);
			else if (file.getName().endsWith(extentName))
				mFileNames.add(file.getAbsolutePath());
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		intent.putExtra("SELECT_FILE_NAME", mFileNames.get(position));
		setResult(RESULT_OK, intent);
		finish();
	}
}
