package com.cysarix.zoom;

import java.util.ArrayList;

/**
 * This class's sole responsibility is to bundle together
 * storm track data and time stamp data under single reference.
 * 
 *
 */
public class WTZStormTrackList extends ArrayList<WTZStormTrack> {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Names the radar frame these tracks belong to. The list may be empty.
	 */
	private WTZTimeStamp timeStamp;
	
	
	public WTZStormTrackList(WTZTimeStamp timeStamp) {
		this.timeStamp = timeStamp;
	}


	public WTZTimeStamp getTimeStamp() {
		return timeStamp;
	}
	
}
