/*
 * Runs the app end to end against the local hub and leaves output for a person to read: two lines
 * on standard output starting "WTZ: ", and the drawn window in target/wtz-screen.png.
 */
package com.cysarix.zoom;

import android.graphics.Bitmap;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The README's start: WTZActivity as a user opens it; prints the main screen's two text lines, saves the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WTZStart {

	@Test
	public void start() throws Exception {
		WTZActivity activity = WTZRun.start();
		// start only waits for radar; this also waits for warning data so the saved screen shows
		// warnings. If the map has no warnings overlay, the check throws NullPointerException.
		WTZRun.waitFor(() -> WTZRun.overlay(activity, WTZWarningsOverlay.class).getData() != null);
		System.out.println("WTZ: " + WTZRun.info(activity));
		System.out.println("WTZ: " + ((TextView) activity.findViewById(R.id.textViewIDTimeStamp)).getText());
		// The target folder must already exist; otherwise FileOutputStream throws
		// FileNotFoundException.
		try (FileOutputStream out = new FileOutputStream("target/wtz-screen.png")) {
			WTZRun.draw(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
