/*
 * Base for every parsed weather object: a string-to-string map sorted by key. The XML handler
 * fills it through putValue, and typed getters read it back, turning absent or unparsable entries
 * into defaults the caller chooses. Blank values count as missing, so getValue returns "" for
 * both. Times are parsed as UTC strings. The class also receives cache state from InternetCache
 * through CacheStateListener.
 */
package org.syrivan.weather;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.syrivan.services.InternetCache;

public class WeatherRecord implements Serializable, InternetCache.CacheStateListener {

    private boolean loaded = false;
    private boolean fromCache = false;
    private boolean cached = false;
    private boolean changed = false;
    private long timestamp = 0;

    /**
     * TreeMap keeps the keys sorted, so toString lists fields alphabetically.
     */
    private TreeMap<String, String> values = new TreeMap<String, String>();

    public void putValue( String key, String value ) {
        values.put(key, value);
    }

    public String getValue( String key ) {

        String result;

        if (!isMissing(key)) {
            result = values.get( key );
        } else {
            result = "";
        }

        return result;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public Date getDate( String key ) throws ParseException {
        // A missing key reaches parseDate as an empty string and fails with ParseException rather
        // than returning null.
        return parseDate(getValue(key));
    }

    public Double getDouble( String key, double defaultValue ) {

        try {
            // Reads the raw map value rather than getValue, so a missing key hands null to the
            // parser and the default is returned; blank text also fails to parse and gives the
            // default.
            return Double.parseDouble(values.get( key ));
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public int getInt( String key, int defaultValue ) {

        // Decimal text such as "12.5" fails Integer.parseInt and also yields the default.
        try {
            return Integer.parseInt(values.get( key ));
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public Date parseDate(String dateStr) throws ParseException {
        // A new formatter is built on each call; the trailing Z is a literal, and the zone is
        // fixed to UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.parse(dateStr);
    }
    
    public static boolean isBlank(String str) {
        if (str == null) return true;
        return str.trim().length() == 0;
    }

    public boolean hasRawText() {
        // True only for non-blank raw_text, since getValue already maps blank text to "".
        return values.containsKey("raw_text") && !TextUtils.isEmpty( getValue("raw_text") );
    }
    public boolean isMissing( String key ) {
        return !values.containsKey(key) || isBlank(values.get(key));
    }

    public String getWxString() {
        return getValue("wx_string");
    }

    // Implements CacheStateListener

    @Override
    public void setFromCache(boolean newState) {
        loaded = newState;
    }

    @Override
    public void setStale(boolean newState) {
        changed = newState;
    }

    @Override
    public void setRefreshed(boolean newState) {
        fromCache = newState;
    }

    @Override
    public void setForceDownload(boolean newState) {
        cached = newState;
    }

    @Override
    public void setLastLoaded(long newState) {
        timestamp = newState;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {

        String result = "";
        String owner = "[" + getClass().getSimpleName() + "]";

        Set<String> keys = values.keySet();
        for (String key : keys) {
            // One line per key: the owner padded to 10 characters, the key padded to 25, then the
            // value.
            result += String.format("%-10s %-25s : %s\n", owner, key, values.get(key));
        }

        return result;
    }

}
