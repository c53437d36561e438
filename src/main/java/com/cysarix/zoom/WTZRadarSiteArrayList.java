/*
 * Loads radar sites into this list from asset text read through WTZAssetString, one pipe-separated
 * line per site such as KLWX|38.98|-77.48. Each line is split into ID, latitude and longitude and
 * becomes one WTZRadarSite, in file order. getSiteByID then finds a site by a linear scan.
 */
package com.cysarix.zoom;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;

public class WTZRadarSiteArrayList extends ArrayList<WTZRadarSite> {

	private static final long serialVersionUID = -706746701369026444L;
	
	private static final String TAG = "WTZRadarSiteArrayList";


	/** 
	 * Reads radar sites from the asset radar_sites.in, one site per line.
	 * 
	 * example:  KLWX|38.98|-77.48
	 */
	public WTZRadarSiteArrayList(Activity activity) {
		this.readSites(activity, "radar_sites.in");
	}
	
	
	private void readSites(Activity activity, String radarSitesFilePath) {
			
		WTZAssetString rss = new WTZAssetString(activity, radarSitesFilePath);
		Scanner scan = new Scanner(rss.getValue());
		
		// Each line is parsed on its own: an empty line, a missing field or a non-numeric
		// coordinate throws, the exception is printed, and that line is skipped while later lines
		// still load.
		while (scan.hasNextLine()) {
			try {
				Scanner lineScan = new Scanner(scan.nextLine());
				// useDelimiter takes a regular expression, so the pipe is escaped; a bare "|"
				// would match the empty string.
				lineScan.useDelimiter("\\|");
				
				String siteID;
				if (lineScan.hasNext()) {
					siteID = lineScan.next();
				} else 
					throw new Exception("unexpected format: " + radarSitesFilePath);
				
				double lat;
				if (lineScan.hasNext()) {
					lat = Double.parseDouble(lineScan.next());
				} else 
					throw new Exception("unexpected format: " + radarSitesFilePath);

				double lon;
				if (lineScan.hasNext()) {
					lon = Double.parseDouble(lineScan.next());
				} else 
					throw new Exception("unexpected format: " + radarSitesFilePath);
				
				WTZRadarSite wtzRS = new WTZRadarSite(siteID, lat, lon);
				this.add(wtzRS);
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Returns the first site whose ID equals the argument exactly, case-sensitively, or null if
	 * none matches; with duplicate IDs only the earliest is ever found.
	 */
	public WTZRadarSite getSiteByID(String siteID) {
		Iterator<WTZRadarSite> i = this.iterator();
		while (i.hasNext()) {
			WTZRadarSite site = i.next();
			if (site.getSiteID().equals(siteID)) {
				return site;
			}
		}
		return null;
	}
	
}
