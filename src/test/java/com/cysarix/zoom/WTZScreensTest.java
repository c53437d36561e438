/*
 * Follows WTZActivity's buttons to its other screens and checks what comes back. Each click
 * records an intent, and WTZRun.opened builds the screen that intent names. Where a result or a
 * changed preference must reach the main activity, the test pauses and resumes it through its
 * controller. Native graphics mode gives the real pixel colours that the map-type check compares.
 */
package com.cysarix.zoom;

import static com.cysarix.zoom.WTZRun.button;
import static com.cysarix.zoom.WTZRun.info;
import static com.cysarix.zoom.WTZRun.overlay;
import static com.cysarix.zoom.WTZRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ZoomControls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WTZScreensTest {

	@Test
	public void preferencesAreAppliedOnReturn() throws Exception {
		ActivityController<WTZActivity> controller = WTZRun.launch();
		WTZActivity activity = controller.get();
		button(activity, "Settings").performClick();
		WTZUserPreferencesActivity preferences = WTZRun.opened(activity, WTZUserPreferencesActivity.class);
		// A fixed count, so adding or removing a preference on that screen means changing this
		// number.
		assertEquals(4, preferences.getPreferenceScreen().getPreferenceCount());
		// Sampled before the preferences change, with radar and warnings still on, to compare
		// against a later sample of the same corner.
		int satellite = WTZRun.draw(activity.getMapView()).getPixel(1, 1);
		PreferenceManager.getDefaultSharedPreferences(preferences).edit().putString("map_type_pref_key", "STANDARD")
				.putBoolean("want_zoom_controls_key", false).putString("radar_opacity_pref_key", "64")
				.putString("animation_frames_pref_key", "8").commit();
		// Without this pause and resume, the assertions below would run against the settings the
		// activity read earlier.
		controller.pause().resume();
		// The radar overlay can be missing just after resume; waiting for a non-null one keeps the
		// next line from throwing NullPointerException.
		waitFor(() -> overlay(activity, WTZRadarOverlay.class) != null);
		assertEquals(64, overlay(activity, WTZRadarOverlay.class).getAlpha());
		assertEquals(View.GONE, WTZRun.views(activity.getMapView(), ZoomControls.class).get(0).getVisibility());
		// Radar and warnings are switched off before the second sample, so the difference comes
		// from the map type rather than from those layers.
		layersOff(activity);
		assertFalse(satellite == WTZRun.draw(activity.getMapView()).getPixel(1, 1));
		activity.findViewById(R.id.animateButton).performClick();
		Set<WTZTimeStamp> shown = new HashSet<WTZTimeStamp>();
		// Collects each distinct radar time stamp shown during the animation. Because &&
		// short-circuits, a missing overlay skips the add, and a repeated stamp makes add return
		// false. The wait therefore ends only at the check where an eighth new stamp is added,
		// matching the "8" frames setting.
		waitFor(() -> overlay(activity, WTZRadarOverlay.class) != null && shown.add(overlay(activity, WTZRadarOverlay.class).getCurrentTimeStamp()) && shown.size() == 8);
		// Writes through the activity this time; both contexts reach the same default
		// SharedPreferences.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("animation_frames_pref_key", "4").commit();
		controller.pause().resume();
		waitFor(() -> overlay(activity, WTZRadarOverlay.class) != null);
		assertEquals(4, overlay(activity, WTZRadarOverlay.class).numFramesAvailable());
	}

	/**
	 * Leaves the storm layer as it is.
	 */
	private static void layersOff(WTZActivity activity) {
		activity.getMapView().setHasRadarToggledOn(false);
		activity.getMapView().setHasWWAToggledOn(false);
	}

	@Test
	public void pickedLocationCentersTheMapAndLoadsItsSite() throws Exception {
		ActivityController<WTZActivity> controller = WTZRun.launch();
		WTZActivity activity = controller.get();
		button(activity, "Sites").performClick();
		// peek leaves the start intent recorded, so opened can still consume it on the next line.
		// The same intent is passed to receiveResult below as the request.
		Intent intent = shadowOf(activity).peekNextStartedActivity();
		WTZLocationsListActivity list = WTZRun.opened(activity, WTZLocationsListActivity.class);
		ListView view = list.getListView();
		// Adapter position 133 must be KTWX; the assertion catches a reordered site list before
		// the click goes to the wrong site.
		int ktwx = 133;
		assertEquals("KTWX", view.getAdapter().getItem(ktwx));
		view.performItemClick(view, ktwx, ktwx);
		assertEquals(WTZActivity.RESULT_CODE_RADAR_FOR_LOCATION, shadowOf(list).getResultCode());
		// The result arrives between pause and resume, as on a device, so onActivityResult runs
		// before onResume.
		controller.pause();
		shadowOf(activity).receiveResult(intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		controller.resume();
		waitFor(() -> info(activity).equals("KTWX | Clear Air mode"));
		// GeoPoint equality compares both microdegree values, so the map must sit exactly on the
		// site's point.
		assertEquals(new WTZRadarSiteArrayList(activity).getSiteByID("KTWX").getGeoPoint(), activity.getMapView().getMapCenter());
	}

	@Test
	public void informationListShowsTheAppsInformation() {
		// Runs create only, without WTZRun.launch, so nothing waits on the hub or on radar data.
		WTZActivity activity = Robolectric.buildActivity(WTZActivity.class).create().get();
		button(activity, "Info").performClick();
		WTZInformationListActivity information = WTZRun.opened(activity, WTZInformationListActivity.class);
		String[] items = activity.getResources().getStringArray(R.array.information);
		// Compared against the information string array itself, so editing that array needs no
		// change here.
		assertEquals(items.length, information.getListView().getAdapter().getCount());
		assertEquals(items[0], information.getListView().getAdapter().getItem(0));
	}
}
