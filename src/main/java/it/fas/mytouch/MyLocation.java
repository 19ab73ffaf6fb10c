/*
 * Keeps Glo.longitude and Glo.latitude updated from the network location provider. Registration
 * happens in the constructor, so Glo.activity must already be set and location permission granted.
 * The only callback with behaviour is onLocationChanged; the status and provider callbacks do
 * nothing.
 */
package it.fas.mytouch;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class MyLocation implements LocationListener {

    private LocationManager locationManager;

    public MyLocation()
    {
	    this.locationManager = (LocationManager) Glo.activity.getSystemService(Context.LOCATION_SERVICE);

        // Asks for updates at most every 60000 ms and after at least 10 m of movement, delivered
        // to this listener.
        this.locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER,60000, 10, this);

        Uti.Log("CreateLocation: MyLocation");
    }

    @Override
    public void onLocationChanged(Location location) {

        Uti.Log("CreateLocation: onLocationChanged");
        try
        {
            // Both coordinates are overwritten together on each fix; a failure is only logged and
            // the previous values stay.
            Glo.longitude = location.getLongitude();
            Glo.latitude = location.getLatitude();
        }
        catch(Exception ex)
        {
            Uti.Log( ex.getMessage() );
        }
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
}
