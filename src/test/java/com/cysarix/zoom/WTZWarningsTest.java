/*
 * Checks the warnings layer against the hub's data in three ways. The three warnings must be drawn
 * in their colours. A long press inside two overlapping warnings must open a detail screen with
 * both texts and a forecast button. A long press outside every warning must open that point's
 * forecast. Each test starts through startWithWarnings and converts map points to pixels through
 * the map's current projection, so the points it checks line up with what was drawn.
 */
package com.cysarix.zoom;

import static com.cysarix.zoom.WTZRun.button;
import static com.cysarix.zoom.WTZRun.overlay;
import static com.cysarix.zoom.WTZRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WTZWarningsTest {

	/**
	 * A map without a warnings overlay makes getData throw NullPointerException inside the wait.
	 */
	private static WTZActivity startWithWarnings() throws Exception {
		WTZActivity activity = WTZRun.start();
		waitFor(() -> overlay(activity, WTZWarningsOverlay.class).getData() != null);
		return activity;
	}

	private static String text(TextView view) {
		return view.getText().toString();
	}

	@Test
	public void warningsAreDrawnInTheirTypesColors() throws Exception {
		WTZActivity activity = startWithWarnings();
		List<WTZWarning> warnings = overlay(activity, WTZWarningsOverlay.class).getData().getWarnings();
		// The colour table below assumes exactly these three warnings, in this order.
		assertEquals(3, warnings.size());
		// Radar and storm are switched off before drawing, so the sampled pixels show the warning
		// outlines rather than those layers.
		activity.getMapView().setHasRadarToggledOn(false);
		activity.getMapView().setHasStormToggledOn(false);
		GeoPoint center = activity.getMapView().getMapCenter();
		Bitmap map = WTZRun.draw(activity.getMapView());
		/* The redraw that the new bitmap asks for moves the map on the main thread, not on its timer's */
		Thread.sleep(500);
		// If the centre had moved, the projection used below would no longer match the bitmap just
		// drawn.
		assertEquals(center, activity.getMapView().getMapCenter());
		int[] colors = { Color.RED, Color.YELLOW, Color.GREEN };
		for (int i = 0; i < 3; i++) {
			List<WTZGeoPoint> corners = warnings.get(i).getPoints();
			// Takes the latitude midpoint of the first two corners at the first corner's
			// longitude. That point lies on the outline only when those corners share a longitude.
			// For example, corners at 39500000 and 39700000 give 39600000; integer division
			// truncates odd sums.
			GeoPoint edge = new GeoPoint((corners.get(0).getLatitudeE6() + corners.get(1).getLatitudeE6()) / 2, corners.get(0).getLongitudeE6());
			Point p = activity.getMapView().getProjection().toPixels(edge, null);
			// Exact ARGB equality, so antialiasing or any translucency at that pixel makes the
			// test fail.
			assertEquals(colors[i], map.getPixel(p.x, p.y));
		}
	}

	@Test
	public void longPressInsideTwoWarningsShowsBothTextsAndTheirForecastButton() throws Exception {
		WTZActivity activity = startWithWarnings();
		// The point 39.62N 98.35W is held for 1000 ms so that the press counts as long.
		WTZRun.press(activity, new GeoPoint(39620000, -98350000), 1000);
		// The count of 2 shows that the point falls inside both warnings.
		assertEquals(2, shadowOf(activity).peekNextStartedActivity().getIntExtra("NUM_WARNINGS", 0));
		WTZWarningsDetailActivity detail = WTZRun.opened(activity, WTZWarningsDetailActivity.class);
		TextView textView = (TextView) detail.findViewById(R.id.warningDetailTextView);
		// The detail texts load in the background, so the test waits for one of them before
		// checking the rest.
		waitFor(() -> text(textView).contains("SEVERE THUNDERSTORM WARNING"));
		assertTrue(text(textView).contains("There are 2 warnings"));
		assertTrue(text(textView).contains("TORNADO WARNING"));
		button(detail, "Forecast").performClick();
		Intent forecast = shadowOf(detail).getNextStartedActivity();
		assertEquals(WTZForecastActivity.class.getName(), forecast.getComponent().getClassName());
		// The forecast gets the pressed point back in degrees, within 0.01.
		assertEquals(39.62, forecast.getDoubleExtra("LAT", 0), 0.01);
		assertEquals(-98.35, forecast.getDoubleExtra("LON", 0), 0.01);
	}

	@Test
	public void longPressOutsideWarningsShowsThatPointsForecast() throws Exception {
		WTZActivity activity = startWithWarnings();
		WTZRun.press(activity, new GeoPoint(39450000, -98600000), 1000);
		// Outside every warning, the press opens the forecast screen directly, with no detail
		// screen in between.
		assertEquals(WTZForecastActivity.class.getName(), shadowOf(activity).peekNextStartedActivity().getComponent().getClassName());
		WTZForecastActivity forecast = WTZRun.opened(activity, WTZForecastActivity.class);
		TextView textView = (TextView) forecast.findViewById(R.id.forecastTextView);
		// The heading names 39.50N 98.35W rather than the pressed 39.45N 98.60W, because WTZHub
		// answers with the forecast file nearest the requested point.
		waitFor(() -> text(textView).startsWith("FORECAST FOR 39.50N 98.35W"));
	}
}
