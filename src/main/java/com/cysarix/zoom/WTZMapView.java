/*
 * Adds a hand-built long press to the map. A touch-down posts a delayed check, and a move past the
 * touch slop or a lift cancels it. If the check fires while the finger is still down, the listener
 * gets the map point under the press, and the later lift is swallowed so the map does not also
 * treat it as a tap. The layer and animation flags are plain state that other code sets and reads.
 * Each dispatchDraw compares the zoom level with the last one seen and calls
 * WTZActivity.onZoomLevelChange() on a change.
 */
package com.cysarix.zoom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * The map of WTZActivity: knows which layers are toggled on, whether the
 * radar is animating and whether it is being touched; reports a held press
 * and a change of zoom level.
 */
public class WTZMapView extends MapView {

	private static final String TAG = "WTZMapView";

	public interface OnLongpressListener {
		public void onLongpress(MapView view, GeoPoint longpressLocation);
	}

	private boolean animatingRadar;
	private boolean hasRadarToggledOn = true;
	private boolean hasStormToggledOn = true;
	private boolean hasWWAToggledOn = true;
	private boolean beingTouched;
	private boolean longpressReported;
	/**
	 * Starts at 0, so the first draw at any other zoom level reports a change.
	 */
	private int lastZoomLevel;
	private OnLongpressListener longpressListener;
	private float pressX;
	private float pressY;

	private final Runnable longpressCheck = new Runnable() {
		public void run() {
			if (beingTouched && longpressListener != null) {
				longpressReported = true;
				// Converts the down position, not the current one, so a small move within the slop
				// still reports the point first pressed.
				GeoPoint location = getProjection().fromPixels((int) pressX, (int) pressY);
				Log.d(TAG, "Long press at " + location);
				longpressListener.onLongpress(WTZMapView.this, location);
			}
		}
	};

	public WTZMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnLongpressListener(OnLongpressListener listener) {
		longpressListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				beingTouched = true;
				longpressReported = false;
				pressX = event.getX();
				pressY = event.getY();
				// getLongPressTimeout() is the platform's hold time before a press counts as long.
				postDelayed(longpressCheck, ViewConfiguration.getLongPressTimeout());
				break;
			case MotionEvent.ACTION_MOVE:
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				// Only the pending check is cancelled here; beingTouched stays true until the
				// lift, so isBeingTouched() still reports the finger down.
				if (Math.abs(event.getX() - pressX) > slop || Math.abs(event.getY() - pressY) > slop) {
					removeCallbacks(longpressCheck);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				beingTouched = false;
				removeCallbacks(longpressCheck);
				// Returning true without calling super keeps the lift that ends a long press from
				// reaching MapView, so it is not also handled as a tap.
				if (longpressReported) {
					return true;
				}
				break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (getZoomLevel() != lastZoomLevel) {
			lastZoomLevel = getZoomLevel();
			((WTZActivity) getContext()).onZoomLevelChange();
		}
		super.dispatchDraw(canvas);
	}

	public boolean isAnimatingRadar() {
		return animatingRadar;
	}

	public void setAnimatingRadar(boolean animatingRadar) {
		this.animatingRadar = animatingRadar;
	}

	public boolean hasRadarToggledOn() {
		return hasRadarToggledOn;
	}

	public void setHasRadarToggledOn(boolean on) {
		hasRadarToggledOn = on;
	}

	public boolean hasStormToggledOn() {
		return hasStormToggledOn;
	}

	public void setHasStormToggledOn(boolean on) {
		hasStormToggledOn = on;
	}

	public boolean hasWWAToggledOn() {
		return hasWWAToggledOn;
	}

	public void setHasWWAToggledOn(boolean on) {
		hasWWAToggledOn = on;
	}

	public boolean isBeingTouched() {
		return beingTouched;
	}
}
