/*
 * Turns a "lat,lon" degree string into a point in whole microdegrees.
 */
package com.cysarix.zoom;

import android.util.Log;

import com.google.android.maps.GeoPoint;

public class WTZGeoPointFactory {

	private static final String TAG = "WTZGeoPointFactory";

	/**
	 * @param latLon "lat,lon" in degrees, e.g. "44.46,-102.56"
	 * @return the point, or null if latLon is not of that form
	 */
	public static GeoPoint parseString(String latLon) {
		String[] parts = latLon.split(",");
		try {
			// Degrees are multiplied by 1E6 and cast toward zero, so "40.5,-98.25" gives 40500000,
			// -98250000. Fields past the second are ignored, and a single field throws the caught
			// index error.
			return new WTZGeoPoint((int) (Double.parseDouble(parts[0].trim()) * 1E6), (int) (Double.parseDouble(parts[1].trim()) * 1E6));
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			Log.d(TAG, "Unexpected lat,lon: " + latLon);
			return null;
		}
	}
}
