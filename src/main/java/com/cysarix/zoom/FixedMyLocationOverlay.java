/*
 * Replaces MyLocationOverlay's location drawing with a plain blue anti-aliased circle at the
 * screen point of the current location. Each updateDrawable() call flips the radius between 6 and
 * 10 pixels, and the next redraw shows the new size, so repeated calls make the dot pulse.
 */
package com.cysarix.zoom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * Draws the user's location itself, as a dot that pulses between two sizes
 * on each call of updateDrawable().
 */
public class FixedMyLocationOverlay extends MyLocationOverlay {

	private static final String TAG = "FixedMyLocationOverlay";
	private static final float SMALL_RADIUS = 6;
	private static final float LARGE_RADIUS = 10;

	private final Paint paint = new Paint();
	/**
	 * Starts false, so the first draw uses SMALL_RADIUS; only updateDrawable() changes it.
	 */
	private boolean displayingLargeDot;

	public FixedMyLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLUE);
	}

	public void updateDrawable() {
		displayingLargeDot = !displayingLargeDot;
	}

	@Override
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		Point p = mapView.getProjection().toPixels(myLocation, null);
		canvas.drawCircle(p.x, p.y, displayingLargeDot ? LARGE_RADIUS : SMALL_RADIUS, paint);
	}
}
