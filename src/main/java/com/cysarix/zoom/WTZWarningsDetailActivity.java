/*
 * Shows the full text of one or more warnings whose IDs arrive in the launching Intent. onCreate
 * shows a blocking progress dialog and starts a background task. The task downloads each warning's
 * text in turn, joins the texts with separator banners, and hands the result to processResult on
 * the UI thread. processResult fills the scrolling text view and dismisses the dialog. The
 * Intent's LAT and LON extras are passed on unchanged when the user opens the forecast.
 */
package com.cysarix.zoom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WTZWarningsDetailActivity extends Activity
{
	private static final String TAG = "WTZWarningsDetailActivity";

	private TextView textView;
	private ProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.warnings_detail_view);

		textView = (TextView)findViewById(R.id.warningDetailTextView);

		textView.setMovementMethod(new ScrollingMovementMethod());

		showProgressDialog("Loading warnings...");

		WTZGetWarningsDetailTask task = new WTZGetWarningsDetailTask();

		// The argument is ignored; doInBackground reads everything it needs from the Intent.
		task.execute("");
	}

	public void goToForecastAction(View v)
	{

		Bundle extras = getIntent().getExtras();

		Intent intent = new Intent(this, WTZForecastActivity.class);

		intent.putExtra("LAT", extras.getDouble("LAT"));
		intent.putExtra("LON", extras.getDouble("LON"));

		this.startActivity(intent);
	}


	/**
	 * Returns an empty string when the URL cannot be built, so that warning adds only a newline to
	 * the combined text.
	 */
	private String fetchWarningDetail(String warningID)
	{
		String warningDetail = "";

		String urlString = "http://appdata.example/httpauth/hub/text_"+warningID+"?compress=0";

		Log.d(TAG, "Retrieving warning detail from: "+urlString);

		try
		{
			//  Create a URL
			URL url = new URL(urlString);

			//  Get an authorized connection to the URL
			HttpURLConnection connection = WTZConnector.getConnectionWithAuthorization(url);

			// The connection from WTZConnector is read in full, then closed, by
			// retrieveTextViaConnection.
			warningDetail = retrieveTextViaConnection(connection);


		} catch (MalformedURLException e)
		{
			e.printStackTrace();
		}

		Log.d(TAG, "fetch returning "+warningDetail);
		return warningDetail;
	}

	private String retrieveTextViaConnection(HttpURLConnection connection)
	{
		String text = "";

		try
		{
			BufferedReader in = 
				new BufferedReader(new InputStreamReader(connection.getInputStream()));


			while (true)
			{
				String line = in.readLine();
				if (line == null) break;
				// readLine strips line endings, so each line gets a newline added back.
				text += line + "\n";
			}
		} 
		catch (IOException e)
		{
			Log.e(TAG, e.toString());
			// Any read failure replaces whatever was read so far with the error message.
			text = getString(R.string.warning_error);
		}
		finally
		{
			// Runs on success and on failure, so the connection is always released.
			connection.disconnect();
		}

		return text;
	}


	private class WTZGetWarningsDetailTask extends AsyncTask<String, Integer, String>
	{

		public static final String TAG = "WTZDownloadWarningsTask";
		@Override
		protected String doInBackground(String... values)
		{
			Log.i(TAG, "doInBackground() BEGIN");

			String textData = "";

			Bundle extras = getIntent().getExtras();

			if (extras != null)
			{
				// Warning IDs are expected under the keys ID0 to ID(n-1); with n of 0 nothing is
				// fetched and the text stays empty.
				int numWarnings = extras.getInt("NUM_WARNINGS");
				if (numWarnings > 1) 
				{
					textData += "--------------------------------------\n"+
					"NOTE: There are " + numWarnings+" warnings \n"+
					"for the selected location         \n"+
					"--------------------------------------\n\n";
				}
				for (int i = 0; i < numWarnings; i++)
				{
					if (numWarnings > 1) 
					{
						textData += "-------------------\n"+
						"Warning "+(i + 1)+"\n"+
						"-------------------\n";
					}
					
					String id = extras.getString("ID"+i);
					textData += fetchWarningDetail(id) + "\n";
					
					// The scroll banner goes only between warnings: with 3 warnings it follows the
					// first and second, not the third.
					if (numWarnings > 1 && i < numWarnings - 1) 
					{
						textData += "----------------------------------------\n"+
						"Scroll down for next warning \n"+
						"----------------------------------------\n\n\n\n\n";
					}
				}

			}

			return textData; 
		}

		@Override
		protected void onPreExecute()
		{
			Log.i(TAG, "onPreExecute()");
			super.onPreExecute();


		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
			Log.i(TAG, "onProgressUpdate(" + values[0] + ")");
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			Log.i(TAG, "onCancelled()");
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			processResult(result);
		}
	}

	private void processResult(String textData)
	{
		// Empty only when there were no extras or no warnings, since each fetched warning adds at
		// least a newline.
		if (textData.length() == 0)
		{
			textView.setText(R.string.warning_error);
		}
		else
		{
			textView.setText(textData);
		}

		dismissProgressDialog();
	}


	private void showProgressDialog(CharSequence message)
	{
		if (!isFinishing())
		{
			// Avoids stacking a second dialog over one already showing; setCancelable(false) keeps
			// it up until processResult dismisses it.
			if (progressDialog == null || !progressDialog.isShowing())
			{
				progressDialog = ProgressDialog.show(this, "", message, true);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}
	}

	private void dismissProgressDialog()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}
}
