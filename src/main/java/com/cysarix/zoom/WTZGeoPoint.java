/*
 * A GeoPoint in microdegrees (for example 40500000 for 40.5 degrees) that can be passed where
 * Serializable is required.
 */
package com.cysarix.zoom;

import com.google.android.maps.GeoPoint;

import java.io.Serializable;

public class WTZGeoPoint extends GeoPoint implements Serializable {

	private static final long serialVersionUID = 4519347618829270316L;

	public WTZGeoPoint(int latitudeE6, int longitudeE6) {
		super(latitudeE6, longitudeE6);
	}
}
