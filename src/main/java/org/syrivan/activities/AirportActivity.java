/*
 * Airport screen. It reads the ICAO code and start page from the intent extras and titles the
 * toolbar with the code and, when the database knows it, the airport name. On a fresh start it
 * places an AirportPagerFragment, given the same extras as arguments, in the content area and an
 * AirportListFragment in the start drawer. The drawer toggle links toolbar and drawer, and Back
 * closes an open drawer before leaving the screen.
 */
package org.syrivan.activities;

import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

import org.syrivan.aviatool.donate.R;
import org.syrivan.airport.AirportPagerFragment;
import org.syrivan.database.Airport;
import org.syrivan.fragments.AirportListFragment;

/**
 * Airport pages (extras ICAO and PAGE) with the airport list in a navigation drawer. The list's
 * favorites, search and nearest items open the drawer.
 */
public class AirportActivity extends ActivityGPS {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_airport);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String icao = getIntent().getStringExtra("ICAO");
        // PAGE defaults to 0 when the extra is missing.
        int page = getIntent().getIntExtra("PAGE", 0);

        getSupportActionBar().setTitle(icao);
        // A missing ICAO leaves the title empty and skips the lookup, so no subtitle is set.
        Airport airport = (icao != null) ? Airport.findByIcao(icao) : null;
        if (airport != null)
            getSupportActionBar().setSubtitle(airport.getName());

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        // Registered as a drawer listener so the toggle's icon follows the drawer as it slides.
        drawerLayout.addDrawerListener(drawerToggle);

        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            AirportPagerFragment pager = new AirportPagerFragment();
            Bundle args = new Bundle();
            args.putString("ICAO", icao);
            args.putInt("PAGE", page);
            pager.setArguments(args);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.airport_content, pager, "AirportPager")
                    .replace(R.id.airport_drawer, AirportListFragment.newInstance(), "AirportList")
                    .commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the activity state is restored, so the toggle icon matches whether the drawer
        // was left open.
        drawerToggle.syncState();
    }

    @Override
    public void onBackPressed() {
        if (isDrawerOpen())
            drawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    /**
     * Is the drawer open?
     */
    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * Open the drawer
     */
    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }
}
