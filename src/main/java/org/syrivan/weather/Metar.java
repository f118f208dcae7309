/*
 * Reads one METAR observation. Parsed fields come from the inherited key-value map, while
 * visibility and pressure are also pulled from the raw report text by regular expressions when the
 * structured fields are absent. getVisibility and getAltimeter convert between units and fall back
 * in a fixed order, with -9999.99 as the shared missing marker that callers compare against
 * exactly. Flight category strings become small integer codes, which getFlightCategoryColor maps
 * to colour resources. Sky conditions and quality flags are filled separately by WeatherXmlHandler
 * and appear only in toString.
 */
package org.syrivan.weather;

import android.content.Context;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.syrivan.aviatool.donate.R;

public class Metar extends WeatherRecord implements Serializable, WindInfo {

    private String stationId;
    private boolean ready = false;
    private boolean complete = false;
    /**
     * Holds the values read inside quality_control_flags; WeatherXmlHandler writes here instead of
     * the main map while it is inside that element.
     */
    public QualityControlFlags qualityFlags = new QualityControlFlags();
    public ArrayList<SkyCondition> skyConditions = new ArrayList<SkyCondition>();

    public String getStationId() {
        return getValue("station_id");
    }

    public String getRawText() {

        // Returns "" rather than a blank or absent value, so findMatch always has a string to
        // scan.
        if (!isMissing("raw_text")) {
            return getValue("raw_text");
        } else {
            return "";
        }
    }

    public String findMatch( String regex ) {

        // The pattern is compiled on every call; find returns the first match anywhere in the raw
        // text, trimmed of the surrounding spaces that the callers' patterns include.
        Pattern pt = Pattern.compile(regex);
        Matcher m = pt.matcher( getRawText() );
        if (m.find()) {
            return m.group().trim();
        } else {
            return null;
        }
    }

    /**
     * Returns metres from a four-digit group, or 9999 for CAVOK. Otherwise it returns statute
     * miles from an SM group, and -9999.99 if neither is found. The spaces around each group are
     * part of the pattern. Examples: " 0800 " gives 800, " 1/2SM " gives 0.5 and " 1 1/2SM " 1.5.
     */
    public double getVisibilityValue() {

        if (!isMissing("raw_text")) {
            String visibMeters = findMatch("(\\ [0-9][0-9][9|0][9|0]\\ )|(CAVOK)");// 4 numbers + Space Visibility
            String visibMiles;
            if (visibMeters != null) {
                if (visibMeters.equals("CAVOK")) {
                    return 9999;
                } else {
                    return Integer.parseInt(visibMeters);
                }
            } else {
                visibMiles = findMatch("(\\ [0-9]\\ 1/[0-9]SM\\ )|(\\ [0-9]SM\\ )|(\\ 1[0-9]SM\\ )|(\\ 1/[0-9]SM\\ )"); // Number followed by SM (whole numbers, fractions and both)
                if (visibMiles != null) {
                    String visibValue = visibMiles.substring(0, visibMiles.length() - 2);// crop the "SM"
                    int whole = 0;
                    if (visibValue.indexOf(' ') > 0) {// mixed number: "1 1/2" is 1 plus 1/2
                        whole = Integer.parseInt(visibValue.substring(0, visibValue.indexOf(' ')));
                        visibValue = visibValue.substring(visibValue.indexOf(' ') + 1);
                    }
                    // For " 3/4SM ", whole stays 0 and 3 divided by 4 yields 0.75; both parts are
                    // cast to double first so the division is not truncated.
                    if (visibValue.indexOf('/') >= 0) {// fraction
                        String[] fraction = visibValue.split("/");
                        return whole + ((double)Integer.parseInt(fraction[0])) / ((double)Integer.parseInt(fraction[1]));
                    } else {
                        return Integer.parseInt(visibValue);
                    }
                }
            }

        }

        return -9999.99;
    }

    public double getSeaLevelPressure() {

        if (!isMissing("raw_text")) {
            // A Q group is in hectopascals: " Q1013 " trims to "Q1013", and dropping the letter
            // returns 1013.
            String qnh = findMatch("\\ Q[0-1][0-9][0-9][0-9](\\ |$)"); // pattern Q9999 (also followed by SPACE or end of line)
            String qnhvalue;
            if (qnh != null) {
                qnhvalue = qnh.substring(1);
                return Integer.parseInt(qnhvalue);
            } else {
                qnh = findMatch("\\ A[0-9][0-9][0-9][0-9](\\ |$)"); // pattern A9999
                if (qnh != null) {
                    // An A group is inches of mercury in hundredths: "A2992" becomes "29" + "." +
                    // "92", returning 29.92.
                    qnhvalue = qnh.substring(1, 3) + "." + qnh.substring(3);
                    return Double.parseDouble(qnhvalue);
                }
            }
        }

        return -9999.99;
    }

    // units: 0 = inHg, 1 = mb
    public double getAltimeter( int units ) {

        if (units == 0) { //inHg
            if (!isMissing("altim_in_hg")) {
                // Order for inHg: the decoded altimeter field first, then sea-level pressure
                // converted from millibars, then the raw-text group.
                return getDouble("altim_in_hg", -9999.99);
            }
            if (!isMissing("sea_level_pressure_mb")) {
                double altimeter = getDouble("sea_level_pressure_mb", -9999.99);
                if (altimeter != -9999.99) {
                    // 33.86389 millibars make one inch of mercury, so 1013 mb gives about 29.91
                    // inHg.
                    return altimeter / 33.86389;
                }
            }
            // raw value is mb for a Q group and inHg for an A group
            double altimeterQNH = getSeaLevelPressure();
            if (altimeterQNH != -9999.99) {
                // Values under 100 can only be inHg from an A group; larger ones are millibars
                // from a Q group.
                if (altimeterQNH < 100) {
                    return altimeterQNH;
                } else {
                    return altimeterQNH / 33.86389;
                }
            }
        }
        if (units == 1) { //mb
            if (!isMissing("sea_level_pressure_mb")) {
                double altimeter = getDouble("sea_level_pressure_mb", -9999.99);
                if (altimeter != -9999.99) {
                    // Millibar results are rounded to whole numbers, while the inHg branch keeps
                    // its decimals.
                    return Math.round(altimeter);
                }
            }
            if (!isMissing("altim_in_hg")) {
                double altimeter = getDouble("altim_in_hg", -9999.99);
                if (altimeter != -9999.99) {
                    return Math.round(altimeter * 33.86389);
                }
            }
            double altimeterQNH = getSeaLevelPressure();
            if (altimeterQNH != -9999.99) {
                if (altimeterQNH > 100) {
                    // A Q group value is already in whole millibars and is returned as is; 29.92
                    // inHg becomes round(1013.2) = 1013.
                    return altimeterQNH;
                } else {
                    return Math.round(altimeterQNH * 33.86389);
                }
            }
        }
        // A units value other than 0 or 1, or no usable source, yields the missing marker.
        return -9999.99;
    }

    // units: 0 = statute miles, 1 = meters
    public double getVisibility( int units ) {

        if (units == 0) { // IMPERIAL - STATUTE MILES
            double visibRawV = getVisibilityValue();
            if (visibRawV != -9999.99) {
                // getVisibilityValue returns miles below 100 and metres above, so the magnitude
                // decides the unit: 800 m gives about 0.50 statute miles, and 9999 (CAVOK or a
                // four-digit 9999) is reported as 10.
                if (visibRawV < 100) {
                    return visibRawV;
                } else {
                    if (visibRawV >= 9999) {
                        return 10;
                    } else {
                        return visibRawV * 0.000621371204033494;
                    }
                }
            } else if (!isMissing("visibility_statute_mi")) {
                // Used only when the raw text has no visibility group.
                return getDouble("visibility_statute_mi", -9999.99);
            }
        }
        if (units == 1) { // Metric - Meters
            double visibRawV = getVisibilityValue();
            if (visibRawV == -9999.99) {// nothing in the raw text, fall back to the statute-mile field
                visibRawV = getDouble("visibility_statute_mi", -9999.99);
            }
            if (visibRawV != -9999.99) {
                // Metre values pass through unchanged. Mile values are converted, with 10 treated
                // as the top reading and 1.5 SM giving about 2414 m; anything above 9999 is capped
                // to match the four-digit metre group.
                if (visibRawV > 100) {
                    return visibRawV;
                } else {
                    if (visibRawV == 10) {
                        return 9999;
                    } else {
                        visibRawV = visibRawV * 1609.343994140625;
                        if (visibRawV > 9999) {
                            return 9999;
                        } else {
                            return visibRawV;
                        }
                    }
                }
            }
        }

        return -9999.99;
    }

    public String getFlightCategory() {
        return getValue("flight_category");
    }

    public boolean hasCategory() {
        return !isMissing("flight_category");
    }

    /**
     * No report: nothing parsed, or no raw text, as WeatherView judges it.
     */
    public boolean isUnavailable() {
        return isEmpty() || !hasRawText();
    }

    /**
     * At most 60 minutes old, the age WeatherTableView shows without an expired row. A missing
     * observation time is not recent.
     */
    public boolean isRecent() {
        try {
            // Minutes are floored by integer division, so an age of 60 minutes 59 seconds still
            // counts as recent.
            return (System.currentTimeMillis() - getObservationTime().getTime()) / 60000L <= 60;
        } catch (ParseException e) {
            return false;
        }
    }

    @Override
    public String getWxString() {
        return getValue("wx_string");
    }

    public int getFlightCategoryCode() {

        // 0 stands for no or unrecognised category. Comparisons ignore case, and these numbers
        // must match the cases in getFlightCategoryColor, where 3 selects the LIFR colour and 4
        // the IFR colour.
        int result = 0;

        if (!isMissing("flight_category")) {
            String category = getValue("flight_category");
            if (category.equalsIgnoreCase("VFR")) { // vizuallis repulesi viszonyok
                result = 1; //VFR
            }
            if (category.equalsIgnoreCase("MVFR")) { // csokkent vizualis viszonyok
                result = 2; //MVFR
            }
            if (category.equalsIgnoreCase("IFR")) { //muszeres perszonyok
                result = 4; //IFR
            }
            if (category.equalsIgnoreCase("LIFR")) { // nagyon kedvezotlen
                result = 3; //LIFR
            }
        }

        return result;
    }

    // units: 0 = Celsius, otherwise Fahrenheit
    public int getTemperature( int units ) {

        if (!isMissing("temp_c")) {

            // Rounded to whole degrees before conversion; an absent or unparsable value falls to
            // the -9999 default and comes back as -9999.
            int temp = (int)Math.round( getDouble("temp_c", -9999) );
            if (temp != -9999) {

                if (units == 0) {
                    return temp; // DEGC
                } else {
                    // Fahrenheit is truncated, not rounded: 21 C gives 69.8 and returns 69.
                    return (int)(temp * 1.8 + 32.); // DEGF
                }
            }
        }
        return -9999;
    }

    // units: 0 = Celsius, otherwise Fahrenheit
    public int getDewpoint( int units ) {

        if (!isMissing("dewpoint_c")) {

            // Same rounding and conversion as getTemperature, applied to the dew point.
            int temp = (int)Math.round( getDouble("dewpoint_c", -9999) );
            if (temp != -9999) {

                if (units == 0) {
                    return temp; // DEGC
                } else {
                    return (int)(temp * 1.8 + 32.); // DEGF
                }
            }
        }
        return -9999;
    }

    public int getFlightCategoryColor( Context context ) {

        switch ( getFlightCategoryCode() ) {
            case 1: return context.getResources().getColor(R.color.color_vfr);
            case 2: return context.getResources().getColor(R.color.color_mvfr);
            case 3: return context.getResources().getColor(R.color.color_lifr);
            case 4: return context.getResources().getColor(R.color.color_ifr);
        }

        // -1 is returned for code 0; as an Android colour int that is opaque white.
        return -1;
    }

    public Date getObservationTime() throws ParseException {
        return getDate("observation_time");
    }

    @Override
    public int getWindDirection() {
        return getInt("wind_dir_degrees", -9999);
    }

    @Override
    public int getWindSpeed() {
        return getInt("wind_speed_kt", -9999);
    }

    @Override
    public int getWindGust() {
        return getInt("wind_gust_kt", -9999);
    }

    @Override
    public String toString() {

        String result = super.toString();
        for (SkyCondition skyCondition : skyConditions) {
            result += skyCondition.toString();
        }

        // Quality flags are listed last, after every sky condition.
        result += qualityFlags.toString();

        return result;
    }


}
