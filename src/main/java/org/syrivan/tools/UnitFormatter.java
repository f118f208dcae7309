/*
 * Converts values from a given unit into the user's preferred speed, distance or altitude unit and
 * formats them with that unit's localized abbreviation. Preferences come from an AppSettings built
 * once in the constructor, so a formatter reflects the settings as they were when it was created.
 * All conversions go through the static convertUnits table, keyed by integer unit codes that also
 * select the abbreviation strings.
 */
package org.syrivan.tools;

import android.content.Context;

import java.util.Locale;

import org.syrivan.aviatool.donate.R;

public class UnitFormatter
{
	private Context context;
	private AppSettings settings;

	public UnitFormatter(Context context)
	{
		this.context = context;
		this.settings = new AppSettings(context);
	}

	private AppSettings getSettings()
	{
		return settings;
	}

	private Context getContext()
	{
		return context;
	}

	/**
	 * Converts to the preferred unit, then prints a whole or two-decimal number. For example,
	 * 185.2 from unit 20 with kt preferred gives 100.00 followed by the kt abbreviation, or 100
	 * when rounding. The format uses the default locale, so the decimal separator may be a comma.
	 */
	public String formatSpeed(int unit, double speed)
	{
		double speedValue = convertSpeed(unit, speed);
		String speedAbbr = getAbbreviation(getSettings().getSpeedUnit());
		String format = getSettings().isRoundSpeed() ? "%.0f %s" : "%.2f %s";
		return String.format(format, speedValue, speedAbbr);
	}

	public String formatDistance(int unit, double distance)
	{
		double distValue = convertDistance(unit, distance);
		String distanceAbbr = getAbbreviation(getSettings().getDistanceUnit());
		String format = getSettings().isRoundDistance() ? "%.0f %s" : "%.2f %s";
		return String.format(format, distValue, distanceAbbr);		
	}

	/**
	 * Altitude is always rounded to a whole number with Locale.US: 1000 from unit 0 with ft
	 * preferred gives 3281 plus the ft abbreviation.
	 */
	public String formatAltitude(int unit, double altitude)
	{
		return String.format(Locale.US, "%.0f %s", convertAltitude(unit, altitude), getAbbreviation(getSettings().getAltitudeUnit()));
	}

	/**
	 * Get the abbreviation of a unit
	 * @param context The context
	 * @param unit The unit (0=m, 1=km, 2=nm, 3=miles, 4=ft, 20=kmh, 21=mph, 22=kt)
	 * @return The abbreviation, ex. NM, km, kmh, kt
	 */
	public static String abbreviationFor(Context context, int unit) 
	{
		// Any code not listed here returns an empty string.
		switch (unit) {
		case 0:
			return context.getString(R.string.abbreviation_m);
		case 1:
			return context.getString(R.string.abbreviation_km);
		case 2:
			return context.getString(R.string.abbreviation_nm);
		case 3:
			return context.getString(R.string.abbreviation_miles);
		case 4:
            return context.getString(R.string.abbreviation_ft);
		case 20:
			return context.getString(R.string.abbreviation_kmh);
		case 21:
			return context.getString(R.string.abbreviation_mph);
		case 22:
			return context.getString(R.string.abbreviation_kt);
		}		
		return "";
	}

	public String getAbbreviation(int unit)
	{
		return abbreviationFor(getContext(), unit);
	}

	/**
	 * The target is always the user's distance setting; speed and altitude below use their own
	 * settings the same way.
	 */
	public double convertDistance(int from, double value)
	{
		return convertUnits(from, getSettings().getDistanceUnit(), value);
	}

	public double convertSpeed(int from, double value)
	{
		return convertUnits(from, getSettings().getSpeedUnit(), value);
	}

	public double convertAltitude(int from, double value)
	{
		return convertUnits(from, getSettings().getAltitudeUnit(), value);
	}

	/**
	 * Format a file size (MB, KB)
	 * 
	 * @param size The file size
	 * @return The formatted file size
	 */
	public static String formatFileSize(long size)
	{
		// Sizes under 1000 print as bare numbers with no unit. Larger tiers switch at powers of
		// 1000 but divide by powers of 1024, so 1500 gives "1.46 KB" and 2,000,000 gives "1.91
		// MB".
		if (size < 1000) {
			return Long.toString(size);
		} else if (size < 1000 * 1000) {
			return String.format(Locale.US, "%.2f KB", size / 1024f);
		} else if (size < 1000 * 1000 * 1000) {
			return String.format(Locale.US, "%.2f MB", size / (1024f * 1024f));
		} else {
			return String.format(Locale.US, "%.2f GB", size / (1024f * 1024f * 1024f));
		}
	}


    /**
     * Convert from one unit to another
     * 
     * @param from Source unit
     * @param to Destination unit
     * @param value The value to convert
     * @return The converted value
     */
    public static double convertUnits(int from, int to, double value)
    {
        /* 0 = m
         * 1 = km
         * 2 = nm
         * 3 = miles
         * 4 = ft
         * 20 = kmh (converted like km)
         * 21 = mph (converted like miles)
         * 22 = kt (converted like nm)
         */
        switch (from) {
        case 0:
            switch (to) {
            case 1:
            case 20:
                return value * 0.001d;
            case 2:
            case 22:
                // 1 m is 1/1852 nm, about 0.000539956803.
                return value * 0.000539956803d;
            case 3:
            case 21:
                return value * 0.000621371192d;
            case 4:
                return value * 3.2808399d;      
            default:
                break;
            }
            break;
        case 1:
        case 20:
            switch (to) {
            case 0:
                return value * 1000.0d;
            case 2:
            case 22:
                return value * 0.539956803d;
            case 3:
            case 21:
                return value * 0.621371192d;
            case 4:
                return value * 3280.8399d;      
            default:
                break;
            }
            break;
        case 2:
        case 22:
            switch (to) {
            case 0:
                return value * 1852d;
            case 1:
            case 20:
                return value * 1.852d;
            case 3:
            case 21:
                return value * 1.15077945d;
            case 4:
                // 1 nm is 1852 m, about 6076.12 ft, so 10 nm gives 60761.15.
                return value * 6076.11549d; 
            default:
                break;
            }
            break;
        case 3:
        case 21:
            switch (to) {
            case 0:
                return value * 1609.344d;
            case 1:
            case 20:
                return value * 1.609344d;
            case 2:
            case 22:
                return value * 0.868976242d;
            case 4:
                return value * 5280d;   
            default:
                break;
            }
            break;
        case 4:
            switch (to) {
            case 0:
                // A foot is exactly 0.3048 m, and the other foot factors derive from it:
                // 0.3048/1852 ≈ 0.000164578834 nm.
                return value * 0.3048d;
            case 1:
            case 20:
                return value * 0.0003048d;
            case 2:
            case 22:
                return value * 0.000164578834d;
            case 3:
            case 21:
                return value * 0.000189393939d; 
            default:
                break;
            }
            break;
        default:
            break;
        }
        // Reached when source and target match, when a speed code meets its own distance
        // counterpart (20 to 1 finds no inner case), or for any unknown code; the value is
        // returned unchanged.
        return value;
    }
}
