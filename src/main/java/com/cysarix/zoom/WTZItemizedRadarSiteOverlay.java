/*
 * Keeps radar site pins in a list that ItemizedOverlay reads through size() and createItem(). A
 * tapped pin's title and point are forwarded to WTZActivity.
 */
package com.cysarix.zoom;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The radar site pins; a tap on one loads that site's radar.
 */
public class WTZItemizedRadarSiteOverlay extends ItemizedOverlay<OverlayItem> {

	private static final String TAG = "WTZItemizedRadarSiteOverlay";

	private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	private WTZActivity activity;

	public WTZItemizedRadarSiteOverlay(Drawable defaultMarker, WTZActivity activity) {
		// boundCenter centers the marker image on each pin's point.
		super(boundCenter(defaultMarker));
		this.activity = activity;
	}

	public void addOverlay(OverlayItem item) {
		items.add(item);
		// Must follow every change to items, so the overlay rereads size() and createItem() before
		// drawing or hit-testing.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = items.get(index);
		activity.onSiteOverlayTap(item.getTitle(), item.getPoint());
		// Returning true marks the tap as handled.
		return true;
	}
}
