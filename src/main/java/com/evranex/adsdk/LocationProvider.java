/*
 * Runs once as a thread that finds a location provider and keeps the latest location for
 * getLocation. It first tries a coarse provider if ACCESS_COARSE_LOCATION is granted, and falls
 * back to a fine one if ACCESS_FINE_LOCATION is granted. It stores the last known fix and
 * registers the listener on the main looper. stopUpdates removes that listener again.
 */
package com.evranex.adsdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

public class LocationProvider extends Thread {
	Context context;
	/**
	 * Volatile because the run thread and the main-looper listener write it, and getLocation reads
	 * it from other threads.
	 */
	volatile Location loc;
	LocationUpdateListener listener = new LocationUpdateListener();

	class LocationUpdateListener implements LocationListener {

		public void onLocationChanged(Location location) {
			loc = location;
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	public LocationProvider(Context c) {
		this.context = c;
	}

	public void run() {
		android.location.LocationManager lm = null;
		String provider = null;
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			lm = (android.location.LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			// Passing true limits the choice to enabled providers. The result is null when none
			// matches.
			provider = lm.getBestProvider(criteria, true);
		}
		// fall back to a fine provider when no coarse one is available
		if (provider == null) {
			if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				lm = (android.location.LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setCostAllowed(true);
				provider = lm.getBestProvider(criteria, true);
			}
		}
		if (provider == null) {
			Log.w(CaseeAdView.LOG_TAG, "cannot get location provider.");
			return;
		} else {
			// This may be null until the first update arrives.
			loc = lm.getLastKnownLocation(provider);
			// Updates come at most every 900000 ms (15 minutes) and after at least 700 m of
			// movement. They are delivered on the main looper, so this thread can end right after
			// registering.
			lm.requestLocationUpdates(provider, 900000, 700,
					listener, context.getMainLooper());
		}
	}

	/** Stops the updates that run() asked for. */
	void stopUpdates() {
		((android.location.LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
	}

	String getLocation() {
		// For example, latitude 31.2 and longitude 121.5 give "31.2,121.5". With no fix yet the
		// result is an empty string.
		if (loc != null) {
			return "" + loc.getLatitude() + "," + loc.getLongitude();
		} else {
			return "";
		}
	}
}
