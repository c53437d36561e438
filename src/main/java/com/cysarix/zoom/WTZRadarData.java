/*
 * Stores one site's frames in a TreeMap with reversed order, so iteration and firstKey() give the
 * newest frame and lastKey() the oldest. A HashMap holds the storm-track lists keyed by the same
 * timestamps. The TreeMap finds keys by compareTo and the HashMap by equals and hashCode, so
 * WTZTimeStamp must keep both consistent.
 */
package com.cysarix.zoom;

import android.graphics.Bitmap;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * The radar frames of one site, newest first, with the storm tracks of each
 * frame, the radar mode and the corners of the images. A frame added with a
 * null image holds its place until the download fills it.
 */
public class WTZRadarData {

	private static final String TAG = "WTZRadarData";

	private WTZRadarSite site;
	private TreeMap<WTZTimeStamp, Bitmap> images = new TreeMap<WTZTimeStamp, Bitmap>(Collections.reverseOrder());
	private HashMap<WTZTimeStamp, WTZStormTrackList> stormTrackLists = new HashMap<WTZTimeStamp, WTZStormTrackList>();
	private boolean clearAirMode;
	private GeoPoint locUpperLeft;
	private GeoPoint locLowerRight;

	public WTZRadarData(WTZRadarSite site) {
		this.site = site;
	}

	public WTZRadarSite getSite() {
		return site;
	}

	public void addImage(Bitmap image, WTZTimeStamp timeStamp) {
		// Replaces any image already stored under an equal timestamp, which is how a null
		// placeholder gets filled.
		images.put(timeStamp, image);
	}

	public Bitmap getImage(WTZTimeStamp timeStamp) {
		return images.get(timeStamp);
	}

	public ArrayList<WTZTimeStamp> getTimeStamps() {
		// Returns a new list, newest first, that still includes frames whose image is null.
		return new ArrayList<WTZTimeStamp>(images.keySet());
	}

	public WTZTimeStamp getMostRecentTimeStamp() {
		return images.isEmpty() ? null : images.firstKey();
	}

	/**
	 * @return the frame after timeStamp forward in time; after the newest, the oldest
	 */
	public WTZTimeStamp getNextTimeStamp(WTZTimeStamp timeStamp) {
		// In the reversed map, lowerKey gives the nearest newer key. With t3 newer than t2 newer
		// than t1, t1 gives t2, and t3 gives null, which wraps to lastKey(), t1. On an empty map
		// lastKey() throws.
		WTZTimeStamp next = images.lowerKey(timeStamp);
		return next != null ? next : images.lastKey();
	}

	/**
	 * Keeps the numFrames newest frames.
	 */
	public void trim(int numFrames) {
		while (images.size() > numFrames) {
			// pollLastEntry removes the oldest frame, and its storm-track list goes with it;
			// trim(0) removes every frame.
			stormTrackLists.remove(images.pollLastEntry().getKey());
		}
	}

	public void addStormTrackList(WTZStormTrackList stormTrackList) {
		stormTrackLists.put(stormTrackList.getTimeStamp(), stormTrackList);
	}

	public WTZStormTrackList getStormTrackList(WTZTimeStamp timeStamp) {
		return stormTrackLists.get(timeStamp);
	}

	/**
	 * @return the number of frames that have an image
	 */
	public int size() {
		int numImages = 0;
		// Placeholders are skipped, so this can be smaller than getTimeStamps().size().
		for (Bitmap image : images.values()) {
			if (image != null) {
				numImages++;
			}
		}
		return numImages;
	}

	public boolean isClearAirMode() {
		return clearAirMode;
	}

	public void setClearAirMode(boolean clearAirMode) {
		this.clearAirMode = clearAirMode;
	}

	public GeoPoint getLocUpperLeft() {
		return locUpperLeft;
	}

	public void setLocUpperLeft(GeoPoint locUpperLeft) {
		this.locUpperLeft = locUpperLeft;
	}

	public GeoPoint getLocLowerRight() {
		return locLowerRight;
	}

	public void setLocLowerRight(GeoPoint locLowerRight) {
		this.locLowerRight = locLowerRight;
	}

	@Override
	public String toString() {
		return "WTZRadarData [site=" + site.getSiteID() + ", frames=" + images.keySet() + "]";
	}
}
