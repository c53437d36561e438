/*
 * Builds the settings screen from R.xml.user_preferences; PreferenceActivity saves each change to
 * the app's default SharedPreferences with no further code here.
 */
package com.cysarix.zoom;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

/**
 * Map type, zoom controls, radar opacity and the number of frames to animate;
 * WTZActivity applies them when it resumes.
 */
public class WTZUserPreferencesActivity extends PreferenceActivity {

	private static final String TAG = "WTZUserPreferencesActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.user_preferences);
	}
}
