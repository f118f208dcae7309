/*
 * Caches the application's default shared preferences in fields: reload() reads every cached
 * setting, and the getters return those values without touching storage again. Unit and count
 * settings are stored as strings and parsed to ints. When a value is missing, stored as another
 * type or unparsable, the code logs it and falls back to a default. Writers go through small save
 * helpers that apply asynchronously; only the Play services time and the app version also update
 * their cached field. Per-widget settings live under keys suffixed with the widget id, built by
 * the nested WidgetConfig, and are read, written and removed as a group of four.
 */
package org.syrivan.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Locale;

/**
 * A helper class to load and save applications settings
 *
 */
public class AppSettings
{
    /**
     * Kept so reload() can fetch the default preferences again.
     */
    private Context context;

    /**
     * Set by reload(); every read and save helper uses it, so reload() must run before them, as
     * the constructor ensures.
     */
    private SharedPreferences preferences;

    private String language;
    private String notamSource;

    /** Weather list ? */
    private boolean weatherList;
    /** Speed unit (kmh, mph, kt) */
    private int speedUnit;
    /** Distances units (m, km, mile, nm) */
    private int distanceUnit;
    /** Altitude units (ft,m) */
    private int altitudeUnit;
    /** Latitude/longitude display format */
    private int latLngFormat;
    /** Pressure unit */
    private int pressureUnit;
    /** Temperature unit */
    private int temperatureUnit;
    /** Visibility unit */
    private int visibilityUnit;
    /** Aircraft speed */
    private int aircraftSpeed;
    /** Version check setting */
    private int versionCheck;

    /** Background enabled */
    private boolean background;
    /** Theme enabled */
    private boolean themeEnabled;
    /** Decode weather ? */
    private boolean decodeWeather;
    /** Weather colorized ? */
    private boolean colorize;
    /** Round speed ? */
    private boolean roundSpeed;
    /** Round distance ? */
    private boolean roundDistance;
    /** Sync conserve ? */
    private boolean syncConserve;
    /** Position by GPS ? */
    private boolean positionGps;
    /** Position by GSM ? */
    private boolean positionGsm;
    /** Trace enabled ? */
    private boolean trace;
    /** Time saved for the Google Play services check */
    private long playServicesTime;
    /** Application version */
    private int appVersion;
    /** Format weather */
    private boolean formatWeather;
    /** Winds aloft ? */
    private boolean windsAloft;

    /**
     * Loads all settings at once, so a new instance reflects storage as it is at construction
     * time.
     */
    public AppSettings(Context context)
    {
        this.context = context;
        reload();
    }

    /**
     * Re-reads every cached setting from storage; call it after preferences change elsewhere,
     * since the getters return only these cached values.
     */
    public void reload()
    {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // String reads go through getString so a value stored under another type falls back to the
        // default instead of throwing.
        language = getString("preferences_notam_language", "EN");
        notamSource = getString("preferences_notam_source", "FAA");
        decodeWeather = preferences.getBoolean("preferences_decode_weather", true);
        windsAloft = preferences.getBoolean("preferences_winds_aloft", false);        
        colorize = preferences.getBoolean("preferences_colorize", true);
        formatWeather = preferences.getBoolean("preferences_format_weather", true);
        weatherList = preferences.getBoolean("preferences_weather_list", false);

        // Units: 22 = kt, 2 = nm, 4 = ft
        speedUnit = getIntFromString("preferences_speed", 22);
        // Unit codes are the ones UnitFormatter.convertUnits understands, stored as strings such
        // as "2" and parsed to ints.
        distanceUnit = getIntFromString("preferences_distance", 2);
        altitudeUnit = getIntFromString("preferences_altitude", 4);
        // Format code 0 selects the plain decimal-degree fallback of Coordinate.formatCoordinate,
        // so 48.81 shows as "48.810°".
        latLngFormat = getIntFromString("preferences_latlng", 0);
        pressureUnit = getIntFromString("preferences_pressure", 1);
        temperatureUnit = getIntFromString("preferences_temperature", 0);
        visibilityUnit = getIntFromString("preferences_visibility", 1);

        roundSpeed = preferences.getBoolean("preferences_round_speed", false);
        roundDistance = preferences.getBoolean("preferences_round_distance", false);

        trace = preferences.getBoolean("preferences_trace", false);
        background = preferences.getBoolean("preferences_background", false);
        // Default true must match isThemeEnabled(Context), which reads the same key on its own.
        themeEnabled = preferences.getBoolean("preferences_theme", true);
        syncConserve = preferences.getBoolean("preferences_sync_conserve", true);
        positionGps = preferences.getBoolean("preferences_position_gps", true);
        positionGsm = preferences.getBoolean("preferences_position_gsm", true);

        // Stored as a string like the units; 120 is used when the value is absent or unparsable.
        aircraftSpeed = getIntFromString("preferences_aircraft_speed", 120);
        versionCheck = getIntFromString("preferences_version_check", 0);

        // Read with getRealInt because setAppVersion stores a real int; a string value under this
        // key is still accepted through the fallback parse.
        appVersion = getRealInt("application_version", 0);
        // Zero means no time was ever recorded, which isPlayServicesExpired treats as not expired.
        playServicesTime = getLong("preferences_google_play_services", 0);
    }

    /**
     * Each save helper opens its own editor and calls apply(), which updates the in-memory
     * preferences at once and writes to disk in the background, so consecutive saves are separate
     * edits.
     */
    private void saveBoolean(String key, boolean val)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, val);
        editor.apply();
    }

    private void saveString(String key, String value)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();		
    }

    private void saveInt(String key, int value) 
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private void saveLong(String key, long value) 
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * SharedPreferences.getString throws ClassCastException when the key holds another type; that
     * case is logged and the default returned. A null default yields null for an absent key.
     */
    private String getString(String key, String defaultValue)
    {
        try {
            return preferences.getString(key, defaultValue);
        } catch (Exception e) {
            Log.e("Setup", "getString(" + key + ") : " + e.getMessage());
        }
        return defaultValue;
    }

    private boolean getBoolean(String key, boolean defaultValue)
    {
        try {
            return preferences.getBoolean(key, defaultValue);
        } catch (Exception e) {
            Log.e("Setup", "getBoolean(" + key + ") : " + e.getMessage());
        }
        return defaultValue;
    }

    /**
     * Reads a string and parses it: "22" gives 22, while "" or "kt" raises NumberFormatException,
     * which is logged and yields defaultValue. A missing key parses the default's own string form,
     * so it comes back as defaultValue.
     */
    private int getIntFromString(String key, int defaultValue)
    {
        try {
            return Integer.parseInt(getString(key, Integer.toString(defaultValue)));
        } catch (Exception e) {
            Log.e("Setup", "getInt(" + key + ") : " + e.getMessage());
        }
        return defaultValue;
    }

    /**
     * Tries a real int first; if the key holds a string, getInt throws ClassCastException and the
     * text is parsed through getIntFromString instead.
     */
    private int getRealInt(String key, int defaultValue)
    {
        try {
            return preferences.getInt(key, defaultValue);
        } catch (Exception e) {
            Log.e("Setup", "getRealInt(" + key + ") : " + e.getMessage());
            return getIntFromString(key, defaultValue);
        }
    }

    /**
     * Returns defaultValue widened to long when the key is missing or holds another type.
     */
    private long getLong(String key, int defaultValue)
    {
        try {
            return preferences.getLong(key, defaultValue);
        } catch (Exception e) {
            Log.e("Setup", "getLong(" + key + ") : " + e.getMessage());
        }
        return defaultValue;        
    }

    public boolean isSyncConserve()
    {
        return syncConserve;
    }

    /**
     * The background flag counts only while the theme is off: with themeEnabled true this returns
     * false whatever background holds.
     */
    public boolean isBackgroundEnabled()
    {
        return themeEnabled ? false : background;
    }

    public int getSpeedUnit()
    {
        return speedUnit;
    }

    public int getDistanceUnit()
    {
        return distanceUnit;
    }

    public int getAltitudeUnit()
    {
        return altitudeUnit;
    }

    public String getLanguage()
    {
        return language;
    }
    
    public String getNotamSource()
    {
    	return notamSource;
    }

    public int getLatLngFormat()
    {
        return latLngFormat;
    }

    public boolean isWeatherList()
    {
        return weatherList;
    }

    public int getPressureUnit()
    {
        return pressureUnit;
    }

    public int getTemperatureUnit()
    {
        return temperatureUnit;
    }

    public int getVisibilityUnit()
    {
        return visibilityUnit;
    }

    public boolean isDecodeWeather()
    {
        return decodeWeather;
    }

    public boolean isRoundSpeed()
    {
        return roundSpeed;
    }

    public boolean isRoundDistance()
    {
        return roundDistance;
    }

    public boolean isWindsAloft()
    {
        return windsAloft;
    }

    public boolean isColorize()
    {
        return colorize;
    }

    public boolean isFormatWeather()
    {
        return formatWeather;
    }

    /**
     * Expired means more than 172,800,000 ms (two days) since updatePlayServicesTime. A time of
     * zero or less means no time was recorded and is never expired. The product fits in an int.
     */
    public boolean isPlayServicesExpired()
    {
        if (playServicesTime <= 0d) return false;
        return (System.currentTimeMillis() - playServicesTime) > 1000 * 60 * 60 * 24 * 2;
    }

    /**
     * Stores the current time in both the field and preferences, so later checks and later
     * instances agree.
     */
    public void updatePlayServicesTime()
    {
        playServicesTime = System.currentTimeMillis();
        saveLong("preferences_google_play_services", playServicesTime);
    }

    /**
     * Always returns a config carrying widgetId. For keys never saved, code and last are null,
     * nearest is true and airport coordinates are false. Any exception is logged and the partly
     * filled config returned.
     */
    public WidgetConfig getWidgetConfig(int widgetId)
    {
        WidgetConfig widget = new WidgetConfig();
        try {
            widget.setId(widgetId);
            widget.setCode(getString(WidgetConfig.codeKey(widgetId), null));
            widget.setLast(getString(WidgetConfig.lastKey(widgetId), null));
            widget.setNearest(getBoolean(WidgetConfig.nearestKey(widgetId), true));
            widget.setAirportCoords(getBoolean(WidgetConfig.coordsKey(widgetId), false));
        } catch (Exception e) {
            Log.e("Setup", "getWidgetConfig()", e);
        }
        return widget;
    }

    /**
     * Writes the four values under keys built from widget.getId(), each with its own apply(), so
     * getWidgetConfig reads them back for the same id.
     */
    public void saveWidgetConfig(WidgetConfig widget)
    {
        try {
            int i = widget.getId();
            saveString(WidgetConfig.codeKey(i), widget.getCode());
            saveString(WidgetConfig.lastKey(i), widget.getLast());
            saveBoolean(WidgetConfig.nearestKey(i), widget.isNearest());
            saveBoolean(WidgetConfig.coordsKey(i), widget.isAirportCoords());
        } catch (Exception e) {
            Log.e("Setup", "setWidgetConfig()", e);
        }
    }

    /**
     * Removes all four keys through one editor, so they disappear together in a single apply().
     */
    public void removeWidgetConfig(int widgetId)
    {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(WidgetConfig.codeKey(widgetId));
            editor.remove(WidgetConfig.lastKey(widgetId));
            editor.remove(WidgetConfig.nearestKey(widgetId));
            editor.remove(WidgetConfig.coordsKey(widgetId));
            editor.apply();
        } catch (Exception e) {
            Log.e("Setup", "removeWidgetConfig()", e);
        }
    }

    public int getAircraftSpeed()
    {
        return aircraftSpeed;
    }

    public boolean isPositionGps()
    {
        return positionGps;
    }

    public boolean isPositionGsm()
    {
        return positionGsm;
    }

    /**
     * Reads the theme flag straight from storage for callers that have only a Context; the key and
     * the default true match reload().
     */
    public static boolean isThemeEnabled(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preferences_theme", true);
    }

    /**
     * Only persists the value; the cached themeEnabled, and with it isBackgroundEnabled, keeps the
     * old value until reload().
     */
    public void setThemeEnabled(boolean themeHolo)
    {
        saveBoolean("preferences_theme", themeHolo);
    }

    public int getAppVersion()
    {
        return appVersion;
    }

    /**
     * Updates the cached value and stores it as a real int, which getRealInt reads back on the
     * next reload().
     */
    public void setAppVersion(int appVersion)
    {
        this.appVersion = appVersion;
        saveInt("application_version", appVersion);
    }

    /**
     * A class to manage widget config
     */
    public static class WidgetConfig
    {
        /**
         * Stays -1 until setId; getWidgetConfig always sets it.
         */
        private int id = -1;
        private String code;
        private String last;
        private boolean nearest;
        private boolean airportCoords;

        /**
         * Appends the id zero-padded to at least three digits using Locale.US digits: id 7 gives
         * "preferences_widget_code_007", and id 1234 gives a key ending in "_1234".
         */
        private static String buildKey(String key, int widgetId)
        {
            return String.format(Locale.US, "%s_%03d", key, widgetId);
        }

        public static String codeKey(int widgetId)
        {
            return buildKey("preferences_widget_code", widgetId);
        }

        public static String nearestKey(int widgetId)
        {
            return buildKey("preferences_widget_nearest", widgetId);
        }

        public static String lastKey(int widgetId)
        {
            return buildKey("preferences_widget_last", widgetId);
        }

        public static String coordsKey(int widgetId) {
            return buildKey("preferences_widget_coords", widgetId);
        }

        public int getId()
        {
            return id;
        }

        public void setId(int id)
        {
            this.id = id;
        }

        public String getCode()
        {
            return code;
        }

        public void setCode(String code)
        {
            this.code = code;
        }

        public boolean isNearest()
        {
            return nearest;
        }

        public void setNearest(boolean nearest)
        {
            this.nearest = nearest;
        }

        public String getLast()
        {
            return last;
        }

        public void setLast(String last)
        {
            this.last = last;
        }

        public boolean isAirportCoords()
        {
            return airportCoords;
        }

        public void setAirportCoords(boolean airportCoords)
        {
            this.airportCoords = airportCoords;
        }

        @Override
        public String toString()
        {
            return "WidgetConfig [id=" + id + ", code=" + code + ", last=" + last + ", nearest=" + nearest + ", airportCoords="
                    + airportCoords + "]";
        }
    }
}
