/*
 * Opens HTTP connections to the hub with a Basic Authorization header already set. openConnection
 * does not contact the server, so the caller still decides when to read.
 */
package com.cysarix.zoom;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class WTZConnector {

	private static final String TAG = "WTZConnector";
	private static final String HUB_ACCOUNT_NAME = "HUB_ACCOUNT_NAME";
	private static final String HUB_ACCOUNT_PASSWORD = "HUB_ACCOUNT_PASSWORD";

	/**
	 * @return a connection to url that carries the hub's Basic authorization, or null if none can be opened
	 */
	public static HttpURLConnection getConnectionWithAuthorization(URL url) {
		try {
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			String credentials = HUB_ACCOUNT_NAME + ":" + HUB_ACCOUNT_PASSWORD;
			// The Basic scheme sends the Base64 of "name:password"; NO_WRAP keeps line breaks out
			// of the encoded value, which a header value cannot hold.
			c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
			return c;
		} catch (IOException e) {
			Log.e(TAG, "Cannot open " + url + ": " + e);
			// Callers must handle the null themselves.
			return null;
		}
	}
}
