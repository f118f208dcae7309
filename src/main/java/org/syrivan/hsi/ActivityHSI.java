/*
 * Go-to screen. launch() puts the target latitude and longitude in the intent, and onCreate turns
 * them into a Location. It then shows a WindView with a waiting message and feeds it the last
 * known fix. Each later fix from ActivityGPS recomputes the magnetic bearing and distance and
 * updates the view.
 */
package org.syrivan.hsi;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;

import org.syrivan.activities.ActivityGPS;
import org.syrivan.aviatool.donate.R;
import org.syrivan.tools.Coordinate;
import org.syrivan.tools.UnitFormatter;
import org.syrivan.views.WindView;

/**
 * "Go to" screen: magnetic bearing and distance from the current fix to a point, updated with
 * each new fix.
 */
public class ActivityHSI extends ActivityGPS implements ActivityGPS.LocationCallback {

    private Location target;
    private WindView distanceView;

    public static void launch(Activity activity, Double lat, Double lng) {
        Intent intent = new Intent(activity, ActivityHSI.class);
        intent.putExtra("latitude", lat);
        intent.putExtra("longitude", lng);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hsi);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Missing extras default to latitude 0, longitude 0.
        Coordinate coordinate = new Coordinate(getIntent().getDoubleExtra("latitude", 0),
                getIntent().getDoubleExtra("longitude", 0));
        target = coordinate.toLocation();
        getSupportActionBar().setTitle(R.string.goto_str);
        getSupportActionBar().setSubtitle(coordinate.toString());

        distanceView = new WindView(this, R.layout.view_distance);
        distanceView.setWind(-1, getString(R.string.waiting_gps));
        ((FrameLayout) findViewById(R.id.hsi_container)).addView(distanceView);

        // May be null when no fix is known yet; onLocationReceived then returns and the waiting
        // text stays.
        onLocationReceived(getLastLocation());
    }

    @Override
    public void onLocationReceived(Location location) {
        if (location == null)
            return;
        float bearing = Coordinate.magneticBearingTo(location, target);
        double distance = Coordinate.distanceKm(location, target);
        // Example: a bearing of 90.4° rounds to 90 and is passed as 270, and 200° is passed as 20;
        // the text keeps the unrounded bearing.
        UnitFormatter formatter = new UnitFormatter(this);
        // The view turns the arrow by the opposite of the direction it is given.
        distanceView.setWind((Math.round(bearing) + 180) % 360, String.format(getString(R.string.distance_bearing),
                formatter.formatDistance(1, distance), bearing));
    }
}
