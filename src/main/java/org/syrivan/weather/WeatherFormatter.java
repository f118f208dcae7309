/*
 * Turns raw METAR or TAF text into display forms: formatLines starts a new indented line before
 * change groups, and colorizeReport wraps the station code and notable weather tokens in HTML font
 * tags using a ColorScheme. Colours come either from theme attributes through loadColors(Context)
 * or from colour resources through ColorScheme.loadColors, and each is stored as a #RRGGBB string.
 * toColoredHtml combines theme colours with colorizing and falls back to the unchanged report on
 * any exception.
 */
package org.syrivan.weather;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.syrivan.aviatool.donate.R;

public class WeatherFormatter {

    /**
     * Matched as plain substrings after a space, so " FM1200" breaks before FM and keeps its time
     * attached.
     */
    public static final String[] lineBreakKeywords = new String[] { "FM", "BECMG", "RMK", "TEMPO", "AMD" };


    public static String formatLines( String report, String lineBreak ) {

        String str = report.replace(" PROB30 TEMPO", lineBreak + "PROB30\u00a4TEMPO")
                .replace(" PROB40 TEMPO", lineBreak + "PROB40\u00a4TEMPO")
                .replace(" PROB30 ", lineBreak + "PROB30 ")
                .replace(" PROB40 ", lineBreak + "PROB40 ");

        for (String kw: lineBreakKeywords) {
            str = str.replace(" " + kw, lineBreak + kw);
        }

        // the placeholder kept "PROBxx TEMPO" on one line; turn it back into a space
        str = str.replace("\u00a4", " ");
        return str;
    }

    public static String formatLines( String report ) {
        // Plain-text default: a newline followed by two spaces of indent.
        return formatLines(report, "\n  ");
    }

    public static class ColorScheme {
        public String stationColor = "#B0B0FF";
        public String cbColor = "#FF3F3F";
        public String tcuColor = "#FFD565";
        public String cavokColor = "#3FFF71";
        public String nscColor = "#3FFF71";
        public String skcColor = "#3FFF71";
        public String tsraColor = "#FE8081";

        public String toHexColor( int resolvedIntColor ) {
            // Formatting as eight hex digits and dropping the first two removes alpha: 0xFF3F3F3F
            // becomes "FF3F3F3F", then "#3F3F3F".
            String stringColor = String.format("%08X", (0xFFFFFFFF & resolvedIntColor));
            return "#" + stringColor.substring(2);
        }

        public void loadColors(Context context) {

            // Without a context the built-in defaults above stay in place.
            if (context != null) {
                stationColor = toHexColor(ContextCompat.getColor(context, R.color.color_weather_station_dark) );
                cbColor = toHexColor(ContextCompat.getColor(context, R.color.color_weather_cb_dark) );
                tcuColor = toHexColor(ContextCompat.getColor(context, R.color.color_weather_tcu_dark) );
                cavokColor = toHexColor(ContextCompat.getColor(context, R.color.color_weather_cavok_dark) );
                nscColor = toHexColor(ContextCompat.getColor(context, R.color.color_weather_nsc_dark) );
                skcColor = toHexColor(ContextCompat.getColor(context, R.color.color_weather_skc_dark) );
                tsraColor = toHexColor(ContextCompat.getColor(context, R.color.color_weather_tsra_dark) );
            }
        }
    }

    public static ColorScheme loadColors( Context context ) {

        ColorScheme colors = new ColorScheme();

        TypedValue outValue = new TypedValue();

        // A null context throws NullPointerException here; toColoredHtml catches it and returns
        // the report unchanged.
        Resources.Theme t = context.getTheme();

        // One TypedValue is reused, and each colour is read from its data right after the matching
        // resolve.
        t.resolveAttribute(R.attr.color_weather_station, outValue, true);
        colors.stationColor = colors.toHexColor(outValue.data);

        t.resolveAttribute(R.attr.color_weather_cb, outValue, true);
        colors.cbColor = colors.toHexColor(outValue.data);

        t.resolveAttribute(R.attr.color_weather_tcu, outValue, true);
        colors.tcuColor = colors.toHexColor(outValue.data);

        t.resolveAttribute(R.attr.color_weather_cavok, outValue, true);
        colors.cavokColor = colors.toHexColor(outValue.data);

        t.resolveAttribute(R.attr.color_weather_nsc, outValue, true);
        colors.nscColor = colors.toHexColor(outValue.data);

        t.resolveAttribute(R.attr.color_weather_skc, outValue, true);
        colors.skcColor = colors.toHexColor(outValue.data);

        t.resolveAttribute(R.attr.color_weather_tsra, outValue, true);
        colors.tsraColor = colors.toHexColor(outValue.data);

        return colors;
    }

    public static String colorizeReport( Context context, String report, boolean multiline, ColorScheme colors ) {

        if (report == null) {
            return "";
        }

        if (colors == null) {
            colors = new ColorScheme();
            colors.loadColors(context);
        }

        String result = report;
        try {

            // Line breaks, tabs and carriage returns become spaces, so the report is on one line
            // before tokens are marked.
            result = result.replace("\n", " ");
            result = result.replace("\t", " ");
            result = result.replace("\r", " ");
            result = result.replace("  ", " ");

            // The report-type prefix is dropped so that the next check finds the station code at
            // the start.
            if (result.startsWith("TAF ")) {
                result = result.substring(4).trim();
            } else if (result.startsWith("METAR ")) {
                result = result.substring(6).trim();
            }

            // The first four characters are coloured only when a space follows them; in "LHBP
            // 121030Z ..." only "LHBP" is wrapped.
            Pattern pattern = Pattern.compile("^[A-Z|0-9]{4} .*");
            Matcher matcher = pattern.matcher(result);
            if (matcher.matches()) {
                result = "<font color=\"" + colors.stationColor + "\">" + result.substring(0, 4) + "</font>" + result.substring(4);
            }

            // Tokens are matched as plain substrings, so FEW020CB or +TSRA are coloured within
            // their groups; CB is replaced before TCU and the others, and each replacement puts
            // the scheme's hex string into the tag.
            result = result.replace("CB", "<font color=\"" + colors.cbColor + "\">CB</font>");
            result = result.replace("TCU", "<font color=\"" + colors.tcuColor + "\">TCU</font>");
            result = result.replace("TSRA", "<font color=\"" + colors.tsraColor + "\">TSRA</font>");
            result = result.replace("CAVOK", "<font color=\"" + colors.cavokColor + "\">CAVOK</font>");
            result = result.replace("NSC", "<font color=\"" + colors.nscColor + "\">NSC</font>");
            result = result.replace("SKC", "<font color=\"" + colors.skcColor + "\">SKC</font>");
            if (multiline) {
                // Breaking comes last and uses an HTML break with two non-breaking spaces,
                // matching the indent of the plain-text form.
                result = formatLines(result, "<br />&nbsp;&nbsp;");
            }

            return result;

        } catch (Exception e) {
            // On failure the partly transformed text is returned, not the original report.
            return result;
        }
    }

    public static String toColoredHtml( Context context, String report, boolean multiline ) {
        try {
            // Theme colours take priority here; the resource-based ColorScheme.loadColors is used
            // only when colorizeReport receives null colours.
            ColorScheme colors = loadColors(context);
            return colorizeReport(context, report, multiline, colors );
        } catch (Exception e) {
            return report;
        }
    }

}
