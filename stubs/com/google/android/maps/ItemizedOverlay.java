/* Stand-in for the Google Maps v1 API (com.google.android.maps): draws each item's marker (or the default marker)
 * at its point; a tap inside a marker's bounds reaches onTap(index). */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected static Drawable boundCenter(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Does nothing here, unlike the library, which builds and caches the items; this stub calls
	 * createItem again on every draw and tap.
	 */
	protected void populate() {
	}

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// No marker shadow is drawn here, unlike the library's shadow pass.
		if (shadow) {
			return;
		}
		for (int i = 0; i < size(); i++) {
			Item item = createItem(i);
			Point p = mapView.getProjection().toPixels(item.getPoint(), null);
			Drawable marker = markerOf(item);
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint tap, MapView mapView) {
		Point t = mapView.getProjection().toPixels(tap, null);
		for (int i = size() - 1; i >= 0; i--) {
			Item item = createItem(i);
			Point p = mapView.getProjection().toPixels(item.getPoint(), null);
			if (markerOf(item).getBounds().contains(t.x - p.x, t.y - p.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
