/*
 * Shows a text forecast for a point. onCreate reads the LAT and LON double extras, shows a
 * progress dialog and starts an AsyncTask. The task's background step fetches the forecast over an
 * authorized connection. Its UI-thread step puts the text, or an error message, in a scrolling
 * TextView and closes the dialog. An empty string is the only failure signal passed between the
 * two steps.
 */
package com.cysarix.zoom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Shows the hub's forecast for the point given by the LAT and LON extras.
 */
public class WTZForecastActivity extends Activity
{
	private static final String TAG = "WTZForecastActivity";

	private TextView textView;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forecast_view);

		textView = (TextView)findViewById(R.id.forecastTextView);
		textView.setMovementMethod(new ScrollingMovementMethod());

		progressDialog = ProgressDialog.show(this, "", "Loading forecast...", true);

		Bundle extras = getIntent().getExtras();
		new WTZGetForecastTask().execute(extras.getDouble("LAT"), extras.getDouble("LON"));
	}

	private class WTZGetForecastTask extends AsyncTask<Double, Integer, String>
	{
		@Override
		protected String doInBackground(Double... latLon)
		{
			String urlString = "http://appdata.example/httpauth/hub/forecast?lat=" + latLon[0] + "&lon=" + latLon[1];
			Log.d(TAG, "Retrieving forecast from: " + urlString);
			HttpURLConnection connection = null;
			try
			{
				connection = WTZConnector.getConnectionWithAuthorization(new URL(urlString));
				Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
				String forecast = scanner.next();
				/* A read error ends the Scanner's input early: a partial forecast is no forecast */
				return scanner.ioException() == null ? forecast : "";
			}
			catch (IOException | RuntimeException e)
			{
				// Also reached when getConnectionWithAuthorization returns null, because the
				// NullPointerException is a RuntimeException. Also reached when the body is empty,
				// because next() then throws NoSuchElementException.
				Log.e(TAG, e.toString());
				return "";
			}
			finally
			{
				// Null when the URL could not be built or no connection was opened.
				if (connection != null)
				{
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(String forecast)
		{
			if (forecast.length() == 0)
			{
				textView.setText(R.string.forecast_error);
			}
			else
			{
				textView.setText(forecast);
			}
			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
		}
	}
}
