/*
 * Builds the list of warnings to show from a newline-separated text block, passing each line to
 * WTZWarningFactory. It also records when it was built, so WTZWarningsOverlay can tell when the
 * data is over a minute old.
 */
package com.cysarix.zoom;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class WTZWarningsData
{

	private static final String TAG = "WTZWarningsData";

	private Date time = new Date();
	private ArrayList<WTZWarning> warnings = new ArrayList<WTZWarning>();



	public ArrayList<WTZWarning> getWarnings()
	{
		return warnings;
	}

	public WTZWarningsData(String dataString)
	{
		Log.d(TAG, "WTZWarningsData: created " + time.toString());
		Log.d(TAG, dataString);
		String [] warningStrings = dataString.split("\n");

		for (int i = 0; i < warningStrings.length; i++)
		{
			String line = warningStrings[i];

			line = line.trim();

			if (line.length() > 0)
			{
				WTZWarning warning = WTZWarningFactory.getWarning(line);

				boolean showingAll = false;

				// Lines the factory rejects and warnings typed NON_SEVERE are left out.
				if (warning != null && warning.getType() != WTZWarning.NON_SEVERE)
				{
					warnings.add(warning);

				}
				else if (warning != null && showingAll) 
				{
					warnings.add(warning);
				}
			}
		}
	}

	public Date getCreateDate()
	{
		return time;
	}
}
