/*
 * One cloud layer, built from the attributes of a sky_condition XML element rather than from
 * element text.
 */
package org.syrivan.weather;

import java.io.Serializable;

import org.xml.sax.Attributes;

public class SkyCondition extends WeatherRecord implements Serializable {

    /**
     * Public and non-final, so it is shared state; getCloudBaseFeet returns it when the base
     * attribute is absent or not an integer.
     */
    public static int missingValue = -9999;

    public SkyCondition() {
    }

    public SkyCondition( Attributes attr ) {

        if (attr != null) {
            String value = attr.getValue("sky_cover");
            // Absent attributes are skipped, so isMissing reports them and the getters return ""
            // or the missing value.
            if (value != null) {
                putValue("sky_cover", value);
            }

            value = attr.getValue("cloud_base_ft_agl");
            if (value != null) {
                putValue("cloud_base_ft_agl", value);
            }

            value = attr.getValue("cloud_type");
            if (value != null) {
                putValue("cloud_type", value);
            }
        }
    }

    public String getSkyCover() {
        return getValue("sky_cover");
    }

    public int getCloudBaseFeet() {
        return getInt("cloud_base_ft_agl", missingValue);
    }

    public String getCloudType() {
        return getValue("cloud_type");
    }

}
