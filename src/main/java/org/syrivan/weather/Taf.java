/*
 * A TAF report. Header fields such as issue and validity times live in the inherited map, while
 * each forecast period is a Forecast in the ordered list. The XML handler appends periods with
 * addForecast and routes later values and sky layers to the newest one through getLastForecast.
 */
package org.syrivan.weather;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Taf extends WeatherRecord implements Serializable {

    private boolean headerRead = false;
    private boolean closed = false;
    public List<Forecast> forecasts = new ArrayList<Forecast>();

    public String getRawText() {
        return getValue("raw_text");
    }

    public Date getIssueTime() throws ParseException {
        return getDate("issue_time");
    }

    public Date getValidTimeFrom() throws ParseException {
        return getDate("valid_time_from");
    }

    public Date getValidTimeTo() throws ParseException {
        return getDate("valid_time_to");
    }

    public Forecast addForecast() {
        Forecast forecast = new Forecast();
        forecasts.add(forecast);
        return forecast;
    }

    public Forecast getLastForecast() {

        int size = forecasts.size();
        if (size > 0) {
            return forecasts.get(size - 1);
        } else {
            // With no period yet, one is created, so values arriving before any forecast element
            // still have a place to go.
            return addForecast();
        }
    }

    public void addSkyCondition( SkyCondition sc ) {
        getLastForecast().skyConditions.add(sc);
    }

    public void addForecastValue( String key, String value ) {
        getLastForecast().putValue(key, value);
    }

    @Override
    public String toString() {

        String result = super.toString();
        // Header lines come first, then each period in the order it was added.
        for (Forecast forecast : forecasts) {
            result += forecast.toString();
        }

        return result;
    }
}
