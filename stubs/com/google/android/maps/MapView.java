/* Stand-in for the Google Maps v1 API (com.google.android.maps), a renderer that can't be had here: a plain map
 * background (no tiles), the overlays drawn in order, a Mercator projection at the zoom level, built-in zoom
 * controls, and a tap offered to the overlays from the top one down. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private static final int STANDARD_COLOR = 0xFFEDE6D6;
	private static final int SATELLITE_COLOR = 0xFF33402F;

	GeoPoint center = new GeoPoint(0, 0);
	int zoomLevel = 1;
	private boolean satellite;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final ZoomControls zoomControls;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		zoomControls = new ZoomControls(context);
		zoomControls.setOnZoomInClickListener(v -> controller.setZoom(zoomLevel + 1));
		zoomControls.setOnZoomOutClickListener(v -> controller.setZoom(zoomLevel - 1));
		addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	/**
	 * Only swaps the background colour here; the library loads satellite imagery.
	 */
	public void setSatellite(boolean satellite) {
		this.satellite = satellite;
		invalidate();
	}

	/**
	 * When on, the controls stay visible all the time, whereas the library's built-in controls
	 * appear on touch and fade out.
	 */
	public void setBuiltInZoomControls(boolean on) {
		zoomControls.setVisibility(on ? VISIBLE : GONE);
	}

	public int getLatitudeSpan() {
		return getProjection().fromPixels(0, 0).getLatitudeE6() - getProjection().fromPixels(0, getHeight()).getLatitudeE6();
	}

	private double worldSize() {
		return 256.0 * (1 << zoomLevel);
	}

	private double xOf(int lonE6) {
		return (lonE6 / 1E6 + 180) / 360 * worldSize();
	}

	private double yOf(int latE6) {
		double sin = Math.sin(Math.toRadians(latE6 / 1E6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	public Projection getProjection() {
		final GeoPoint c = center;
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				Point p = out != null ? out : new Point();
				p.set((int) Math.round(xOf(in.getLongitudeE6()) - xOf(c.getLongitudeE6()) + getWidth() / 2),
						(int) Math.round(yOf(in.getLatitudeE6()) - yOf(c.getLatitudeE6()) + getHeight() / 2));
				return p;
			}

			public GeoPoint fromPixels(int x, int y) {
				double lon = (xOf(c.getLongitudeE6()) + x - getWidth() / 2) / worldSize() * 360 - 180;
				double wy = yOf(c.getLatitudeE6()) + y - getHeight() / 2;
				double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
				return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
			}
		};
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(satellite ? SATELLITE_COLOR : STANDARD_COLOR);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Dragging never pans the map here, unlike the library. Only the lift is offered to the
		// overlays as a tap, even after a long hold.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0 && !overlays.get(i).onTap(p, this); i--) {
			}
		}
		return true;
	}
}
