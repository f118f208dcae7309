/*
 * Only a separate key-value map, so quality flags stay apart from the main METAR fields.
 */
package org.syrivan.weather;

import java.io.Serializable;

public class QualityControlFlags extends WeatherRecord implements Serializable {

}
