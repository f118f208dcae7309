/*
 * Checks the rules behind the airport page. RunwayValue parses semicolon-separated runway strings
 * and derives validity, the opposite heading, designators and formatted length and width. The
 * Runway editor form shows a title and gives back its value. SunTimeCalculator works out sunrise
 * and sunset for Paris at both solstices. day and utc pin every Calendar to UTC, so the results do
 * not depend on the machine's zone.
 */
package org.syrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.syrivan.aviatool.donate.R;
import org.syrivan.tools.Coordinate;
import org.syrivan.tools.SunTimeCalculator;
import org.syrivan.views.Runway;
import org.syrivan.views.Runway.RunwayValue;

/** The rules under the airport page: runway values and designators, sunrise and sunset. */
@RunWith(RobolectricTestRunner.class)
public class AirportRulesTest {

    @Test
    public void runwayValuesParseAndNameTheirEnds() {
        Context context = RuntimeEnvironment.getApplication();
        // toString gives back exactly the string that was parsed, trailing ';' included.
        RunwayValue cdg = RunwayValue.parse("4215;45;1;82;1;-1;false;");
        assertEquals("4215;45;1;82;1;-1;false;", cdg.toString());
        assertTrue(cdg.isValid());
        // The opposite heading is 180° away: 82 gives 262, and 270 wraps round to 90. Heading 180
        // gives 360 rather than 0.
        assertEquals(262, cdg.getOppositeQfu());
        // The heading is rounded to tens and zero-padded: 82 gives 08 and 262 gives 26. The L and
        // R suffixes come from the type values passed in.
        assertEquals("08L", RunwayValue.formatDesignator(cdg.getQfu(), cdg.getType()));
        assertEquals("26R", RunwayValue.formatDesignator(cdg.getOppositeQfu(), cdg.getTypeCode()));
        assertEquals("4215 m", cdg.formatLength(context));
        assertEquals("150 ft", RunwayValue.parse("3000;150;0;270;0;0;true;").formatWidth(context));

        assertEquals(90, RunwayValue.parse("900;20;0;270;0;-1;false;").getOppositeQfu());
        assertEquals(360, RunwayValue.parse("900;20;0;180;0;-1;false;").getOppositeQfu());
        // Swapping the first two fields makes the value invalid. A string cut after three fields
        // still parses, but is invalid.
        assertFalse(RunwayValue.parse("20;900;0;180;0;-1;false;").isValid());
        assertFalse(RunwayValue.parse("900;20;0;").isValid());
        // A non-numeric field or a null input gives null, not an invalid value.
        assertNull(RunwayValue.parse("long;20;0;180;0;-1;false;"));
        assertNull(RunwayValue.parse(null));

        // Headings round to the nearest ten, and north is 36, never 00. So 4 and 355 both give 36,
        // 45 rounds up to 05 and gets the R suffix for type 2, and 361 gives an empty string.
        assertEquals("36", RunwayValue.formatDesignator(4, 0));
        assertEquals("36", RunwayValue.formatDesignator(355, 0));
        assertEquals("05R", RunwayValue.formatDesignator(45, 2));
        assertEquals("", RunwayValue.formatDesignator(361, 1));
        assertEquals(1, RunwayValue.mapType(2));
        assertEquals(0, RunwayValue.mapType(0));

        // The editor's runway form: lower number first in its title, the preferred end kept.
        Runway form = new Runway(context);
        // A runway with heading 270 is titled 09R/27L, lower number first, and getValue gives back
        // the same string with the preferred-end field unchanged.
        form.setValue(RunwayValue.parse("1100;20;0;270;1;0;true;"));
        assertEquals(context.getString(R.string.runway) + " 09R/27L", ((TextView) form.findViewById(R.id.runway_title)).getText().toString());
        assertEquals("1100;20;0;270;1;0;true;", form.getValue().toString());
    }

    @Test
    public void sunriseAndSunsetOfParis() {
        // Almanac, UTC: 21 June 2024 03:47 / 19:58, 21 December 2024 07:41 / 15:56. The code's
        // zenith of 90.5° puts sunrise about 3 minutes later and sunset earlier.
        SunTimeCalculator calculator = new SunTimeCalculator();
        Coordinate paris = new Coordinate(48.8566, 2.3522);
        // The expected times are compared to the minute, in UTC.
        assertEquals("2024-06-21 03:50", utc(calculator.sunrise(day(2024, Calendar.JUNE, 21), paris)));
        assertEquals("2024-06-21 19:55", utc(calculator.sunset(day(2024, Calendar.JUNE, 21), paris)));
        assertEquals("2024-12-21 07:44", utc(calculator.sunrise(day(2024, Calendar.DECEMBER, 21), paris)));
        assertEquals("2024-12-21 15:54", utc(calculator.sunset(day(2024, Calendar.DECEMBER, 21), paris)));
    }

    private static Calendar day(int year, int month, int date) {
        // clear() zeroes every field before set, so seconds and milliseconds are 0 and only the
        // date and 04:00 UTC are fixed.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month, date, 4, 0);
        return calendar;
    }

    private static String utc(Calendar calendar) {
        // The formatter is put in UTC so the printed time does not follow the JVM's default zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(calendar.getTime());
    }
}
