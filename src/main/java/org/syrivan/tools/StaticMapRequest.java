package org.syrivan.tools;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 
 * A class to build a request for static maps (Google Maps API)
 *
 */
public abstract class StaticMapRequest
{
    /** Latitude of the center point */
    private double centerLatitude = 48.810001373291016d;
    /** Longitude of the center point */
    private double centerLongitude = 2.072999954223633d;
    /** The scale of the map, values 1,2,4 */
    private int scale = 2;
    /** Map type: roadmap, satellite, terrain or hybrid */
    private String mapType = "terrain";
    /** Zoom */
    private int zoom = 14;
    /** Width of the map */
    private int width = 640;
    /** Height of the map */
    private int height = 300;
    /** The Google API key to access static maps */
    private String apiKey = "YOUR_API_KEY";
    /** Markers */
    private List<Object> markers = new ArrayList<Object>();

    public StaticMapRequest setScale(int scale)
    {
        // Only 1, 2 and 4 are accepted; other values throw and leave the current scale.
        if (scale == 1 || scale == 2 || scale == 4) {
            this.scale = scale;
        } else {
            throw new InvalidParameterException("Invalid scale value (must be 1,2,4)");
        }
        return this;
    }

    public StaticMapRequest setMapType(String mapType)
    {
        if ("roadmap".equals(mapType) || "satellite".equals(mapType) || "terrain".equals(mapType) || "hybrid".equals(mapType)) {
            this.mapType = mapType;
        } else {
            throw new InvalidParameterException("Invalid mapType value");
        }
        return this;
    }

    public StaticMapRequest setZoom(int zoom)
    {
        // Zoom is stored without a range check.
        this.zoom = zoom;
        return this;
    }
    
    public String buildFileName()
    {
        // Latitude keeps 3 decimals and longitude 4, so nearby centres share a name; the defaults
        // give "terrain_z14_s2_640x300_48.810_2.0730.png".
        return String.format(Locale.US, "%s_z%d_s%d_%dx%d_%.03f_%.04f.png", mapType, zoom, scale, width, height, centerLatitude, centerLongitude);
    }
}
