/*
 * Lists every radar site ID in list order. A click returns that site's coordinates to the caller
 * through setResult and closes the screen.
 */
package com.cysarix.zoom;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the radar sites' locations; the one picked is handed back to
 * WTZActivity, which loads the radar for it.
 */
public class WTZLocationsListActivity extends ListActivity {

	private static final String TAG = "WTZLocationsListActivity";

	private WTZRadarSiteArrayList sites;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		sites = new WTZRadarSiteArrayList(this);
		// Rows are added in the same order as sites, so a row's position indexes sites directly in
		// onListItemClick.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (WTZRadarSite site : sites) {
			adapter.add(site.getSiteID());
		}
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		WTZRadarSite site = sites.get(position);
		Log.d(TAG, "Picked " + site);
		Intent intent = new Intent();
		// LAT and LON here are int microdegrees, unlike the double degrees WTZForecastActivity
		// reads under the same keys.
		intent.putExtra("LAT", site.getGeoPoint().getLatitudeE6());
		intent.putExtra("LON", site.getGeoPoint().getLongitudeE6());
		setResult(WTZActivity.RESULT_CODE_RADAR_FOR_LOCATION, intent);
		finish();
	}
}
