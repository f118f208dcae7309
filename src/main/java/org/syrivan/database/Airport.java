/*
 * Wraps one row of the airports table as a column-to-value map inherited from DatabaseRecord, with
 * typed getters and setters, validity checks for field values, and static helpers that edit rows
 * by ICAO. Row identity lives in rowId: -1 means the record is not stored, insertRow sets it, and
 * updateRow and saveFavorite target it. Setters change only the in-memory values, and nothing
 * reaches the database until insertRow, updateRow or saveFavorite runs. Distance is a transient
 * value filled in by AirportDatabase.sortByDistance, not a column.
 */
package org.syrivan.database;

import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import com.crashlytics.android.Crashlytics;

import org.syrivan.AviationTools;
import org.syrivan.tools.Coordinate;
import org.syrivan.views.Runway;

public class Airport extends DatabaseRecord {

    private static final String logTag = "Airport";
    
    /**
     * Primary key of the stored row, or -1 when the record came from no row or its insert failed.
     */
    long rowId = -1;
    /**
     * Not persisted; holds the value computed by AirportDatabase.sortByDistance so result lists
     * can be ordered.
     */
    double distance = 0.0;

    public Airport() { super(); rowId = -1; }
    
    public Airport(Cursor cursor) {
        super(cursor);
        rowId = getLong("id", (long)-1);
        // Cursors that expose the key only under the alias "_id", such as the provider's "id as
        // _id" projection, fall back to that column.
        if (rowId == -1) rowId = getLong("_id", -1l);
    }
    
    @Override
    public int getColumnType(String columnName) {
        if (
                columnName.equals("id") ||
                columnName.equals("date")) return 6;
        if (
                columnName.equals("version") ||
                columnName.equals("altitude") ||
                columnName.equals("avgas") ||
                columnName.equals("jeta1") ||
                columnName.equals("public") ||
                columnName.equals("night") ||
                columnName.equals("customs") ||
                columnName.equals("weather") ||
                columnName.equals("favorite")) return 0;
        if (columnName.equals("latitude") ||
                columnName.equals("longitude")) return 2;
        return 1;
    }

    public static Airport findByIcao(String icao) {
    	return AviationTools.getInstance().getDatabase().findByIcao(icao);
    }

    public static void deleteByIcao(String icao) {
    	// Removes every row with this ICAO, not just one record.
    	getDatabase().execSQL("DELETE FROM airports WHERE icao = ?", new Object[]{icao});
    }
    
    public static void deleteByIcaoIfSupported(String icao) {
    	if (icao != null) {
    		String cmd = "DELETE FROM airports WHERE icao = ?";
    		// In conserve-sync mode only rows with version 112 or higher are deleted, so older
    		// rows with this ICAO stay.
    		if (AviationTools.getInstance().getAppHelper().isSyncConserve())
    			cmd += " AND version >= 112";
    		getDatabase().execSQL(cmd, new Object[]{icao});
    	}
    }

    public static void setFavoriteByIcao(String icao, Boolean value) {
        // Any exception is logged and swallowed, so callers get no signal that the update failed.
        try {
            AviationTools.getInstance().getDatabase().getDatabase().execSQL(
                    "UPDATE airports SET `favorite` = " + (value ? "1" : "0") + " WHERE `icao` = ?", new Object[]{icao});
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e(logTag, "setFavorite()", ex);
        }
    }

    public static void setWeatherByIcao(String icao, Boolean value) {
        try {
            // The flag is written as a literal 1 or 0, and the ICAO is bound as a parameter.
            AviationTools.getInstance().getDatabase().getDatabase().execSQL(
                    "UPDATE airports SET `weather` = " + (value ? "1" : "0") + " WHERE `icao` = ?", new Object[]{icao});
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e(logTag, "setWeather()", ex);
        }
    }
    
    public boolean updateRow() {
        // The modification time is put into values before the update, so it is stored together
        // with the other columns.
        setDate(Calendar.getInstance().getTimeInMillis());
        // Returns true only when exactly one row with this id changed; a record still at rowId -1
        // targets id -1.
        return (AviationTools.getInstance().getDatabase().getDatabase().update("airports", values, "id=?", new String[]{Long.toString(rowId)}) == 1);
    }
    
    public long insertRow() {
        setDate(Calendar.getInstance().getTimeInMillis());
        // SQLiteDatabase.insert returns -1 on failure, which leaves rowId at -1, so hasFixedIcao
        // still reports the record as not stored.
        rowId = AviationTools.getInstance().getDatabase().getDatabase().insert("airports", null, values);
        return rowId;
    }

    public boolean hasValidIcao() {
        if (isNullOrEmpty("icao")) return false;
        // Length is checked after trim, so " EGLL " passes. Example: "JFK" is accepted when the
        // country is "united states" (case is ignored), but rejected for any other country, and
        // any five-letter code is rejected.
        if (getIcao().trim().length() != 4) {
            // for US use IATA 3 letters codes
            if (getCountry().equalsIgnoreCase("United States") && (getIcao().trim().length() == 3)) return true;
            else return false;
        }
        return true;
    }

    /**
     * An airport already stored (it has a row id) keeps its ICAO.
     */
    public boolean hasFixedIcao() {
        return rowId != -1;
    }

    public boolean hasValidIata() {
        if (isNullOrEmpty("iata")) return false;
        if (getIata().trim().length() != 3) return false;
        return true;
    }

    public boolean hasValidLongitude() {
        // Bounds are inclusive, so -180 and 180 both pass; a null column fails.
        if (!isNull("longitude")) {
            double value = getLongitude();
            if ((value < -180) || (value > 180)) return false;
        } else return false;
        return true;
    }

    public boolean hasValidLatitude() {
        if (!isNull("latitude")) {
            double value = getLatitude();
            if ((value < -90) || (value > 90)) return false;
        } else return false;
        return true;
    }

    public boolean hasValidAltitude() {
        if (!isNull("altitude")) {
            // The accepted range is -8383 to 29035 inclusive; a missing altitude counts as
            // invalid.
            int value = getAltitude();
            if (value > 29035) return false;
            if (value < -8383) return false;
        } else return false;
        return true;
    }
    
    public String getIcao() { return getString("icao", ""); }    
    public String getIata() { return getString("iata", ""); }   
    public String getName() { return getString("name", ""); }   
    public Double getLatitude() { return getDouble("latitude", null); }   
    public Double getLongitude() { return getDouble("longitude", null); }   
    public String getCountry() { return getString("country", ""); }   
    public String getRegion() { return getString("region", ""); }   
    public String getLocality() { return getString("locality", ""); }   
    public Integer getAltitude() { return getInt("altitude", null); }   
    public String getAtisPhone() { return getString("atis_phone", ""); }
    public String getAtisFreq() { return getString("atis_freq", ""); }   
    public String getGroundPhone() { return getString("ground_phone", ""); }   
    public String getGroundFreq() { return getString("ground_freq", ""); }
    public String getTowerPhone() { return getString("tower_phone", ""); }   
    public String getTowerFreq() { return getString("tower_freq", ""); }   
    public String getApproachPhone() { return getString("approach_phone", ""); }   
    public String getApproachFreq() { return getString("approach_freq", ""); }   
    public String getComments() { return getString("comments", ""); }   
    public String getRunway1() { return getString("runway1", ""); }   
    public String getRunway2() { return getString("runway2", ""); }
    public String getRunway3() { return getString("runway3", ""); }   
    public String getRunway4() { return getString("runway4", ""); }
    
    public ArrayList<Runway.RunwayValue> getRunways() {
        ArrayList<Runway.RunwayValue> result = new ArrayList<Runway.RunwayValue>();
        // Runways come back in column order runway1 to runway4. Empty columns, unparsable text,
        // invalid definitions and parse exceptions are each skipped, so the list can be empty but
        // is never null.
        for (String rwName: new String[]{"runway1", "runway2", "runway3", "runway4"}) {
            try {
                if (!isNullOrEmpty(rwName)) {
                    Runway.RunwayValue definition = Runway.RunwayValue.parse(getString(rwName, null));
                    if ((definition != null) && (definition.isValid())) result.add(definition);
                }
            } catch (Exception ex) { Crashlytics.logException(ex); }
        }
        return result;
    }

    public Boolean getWeather() { return getBoolean("weather", false); }
    public Boolean getFavorite() { return getBoolean("favorite", false); }
    
    public void setVersion(Integer value) { values.put("version", value); }
    public void setDate(Long value) { values.put("date", value); }
    /**
     * Codes are upper-cased with Locale.US, so the result does not depend on the device locale,
     * e.g. "lfpg" becomes "LFPG". Null is stored as an explicit NULL rather than leaving the
     * column unset.
     */
    public void setIcao(String value) { if (value != null) values.put("icao", value.toUpperCase(Locale.US)); else values.put("icao", (String)null); }
    public void setIata(String value) { if (value != null) values.put("iata", value.toUpperCase(Locale.US)); else values.put("iata", (String)null); }
    public void setName(String value) { values.put("name", value); }
    public void setLatitude(Double value) { values.put("latitude", value); }
    public void setLongitude(Double value) { values.put("longitude", value); }
    public void setCountry(String value) { values.put("country", value); }
    public void setRegion(String value) { values.put("region", value); }
    public void setLocality(String value) { values.put("locality", value); }
    public void setAltitude(Integer value) { values.put("altitude", value); }
    public void setAtisPhone(String value) { values.put("atis_phone", value); }
    public void setAtisFreq(String value) { values.put("atis_freq", value); }
    public void setGroundPhone(String value) { values.put("ground_phone", value); }
    public void setGroundFreq(String value) { values.put("ground_freq", value); }
    public void setTowerPhone(String value) { values.put("tower_phone", value); }
    public void setTowerFreq(String value) { values.put("tower_freq", value); }
    public void setApproachPhone(String value) { values.put("approach_phone", value); }
    public void setApproachFreq(String value) { values.put("approach_freq", value); }
    public void setComments(String value) { values.put("comments", value); }
    public void setRunway1(String value) { values.put("runway1", value); }
    public void setRunway2(String value) { values.put("runway2", value); }
    public void setRunway3(String value) { values.put("runway3", value); }
    public void setRunway4(String value) { values.put("runway4", value); }
    public void setWeather(Boolean value) { values.put("weather", value); }
    public void setFavorite(Boolean value) { values.put("favorite", value); }
    
    public void saveFavorite(boolean value) {
    	// Writes every column currently held in values, not only favorite, and unlike updateRow it
    	// does not refresh the date; failures are logged and not thrown.
    	setFavorite(value);
    	try {
    		AviationTools.getInstance().getDatabase().getDatabase().update("airports", values, "id=?", new String[]{Long.toString(rowId)});
    	} catch (Exception ex) {
    		Crashlytics.logException(ex);
    		Log.e(logTag, "writeFavorite()", ex);
    	}
    }

    public Location toLocation() {
    	// Returns null if either coordinate is missing; altitude is set only when that column has
    	// a value.
    	Double lat = getLatitude(), lng = getLongitude();
    	if ((lat != null) && (lng != null)) {
	        Location result = new Location(LocationManager.GPS_PROVIDER);
	        result.setLatitude(lat);
	        result.setLongitude(lng);
	        if (hasValue("altitude")) result.setAltitude(getAltitude());
	        return result;
    	} else return null;
    }

    public Coordinate toGeoPoint() {
        return new Coordinate(getLatitude(), getLongitude());
    }
    
    public void setDistance(double value) { distance = value; }
    public double getDistance() { return distance; }

    public String getLocationString() {
        // Joins locality, region and country in that order with a bare comma, skipping empty
        // parts. For example, locality "Orly", an empty region and country "France" give
        // "Orly,France", and all three empty gives null.
        List<String> lst = new ArrayList<String>();
        String country = getCountry();
        String region = getLocality();
        if (!TextUtils.isEmpty(region)) lst.add(region);
        region = getRegion();
        if (!TextUtils.isEmpty(region)) lst.add(region);
        country = getCountry();
        if (!TextUtils.isEmpty(country)) lst.add(country);
        if (lst.size() > 0) return TextUtils.join(",", lst);
        return null;
    }

}
