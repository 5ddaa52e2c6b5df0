/*
 * Wraps the platform location service so callers can start network or GPS updates and receive each
 * fix through the onLocationChanged interface. EllariaService creates one wrapper per start
 * command and stops it after the first fix. Every request and removal is skipped when fine
 * location permission is not granted. Once stopLocationSensor runs, the wrapped service reference
 * is null, so that instance must not be used again.
 */
package in.ellaria.services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class LocationManager implements LocationListener {

    private android.location.LocationManager locationManager;
    private Context mContext;
    private onLocationChanged callback;

    public LocationManager(Context pContext, onLocationChanged callback) {
        mContext = pContext;
        locationManager = (android.location.LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        this.callback = callback;
    }

    public void startLocationSensor() {
        if (doesUserHavePermission())
            locationManager.requestLocationUpdates(
                    android.location.LocationManager.GPS_PROVIDER, 2000, (float) 10, this);
    }

    public boolean isGPSenable() {
        return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }

    public void startLocationNetwork() {
        if (doesUserHavePermission())
            locationManager.requestLocationUpdates(
                    android.location.LocationManager.NETWORK_PROVIDER, 1500, (float) 10, this);
    }

    boolean isNetworkEnable() {
        return locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
    }

    public Location getLastKnownLocation() {

        return locationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
    }

    public void stopLocationSensor() {
        if (doesUserHavePermission())
            try {
                // Removal errors are logged rather than thrown so shutdown paths in the service
                // continue.
                locationManager.removeUpdates(this);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

        locationManager = null;
    }

    @Override
    public void onLocationChanged(Location pLocation) {
        callback.onLocationChangedCallback(pLocation);
    }

    public interface onLocationChanged {
        void onLocationChangedCallback(Location location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Both starting and stopping depend on this check; without the permission, updates are neither
     * requested nor removed.
     */
    private boolean doesUserHavePermission() {
        int result = mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        return result == PackageManager.PERMISSION_GRANTED;
    }
}
