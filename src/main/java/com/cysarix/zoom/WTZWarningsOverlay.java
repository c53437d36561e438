/*
 * Draws every warning polygon from a WTZWarningsData onto the map as a translucent colored fill
 * with a black-edged colored outline. A full render paints all polygons into a screen-sized bitmap
 * and remembers which map coordinates its corners covered. Later draws at the same zoom stretch
 * that bitmap to where those corners now fall instead of rendering again. After each full render,
 * a short timer nudges the map center so one more full render happens, and followUpRequested stops
 * that second render from scheduling another. isExpired tells callers when the data is over
 * SECS_TILL_EXPIRED seconds old.
 */
package com.cysarix.zoom;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class WTZWarningsOverlay extends Overlay
{
   
    /**
     * About 12% opacity: 0.12 * 255 = 30.6, truncated to 30.
     */
    private static final int FILL_ALPHA = (int)(0.12 * 255);
    
    private static final int ALPHA_OPAQUE = 255;
   
    private static final float DEFAULT_STROKE_WIDTH = 4.0f;

    private static final String TAG = "WTZWarningsOverlay";

    private WTZWarningsData data;

    /**
     * Only stored and returned here; callers set and read it.
     */
    private boolean isUpdating;
    
    private int lastSpan;
    private int lastReDrawZoomLevel;
    private GeoPoint lastCenter;
    private GeoPoint upperLeftGeoPoint;
	private GeoPoint lowerRightGeoPoint;
	/**
	 * True between a timer nudge and the next draw, forcing that draw to render afresh.
	 */
	private boolean followUpRequested;
	
	private int numDraws;
	
	private Bitmap bmap;
	
	/**
	 * Non-null while a delayed redraw is pending; while it is set, draws at the same zoom reuse
	 * the cached bitmap.
	 */
	private Timer timer;
    private TimerTask task;
    
    private final static long SECS_TILL_EXPIRED = 60;
    
    public WTZWarningsOverlay(WTZWarningsData data) 
    {
        this.data = data;
       
        isUpdating = false;
        
        lastSpan = 0;
        lastReDrawZoomLevel = 0;
        lastCenter = new GeoPoint(0, 0);
        upperLeftGeoPoint = null;
		followUpRequested = false;
		
		timer = null;
		
		numDraws = 0;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) 
    {
    	WTZMapView wtzMap = (WTZMapView)mapView;
    	
    	// Skips the shadow pass, and draws nothing while wtzMap.hasWWAToggledOn() is false.
    	if (shadow || !wtzMap.hasWWAToggledOn())
            return;
    	
        if (data == null)
            return;
        
//        Reuse the last bitmap, scaled to where its corners now fall on the map
        if (bmap != null && !followUpRequested && lastReDrawZoomLevel == mapView.getZoomLevel()
                && (lastSpan == mapView.getLatitudeSpan() || lastCenter.equals(mapView.getMapCenter())
                        || wtzMap.isBeingTouched() || timer != null))
        {
	        // A full render sets bmap and both corner points together, so the corners exist
	        // whenever this branch runs. Projecting the old corners to pixels shifts or stretches
	        // the bitmap to follow a pan.
	        Projection projection = mapView.getProjection();
	        Point upperLeftPoint = new Point();
	        Point lowerRightPoint = new Point();
	        projection.toPixels(upperLeftGeoPoint, upperLeftPoint);
	        projection.toPixels(lowerRightGeoPoint, lowerRightPoint);
	        Rect dst = new Rect(upperLeftPoint.x, upperLeftPoint.y, lowerRightPoint.x, lowerRightPoint.y);
	        canvas.drawBitmap(bmap, null, dst, null);
        }
        else
        {
        	Log.d(TAG, "Drawing new bitmap");
        	Log.d(TAG, "lastCenter = " + lastCenter.toString());
        	Log.d(TAG, "mapCenter = " + mapView.getMapCenter().toString());
        	
            Projection projection = mapView.getProjection();
            // Recorded before drawing, so the next call compares against the view this render
            // used.
            this.lastCenter = mapView.getMapCenter();
            lastReDrawZoomLevel = mapView.getZoomLevel();
            lastSpan = mapView.getLatitudeSpan();

            ArrayList<WTZWarning> warnings = data.getWarnings();
            
            int w = mapView.getWidth();
            int h = mapView.getHeight();
            
            // Creates a new bitmap the size of the map view on every full render.
            bmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);

            Canvas canvas2 = new Canvas(bmap);
            
            Paint fillPaint = new Paint();
            Paint backPaint = new Paint();

            Paint forePaint= new Paint();
            
            fillPaint.setAlpha(FILL_ALPHA);
            fillPaint.setStyle(Style.FILL);
            
            backPaint.setColor(Color.BLACK);
            backPaint.setAlpha(ALPHA_OPAQUE);
            backPaint.setStyle(Style.STROKE);
            backPaint.setStrokeWidth(DEFAULT_STROKE_WIDTH);
            backPaint.setAntiAlias(true);

            forePaint.setAlpha(ALPHA_OPAQUE);
            forePaint.setStyle(Style.STROKE);
            forePaint.setStrokeWidth(3);
            forePaint.setAntiAlias(true);

            for(WTZWarning warning : warnings) 
            {
                fillPaint.setColor(getColor(warning));
                // setColor also sets alpha from the color, so the fill's transparency has to be
                // applied again after it.
                fillPaint.setAlpha(FILL_ALPHA);
                
                forePaint.setColor(getColor(warning));
                
                Path path = getPath(warning, mapView);

                canvas2.drawPath(path, fillPaint);
                // The 4-pixel black stroke is drawn under the 3-pixel colored stroke, leaving a
                // thin black edge on each side of the colored line.
                canvas2.drawPath(path, backPaint);
                canvas2.drawPath(path, forePaint);
            }
            canvas.drawBitmap(bmap, 0, 0, null);
            
            // The geo points under the bitmap's corners let the cached branch re-place the bitmap
            // after the map moves.
            upperLeftGeoPoint = projection.fromPixels(0, 0);
            lowerRightGeoPoint = projection.fromPixels(w, h);
    		
            if (!followUpRequested) 
            {
    			// 350 ms after a fresh render, the timer forces one more fresh render; that
    			// follow-up clears the flag instead of scheduling again.
    			callForDelayedRedraw(mapView, 350);
    		}
    		else
    		{
    			followUpRequested = false;
    		}
        }
    }
    
    /**
     * Schedules a re-draw of the map view by nudging its center
     * 
     * @param mv map that will be re-drawn
     * @param delayTime how long to wait before
     * calling re-draw
     */
    private void callForDelayedRedraw(MapView mv, long delayTime)
    {
        Log.d(TAG, "Scheduling task");

        // Cancelling the previous timer keeps only the newest scheduled redraw.
        if (timer != null)
        {
        	timer.cancel();
        }
        // A daemon timer, so a pending redraw does not keep the process alive.
        timer = new Timer("drawtimer", true);

        task = new TimerTask()
        {
        	public void run()
        	{
        		/* The map is moved, and the fields that draw() reads are set, on the UI thread */
        		mv.post(new Runnable()
        		{
        			public void run()
        			{
        				final GeoPoint otherCenter = mv.getMapCenter();
        				// Moving the center north by one millionth of a degree is enough to make
        				// the map redraw and call draw() again.
        				GeoPoint nextCenter = new GeoPoint(otherCenter.getLatitudeE6() + 1,
        						otherCenter.getLongitudeE6());
        				MapController contr = mv.getController();
        				contr.setCenter(nextCenter);

        				if (timer != null)
        				{
        					timer.cancel();
        				}

        				timer = null;

        				// Clearing timer and setting this flag makes the draw triggered by the
        				// move render afresh instead of reusing the bitmap.
        				followUpRequested = true;
        				Log.d(TAG, "Task complete");
        			}
        		});
        	}
        };

        timer.schedule(task, delayTime);
    }

    public boolean isExpired()
    {
    	// With no data the overlay always counts as expired.
    	boolean result = true;
    	
    	if (data != null) 
    	{
    		final Date now = new Date();

    		// After the division below, the age is in whole seconds: 61900 ms gives 61, which is
    		// over 60 and expired, while 60900 ms gives 60, which is not.
    		long timeDifference = (now.getTime() - data.getCreateDate().getTime());

    		// Note: Convert to seconds
    		timeDifference = timeDifference / 1000;

    		if (timeDifference > SECS_TILL_EXPIRED)
    		{
    			result = true;
    		}
    		else
    		{
    			result = false;
    		}
    	}
    	
    	return result;
    }

    public boolean isUpdating()
    {
        return isUpdating;
    }

    public void setUpdating(boolean isUpdating)
    {
        this.isUpdating = isUpdating;
    }
    
    public WTZWarningsData getData()
    {
        return data;
    }

    public void setData(WTZWarningsData data)
    {
        this.data = data;
    }    
    
	private int getColor(WTZWarning warning)
	{
		// NON_SEVERE and any unrecognized type stay white.
		int color = Color.WHITE;
		if (warning.getType() == WTZWarning.TORNADO)
		{
			color = Color.RED;
		}
		else if (warning.getType() == WTZWarning.SEVERE_T_S)
		{
			color = Color.YELLOW;
		}
		else if (warning.getType() == WTZWarning.FLASH_FLOOD)
		{
			color = Color.GREEN;
		}
		return color;
	}

	private Path getPath(WTZWarning warning, MapView mapView)
	{
		Path path = new Path();
		ArrayList<WTZGeoPoint> gPoints = warning.getPoints();

		// Reads the first point without a size check; WTZWarningFactory only produces warnings
		// with at least three points. Each point is projected with the current view, which is why
		// the cached bitmap is redrawn when the zoom changes.
		Point po = mapView.getProjection().toPixels(gPoints.get(0), null);
		path.moveTo(po.x, po.y);
		for (int i = 1; i< gPoints.size(); i++)
		{

			po = mapView.getProjection().toPixels(gPoints.get(i), null);
			path.lineTo(po.x, po.y);
		}
		path.close();
		return path;
	}
}
