package com.cysarix.zoom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Draws the current radar image and storm tracks for a particular radar onto
 * a canvas given by the Android api.
 *
 */
public class WTZRadarOverlay extends Overlay {
	
	private static final String TAG = "WTZRadarOverlay";
	
	/** Reference to the radar data used to obtain radar images. */
	private WTZRadarData siteData;
	
	/** Radar image currently drawn for this.siteData */
	private Bitmap currentImage;

	/** Storm tracking data for this.currentTimeStamp */
	private WTZStormTrackList currentStormTrackList;
	
	/** Identifies the radar image currently drawn. */
	private WTZTimeStamp currentTimeStamp;
	
	/** Bounding locations for this.currentImage */
	private GeoPoint nw, se;
	
	/** Sets transparency of radar overlay. */
	private int alpha;
	
	/** True while update() is advancing to the next frame. */
	private boolean updating;
	
	public static final int ALPHA_OPAQUE = 255;     // don't modify
	public static final int DEFAULT_STROKE_WIDTH = 6;
	
	
	/**
	 * @param siteData reference to radar data used to obtain radar images.
	 */
	public WTZRadarOverlay(WTZRadarData siteData) {
		super();
		
		this.siteData = siteData;
		// The overlay starts on the most recent frame. The image and storm tracks are fetched with
		// that same timestamp, so they describe one moment.
		currentTimeStamp = siteData.getMostRecentTimeStamp();
		currentImage = siteData.getImage(currentTimeStamp);
		currentStormTrackList = siteData.getStormTrackList(currentTimeStamp);
		
		// The bounds are read once, so every frame is stretched into the same geographic
		// rectangle.
		nw = siteData.getLocUpperLeft();
		se = siteData.getLocLowerRight();
		
		// default transparency
		alpha = 217;
		
		updating = false;
	}
	
	
	/**
	 * @param st storm track to color
	 * @return red for tornadic, yellow for mesocyclonic, blue for probable
	 *         hail, otherwise white
	 */
	public static int colorForStormTrack(WTZStormTrack st) {
		// Checks run in priority order: tornadic beats mesocyclonic, which beats hail. A track
		// flagged for several still gets one color.
		int color = Color.WHITE;
		if (st.isTornadic()) {
			color = Color.RED;
		} 
		else if (st.isMesocyclonic()) {
			color = Color.YELLOW;
		}
		else if (st.isProbabilityOfHail()) {
			color = Color.argb(ALPHA_OPAQUE, 30, 144, 225);
		}
		return color;
	}
	
	
	/**
	 * Updates this.currentTimeStamp, this.currentImage and
	 * this.currentStormTrackList to prepare this overlay to immediately
	 * draw a subsequent frame.
	 */
	protected void update() {
		// isUpdating() reports true while this method is between frames.
		this.updating = true;
		this.currentImage = null;
		// Timestamps with no image are skipped. The storm tracks come from whichever timestamp
		// finally produced an image.
		int numFramesLeft = this.siteData.getTimeStamps().size();
		while (this.currentImage == null && numFramesLeft-- > 0) {
			this.currentTimeStamp = this.siteData.getNextTimeStamp(this.currentTimeStamp);
			this.currentImage = this.siteData.getImage(this.currentTimeStamp);
		}
		this.currentStormTrackList = this.siteData.getStormTrackList(this.currentTimeStamp);
		
		if (this.currentTimeStamp == null || this.currentImage == null) {
			Log.d(TAG, "Received null for next timestamp/image");
		}
		this.updating = false;
	}
	
	public boolean isUpdating() {
		return this.updating;
	}
	
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Radar overlays are not shadowed in relation to layers below.
		// e.g. streets, sattellite imagery, ect...
		if (shadow == false) {
			
			// Get information from the containing MapView about which
			// overlays have been toggled on/off
			WTZMapView wtzMV = (WTZMapView) mapView;
			
			// The corners are projected on every draw, so the image follows panning and zooming.
			// It is scaled to fill the rectangle between them.
			if (this.currentImage != null && wtzMV.hasRadarToggledOn()) {
				// translate the position of the bitmap to their equivalent x,y point.
				
				Point ul = mapView.getProjection().toPixels(nw, null);
				Point lr = mapView.getProjection().toPixels(se, null);
				Rect destRect = new Rect(ul.x,  ul.y,  lr.x,  lr.y);

				Paint imagePaint = new Paint();
				// Alpha uses the Paint range 0 to 255. The default 217 keeps lower map layers
				// partly visible.
				imagePaint.setAlpha(this.alpha);
				imagePaint.setFilterBitmap(true);
				
				canvas.drawBitmap(this.currentImage, null, destRect, imagePaint);
			}
			
			// Tracks are drawn after the image so they sit on top. Each shape is drawn twice:
			// black with a wide stroke, then colored with a narrower one, leaving a black outline.
			if (this.currentStormTrackList != null && wtzMV.hasStormToggledOn()) {
				Paint backPaint = new Paint();
				Paint forePaint = new Paint();
				
				// constant paint parameters for line weights

				backPaint.setColor(Color.BLACK);
				backPaint.setAlpha(ALPHA_OPAQUE);
				backPaint.setAntiAlias(true);
				backPaint.setStrokeWidth(DEFAULT_STROKE_WIDTH);
				  
				forePaint.setAlpha(ALPHA_OPAQUE);
				forePaint.setAntiAlias(true);
				// (int)(6 * 0.75) = 4 px, against 6 px for the black stroke.
				forePaint.setStrokeWidth((int) (DEFAULT_STROKE_WIDTH * 0.75));
				
				// constant paint parameters for line cap decorations
				float backRadius = (float) (DEFAULT_STROKE_WIDTH * 0.5);
				// Both radii are 3. With FILL_AND_STROKE the black dot reaches 3 + 6/2 = 6 px and
				// the colored dot 3 + 4/2 = 5 px, leaving a 1 px black ring.
				float foreRadius = (float) (DEFAULT_STROKE_WIDTH * 0.5);
				
				for (WTZStormTrack st : currentStormTrackList) {
					
					GeoPoint gp = st.getGeoPoint00();
					Point p00 = mapView.getProjection().toPixels(gp, null);

					// A NEW track has all projected points null. Only the square at its current
					// position is drawn.
					boolean stormHasEstablishedMotion = true;
					if (st.getGeoPoint15() == null) {
						stormHasEstablishedMotion = false;
					}
					
					forePaint.setColor(WTZRadarOverlay.colorForStormTrack(st));
					
					Path track = null;
					
					if (stormHasEstablishedMotion) {

						// The paints are shared across tracks, so join and style must be set again
						// for each track before drawing.
						backPaint.setStrokeJoin(Paint.Join.MITER);
						forePaint.setStrokeJoin(Paint.Join.MITER);
						
						backPaint.setStyle(Paint.Style.FILL_AND_STROKE);
						forePaint.setStyle(Paint.Style.FILL_AND_STROKE);
						
						// translate the position of the geopoints to their equivalent x,y points of
						// the containing MapView objects perspective.
					
						gp = st.getGeoPoint15();
						Point p15 = mapView.getProjection().toPixels(gp, null);
					
						gp = st.getGeoPoint30();
						Point p30 = mapView.getProjection().toPixels(gp, null);
					
						gp = st.getGeoPoint45();
						Point p45 = mapView.getProjection().toPixels(gp, null);
					
						gp = st.getGeoPoint60();
						Point p60 = mapView.getProjection().toPixels(gp, null);
					
						track = new Path();
						track.moveTo(p00.x, p00.y);
						// One straight segment from now to 60 minutes. The 15, 30 and 45 minute
						// points appear only as dots.
						track.lineTo(p60.x, p60.y);
						
						canvas.drawPath(track, backPaint);
						canvas.drawPath(track, forePaint);
						
						// tics
						canvas.drawCircle(p45.x, p45.y, backRadius, backPaint);
						canvas.drawCircle(p45.x, p45.y, foreRadius, forePaint);
						
						canvas.drawCircle(p30.x, p30.y, backRadius, backPaint);
						canvas.drawCircle(p30.x, p30.y, foreRadius, forePaint);
						
						canvas.drawCircle(p15.x, p15.y, backRadius, backPaint);
						canvas.drawCircle(p15.x, p15.y, foreRadius, forePaint);

						// The arrow head sits at the 60 minute point and points away from the
						// current position.
						track = pathForArrowHead(p00, p60);
						canvas.drawPath(track, backPaint);
						canvas.drawPath(track, forePaint);
					}
					
					// rectangle at the current cell location
					
					backPaint.setStrokeJoin(Paint.Join.ROUND);
					forePaint.setStrokeJoin(Paint.Join.ROUND);
					backPaint.setStyle(Paint.Style.FILL);
					forePaint.setStyle(Paint.Style.FILL);
					
					// first two parameters specify the bottom_left locus of the rectangle
					// last two parameters specify the top_right locus of the rectangle
					canvas.drawRect(p00.x - DEFAULT_STROKE_WIDTH, p00.y + DEFAULT_STROKE_WIDTH, 
							        p00.x + DEFAULT_STROKE_WIDTH, p00.y - DEFAULT_STROKE_WIDTH, 
							        backPaint);
					
					backPaint.setStyle(Paint.Style.STROKE);
					canvas.drawRect(p00.x - DEFAULT_STROKE_WIDTH, p00.y + DEFAULT_STROKE_WIDTH, 
			        				p00.x + DEFAULT_STROKE_WIDTH, p00.y - DEFAULT_STROKE_WIDTH, 
			        				backPaint);
					
					// first two parameters specify the bottom_left locus of the rectangle
					// last two parameters specify the top_right locus of the rectangle
					canvas.drawRect(p00.x - (DEFAULT_STROKE_WIDTH - 0.2f), p00.y + (DEFAULT_STROKE_WIDTH - 0.2f), 
							        p00.x + (DEFAULT_STROKE_WIDTH - 0.2f), p00.y - (DEFAULT_STROKE_WIDTH - 0.2f), 
							        forePaint);
					
					forePaint.setStyle(Paint.Style.STROKE);
					canvas.drawRect(p00.x - (DEFAULT_STROKE_WIDTH - 0.2f), p00.y + (DEFAULT_STROKE_WIDTH - 0.2f), 
			        				p00.x + (DEFAULT_STROKE_WIDTH - 0.2f), p00.y - (DEFAULT_STROKE_WIDTH - 0.2f), 
			        				forePaint);
				}
			}
			
		}
	}
	
	
	public int numFramesAvailable() {
		return this.siteData.size();
	}
	
	
	/**
	 * @return true if the current image is the most recent radar data.
	 */
	public boolean currentImageIsMostRecent() {
		// This returns false rather than throwing when there is no timestamp.
		if (this.currentTimeStamp != null 
			&& this.siteData != null
			&& this.siteData.getMostRecentTimeStamp() != null
			&& this.currentTimeStamp.equals(this.siteData.getMostRecentTimeStamp())) {
			return true;
		}
		return false;
	}


	/**
	 * @return this.siteData
	 */
	public WTZRadarData getSiteData() {
		return siteData;
	}

	
	/**
	 * @return this.alpha (transparency)
	 */
	public int getAlpha() {
		return this.alpha;
	}

	
	/**
	 * @param alpha (transparency)
	 */
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}


	/**
	 * @return this.currentTimeStamp
	 */
	public WTZTimeStamp getCurrentTimeStamp() {
		return this.currentTimeStamp;
	}
	
	
	/**
	 * @return String identifying the radar site of this radar image.
	 */
	public String getSiteID() {
		return this.siteData.getSite().getSiteID();
	}
	
	
	/**
	 * @return String describing current radar mode of this radar image.
	 */
	public String getMode() {
        String mode = "Precipitation";
        // Reports "Precipitation" unless the site data says clear air mode.
        if (siteData.isClearAirMode()) {
        	mode = "Clear Air";
        }
        return mode;
	}
	
	
	/**
	 * Builds a closed triangular arrow head pointing from p towards p60,
	 * placed at p60.
	 */
	private Path pathForArrowHead(Point p, Point p60) {
		Path arrowHeadPath = new Path();
		Point[] ahp = pointsForArrowHead(p, p60);
		arrowHeadPath.moveTo(ahp[0].x, ahp[0].y);
		arrowHeadPath.lineTo(ahp[1].x, ahp[1].y);
		arrowHeadPath.lineTo(ahp[2].x, ahp[2].y);
		arrowHeadPath.close();
		return arrowHeadPath;
	}

	/**
	 * Returns {base1, base2, tip}. The base is 2 * 4.8 = 9.6 px wide and centered on p60 (6 * 0.8
	 * = 4.8). The tip is 3 * 4.8 = 14.4 px beyond p60, on the side away from p.
	 */
	private Point[] pointsForArrowHead(Point p, Point p60) {
		double[] perpendicular = new double[2];
		double perpendicularMagnitude;
		
		// For a vertical track the slope is undefined, so a unit vector along y is used directly.
		// When p equals p60 the tip ends up above p60 on screen (negative y).
		if ((p.x - p60.x) == 0) {
			perpendicular[0] = 0;
			perpendicular[1] = 1;
			perpendicularMagnitude = 1;
			if ((p.y - p60.y) < 0) {
				perpendicular[1] = -1;
			}
		} else {
			double storm_m = (double)(p.y - p60.y) / (p.x - p60.x);
			perpendicular[0] = 1;
			perpendicular[1] = storm_m;

			perpendicularMagnitude = Math.sqrt(1 + Math.pow(perpendicular[1], 2));
		}
		
		// Rotating (x, y) to (-y, x) turns the track direction 90 degrees to give the base
		// direction.
		double swap = perpendicular[0];
		perpendicular[0] = -1 * perpendicular[1];
		perpendicular[1] = swap;
		
		perpendicular[0] = perpendicular[0] / perpendicularMagnitude;
		perpendicular[1] = perpendicular[1] / perpendicularMagnitude;
		
		perpendicular[0] = perpendicular[0] * WTZRadarOverlay.DEFAULT_STROKE_WIDTH * 0.8;
		perpendicular[1] = perpendicular[1] * WTZRadarOverlay.DEFAULT_STROKE_WIDTH * 0.8;

		// Adding 0.5 before the int cast rounds to the nearest pixel for nonnegative values.
		Point ahp1 = new Point((int)(p60.x + perpendicular[0] + 0.5),
                               (int)(p60.y + perpendicular[1] + 0.5));
		Point ahp2 = new Point((int)(p60.x - perpendicular[0] + 0.5),
                               (int)(p60.y - perpendicular[1] + 0.5));

		Point ahp3;
		// The base vector is rotated back onto the track line. The sign is chosen so the tip
		// always lands beyond p60, away from p.
		if ((p.x - p60.x) >= 0) {
	        swap = perpendicular[0];
	        perpendicular[0] = -1 * perpendicular[1];
	        perpendicular[1] = swap;
	        
	        Point temp = ahp1;
	        ahp1 = ahp2;
	        ahp2 = temp;
		} else {
			swap = perpendicular[0];
	        perpendicular[0] = perpendicular[1];
	        perpendicular[1] = -1 * swap;
		}
		
		perpendicular[0] = perpendicular[0] * 3;
		perpendicular[1] = perpendicular[1] * 3;
		ahp3 = new Point((int)(p60.x + perpendicular[0] + 0.5),
                         (int)(p60.y + perpendicular[1] + 0.5));
		
		// first two points defines the base of the storm track arrow
		Point[] arrowParts = { ahp1, ahp2, ahp3 };
		return arrowParts;
	}

}
