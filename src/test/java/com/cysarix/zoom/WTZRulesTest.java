/*
 * Robolectric tests of the rules behind the screens. They cover frame order and looping in
 * WTZRadarData, and parsing of storm-track text, warning lines and corner headers. They also cover
 * how WTZMapView tells a long press from a tap and from a moving press.
 */
package com.cysarix.zoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WTZRulesTest {

	/**
	 * Built directly, not taken from the site list.
	 */
	private static final WTZRadarSite KUEX = new WTZRadarSite("KUEX", 40.321, -98.442);

	@Test
	public void radarDataKeepsFramesNewestFirstAndLoopsForwardInTime() throws Exception {
		WTZTimeStamp t1 = new WTZTimeStamp("20261215_2300");
		WTZTimeStamp t2 = new WTZTimeStamp("20261215_2305");
		WTZTimeStamp t3 = new WTZTimeStamp("20261215_2310");
		Bitmap image = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		WTZRadarData data = new WTZRadarData(KUEX);
		// Frames are added out of order and mostly as null placeholders. The order is still t3,
		// t2, t1, and size() counts only t1, the one with an image.
		data.addImage(null, t2);
		data.addImage(image, t1);
		data.addImage(null, t3);
		assertEquals(Arrays.asList(t3, t2, t1), data.getTimeStamps());
		assertEquals(t3, data.getMostRecentTimeStamp());
		assertEquals(1, data.size());
		data.addImage(image, t3);
		assertEquals(2, data.size());
		// Forward from t1 is t2; forward from t3, the newest, wraps to t1.
		assertEquals(t2, data.getNextTimeStamp(t1));
		assertEquals(t1, data.getNextTimeStamp(t3));
		data.addStormTrackList(new WTZStormTrackList(t3));
		// trim(2) drops t1, the oldest. t3's storm-track list survives and is found with an equal,
		// newly made timestamp.
		data.trim(2);
		assertEquals(Arrays.asList(t3, t2), data.getTimeStamps());
		assertNotNull(data.getStormTrackList(new WTZTimeStamp("20261215_2310")));
		/* Frames without images yet: the overlay's next frame comes after one round, not never */
		WTZRadarData loading = new WTZRadarData(KUEX);
		loading.addImage(null, t1);
		loading.addImage(null, t2);
		WTZRadarOverlay overlay = new WTZRadarOverlay(loading);
		Thread update = new Thread(overlay::update);
		// A daemon thread joined for at most 5 s, so an update that never returns fails the test
		// instead of hanging it.
		update.setDaemon(true);
		update.start();
		update.join(5000);
		assertFalse(update.isAlive());
		assertEquals(t2, overlay.getCurrentTimeStamp());
	}

	@Test
	public void stormTracksAreTheCellsAfterTheHeaderWithUnknownHailAndNewMotionPadded() {
		// E9 is NEW with hail values 0/10/0.00; F4 has UNKNOWN hail and a 245/20 movement.
		String text = "KUEX STORM STRUCTURE AND TRACKING 20261215_2335\n"
				+ " STM ID  AZRAN    TVS   MESO  POSH/POH/MAXSIZE  VIL  DBZ   HT   TOP  FCST MVMT\n"
				+ "  E9  176/ 51  NONE  NONE    0/ 10/0.00   15   45   5.5  20.0  NEW\n"
				+ "  F4  177/ 35  NONE  NONE  UNKNOWN   25   50   7.0  28.0  245/ 20\n";
		WTZStormTrackList tracks = WTZStormTrackListFactory.getStormTrackList(text, KUEX, new WTZTimeStamp("20261215_2335"));
		assertEquals(2, tracks.size());
		WTZStormTrack newCell = tracks.get(0);
		// A NEW cell has no 15-minute forecast point and a speed of 0.
		assertNull(newCell.getGeoPoint15());
		assertEquals(0, newCell.getMPH(), 0);
		assertTrue(newCell.isProbabilityOfHail());
		WTZStormTrack unknownHail = tracks.get(1);
		assertEquals("UNKNOWN", unknownHail.getMaxHailSizeInInches());
		assertEquals("25", unknownHail.getVIL());
		// A TOP of 28.0 becomes 28000 feet.
		assertEquals("28000", unknownHail.getEchoTopsInFeet());
		assertFalse(unknownHail.isProbabilityOfHail());
		assertNotNull(unknownHail.getGeoPoint60());
	}

	@Test
	public void warningsDataKeepsTheSevereWarningPolygonsAndKnowsWhatTheyCover() {
		String polygon = "39.5,-98.5,39.7,-98.5,39.7,-98.3";
		// Pipe-separated lines ending in lat,lon pairs. Of the four, only the first, a tornado
		// warning with three full points, is kept.
		WTZWarningsData data = new WTZWarningsData("1|KGID|TO|W|KGID.TO.W.1|" + polygon + "\n"
				+ "2|KICT|SPS|S|KICT.SPS.S.2|" + polygon + "\n"
				+ "3|KGID|SV|W|KGID.SV.W.3|39.5,-98.5,39.7\n"
				+ "4|KGID|FF|W|KGID.FF.W.4|39.5,-98.5,39.7,-98.5\n");
		assertEquals(1, data.getWarnings().size());
		WTZWarning tornado = data.getWarnings().get(0);
		assertEquals(WTZWarning.TORNADO, tornado.getType());
		assertEquals("KGID.TO.W.1", tornado.getId());
		// The triangle (39.5,-98.5), (39.7,-98.5), (39.7,-98.3) reaches east to lon -98.5 + (lat -
		// 39.5). At 39.65 that is -98.35, so -98.45 is inside. At 39.55 it is -98.45, so -98.35 is
		// outside.
		assertTrue(tornado.contains(new GeoPoint(39650000, -98450000)));
		assertFalse(tornado.contains(new GeoPoint(39550000, -98350000)));
	}

	@Test
	public void cornerHeadersAreReadAsLatLonOrNotAtAll() {
		assertEquals(new GeoPoint(40500000, -98250000), WTZGeoPointFactory.parseString("40.5,-98.25"));
		// A single field or non-numeric text gives null, not an exception.
		assertNull(WTZGeoPointFactory.parseString("40.5"));
		assertNull(WTZGeoPointFactory.parseString("north,west"));
	}

	@Test
	public void mapTellsALongPressFromATapAndFromAMovingPress() throws Exception {
		WTZActivity activity = WTZRun.start();
		List<GeoPoint> longPresses = new ArrayList<GeoPoint>();
		activity.getMapView().setOnLongpressListener((view, location) -> longPresses.add(location));
		GeoPoint ktwx = new WTZRadarSiteArrayList(activity).getSiteByID("KTWX").getGeoPoint();
		// A 1000 ms press on KTWX reports one long press and leaves KUEX loaded, because the lift
		// is swallowed.
		WTZRun.press(activity, ktwx, 1000);
		assertEquals(1, longPresses.size());
		assertEquals("KUEX", activity.getCurrentSiteID());
		Point p = activity.getMapView().getProjection().toPixels(ktwx, null);
		activity.getMapView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		// A 60-pixel move before the timeout cancels the pending check, so idling past the timeout
		// adds no long press.
		activity.getMapView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, p.x + 60, p.y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1, longPresses.size());
		// A plain tap on the same pin does load KTWX.
		WTZRun.press(activity, ktwx, 0);
		assertEquals("KTWX", activity.getCurrentSiteID());
	}
}
