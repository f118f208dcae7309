/*
 * Checks the parsing, conversion, formatting and caching rules behind the weather, NOTAM and
 * widget screens, mostly by building Metar and view objects directly instead of opening
 * activities. metar() wraps a raw report so unit conversions and categories can be tested on one
 * string, and putValue then overrides decoded fields. Cache and offline cases go through serve,
 * which starts ServerService with a ResultReceiver and returns the bundle it gets. cacheRows and
 * savedAt then read the cache table to compare row counts and timestamps with what the service
 * returned.
 */
package org.syrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.syrivan.WeatherJobsTest.cacheRows;
import static org.syrivan.WeatherJobsTest.texts;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.ContextThemeWrapper;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.syrivan.aviatool.donate.R;
import org.syrivan.notam.CoordinateLinker;
import org.syrivan.notam.NotamFetcher;
import org.syrivan.notam.NotamResult;
import org.syrivan.services.DatabaseCache;
import org.syrivan.services.ServerService;
import org.syrivan.tools.DateFormatter;
import org.syrivan.views.WeatherTableView;
import org.syrivan.views.WeatherView;
import org.syrivan.weather.Forecast;
import org.syrivan.weather.Metar;
import org.syrivan.weather.Taf;
import org.syrivan.weather.WeatherFetcher;
import org.syrivan.weather.WeatherFormatter;
import org.syrivan.weather.WeatherXmlHandler;
import org.syrivan.weather.WindAloft;

/** The rules the weather, NOTAM and widget jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {
    private Application app;
    /**
     * A context wrapped in the app theme, used for the views these tests build outside any
     * activity.
     */
    private Context themed;

    @Before
    public void setUp() {
        AppHost.startServers();
        app = RuntimeEnvironment.getApplication();
        themed = new ContextThemeWrapper(app, R.style.AppTheme);
    }

    @Test
    public void metarVisibilityPressureAndCategory() {
        // In these checks index 1 gives metres and hectopascals, index 0 statute miles and inches
        // of mercury: 3500 m / 1609.344 ≈ 2.17 SM and 1016 hPa × 0.02953 ≈ 30.00 inHg.
        Metar m = metar("LFXX 151200Z 24010KT 3500 BR OVC006 Q1016");
        assertEquals(3500, m.getVisibility(1), 0);
        // The leading zero of 0800 still reads as 800 m.
        assertEquals(800, metar("LFXX 151200Z 24010KT 0800 FG VV002 Q1016").getVisibility(1), 0);
        assertEquals(2.17, m.getVisibility(0), 0.005);
        assertEquals(1016, m.getAltimeter(1), 0);
        assertEquals(30.00, m.getAltimeter(0), 0.005);
        m = metar("KXXX 151151Z 31015KT 1/2SM BR OVC004 A2992");
        assertEquals(0.5, m.getVisibility(0), 0);
        // A whole number and a fraction before SM add up: 1 + 1/2 = 1.5.
        assertEquals(1.5, metar("KXXX 151151Z 31015KT 1 1/2SM BR OVC004 A2992").getVisibility(0), 0);
        // 0.5 SM × 1609.344 ≈ 804.7 m, and A2992 gives 29.92 inHg, about 1013 hPa.
        assertEquals(804.7, m.getVisibility(1), 0.05);
        assertEquals(29.92, m.getAltimeter(0), 0);
        assertEquals(1013, m.getAltimeter(1), 0);
        // CAVOK reads as 10 in unit 0, while 10SM reads as 9999 in unit 1 instead of about 16093
        // m.
        assertEquals(10, metar("LFXX 151200Z 24010KT CAVOK 12/08 Q1017").getVisibility(0), 0);
        assertEquals(9999, metar("KXXX 151151Z 31015KT 10SM FEW050 A3012").getVisibility(1), 0);
        m = metar("LFXX 151200Z 24010KT");
        // A report with no visibility or pressure group returns -9999.99 in both units; decoded
        // fields set through putValue then take over.
        assertEquals(-9999.99, m.getVisibility(1), 0);
        assertEquals(-9999.99, m.getAltimeter(1), 0);
        m.putValue("visibility_statute_mi", "3.00");
        m.putValue("altim_in_hg", "30.12");
        // 3.00 SM × 1609.344 ≈ 4828 m and 30.12 inHg × 33.864 ≈ 1020 hPa.
        assertEquals(4828.0, m.getVisibility(1), 0.5);
        assertEquals(1020, m.getAltimeter(1), 0);

        String[] byCode = {"XYZ", "VFR", "MVFR", "LIFR", "IFR"};
        // The index into byCode is the expected code, so an unknown category is 0, and the loop
        // leaves IFR in place for the colour check.
        for (int code = 0; code < byCode.length; code++) {
            m.putValue("flight_category", byCode[code]);
            assertEquals(code, m.getFlightCategoryCode());
        }
        assertEquals(app.getColor(R.color.color_ifr), m.getFlightCategoryColor(app));
        m.putValue("flight_category", "XYZ");
        // An unknown category has no colour and gives -1.
        assertEquals(-1, m.getFlightCategoryColor(app));
    }

    @Test
    public void metarAgeRowsAndRecentness() {
        String[] warnings = {"", "Expired|This report is more than one hour old|", "Expired|This report is more than two hours old|"};
        // Index 0 has no warning, and its colour is never checked.
        int[] colors = {0, 0xFFFF7F27, 0xFFFF0000};
        for (int i = 0; i < 3; i++) {
            // Ages of 30, 90 and 150 minutes fall under one hour, over one hour and over two
            // hours.
            int age = 30 + 60 * i;
            Metar m = metar("LFXX 151200Z 24010KT CAVOK 12/08 Q1017");
            // Changing observation_time, in UTC ISO form, changes isRecent: only the 30-minute
            // report counts as recent.
            m.putValue("observation_time", iso(System.currentTimeMillis() - age * 60000L));
            assertEquals(i == 0, m.isRecent());
            WeatherTableView table = new WeatherTableView(themed);
            table.displayMetar(m);
            String rows = texts(table);
            // The age text must be followed directly by the warning pair, and Expired appears only
            // for the two older reports.
            assertTrue(rows, rows.contains(" (" + age + " min ago)|" + warnings[i]) && rows.contains("Expired") == (i > 0));
            // The warning colour is read from the second cell of the table's second row.
            TableRow second = (TableRow) ((TableLayout) table.findViewById(R.id.metar_table)).getChildAt(1);
            if (i > 0) assertEquals(colors[i], ((TextView) second.getChildAt(1)).getCurrentTextColor());
        }
        // A report without an observation time is not recent.
        assertFalse(metar("LFXX 151200Z 24010KT").isRecent());
    }

    @Test
    public void formatterBreaksLinesAndColoursCodes() {
        // Each BECMG or PROB group starts a new line indented by two spaces, and PROB30 stays
        // joined to the TEMPO that follows it.
        assertEquals("TAF LFXX 151100Z 1512/1612 24012KT 9999\n  BECMG 1518/1521 25015KT\n  PROB30 TEMPO 1600/1603 TSRA",
                WeatherFormatter.formatLines("TAF LFXX 151100Z 1512/1612 24012KT 9999 BECMG 1518/1521 25015KT PROB30 TEMPO 1600/1603 TSRA"));
        // The METAR prefix is dropped, and the ICAO, CAVOK and the CB suffix each get a font tag
        // with the scheme's colour; other groups stay plain.
        assertEquals("<font color=\"#B0B0FF\">LFXX</font> 151200Z <font color=\"#3FFF71\">CAVOK</font>"
                        + " FEW020<font color=\"#FF3F3F\">CB</font>",
                WeatherFormatter.colorizeReport(app, "METAR LFXX 151200Z CAVOK FEW020CB", false, new WeatherFormatter.ColorScheme()));
    }

    @Test
    public void tafParsedIntoForecasts() throws Exception {
        // The first forecast starts at the TAF's own valid-from time.
        Taf taf = WeatherFetcher.fetchTaf("LFPO");
        assertTrue(taf.getRawText().startsWith("TAF LFPO "));
        assertEquals(2, taf.forecasts.size());
        assertEquals(taf.getValidTimeFrom(), taf.forecasts.get(0).getTimeFrom());
        assertEquals(2, taf.forecasts.get(0).skyConditions.size());
        // The second forecast is the TEMPO group with its own wind, gust, weather string and one
        // cloud layer.
        Forecast tempo = taf.forecasts.get(1);
        assertEquals("TEMPO", tempo.getValue("change_indicator"));
        assertEquals(240, tempo.getWindDirection());
        assertEquals(28, tempo.getWindGust());
        assertEquals("SHRA", tempo.getWxString());
        assertEquals(1, tempo.skyConditions.size());
        assertEquals(1000, tempo.skyConditions.get(0).getCloudBaseFeet());
        assertEquals("TCU", tempo.skyConditions.get(0).getCloudType());
        // An airport with no TAF gives null rather than an empty Taf.
        assertNull(WeatherFetcher.fetchTaf("LFPZ"));

        // An element's text handed over in pieces is kept whole.
        WeatherXmlHandler handler = new WeatherXmlHandler("LFXX", 0);
        // The data, METAR and raw_text elements are opened in order before the text arrives, as a
        // parser would.
        for (String tag : new String[] {"data", "METAR", "raw_text"}) handler.startElement("", tag, tag, null);
        handler.characters("LFXX 1512".toCharArray(), 0, 9);
        handler.characters("00Z 24010KT".toCharArray(), 0, 11);
        // Both pieces are joined into one raw text.
        assertEquals("LFXX 151200Z 24010KT", ((Metar) handler.getResult()).getRawText());
    }

    @Test
    public void coordinateFormatsLinkedFirstPerLine() {
        // Splitting with limit -1 keeps the empty string after the final line break, as lines[5]
        // shows.
        String[] lines = new CoordinateLinker("CRANE AT 490035N 0023300E, HGT.\nTWY 484512N/0020618E AND 484500N/0020600E\n"
                + "OBST 484336.50N 0022246.00E.\nMAST 403830S/0734700O\nRWY 08L CLSD").toString().split("\n", -1);
        // 490035N 0023300E gives 49 + 0/60 + 35/3600 ≈ 49.00972 and 2 + 33/60 = 2.55; the comma
        // after the pair stays outside the link.
        assertEquals("CRANE AT " + link("490035N 0023300E", "49.00972222222222,2.55") + ", HGT.", lines[0]);
        // A second coordinate on the same line stays as plain text.
        assertEquals("TWY " + link("484512N/0020618E", "48.75333333333333,2.105") + " AND 484500N/0020600E", lines[1]);
        // Decimal seconds are accepted: 48 + 43/60 + 36.5/3600 ≈ 48.72681.
        assertEquals("OBST " + link("484336.50N 0022246.00E", "48.72680555555556,2.3794444444444447") + ".", lines[2]);
        // S and O give negative values: -(40 + 38/60 + 30/3600) ≈ -40.64167 and -(73 + 47/60) ≈
        // -73.78333.
        assertEquals("MAST " + link("403830S/0734700O", "-40.641666666666666,-73.78333333333333"), lines[3]);
        // A line with no coordinate is left unchanged.
        assertEquals("RWY 08L CLSD", lines[4]);
        assertEquals("", lines[5]);
    }

    @Test
    public void notamSourcesFallbackAndEmptyResults() {
        NotamFetcher fetcher = new NotamFetcher(app);
        NotamResult jfk = fetcher.fetchNotam("KJFK", "SIA", "fr");
        // For KJFK the answer reports a source other than the one requested.
        assertEquals("FAA (International)", jfk.getSource());
        assertTrue(jfk.isValid());
        // Each NOTAM starts with its number line and ends with a blank line.
        assertTrue(jfk.getText(), jfk.getText().matches("(?s)A0871/\\d\\d NOTAMN\n.*\n\nA0902/\\d\\d NOTAMN\n.*\n\n"));
        NotamResult sia = fetcher.fetchNotam("LFPB", "SIA", "fr");
        assertEquals("SIA (France)", sia.getSource());
        assertTrue(sia.getText(), sia.getText().matches("(?s)LFPB-A3105/\\d\\d\nQ\\) [^<]*U/S.\n"));
        NotamResult none = fetcher.fetchNotam("LFPZ", "FAA", "EN");
        assertFalse(none.isValid());
        // An airport with no NOTAM is invalid and prints the notam_empty string.
        assertEquals(app.getString(R.string.notam_empty), none.toString());
        none.setForceDownload(true);
        // With a forced download set, even the empty result is not available.
        assertFalse(none.isAvailable());
    }

    @Test
    public void cacheFreshStaleAndFallbackCopies() throws Exception {
        SQLiteDatabase db = AviationTools.getInstance().getDatabase().getDatabase();
        // The first answer is downloaded, not read from the cache.
        Metar first = (Metar) serve(1, "LFPG").getSerializable("METAR");
        assertTrue(first.hasRawText() && !first.isFromCache());
        Metar fresh = (Metar) serve(1, "LFPG").getSerializable("METAR");
        assertEquals(1, cacheRows("LFPG", "METAR"));
        // A second call while the row is fresh writes no row and returns the stored row's date as
        // its timestamp, yet isFromCache stays false.
        assertEquals(savedAt("LFPG"), fresh.getTimestamp());
        assertFalse(fresh.isFromCache());

        // Ageing the row by 660000 ms, 11 minutes, makes it stale: the next call downloads again
        // and adds a second row with a later timestamp.
        db.execSQL("UPDATE cache SET date = date - 660000 WHERE key = 'LFPG'");
        Metar stale = (Metar) serve(1, "LFPG").getSerializable("METAR");
        assertEquals(2, cacheRows("LFPG", "METAR"));
        assertTrue(stale.getTimestamp() > fresh.getTimestamp() && !stale.isFromCache());

        // A copy saved under LFPZ, which has no report on the servers, and aged one hour is what
        // the service falls back to, flagged isFromCache and carrying its stored date.
        new DatabaseCache<Metar>(db, "METAR").save(first, "LFPZ");
        db.execSQL("UPDATE cache SET date = date - 3600000 WHERE key = 'LFPZ'");
        Metar saved = (Metar) serve(1, "LFPZ").getSerializable("METAR");
        assertEquals(first.getRawText(), saved.getRawText());
        assertTrue(saved.isFromCache());
        assertEquals(savedAt("LFPZ"), saved.getTimestamp());
        WeatherView view = new WeatherView(themed);
        view.setICAO("LFPZ");
        assertTrue(view.displayMetar(saved));
        // displayMetar returns true for the saved copy and adds a notice naming the date it was
        // saved.
        assertEquals("Saved copy from " + DateFormatter.formatDate(app, new Date(saved.getTimestamp())),
                texts(view.findViewById(R.id.metar_expired)).replace("|", ""));

        // A fresh row whose value cannot be read back is downloaded again.
        db.execSQL("INSERT INTO cache (key, type, date, value) VALUES ('LFPO', 'METAR', ?, x'00')",
                new Object[] {System.currentTimeMillis()});
        assertTrue(((Metar) serve(1, "LFPO").getSerializable("METAR")).hasRawText());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // With the network down and no row for KLGA, the answer is an empty Metar that is still
        // marked loaded.
        Metar offline = (Metar) serve(1, "KLGA").getSerializable("METAR");
        assertTrue(offline.isEmpty() && offline.isLoaded());
        view.setICAO("KLGA");
        assertFalse(view.displayMetar(offline));
        // The view then shows only the network error text.
        assertEquals("Network unavailable|", texts(view));
        // Winds aloft arriving after the error screen find no place and are not shown.
        view.displayWindsAloft(new WindAloft("LFPG").load());
        assertEquals("Network unavailable|", texts(view));
    }

    /** Starts ServerService as the pages do and returns the bundle its receiver gets. */
    private Bundle serve(int type, String icao) throws Exception {
        // The AtomicReference carries the bundle out of the anonymous receiver.
        final AtomicReference<Bundle> answer = new AtomicReference<Bundle>();
        app.startService(new Intent(app, ServerService.class).putExtra("ICAO", icao).putExtra("Type", type)
                .putExtra("Receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int code, Bundle data) {
                        answer.set(data);
                    }
                }));
        AppHost.runStartedServices();
        // Null if the service sent no answer while runStartedServices ran.
        return answer.get();
    }

    private static long savedAt(String key) {
        // The latest date among the key's METAR rows, which the returned Metar's timestamp must
        // equal.
        return DatabaseUtils.longForQuery(AviationTools.getInstance().getDatabase().getDatabase(),
                "SELECT MAX(date) FROM cache WHERE key = ? AND type = 'METAR'", new String[]{key});
    }

    private static Metar metar(String raw) {
        // Only raw_text is set; the getters tested above derive their values from it until
        // putValue supplies decoded fields.
        Metar m = new Metar();
        m.putValue("raw_text", raw);
        return m;
    }

    private static String iso(long time) {
        // Locale.US keeps the digits ASCII, and the literal Z matches the UTC zone set below.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static String link(String text, String coord) {
        // Builds the expected anchor, with the coordinate used both as the map position and in the
        // query.
        return "<a href=\"http://maps.google.com/maps?z=14&ll=" + coord + "&q=NOTAM%40" + coord + "\">" + text + "</a>";
    }
}
