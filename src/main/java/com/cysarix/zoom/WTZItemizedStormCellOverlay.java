/*
 * Keeps storm-cell items for the map and draws them only while the map's storm layer is toggled
 * on. A tapped item is passed to WTZActivity.
 */
package com.cysarix.zoom;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.ArrayList;

/**
 * The storm cell markers, shown with the storm-track layer; a tap on one
 * opens its storm cell dialog.
 */
public class WTZItemizedStormCellOverlay extends ItemizedOverlay<WTZStormTrackOverlayItem> {

	private static final String TAG = "WTZItemizedStormCellOverlay";

	private ArrayList<WTZStormTrackOverlayItem> items = new ArrayList<WTZStormTrackOverlayItem>();
	private WTZActivity activity;

	public WTZItemizedStormCellOverlay(Drawable defaultMarker, WTZActivity activity) {
		super(boundCenter(defaultMarker));
		this.activity = activity;
	}

	public void addOverlay(WTZStormTrackOverlayItem item) {
		if (item.getMarker(0) != null) {
			// Centers an item's own marker on its point, as the constructor does for the default
			// marker; items without a marker use the default one.
			boundCenter(item.getMarker(0));
		}
		items.add(item);
		populate();
	}

	@Override
	protected WTZStormTrackOverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The cast means this overlay only works on a WTZMapView. Skipping super.draw hides the
		// markers without removing the items.
		if (((WTZMapView) mapView).hasStormToggledOn()) {
			super.draw(canvas, mapView, shadow);
		}
	}

	@Override
	protected boolean onTap(int index) {
		activity.onStormTrackOverlayTap(items.get(index));
		return true;
	}
}
