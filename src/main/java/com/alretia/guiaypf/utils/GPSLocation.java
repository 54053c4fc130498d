/*
 * Keeps the latest GPS fix in an inner listener that the location service updates. Construction
 * registers the listener and seeds it with the last known fix, so getCoordinates can answer before
 * the first update arrives. deactivate unregisters it, after which the stored fix stays at its
 * last value.
 */
package com.alretia.guiaypf.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.alretia.guiaypf.MainActivity;

public class GPSLocation {
    private Listener listener;
    private LocationManager locationManager;
    /**
     * Minimum interval in milliseconds and minimum distance in metres between updates passed to
     * requestLocationUpdates.
     */
    private int time = 5000;
    private int meters = 10;

    public GPSLocation(MainActivity activity) {
        this._activate(activity);
    }

    private void _activate(Context context)
    {
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        listener = new Listener();
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, this.time, this.meters, listener);
        // getLastKnownLocation can return null, and then getCoordinates returns "" until the first
        // update.
        listener.setLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    public void deactivate()
    {
        locationManager.removeUpdates(listener);
    }

    public boolean isActive()
    {
        return this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public String getCoordinates()
    {
        String out = "";
        Location location = this.listener.getLocation();
        if(location != null) {
            // Latitude -34.6 and longitude -58.4 give "-34.6;-58.4".
            out = String.valueOf(location.getLatitude()) + ";" + String.valueOf(location.getLongitude());
        }
        return out;
    }

    /**
     * Only onLocationChanged stores anything. The provider and status callbacks are left empty.
     */
    private class Listener implements LocationListener
    {
        private Location _location;
        @Override
        public void onLocationChanged(Location location) {
            this._location = location;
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

        public void setLocation(Location location)
        {
            this._location = location;
        }

        public Location getLocation()
        {
            return this._location;
        }
    }
}
