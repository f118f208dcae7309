package org.syrivan.tools;

import android.hardware.GeomagneticField;
import android.location.Location;

import java.util.Locale;

import org.syrivan.AviationTools;

/**
 * A small class which mimics a location
 *
 */
public class Coordinate
{
	/**
	 * Public fields; altitude and accuracy are neither taken from a Location by the constructor
	 * nor copied by toLocation().
	 */
	public double latitude = 0;
	public double longitude = 0;
	public double altitude = 0;
	public double accuracy = -1;

	public Coordinate() {
	}

	/**
	 * Constructor
	 * @param location The location, its latitude and longitude will be used
	 */
	public Coordinate(Location location)
	{
		this(location.getLatitude(), location.getLongitude());	
	}

	public Coordinate(double latitude, double longitude)
	{
		this();
		this.latitude = latitude;
		this.longitude = longitude;
	}

    /**
     * Calculate distance in kilometers between coordinates
     * @param location Location
     * @param airport The airport
     * @return The distance in kilometers
     */
    public static double distance(Coordinate location, Coordinate airport)
    {
        return Coordinate.distanceKm(location.toLocation(), airport.toLocation());
    }
    
    /**
     * Calculate distance in kilometers between coordinates
     * @param location Location
     * @param airport The airport
     * @return The distance in kilometers
     */
    public static double distanceKm(Location location, Location airport)
    {
        // distanceTo gives metres as a float; dividing by 1000 gives kilometres, e.g. 1852 m
        // becomes 1.852.
        return location.distanceTo(airport) / 1000.0d;
    }

    /**
     * Calculate magnetic bearing between 2 locations
     * 
     * @param a The first location
     * @param b The second location
     * @return Magnetic bearing from A to B
     */
    public static float magneticBearingTo(Location a, Location b)
    {
        // Get geomagnetic field depending on the location
        GeomagneticField mf = new GeomagneticField((float) a.getLatitude(), (float) a.getLongitude(),
                (float) a.getAltitude(), System.currentTimeMillis());

        // Correct magnetic declination in bearing
        float angle = a.bearingTo(b);
        // bearingTo returns -180..180 degrees; the declination at a's position and the current
        // time is subtracted, then the result is wrapped into 0..360. E.g. bearing -90 with
        // declination 2 gives 268; bearing 1 with declination 3 gives 358.
        if (angle < 0) {
            angle = (360 + angle - mf.getDeclination());
        } else {  
            angle = (angle - mf.getDeclination());
        }
        if (angle > 360) {
            angle -= 360;
        }
        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }

    /**
     * Convert to a location 
     * @return The location
     */
    public Location toLocation()
    {
        // Only latitude and longitude are copied; the provider name is "gps".
        Location loc = new Location("gps");
        loc.setLatitude(getLatitude());
        loc.setLongitude(getLongitude());
        return loc;
    }

	public double getLatitude() {
		return latitude;
	}
	public double getLongitude() {
		return longitude;
	}

    /**
     * Format a coordinate
     *
     * @param coord The coordinate (latitude or longitude)
     * @param format The format of the coordinate
     * @param nsew 8 when the coordinate is a latitude, another value (9) when it's a longitude
     * @return The formatted coordinate
     * @see AppSettings
     */
    public static String formatCoordinate(double coord, int format, int nsew) {
        // Works on the absolute value; the sign only picks the hemisphere letter. E.g. 48.81 as a
        // latitude with format 6 gives d=48, m=48.6 and "N48° 48.60'".
        double b = Math.abs(coord);
        // Degrees
        double d = Math.floor(b);
        // Min, rounded to 1e-9 so that a whole minute such as 45.3° (18') is not 17.999...'
        double m = Math.round((b - d) * 60d * 1e9) / 1e9;
        // Sec
        double s = (m - Math.floor(m)) * 60d;
        // Hemisphere letter: N/S for a latitude, E/W for a longitude
        int char_nsew;
        if (coord >= 0) {
            char_nsew = nsew == 8 ? 'N' : 'E';
        } else {
            char_nsew = nsew == 8 ? 'S' : 'W';
        }
        // Degrees are zero-padded to 2 digits for a latitude and 3 for a longitude, e.g. "E002°".
        String padding = nsew == 8 ? "02" : "03";
        switch (format) {
        case 1:
            return (char) char_nsew + String.format(Locale.US, "%" + padding + ".0f\u00B0 %02.0f' %02.0f\"", d, Math.floor(m), Math.floor(s));
        case 2:
            return (char) char_nsew + String.format(Locale.US, "%" + padding + ".0f\u00B0 %02.0f' %02.2f\"", d, Math.floor(m), s);
        case 3:
            return (char) char_nsew + String.format(Locale.US, "%" + padding + ".0f\u00B0 %02.0f' %02.3f\"", d, Math.floor(m), s);            
        case 4:
            return (char) char_nsew + String.format(Locale.US, "%" + padding + ".0f\u00B0 %02.0f' %02.4f\"", d, Math.floor(m), s);            
        case 5:
            return (char) char_nsew + String.format(Locale.US, "%" + padding + ".0f\u00B0 %02.0f'", d, Math.floor(m));
        case 6:
            return (char) char_nsew + String.format(Locale.US, "%" + padding + ".0f\u00B0 %02.2f'", d, m);
        case 7:
            return (char) char_nsew + String.format(Locale.US, "%" + padding + ".0f\u00B0 %02.3f'", d, m);
        case 8:
            return (char) char_nsew + String.format(Locale.US, "%" + padding + ".0f\u00B0 %02.4f'", d, m);
        case 9:
            return (char) char_nsew + String.format(Locale.US, "%" + padding + ".0f%02.1f", d, m);
        default:
            break;
        }

        // Unknown formats, including 0 (the settings default), fall back to signed decimal
        // degrees, e.g. "-2.073°".
        return String.format(Locale.US, "%.3f\u00B0", coord);
    }

    @Override
    public String toString()
    {
        // Depends on the AviationTools singleton for the display format.
        int format = AviationTools.getInstance().getAppHelper().getLatLngFormat();
        return "Lat/Lng " + formatCoordinate(latitude, format, 8) + "/" + formatCoordinate(longitude, format, 9); 
    }
}
