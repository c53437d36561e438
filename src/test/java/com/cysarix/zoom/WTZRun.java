package com.cysarix.zoom;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import hub.WTZHub;

/** Runs WTZActivity as a user starts it: the hub stand-in up, the manifest's permissions granted. */
public class WTZRun {

	public static void startHub() throws Exception {
		if (System.getProperty("http.proxyPort") == null) {
			WTZHub hub = new WTZHub(new File("stubs/hub/data"), 0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + hub.getPort());
		}
	}

	/** WTZActivity resumed and shown, once the radar of its first site is on the map. */
	public static WTZActivity start() throws Exception {
		startHub();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		WTZActivity activity = Robolectric.buildActivity(WTZActivity.class).setup().get();
		waitFor(() -> info(activity).contains("mode"));
		return activity;
	}

	public static String info(Activity activity) {
		return ((TextView) activity.findViewById(R.id.textViewIDInfo)).getText().toString();
	}

	/** Runs the main looper until condition holds, while the app's tasks work in the background. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("Timed out");
	}
}
