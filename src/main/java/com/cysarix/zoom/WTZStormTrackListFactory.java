package com.cysarix.zoom;

import android.util.Log;

public class WTZStormTrackListFactory {
	
	public static final String TAG = "WTZStormTrackListFactory";

	/**
	 * Builds storm tracks from the lines following the first " STM ID"
	 * line, up to the second one, skipping blank lines and repeats of the
	 * first line.
	 * 
	 * @param aggregateStormTrackString
	 * @param radarSite
	 * @param timeStamp
	 * @return list of storm tracks, empty if the input has fewer than 3 lines
	 */
	public static WTZStormTrackList getStormTrackList(String aggregateStormTrackString,
			WTZRadarSite radarSite, WTZTimeStamp timeStamp) {
		
		WTZStormTrackList stormTrackList = new WTZStormTrackList(timeStamp);
		
		// Splits on "\n" only. Fewer than 3 lines gives an empty list.
		String[] lines = aggregateStormTrackString.split("\n");
		if (lines.length >= 3) {	
			
			int numOccurencesOfSTM_ID = 0;
			boolean lineIsValidStormDataline = false;
			
			String header = lines[0];
			
			for (String line : lines) {
				// Parsing turns on the line after the first " STM ID" line, so that header is
				// never parsed. Once a second " STM ID" appears the count stays past 1 and parsing
				// never resumes.
				if (numOccurencesOfSTM_ID == 1) {
					lineIsValidStormDataline = true;
				}
				int index = line.indexOf(" STM ID");
				if (index != -1) {
					if (++numOccurencesOfSTM_ID == 2) {
						lineIsValidStormDataline = false;
					}
				}
				// A blank line is skipped. The next line turns parsing back on while the count is
				// still 1.
				if (line.trim().length() < 1) {
					lineIsValidStormDataline = false;
				}
				if (line.equals(header)) {
					lineIsValidStormDataline = false;
					Log.d(TAG, "Ignored repeated header");
				}
				if (lineIsValidStormDataline) {
					// Track parse errors are not caught here; one bad line aborts the whole list.
					WTZStormTrack stormTrack = new WTZStormTrack(line, radarSite);
					stormTrackList.add(stormTrack);
				}
			}
		}
		
		return stormTrackList;
	}
}
