/*
 * Pins down the formatting and parsing rules the job tests rely on: unit conversion and display,
 * the coordinate text formats, the Coords input view, and the checks VersionRequest applies to
 * server replies. Most checks call static helpers directly. UnitFormatter and Coordinate.toString
 * read the default shared preferences, so the settings are committed before those objects are
 * built or used.
 */
package org.syrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.syrivan.aviatool.donate.R;
import org.syrivan.mapindex.VersionRequest;
import org.syrivan.tools.Coordinate;
import org.syrivan.tools.UnitFormatter;
import org.syrivan.views.Coords;

/** The rules the jobs rest on: units, coordinate formats, the server XML checks. */
@RunWith(RobolectricTestRunner.class)
public class FormatRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void unitsConvertAndFormatAsSet() {
        // 10 of unit 22 gives 18.52 of unit 20, a factor of 1.852. 1000 of unit 0 gives 304.8 of
        // unit 4, a factor of 0.3048. Converting 7 from unit 9 to unit 1 returns 7 unchanged.
        assertEquals(18.52, UnitFormatter.convertUnits(22, 20, 10), 1e-9);
        assertEquals(304.8, UnitFormatter.convertUnits(4, 0, 1000), 1e-9);
        assertEquals(7, UnitFormatter.convertUnits(9, 1, 7), 0);
        // Sizes under 1000 show as plain numbers. Larger sizes are divided by 1024 with two
        // decimals: 1500/1024 = 1.46 KB and 1000000/1048576 = 0.95 MB.
        assertEquals("999", UnitFormatter.formatFileSize(999));
        assertEquals("1.46 KB", UnitFormatter.formatFileSize(1500));
        assertEquals("0.95 MB", UnitFormatter.formatFileSize(1000000));

        // Defaults: kt, NM, ft.
        UnitFormatter formatter = new UnitFormatter(context);
        // 100 of unit 20 shows as 54.00 kt (100/1.852), 1.852 of unit 1 shows as 1.00 NM, and 1000
        // of unit 0 shows as 3281 ft (1000/0.3048 = 3280.8).
        assertEquals("54.00 " + context.getString(R.string.abbreviation_kt), formatter.formatSpeed(20, 100));
        assertEquals("1.00 " + context.getString(R.string.abbreviation_nm), formatter.formatDistance(1, 1.852));
        assertEquals("3281 " + context.getString(R.string.abbreviation_ft), formatter.formatAltitude(0, 1000));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preferences_speed", "20")
                .putString("preferences_altitude", "0").putBoolean("preferences_round_speed", true).commit();
        // The formatter is rebuilt so that the committed settings apply.
        formatter = new UnitFormatter(context);
        // With rounding on, 10 × 1.852 = 18.52 shows as 19 km/h. 1000 of unit 4 is 304.8, which
        // rounds to 305 m.
        assertEquals("19 " + context.getString(R.string.abbreviation_kmh), formatter.formatSpeed(22, 10));
        assertEquals("305 " + context.getString(R.string.abbreviation_m), formatter.formatAltitude(4, 1000));
    }

    @Test
    public void coordinatesFormatInEachSetting() {
        // With 9 as the last argument the value takes E/W and three-digit degrees; with 8 it takes
        // N/S. For 2.073°, 0.073 × 60 = 4.38', and 0.38 × 60 = 22.8", which type 1 shows as 22.
        assertEquals("-2.073°", Coordinate.formatCoordinate(-2.073, 0, 9));
        assertEquals("W002° 04' 22\"", Coordinate.formatCoordinate(-2.073, 1, 9));
        // 0.7505 × 60 = 45.03' and 0.03 × 60 = 1.80". Type 6 gives 0.81 × 60 = 48.60', and type 9
        // writes the same value without symbols.
        assertEquals("N48° 45' 1.80\"", Coordinate.formatCoordinate(48.7505, 2, 8));
        assertEquals("N48° 48.60'", Coordinate.formatCoordinate(48.81, 6, 8));
        assertEquals("N4848.6", Coordinate.formatCoordinate(48.81, 9, 8));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preferences_latlng", "6").commit();
        // toString uses the preferences_latlng setting for both parts.
        assertEquals("Lat/Lng N48° 48.60'/E002° 4.38'", new Coordinate(48.81, 2.073).toString());
    }

    @Test
    public void coordsFieldsShowAndReadDegreesMinutesSeconds() {
        Coords coords = new Coords(context);
        coords.setType(1);
        Spinner sign = coords.findViewById(R.id.cood_nsew);
        // The 22.8 seconds split into 22 in cood_ss and 8 in cood_sssss, and reading the fields
        // back gives exactly -2.073.
        coords.setCoordinate(-2.073);
        assertEquals("W", sign.getSelectedItem().toString());
        assertEquals("2 4 22 8", text(coords, R.id.cood_ddd) + " " + text(coords, R.id.cood_mm) + " "
                + text(coords, R.id.cood_ss) + " " + text(coords, R.id.cood_sssss));
        assertEquals(-2.073, coords.getCoordinate(), 1e-9);

        // The fraction counts its own digits: 36 and "05" are 36.05 seconds.
        sign.setSelection(0);
        // 12 + 30/60 + 36.05/3600 with sign index 0; the "05" keeps its leading zero.
        setText(coords, "12", "30", "36", "05");
        assertEquals(12 + 0.5 + 36.05 / 3600, coords.getCoordinate(), 1e-9);
        setText(coords, "181", "", "", "");
        // 181 degrees is out of range whatever the other fields hold.
        assertFalse(coords.isValidDegrees());
    }

    @Test
    public void serverRepliesNeedSuccessAndTheirType() throws Exception {
        // A missing success attribute makes the reply invalid, a type other than the request's
        // fails next, and a false success reports the server's own message.
        VersionRequest reply = parse("<dbver type='dbver' version='150'/>");
        assertFalse(reply.isSuccess());
        assertEquals("Invalid XML !", reply.getErrorMessage());
        reply = parse("<dbver success='true' type='sync' version='150'/>");
        assertFalse(reply.isSuccess());
        assertEquals("XML Type is not valid !", reply.getErrorMessage());
        reply = parse("<dbver success='0' type='dbver' message='Maintenance'/>");
        assertFalse(reply.isSuccess());
        assertEquals("Maintenance", reply.getErrorMessage());
        // success and type are compared case-insensitively, and the message is kept even on
        // success.
        reply = parse("<dbver success='TRUE' type='DBVER' version='151' message='ok'/>");
        assertTrue(reply.isSuccess());
        assertEquals(151, reply.getVersion());
        assertEquals("ok", reply.getErrorMessage());
    }

    private static VersionRequest parse(String xml) throws Exception {
        VersionRequest request = new VersionRequest();
        // parse reads the reply straight from the stream and fills the request's result fields.
        request.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        return request;
    }

    private static String text(Coords coords, int id) {
        return ((TextView) coords.findViewById(id)).getText().toString();
    }

    private static void setText(Coords coords, String... values) {
        int[] ids = {R.id.cood_ddd, R.id.cood_mm, R.id.cood_ss, R.id.cood_sssss};
        for (int i = 0; i < ids.length; i++) ((TextView) coords.findViewById(ids[i])).setText(values[i]);
    }
}
