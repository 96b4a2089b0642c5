/*
 * Shows a map either to pick and send the user's own position or to display a location message
 * passed in as JSON. onCreate reads the "fromMe" and "data" extras. Each onResume rebuilds the
 * overlays: it parses mapData into a marker plus the sender's view, and it enables device tracking
 * when there is no data or the message came from the other user. canSend decides whether the menu
 * shows a spinner or the send item, and the first-fix callback refreshes that menu. sendPressed
 * saves a PNG snapshot of the map and returns it with JSON center, span and location as the
 * activity result.
 */
package com.mivefen.juliet;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.holoeverywhere.app.AlertDialog;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationActivity extends SherlockMapActivity {
	
	private final String TAG = "LocationActivity";
	/**
	 * Set only when the user takes the positive button, so cancelling lets the GPS prompt appear
	 * again on the next resume.
	 */
	private boolean hasGPSDialogShown;
	/**
	 * canSend gates the send menu item; autoCenter lets location updates move the map until the
	 * user touches it.
	 */
	private boolean canSend, autoCenter;
	private Drawable blueDot;
	/**
	 * currentGeoPoint is first the parsed message location, then overwritten with each drawn own
	 * fix; otherGeoPoint is the received view center and stays null when picking a fresh location.
	 */
	private GeoPoint currentGeoPoint, otherGeoPoint;
	private LocationItemizedOverlay otherOverlay;
	private JulietLocationOverlay locationOverlay;
	private MapController mapController;
	private MapView mapView;
	private boolean fromMe;
	/**
	 * Parsed message with "center", "span" and "location" objects; it stays null when there is no
	 * "data" extra or it fails to parse.
	 */
	private JSONObject mapData;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.right_in, R.anim.fade_down);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
	        ab.setTitle(R.string.location);
	        ab.setHomeButtonEnabled(true);
	    	ab.setDisplayHomeAsUpEnabled(true);
	        ab.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.navigationbar_bg));
        }
     
    	setContentView(R.layout.location);
    	
    	hasGPSDialogShown = false;
    	autoCenter = true;
    	canSend = false;
    	blueDot = getResources().getDrawable(R.drawable.blue_dot);
    	otherOverlay = new LocationItemizedOverlay(blueDot);

    	mapView = (MapView) findViewById(R.id.mapview);
    	
    	mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the gesture to the map, so dragging still pans while it
				// stops automatic re-centering.
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) {
					autoCenter = false;
				}
				return false;
			}
    	});
    	
    	mapController = mapView.getController();
    	
    	Bundle e = this.getIntent().getExtras();
    	
    	if (e != null) {
    		// Defaults to true when the extra is absent, which means no own-location tracking if
    		// data is present.
    		fromMe = e.getBoolean("fromMe", true);
    		
    		String jsonStr = e.getString("data");
    		
    		if (jsonStr != null) {
		    	try {
					mapData = new JSONObject(jsonStr);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
    		}
    	}
    }
    
    @Override
    public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fade_up, R.anim.right_out);
	}   
    
    public void sendPressed() {
    	
    	Intent resultIntent = new Intent();

    	//Get the bitmap that is drawn on this map view and write it out to a .PNG file in the app's local dir
    	mapView.setDrawingCacheEnabled(true);
    	// The bitmap is taken from the drawing cache before the next line turns the cache off.
    	Bitmap bmp = Bitmap.createBitmap(mapView.getDrawingCache());
    	mapView.setDrawingCacheEnabled(false);
    	File dir = getFilesDir();
    	// A random name gives every send its own file, so earlier snapshots are not overwritten.
    	String fName = UUID.randomUUID().toString();
    	File mapFile = new File(dir.getAbsolutePath() + File.separator + fName + ".png");

    	try {
			FileOutputStream fOut = new FileOutputStream(mapFile);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();
		} 
    	catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
    	catch (IOException e) {
			e.printStackTrace();
		}
    	
    	try {
    		//Set the JSON location data
	    	GeoPoint newCenter = mapView.getMapCenter();
	    	int latitudeSpan = mapView.getLatitudeSpan();
	    	int longitudeSpan = mapView.getLongitudeSpan();
	    	// currentGeoPoint is filled by drawMyLocation or by the parsed message, so it is null
	    	// only when neither has happened.
	    	Trace.d(TAG, "The current geo point is "+currentGeoPoint);
	    	
	    	// With no point, no result is set and the caller gets the default cancelled result
	    	// from finish.
	    	if (currentGeoPoint != null) {
		    	JSONObject locationMessage = new JSONObject();
		    	JSONObject center = new JSONObject();
		    	// Microdegrees become decimal degrees, e.g. 37774900 / 1E6 = 37.7749.
		    	center.put("longitude", newCenter.getLongitudeE6() / 1E6);
		    	center.put("latitude", newCenter.getLatitudeE6() / 1E6);
		    	locationMessage.put("center", center);
		    	
		    	JSONObject span = new JSONObject();
		    	span.put("longitudeDelta", longitudeSpan / 1E6);
		    	span.put("latitudeDelta", latitudeSpan / 1E6);
		    	locationMessage.put("span", span);
		    	
		    	JSONObject location = new JSONObject();
		    	location.put("longitude", currentGeoPoint.getLongitudeE6() / 1E6);
		    	location.put("latitude", currentGeoPoint.getLatitudeE6() / 1E6);
		    	locationMessage.put("location", location);
		    	// The title is always the local user's name, whatever fromMe says.
		    	locationMessage.put("title", User.GetInstance(this).getName());
		    	resultIntent.putExtra("mapData", locationMessage.toString());
		    	
		    	//Now set the image data for this intent
		    	resultIntent.setData(Uri.fromFile(mapFile));
		    	setResult(Activity.RESULT_OK, resultIntent);
	    	}
	    	// A JSONException skips this call, so the activity stays open.
	    	finish();
    	} catch (JSONException e) {
 			e.printStackTrace();
 		}
    	
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.location_menu, menu);
        
        MenuItem progItem = menu.findItem(R.id.progress_item);
        MenuItem sendItem = menu.findItem(R.id.send_item);
        
        // The progress item's action view shows a spinner until a first fix sets canSend and the
        // menu is invalidated.
        if (canSend) {
        	progItem.setVisible(false);
        	sendItem.setVisible(true);
        }
        else {
        	progItem.setVisible(true);
        	progItem.setActionView(R.layout.prog);
        	sendItem.setVisible(false);
        }
        
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
			case android.R.id.home: //Home icon was tapped
				finish();
				break;
            case R.id.send_item:
            	sendPressed();
                break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
    
    @Override
    public void onPause() {
    	super.onPause();
    	JulietUtilities.onActivityStop();
    	// Removing the overlay here keeps the add in onResume from stacking a second copy;
    	// disabling stops location updates while paused.
    	if (locationOverlay != null) {
	    	if (mapView != null) {
	    		mapView.getOverlays().remove(locationOverlay);
	    	}
	        locationOverlay.disableMyLocation();
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	JulietUtilities.onActivityStart();
    	
    	//Let's see if we have GPS turned on here...
    	LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	if (!locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
    		Trace.d(TAG, "Network location is disabled.");	
    	}
    	else {
    		Trace.d(TAG, "Network location is enabled.");
    	}
    	
    	// The prompt needs both the GPS provider to be off and the allowed-providers setting to
    	// lack "gps".
    	if (!hasGPSDialogShown && !locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
    	    String provider = Settings.Secure.getString(getContentResolver(),
    	            Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
    	    Trace.d(TAG, "The provider is "+provider);
    	    if (!provider.contains("gps")) { //if gps is disabled
	    		AlertDialog.Builder builder = new AlertDialog.Builder(LocationActivity.this);
	    		builder.setTitle(R.string.location_gps_on_dialog_on);
	    		builder.setMessage(R.string.location_gps_on_dialog_message);
	    		
	    		builder.setPositiveButton(R.string.location_gps_on_dialog_on, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				turnGPSOn();
	    				hasGPSDialogShown = true;
	    			}
	    		});
	    		
	    		builder.setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    			}
	    		});
	    		
	    		builder.create().show();
    	    }
    	}
    	// The overlay is kept across pauses and re-added below.
    	if (locationOverlay == null) {
	        locationOverlay = new JulietLocationOverlay(mapView);
    	}
    	mapView.getOverlays().add(locationOverlay);
    	// Reset on every resume; only the first-fix callback sets it back to true.
    	canSend = false;
    	// Clears the old marker and its bubble before the message marker is re-added.
    	otherOverlay.removeAllOverlays();
    	if (mapData != null) {

    		try {
	    		JSONObject location = mapData.getJSONObject("location");
	    		JSONObject span = mapData.getJSONObject("span");
	    		JSONObject center = mapData.getJSONObject("center");
	    		
	    		// Degrees become integer microdegrees, e.g. 37.7749 * 1E6 = 37774900; the int cast
	    		// truncates any further fraction.
	    		currentGeoPoint = new GeoPoint((int)(location.getDouble("latitude") * 1E6), (int)(location.getDouble("longitude") * 1E6));
	    		otherGeoPoint = new GeoPoint((int)(center.getDouble("latitude") * 1E6), (int)(center.getDouble("longitude") * 1E6));
	    		mapController.setCenter(otherGeoPoint);
	    		// Span deltas are also converted to microdegrees, restoring the sender's zoom
	    		// level.
	    		mapController.zoomToSpan((int)(span.getDouble("latitudeDelta") * 1E6), (int)(span.getDouble("longitudeDelta") * 1E6));
	    		
				User me = User.GetInstance(this);
				User other = me.getOther();
				
				String name = null;
				// Own messages use the local name and received ones use the other user's name; a
				// null name means the marker gets no bubble.
				if (fromMe) {
					name = me.getName();
				}
				else if (other != null) {
					name = other.getName();
				}
	    		LocationOverlayItem item = new LocationOverlayItem(currentGeoPoint, name, null);
	    		otherOverlay.addOverlay(item);
	    		
	    		mapView.getOverlays().add(otherOverlay);
	    		
    		}catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    	// Tracking runs when viewing the other user's message or when picking a fresh location,
    	// but not when reviewing one's own sent message.
    	if (!fromMe || mapData == null) {
	        locationOverlay.enableMyLocation();
	        canSend = false;
	        // The fix callback may run off the main thread, so map and menu work is posted through
	        // runOnUiThread.
	        locationOverlay.runOnFirstFix(new Runnable() {
				@Override
				public void run() {
		    	    GeoPoint myPoint = locationOverlay.getMyLocation();
		    	    if (myPoint != null) {
			    	    runOnUiThread( new Runnable() {
			    			@Override
			    			public void run() {
			    				autoCenter = true;
				    	    	// A received message keeps its restored view; only fresh picking
				    	    	// jumps to street-level zoom 17 and enables sending.
				    	    	if (otherGeoPoint == null) {
				    	    		mapController.animateTo(myPoint);
				    	    		mapController.setZoom(17);
				    	    		canSend = true;
				    	    	}
			        	        // Rebuilds the menu through onCreateOptionsMenu so the send item
			        	        // replaces the spinner.
			        	        getSherlock().dispatchInvalidateOptionsMenu();
		    			}
		        	    });
		    	    }
				}
	        });
    	}
    }
    
    private void turnGPSOn() {
        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        startActivityForResult(intent, 0);
    }
	
	@Override
	protected boolean isRouteDisplayed() {
			return false;
	}
    
    class LocationOverlayItem extends OverlayItem {
    	
    	public LocationOverlayItem(GeoPoint point, String title, String snippet) {
    		super(point, title, snippet);
    	}
    }
    
    /**
     * Own-location overlay that draws a red dot instead of the default marker and keeps a name
     * bubble at the latest fix; tapping toggles the bubble.
     */
    protected class JulietLocationOverlay extends MyLocationOverlay {
    	private boolean showBubble;
    	private GeoPoint lastLocation;
    	private View bubbleView;
    	public JulietLocationOverlay(MapView mapView) {
    		super(LocationActivity.this, mapView);
    		showBubble = true;
    		lastLocation = null;
    		LayoutInflater inflater = (LayoutInflater) LocationActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	bubbleView = inflater.inflate(R.layout.location_bubble, null);
    	}
    	
    	@Override
    	protected boolean dispatchTap() {
    		// Toggles the bubble: hiding removes the view, and showing redraws it at the last fix
    		// if one exists.
    		showBubble = !showBubble;
    		if (!showBubble) {
    			mapView.removeView(bubbleView);
    		}
    		else {
    			if (lastLocation != null)
    				showBubble(lastLocation);
    		}
    		return super.dispatchTap();
    	}
    	
    	@Override
    	public synchronized void onLocationChanged(Location location) {
    		super.onLocationChanged(location);
    		lastLocation = new GeoPoint((int)(location.getLatitude() * 1E6), (int)(location.getLongitude() * 1E6));
    		// Follows the user only while autoCenter is on and there is no received location to
    		// keep in view.
    		if (autoCenter && otherGeoPoint == null) {
    			mapController.animateTo(lastLocation);
    		}
    		showBubble(lastLocation);
    	}
    	
    	private void showBubble(GeoPoint point) {
    		if (showBubble) {
    			String title = User.GetInstance(LocationActivity.this).getName();
	    		MapView.LayoutParams mapParams = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, point, MapView.LayoutParams.BOTTOM_CENTER);
	            mapParams.mode = MapView.LayoutParams.MODE_MAP;
	            TextView titleTV = ((TextView) bubbleView.findViewById(R.id.title));
	            titleTV.setText(title);
	            bubbleView.setVisibility(View.VISIBLE);
	            bubbleView.setLayoutParams(mapParams);
	            // The old view is removed first because adding a view that already has a parent
	            // throws.
	            mapView.removeView(bubbleView);
	            mapView.addView(bubbleView, mapParams);
    		}
    	}
    	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
    		// Records the drawn position so sendPressed sends where the dot is shown.
    		currentGeoPoint = myLocation;
            Point screenPts = mapView.getProjection().toPixels(myLocation, null);
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.red_dot);
            
            // Offsets by half the bitmap size so the dot is centered on the point.
            canvas.drawBitmap(bmp, screenPts.x - (bmp.getWidth() / 2), screenPts.y - (bmp.getHeight() / 2) , null);         
    	}
    }
    
    
    /**
     * Marker overlay backed by a list; populate() after each change makes ItemizedOverlay re-read
     * size() and createItem().
     */
    class LocationItemizedOverlay extends ItemizedOverlay<OverlayItem> {
    	private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
    	/**
    	 * Index of the item whose bubble is open, or -1 when none.
    	 */
    	private int currentBubble = -1;
    	private View bubbleView;
    	
    	public LocationItemizedOverlay(Drawable defaultMarker) {
    		super(boundCenter(defaultMarker));
        	LayoutInflater inflater = (LayoutInflater) LocationActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	bubbleView = inflater.inflate(R.layout.location_bubble, null);
    	}	
    	
    	public void addOverlay(OverlayItem o) {
    		overlays.add(o);
    		populate();
    	}
    	
    	public void removeAllOverlays() {
    		hideBubble();
    		overlays.clear();
    		populate();
    	}

    	@Override
    	protected OverlayItem createItem(int i) {
    		// populate calls this for each index, so adding a titled item also opens its bubble
    		// and records it as current.
    		if (showBubble(i)) {
    			currentBubble = i;
    		}
    		return overlays.get(i);
    	}

    	@Override
    	public int size() {
    		return overlays.size();
    	}

    	@Override
    	protected boolean onTap(int i) {
    		hideBubble();

    		// Tapping a different item opens its bubble; tapping the open one leaves it closed,
    		// e.g. current 0, tap 0 gives -1, tap 0 again gives 0.
    		if (currentBubble != i) {
    			if (showBubble(i)) {
	    			currentBubble = i;
    			}
    		}
    		else {
    			currentBubble = -1;
    		}
    		return true;
    	}
    	
    	private boolean showBubble(int i) {
    		
    		boolean success = false;
    		OverlayItem item = overlays.get(i);
    		String title = item.getTitle();
    		GeoPoint point = item.getPoint();
    		// Items without a title get no bubble, and false leaves currentBubble unchanged.
    		if (title != null) {
	    		MapView.LayoutParams mapParams = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, point, MapView.LayoutParams.BOTTOM_CENTER);
	            mapParams.mode = MapView.LayoutParams.MODE_MAP;
	            TextView titleTV = ((TextView) bubbleView.findViewById(R.id.title));
	            titleTV.setText(title);
	            bubbleView.setVisibility(View.VISIBLE);
	            bubbleView.setLayoutParams(mapParams);
	            mapView.addView(bubbleView, mapParams);
	            success = true;
    		}
    		return success;
    	}
    	
    	private void hideBubble() {
    		mapView.removeView(bubbleView);
    	}
    }
}
