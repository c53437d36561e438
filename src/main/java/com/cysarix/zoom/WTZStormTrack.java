package com.cysarix.zoom;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

public class WTZStormTrack {
	
	private static final String TAG = "WTZStormTrack";
	
	private static final double EARTH_RADIUS_IN_NAUTICAL_MILES = 3441;
	private static final double NAUTICAL_MILES_TO_MILES = 1.1507771555;
	
	private static final double KNOTS_TO_MPH = 1.15077;
	
	/**
	 * Indices into data after initializeData has padded the UNKNOWN and NEW cases.
	 */
	private static final int CELL_ID = 0;
	private static final int AZIMUTH = 1;
	private static final int RANGE = 2;
	private static final int TVS = 3;
	private static final int MESO = 4;
	private static final int PROB_SEVERE_HAIL = 5;
	private static final int PROB_HAIL = 6;
	private static final int MAX_HAIL_SIZE = 7;
	private static final int VIL = 8;
	private static final int MAX_DBZ = 9;
	private static final int HEIGHT_MAX_DBZ = 10;
	private static final int TOP_OF_CELL = 11;
	private static final int DIRECTION = 12;
	private static final int KNOTS = 13;

	private GeoPoint geoPoint00;
	private GeoPoint geoPoint15;
	private GeoPoint geoPoint30;
	private GeoPoint geoPoint45;
	private GeoPoint geoPoint60;
	
	private ArrayList<String> data;

	private String input;
	
	
	/**
	 * 
	 * @param st String formated storm track data
	 * @param radarSite radar site from which the cell's azimuth and range are measured.
	 */
	public WTZStormTrack(String st, WTZRadarSite radarSite) {
		
		this.input = st;
		
		this.initializeData(st);
		this.initializeGeoPoints(radarSite);
	}
	
	
	/**
	 * Splits the storm track line into its whitespace separated fields.
	 * 
	 * example:  |
	 * A7 110 32 <1.00 90<B /25 < .10<</  40 9.5
	 * 
	 * variant:  |
	 * A3 173 66 8.00 R 50 6.10   0    50 27.0  5.0  
	 * 
	 * 
	 * @param st
	 */
	private void initializeData(String st) {
		this.data = new ArrayList<String>();
		
		// Slashes become field separators and tabs become spaces before the space runs are
		// collapsed.
		String work = st.replace("/", " ").trim().replace("\t", " ");
	    int startingLength = work.length();
		work = work.replace("  ", " ");
		
		// collapse runs of spaces into a single space
		while (startingLength > work.length()) {
			startingLength = work.length();
			work = work.replace("  ", " ");
		}
		
		// A '<' or '>' is joined to the value after it, so "< .10" stays one field "<.10".
		int index = work.indexOf("< ");
		while (index != -1) {
			work = work.replace("< ", "<");
			index = work.indexOf("< ");
		}
		
		index = work.indexOf("> ");
		while (index != -1) {
			work = work.replace("> ", ">");
			index = work.indexOf("> ");
		}
		
		String[] sA = work.split(" ");
		for (int i = 0; i < sA.length; i++) {
			sA[i] = sA[i].trim();
			this.data.add(sA[i]);
		}
		
		// an UNKNOWN severe hail probability comes as a single field; pad the
		// hail probability and max hail size entries so later indices line up
		if (this.data.get(PROB_SEVERE_HAIL).equals("UNKNOWN")) {
			this.data.add(PROB_HAIL, "UNKNOWN");
			this.data.add(MAX_HAIL_SIZE, "UNKNOWN");
		}
		
		// a NEW direction has no speed field; pad it
		if (this.data.get(DIRECTION).equals("NEW")) {
			this.data.add(KNOTS, "NEW");
		}
	}
	
	
	/**
	 * Computes the current cell location and its projections 15, 30, 45
	 * and 60 minutes out.
	 * 
	 * @param radarSite
	 */
	private void initializeGeoPoints(WTZRadarSite radarSite) {
		
		this.geoPoint00 = this.getCurrentGeoPoint(radarSite);
		this.geoPoint15 = this.getProjectedGeoPoint(15);
		this.geoPoint30 = this.getProjectedGeoPoint(30);
		this.geoPoint45 = this.getProjectedGeoPoint(45);
		this.geoPoint60 = this.getProjectedGeoPoint(60);
	}

	
	/**
	 * Converts the cell's azimuth (degrees from north) and range (nautical
	 * miles) from the radar site into a GeoPoint.
	 * 
	 * @param radarSite
	 * @return current location of the cell
	 */
	private GeoPoint getCurrentGeoPoint(WTZRadarSite radarSite) {

		// Azimuth and range must be whole numbers, or NumberFormatException is thrown.
		int azimuth = Integer.parseInt(this.data.get(AZIMUTH));
		int range = Integer.parseInt(this.data.get(RANGE));
		
		// One degree of latitude is 60 nautical miles. Example: range 32 at azimuth 110 gives 32 *
		// cos(110°) / 60 ≈ -0.182° of latitude.
		double latPPN = range * Math.cos(Math.PI * azimuth / 180) / 60.0;
		double lat00 = radarSite.getGeoPoint().getLatitudeE6() / 1e6 + latPPN;
		
		double w = 2 * Math.PI * EARTH_RADIUS_IN_NAUTICAL_MILES;
		// Nautical miles per degree of longitude at the cell's latitude. At 39° this is about
		// 60.06 * 0.777 ≈ 46.7, so the same cell moves 32 * sin(110°) / 46.7 ≈ 0.644° east.
		double wll = w * Math.cos(Math.PI * lat00 /180);
		double wll360 = wll / 360;
		double lonPPN = range * Math.sin(Math.PI * azimuth / 180) / wll360;
		double lon00 = radarSite.getGeoPoint().getLongitudeE6() / 1e6 + lonPPN;
		
		GeoPoint gp = new GeoPoint((int)(lat00 * 1e6), (int)(lon00 * 1e6));
		return gp;
	}
	
	
	/**
	 * Projects the cell location min minutes out along its direction and
	 * speed of motion.
	 * 
	 * @param min minutes to project
	 * @return projected location, or null if the direction is NEW
	 */
	private GeoPoint getProjectedGeoPoint(int min) {
		GeoPoint gp;
		
		// do not project a track classified as NEW; it provides no
		// directional data
		if (this.data.get(DIRECTION).equals("NEW")) {
			gp = null;
		} else {
			int theta = Integer.parseInt(this.data.get(DIRECTION));
			// Knots are converted to mph and truncated, e.g. 25 kt becomes 28 mph.
			int vel = (int) (NAUTICAL_MILES_TO_MILES * Integer.parseInt(this.data.get(KNOTS)));
			
			double lat00 = this.geoPoint00.getLatitudeE6() / 1e6;
			// vel in mph / 69.57 mi/deg over min minutes converted to hours
			double lat = lat00 + (vel / 69.57) * (min / 60.0) * Math.cos((theta - 180) * 0.017453292519943295);
			// miles per degree of longitude at this latitude, earth radius 3963 mi
			double w = 2 * 3963 * Math.cos(0.017453292519943295 * lat) * Math.PI;
			double w360 = w / 360;
			
			double lon00 = this.geoPoint00.getLongitudeE6() / 1e6;
			// vel in mph / miles per degree of longitude over min minutes
			// converted to hours
			double lon = lon00 + (vel / w360) * (min / 60.0) * Math.sin((theta - 180) * 0.017453292519943295);
			
			gp = new GeoPoint((int)(lat * 1e6), (int)(lon * 1e6));
		}

	    return gp;
	}

	
	public boolean isEstablishedDirection() {
		return !this.data.get(DIRECTION).equals("NEW");
	}
	
	
	/**
	 * This converts the DIRECTION degrees to radians. It throws NumberFormatException when the
	 * direction is NEW.
	 */
	public double getDirectionInRadiansClockwiseFromSouth() {
		return (Integer.parseInt(this.data.get(DIRECTION)) / 180.0) * Math.PI;
	}
	
	
	/**
	 * Any value other than "NONE", including "UNKNOWN", counts as tornadic.
	 */
	public boolean isTornadic() {
		return !this.data.get(TVS).equals("NONE");
	}
	
	
	public boolean isMesocyclonic() {
		return !this.data.get(MESO).equals("NONE");
	}
	
	
	public boolean isProbabilityOfHail() {
		boolean isPoH = false;
		try {
			// Non-numeric values such as "UNKNOWN" or "<.10" yield false.
			if (Double.parseDouble(this.data.get(PROB_HAIL)) > 0.0) {
				isPoH = true;
			}
		} catch (NumberFormatException e) {
		}
		return isPoH;
	}
	
	
	public int getApproximateMPH() {
		// Unlike getMPH, this throws on a nonnumeric speed such as the padded "NEW".
		double kts = Double.parseDouble(this.data.get(KNOTS));
		return (int)(kts * KNOTS_TO_MPH);
	}

	
	public double getMPH() {
		double mph = 0;
		try {
			double kts = Double.parseDouble(this.data.get(KNOTS));
			mph = (kts * KNOTS_TO_MPH);
		} catch (NumberFormatException e) {
		}
		return mph;
	}

	public String getID() {
		return this.data.get(CELL_ID);
	}
	
	
	public String getTVS() {
		return this.data.get(TVS);
	}
	
	
	public String getMeso() {
		return this.data.get(MESO);
	}
	
	
	public String getHailProbability() {
		return this.data.get(PROB_HAIL);
	}
	
	
	public String getSevereHailProbablity() {
		return this.data.get(PROB_SEVERE_HAIL);
	}
	
	
	public String getMaxHailSizeInInches() {
		return this.data.get(MAX_HAIL_SIZE);
	}
	
	
	public String getVIL() {
		return this.data.get(VIL);
	}
	
	
	public String getReflectivityInDBZ() {
		return this.data.get(MAX_DBZ);
	}
	
	
	public String getMaxHeightInFeet() {
		double maxHeightInKFE = 0;
		try {
			// The field is in thousands of feet, e.g. 9.5 becomes "9500". Non-numeric values
			// return "UNKNOWN".
			maxHeightInKFE = Double.parseDouble(this.data.get(HEIGHT_MAX_DBZ));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return "UNKNOWN";
		}
		int maxHeightInFE = (int)(maxHeightInKFE * 1000);
		return "" + maxHeightInFE;
	}
	
	
	public String getEchoTopsInFeet() {
		double echoTopsKFE = 0;
		try {
			echoTopsKFE = Double.parseDouble(this.data.get(TOP_OF_CELL));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return "UNKNOWN";
		}
		int echoTopsInFeet = (int)(echoTopsKFE * 1000);
		return "" + echoTopsInFeet;
	}
	
	
	public GeoPoint getGeoPoint00() {
		return this.geoPoint00;
	}
	

	public GeoPoint getGeoPoint15() {
		return this.geoPoint15;
	}
	

	public GeoPoint getGeoPoint30() {
		return this.geoPoint30;
	}
	

	public GeoPoint getGeoPoint45() {
		return this.geoPoint45;
	}
	

	public GeoPoint getGeoPoint60() {
		return this.geoPoint60;
	}


	@Override
	public String toString() {
		return this.input;
	}
}
