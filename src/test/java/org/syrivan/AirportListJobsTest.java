/*
 * Robolectric tests of the main screen's airport list and the screens it opens. Each test starts
 * the helper servers through AppHost and launches MainActivity with fine location granted and
 * started services run. It then reads the RecyclerView's child rows by their ICAO text. List
 * updates are asynchronous, so checks poll with AppHost.waitFor, and AppHost.idle runs after
 * clicks and fixes. The tall h2000dp screen keeps every result row laid out as a child, which
 * rows() relies on.
 */
package org.syrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.syrivan.activities.AirportActivity;
import org.syrivan.activities.Editor;
import org.syrivan.activities.Preferences;
import org.syrivan.aviatool.MainActivity;
import org.syrivan.aviatool.donate.R;
import org.syrivan.database.Airport;
import org.syrivan.dialogs.AirportDialogFragment;
import org.syrivan.hsi.ActivityHSI;
import org.syrivan.mapindex.VersionRequest;

/** Jobs 1-6: the main screen's airport list (favorites, search, nearest, rows and their menus). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AirportListJobsTest {
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void start() {
        AppHost.startServers();
    }

    @Test
    public void firstStartShowsFavorites() throws Exception {
        launch();
        showsRows("LFPB", "LFPG", "LFPN", "LFPO");
        assertEquals("Favorites", activity.getSupportActionBar().getSubtitle());
        // The database opened on first start must report the version the test data expects.
        assertEquals(148, AviationTools.getInstance().getDatabase().getVersion());
    }

    @Test
    public void searchFiltersAndShowsSubtitle() throws Exception {
        launch();
        search("LFPB");
        showsRows("LFPB");
        assertEquals("Search: LFPB", activity.getSupportActionBar().getSubtitle());
    }

    /** ICAO and IATA match from their start, the name anywhere with its words in order. */
    @Test
    public void searchMatchingRules() throws Exception {
        launch();
        // "kj" matches the start of KJFK regardless of case.
        search("kj");
        showsRows("KJFK");
        // "ORY" is not the start of LFPO, so this match comes from the IATA code.
        search("ORY");
        showsRows("LFPO");
        // "FPG" lies inside LFPG but not at its start, so nothing matches.
        search("FPG");
        showsRows();
        // "Paris" matches anywhere in the name, and the results come in ICAO order.
        search("Paris");
        showsRows("LFOB", "LFPB", "LFPG", "LFPO");
        search("le bourget");
        showsRows("LFPB");
        // The same words in reverse order find nothing, while "paris orly" below finds LFPO.
        search("orly paris");
        showsRows();
        search("paris orly");
        showsRows("LFPO");
    }

    @Test
    public void nearestShowsDistanceBearingAndEta() throws Exception {
        // An aircraft speed of 100 kt makes the distance text include an ETA, which showsDistance
        // checks.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("preferences_aircraft_speed", "100").commit();
        launch();
        Location fix = AppHost.fix(48.80, 2.30);
        shadowOf(locationManager()).simulateLocation(fix);
        // Lets the simulated fix be delivered before Nearest is chosen.
        AppHost.idle();
        assertTrue(menu().performIdentifierAction(R.id.menu_nearest, 0));
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The nearest list fills asynchronously, so the test waits for its 12 rows.
                return list.getAdapter().getItemCount() == 12;
            }
        });
        assertEquals("Nearest", activity.getSupportActionBar().getSubtitle());
        assertEquals(Arrays.asList("LFPO", "LFPN", "LFPZ", "LFPB"), rows().subList(0, 4));
        String text = ((TextView) row("LFPO").findViewById(R.id.airport_item_distance)).getText().toString();
        // Recomputes LFPO's distance, bearing and 100 kt ETA from the same fix and compares them
        // with the row's text.
        showsDistance(text, fix, 48.72333, 2.37944, 100);
    }

    /** Favorites carry their flight category; a row scrolled in for another airport does not. */
    @Test
    @Config(qualifiers = "h480dp")
    public void weatherRibbonsOnFavoritesOnly() throws Exception {
        // The weather list setting turns the category ribbons on; with the short h480dp screen
        // only some rows fit, so later scrolling rebinds recycled row views to other airports.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preferences_weather_list", true).commit();
        launch();
        shadowOf(locationManager()).simulateLocation(AppHost.fix(48.80, 2.30));
        AppHost.idle();
        assertTrue(menu().performIdentifierAction(R.id.menu_nearest, 0));
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for both the 12 rows and the LFPO ribbon, which becomes visible after the
                // rows appear.
                return list.getAdapter().getItemCount() == 12 && ribbon("LFPO").getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("VFR", ribbon("LFPO").getText().toString());
        // Twelve 150-pixel scrolls walk the list; after each one, every visible non-favorite row
        // must have its ribbon hidden, which fails if a recycled favorite's ribbon stays shown.
        for (int step = 0; step < 12; step++) {
            list.scrollBy(0, 150);
            AppHost.idle();
            for (String icao : rows())
                if (!((CheckBox) row(icao).findViewById(R.id.airport_item_favorite)).isChecked())
                    assertEquals(icao, View.GONE, ribbon(icao).getVisibility());
        }
    }

    @Test
    public void favoriteToggleFromRowAndAirportPage() throws Exception {
        launch();
        showsRows("LFPB", "LFPG", "LFPN", "LFPO");
        row("LFPO").findViewById(R.id.airport_item_favorite).performClick();
        // Checked with no idle, so unchecking the star writes to the database immediately.
        assertFalse(Airport.findByIcao("LFPO").getFavorite());

        Intent page = new Intent(activity, AirportActivity.class).putExtra("ICAO", "LFPT");
        // A second screen, opened on LFPT, which is not a favorite at first.
        AirportActivity airportPage = Robolectric.buildActivity(AirportActivity.class, page).setup().get();
        AppHost.runStartedServices();
        CheckBox favorite = (CheckBox) airportPage.findViewById(R.id.info_favorite);
        assertFalse(favorite.isChecked());
        favorite.performClick();
        assertTrue(Airport.findByIcao("LFPT").getFavorite());

        // Back on the main screen, the favorites list must now drop LFPO and include LFPT.
        shadowOf(activity).clickMenuItem(R.id.menu_favorites);
        showsRows("LFPB", "LFPG", "LFPN", "LFPT");
    }

    @Test
    public void favoritesBackupAndRestoreInSettings() throws Exception {
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        AppHost.idle();
        // Restore starts disabled and is enabled by the successful backup below.
        assertFalse(settings.findPreference("preferences_restore_favorites").isEnabled());
        clickPreference(settings, "preferences_save_favorites");
        assertEquals("Backup favorites : OK !", ShadowToast.getTextOfLatestToast());
        // The backup writes one ICAO per line, in the favorites' order.
        assertEquals(Arrays.asList("LFPB", "LFPG", "LFPN", "LFPO"), favoritesFile());
        assertTrue(settings.findPreference("preferences_restore_favorites").isEnabled());

        // Changing the favorites after the backup shows that restore replaces the whole set: LFPG
        // comes back and KJFK is dropped.
        Airport.setFavoriteByIcao("LFPG", false);
        Airport.setFavoriteByIcao("KJFK", true);
        clickPreference(settings, "preferences_restore_favorites");
        assertEquals("Restore favorites : OK !", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("LFPB", "LFPG", "LFPN", "LFPO"), favorites());
    }

    /** A failed backup leaves no file; a restore replaces the set, skips unknown codes, and an empty file clears it. */
    @Test
    public void favoritesFileRules() throws Exception {
        File file = AviationTools.getInstance(RuntimeEnvironment.getApplication()).getFavoriteFile();
        // A file is written first, so the failed backup must be seen removing it.
        write(file, "KJFK\n");
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        AppHost.idle();
        // With no favorites, the backup reports an error.
        AviationTools.getInstance().getDatabase().setFavoritesIcao(Collections.<String>emptyList());
        clickPreference(settings, "preferences_save_favorites");
        assertEquals("Backup favorites : Error !", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());

        // LFPG and KTEB are known and ZZZZ is not; the restored set comes back in ICAO order, not
        // file order.
        write(file, "LFPG\nKTEB\nZZZZ\n");
        clickPreference(settings, "preferences_restore_favorites");
        assertEquals(Arrays.asList("KTEB", "LFPG"), favorites());
        // An empty file still counts as a successful restore and leaves no favorites.
        write(file, "");
        clickPreference(settings, "preferences_restore_favorites");
        assertEquals("Restore favorites : OK !", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), favorites());
    }

    @Test
    public void phoneButtonOpensDialogAndDialer() throws Exception {
        launch();
        showsRows("LFPB", "LFPG", "LFPN", "LFPO");
        row("LFPN").findViewById(R.id.airport_item_phone).performClick();
        AppHost.idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AirportDialogFragment.TAG);
        // Buttons are collected depth-first from the dialog's view tree; the first two are LFPN's
        // ATIS and Tower numbers.
        List<Button> buttons = buttons(dialog.getDialog().getWindow().getDecorView(), new ArrayList<Button>());
        assertEquals("+33199001004 (ATIS)", buttons.get(0).getText().toString());
        assertEquals("+33199001005 (Tower)", buttons.get(1).getText().toString());
        buttons.get(1).performClick();
        // Clicking a number starts ACTION_DIAL with a tel: URI, which opens the dialer rather than
        // placing the call.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+33199001005", dial.getDataString());
    }

    @Test
    public void rowMenuDialsGoesToAndEdits() throws Exception {
        launch();
        showsRows("LFPB", "LFPG", "LFPN", "LFPO");
        rowMenu("LFPN", "+33199001004 (ATIS)");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+33199001004", dial.getDataString());

        rowMenu("LFPN", "Go to");
        Intent goTo = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityHSI.class.getName(), goTo.getComponent().getClassName());
        // The fix is simulated before the HSI screen is built, so the onLocationReceived call in
        // its onCreate has a location to use.
        Location fix = AppHost.fix(48.60, 2.00);
        shadowOf(locationManager()).simulateLocation(fix);
        ActivityHSI hsi = Robolectric.buildActivity(ActivityHSI.class, goTo).setup().get();
        // Speed 0 makes showsDistance require that the go-to text has no ETA.
        showsDistance(((TextView) hsi.findViewById(R.id.wind_text)).getText().toString(), fix, 48.7519, 2.10619, 0);

        // The local database version is set from the server's reply before the editor item is
        // chosen; the Editor intent then appears asynchronously, so the test polls for it.
        AviationTools.getInstance().getDatabase().setVersion(new VersionRequest().fetch().getVersion());
        rowMenu("LFPN", "Airport editor");
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Editor.class.getName(), edit.getComponent().getClassName());
        assertEquals("LFPN", edit.getStringExtra("ICAO"));
    }

    @Test
    public void rowMenuDeleteRemovesLocallyThenOnServer() throws Exception {
        launch();
        search("KDXR");
        showsRows("KDXR");
        rowMenu("KDXR", "Delete");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete KDXR from the database?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the confirmation must be enough for the local delete and the empty search
        // list; the server's reply is only awaited afterwards, as a toast.
        AppHost.idle();
        assertNull(Airport.findByIcao("KDXR"));
        showsRows();
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Server response : 1".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private void launch() throws Exception {
        // Fine location is granted so the GPS provider passes the permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Services started during launch run before the list is looked up.
        AppHost.runStartedServices();
        list = (RecyclerView) activity.findViewById(R.id.fragment_list);
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void search(String query) {
        menu().findItem(R.id.menu_search).expandActionView();
        ((SearchView) menu().findItem(R.id.menu_search).getActionView()).setQuery(query, true);
    }

    private void showsRows(final String... icaos) throws Exception {
        // Polls until the visible rows equal the expected codes in order; with no arguments, it
        // waits for an empty list.
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows().equals(Arrays.asList(icaos));
            }
        });
    }

    private List<String> rows() {
        List<String> icaos = new ArrayList<String>();
        // Reads only the laid-out children, not the adapter, so rows off screen are not included.
        for (int i = 0; i < list.getChildCount(); i++)
            icaos.add(((TextView) list.getChildAt(i).findViewById(R.id.airport_item_icao)).getText().toString());
        return icaos;
    }

    private View row(String icao) {
        // A code not on screen gives index -1, for which getChildAt returns null.
        return list.getChildAt(rows().indexOf(icao));
    }

    private TextView ribbon(String icao) {
        return row(icao).findViewById(R.id.airport_item_category);
    }

    /** Long-presses the row and picks the context menu item with this title. */
    private void rowMenu(String icao, String title) {
        row(icao).findViewById(R.id.airport_layout).performLongClick();
        AppHost.idle();
        // The long-press menu is the newest AlertDialog, and every item whose text equals the
        // title is clicked.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (title.equals(items.getAdapter().getItem(i).toString())) items.performItemClick(null, i, i);
        AppHost.idle();
    }

    private void clickPreference(Preferences settings, String key) {
        ListView view = settings.getListView();
        ListAdapter adapter = view.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) view.performItemClick(null, i, adapter.getItemId(i));
        AppHost.idle();
    }

    private static List<Button> buttons(View view, List<Button> found) {
        if (view instanceof Button) found.add((Button) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) buttons(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** "d.dd NM, bearing bbb° M[ ETA h:mm]": distance, magnetic bearing and ETA at speed kt (0: none). */
    private static void showsDistance(String text, Location from, double latitude, double longitude, int speed) {
        // Example: "12.34 NM, bearing 045° M ETA 0:07" yields 12.34, 045, 0 and 07; the ETA group
        // is optional.
        Matcher m = Pattern.compile("([\\d.]+) NM, bearing (\\d{3})° M(?: ETA (\\d+):(\\d\\d))?").matcher(text);
        assertTrue(text, m.matches());
        float[] result = new float[2];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), latitude, longitude, result);
        // distanceBetween fills in metres and the initial true bearing; dividing by 1852 converts
        // metres to nautical miles.
        double nm = result[0] / 1852.0;
        assertEquals(nm, Double.parseDouble(m.group(1)), 0.006);
        double declination = new GeomagneticField((float) from.getLatitude(), (float) from.getLongitude(), 0,
                System.currentTimeMillis()).getDeclination();
        // Subtracting the local declination turns the true bearing into a magnetic one, folded
        // into 0 to 360: true 10° with declination 12° gives -2, then 358.
        double bearing = ((result[1] - declination) % 360 + 360) % 360;
        assertEquals(bearing, Double.parseDouble(m.group(2)), 1.0);
        // Otherwise the ETA in minutes is nm / speed × 60, truncated: 12.34 NM at 100 kt gives 7,
        // matching "0:07".
        if (speed == 0) assertNull(m.group(3));
        else assertEquals((int) (60.0 / speed * nm), Integer.parseInt(m.group(3)) * 60 + Integer.parseInt(m.group(4)));
    }

    private static List<String> favorites() {
        return AviationTools.getInstance().getDatabase().getFavoritesIcao();
    }

    private static List<String> favoritesFile() throws Exception {
        return Files.readAllLines(AviationTools.getInstance().getFavoriteFile().toPath());
    }

    private static void write(File file, String text) throws Exception {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }
}
