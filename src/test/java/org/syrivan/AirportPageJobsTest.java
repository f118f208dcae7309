/*
 * Drives AirportActivity and MapActivity under Robolectric against the stub servers, checking the
 * airport's Infos page, the drawer's favorites, search and nearest lists, the Nearby page and the
 * map pages. setUp starts the servers and grants location and storage permissions before any
 * activity is built. open builds the activity on a chosen pager page, and the helpers texts,
 * icaos, pageOf, mapOf and findRecycler read results out of the view tree. Location fixes are
 * pushed through the shadow LocationManager and only reach listeners once the main looper is
 * idled. Results from real background threads are polled with AppHost.waitFor.
 */
package org.syrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.syrivan.activities.AirportActivity;
import org.syrivan.activities.MapActivity;
import org.syrivan.aviatool.donate.R;
import org.syrivan.fragments.AirportListFragment;
import org.syrivan.fragments.MapFragment;

/** Jobs 7 (airport page: Infos, drawer list), 11 (Nearby page) and 12 (Map page, full-screen map). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class AirportPageJobsTest {

    /**
     * The application every test shares; permissions are granted and denied on its shadow, and
     * started activities are read back from it.
     */
    private Application app;

    @Before
    public void setUp() {
        // Runs before each test, so any activity or service built afterwards finds the replacement
        // servers already up.
        AppHost.startServers();
        app = RuntimeEnvironment.getApplication();
        // Fine and coarse location are both granted so the pages can receive fixes; the map test
        // later denies them again to check the path with no location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void infosPageShowsTheAirportItsChartsAndDistanceOnceAFixArrives() throws Exception {
        // An empty PDF named after the airport must exist in the user directory before the
        // activity opens, so that the Infos page lists it as the row "User : LFPG_mine" after the
        // published charts.
        new FileOutputStream(new File(AviationTools.getInstance(app).getUserDirectory(), "LFPG_mine.pdf")).close();
        AirportActivity activity = open("LFPG", 0);
        // The services the activity started are run to completion first; the user chart row is
        // then polled for, because it comes last and so marks the page as filled.
        AppHost.runStartedServices();
        View infos = activity.findViewById(R.id.infos_linear);
        AppHost.waitFor(() -> texts(infos).contains("User : LFPG_mine"));

        assertEquals("LFPG", activity.getSupportActionBar().getTitle());
        String shown = texts(infos);
        // texts joins every TextView in tree order with '|', so this pattern fixes the order of
        // the rows: name, sun times in UTC with two-digit hours, coordinates, altitude, contacts,
        // frequencies, runway, comments, the distance placeholder, then the charts.
        assertTrue(shown, shown.matches(".*\\|Name\\|Paris Charles de Gaulle\\|Sunrise\\|\\d\\d:\\d\\dUTC\\|.*"
                + "\\|Sunset\\|\\d\\d:\\d\\dUTC\\|.*\\|Coordinates\\|Lat/Lng 49.013°/2.550°\\|.*\\|Altitude\\|392 ft\\|"
                + ".*\\|\\+33199001001 \\(Tower\\)\\|.*\\|Tower\\|119.250\\|Ground\\|121.800\\|"
                + ".*\\|08L \\(082°\\) / 26R \\(262°\\)\\|Length : 4215 m x 45 m \\(paved\\)\\|.*"
                + "\\|Main hub of Air France.*\\|Waiting for a location fix…\\|"
                + "LFPG Aerodrome chart\\|LFPG Visual approach chart\\|User : LFPG_mine\\|"));

        // A fix south of the airport replaces the placeholder once the looper runs. The row must
        // then show a number, a unit word, a three-digit magnetic bearing and an ETA under one
        // hour.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(AppHost.fix(48.72333, 2.37944));
        AppHost.idle();
        assertTrue(texts(infos), texts(infos).matches(".*\\|\\d+(\\.\\d+)? \\w+, bearing \\d{3}° M ETA 0:\\d\\d\\|.*"));
    }

    @Test
    public void drawerListsFavoritesSearchResultsAndNearestAndOpensAnAirport() throws Exception {
        // Page 0 opens, and the drawer starts with the four favorites in ICAO order.
        AirportActivity activity = open("LFPG", 0);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        View list = activity.findViewById(R.id.airport_drawer);
        assertEquals("LFPB|LFPG|LFPN|LFPO|", icaos(list));

        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("KL", true);
        AppHost.waitFor(() -> icaos(list).equals("KLDJ|KLGA|"));
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(list));

        // The drawer is closed without animation so that the next opening can be seen. Once a fix
        // arrives, the nearest menu item must be enabled.
        drawer.closeDrawer(list, false);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(AppHost.fix(40.6413, -73.7781));
        AppHost.idle();
        MenuItem nearest = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_nearest);
        assertTrue(nearest.isEnabled());
        shadowOf(activity).clickMenuItem(R.id.menu_nearest);
        // Only the first three nearest airports are checked, by prefix, in distance order from the
        // fix.
        AppHost.waitFor(() -> icaos(list).startsWith("KJFK|KLGA|KFRG|"));
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(list));

        shadowOf(activity).clickMenuItem(R.id.menu_favorites);
        // The favorites item brings back the same four favorites that the drawer showed at start.
        AppHost.waitFor(() -> icaos(list).equals("LFPB|LFPG|LFPN|LFPO|"));

        // Index 2 is the third favorite, LFPN. Clicking its row starts a new AirportActivity whose
        // ICAO extra is that code.
        findRecycler(list).getChildAt(2).findViewById(R.id.airport_layout).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AirportActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("LFPN", started.getStringExtra("ICAO"));
    }

    @Test
    public void nearbyPageListsTheAirportsAroundItWithoutItself() throws Exception {
        // Page index 3 holds the AirportListFragment. Its list fills asynchronously, so the test
        // waits for a first row before comparing the exact order, which leaves out LFPG itself.
        AirportActivity activity = open("LFPG", 3);
        View page = pageOf(activity, AirportListFragment.class).getView();
        AppHost.waitFor(() -> !icaos(page).isEmpty());
        assertEquals("LFPB|LFFE|LFPC|LFPO|LFPT|LFPK|LFPZ|LFPN|LFPM|LFAI|LFOB|", icaos(page));
    }

    @Test
    public void mapPageAndFullScreenMapShowNeighboursRouteTypesAndOpenAMarkersAirport() throws Exception {
        AirportActivity activity = open("LFPG", 4);
        // Page index 4 holds the MapFragment. Its map carries 12 markers, with the airport's own
        // marker first, and 6 polylines.
        GoogleMap map = mapOf(pageOf(activity, MapFragment.class));
        assertEquals(12, map.getMarkers().size());
        assertEquals("LFPG", map.getMarkers().get(0).getTitle());
        assertEquals(6, map.getPolylines().size());

        // Robolectric only records the started intent, so the test builds MapActivity from that
        // intent itself.
        shadowOf(activity).clickMenuItem(R.id.menu_fullscreen);
        Intent full = shadowOf(app).getNextStartedActivity();
        assertEquals("LFPG", full.getStringExtra("ICAO"));

        // The fix is simulated before MapActivity is built. The full map then adds one route
        // polyline, last in its list, whose second point is the fix, for 6 + 6 + 1 polylines in
        // all.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(AppHost.fix(48.72333, 2.37944));
        MapActivity mapActivity = Robolectric.buildActivity(MapActivity.class, full).setup().get();
        MapFragment fragment = (MapFragment) mapActivity.getSupportFragmentManager().findFragmentByTag("MapFragment");
        GoogleMap fullMap = mapOf(fragment);
        assertEquals(12, fullMap.getMarkers().size());
        Polyline route = fullMap.getPolylines().get(fullMap.getPolylines().size() - 1);
        assertEquals(0x90f00000, route.getColor());
        assertEquals(48.72333, route.getPoints().get(1).latitude, 1e-6);
        assertEquals(6 + 6 + 1, fullMap.getPolylines().size());

        // Each click on the view item changes the map type. One click gives satellite, and three
        // clicks in all bring it back to normal.
        shadowOf(mapActivity).clickMenuItem(R.id.menu_view);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, fullMap.getMapType());
        shadowOf(mapActivity).clickMenuItem(R.id.menu_view);
        shadowOf(mapActivity).clickMenuItem(R.id.menu_view);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, fullMap.getMapType());

        Marker orly = null;
        // The marker is looked up by title, and onInfoWindowClick is called directly, as the map
        // would call it. It opens an AirportActivity for that marker's ICAO.
        for (Marker m : fullMap.getMarkers()) if (m.getTitle().equals("LFPO")) orly = m;
        fragment.onInfoWindowClick(orly);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AirportActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("LFPO", opened.getStringExtra("ICAO"));

        // Without the location permission the map still opens, with no route.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The earlier fix is still in place, so the drop to 6 polylines comes from the denied
        // permission alone. The 12 markers are unchanged.
        mapActivity = Robolectric.buildActivity(MapActivity.class, full).setup().get();
        fullMap = mapOf((MapFragment) mapActivity.getSupportFragmentManager().findFragmentByTag("MapFragment"));
        assertEquals(12, fullMap.getMarkers().size());
        assertEquals(6, fullMap.getPolylines().size());
    }

    /**
     * Builds the activity through setup (create, start, resume, visible). The ICAO extra picks the
     * airport and PAGE picks the pager page it opens on.
     */
    static AirportActivity open(String icao, int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AirportActivity.class).putExtra("ICAO", icao).putExtra("PAGE", page);
        return Robolectric.buildActivity(AirportActivity.class, intent).setup().get();
    }

    /** Lets the drawer's slide run to its end, as the frames of a second would. */
    private static void settle(DrawerLayout drawer) {
        // Moving the looper's clock on by a second runs the queued animation frames. computeScroll
        // then completes the drawer's drag-helper settle, and the last idle runs any callbacks it
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        AppHost.idle();
    }

    private static <T extends Fragment> T pageOf(AirportActivity activity, Class<T> type) {
        // The pages are child fragments of the fragment tagged "AirportPager", and the first
        // instance of the requested type is returned. A page that has not been created yet ends in
        // an AssertionError.
        for (Fragment f : activity.getSupportFragmentManager().findFragmentByTag("AirportPager").getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static GoogleMap mapOf(MapFragment fragment) {
        // This relies on getMapAsync calling back before it returns; the one-element array lets
        // the lambda store the map. If the callback ran later, the result would be null.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /**
     * Searches depth-first in child order and returns the view itself if it is a RecyclerView.
     * Returns null when no RecyclerView is found.
     */
    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The ICAO codes of the rows the list shows, in order. */
    private static String icaos(View list) {
        // Only rows laid out as child views are counted, not every adapter item, so the result
        // depends on the screen height set in @Config. A view with no RecyclerView inside throws a
        // NullPointerException.
        RecyclerView recycler = findRecycler(list);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < recycler.getChildCount(); i++)
            all.append(((TextView) recycler.getChildAt(i).findViewById(R.id.airport_item_icao)).getText()).append('|');
        return all.toString();
    }

    /**
     * Walks the tree depth-first: each TextView adds its text and a '|', and its own children are
     * never visited; other leaves add nothing. For example, rows "Tower" and "119.250" give
     * "Tower|119.250|".
     */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}
