/*
 * Common wind accessors, so Metar and Forecast can be read in the same way.
 */
package org.syrivan.weather;

public interface WindInfo {
    int getWindDirection();
    int getWindSpeed();
    int getWindGust();
}
