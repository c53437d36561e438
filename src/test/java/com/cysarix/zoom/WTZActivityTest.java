/*
 * Robolectric tests of WTZActivity as a user sees it. Each test builds or starts the activity and
 * drives it through clicks, map presses and simulated location fixes. It then checks the info
 * text, overlays, toasts, dialogs and pixels of drawn views. WTZRun supplies the helpers: starting
 * with data loaded, pressing a map point for a given time, waiting for a condition, drawing a view
 * to a bitmap, and finding overlays and buttons. The site IDs, frame times and counts asserted
 * here depend on the data those runs load.
 */
package com.cysarix.zoom;

import static com.cysarix.zoom.WTZRun.button;
import static com.cysarix.zoom.WTZRun.draw;
import static com.cysarix.zoom.WTZRun.info;
import static com.cysarix.zoom.WTZRun.overlay;
import static com.cysarix.zoom.WTZRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ZoomButton;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * NATIVE graphics mode makes Robolectric render real pixels, which the legend, pin and
 * location-dot checks compare.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WTZActivityTest {

	/**
	 * Expected ARGB pixel of the legend in precipitation mode; LEGEND_CLEAR is the clear-air pixel
	 * and PIN the site pin color.
	 */
	private static final int LEGEND_DBZ = 0xFF2E9E3E;
	private static final int LEGEND_CLEAR = 0xFF78909C;
	private static final int PIN = 0xFF7B1FA2;

	private static GeoPoint site(WTZActivity activity, String id) {
		// A fresh site list is built for each lookup; only the site's point is used.
		return new WTZRadarSiteArrayList(activity).getSiteByID(id).getGeoPoint();
	}

	/** The radar, storm-track, warnings and animate buttons. */
	private static List<ImageButton> layerButtons(WTZActivity activity) {
		List<ImageButton> buttons = WTZRun.views(activity.getWindow().getDecorView(), ImageButton.class);
		// ZoomButton extends ImageButton, so the map's zoom controls would otherwise be in the
		// list and shift the indexes the tests use.
		buttons.removeIf(button -> button instanceof ZoomButton);
		return buttons;
	}

	private static int legend(WTZActivity activity) {
		// One pixel near the legend's corner is enough to tell the two color scales apart.
		return draw(activity.findViewById(R.id.color_scale)).getPixel(5, 5);
	}

	@Test
	public void createShowsEverySitePinAtTheSavedViewWithTheHouseAd() {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		// The saved center and zoom are seeded before create() so the test can see them restored.
		context.getSharedPreferences("settings.xml", 0).edit().putInt("center_lat_key", 38997000).putInt("center_lon_key", -96232000).putInt("zoom_level", 6).commit();
		WTZActivity activity = Robolectric.buildActivity(WTZActivity.class).create().get();
		assertEquals("Select a radar site", info(activity));
		assertEquals(156, overlay(activity, WTZItemizedRadarSiteOverlay.class).size());
		assertEquals(new GeoPoint(38997000, -96232000), activity.getMapView().getMapCenter());
		assertEquals(6, activity.getMapView().getZoomLevel());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.wxTAPAdLayout).getVisibility());
	}

	@Test
	public void resumeShowsTheNearestSitesNewestFrameWithStormCellsAndWarnings() throws Exception {
		WTZActivity activity = WTZRun.start();
		assertEquals("KUEX | Precipitation mode", info(activity));
		WTZRadarOverlay radar = overlay(activity, WTZRadarOverlay.class);
		assertEquals("20261215_2335", radar.getCurrentTimeStamp().getValue());
		String time = android.text.format.DateFormat.getTimeFormat(activity).format(radar.getCurrentTimeStamp().asGregorianCalendar().getTime());
		// The label must match the frame's time in the device's time format.
		assertEquals(time, ((TextView) activity.findViewById(R.id.textViewIDTimeStamp)).getText().toString());
		assertEquals(6, overlay(activity, WTZItemizedStormCellOverlay.class).size());
		assertNotNull(overlay(activity, WTZWarningsOverlay.class));
		assertEquals(LEGEND_DBZ, legend(activity));
	}

	@Test
	public void siteTapLoadsThatSite() throws Exception {
		WTZActivity activity = WTZRun.start();
		activity.getMapView().getController().setZoom(7);
		// A press lasting 0 ms is a tap. The site loads asynchronously, so the test waits for the
		// info text before checking the center and the overlay.
		WTZRun.press(activity, site(activity, "KTWX"), 0);
		waitFor(() -> info(activity).equals("KTWX | Clear Air mode"));
		assertEquals(site(activity, "KTWX"), activity.getMapView().getMapCenter());
		assertEquals("KTWX", overlay(activity, WTZRadarOverlay.class).getSiteID());
		assertEquals(LEGEND_CLEAR, legend(activity));
	}

	@Test
	public void stormCellTapShowsItsValues() throws Exception {
		WTZActivity activity = WTZRun.start();
		WTZRun.press(activity, overlay(activity, WTZItemizedStormCellOverlay.class).createItem(0).getPoint(), 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Storm Cell: A7", shadowOf(dialog).getTitle());
		// ids and values are parallel: values[i] is the text expected in view ids[i].
		int[] ids = { R.id.cellSpeedValueTextView, R.id.tvsValueTextView, R.id.mesoValueTextView, R.id.hailProbValueTextView,
				R.id.severeHailValueTextView, R.id.maxHailSizeValueTextView, R.id.vilValueTextView, R.id.reflectivityValueTextView,
				R.id.maxHeightValueTextView, R.id.echoTopsValueTextView };
		String[] values = { "35 mph", "TVS", "MESO", "90 %", "60 %", "2.00 inches", "65 kg/m^2", "68 dBZ", "9500 feet", "45000 feet" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(values[i], ((TextView) dialog.findViewById(ids[i])).getText().toString());
		}
	}

	@Test
	public void layerTogglesHideAndShowTheirLayers() throws Exception {
		WTZActivity activity = WTZRun.start();
		View map = activity.getMapView();
		List<ImageButton> toggles = layerButtons(activity);
		draw(map);
		// The baseline is the third drawing, taken after a 500 ms pause. Each toggle must then
		// change both its button and the map, and a second click must restore both pixel for
		// pixel.
		Thread.sleep(500);
		draw(map);
		Bitmap all = draw(map);
		// Only the first three buttons are used; the fourth, animate, is left alone.
		for (int i = 0; i < 3; i++) {
			Bitmap buttonOn = draw(toggles.get(i));
			toggles.get(i).performClick();
			assertFalse(draw(toggles.get(i)).sameAs(buttonOn));
			assertFalse(draw(map).sameAs(all));
			toggles.get(i).performClick();
			assertTrue(draw(toggles.get(i)).sameAs(buttonOn));
			assertTrue(draw(map).sameAs(all));
		}
	}

	@Test
	public void refreshSaysDataIsCurrentOrAsksForASite() throws Exception {
		// Created without being started, so no site is loaded and Refresh must ask for one.
		WTZActivity idle = Robolectric.buildActivity(WTZActivity.class).create().get();
		button(idle, "Refresh").performClick();
		assertEquals(idle.getString(R.string.refresh_without_site_message), ShadowToast.getTextOfLatestToast());
		WTZActivity activity = WTZRun.start();
		button(activity, "Refresh").performClick();
		waitFor(() -> "Data is current".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("20261215_2335", overlay(activity, WTZRadarOverlay.class).getCurrentTimeStamp().getValue());
	}

	@Test
	public void animateLoopsTheFramesAndStopReturnsToTheNewest() throws Exception {
		WTZActivity activity = WTZRun.start();
		ImageButton animate = (ImageButton) activity.findViewById(R.id.animateButton);
		animate.performClick();
		assertTrue(activity.getMapView().isAnimatingRadar());
		assertNotNull(overlay(activity, WTZRadarOverlay.class));
		Set<WTZTimeStamp> shown = new HashSet<WTZTimeStamp>();
		// Stops once six distinct frame times have been seen. shown.add is false for a repeat, and
		// the null check covers moments when no radar overlay is on the map.
		waitFor(() -> overlay(activity, WTZRadarOverlay.class) != null && shown.add(overlay(activity, WTZRadarOverlay.class).getCurrentTimeStamp()) && shown.size() == 6);
		animate.performClick();
		assertFalse(activity.getMapView().isAnimatingRadar());
		assertEquals("20261215_2335", overlay(activity, WTZRadarOverlay.class).getCurrentTimeStamp().getValue());
		assertEquals(6, overlay(activity, WTZItemizedStormCellOverlay.class).size());
		// Stopping must leave exactly one storm-cell overlay among the map's overlays.
		assertEquals(1, activity.getMapView().getOverlays().stream().filter(o -> o instanceof WTZItemizedStormCellOverlay).count());
	}

	@Test
	public void findMeLoadsTheNearestSiteToTheFixAndPulsesTheMarker() throws Exception {
		WTZActivity activity = WTZRun.start();
		button(activity, "Find me").performClick();
		assertEquals("No location data available for your device", info(activity));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.1);
		fix.setLongitude(-96.4);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Idling the main looper delivers the simulated fix before Find me is pressed again.
		shadowOf(Looper.getMainLooper()).idle();
		button(activity, "Find me").performClick();
		waitFor(() -> info(activity).equals("KTWX | Clear Air mode"));
		// 39.1 and -96.4 degrees in microdegrees; the map centers on the user, not on the site.
		GeoPoint user = new GeoPoint(39100000, -96400000);
		assertEquals(user, activity.getMapView().getMapCenter());
		Point p = activity.getMapView().getProjection().toPixels(user, null);
		// 8 pixels right of the dot's center lies between FixedMyLocationOverlay's radii of 6 and
		// 10, so that pixel changes color as the dot pulses, and the wait detects the change.
		int ring = draw(activity.getMapView()).getPixel(p.x + 8, p.y);
		waitFor(() -> draw(activity.getMapView()).getPixel(p.x + 8, p.y) != ring);
	}

	@Test
	public void houseAdOpensTheTrialPage() {
		WTZActivity activity = Robolectric.buildActivity(WTZActivity.class).create().get();
		button(activity, "Try WTZ free").performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://data.example/freetrial_app", intent.getDataString());
	}

	@Test
	public void zoomingOutShrinksTheSitePins() throws Exception {
		WTZActivity activity = WTZRun.start();
		layerButtons(activity).get(0).performClick();
		// Radar layer off, then the map is centered on KUEX so its pin is on screen.
		activity.getMapView().getController().setCenter(site(activity, "KUEX"));
		Point p = activity.getMapView().getProjection().toPixels(site(activity, "KUEX"), null);
		// 6 pixels right of the pin's point is pin-colored at the starting zoom.
		assertEquals(PIN, draw(activity.getMapView()).getPixel(p.x + 6, p.y));
		ZoomButton zoomOut = WTZRun.views(activity.getMapView(), ZoomButton.class).get(0);
		for (int i = 0; i < 4; i++) {
			zoomOut.performClick();
		}
		// Four zoom-out clicks end at level 5, where that offset no longer hits the pin but the
		// pin's center still does.
		assertEquals(5, activity.getMapView().getZoomLevel());
		Bitmap map = draw(activity.getMapView());
		assertNotEquals(PIN, map.getPixel(p.x + 6, p.y));
		assertEquals(PIN, map.getPixel(p.x, p.y));
	}

	@Test
	public void siteWithoutDataShowsTheNoDataMessage() throws Exception {
		WTZActivity activity = WTZRun.start();
		activity.getMapView().getController().setZoom(6);
		WTZRun.press(activity, site(activity, "KOAX"), 0);
		String message = "No data available - select an alternate radar site";
		waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("KOAX | " + message, info(activity));
		/* KDDC's frames are listed, but their images come back empty: the download is not started again and again */
		int dialogs = ShadowDialog.getShownDialogs().size();
		activity.getMapView().getController().setCenter(site(activity, "KDDC"));
		WTZRun.press(activity, site(activity, "KDDC"), 0);
		// Waits until a new dialog has been shown and has closed again.
		waitFor(() -> ShadowDialog.getShownDialogs().size() > dialogs && !ShadowDialog.getLatestDialog().isShowing());
		int shown = ShadowDialog.getShownDialogs().size();
		// About a second of main-looper idling; any new dialog in that time would mean the
		// download started again.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}
}
