/*
 * Holds a radar site's identifier and its location as a GeoPoint in integer microdegrees. The
 * constructor fixes both, equals and hashCode compare both, and distanceTo measures from that
 * location to a given Location.
 */
package com.cysarix.zoom;

import android.location.Location;

import com.google.android.maps.GeoPoint;

public class WTZRadarSite {

	private static final String TAG = "WTZRadarSite";
	
	private String siteID;
	private GeoPoint geoPoint;
	
	
	public WTZRadarSite(String siteID, double lat, double lon) {
		// Upper-casing here means an ID read as "klwx" is stored as "KLWX"; setSiteID stores its
		// argument as given.
		this.siteID = siteID.toUpperCase();
		
		// Degrees are scaled to microdegrees and the cast truncates toward zero rather than
		// rounding, so 38.98 becomes roughly 38980000.
		int intLat = (int)(lat * 1e6);
		int intLon = (int)(lon * 1e6);
		this.geoPoint = new GeoPoint(intLat, intLon);
	}
	

	public String getSiteID() {
		return siteID;
	}

	public void setSiteID(String siteID) {
		this.siteID = siteID;
	}

	public GeoPoint getGeoPoint() {
		return geoPoint;
	}

	
	@Override
	public String toString() {
		return "WTZRadarSite [siteID=" + siteID + ", geoPoint=" + geoPoint + "]";
	}

	
	@Override
	public int hashCode() {
		// Mixes the same two fields that equals compares, so equal sites get equal hash codes.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((geoPoint == null) ? 0 : geoPoint.hashCode());
		result = prime * result + ((siteID == null) ? 0 : siteID.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WTZRadarSite other = (WTZRadarSite) obj;
		if (geoPoint == null) {
			if (other.geoPoint != null)
				return false;
		} else if (!geoPoint.equals(other.geoPoint))
			return false;
		if (siteID == null) {
			if (other.siteID != null)
				return false;
		} else if (!siteID.equals(other.siteID))
			return false;
		return true;
	}


	public float distanceTo (Location dest) {
		// A temporary Location is rebuilt from the stored microdegrees divided back to degrees;
		// Location.distanceTo then gives the distance in meters.
		Location origin = new Location("PROVIDER: radar_sites.in");
		origin.setLatitude(this.getGeoPoint().getLatitudeE6() / 1e6);
		origin.setLongitude(this.getGeoPoint().getLongitudeE6() / 1e6);
		
		return origin.distanceTo(dest);
	}
	
	
}
