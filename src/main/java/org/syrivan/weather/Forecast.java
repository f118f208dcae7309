/*
 * One forecast period inside a TAF: it reads its validity window and wind from the key-value map
 * inherited from WeatherRecord, and it carries its own sky conditions, which toString appends
 * after the inherited key listing.
 */
package org.syrivan.weather;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class Forecast extends WeatherRecord implements Serializable, WindInfo {

    public ArrayList<SkyCondition> skyConditions = new ArrayList<SkyCondition>();

    @Override
    public String toString() {

        String result = super.toString();
        for (SkyCondition skyCondition : skyConditions) {
            result += skyCondition.toString();
        }

        return result;
    }

    public Date getTimeFrom() throws ParseException {
        return getDate("fcst_time_from");
    }

    public Date getTimeTo() throws ParseException {
        return getDate("fcst_time_to");
    }

    @Override
    public int getWindDirection() {
        // -9999 marks a missing or unparsable value, the same sentinel Metar uses for wind.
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

}
