/*
 * Opens the airport screen on its weather page and runs it against the servers AppHost starts. It
 * checks what the METAR, TAF and winds-aloft sections display and what the cache table holds after
 * a forced refresh. For an airport with no report, it checks the nearby-station list and that
 * tapping a station loads that station's weather in place of the list. The static helpers open,
 * serveUntil, cacheRows and texts are shared with WeatherRulesTest; texts joins visible strings
 * with '|' so assertions can match label and value pairs as one string.
 */
package org.syrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.syrivan.activities.AirportActivity;
import org.syrivan.aviatool.donate.R;

/** Job 9: the weather page of the airport screen (AirportActivity, PAGE 1). */
@RunWith(RobolectricTestRunner.class)
public class WeatherJobsTest {
    private Application app;

    @Before
    public void setUp() {
        AppHost.startServers();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void metarTafAndWindsAloftShownAndRefreshed() throws Exception {
        // This test turns winds aloft on before the screen opens; the other test leaves it unset
        // and expects no WINDS rows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preferences_winds_aloft", true).commit();
        final AirportActivity activity = open("LFPG", 1);
        serveUntil(() -> !loading(activity));

        View metar = activity.findViewById(R.id.weather_metar);
        TextView raw = metar.findViewById(R.id.metar_raw);
        assertTrue(raw.getText().toString().startsWith("LFPG "));
        // Exactly one colour span covers the first four characters, the ICAO code.
        assertEquals(1, ((Spanned) raw.getText()).getSpans(0, 4, ForegroundColorSpan.class).length);
        TextView category = metar.findViewById(R.id.metar_category);
        assertEquals(app.getString(R.string.decode_vfr), category.getText().toString());
        assertEquals(app.getColor(R.color.color_vfr), category.getCurrentTextColor());
        String table = texts(metar);
        // texts ends each cell with '|', so label and value appear as adjacent fields.
        assertTrue(table, table.contains("QNH|1017 hPa (30.03 inHg)|"));
        assertTrue(table, table.contains("Visibility|10 km or more|"));
        String taf = texts(activity.findViewById(R.id.weather_taf));
        // (?s) lets .* cross line breaks; the BECMG group must start a new line, after optional
        // non-word characters, and be followed by its Forecast From row.
        assertTrue(taf, taf.matches("(?s)TAF\\|LFPG .*\n\\W*BECMG .*\\|Forecast From\\|.*"));
        String winds = texts(activity.findViewById(R.id.weather_aloft));
        assertTrue(winds, winds.contains("WINDS ALOFT|") && winds.contains("FL050\n     250/20\n     M02"));
        // The first load leaves one METAR row for LFPG in the cache.
        assertEquals(1, cacheRows("LFPG", "METAR"));

        shadowOf(activity).clickMenuItem(R.id.menu_refresh_weather);
        assertTrue(loading(activity));
        // peekNextStartedService leaves the service queued, so serveUntil still runs it; the two
        // rows afterwards show it downloaded again instead of reusing the fresh one.
        assertTrue(shadowOf(app).peekNextStartedService().getBooleanExtra("Force", false));
        serveUntil(() -> !loading(activity));
        assertEquals(2, cacheRows("LFPG", "METAR"));
        assertEquals(2, cacheRows("LFPG", "WINDS"));
        assertTrue(texts(activity.findViewById(R.id.weather_metar)).contains("LFPG "));
    }

    @Test
    public void airportWithoutWeatherListsNearbyStationsAndTapShowsTheirs() throws Exception {
        final AirportActivity activity = open("LFPZ", 1);
        serveUntil(() -> list(activity) != null && list(activity).getChildCount() > 0);
        // The list frame's parent is read so the heading above the list is part of the text.
        String page = texts((View) activity.findViewById(R.id.layout_list_fragment).getParent());
        assertTrue(page, page.startsWith("Weather unavailable|No weather report for LFPZ."));
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++)
            assertFalse(texts(list.getChildAt(i)).matches(".*\\|(LFPZ|LFFE|LFPK|LFAI|LFPC)\\|.*"));
        View first = list.getChildAt(0);
        assertEquals("LFPN", ((TextView) first.findViewById(R.id.airport_item_icao)).getText().toString());

        first.findViewById(R.id.airport_layout).performClick();
        serveUntil(() -> !loading(activity));
        View metar = activity.findViewById(R.id.weather_metar);
        assertTrue(texts(metar).startsWith("METAR|LFPN "));
        assertEquals(app.getString(R.string.decode_ifr), ((TextView) metar.findViewById(R.id.metar_category)).getText().toString());
        // Once a station's weather is shown, the list frame is gone from the layout.
        assertNull(activity.findViewById(R.id.layout_list_fragment));
        // This test leaves winds aloft unset, and no WINDS row is written for LFPN.
        assertEquals(0, cacheRows("LFPN", "WINDS"));
    }

    /**
     * Builds AirportActivity for the given ICAO and page index and takes it through setup, so it
     * is created, started and resumed before it is returned.
     */
    static AirportActivity open(String icao, int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AirportActivity.class)
                .putExtra("ICAO", icao).putExtra("PAGE", page);
        return Robolectric.buildActivity(AirportActivity.class, intent).setup().get();
    }

    /** Runs the services the screen starts (each answer may start the next) until the condition holds. */
    static void serveUntil(final Callable<Boolean> condition) throws Exception {
        // Each poll runs the queued services first and then tests the condition, so a chain where
        // one answer starts the next service advances one step per poll.
        AppHost.waitFor(() -> {
            AppHost.runStartedServices();
            return condition.call();
        });
    }

    static long cacheRows(String key, String type) {
        // A refresh that downloads again adds a row rather than replacing one, so this count grows
        // with each download for the key and type.
        return DatabaseUtils.longForQuery(AviationTools.getInstance().getDatabase().getDatabase(),
                "SELECT COUNT(*) FROM cache WHERE key = ? AND type = ?", new String[]{key, type});
    }

    /** The loading indicator shows until the last answer of the chain has arrived. */
    private static boolean loading(AirportActivity activity) {
        // The indicator is removed from the layout rather than hidden, since this checks only for
        // its absence.
        return activity.findViewById(R.id.weather_loading) != null;
    }

    private static RecyclerView list(AirportActivity activity) {
        View frame = activity.findViewById(R.id.layout_list_fragment);
        // Null until the list fragment's frame is in the layout.
        return frame == null ? null : (RecyclerView) frame.findViewById(R.id.airport_recycler_view);
    }

    /** The texts of the visible TextViews under a view, each followed by '|'. */
    static String texts(View view) {
        // A null or non-visible view contributes nothing, so a hidden section reads as an empty
        // string.
        if (view == null || view.getVisibility() != View.VISIBLE) return "";
        // A TextView's own text ends the walk, and its subclasses are treated the same way.
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}
