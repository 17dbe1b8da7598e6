/*
 * Streams GPS positions to a callback as longitude and latitude strings. startScan registers this
 * listener with the GPS provider using zero minimum time and distance, so every position is passed
 * on, and destroy unregisters it.
 */
package com.Ryatek.ble;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class GPSLocation implements LocationListener {

	private LocationManager mLocationManager;
	private ICallBack mCallBack;

	public interface ICallBack {
		void execute(String longitude, String latitude);
	}

	public GPSLocation(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setCallBack(ICallBack callBack) {
		mCallBack = callBack;
	}

	public void startScan() {
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// The callback must be set before startScan; longitude is passed first.
		mCallBack.execute(String.valueOf(location.getLongitude()),
				String.valueOf(location.getLatitude()));
	}

	public void destroy() {
		mLocationManager.removeUpdates(this);
	}
}
