/*
 * Checks the NOTAM page of the airport screen. It covers the source label, the NOTAM text, the map
 * links placed over coordinates, the fallback to a cached copy with its saved date when a refresh
 * runs offline, and the empty result. WeatherJobsTest.open opens the page, and serveUntil runs the
 * page's requests until the given view is visible; shown, text and link then read the views.
 */
package org.syrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.syrivan.WeatherJobsTest.open;
import static org.syrivan.WeatherJobsTest.serveUntil;

import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.syrivan.activities.AirportActivity;
import org.syrivan.aviatool.donate.R;
import org.syrivan.tools.DateFormatter;

/** Job 10: the NOTAM page of the airport screen (AirportActivity, PAGE 2). */
@RunWith(RobolectricTestRunner.class)
public class NotamJobsTest {
    private Application app;

    @Before
    public void setUp() {
        AppHost.startServers();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void faaNotamsWithMapLinksThenRefreshOfflineShowsSavedCopyTime() throws Exception {
        final AirportActivity activity = open("LFPG", 2);
        // serveUntil keeps serving requests until the NOTAM text becomes visible.
        serveUntil(() -> shown(activity, R.id.notam_text));
        assertEquals("Source: FAA (International)", text(activity, R.id.notam_source));
        assertTrue(text(activity, R.id.notam_text).contains("A1250/"));
        URLSpan link = link(activity, "490035N 0023300E");
        // The link is built from the DMS text: 49 + 0/60 + 35/3600 = 49.00972.
        assertTrue(link.getURL(), link.getURL().startsWith("http://maps.google.com/maps?z=14&ll=49.00972"));
        assertFalse(shown(activity, R.id.notam_expired));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected wifi network forces the refresh to fall back on the cache.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(activity).clickMenuItem(R.id.menu_refresh_notam);
        // The refresh hides the text straight away.
        assertFalse(shown(activity, R.id.notam_text));
        serveUntil(() -> shown(activity, R.id.notam_expired));
        // The label's date is the saved time of the cache row for this ICAO and type, in
        // milliseconds, formatted the same way.
        long saved = DatabaseUtils.longForQuery(AviationTools.getInstance().getDatabase().getDatabase(),
                "SELECT date FROM cache WHERE key = 'LFPG' AND type = 'NOTAM'", null);
        assertEquals("Saved copy from " + DateFormatter.formatDate(app, new Date(saved)), text(activity, R.id.notam_expired));
        assertTrue(text(activity, R.id.notam_text).contains("A1250/"));
    }

    @Test
    public void siaSourceFromSettingsAndAirportWithoutNotams() throws Exception {
        // Committed before the page opens so that it applies to this page.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preferences_notam_source", "SIA").commit();
        final AirportActivity orly = open("LFPO", 2);
        serveUntil(() -> shown(orly, R.id.notam_text));
        assertEquals("Source: SIA (France)", text(orly, R.id.notam_source));
        assertTrue(text(orly, R.id.notam_text).startsWith("LFPO-A2210/"));
        // 48 + 43/60 + 36.50/3600 = 48.72680555.
        assertTrue(link(orly, "484336.50N 0022246.00E").getURL().contains("ll=48.72680555"));

        final AirportActivity none = open("LFPZ", 2);
        serveUntil(() -> shown(none, R.id.notam_error));
        assertEquals(app.getString(R.string.notam_empty), text(none, R.id.notam_error));
        // When there are no NOTAMs only the error view stays visible.
        assertTrue(!shown(none, R.id.notam_text) && !shown(none, R.id.notam_loading));
    }

    private static boolean shown(AirportActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(AirportActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The map link over the given text of the NOTAM. */
    private static URLSpan link(AirportActivity activity, String coordinates) {
        TextView view = activity.findViewById(R.id.notam_text);
        // LinkMovementMethod is what makes the spans clickable.
        assertTrue(view.getMovementMethod() instanceof LinkMovementMethod);
        Spanned notam = (Spanned) view.getText();
        int at = notam.toString().indexOf(coordinates);
        // The span must cover exactly the coordinate text, no more and no less.
        URLSpan[] links = notam.getSpans(at, at + coordinates.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals(at, notam.getSpanStart(links[0]));
        assertEquals(at + coordinates.length(), notam.getSpanEnd(links[0]));
        return links[0];
    }
}
