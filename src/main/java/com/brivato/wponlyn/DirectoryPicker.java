/*
 * A folder browser activity: onCreate wires the choose button and starts at external storage, show
 * rebuilds the row list for one folder, and each list tap calls show again with the picked folder,
 * so dir and names describe the folder on screen.
 */
package com.brivato.wponlyn;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the folders under the current one; a tap opens a folder, ".." goes up, and the choose
 * button returns the folder shown as extra M_DIR, ending in "/". Back cancels.
 */
public class DirectoryPicker extends ListActivity {
	/**
	 * Set only by show; read when choose is pressed and when a tapped name is resolved.
	 */
	File dir;
	/**
	 * Row i of the list is names.get(i), which onListItemClick relies on.
	 */
	ArrayList<String> names = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chooser_list);
		setTitle(getIntent().getStringExtra("com.appbun.DirectoryPicker.filename"));
		((Button) findViewById(R.id.btnChoose)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("M_DIR", dir.getAbsolutePath() + "/");
				setResult(RESULT_OK, data);
				finish();
			}
		});
		show(Environment.getExternalStorageDirectory());
	}

	void show(File folder) {
		dir = folder;
		names.clear();
		// A root has no parent, so it gets no ".." row and a tap never opens a null parent.
		if (dir.getParentFile() != null) {
			names.add("..");
		}
		// listFiles gives null for an unreadable folder; then only ".." is listed.
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				if (f.isDirectory()) {
					names.add(f.getName());
				}
			}
		}
		// A new adapter over the refilled list redraws the rows.
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String name = names.get(position);
		show("..".equals(name) ? dir.getParentFile() : new File(dir, name));
	}
}
