/*
 * Queries the app's content provider through the application's ContentResolver, as another app
 * would, on the airports, favorites and nearest paths. query always asks for icao, latitude and
 * longitude in that order, so icaos reads column 0 and nearestRules reads columns 1 and 2 as a
 * position. icaos drains each cursor and closes it. The nearest path takes the position as URI
 * query parameters and also accepts the caller's selection and arguments.
 */
package org.syrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 19: the content provider other apps query for airports, favorites and the nearest ones. */
@RunWith(RobolectricTestRunner.class)
public class AirportProviderTest {
    /**
     * Each path is appended to this provider authority, which already ends with a slash.
     */
    private static final String BASE = "content://org.syrivan.aviatool.provider.donate/";
    private static final String[] COLUMNS = {"icao", "latitude", "longitude"};

    @Test
    public void otherAppsReadAirportsFavoritesAndNearest() {
        // All 23 airports come back, sorted by name; only the first three are checked.
        List<String> all = icaos(query("airports", null, null, "name"));
        assertEquals(23, all.size());
        assertEquals(Arrays.asList("KCDW", "KDXR", "KEWR"), all.subList(0, 3));
        assertEquals(Arrays.asList("LFPB", "LFPG", "LFPN", "LFPO"), icaos(query("favorites", null, null, null)));
        List<String> nearest = icaos(query("nearest?latitude=40.70&longitude=-73.90", null, null, null));
        assertEquals(11, nearest.size());
        assertEquals(Arrays.asList("KLGA", "KJFK"), nearest.subList(0, 2));
    }

    /** Rows come by true distance after a coarse square-degree prefilter (<= 20) that the caller's selection narrows. */
    @Test
    public void nearestRules() {
        // The loop checks that rows come in increasing true distance, using
        // Location.distanceBetween from the same point. last starts at 0, so the first row always
        // passes.
        Cursor cursor = query("nearest?latitude=44.6&longitude=2.55", null, null, null);
        List<String> found = new ArrayList<String>();
        float last = 0;
        float[] distance = new float[1];
        while (cursor.moveToNext()) {
            found.add(cursor.getString(0));
            Location.distanceBetween(44.6, 2.55, cursor.getDouble(1), cursor.getDouble(2), distance);
            assertTrue(found.toString(), distance[0] >= last);
            last = distance[0];
        }
        // Nine rows in all; the loop above has already checked their order, so only the set is
        // checked here.
        assertEquals(9, found.size());
        assertTrue(found.containsAll(Arrays.asList("LFPM", "LFAI", "LFPO", "LFPN", "LFPZ", "LFPK", "LFPB", "LFPG", "LFFE")));
        // The selection narrows the result to two airports, and they still come in distance order
        // from 48.80, 2.30: LFPZ first, then LFPB.
        assertEquals(Arrays.asList("LFPZ", "LFPB"), icaos(query("nearest?latitude=48.80&longitude=2.30",
                "icao IN (?, ?)", new String[] {"LFPB", "LFPZ"}, null)));
        // Without latitude and longitude, nearest gives an empty cursor, not null.
        assertEquals(0, query("nearest", null, null, null).getCount());
        // Asking for the comments column gives null instead of a cursor.
        assertNull(resolver().query(Uri.parse(BASE + "nearest?latitude=48.8&longitude=2.3"),
                new String[] {"comments"}, null, null, null));
        assertEquals(Arrays.asList("LFPG"), icaos(query("favorites", "iata = ?", new String[] {"CDG"}, null)));
        // A caller's OR stays inside its own selection.
        assertEquals(Arrays.asList("LFPG"), icaos(query("favorites", "iata = ? OR iata = ?", new String[] {"JFK", "CDG"}, null)));
        // KJFK matches the caller's OR but lies outside the prefilter around this point, so only
        // LFPB is returned.
        assertEquals(Arrays.asList("LFPB"), icaos(query("nearest?latitude=48.80&longitude=2.30",
                "icao = ? OR icao = ?", new String[] {"LFPB", "KJFK"}, null)));
    }

    private static Cursor query(String path, String selection, String[] args, String order) {
        return resolver().query(Uri.parse(BASE + path), COLUMNS, selection, args, order);
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Reads from the cursor's current position to its end; the cursor cannot be used afterwards.
     */
    private static List<String> icaos(Cursor cursor) {
        List<String> result = new ArrayList<String>();
        while (cursor.moveToNext()) result.add(cursor.getString(0));
        cursor.close();
        return result;
    }
}
