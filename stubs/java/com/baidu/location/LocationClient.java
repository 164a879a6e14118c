// Stand-in for the Baidu location SDK's LocationClient (not served by any registry): it hands on
// the fix of Android's own LocationManager (the last known one, else the next update of the GPS
// or network provider), unconverted, to the registered listeners. No Baidu service is used.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager manager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean started;

	private final LocationListener updates = new LocationListener() {
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/**
	 * The option is ignored, so fixes come at whatever rate the providers give; the real client
	 * takes GPS use, coordinate type and scan interval from it.
	 */
	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		started = true;
		for (String provider : manager.getProviders(true)) {
			final Location last = manager.getLastKnownLocation(provider);
			if (last != null) {
				handler.post(new Runnable() {
					public void run() {
						deliver(last);
					}
				});
				// Stops at the first enabled provider with a last fix: that one fix is posted and
				// no updates are requested, so listeners get exactly one fix until start() runs
				// again.
				return;
			}
		}
		for (String provider : manager.getProviders(true)) {
			// minTime and minDistance of 0 pass every update on until stop() removes the listener.
			manager.requestLocationUpdates(provider, 0, 0, updates, Looper.getMainLooper());
		}
	}

	public void stop() {
		started = false;
		manager.removeUpdates(updates);
	}

	private void deliver(Location location) {
		// A fix posted before stop() but run after it is dropped here.
		if (!started) {
			return;
		}
		BDLocation fix = new BDLocation(location.getLatitude(), location.getLongitude());
		// Listeners are walked over a copy, so one may register another during its callback.
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(fix);
		}
	}
}
