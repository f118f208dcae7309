/*
 * Builds the five tabs of an airport screen, all for the one ICAO code passed to the constructor.
 * The pager calls getItem to create a tab's fragment and getPageTitle to label it. Both switches
 * use the same position order: 0 info, 1 weather, 2 NOTAM, 3 nearest airports, 4 map. That order
 * and getCount must stay in step. The map tab becomes a permission prompt when external storage
 * write access has not been granted.
 */
package org.syrivan.airport;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;

import org.syrivan.aviatool.donate.R;
import org.syrivan.fragments.AirportFragment;
import org.syrivan.fragments.AirportListFragment;
import org.syrivan.fragments.MapFragment;
import org.syrivan.fragments.NotamFragment;
import org.syrivan.fragments.PermissionsFragment;
import org.syrivan.fragments.WeatherFragment;

public class AirportPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = "AirportPagerAdapter";
    /**
     * Passed unchanged to every tab fragment, so all five pages show the same airport.
     */
    private final String airportIcao;
    /**
     * Used for the permission check and for loading the tab title strings.
     */
    private final Context context;


    public AirportPagerAdapter(Context context, FragmentManager fm, String airportIcao) {
        super(fm);
        this.airportIcao = airportIcao;
        this.context = context;
    }

    @Override
    public Fragment getItem(int pos) {
        Fragment fragment = null;
        switch (pos) {
            case 0:
                fragment = AirportFragment.newInstance(airportIcao);
                break;

            case 1:
                fragment = WeatherFragment.newInstance(airportIcao);
                break;

            case 2:
                fragment = NotamFragment.newInstance(airportIcao);
                break;

            case 3:
                // The nearest-airports list leaves out the airport this pager is showing.
                fragment = AirportListFragment.newInstanceExcluding(airportIcao);
                break;

            case 4:
                fragment = createMapFragment(airportIcao);
                break;
        }
        return fragment;
    }

    /**
     * The check runs only when the pager first builds page 4. FragmentPagerAdapter reattaches the
     * fragment it already made for a position rather than calling getItem again.
     */
    private Fragment createMapFragment(String icao) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return PermissionsFragment.newInstance();
        } else {
            return MapFragment.newInstance(icao);
        }
    }

    @Override
    public CharSequence getPageTitle(int pos) {
        switch (pos) {

            case 0:
                return context.getString(R.string.tab_infos);

            case 1:
                return context.getString(R.string.tab_weather);

            case 2:
                return context.getString(R.string.tab_notam);

            case 3:
                return context.getString(R.string.nearest);

            case 4:
                return context.getString(R.string.tab_map);
        }
        return "#Err";
    }

    @Override
    public int getCount() {
        // Must equal the number of cases in getItem and getPageTitle, since the pager asks for
        // positions 0 through getCount() - 1.
        return 5;
    }
}
