/*
 * Parses one pipe-separated warning line into a WTZWarning. Field 2 gives the type code, the
 * second-last field gives the ID, and the last field is a comma list of latitude, longitude pairs.
 * Any line it cannot fully use yields null instead of a warning.
 */
package com.cysarix.zoom;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class WTZWarningFactory
{
	private static final String TAG = "WTZWarningFactory";

	private static final int ID_INDEX = 10;
	private static final int TYPE_INDEX = 2;

	public static WTZWarning getWarning(String textString)
	{
		StringTokenizer readerSTR;

		ArrayList<String> tokens = new ArrayList<String>();

		// split keeps empty fields, so each field stays at its index
		for (String token : textString.split("\\|"))
		{
			token = token.trim();
			tokens.add(token);
		}

		// With fewer than three fields there is no type field to read.
		if (tokens.size() <= TYPE_INDEX)
		{
			return null;
		}
		else
		{
			// String.split drops trailing empty fields, so this catches a last field that becomes
			// empty only after trimming.
			if (tokens.get(tokens.size() - 1).equals(""))
			{
				return null;
			}
			else
			{
				WTZWarning warning;
				try
				{
					warning = new WTZWarning();
					readerSTR = new StringTokenizer(tokens.get(tokens.size() - 1), ",");

					while (readerSTR.hasMoreTokens())
					{

						// Degrees are scaled to millionths and truncated, so 35.5 becomes
						// 35500000.
						int lat = (int)(Double.parseDouble(readerSTR.nextToken().trim()) * 1E6);
						if (readerSTR.hasMoreTokens())
						{
							int lon = (int)(Double.parseDouble(readerSTR.nextToken().trim()) * 1E6);
							WTZGeoPoint p = new WTZGeoPoint(lat, lon);
							warning.addPoint(p);
						}
						else
						{
							// An odd number of coordinates leaves a latitude without a longitude,
							// so the whole line is rejected.
							return null;
						}
					}

				}
				catch (NumberFormatException e)
				{
					return null;
				}

				String type = tokens.get(TYPE_INDEX).trim();

				if (type.equals("FF"))
				{
					warning.setType(WTZWarning.FLASH_FLOOD);
				}
				else if (type.equals("SV"))
				{
					warning.setType(WTZWarning.SEVERE_T_S);
				}
				else if (type.equals("TO"))
				{
					warning.setType(WTZWarning.TORNADO);
				}
				else 
				{
					warning.setType(WTZWarning.NON_SEVERE);
				}
				
				warning.setId(tokens.get(tokens.size() - 2));
				
				// At least three points are needed to enclose an area; WTZWarningsOverlay.getPath
				// reads the first point without checking.
				if (warning.getPoints().size() > 2)
				{
					return warning;
				}
				else
				{
					return null;
				}


			}
		}
		
	}
}
