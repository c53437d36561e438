/*
 * Reads the asset once, in the constructor; a read failure is logged and leaves getValue() with
 * the field's initial value.
 */
package com.cysarix.zoom;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Scanner;

/**
 * The whole text of an asset file.
 */
public class WTZAssetString {

	private static final String TAG = "WTZAssetString";

	private String value = "";

	public WTZAssetString(Context context, String assetPath) {
		try (Scanner scanner = new Scanner(context.getAssets().open(assetPath), "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// stream as one token.
			value = scanner.useDelimiter("\\A").next();
		} catch (IOException e) {
			Log.e(TAG, "Cannot read asset " + assetPath + ": " + e);
		}
	}

	public String getValue() {
		return value;
	}
}
