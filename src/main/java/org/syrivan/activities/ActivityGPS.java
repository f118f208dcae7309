/*
 * Base activity for location-aware screens. onResume reads the settings and registers one listener
 * with the GPS provider, the network provider or both. Each is registered only when the device has
 * it and its permission is granted, and onPause removes the listener, so fixes arrive only while
 * resumed. Each fix is stored, handed to the activity itself when it implements LocationCallback,
 * then walked depth-first through the fragment tree. getLastLocation falls back to the newest
 * last-known fix across both providers when nothing has arrived yet.
 */
package org.syrivan.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import org.syrivan.AviationTools;
import org.syrivan.aviatool.donate.R;
import org.syrivan.fragments.AirportFragment;
import org.syrivan.tools.AppSettings;

/**
 * Base activity: applies the light theme when enabled and, while resumed, passes each location
 * fix to the activity and its fragments that implement LocationCallback (an AirportFragment
 * updates its distance).
 */
public class ActivityGPS extends AppCompatActivity {

    private static final String TAG = "ActivityGPS";

    /**
     * Order matters only for ties: getLastKnownLocation keeps the earlier provider when two fixes
     * share a time, because replacing needs a strictly newer time.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    public interface LocationCallback {
        void onLocationReceived(Location location);
    }

    private LocationManager locationManager;
    /**
     * onPause does not clear this, so after a pause getLastLocation may still return a fix
     * received before it.
     */
    private Location lastLocation;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Stored first, so a callback that calls getLastLocation sees this fix.
            lastLocation = location;
            if (ActivityGPS.this instanceof LocationCallback)
                ((LocationCallback) ActivityGPS.this).onLocationReceived(location);
            dispatchLocation(getSupportFragmentManager(), location);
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
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before the views are created.
        if (AppSettings.isThemeEnabled(this))
            setTheme(R.style.AppTheme_Light);
        super.onCreate(savedInstanceState);
    }

    /**
     * Listens to the providers the settings allow and the permissions grant.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppSettings settings = AviationTools.getInstance(this).getAppHelper();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With both settings on, the one listener is registered with both providers, so fixes from
        // either reach onLocationChanged.
        if (settings.isPositionGps())
            requestUpdates(LocationManager.GPS_PROVIDER);
        if (settings.isPositionGsm())
            requestUpdates(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
    }

    private void requestUpdates(String provider) {
        try {
            if (isAllowed(this, locationManager, provider))
                locationManager.requestLocationUpdates(provider, 5000L, 10.0f, locationListener);
        } catch (Exception e) {
            Log.e(TAG, "requestUpdates(" + provider + ")", e);
        }
    }

    /**
     * Pager pages are child fragments, so each fragment's children are told as well.
     */
    private void dispatchLocation(FragmentManager manager, Location location) {
        for (Fragment fragment : manager.getFragments()) {
            // Removed fragments may leave null entries, and fragments not currently added are
            // skipped.
            if (fragment == null || !fragment.isAdded())
                continue;
            if (fragment instanceof LocationCallback)
                ((LocationCallback) fragment).onLocationReceived(location);
            else if (fragment instanceof AirportFragment)
                ((AirportFragment) fragment).updateDistance(location);
            // The recursion runs for every added fragment, so a nested page is told even when its
            // parent is not a listener.
            dispatchLocation(fragment.getChildFragmentManager(), location);
        }
    }

    /**
     * The last fix received while resumed, else the providers' last known one (may be null).
     */
    public Location getLastLocation() {
        if (lastLocation != null)
            return lastLocation;
        return getLastKnownLocation(this);
    }

    /**
     * The most recent last known fix of the GPS and network providers, or null.
     */
    public static Location getLastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : PROVIDERS) {
            if (!isAllowed(context, manager, provider))
                continue;
            Location location = manager.getLastKnownLocation(provider);
            // Example: a GPS fix at time 1000 and a network fix at 2000 give the network fix; no
            // fixes at all give null.
            if (location != null && (best == null || location.getTime() > best.getTime()))
                best = location;
        }
        return best;
    }

    /**
     * GPS needs the fine location permission, the network provider the coarse one.
     */
    private static boolean isAllowed(Context context, LocationManager manager, String provider) {
        String permission = LocationManager.GPS_PROVIDER.equals(provider)
                ? Manifest.permission.ACCESS_FINE_LOCATION
                : Manifest.permission.ACCESS_COARSE_LOCATION;
        // A provider the device lacks fails before the permission check, so no request is made for
        // it.
        return manager.getAllProviders().contains(provider)
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
