/*
 * Holds one warning area as a polygon of points in millionths of a degree, along with its text, ID
 * and severity type code. contains tests whether a map point falls inside that polygon.
 */
package com.cysarix.zoom;

import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.io.Serializable;
import java.util.ArrayList;

public class WTZWarning implements Serializable{
	private static final long serialVersionUID = -7902787754083743722L;
	
	private static final String TAG = "WTZWarning";

	public static final int TORNADO = 3;
	public static final int FLASH_FLOOD = 2;
	public static final int SEVERE_T_S = 1;
	public static final int NON_SEVERE = 0;

	private ArrayList<WTZGeoPoint> points = new ArrayList<WTZGeoPoint>();
	private String text = "";
	private String id;
	
	/**
	 * One of the four constants above; it stays NON_SEVERE (0) until set.
	 */
	private int type;


	public WTZWarning(){}
	
	public String getText(){ return text;}
	public void setText(String text){this.text = text;}
	public ArrayList<WTZGeoPoint> getPoints() {return points;}
	public void addPoint(WTZGeoPoint point) { points.add(point);}
	
	public void setType(int type){this.type = type;}
	public int getType(){return this.type;}
	
	public String getId(){return id;}
	public void setId(String id){this.id = id;}
	
	public boolean contains(GeoPoint p)
	{
		Log.d(TAG, "contains()");
		if (points == null || points.size() == 0) 
		{
			return false;

		} 
		else 
		{
			int npoints = points.size();
			// Non-scalable way of using Integers and floats.
			int xpoints[] = new int[npoints];
			int ypoints[] = new int[npoints];
			for (int count = 0; count < npoints; count++)
			{
				xpoints[count] = points.get(count).getLongitudeE6();
				ypoints[count] = points.get(count).getLatitudeE6();
			}
			float x =p.getLongitudeE6();
			float y =p.getLatitudeE6();

			boolean inside = false;
			// Even-odd ray cast: j trails i, so the pair walks every edge, including the one from
			// the last point back to the first. Each edge that straddles the point's latitude and
			// crosses east of it flips inside, so an odd number of crossings means inside. The
			// straddle test runs first, so the division never divides by zero. Because y is a
			// float, the product is float arithmetic rather than int.
			for (int i = 0, j = npoints - 1; i < npoints; j = i++) 
			{
				if (((ypoints[i] > y) != (ypoints[j] > y)) &&
					(x < (xpoints[j] - xpoints[i]) * (y - ypoints[i]) / (ypoints[j] - ypoints[i]) + xpoints[i]))
				{
					if (inside)
						inside = false;
					else
						inside = true;
				}
			}
			return inside;
		}
	}
	
}
