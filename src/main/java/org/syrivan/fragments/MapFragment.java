/*
 * Shows a Google map around one airport, whose ICAO code arrives as the "ICAO" argument, with
 * markers for nearby airports and lines to the first few of them. onCreate resolves the airport
 * and asks for the map asynchronously. onMapReady then sets up the map, marks the airport, draws
 * gray lines from it, and passes the current fix to onMyLocationChange. That method, at most once
 * every 5 seconds, redraws blue lines around the user's position and a route line from the airport
 * to the user. Markers are kept in one list and matched by title, so each ICAO gets at most one
 * marker. Only the blue lines are saved for removal on the next update.
 */
package org.syrivan.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.syrivan.AviationTools;
import org.syrivan.activities.MapActivity;
import org.syrivan.aviatool.MainActivity;
import org.syrivan.aviatool.donate.R;
import org.syrivan.database.Airport;
import org.syrivan.tools.ThemeDrawables;

public class MapFragment extends SupportMapFragment implements GoogleMap.OnInfoWindowClickListener,
    com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener, OnMapReadyCallback {

    private String icao;
    private LatLng location;
    /**
     * The single airport-to-user line; each accepted location update removes it and draws a new
     * one.
     */
    private Polyline route;
    private String airportName;
    /**
     * Time in milliseconds of the last accepted location change. Because it starts at 0, the first
     * call always passes the 5-second check.
     */
    private long lastUpdate = 0;
    private Airport airport;

    /**
     * Every marker that addMarker placed, in order; findMarker searches it by title to refuse
     * duplicates. Created in onCreate, before the map can be ready.
     */
    private List<Marker> markers = null;
    /**
     * Only lines drawn with saveLines true, which are the blue lines of the latest location
     * update; clearLines removes them and empties the list.
     */
    private List<Polyline> lines = null;
    private GoogleMap map = null;
    private GoogleApiClient client = null;

    /**
     * Stores the code under "ICAO", the key onCreate reads back.
     */
    public static MapFragment newInstance(String icao) {
        MapFragment f = new MapFragment();
        Bundle b = new Bundle();
        b.putString("ICAO", icao);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        markers = new ArrayList<>();
        lines = new ArrayList<>();

        setHasOptionsMenu(true);

        // Any exception from the lookup is logged and leaves the later fields unset. With location
        // null, the map shows no airport marker and onMyLocationChange draws nothing.
        try {
            Bundle b = getArguments();
            if (b != null) {
                icao = b.getString("ICAO");
                if (icao != null) {
                    airport = Airport.findByIcao(icao);
                    airportName = airport.getName();
                    location = toLatLng(airport.toLocation());
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e("MapFragment", "onCreate()", e);
        }

        // onMapReady runs later, so the marker and line lists above must already exist when it
        // does.
        getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        if (map == null)
            return;

        this.map = map;

        // Both location permissions are needed to turn on the my-location layer. Without them, no
        // fix callbacks are registered.
        if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            map.setMyLocationEnabled(true);
            map.setOnMyLocationChangeListener(this);
        }
        map.setTrafficEnabled(false);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setAllGesturesEnabled(true);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // The zoom is set first because moveCamera with newLatLng below only pans and keeps the
        // zoom at 15.
        map.moveCamera(CameraUpdateFactory.zoomTo(15f));
        map.setOnInfoWindowClickListener(this);

        if (location != null) {
            // The airport's own marker goes first, so if the nearby query returns the same
            // airport, addMarker skips it as a duplicate.
            addMarker(location, icao, airportName);
            // saveLines is false, so these gray lines are never put in the lines list and
            // clearLines never removes them.
            showNearby(toLocation(location), Color.GRAY, false);
            map.moveCamera(CameraUpdateFactory.newLatLng(location));
        }
        // Draws the route at once if the map already holds a fix. A null fix here, as without the
        // my-location layer (which must be on to ask for one), draws nothing but still starts the
        // 5-second wait.
        onMyLocationChange(map.isMyLocationEnabled() ? map.getMyLocation() : null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_gmap, menu);
        MenuItem item = menu.findItem(R.id.menu_icao);
        // The item shows the ICAO code; choosing it recenters the map through centerOnAirport.
        item.setTitle(icao);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Inside MapActivity the fullscreen item shows the exit icon, and selecting it finishes
        // that activity.
        if (getActivity() instanceof MapActivity) {
            menu.findItem(R.id.menu_fullscreen).setIcon(
                    ThemeDrawables.resolveThemeDrawable(getActivity(), R.attr.ic_menu_fullscreen_exit));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_view:
                cycleMapType();
                return true;
            case R.id.menu_icao:
                centerOnAirport();
                return true;
            case R.id.menu_fullscreen:
                if (getActivity() instanceof MapActivity) {
                    getActivity().finish();
                } else {
                    MainActivity.openMap(getActivity(), icao);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a Location from the airport's coordinates so it can be passed to showNearby and the
     * nearby query.
     */
    private Location toLocation(LatLng latLng) {
        Location l = new Location("FAKE");
        l.setLatitude(location.latitude);
        l.setLongitude(location.longitude);
        return l;
    }

    /**
     * Draws lines from center to the first six results (i = 0 to 5) and adds markers for up to 51.
     * At i = 50 the marker is added and then the loop breaks. Does nothing until the map is ready.
     */
    public void showNearby(Location center, int color, boolean saveLines) {
        if (map == null) {
            return;
        }

        int i = 0;
        try {
            LatLng s = toLatLng(center);

            for (Airport nearby : AviationTools.getInstance(getContext()).getDatabase().getNearby(center, 10.0)) {
                LatLng e = toLatLng(nearby.toLocation());

                // Only the closest airports get a line drawn to them
                if (i <= 5) {
                    Polyline l = map.addPolyline(new PolylineOptions().add(s).add(e).width(1.5f).geodesic(true).color(color));
                    if (saveLines)
                        lines.add(l);

                }

                addMarker(e, nearby.getIcao(), nearby.getName());
                if (i >= 50) {
                    break;
                }
                ++i;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e("MapFragment", "setNearest()", e);
        }
    }

    /**
     * Linear search by marker title. A null or empty code returns null, so such markers are never
     * treated as duplicates.
     */
    private Marker findMarker(String icao) {
        if (markers == null || TextUtils.isEmpty(icao))
            return null;

        for (Marker m : markers) {
            if (icao.equals(m.getTitle()))
                return m;
        }
        return null;
    }

    /**
     * Returns null, adding nothing, when the map is not ready or a marker with that title exists.
     * The anchor of 0.5, 0.5 centres the icon on the position.
     */
    private Marker addMarker(LatLng location, String icao, String name) {
        if (map == null || findMarker(icao) != null)
            return null;

        MarkerOptions o = new MarkerOptions()
                .position(location)
                .title(icao)
                .snippet(name)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.airport_ovelay));

        Marker m = map.addMarker(o);
        markers.add(m);
        return m;
    }

    public void centerOnAirport() {
        if (map != null && location != null) {
            map.animateCamera(CameraUpdateFactory.newLatLng(location));
            Toast.makeText(getActivity(), icao, Toast.LENGTH_SHORT).show();
        }
    }

    private LatLng toLatLng(Location location) {
        return location != null ? new LatLng(location.getLatitude(), location.getLongitude()) : null;
    }

    /**
     * Cycles normal to satellite to terrain and back to normal. Any other current type matches no
     * case and is left unchanged.
     */
    public void cycleMapType() {
        if (map == null)
            return;

        switch (map.getMapType()) {
            case GoogleMap.MAP_TYPE_NORMAL:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                Toast.makeText(getActivity(), "Satellite", Toast.LENGTH_SHORT).show();
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                Toast.makeText(getActivity(), "Terrain", Toast.LENGTH_SHORT).show();
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                Toast.makeText(getActivity(), "Normal", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Returns before touching lastUpdate when there is no map or no airport position.
        if (map == null || this.location == null)
            return;

        long now = System.currentTimeMillis();

        // lastUpdate is advanced even when the fix is null. For example, onMapReady at time t
        // passes null, so a fix at t + 3000 is ignored and one at t + 5001 is drawn.
        if (now - lastUpdate > 5000) {
            lastUpdate = now;

            if (location != null) {
                LatLng s = toLatLng(location);
                // Clearing before showNearby means the list ends up holding only this update's
                // blue lines.
                clearLines();
                showNearby(location, Color.BLUE, true);

                if (route != null) {
                    route.remove();
                }
                route = map.addPolyline(new PolylineOptions().add(this.location).add(s).width(3).geodesic(true).color(0x90f00000));
            }
        }
    }

    private void clearLines() {
        if (lines != null) {
            for (Polyline p : lines) {
                if (p != null)
                    p.remove();
            }
            lines.clear();
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Marker titles hold the ICAO code, so an untitled marker has no airport to open.
        if (marker == null || TextUtils.isEmpty(marker.getTitle()))
            return;

        MainActivity.openAirport(getActivity(), marker.getTitle());
    }
}
