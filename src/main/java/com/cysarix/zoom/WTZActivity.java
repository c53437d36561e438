/*
 * Shows weather radar imagery, storm cells and warnings on a map, for the radar site nearest a
 * chosen point. Selecting a site resets the overlays and calls displayDataForSite. That method
 * looks in a time stamp cache and a radar data cache; on a miss it starts a background task whose
 * UI-thread callback calls it again, until cached data can be drawn. Two timer threads post
 * messages to updateHandler, which steps radar frames and redraws the user location marker on the
 * UI thread. Map center and zoom are saved to settings.xml on pause and read back on create and
 * resume; user options come from the default shared preferences.
 */
package com.cysarix.zoom;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The activity is also its own ad listener, so it can show a fallback ad layout only when no ad
 * arrives.
 */
public class WTZActivity extends MapActivity implements AdListener {
	
	/**
	 * Request code for the locations list. It shares the value 82 with UPDATEANIMATIONIDENTIFIER
	 * without conflict, because one is an activity request code and the other a Message.what.
	 */
	private static final int LOCATIONS_LIST_REQUEST_CODE = 82;
	/**
	 * Message.what values that the handler switches on. The two must differ so that radar frame
	 * steps and user location redraws can be told apart.
	 */
	private static final int UPDATEANIMATIONIDENTIFIER = 82;
	private static final int UPDATEUSERLOCANIMATIONIDENTIFIER = 83;
	private static final String TAG = "WTZActivity";
	private static final int DEFAULT_USER_LOC_ANIM_INTERVAL = 900; /* 900ms */
	/**
	 * Milliseconds between radar frames when animation_interval_key is unset. AnimationTimer holds
	 * the newest frame for three times this value, which is 900 ms.
	 */
	private static final int DEFAULT_ANIMATION_INTERVAL = 300; /* 300ms */
	private static final int DEFAULT_NUM_FRAMES_TO_ANIMATE = 6;
	/**
	 * Kept as a string because the opacity preference is read with getString and then parsed; a
	 * stored value that is not a whole number makes Integer.parseInt throw.
	 */
	private static final String DEFAULT_RADAR_OPACITY_STRING = "166";
	private static final int DEFAULT_ZOOM_LEVEL = 9;
	/**
	 * Caps how many time stamps processTimeStamps parses. It also bounds how many frames
	 * displayDataForSite can pre-fill, since that method indexes this array once per frame.
	 */
	private static final int MAX_NUM_TIMESTAMPS = 20;
	/**
	 * Static count of radar download task runs; it feeds only a log line.
	 */
	private static int numDRITExecutions = 0;
	private LocationManager locationManager;
	private WTZLocationListener locationListener;
	private FixedMyLocationOverlay userLocationOverlay;
	private UserLocationAnimationTimer userLocAnimationTimer;
	private Thread userLocAnimationThread;
	private AnimationTimer animationTimer;
	private Thread animationThread;
	private Handler updateHandler;
	private WTZRadarDataCache radarDataCache;
	private WTZTimeStampsCache timeStampsCache;
	private WTZMapView mapView;
	public static final int RESULT_CODE_RADAR_FOR_LOCATION = 1001;
	private GeoPoint mapCenter;
	private int zoomLevel;
	private WTZWarningsOverlay warningsOverlay;
	private WTZRadarOverlay currentRadarOverlay;
	private WTZItemizedStormCellOverlay currentItemizedStormCellOverlay;
	private ProgressDialog progressDialog;
	private Dialog stormTrackDialog;
	private String currentSiteID;
	private WTZRadarSiteArrayList sites;
	private Drawable drawableRadarSitePin;
	/**
	 * Newest time stamp at the moment the refresh button was pressed. displayDataForSite compares
	 * the rebuilt overlay against it once and then clears it.
	 */
	private WTZTimeStamp timeStampAtRefreshRequest;
	private TextView infoTextView;
	private TextView timeTextView;
	private boolean requestingRadarImage;
	private boolean requestingAnimImages;
	AdView adView;

	
	/**
	 * Builds the map, the site pins, the location overlay, the timers, the handler and the caches.
	 * Network work waits for onResume.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "onCreate()");
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        PreferenceManager.setDefaultValues(this, R.xml.user_preferences, false);
        
        mapView = (WTZMapView)findViewById(R.id.mapview);
        
        // Two stores are used: settings.xml holds saved map state (center, zoom, last user fix),
        // and the default preferences hold user options.
        SharedPreferences settings = getSharedPreferences("settings.xml", Context.MODE_PRIVATE);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                 
        int lat, lon;
        
        // Coordinates are microdegrees, as GeoPoint expects, so the default 39500000 is 39.5
        // degrees. onResume treats a stored center equal to these defaults as never saved.
        lat = settings.getInt("center_lat_key", 39500000);
    	lon = settings.getInt("center_lon_key", -98350000);
    	mapCenter = new GeoPoint(lat, lon);
    	// onCreate falls back to zoom 4, while onResume falls back to DEFAULT_ZOOM_LEVEL. The
    	// onResume value is the one shown, because onResume runs later and calls zoomTo.
    	zoomLevel = settings.getInt("zoom_level", 4);
       
    	if (mapView == null) {
    		Log.d(TAG, "Why is mapView null?!");
    	}
        
    	MapController mapController = mapView.getController();
        mapController.setCenter(mapCenter);
        mapController.setZoom(zoomLevel);
                
    	addRadarSiteOverlays(mapView); 
    	
    	Log.d(TAG, "Setting up loc svcs... START"); 
    	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	Log.d(TAG, "Setting up loc svcs... HAVE LOC MNGR: " + locationManager);
    	locationListener = new WTZLocationListener();
    	Log.d(TAG, "Setting up loc svcs... HAVE LOC LSTNR: " + locationListener);
    	userLocationOverlay = new FixedMyLocationOverlay(this, mapView);
    	List<Overlay> overlays = mapView.getOverlays();
        // The location overlay is added after the radar site overlay, so it is drawn above the
        // pins.
        overlays.add(userLocationOverlay);
        
        timeStampAtRefreshRequest = null;
        // The interval is read only once, when the timer is built here. A changed preference takes
        // effect only when the activity is created again.
        animationTimer = new AnimationTimer(preferences.getInt("animation_interval_key", DEFAULT_ANIMATION_INTERVAL));
        userLocAnimationTimer = new UserLocationAnimationTimer(DEFAULT_USER_LOC_ANIM_INTERVAL);
        // Runs on the UI thread and receives the timer threads' messages, so overlay updates and
        // invalidate() never run off the main thread.
        updateHandler = new Handler() {
        	private boolean displayingDefaultUserLocationDrawable;
			
        	@Override
        	public void handleMessage(Message msg) {
        		// Radar frame messages are dropped while no radar overlay exists. User location
        		// messages pass whether or not radar is shown.
        		if (currentRadarOverlay != null || msg.what == UPDATEUSERLOCANIMATIONIDENTIFIER) {
        			switch(msg.what) {
        				case UPDATEANIMATIONIDENTIFIER:
        					// Frames advance only while animation is on; a message still queued
        					// after the animation is switched off lands here and is ignored.
        					if (mapView.isAnimatingRadar()) {
        						currentRadarOverlay.update();
        						/* Make time TextView current TimeStamp */
        						updateTimeTextView();
        						Log.d(TAG, "handleMessage(): Calling invalidate()");
        						mapView.invalidate();
        					}
        					break;
        				case UPDATEUSERLOCANIMATIONIDENTIFIER:
        					if (userLocationOverlay.isMyLocationEnabled()) {
        						userLocationOverlay.updateDrawable();
        						mapView.invalidate();
        					}
        					break;
        				default:
        					Log.wtf(TAG, "Handler received unknown message");
        					break;
        			}
        			super.handleMessage(msg);
        		}
           	}
        };
        
        // The listener moves to the UI thread with runOnUiThread before it reads the warnings and
        // starts an activity.
        mapView.setOnLongpressListener(new WTZMapView.OnLongpressListener()
        {
        	public void onLongpress(final MapView view, final GeoPoint location)
        	{
        		/* Opens the warnings under the pressed point, or the forecast if there are none */
        		runOnUiThread(new Runnable() {
        		    public void run() {
          			   Log.d(TAG, "Long press detected at " + location);
          			   ArrayList<WTZWarning> localWarnings = new ArrayList<WTZWarning>();
          			   if (warningsOverlay != null && warningsOverlay.getData() != null) {
          				   if (warningsOverlay.getData().getWarnings() != null && warningsOverlay.getData().getWarnings().size() >= 1) {
          					   ArrayList<WTZWarning> warnings = warningsOverlay.getData().getWarnings();
          					   for (WTZWarning warning : warnings) {
             						if (warning.contains(location)) {
             							localWarnings.add(warning);
             						}
           					   }
          				   }
          			   }
          			   Intent intent; 
           			   // Warnings whose area contains the pressed point are passed as NUM_WARNINGS
           			   // plus the extras ID0, ID1 and so on. With no match, the forecast screen
           			   // opens instead.
           			   if (localWarnings.size() > 0) {       			   
           				   intent = new Intent(WTZActivity.this, WTZWarningsDetailActivity.class);
          				   intent.putExtra("NUM_WARNINGS", localWarnings.size());
           				   for (int i = 0; i < localWarnings.size(); i++) {
           					   intent.putExtra("ID" + i, localWarnings.get(i).getId());
           				   }      				   
          			   }
          			   else {
          				   intent = new Intent(WTZActivity.this, WTZForecastActivity.class);
          			   }
     				   // Both target screens get degrees as doubles: a latitude of 39500000
     				   // microdegrees becomes 39.5.
     				   intent.putExtra("LAT", location.getLatitudeE6()/1E6);
     				   intent.putExtra("LON", location.getLongitudeE6()/1E6);
      				   startActivity(intent);
        		    }
        		});
  			   
        	}
        });
        
        // The caches are created before onResume first calls getRadarDataForSite, which reads
        // them.
        timeStampsCache = new WTZTimeStampsCache();
        radarDataCache = new WTZRadarDataCache();
        
        // Create the adView
	    adView = new AdView(this, AdSize.BANNER, "ADMOB_PUBLISHER_ID");
	    // Ad results come back to this activity, which toggles the fallback layout in onReceiveAd
	    // and onFailedToReceiveAd.
	    adView.setAdListener(this);

	    // Get a reference to the LinearLayout of the Activity
	    LinearLayout layout = (LinearLayout)findViewById(R.id.mainLayout);

	    // Add the adView to it
	    layout.addView(adView);

	    // Initiate a generic request to load it with an ad
	    AdRequest adRequest = new AdRequest();
	    adView.loadAd(adRequest);
	    
	    infoTextView = (TextView)findViewById(R.id.textViewIDInfo);
	    timeTextView = (TextView)findViewById(R.id.textViewIDTimeStamp);
        infoTextView.setText("Select a radar site");     
    }
    
    @Override
    public void onStart() {
    	Log.d(TAG, "onStart()");
    	/* Dismiss a progress dialog that was left showing */
    	if (progressDialog != null && progressDialog.isShowing()) {
			dismissProgressDialog();
			Log.d(TAG, "PD:: Dismissing progressDialog: 320");
		}
    	super.onStart();
    }
    
    @Override
    public void onResume() {
    	// Dialogs left over from before the pause are closed, so none stays over the refreshed
    	// map.
    	if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (stormTrackDialog != null) {
			stormTrackDialog.dismiss();
		}

		Log.d(TAG, "onResume()");
		SharedPreferences settings = getSharedPreferences("settings.xml", Context.MODE_PRIVATE);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	// Any map type other than STANDARD, including a missing setting, shows satellite imagery.
    	if (preferences.getString("map_type_pref_key", "SATELLITE").equals("STANDARD")) {
    		mapView.setSatellite(false);
    	}
    	else {
    		mapView.setSatellite(true);
    	}
    	
    	mapView.setBuiltInZoomControls(preferences.getBoolean("want_zoom_controls_key", true));
    	if (currentRadarOverlay != null) {
    		// An existing radar overlay gets the current opacity at once; new overlays get it in
    		// addRadarOverlay.
    		int alpha = Integer.parseInt(preferences.getString("radar_opacity_pref_key", DEFAULT_RADAR_OPACITY_STRING));
    		currentRadarOverlay.setAlpha(alpha);
    	}
    	

		/* location subscription */
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
		Log.d(TAG, "Setting up loc svcs... HAVE REQUESTED UPDATES");
		userLocationOverlay.enableMyLocation();
		// A new thread is made on every resume, because onPause interrupts the previous one and a
		// Thread cannot be started twice. The Runnable is reused.
		userLocAnimationThread = new Thread(userLocAnimationTimer);
		userLocAnimationThread.start();
		// Animation restarts only if it was on. onPause stops the thread but leaves the map view's
		// animating flag as it was.
		if (mapView.isAnimatingRadar()) {
			animationThread = new Thread(animationTimer);
			animationThread.start();
		}


		GeoPoint userLoc = userLocationOverlay.getMyLocation();
		Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		int lat, lon;
		GeoPoint gpoint;
		lat = settings.getInt("center_lat_key", 39500000);
    	lon = settings.getInt("center_lon_key", -98350000);
		zoomLevel = settings.getInt("zoom_level", DEFAULT_ZOOM_LEVEL);
		// A stored center equal to the defaults means no saved center exists. In that case the
		// overlay's fix is tried first, then the last GPS fix, then the default point. A fix that
		// is found is also saved as last_known_user_lat and last_known_user_lon.
		if (lat == 39500000 && lon == -98350000) { 
			Log.d(TAG, "1");
			SharedPreferences.Editor edit;
 			/* Go to the user's location */
			if (userLoc != null) {
				Log.d(TAG, ".1");
				lat = userLoc.getLatitudeE6();
 				lon = userLoc.getLongitudeE6();
     			edit = settings.edit(); 
     			edit.putInt("last_known_user_lat", lat);
     			edit.putInt("last_known_user_lon", lon);
     			edit.commit();
     			gpoint = userLoc;
			} else if (lastKnownLocation != null) {
				Log.d(TAG, ".2");
				// Degrees multiplied by 1E6 and cast to int are truncated to microdegrees, so 39.5
				// becomes 39500000.
				lat = (int) (lastKnownLocation.getLatitude() * 1E6);
				lon = (int) (lastKnownLocation.getLongitude() * 1E6);
     			edit = settings.edit(); 
     			edit.putInt("last_known_user_lat", lat);
     			edit.putInt("last_known_user_lon", lon);
     			edit.commit();
     			gpoint = new GeoPoint(lat, lon);
			}
			else {
				Log.d(TAG, ".3");
				gpoint = new GeoPoint(lat, lon);
			}
		}
		else {
			Log.d(TAG, "2");
			gpoint = new GeoPoint(lat, lon);
			
		}
		
		// Radar loads for the site nearest the chosen point, and the map then zooms there at the
		// stored zoom level.
		getRadarDataForSite(nearestSite(gpoint));
		/* Restore the saved zoom level */
		zoomTo(gpoint, zoomLevel);
		// An overlay is added only when none exists, so repeated resumes keep a single one. Its
		// data comes later from updateWarnings, once radar data is drawn.
		addWarningsOverlay();
		super.onResume();
    }
    
    @Override
    public void onPause() {
    	Log.d(TAG, "onPause()");
    	// Location updates stop while the activity is paused. The center and zoom are saved, so
    	// onResume can restore them.
    	userLocationOverlay.disableMyLocation();
		locationManager.removeUpdates(locationListener);
    	if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (stormTrackDialog != null) {
			stormTrackDialog.dismiss();
		}
		saveMapSnapShot();
		// The field is cleared before the interrupt. The timer loop ends when it sees the
		// interrupt flag.
		Thread moribund = userLocAnimationThread;
		userLocAnimationThread = null;
		moribund.interrupt();
		if (animationThread != null) {
			stopAnimation();
		}
		super.onPause();
    }
    
    @Override
    public void onStop() {
    	Log.d(TAG, "onStop()");
    	super.onStop();
    }
    
    @Override
    public void onRestart() {
    	Log.d(TAG,"onRestart()");
    	super.onRestart();
    }
    
    @Override
    public void onDestroy() {
    	Log.d(TAG, "onDestroy() \"Good bye.\"");
    	super.onDestroy();
    }
    
    /* Stores the map center chosen in the locations list */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// The switch tests the result code, not the request code. The point is only stored here;
    	// onResume, which runs after this callback, reads it and loads the nearest site.
    	switch (resultCode) {
		case RESULT_CODE_RADAR_FOR_LOCATION:
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// getInt gives 0 for a missing key, so a result without LAT or LON stores 0 for
				// that coordinate.
				int lat = extras.getInt("LAT");
				int lon = extras.getInt("LON");
				getIntent().removeExtra("LAT");
				getIntent().removeExtra("LON");
				SharedPreferences settings = getSharedPreferences("settings.xml", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit;
 				edit = settings.edit(); 
 				edit.putInt("center_lat_key", lat);
 				edit.putInt("center_lon_key", lon);
 				edit.commit();
				Log.d(TAG, "Received LAT/LON extras from Intent: " + lat + ", " + lon);				
			}
			break;

		default:
			break;
		}
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onReceiveAd(Ad ad) {
    	Log.d(TAG, "onReceiveAd");
    	// The fallback layout is hidden when an ad arrives and shown again when loading fails.
    	findViewById(R.id.wxTAPAdLayout).setVisibility(View.GONE);
    }
    
    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
    	Log.d(TAG, "onFailedToReceiveAd");
    	findViewById(R.id.wxTAPAdLayout).setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onPresentScreen(Ad ad) {
    	// Not implemented
    }
    @Override
    public void onDismissScreen(Ad ad) {
    	// Not implemented
    }
    
    @Override
    public void onLeaveApplication(Ad ad) {
    	// Not implemented
    }
    
    
	/**
	 * MapActivity requires this; no route is ever drawn.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/* Scales the radar site pin to the zoom level */
	public void onZoomLevelChange() {
		// Zoom levels 8 to 20 keep the pin at full size. Levels 7, 6 and 5 shrink it to .75, .5
		// and .25, and levels 1 to 4 to .125. Any other level is logged and keeps scale 1.
		zoomLevel = mapView.getZoomLevel();
		Log.d(TAG, "onZoomLevelChange() zoom level = " + zoomLevel);
		double scale = 1;
		switch(mapView.getZoomLevel()) {
			case 20:
			case 19:
			case 18:
			case 17:
			case 16:
			case 15:
			case 14: scale = 1;
				break;
			case 13:
			case 12:
			case 11:
			case 10:
			case 9:
			case 8: scale = 1;
				break;
			case 7: scale = .75;
				break;
			case 6: scale = .5;
				break;
			case 5: scale = .25;
				break;
			case 4:
			case 3:
			case 2:
			case 1: scale = .125;
				break;
			default:
				Log.wtf(TAG, "Unexpected zoom level");
				break;
		}
		// The bounds are centered on the item point. For example, a 32 by 32 pin at zoom 6 gets
		// scale .5 and bounds from (-8,-8) to (8,8).
		int w = drawableRadarSitePin.getIntrinsicWidth();
		int h = drawableRadarSitePin.getIntrinsicHeight();
		drawableRadarSitePin.setBounds(
				(int) (w*-.5 * scale),
				(int) (h*-.5 * scale),
				(int) (w*.5 * scale),
				(int) (h*.5 * scale));
		
	}
	
	public WTZMapView getMapView() {
		return mapView;
	}
	
	public String getCurrentSiteID() {
		return currentSiteID;
	}

	public void setCurrentSiteID(String currentSiteID) {
		this.currentSiteID = currentSiteID;
	}
	
	public boolean isRequestingRadarImage() {
		return requestingRadarImage;
	}
	public void setRequestingRadarImage(boolean requestedRadarImage) {
		this.requestingRadarImage = requestedRadarImage;
	}
		
	public boolean isRequestingAnimImages() {
		return requestingAnimImages;
	}
	
	public void setRequestingAnimImages(boolean requestedAnimImages) {
		this.requestingAnimImages = requestedAnimImages;
	}
	
	/**
	 * The text is cleared and the previous site's radar and storm cell overlays are removed before
	 * displayDataForSite runs, so old frames never show under the new site's label.
	 */
	private void getRadarDataForSite(String siteID) {
		setCurrentSiteID(siteID);	
		updateInfoTextViewForCurrentSite(siteID, false);
		updateTimeTextView("");
		setRequestingRadarImage(true);
		removeWTZRadarOverlay();
		removeItemizedStormCellOverlay();
		displayDataForSite(siteID);	
	}
	
	private void displayDataForSite(String siteID) {
		
		if (siteID == currentSiteID) {
			WTZTimeStamp[] timeStamps = timeStampsCache.get(siteID);
			// With no cached time stamps, a download starts. Its result reaches processTimeStamps,
			// which caches the stamps and calls this method again.
			if (timeStamps == null) {
					Log.d(TAG, "displayDataForSite(" + siteID + ") Cache does not have current time stamps. Creating download task.");
					WTZDownloadTimeStampsTask timeStampsDownloadTask = new WTZDownloadTimeStampsTask();
					timeStampsDownloadTask.execute(siteID);
			}
			else {
				Log.d(TAG, "displayDataForSite(" + siteID + ") retrieved time stamps from cache.");
				WTZRadarData data = radarDataCache.get(siteID);
				if (data == null) {
					Log.d(TAG, "displayDataForSite(" + siteID + ") Cache does not have current data. Creating download tasks.");
					// The whole radar cache is cleared before new data is built for this site,
					// dropping any other site's frames.
					radarDataCache.clear();
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
					int numImages;
					// The loop below reads timeStamps[i] for each frame, so numImages must not
					// exceed MAX_NUM_TIMESTAMPS. Past the number of stamps parsed, the slots are
					// null.
					numImages = Integer.parseInt(preferences.getString("animation_frames_pref_key", Integer.toString(DEFAULT_NUM_FRAMES_TO_ANIMATE)));
					data = new WTZRadarData(sites.getSiteByID(siteID));
					Log.d(TAG, "Ready to add " + numImages + " null images/tracks");
					for (int i = 0; i < numImages; i++) {
						Log.d(TAG, "Adding images: "+(i+1));
						/* Null images are placeholders for the download task to fill */
						data.addImage(null, timeStamps[i]);
					}
					// The dialog stays up until the download task's onProgressUpdate dismisses it.
					showProgressDialog("Retrieving radar data...");
					WTZDownloadRadarDataTask radarDataDownloadTask = new WTZDownloadRadarDataTask();
					radarDataDownloadTask.execute(data);
					return;
				}
				else {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    				int numFramesToAnimate = Integer.parseInt(preferences.getString("animation_frames_pref_key", Integer.toString(DEFAULT_NUM_FRAMES_TO_ANIMATE)));
    				data.trim(numFramesToAnimate);

    				WTZTimeStamp newestImageTS = data.getMostRecentTimeStamp();
					// Newer stamps are counted, and that many placeholders are queued, starting
					// from the newest. Example: the cache's newest frame is T and the server list
					// begins T+10, T+5, T. Then timeStamps[0] is newer (count 1) and timeStamps[1]
					// is newer (count 2), so placeholders are added for those two.
					if (timeStamps[0].isMoreRecentThan(newestImageTS)) {
						int numImagesToAdd = 1;
						for(int i = 1; i < timeStamps.length; i++) {
							if (timeStamps[i] != null) {
								if (timeStamps[i].isMoreRecentThan(newestImageTS)) {
									numImagesToAdd++;
								}
							}
						}
						Log.d(TAG, "Adding " + numImagesToAdd + " null image(s) to be downloaded");
						for (int i = 0; i < numImagesToAdd; i++) {
							data.addImage(null, timeStamps[i]);
						}
						// The download task fetches only frames whose image is still null, so
						// frames already cached are not fetched again.
						data.trim(numFramesToAnimate);
						WTZDownloadRadarDataTask driTask = new WTZDownloadRadarDataTask();
						driTask.execute(data);
						showProgressDialog("Retrieving radar data...");
   						return;
					}
					else if (mapView.isAnimatingRadar() && data.size() < numFramesToAnimate) {
						/* Hold places for the frames that a larger number of frames to animate adds */
						for (int i = data.getTimeStamps().size(); i < numFramesToAnimate; i++) {
							data.addImage(null, timeStamps[i]);
						}
        		        // Unlike the two branches above, this one does not return. The cached
        		        // frames are drawn at once while the added frames download.
        		        WTZDownloadRadarDataTask driTask = new WTZDownloadRadarDataTask();
        		        driTask.execute(data);
        		        showProgressDialog("Retrieving radar data...");
        		    }
				}
				Log.d(TAG, "displayDataForSite(" + siteID + ") retrieved images from cache.");
				// With data in hand, the overlay is rebuilt from it and placed below the warnings.
				// Warnings are fetched again if they are missing or expired.
				removeWTZRadarOverlay();
				updateWarnings();
				WTZRadarOverlay radarOverlay = new WTZRadarOverlay(data);
				addRadarOverlay(radarOverlay);
				
				// The toast shows when the refresh brought nothing newer than the stamp noted by
				// refreshButtonAction. The field is then cleared, so the notice appears once per
				// press.
				if (timeStampAtRefreshRequest != null) {
					if(!radarOverlay.getCurrentTimeStamp().isMoreRecentThan(timeStampAtRefreshRequest)) {
						Toast toast = Toast.makeText(this, "Data is current", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					timeStampAtRefreshRequest = null;
				}
				
				// Storm cell markers show only on a still map; animateButtonAction removes them
				// when animation starts.
				if (!mapView.isAnimatingRadar()) {
					addItemizedStormCellOverlay(mapView);
				}
				updateTimeTextView();
								
				updateLegend(data.isClearAirMode());
				Log.d(TAG, "displayDataForSite(): Calling invalidate()");
				mapView.invalidate();
			}
		}
	}
	
	/**
	 * With addToDefault, the text follows the site ID and a bar, as in "currentSiteID | text".
	 * Otherwise it replaces the label.
	 */
	private void updateInfoTextViewForCurrentSite(String text, boolean addToDefault) {
		if (addToDefault) {
			infoTextView.setText(currentSiteID + " | " + text);
		}
		else {
			infoTextView.setText(text);
		}	
	}
    
	private void updateTimeTextView() {
    	
    	if (currentRadarOverlay != null) {
    		int count = 0;
    		// The loop spins until the overlay reports that it has finished updating, so the time
    		// read below belongs to the frame about to be drawn. The count feeds only the log.
    		while (currentRadarOverlay.isUpdating()) {
    			count++;
    		}
    		if (count > 0)
    			Log.d(TAG, "Counted to "+ count +" while overlay updated");
    		WTZTimeStamp timeStamp = currentRadarOverlay.getCurrentTimeStamp();
    		GregorianCalendar cal = timeStamp.asGregorianCalendar();
			Date time = cal.getTime();
			// The platform time format follows the device's 12 or 24 hour setting.
			DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
			String timeString = dateFormat.format(time);
			timeTextView.setText(timeString);
		}	
    }
    
    private void updateTimeTextView(String text) {
    	timeTextView.setText(text);
    }
    
    private void updateLegend(boolean isClearAirMode) {
		
		View view = findViewById(R.id.color_scale); 
		if (isClearAirMode) {
			view.setBackgroundDrawable(getResources().getDrawable(R.drawable.legend_clear));
		}
		else {
			view.setBackgroundDrawable(getResources().getDrawable(R.drawable.legend_dbz));
		}
	}
    
    private void addRadarSiteOverlays(MapView mapView)
    {
    	List<Overlay> mapOverlays = mapView.getOverlays();
        // sites is filled here and is later used by nearestSite and displayDataForSite, so this
        // must run in onCreate before any site lookup.
        drawableRadarSitePin = this.getResources().getDrawable(R.drawable.pin);
        WTZItemizedRadarSiteOverlay itemizedOverlay = new WTZItemizedRadarSiteOverlay(drawableRadarSitePin, this);
        
        sites = new WTZRadarSiteArrayList(this);
    	for(WTZRadarSite site : sites)
        {
    		OverlayItem overlayitem = new OverlayItem(site.getGeoPoint(), site.getSiteID(), null);
    		itemizedOverlay.addOverlay(overlayitem);
        }

    	/* Add all of the WTZRadarSiteItems to the overlay */
    	mapOverlays.add(itemizedOverlay);
    }
	
    private void addItemizedStormCellOverlay(MapView mapView) {
    	// Any earlier storm cell overlay is removed first, so at most one is on the map.
    	removeItemizedStormCellOverlay();
    	List<Overlay> mapOverlays = mapView.getOverlays();
		WTZRadarData data = null;
		WTZStormTrackList tracks = null;
		if (currentRadarOverlay != null) {
			data = currentRadarOverlay.getSiteData();
		}
		if (data != null) {
			// Only the tracks for the newest frame are shown.
			tracks = data.getStormTrackList(data.getMostRecentTimeStamp());
		}
		if (tracks != null) {
			Log.d(TAG, "Have current stormTrackList");
			Drawable marker = this.getResources().getDrawable(R.drawable.pin15);
			WTZItemizedStormCellOverlay overlay = new WTZItemizedStormCellOverlay(marker, this);
			Drawable trackMarker;
			WTZStormTrackOverlayItem item;
			for (WTZStormTrack track : tracks) {
				item = new WTZStormTrackOverlayItem(track);
				if (track.isTornadic()) {
					trackMarker = this.getResources().getDrawable(R.drawable.pin);	
				}
				else if(track.isMesocyclonic()) {
					trackMarker = this.getResources().getDrawable(R.drawable.pin);	
				}
				else if(track.isProbabilityOfHail()) {
					trackMarker = this.getResources().getDrawable(R.drawable.pin);	
				}
				else {
					trackMarker = this.getResources().getDrawable(R.drawable.pin);
				}
				item.setMarker(trackMarker);
				overlay.addOverlay(item);
			}	
			// An empty track list adds no overlay; currentItemizedStormCellOverlay then keeps the
			// null set by the removal above.
			if (overlay.size() > 0) {
				currentItemizedStormCellOverlay = overlay;
				mapOverlays.add(overlay);
			}
		}
		else {
			currentItemizedStormCellOverlay = null;
		}		
	}
    
    private void addRadarOverlay(WTZRadarOverlay radarOverlay) {
    	List<Overlay> mapOverlays = mapView.getOverlays();
    	currentRadarOverlay = radarOverlay;
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		int alpha = Integer.parseInt(preferences.getString("radar_opacity_pref_key", DEFAULT_RADAR_OPACITY_STRING));
		currentRadarOverlay.setAlpha(alpha);
		updateInfoTextViewForCurrentSite(radarOverlay.getMode() + " mode", true);
		// Overlays are drawn in list order, so inserting the radar at the warnings' index places
		// the radar under the warnings. If the warnings overlay is first (index 0) or absent (-1),
		// the radar is appended on top.
		int index = mapOverlays.indexOf(warningsOverlay); 
		if (index > 0) {
			mapOverlays.add(index, currentRadarOverlay);
		}
		else {
			mapOverlays.add(currentRadarOverlay);
		}
	}
    
    private void addWarningsOverlay() {
    	// The overlay is created with null data, and the warnings task fills it later; until then
    	// the long press handler finds getData() null and opens the forecast.
    	if (warningsOverlay == null) {
    		warningsOverlay = new WTZWarningsOverlay(null);
	    	List<Overlay> overlays = mapView.getOverlays();
	        overlays.add(warningsOverlay);
	        Log.d(TAG, "addWarningsOverlay(): Calling invalidate()");
	    	mapView.invalidate();
    	}
    }
    
    private void removeWTZRadarOverlay() {
    	List<Overlay> mapOverlays = mapView.getOverlays();
		mapOverlays.remove(currentRadarOverlay);
		// Clearing the field makes the handler and updateTimeTextView ignore radar until
		// addRadarOverlay sets a new one.
		currentRadarOverlay = null;
		
	}
    
    private void removeWarningsOverlay() {
    	if (warningsOverlay != null) {
			List<Overlay> mapOverlays = mapView.getOverlays();
			mapOverlays.remove(warningsOverlay);
			warningsOverlay = null;
		}
	}
    
    private void removeItemizedStormCellOverlay() {	
    	List<Overlay> mapOverlays = mapView.getOverlays();
		mapOverlays.remove(currentItemizedStormCellOverlay);
		currentItemizedStormCellOverlay = null;
	}
	
	private void processTimeStamps(String timeStampsString, String siteID) {
		Log.d(TAG, "processTimeStamps(...)");
		// A response for a site that is no longer selected is dropped.
		if(siteID.equals(currentSiteID)) {
			WTZTimeStamp[] timeStamps = new WTZTimeStamp[MAX_NUM_TIMESTAMPS];
			int index = 0;
			// Anything shorter than one 13-character stamp counts as no data. The message then
			// depends on whether a wifi or mobile network is available at all.
			if (timeStampsString==null || timeStampsString.length() < 13) {
				int toastDuration;
				String message;
				if(!isAnInternetConnection()) {
					toastDuration = Toast.LENGTH_LONG;
					message = "Network unavailable. Please verify that you have a good wifi or mobile connection, and try again";
					updateInfoTextViewForCurrentSite("Network unavailable", false);
				}
				else {
					toastDuration = Toast.LENGTH_SHORT;
					message = "No data available - select an alternate radar site";
					updateInfoTextViewForCurrentSite(message, true);	
				}	
				Toast toast = Toast.makeText(this, message, toastDuration);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
			/* Each time stamp is 13 characters followed by a separator */
			while (index < MAX_NUM_TIMESTAMPS && timeStampsString.length() > 12) {
				String stss = timeStampsString.substring(0, 13);
				timeStamps[index++] = new WTZTimeStamp(stss);
				timeStampsString = timeStampsString.substring(14);
			}		
			// Unused slots stay null; displayDataForSite skips null entries when it counts newer
			// stamps.
			timeStampsCache.add(timeStamps, siteID);
			Log.d(TAG, "Added to cache:\n" + timeStamps);
			displayDataForSite(siteID);
		}
	}
	
	private String retrieveTextViaConnection(HttpURLConnection c) {
		// Returns null only for a null connection. Otherwise each line gets a trailing newline,
		// which gives processTimeStamps its separator after every stamp.
		if (c ==null) {
			return null;
		}
		else {
			String s = "";
			String line;
			BufferedReader in;
			try {
				in = new BufferedReader(new InputStreamReader(c.getInputStream()));
				while ((line = in.readLine()) != null) {
					s += line + "\n";
				}
				return s;
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				/* A partial answer is no answer */
				s = "";
			} finally {
				// The connection is closed on success and on failure alike. After an IOException,
				// the text read so far is dropped and an empty string returned.
				c.disconnect();
			}
			return s;	 
		}
	}
    
    private void showProgressDialog(String message) {
		// No dialog is shown once the activity is finishing.
		if (isFinishing()) {
			return;
		}
    	// At most one progress dialog shows at a time. A request made while one is visible is
    	// ignored, so several downloads share it.
    	if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, "", message, true);
			// Back cannot close it; only dismissProgressDialog or the lifecycle methods remove it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
	
	private void dismissProgressDialog () {
		if (progressDialog != null && progressDialog.isShowing()) {
			// Any exception from dismiss is logged and swallowed, so a dialog whose window is gone
			// does not end the callback.
			try {
				progressDialog.dismiss();	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void showStormTrackDialog (WTZStormTrack track) {
		if (isFinishing()) {
			return;
		}
		// custom dialog
		stormTrackDialog = new Dialog(this);
		stormTrackDialog.setContentView(R.layout.storm_track_dialog);
		stormTrackDialog.setCancelable(true);
		stormTrackDialog.setTitle("Storm Cell: " + track.getID());
		Button button = (Button) stormTrackDialog.findViewById(R.id.stormTrackInfoOKButton);
		button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					stormTrackDialog.dismiss();
				}
		});
		
		TextView cellSpeedText = (TextView) stormTrackDialog.findViewById(R.id.cellSpeedValueTextView);
		// Speed is rounded to the nearest whole mph by adding .5 before truncating: 12.5 becomes
		// 13, 12.4 stays 12.
		int mph = (int)(track.getMPH() + .5);
		cellSpeedText.setText(mph + " mph");
		TextView tvsText = (TextView) stormTrackDialog.findViewById(R.id.tvsValueTextView);
		tvsText.setText(""+track.getTVS());
		TextView mesoText = (TextView) stormTrackDialog.findViewById(R.id.mesoValueTextView);
		mesoText.setText(""+track.getMeso());
		TextView hailProbText = (TextView) stormTrackDialog.findViewById(R.id.hailProbValueTextView);
		hailProbText.setText(track.getHailProbability() + " %");
		TextView severeHailText = (TextView) stormTrackDialog.findViewById(R.id.severeHailValueTextView);
		severeHailText.setText(track.getSevereHailProbablity() + " %");
		TextView maxHailSizeText = (TextView) stormTrackDialog.findViewById(R.id.maxHailSizeValueTextView);
		maxHailSizeText.setText(track.getMaxHailSizeInInches()+" inches");
		TextView vilText = (TextView) stormTrackDialog.findViewById(R.id.vilValueTextView);
		vilText.setText(track.getVIL() + " kg/m^2");
		TextView reflectivityText = (TextView) stormTrackDialog.findViewById(R.id.reflectivityValueTextView);
		reflectivityText.setText(track.getReflectivityInDBZ() + " dBZ");
		TextView maxHeightText = (TextView) stormTrackDialog.findViewById(R.id.maxHeightValueTextView);
		maxHeightText.setText(track.getMaxHeightInFeet() + " feet");
		TextView echoTopsText = (TextView) stormTrackDialog.findViewById(R.id.echoTopsValueTextView);
		echoTopsText.setText(track.getEchoTopsInFeet() + " feet");
		
		stormTrackDialog.show();
	}

	private void stopAnimation() {
		// Callers check that animationThread is non-null first. Clearing the field lets
		// animateButtonAction and onPause tell that no animation thread is running.
		Thread moribund = animationThread;
		animationThread = null;
		moribund.interrupt();
	}
	
	private String nearestSite(GeoPoint target) {
		Location loc = new Location("");
		loc.setLatitude(target.getLatitudeE6()/1E6);
		loc.setLongitude(target.getLongitudeE6()/1E6);
		// The first site is the starting guess, so sites must not be empty. The strict comparison
		// keeps the earlier site when two are equally near.
		String nearestSite = sites.get(0).getSiteID();
		float shortestDist = sites.get(0).distanceTo(loc);
		for(WTZRadarSite site : sites)
		{
			if(site.distanceTo(loc) < shortestDist) {
				shortestDist = site.distanceTo(loc);
				nearestSite = site.getSiteID();
			}
		}
		Log.d(TAG, "Nearest site to " + loc + ": " + nearestSite);
		return nearestSite;
	}
		
	private void refresh() {
		getRadarDataForSite(currentSiteID);
	}
	
	private void updateWarnings() {
		Log.d(TAG, "updateWarnings()");
		// A missing or expired warnings overlay is replaced by an empty one and filled by a
		// background download.
		if (warningsOverlay == null || warningsOverlay.isExpired()) {
			removeWarningsOverlay();
			addWarningsOverlay();
			WTZDownloadWarningsTask dwTask = new WTZDownloadWarningsTask();
			dwTask.execute(warningsOverlay);
		}
	}
	
	private boolean isAnInternetConnection() {
		try {  // Catch a NullPointerException if it happens to arise here.
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// This tests only whether a network is available, not whether it is connected. A null
			// NetworkInfo throws, is caught below, and gives false.
			if (wifi.isAvailable() || mobile.isAvailable()) {
				Log.d(TAG, "Network available");
				return true;
			}	
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	private void saveMapSnapShot() {
		SharedPreferences settings = getSharedPreferences("settings.xml", Context.MODE_PRIVATE);
    	SharedPreferences.Editor edit = settings.edit();
    	// The saved center and zoom are read back in onCreate and onResume.
    	mapCenter = mapView.getMapCenter();
		edit.putInt("center_lat_key", mapCenter.getLatitudeE6());
		edit.putInt("center_lon_key", mapCenter.getLongitudeE6());
		zoomLevel = mapView.getZoomLevel();
		Log.d(TAG, "zoom level: " + zoomLevel);
		edit.putInt("zoom_level", zoomLevel);
		edit.commit();
	}
	
	protected void onSiteOverlayTap(String siteID, GeoPoint siteLocation) {
		// A running animation is first toggled off through the button logic, which stops the timer
		// thread and resets the button, before the map moves to the tapped site.
		if (mapView.isAnimatingRadar()) {
			animateButtonAction(null);
		}
		zoomTo(siteLocation, zoomLevel);
		getRadarDataForSite(siteID);
	}
	
	protected void onStormTrackOverlayTap(WTZStormTrackOverlayItem item) {
		if (mapView.isAnimatingRadar()) {
			return;
		}
		// Taps on storm cells open details only when animation is off and the storm layer is
		// switched on.
		if (mapView.hasStormToggledOn()) {
			showStormTrackDialog(item.getTrack());
		}
	}
	
	public void toggleRadar(View view) {
		Log.d(TAG, "toogleRadar()");
		// The flag is flipped first and then read back, so the button image always matches the new
		// state.
		mapView.setHasRadarToggledOn(!mapView.hasRadarToggledOn());
		ImageButton b = (ImageButton) view;
		if (mapView.hasRadarToggledOn()) {
			b.setBackgroundDrawable(getResources().getDrawable(R.drawable.radar_active));
		}
		else {
			b.setBackgroundDrawable(getResources().getDrawable(R.drawable.radar));
		}
		Log.d(TAG, "toggleRadar(): Calling invalidate()");
		mapView.invalidate();
	}
	
	public void toggleStormtracks(View view) {
		Log.d(TAG, "toggleStormtracks()");
		mapView.setHasStormToggledOn(!mapView.hasStormToggledOn());
		ImageButton b = (ImageButton) view;
		if (mapView.hasStormToggledOn()) {
			b.setBackgroundDrawable(getResources().getDrawable(R.drawable.stormtracks_active));
		}
		else {
			b.setBackgroundDrawable(getResources().getDrawable(R.drawable.stormtracks));
		}
		Log.d(TAG, "toggleStormtracks(): Calling invalidate()");
		mapView.invalidate();
	}
	
	public void toggleWarnings(View view) {
		Log.d(TAG, "toggleWarnings()");
		mapView.setHasWWAToggledOn(!mapView.hasWWAToggledOn());
		ImageButton b = (ImageButton) view;
		if (mapView.hasWWAToggledOn()) {
			b.setBackgroundDrawable(getResources().getDrawable(R.drawable.warnings_active));
		}
		else {
			b.setBackgroundDrawable(getResources().getDrawable(R.drawable.warnings));
		}
		Log.d(TAG, "toggleWarnings(): Calling invalidate()");
		mapView.invalidate();
	}
	
	public void toggleLocalReports(View view) {
		Log.d(TAG, "toggleLocalReports()");
	}
	
	public void preferencesButtonAction(View view) {
		Log.d(TAG, "preferencesButtonAction()");
		Intent i = new Intent(WTZActivity.this, WTZUserPreferencesActivity.class);
		startActivity(i);	
	}
	
	public void findMeButtonAction(View view) {
		Log.d(TAG, "findMeButtonAction()");
		// The button toggles. If the marker is enabled, known and on screen, it is hidden. If it
		// is known but off screen, the map pans to it and loads the nearest site. If it is
		// disabled, it is enabled and the map pans to it.
		GeoPoint userLoc = userLocationOverlay.getMyLocation();
		if (userLocationOverlay.isMyLocationEnabled() && userLoc != null) {
			Point p = mapView.getProjection().toPixels(userLoc, null);
			// Edges count as visible. For a 480 by 800 view, a fix at pixel (500, 300) is off
			// screen, so the map pans to it.
			if (p.x >= 0 && p.x <= mapView.getWidth() && p.y >= 0 && p.y <= mapView.getHeight()) {
				userLocationOverlay.disableMyLocation();
				mapView.invalidate();
			}
			else {
				userLoc = userLocationOverlay.getMyLocation();
				if (userLoc != null) {
					zoomTo(userLoc, zoomLevel);
					getRadarDataForSite(nearestSite(userLoc));
				}
				else {
					Log.d(TAG, "Handle: getMyLocation() returned null");
					infoTextView.setText("No location data available");
				}	
			}
		}
		else {
			userLocationOverlay.enableMyLocation();
			userLoc = userLocationOverlay.getMyLocation();
			if (userLoc != null) {
				zoomTo(userLoc, zoomLevel);
				getRadarDataForSite(nearestSite(userLoc));
			}
			else {
				Log.d(TAG, "Handle: getMyLocation() returned null");
				infoTextView.setText("No location data available for your device");
			}
		}	
	}
	
	public void locationsListButtonAction(View view) {
		Log.d(TAG, "locationsListButtonAction()");
		Intent locationsIntent = new Intent(WTZActivity.this, WTZLocationsListActivity.class);
		// The chosen location comes back through onActivityResult.
		startActivityForResult(locationsIntent, LOCATIONS_LIST_REQUEST_CODE);
	}
	
	public void refreshButtonAction(View view) {
		Log.d(TAG, "refreshButtonAction()");
		if (currentSiteID == null) {
			Toast toast = Toast.makeText(this, R.string.refresh_without_site_message, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		else {
			/* Do this so we can check if the currently displayed
			 * data is really new or not */
			if (currentRadarOverlay != null) {
				// The newest cached stamp is noted, so displayDataForSite can report whether the
				// refresh found anything newer.
				timeStampAtRefreshRequest = currentRadarOverlay.getSiteData().getMostRecentTimeStamp();
				Log.d(TAG, "Got refresh timestamp: " + timeStampAtRefreshRequest.toString());
			}
			refresh();
		}
	}
	
	public void infoButtonAction(View view) {
		Log.d(TAG, "infoButtonAction()");
		Intent i = new Intent(WTZActivity.this, WTZInformationListActivity.class);
		startActivity(i);
	}

	public void animateButtonAction(View view) {
		if (currentRadarOverlay != null) {
			// The flag is flipped before refresh(), because the download task and
			// displayDataForSite read isAnimatingRadar to decide how many frames to fetch.
			mapView.setAnimatingRadar(!mapView.isAnimatingRadar());
			if (mapView.isAnimatingRadar()) {
				ImageButton b = (ImageButton) findViewById(R.id.animateButton);
				b.setBackgroundDrawable(getResources().getDrawable(R.drawable.stop_active));
				/* refresh() downloads and loads the frames for animation */
				refresh();
				// The thread starts right after refresh(). Its messages do nothing while no radar
				// overlay exists.
				animationThread = new Thread(animationTimer);
				animationThread.start();
				removeItemizedStormCellOverlay();
			}
			else {
				// The still image and storm cells are restored only if a timer thread was running.
				if (animationThread != null) {
					ImageButton b = (ImageButton) findViewById(R.id.animateButton);
					b.setBackgroundDrawable(getResources().getDrawable(R.drawable.play_active));
					stopAnimation();
					displayDataForSite(currentSiteID);
					addItemizedStormCellOverlay(mapView);
				}
				Log.d(TAG, "Stopping animation");
			}
		}
		else {
			Toast toast = Toast.makeText(this, R.string.refresh_without_site_message, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		Log.d(TAG, "animateButtonAction(): animating = " + mapView.isAnimatingRadar());
	}
	
	public void adButtonAction(View view) {
		Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://data.example/freetrial_app")); 
		startActivity(i);
	}
	
	public void zoomTo(GeoPoint location, int zoomLevel) {
    	// The zoom is set before the animated pan, so the pan happens at the target zoom.
    	MapController controller = mapView.getController();
    	controller.setZoom(zoomLevel);
    	controller.animateTo(location);
    }
	
	private class WTZLocationListener  implements LocationListener {
		public static final String TAG = "WTZLocationListener";
		
		@Override
		public void onLocationChanged(Location argLocation) {
			Log.d(TAG, "onLocationChanged()");
			// Fixes are only converted and logged here; the marker and findMe use the overlay's
			// own fix.
			GeoPoint geoPoint = new GeoPoint((int)(argLocation.getLatitude() * 1E6),(int)(argLocation.getLongitude() * 1E6));
			Log.d(TAG, geoPoint+"");
		}
		@Override
		public void onProviderDisabled(String provider) {
			Log.d(TAG, "onProviderDisabled()");
		}
		@Override
		public void onProviderEnabled(String provider) {
			Log.d(TAG, "onProviderEnabled()");
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG, "onStatusChanged()");
		}
	}
	
	private class AnimationTimer implements Runnable
	{			
		private int intervalInMillis;
	
		public AnimationTimer(int intervalInMillis)
		{
			this.intervalInMillis = intervalInMillis;
		}

		public void run()
		{
			// Each pass posts one frame step and then sleeps. The loop ends only when interrupted
			// by stopAnimation.
			while(!Thread.currentThread().isInterrupted())
			{
				Message m = new Message();
				m.what = UPDATEANIMATIONIDENTIFIER;
				updateHandler.sendMessage(m);
				
				try 
				{
					Thread.sleep(intervalInMillis);
					// On the newest frame, the timer sleeps another two intervals, so that frame
					// stays three times as long: 900 ms at the default 300.
					if (currentRadarOverlay != null && currentRadarOverlay.currentImageIsMostRecent())
						Thread.sleep(intervalInMillis * 2);
				}
				catch (InterruptedException e)
				{
					// Thread.sleep clears the interrupt flag when it throws, so the flag is set
					// again here to end the loop.
					Thread.currentThread().interrupt();
				}
			}
		}
	}
	
	private class UserLocationAnimationTimer implements Runnable
	{			
		private int intervalInMillis;
	
		public UserLocationAnimationTimer(int intervalInMillis)
		{
			this.intervalInMillis = intervalInMillis;
		}

		public void run()
		{
			// Posts a redraw of the user location marker every interval until onPause interrupts
			// the thread.
			while(!Thread.currentThread().isInterrupted())
			{
				Message m = new Message();
				m.what = UPDATEUSERLOCANIMATIONIDENTIFIER;
				updateHandler.sendMessage(m);
				
				try 
				{
					Thread.sleep(intervalInMillis);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
		}
	}
	
	private class WTZDownloadTimeStampsTask extends AsyncTask<String, Integer, String> {
		public static final String TAG = "WTZDownloadTimeStampsTask";
		private String siteID;

		@Override
		protected String doInBackground(String... siteID) {
			Log.i(TAG, "doInBackground() BEGIN");
			// The site ID is stored in a field, so onPostExecute can pass it on to
			// processTimeStamps.
			this.siteID = siteID[0];
			String timeStampsString = "";
			String urlString = "http://data.example/httpauth/hub/RAD_"+this.siteID+"_N0Q_RLAB?method=query&list=20&deviceid="+"android_test_id";
			try
			{
				URL url = new URL(urlString);
				HttpURLConnection c = WTZConnector.getConnectionWithAuthorization(url);
				timeStampsString = retrieveTextViaConnection(c);
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			// A malformed URL leaves the empty string, which processTimeStamps treats as no data.
			return timeStampsString;
		}

		@Override
		protected void onPreExecute() {
			Log.i(TAG, "onPreExecute()");
			super.onPreExecute();
			
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			Log.i(TAG, "onProgressUpdate(): " + values[0]);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.i(TAG, "onCancelled()");	
		}

		@Override
		protected void onPostExecute(String timeStamps) {
			super.onPostExecute(timeStamps);
			Log.i(TAG, "onPostExecute():\n" + timeStamps + "End onPost...");
			processTimeStamps(timeStamps, siteID);			
		}
	}
		
	private class WTZDownloadRadarDataTask extends AsyncTask<WTZRadarData, WTZRadarData, WTZRadarData> {
		public static final String TAG = "WTZDownloadRadarImageTask";
		/**
		 * Image count when the task began; onPostExecute compares against it to decide whether
		 * anything was added.
		 */
		private int numImagesAtStart;

		@Override
		protected WTZRadarData doInBackground(WTZRadarData... params) {
			Log.i(TAG, "doInBackground(" + ++numDRITExecutions + ") -- Download radar image -- BEGIN");
			
			WTZRadarData data = params[0];
			numImagesAtStart = data.size();
			Bitmap b;
			HttpURLConnection c;
			ArrayList<WTZTimeStamp> timeStamps = data.getTimeStamps();
			/* Download only the most recent image unless animating */
			int numDownloads = 1;
			// Only the most recent frame is fetched on a still map; while animating, every listed
			// stamp is checked.
			if (mapView.isAnimatingRadar()) {
				numDownloads = timeStamps.size();
			}
			for (int index = 0; index < numDownloads; index++) {
				// The loop stops once the user selects another site, so bandwidth is not spent on
				// frames no one will see.
				if (!data.getSite().getSiteID().equals(currentSiteID)) {
					Log.d(TAG, "Breaking from doInBackground() for " + data.getSite().getSiteID());
					break; /* out of for */
				}
				// Only placeholder frames, whose image is null, are fetched; frames that already
				// hold a bitmap are skipped.
				if (data.getImage(timeStamps.get(index)) == null) {
					Log.d(TAG, "Downloading new image and stormTrackList for: "+timeStamps.get(index));
					b = null;
					c = null;
					String urlString = "http://hub.example/wxhub/RadarReproj?type=N0Q&site="+data.getSite().getSiteID()+"&target="+timeStamps.get(index).getValue();
					Log.d(TAG, "URL: " + urlString);
					try {
						URL url = new URL(urlString);
						c = WTZConnector.getConnectionWithAuthorization(url);
						b = BitmapFactory.decodeStream(c.getInputStream());
						if (b == null) {
							Log.d(TAG, "bitmap is null");
						}
					} catch (MalformedURLException e) {
						Log.e(TAG, "Malformed URL in doInBackground(..)");
					} catch (IOException e) {
						Log.e(TAG, ""+e.toString());
					}
					
					// With no connection made, the task ends at once and returns the data as it
					// stands, leaving later frames unfetched.
					if (c == null) {
						return data; // don't continue if the connection didn't work.
					}
					
					// The radar mode and image corners come from the headers of the first frame
					// only. A missing Opmode header counts as not clear air.
					if (index == 0) {
						String modeString = c.getHeaderField("Opmode");
						if (modeString != null) {
							if (modeString.equals("CLEAR AIR")) {
								data.setClearAirMode(true);
							}
							else {
								data.setClearAirMode(false);
							}
						}
						else {
							data.setClearAirMode(false);
						}
						String ulString = c.getHeaderField("Topleftlatlon");
						String lrString = c.getHeaderField("Bottomrightlatlon");
						Log.d(TAG, "From header as string: NW: " + ulString);
						Log.d(TAG, "From header as string: SE: " + lrString);
						GeoPoint ulPoint = null;
						GeoPoint lrPoint = null;
						
						if (ulString != null) {
							ulPoint = WTZGeoPointFactory.parseString(ulString);
						}
						if (lrString != null) {
							lrPoint = WTZGeoPointFactory.parseString(lrString);
						}
						// The corners are set only when both parse, so onProgressUpdate never sees
						// half a bounding box.
						if (ulPoint != null && lrPoint != null) {
							data.setLocUpperLeft(ulPoint);
							data.setLocLowerRight(lrPoint);
						}
					}
					
					c.disconnect();
					Log.d(TAG, "Downloaded image for " + timeStamps.get(index));
					// The decoded bitmap is stored under the frame's stamp; it is null if decoding
					// failed.
					data.addImage(b, timeStamps.get(index));
					
					Log.d(TAG, "Downloading new stormTrackList for: "+timeStamps.get(index));
					String stormTracksString = "";
					
					BufferedReader in = null;
					urlString = "http://hub.example/wxhub/RAD_" + data.getSite().getSiteID() + "_N0Q_STM?target=" + timeStamps.get(index) + "&targetdelta=4&compress=0";
					Log.d(TAG, "URL: " + urlString);
					try
					{
						URL stormUrl = new URL(urlString);
						c = WTZConnector.getConnectionWithAuthorization(stormUrl);
						in = new BufferedReader(new InputStreamReader(c.getInputStream()));
						String line;
						while ((line = in.readLine()) != null) {
							stormTracksString += line + "\n";
						}
					}
					catch (MalformedURLException e)
					{
						Log.e(TAG, "MUE: " + e.toString());
					}
					catch (IOException e)
					{
						Log.e(TAG, "IOE: " + e.toString());
					}
					catch (Exception e) {
						Log.e(TAG, "E: " + e.toString());
					}
					finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								Log.e(TAG, "Exception trying to close BufferedReader");
							}
						}
						else {
							Log.e(TAG, "BufferedReader for stormTrackList is null!!!");
						}
					}
					
					// The parser receives an empty string if the storm track download failed.
					WTZStormTrackList stormTrackList = WTZStormTrackListFactory.getStormTrackList(stormTracksString, data.getSite(), timeStamps.get(index));
					if (stormTrackList != null) {
						Log.d(TAG, "Downloaded " + stormTrackList.size() + " storm tracks for " + timeStamps.get(index));
					}
					else {
						Log.e(TAG, "Received a null stormTrackList. That shouldn't happen!!!");
					}
					data.addStormTrackList(stormTrackList);
					// Each finished frame is published, so the UI thread can show the first frame
					// without waiting for the rest.
					publishProgress(data);
				}
			}
			return data;
		}

		@Override
		protected void onPreExecute() {
			Log.i(TAG, "onPreExecute()");
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(WTZRadarData... values) {
			super.onProgressUpdate(values);
			WTZRadarData data = values[0];
			// Progress for a site that is no longer selected is ignored.
			if (!data.getSite().getSiteID().equals(currentSiteID)) {
				Log.d(TAG, "Breaking from onProgressUpdate() for " + data.getSite().getSiteID());
				return;
			}
			int numImages = data.size();
			// Data is cached and drawn here only when it holds exactly one image with known
			// corners. Otherwise the dialog is simply closed, and the task's onPostExecute
			// refreshes once the work is done.
			if (numImages == 1 && data.getLocUpperLeft() != null) {
				radarDataCache.add(data);
				dismissProgressDialog();
				Log.d(TAG, "PD:: Dismissing progressDialog: 1955");
				displayDataForSite(data.getSite().getSiteID());
			}
			else {
				dismissProgressDialog();
				Log.d(TAG, "PD:: Dismissing progressDialog: 1959");
			}
			
			Log.i(TAG, "onProgressUpdate(): " + numImages);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.i(TAG, "onCancelled()");
		}

		@Override
		protected void onPostExecute(WTZRadarData result) {
			super.onPostExecute(result);
			Log.i(TAG, "onPostExecute(): " + result.toString());
			/* Only new images in the cache call for a refresh: after a failed download it would download again without end */
			if (result.size() > numImagesAtStart && radarDataCache.get(result.getSite().getSiteID()) == result) {
				// Example: cached data grows from 1 to 6 images while animating. Since 6 is
				// greater than 1 and the cache holds this same object, refresh() redraws from the
				// cache.
				refresh();
			}
		}
	}
	
	private class WTZDownloadWarningsTask extends AsyncTask<WTZWarningsOverlay, Integer, WTZWarningsOverlay> {
		public static final String TAG = "WTZDownloadWarningsTask";

		@Override
		protected WTZWarningsOverlay doInBackground(WTZWarningsOverlay... params) {
			Log.i(TAG, "doInBackground() BEGIN");
			WTZWarningsOverlay overlay = params[0];
			// The isUpdating flag stops two downloads from filling one overlay. A busy overlay
			// makes the task return null, and onPostExecute then leaves the flag alone.
			if (!overlay.isUpdating()) {
				overlay.setUpdating(true);
				String warningsString = "";
				String urlString = "http://data.example/httpauth/hub/DB_WWA";
				try
				{
					URL url = new URL(urlString);
					HttpURLConnection c = WTZConnector.getConnectionWithAuthorization(url);
					warningsString = retrieveTextViaConnection(c);
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
				// A failed download still sets data, built from an empty string, or from null if
				// the connection was null.
				overlay.setData(new WTZWarningsData(warningsString));
			}
			else {
				overlay = null;
			}
			return overlay;
		}

		@Override
		protected void onPreExecute() {
			Log.i(TAG, "onPreExecute()");
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			Log.i(TAG, "onProgressUpdate(): " + values[0]);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.i(TAG, "onCancelled()");	
		}

		@Override
		protected void onPostExecute(WTZWarningsOverlay overlay) {
			super.onPostExecute(overlay);
			Log.i(TAG, "onPostExecute():\n" + overlay + "End onPost...");
			/* Resets isUpdating() on the warnings overlay */
			if (overlay != null) {
				Log.d(TAG, "Setting overlay isUpdating to false");
				overlay.setUpdating(false);
			}
			Log.d(TAG, "onPostExecute(): Calling invalidate()");
			// The map is redrawn whether or not new warnings arrived.
			mapView.invalidate();
					
		}
	}
}
