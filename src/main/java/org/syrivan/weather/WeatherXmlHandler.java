/*
 * Receives SAX events and builds a Metar or Taf depending on reportType. startElement tracks the
 * parser's position: it sets inData on the data element, creates the report object, opens forecast
 * or quality-flag sections and builds sky layers from attributes, and otherwise leaves currentTag
 * set to the element name. characters then stores that element's text under the name in the
 * report, its newest forecast or its quality flags. endElement clears currentTag and counts
 * finished reports.
 */
package org.syrivan.weather;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds a single Metar or Taf. Once the first report element closes, its count
 * is above zero and later elements and text are ignored, so only the first report is kept.
 */
public class WeatherXmlHandler extends DefaultHandler {

    private static final String TAG = "WeatherXmlHandler";

    public String icao = null;
    public int reportType = -1;
    /**
     * Name of the element whose text is being collected, or null when text should be ignored;
     * structural elements are nulled so that only leaf values are stored.
     */
    public String currentTag = null;
    /** The text of the current element so far; a parser may hand it over in several pieces. */
    private StringBuilder currentText = new StringBuilder();
    public int metarCount = 0;
    public int tafCount = 0;
    /**
     * Set on the data element and never cleared; elements before it are ignored.
     */
    public boolean inData = false;
    public boolean inQualityFlags = false;
    public boolean inForecast = false;

    public Metar metar;
    public Taf taf;


    // reportType: 0 = METAR, 1 = TAF
    public WeatherXmlHandler(String icao, int reportType) {
        super();
        this.icao = icao;
        this.reportType = reportType;
        metar = null;
        taf = null;
        metarCount = 0;
        tafCount = 0;
        inData = false;
        inQualityFlags = false;
        inForecast = false;
    }

    public boolean isMetarRequest() {
        return (reportType == 0);
    }

    public boolean isTafRequest() {
        return (reportType == 1);
    }

    public WeatherRecord getResult() {

        WeatherRecord result = null;

        if (isMetarRequest()) {
            result = metar;
        } else if (isTafRequest()) {
            result = taf;
        }

        return result;
    }

    // Event Handlers
    @Override
    public void startElement( String uri, String localName, String name, Attributes attributes ) {

        currentTag = name;
        currentText.setLength(0);
        // SAX may report an empty qualified name, so the local name stands in.
        if (currentTag == null || currentTag.length() == 0) {
            currentTag = localName;
        }
        if (currentTag.equals("data")) {
            inData = true;
            // Nulling currentTag here and for each structural element below keeps their whitespace
            // text out of the maps.
            currentTag = null;
        }
        if (inData && currentTag != null) {

            if (isTafRequest()) {
                if (tafCount == 0) {
                    if (currentTag.equals("TAF")) {
                        taf = new Taf();
                        currentTag = null;
                    } else if (currentTag.equals("forecast")) {
                        inForecast = true;
                        // The new period becomes the last forecast, so later values and sky layers
                        // land in it.
                        taf.addForecast();
                        currentTag = null;
                    } else if (currentTag.equalsIgnoreCase("sky_condition") && inForecast) {
                        SkyCondition sc = new SkyCondition(attributes);
                        taf.addSkyCondition(sc);
                        currentTag = null;
                    }
                } else {
                    currentTag = null;
                }
            } else if (isMetarRequest()) {
                if (metarCount == 0) {
                    if (currentTag.equals("METAR")) {
                        metar = new Metar();
                        currentTag = null;
                    } else if (currentTag.equals("quality_control_flags")) {
                        inQualityFlags = true;
                        currentTag = null;
                    } else if (currentTag.equalsIgnoreCase("sky_condition")) {
                        SkyCondition sc = new SkyCondition(attributes);
                        // Relies on the METAR start element having created metar; sky layers are
                        // kept on the report itself, not in the quality flags.
                        metar.skyConditions.add(sc);
                        currentTag = null;
                    }
                } else {
                    currentTag = null;
                }
            }
        } else {
            currentTag = null;
        }

    }

    @Override
    public void endElement( String uri, String localName, String name ) {

        if (name == null || name.length() == 0) {
            name = localName;
        }

        if (name != null) {

            if (name.equals("TAF")) {
                // Counting the closing tag, not the opening one, keeps the first report writable
                // until it fully ends.
                tafCount++;
            } else if (name.equals("METAR")) {
                metarCount++;
            } else if (name.equals("forecast")) {
                inForecast = false;
            } else if (name.equals("quality_control_flags")) {
                inQualityFlags = false;
            }
        }
        // Clearing here stops text between a closing tag and the next opening tag from being
        // stored under the old name.
        currentTag = null;
    }

    @Override
    public void characters( char[] ch, int start, int length ) {

        try {

            if (currentTag != null) {
                if (isMetarRequest()) {
                    if (metar != null && metarCount == 0) {
                        // Pieces of one element's text accumulate, and the whole text so far is
                        // stored each time, so the last call leaves the complete value; "12" then
                        // ".0" stores "12" and then "12.0".
                        String value = currentText.append(ch, start, length).toString();
                        if (!inQualityFlags) {
                            metar.putValue(currentTag, value);
                        } else {
                            metar.qualityFlags.putValue(currentTag, value);
                        }
                    }
                } else if (isTafRequest()) {
                    if (taf != null && tafCount == 0) {
                        String value = currentText.append(ch, start, length).toString();
                        if (!inForecast) {
                            taf.putValue(currentTag, value);
                        } else {
                            // Within a forecast, values go to the newest period; outside one, they
                            // go to the TAF header.
                            taf.addForecastValue(currentTag, value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so one bad value does not abort the whole parse.
            Log.e(TAG, "characters()", e);
        }
    }
}
