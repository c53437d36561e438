/*
 * Drives WTZActivity under Robolectric the way the tests need it. launch first makes sure a WTZHub
 * is serving and that the JVM's HTTP proxy points at it. It then sets the activity up and hands
 * control to waitFor, which alternates idling the main looper with short sleeps so the app's
 * background downloads can finish. The remaining helpers work on the screen that results: they
 * find views, overlays and buttons, press the map at a map point, render a view to pixels, and
 * build the activity that a click started.
 */
package com.cysarix.zoom;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import hub.WTZHub;

/** Runs WTZActivity as a user starts it: the hub stand-in up, the manifest's permissions granted. */
public class WTZRun {

	/**
	 * The http.proxyPort property doubles as the flag that a hub already runs, so only the first
	 * call in a JVM starts one. If the port was set from outside the tests, no hub is started at
	 * all. Port 0 lets the server choose a free port, which getPort then reports.
	 */
	public static void startHub() throws Exception {
		if (System.getProperty("http.proxyPort") == null) {
			// The data path is relative to the working directory, so the tests must run from the
			// project root for the hub to find its files.
			WTZHub hub = new WTZHub(new File("stubs/hub/data"), 0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + hub.getPort());
		}
	}

	/**
	 * Gives back only the activity; tests that must pause or resume it call launch to keep the
	 * controller.
	 */
	public static WTZActivity start() throws Exception {
		return launch().get();
	}

	/** WTZActivity resumed and shown, once the radar of its first site is on the map. */
	public static ActivityController<WTZActivity> launch() throws Exception {
		startHub();
		// The permissions are granted before setup, so the activity's create and resume steps
		// already see them granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		// setup runs create, start, postCreate, resume and visible, in that order.
		ActivityController<WTZActivity> controller = Robolectric.buildActivity(WTZActivity.class).setup();
		// Polls until the info line contains "mode"; that only happens after data has arrived from
		// background work.
		waitFor(() -> info(controller.get()).contains("mode"));
		return controller;
	}

	/**
	 * Needs an activity whose layout holds textViewIDInfo; for any other activity, findViewById
	 * gives null and getText throws NullPointerException.
	 */
	public static String info(Activity activity) {
		return ((TextView) activity.findViewById(R.id.textViewIDInfo)).getText().toString();
	}

	/** Presses the map where point is; held presses last for holdMillis. */
	public static void press(WTZActivity activity, GeoPoint point, long holdMillis) {
		// The pixel comes from the projection as it is now, so moving the map between the down and
		// the up would shift where the press lands.
		Point p = activity.getMapView().getProjection().toPixels(point, null);
		// Both events share downTime 0, and the up's eventTime is holdMillis, so the pair itself
		// records the hold, for example 1000 ms.
		activity.getMapView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		// Advancing the main looper's clock by holdMillis runs any delayed main-thread callbacks
		// that fall due during the hold before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMillis));
		activity.getMapView().dispatchTouchEvent(MotionEvent.obtain(0, holdMillis, MotionEvent.ACTION_UP, p.x, p.y, 0));
	}

	/** The view as drawn. */
	public static Bitmap draw(View view) {
		// The bitmap is sized from the laid-out width and height; a view that was never measured
		// has size 0, and createBitmap then throws IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The first of the map's overlays of type. */
	public static <T> T overlay(WTZActivity activity, Class<T> type) {
		// Walks the live overlay list in drawing order, so the lowest match wins. It returns null
		// when nothing matches, which is what callers test while waiting for an overlay to appear.
		for (Object overlay : activity.getMapView().getOverlays()) {
			if (type.isInstance(overlay)) {
				return type.cast(overlay);
			}
		}
		return null;
	}

	/** The views of type under root, in layout order. */
	public static <T extends View> List<T> views(View root, Class<T> type) {
		// Depth-first with the parent before its children, so within each group the results follow
		// child index order.
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** The button labelled text. */
	public static View button(Activity activity, String text) {
		// Searches the whole window and compares case-insensitively, so "Settings" also matches
		// SETTINGS; the first match in layout order wins.
		for (TextView view : views(activity.getWindow().getDecorView(), android.widget.Button.class)) {
			if (view.getText().toString().equalsIgnoreCase(text)) {
				return view;
			}
		}
		throw new AssertionError("No button " + text);
	}

	/** The activity that activity started last, created and shown. */
	public static <T extends Activity> T opened(Activity activity, Class<T> type) {
		// getNextStartedActivity consumes the recorded intent, so a later peek or get sees the
		// next start, not this one. The class to build comes from type.
		return Robolectric.buildActivity(type, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	/** Runs the main looper until condition holds, while the app's tasks work in the background. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each of up to 500 rounds idles the main looper, tests the condition, and then sleeps 20
		// ms, giving roughly 10 seconds of sleep in all before failing.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		// fail throws AssertionError, which ends the test with the message "Timed out".
		fail("Timed out");
	}
}
