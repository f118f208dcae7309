/*
 * Tests MainActivity's menu (cache size, clear cache, about, donate, quit), the UTC clock and ad
 * banner in the main layout, and several classes used with no screen at all. The stub servers
 * start before each test. The cache test fills both the database cache table and the AFD directory
 * before asking for the size, so both sizing and clearing cover both stores.
 */
package org.syrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.syrivan.activities.About;
import org.syrivan.aviatool.MainActivity;
import org.syrivan.aviatool.donate.R;
import org.syrivan.services.DatabaseCache;
import org.syrivan.services.LocalService;
import org.syrivan.tools.BooleanParser;
import org.syrivan.tools.PowerLocation;
import org.syrivan.views.DigitalClockUTC;
import org.syrivan.views.GoogleAds;
import org.syrivan.views.ImageMapView;

/** Jobs 16 (cache), 17 (about, quit, donate), 20 (views placed by layouts), 21 (calls with no screen). */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    @Before
    public void servers() {
        AppHost.startServers();
    }

    @Test
    public void cacheSizeThenClearCache() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The database is the one behind the AviationTools singleton, which the activity built
        // just before has set up.
        SQLiteDatabase db = AviationTools.getInstance().getDatabase().getDatabase();
        new DatabaseCache<String>(db, "metar").save("LFPG 121200Z", "LFPG");
        File chart = new File(AviationTools.getInstance().getAfdDirectory(), "LFPG/LFPG_VAC.pdf");
        chart.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(chart);
        // 3000 bytes is reported as 3000 / 1024 ≈ 2.93 KB.
        out.write(new byte[3000]);
        out.close();
        shadowOf(main).clickMenuItem(R.id.menu_size);
        // The size dialog appears asynchronously, so the test polls for it while idling the
        // looper.
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog;
            }
        });
        assertEquals("Cache size: 2.93 KB", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

        // Clearing happens within the click: right after it, the cache table has no rows, the AFD
        // directory is empty (the LFPG subfolder included), and the toast is showing.
        shadowOf(main).clickMenuItem(R.id.menu_clear_cache);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "cache"));
        assertEquals(0, AviationTools.getInstance().getAfdDirectory().list().length);
        assertEquals(main.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutQuitAndDonateFromTheMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        Intent intent = shadowOf(main).getNextStartedActivity();
        About about = Robolectric.buildActivity(About.class, intent).setup().get();
        assertEquals(main.getString(R.string.app_name), ((TextView) about.findViewById(R.id.about_name)).getText().toString());
        assertEquals("Version " + AviationTools.getInstance().getVersionName(),
                ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        // The manifest is not debuggable: no donate item.
        assertFalse(main.toolbar.getMenu().findItem(R.id.menu_donate).isVisible());
        // The flag is set on the application's shared ApplicationInfo. The menu is then rebuilt
        // and the looper idled, so the donate item's visibility follows the flag. Clicking it
        // opens the store URI for the package.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        main.invalidateOptionsMenu();
        AppHost.idle();
        assertTrue(main.toolbar.getMenu().findItem(R.id.menu_donate).isVisible());
        shadowOf(main).clickMenuItem(R.id.menu_donate);
        assertEquals(Uri.parse("market://details?id=org.syrivan.aviatool.donate"), shadowOf(main).getNextStartedActivity().getData());

        // The quit item finishes the activity.
        shadowOf(main).clickMenuItem(R.id.menu_quit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void mainScreenShowsUtcClockAndAnEmptyBanner() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is +05:30 only while the activity is set up, and finally restores it
        // even if setup throws. The half-hour offset shifts both the hour and the minute, so any
        // local time slipping into the clock would show.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        ActivityController<MainActivity> controller;
        try {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
        } finally {
            TimeZone.setDefault(zone);
        }
        MainActivity main = controller.get();
        ViewGroup layout = main.findViewById(R.id.main_layout);
        // The clock and the banner sit at positions 2 and 3 in the main layout, and the banner has
        // no child views. The clock's text up to its last ':' must match k:mm in UTC, followed by
        // " UTC".
        String clock = ((DigitalClockUTC) layout.getChildAt(2)).getText().toString();
        assertEquals(0, ((GoogleAds) layout.getChildAt(3)).getChildCount());
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        assertEquals(DateFormat.format("k:mm", utc) + "", clock.substring(0, clock.lastIndexOf(':')));
        assertTrue(clock.endsWith(" UTC"));
        // Closing the screen lets the clock go.
        controller.destroy();
        // After destroy, no content observer is left on Settings.System.CONTENT_URI.
        assertTrue(shadowOf(main.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    @Test
    public void callsWithNoScreen() {
        LocalService service = Robolectric.buildService(LocalService.class).create().get();
        // The binder gives back the very service instance it came from.
        assertEquals(service, ((LocalService.LocalBinder) service.onBind(new Intent())).getService());

        // " Oui " with spaces parses as true, and "non" as false despite the default of true. An
        // unknown word such as "y" returns the default, here null.
        assertTrue(BooleanParser.parseBoolean(" Oui ", false));
        assertFalse(BooleanParser.parseBoolean("non", true));
        assertNull(BooleanParser.parseBoolean("y", null));

        PowerLocation location = new PowerLocation();
        location.setLatitude(48.8123);
        location.setLongitude(2.0731);
        // toString rounds to two decimals; the expected string is built with the same
        // default-locale String.format, so the decimal separator matches.
        assertEquals(String.format("Lat. %.2f Lng. %.2f", 48.81, 2.07), location.toString());

        ImageMapView map = new ImageMapView(RuntimeEnvironment.getApplication(), null);
        File file = map.getFileName();
        // The name is made from map type, zoom, scale, the 640x300 size and the coordinates, with
        // three decimals for latitude and four for longitude. The defaults are satellite, zoom 14
        // and scale 2. The parent directory already exists.
        assertEquals("satellite_z14_s2_640x300_48.810_2.0730.png", file.getName());
        assertTrue(file.getParentFile().isDirectory());
        // Each setter changes only its own part of the file name.
        map.setZoom(10);
        map.setScale(4);
        map.setMapType("roadmap");
        assertEquals("roadmap_z10_s4_640x300_48.810_2.0730.png", map.getFileName().getName());
    }
}
