/*
 * Shows a folder listing that starts at external storage. Tapping a folder moves into it, and
 * tapping a file puts its path in the path field. Pressing select returns whatever path the field
 * holds as a file: Uri with RESULT_OK. showDirectory keeps entries and the adapter's labels in
 * step, so a list position maps to the File behind it. onClick reads directory to resolve a typed
 * relative name, so it relies on the showDirectory call made in onCreate.
 */
package com.garvitra.sqliteeditor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user pick a file or a folder, or type the name of a new file. The pick goes back as
 * the result's data with RESULT_OK.
 */
public class FileBrowser extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private File directory;
	/**
	 * Index i here is the File behind adapter row i, so each add to one list is paired with an add
	 * to the other.
	 */
	private final List<File> entries = new ArrayList<File>();
	private ArrayAdapter<String> adapter;
	private EditText editTextPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_browser);
		editTextPath = (EditText) findViewById(R.id.fileBrowserEditTextPath);
		findViewById(R.id.fileBrowserButtonSelect).setOnClickListener(this);
		ListView listView = (ListView) findViewById(R.id.fileBrowserListView);
		adapter = new ArrayAdapter<String>(this, R.layout.textview_medium);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		showDirectory(Environment.getExternalStorageDirectory());
	}

	// lists "..", then the folders, then the files
	private void showDirectory(File dir) {
		directory = dir;
		editTextPath.setText(dir.getAbsolutePath());
		entries.clear();
		adapter.clear();
		// The root has no parent, so it gets no ".." row.
		if (dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
			adapter.add("..");
		}
		File[] files = dir.listFiles();
		// listFiles gives null when the folder can't be listed, so the folder is shown as empty,
		// with at most the ".." row.
		if (files == null)
			files = new File[0];
		Arrays.sort(files);
		// Pass 0 adds the folders and pass 1 the files, each in sorted order, so folders come
		// first; folder labels end in the separator.
		for (int pass = 0; pass < 2; pass++)
			for (File file : files)
				if (file.isDirectory() == (pass == 0)) {
					entries.add(file);
					adapter.add(file.isDirectory() ? file.getName() + File.separator : file.getName());
				}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = entries.get(position);
		if (file.isDirectory())
			showDirectory(file);
		else
			editTextPath.setText(file.getAbsolutePath());
	}

	@Override
	public void onClick(View v) {
		File file = new File(editTextPath.getText().toString());
		// A typed relative name is taken inside the shown folder: "fresh.db" while /sdcard is
		// shown gives /sdcard/fresh.db. The file need not exist, which is how a new file gets
		// named.
		if (!file.isAbsolute())
			file = new File(directory, file.getPath());
		setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		finish();
	}
}
