package com.cysarix.zoom;

import com.google.android.maps.OverlayItem;

/**
 * Overlay item placed at a storm cell's current location that keeps a
 * reference to the storm track it was made from.
 *
 */
public class WTZStormTrackOverlayItem extends OverlayItem {

	private WTZStormTrack track;
	
	public WTZStormTrackOverlayItem(WTZStormTrack track) {
		// The item's title is the cell ID, with no snippet. It is placed at the cell's current
		// position.
		super(track.getGeoPoint00(), track.getID(), null);
		this.track = track;
	}

	
	public WTZStormTrack getTrack() {
		return track;
	}
	
}
