/*
 * Shows the string array R.array.information as a plain list, one line per entry, with no click
 * handling.
 */
package com.cysarix.zoom;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;

/**
 * Lists the app's information.
 */
public class WTZInformationListActivity extends ListActivity {

	private static final String TAG = "WTZInformationListActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		// simple_list_item_1 gives each entry a single TextView row, in array order.
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.information)));
	}
}
