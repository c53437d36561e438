/*
 * Maps a site ID to that site's WTZRadarData. Adding data for an ID already present replaces it,
 * and clear() drops everything.
 */
package com.cysarix.zoom;

import java.util.HashMap;

/**
 * Radar data kept by site ID, so that a site's frames are not downloaded again.
 */
public class WTZRadarDataCache {

	private static final String TAG = "WTZRadarDataCache";

	private HashMap<String, WTZRadarData> data = new HashMap<String, WTZRadarData>();

	public WTZRadarData get(String siteID) {
		return data.get(siteID);
	}

	public void add(WTZRadarData siteData) {
		data.put(siteData.getSite().getSiteID(), siteData);
	}

	public void clear() {
		data.clear();
	}
}
