package com.landero.android.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.util.Log;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * GPS location receiver.
 * Provides location info at fine or rough mode. Reverse location creates address info.
 * Use static activity context and than init with mode before use this service by calling getLastLocation(); getLastAddress(); by your main activity.
 * Manual: 1. Set android manifest permissions, 2. call useStaticContext 3. call init
 * <uses-permission android:name="android.permission.ACCESS_FINE_LOCATION"></uses-permission>
 *
 * E.g.
 * GpsLocationReceiver.useStaticContext(this);
 * locationReceiverService.init(GpsLocationMode.Fine);
 *
 * */

public class GpsLocationReceiver extends BroadcastReceiver implements LocationListener {

	/*
	 * Local broadcast service intents.
	 * All classes which require update than should listen on following intents. This service should be registered as broadcast reciever for intents:
	 * 1. android.location.PROVIDERS_CHANGED (New location provider available)
	 * 2. android.net.conn.CONNECTIVITY_CHANGE (Network connectivity changed, refresh location for network accuracy)
	 */
	public static final String LOCATION_FOUND = "com.landero.android.intent.LOCATION_FOUND";
	public static final String LOCATION = "location";
	public static final String ADDRESS = "address";
	public static final String LOCATION_PROVIDER_CHANGED = "com.landero.android.intent.LOCATION_PROVIDER_CHANGED";
	private static final String TAG = "GpsLocationReceiver";
	private static final String UNKNOWN_LOCATION_DESCRIPTION = "unknown";

	//Context is needed from main activity using useStaticContext function.
	private static Context activityContext;

	private LocationManager locationManager;
	private Location location;
	private Date lastUpdate;
	private Address address;
	private String bestAvailableLocationManager;
	private GpsLocationMode locationMode = GpsLocationMode.Rough;

	/**
	 * Set static context in order for this singleton to run
	 * 
	 * */
	
	public static void useStaticContext(Context context){
		// Stored statically, so every instance shares this context and keeps it after the caller
		// is gone.
		activityContext = context;
	}
	
	public void init(GpsLocationMode mode){
		// Every path that reaches the location manager reads this context, so init refuses to run
		// without it.
		if (activityContext == null){
			throw new AndroidRuntimeException("Can't initalize without context. Run \'useStaticContext()\' method prior \'init()\'");
		}
		
		this.locationMode = mode;
		this.initiLocationManager();
	}
	
	/**
	 * Synchronized because init, resume and both system broadcasts in onReceive all rebuild the
	 * listener state here.
	 */
	private synchronized void initiLocationManager(){

		if (locationManager == null){
			locationManager = (LocationManager) activityContext.getSystemService(Context.LOCATION_SERVICE);
		}
		
		// Provider is chosen for the current precision mode, falling back to passive if none is usable.
		this.bestAvailableLocationManager = this.getBestLocationProvider();
		
		// Publishes the cached fix right away, so listeners get a location before the first live
		// update arrives.
		this.location = this.locationManager.getLastKnownLocation(this.bestAvailableLocationManager);
		if (location != null){
			this.lastUpdate = new Date(); //Set last refresh time (Not location's fix update - can be old fix).
			this.broadcastLocationInfo();
		}
		
		// Runs last, after the provider for this pass has been chosen.
		this.initLocationListening();
		
	}
	
	/**
	 * 
	 * Get best location listener provider
	 * 
	 * @return provider name for the current precision mode, passive if none is usable
	 */
	private String getBestLocationProvider(){
		if (this.locationManager == null){
			this.locationManager = (LocationManager) activityContext.getSystemService(Context.LOCATION_SERVICE);
		}

		String provider = LocationManager.PASSIVE_PROVIDER;
		
		// With no usable provider in either mode the passive provider is returned, which only
		// receives fixes other apps request.
		switch (locationMode) {
		case Rough:
			if (this.isOnline() && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				provider = LocationManager.NETWORK_PROVIDER;
			} else if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				provider = LocationManager.GPS_PROVIDER;
			}
			break;
		case Fine:
			if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				provider = LocationManager.GPS_PROVIDER;
			} else if (this.isOnline() && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				provider = LocationManager.NETWORK_PROVIDER;
			}
		default:
			break;
		}
		
		return provider;
	}
	
	
	/**
	 * Checks if device has network connection
	 * 
	 * @return boolean
	 */
	private boolean isOnline(){
		ConnectivityManager conectivityManager = (ConnectivityManager) activityContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        return isConnected;
	}

	protected void initLocationListening() {

		// Drops any earlier request, so after each rebuild the listener stays registered only with
		// the newly chosen provider.
		this.locationManager.removeUpdates(this);

		final int FIFTEEN_SECONDS = 15 * 1000;
        final int FIVE_MINUTES = 5 * 60 * 1000;
		// GPS is limited to one update per five minutes; other providers get one every 15 seconds.
		// Both also need 100 m of movement.
		int minTime = LocationManager.GPS_PROVIDER.equals(this.bestAvailableLocationManager)?FIVE_MINUTES:FIFTEEN_SECONDS;
		
		locationManager.requestLocationUpdates(this.bestAvailableLocationManager, minTime, 100, this);
	}

	/**
	 * Location updates. Update points:
	 * 		1. Privider changes (mode changes: fine to rough or back)
	 * 		2. Location changes
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (activityContext != null){
			// A provider change rebuilds the listener and also notifies listeners through
			// LOCATION_PROVIDER_CHANGED.
			if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")){
				this.initiLocationManager();
				this.broadcastProviderChange();
				return;
			} else if (intent.getAction().matches(ConnectivityManager.CONNECTIVITY_ACTION)){

				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo networkInfo = cm.getActiveNetworkInfo();

				if (networkInfo != null) {
					if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
						Log.d(TAG, "Network connection is available: Mobile");
					} else {
						Log.d(TAG, "Network connection is available: WiFi");
					}
				}
				
				// A connectivity change can make network location usable or unusable, so the
				// provider is chosen again.
				initiLocationManager();
			} else {
				// Any other action is treated as a location delivery carrying a Location extra
				// under LOCATION.
				lastUpdate = new Date();
				this.getNewLocationData((Location) intent.getExtras().get(LOCATION));				
			}
		}
	}

	private void getNewLocationData(Location location) {
		this.location = location;
		// A null location still clears the stored one, but nothing is broadcast.
		if (location != null){
			Log.d(TAG, "Location recieved: " + this.location.toString());
			// The address lookup may wait on the network, so it runs off the calling (main) thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					broadcastLocationInfo();
				}
			}).start();
		}
	}
	
	/**
	 * Broadcast location and address to activities which make future actions
	 * Reverse location. Get location address out of coordinates.
	 */
	private void broadcastLocationInfo(){

		Geocoder geocoder = new Geocoder(activityContext);
		Log.d(TAG, "Searching for address");
		try {
			// Asks for at most one address.
			List<Address> addresses = geocoder.getFromLocation(this.location.getLatitude(), this.location.getLongitude(), 1);
			if (addresses != null && addresses.size() > 0){
				this.address = addresses.get(0);
				Log.d(TAG, "Found address: " + this.address.toString());
			} else {
				// The address is cleared on every failure, so an old address is never sent with a
				// new location.
				this.address = null;
				Log.d(TAG, "No address found");
			}
		}
		catch (IllegalArgumentException  e) {
			this.address = null;
			Log.d(TAG, "No address found");
		} catch (IOException e) {
			this.address = null;
			Log.d(TAG, "No address found");
		}
		
		Intent intent = new Intent(LOCATION_FOUND);
		// Limits delivery to receivers in this app's own package.
		intent.setPackage(activityContext.getPackageName());
		intent.putExtra(LOCATION, this.location);
		// ADDRESS is left out when lookup failed, so receivers must handle its absence.
		if (address != null){
			intent.putExtra(ADDRESS, this.address);			
		}
		activityContext.sendBroadcast(intent);
	}
	
	public Location getLastLocation(){
		return this.location;
	}
	
	/**
	 * Time this object last refreshed, not the time of the fix itself.
	 */
	public Date getLastLocationUpdate(){
		return this.lastUpdate;
	}

	public Address getLastAddress() {
		return this.address;
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "onLocationChanged");
		this.getNewLocationData(location);
	}

	private void broadcastProviderChange(){
		Log.d(TAG, "Broadcast provider change intent");
		Intent intent = new Intent(LOCATION_PROVIDER_CHANGED);
		activityContext.sendBroadcast(intent);
	}
	
	/**
	 * Uses locality and postal code when an address exists. Otherwise it uses the raw location
	 * text, then "unknown".
	 */
	public String getLastLocationDescription(){
		if (this.address != null){
			return address.getLocality() + ", " + address.getPostalCode();
		} else if (this.location != null){
			return this.location.toString();
		} else {
			return UNKNOWN_LOCATION_DESCRIPTION;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	/**
	 * Stops receiving location updates
	 */
	public void stop() {
		Log.d(TAG, "location listening stopped");
		// Location listening can be restarted later with resume().
		locationManager.removeUpdates(this);
	}
	
	/**
	 * Start receiving location updates
	 */
	public void resume() {
		Log.d(TAG, "location listening resumed");
		this.initiLocationManager();
	}
}
