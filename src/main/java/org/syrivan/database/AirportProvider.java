/*
 * Publishes the airports table to other apps as a content provider with three URIs: all airports,
 * favorites only, and the airports nearest a latitude and longitude given as query parameters.
 * Each query opens its own connection to the file that the app's AirportDatabase uses, found
 * through the AviationTools singleton. Plain and favorite queries go through SQLiteQueryBuilder
 * with a fixed projection map and are sorted by ICAO. Nearest queries pre-filter by squared degree
 * distance, compute exact distances into a temporary table, and join it back so rows come out
 * ordered by that distance. Insert, update and delete do nothing.
 */
package org.syrivan.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.syrivan.AviationTools;

public class AirportProvider extends ContentProvider {
    public static final Uri airportsUri = Uri.parse("content://org.syrivan.aviatool.provider.donate/airports");
    public static final Uri favoritesUri = Uri.parse("content://org.syrivan.aviatool.provider.donate/favorites");
    public static final Uri nearestUri = Uri.parse("content://org.syrivan.aviatool.provider.donate/nearest");

    private static final UriMatcher uriMatcher;
    /**
     * Lists the columns callers may request. The "id as _id" entry lets callers ask for the key
     * under the _id alias that Android's CursorAdapter expects.
     */
    private static HashMap<String, String> projectionMap;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("org.syrivan.aviatool.provider.donate", "airports", 1);
        uriMatcher.addURI("org.syrivan.aviatool.provider.donate", "favorites", 2);
        uriMatcher.addURI("org.syrivan.aviatool.provider.donate", "nearest", 3);

        projectionMap = new HashMap<String, String>();
        projectionMap.put("id", "id");
        projectionMap.put("id as _id", "id as _id");
        projectionMap.put("icao", "icao");
        projectionMap.put("iata", "iata");
        projectionMap.put("name", "name");
        projectionMap.put("latitude", "latitude");
        projectionMap.put("longitude", "longitude");
        projectionMap.put("altitude", "altitude");
        projectionMap.put("country", "country");
        projectionMap.put("region", "region");
        projectionMap.put("locality", "locality");
        projectionMap.put("version", "version");
        projectionMap.put("favorite", "favorite");
        projectionMap.put("weather", "weather");
        projectionMap.put("atis_phone", "atis_phone");
        projectionMap.put("ground_phone", "ground_phone");
        projectionMap.put("tower_phone", "tower_phone");
        projectionMap.put("approach_phone", "approach_phone");
    }

    private File databaseFile;
    
    @Override
    public boolean onCreate() {
        try {
        	// A failure here is logged and reported as false; getDatabaseFile retries the lookup
        	// later.
        	databaseFile = AviationTools.getInstance(getContext()).getDatabase().getFile();
            return true;
        } catch (Exception ex) {
            Log.e("AirportProvider", "onCreate()", ex);
        }
        return false;
    }
    
    private File getDatabaseFile() {
        if (databaseFile == null)
        	databaseFile = AviationTools.getInstance(getContext()).getDatabase().getFile();
        return databaseFile;
    }

    public SQLiteDatabase openDatabase(boolean writable) {
    	// Opens a new connection on every call rather than reusing one.
    	if (!writable) return SQLiteDatabase.openDatabase(getDatabaseFile().toString(), null, SQLiteDatabase.OPEN_READONLY);
    	else return SQLiteDatabase.openDatabase(getDatabaseFile().toString(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            switch (uriMatcher.match(uri)) {
                case 1:
                    qb.setTables("airports");
                    qb.setProjectionMap(projectionMap);
                    // Any sortOrder from the caller is overridden, both here and for favorites.
                    sortOrder = "icao";
                    break;
                case 2: // returns the list of favorite airports
                    qb.setTables("airports");
                    qb.setProjectionMap(projectionMap);
                    // The favorite filter is ANDed onto any caller selection, e.g. "country = ?"
                    // becomes "(country = ?) AND (favorite <> 0)".
                    if (TextUtils.isEmpty(selection)) selection = "(favorite <> 0)";
                    else selection = "(" + selection + ") AND (favorite <> 0)";
                    sortOrder = "icao";
                    break;
                case 3: { // returns up to 100 airports around the given latitude/longitude, nearest first
                    // The pre-filter keeps rows within a squared degree distance of 20 from the
                    // point.
                    Cursor cur = queryNearest(projection, selection, selectionArgs, parseLatitude(uri), parseLongitude(uri), 20, 100);
                    cur.setNotificationUri(getContext().getContentResolver(), uri);
                    return cur;
                }
            }
            // URI codes 1 and 2 reach here. Any exception in this method is logged and null is
            // returned instead of a cursor.
            Cursor c = qb.query(openDatabase(false), projection, selection, selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), uri);
            return c;
        } catch (Exception ex) {
            Log.e("AirportProvider", "Provider Query Failed", ex);
        }
        return null;
    }

    private double parseLatitude(Uri uri) {
        double result = 0.0;
        try {
            // A missing or malformed parameter is logged and read as 0.0, so the search centers on
            // that value rather than failing.
            result = Double.parseDouble(uri.getQueryParameter("latitude"));
        } catch (Exception ex) {
            Log.e("AirportProvider", "URI getLatitude() Exception !", ex);
        }
        return result;
    }   
    
    private double parseLongitude(Uri uri) {
        double result = 0.0;
        try {
            result = Double.parseDouble(uri.getQueryParameter("longitude"));
        } catch (Exception ex) {
            Log.e("AirportProvider", "URI getLongitude() Exception !", ex);
        }
        return result;
    }

    public Cursor queryNearest(String[] projection, String selection, String[] selectionArgs, double latitude, double longitude, int maxDistance, int maxRecords) {
        // Opened writable because the method creates and fills a temporary table.
        SQLiteDatabase db = openDatabase(true);
        // Locale.US keeps a dot as the decimal separator, so the SQL stays valid on locales that
        // write 48,5.
        String orderBy = String.format(Locale.US, "(((latitude - %f) * (latitude - %f)) + ((longitude - %f) * (longitude - %f)))", latitude, latitude, longitude, longitude);
        List<String> all = new ArrayList<String>();
        // The caller's selection is ANDed after the distance filter, and selectionArgs are bound
        // only in this first query.
        all.add(orderBy + " <= " + maxDistance);
        if (!TextUtils.isEmpty(selection)) all.add("(" + selection + ")");
        selection = TextUtils.join(" AND ", all.toArray());
        Cursor cur = db.query("airports", new String[]{"id", "latitude", "longitude"}, selection, selectionArgs, null, "", orderBy + " LIMIT " + maxRecords);
        // The temporary table belongs to this connection and is dropped and recreated on each
        // call, so earlier contents never leak in.
        db.execSQL("DROP TABLE IF EXISTS _nearest;");
        db.execSQL("CREATE TEMP TABLE _nearest (id INT NOT NULL, distance DOUBLE NOT NULL);");
        if (cur != null) {
            if (cur.moveToFirst()) {
                int id;
                double lat, lon;
                float[] results = new float[1];
                ContentValues fvalues;
                do {
                    id = cur.getInt(0);
                    lat = cur.getDouble(1);
                    lon = cur.getDouble(2);
                    // Location.distanceBetween puts the distance in meters into results[0], and
                    // that value orders the final rows.
                    Location.distanceBetween(latitude, longitude, lat, lon, results);
                    fvalues = new ContentValues();
                    fvalues.put("id", id);
                    fvalues.put("distance", results[0]);
                    db.insert("_nearest", null, fvalues);
                } while (cur.moveToNext());
            }
            if (!cur.isClosed()) cur.close();
        }
        List<String> columns = new ArrayList<String>();
        // Projection must be non-null, and each name must be a projectionMap key, otherwise an
        // IllegalArgumentException is thrown. Names are prefixed with the table, so {"id as
        // _id","icao"} gives "airports.id as _id,airports.icao".
        for (String s : projection) {
            String column = projectionMap.get(s);
            if (column == null) throw new IllegalArgumentException("Invalid column " + s);
            columns.add("airports." + column);
        }
        String cmd = "SELECT " + TextUtils.join(",", columns.toArray()) + " FROM [airports] " + " INNER JOIN _nearest ON _nearest.id = airports.id ORDER BY _nearest.distance";
        // Only airports that received a _nearest row appear in the result.
        return db.rawQuery(cmd, null);
    }
    
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update, delete and insert are no-ops, so nothing written through this provider reaches
        // the table.
        return 0;
    }    

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // The same type string is returned for every URI.
        return "vnd.android.cursor.item/vnd.org.cosinus.aviatool.provider.donate.provider";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

}
