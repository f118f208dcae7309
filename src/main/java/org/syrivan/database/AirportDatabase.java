/*
 * Owns the SQLiteDatabase handle on the airports file. It builds the file by concatenating
 * packaged asset pieces, rebuilds it when it is missing or below schema version 148, and answers
 * ICAO, favorite and nearby queries as Airport lists. Favorites survive a rebuild because rebuild
 * reads their ICAO codes through the open handle, recreates the file, then marks them again. They
 * can also be saved to and loaded from a plain text file with one ICAO per line. close nulls the
 * handle, and the favorite list helpers check for an open handle before using it.
 */
package org.syrivan.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.crashlytics.android.Crashlytics;

import org.syrivan.AviationTools;
import org.syrivan.services.DatabaseCache;
import org.syrivan.tools.Coordinate;

public class AirportDatabase {
    
	private static final String logTag = "AirportDatabase";
	
	Context context;
	private SQLiteDatabase database;
	File databaseFile;

	public AirportDatabase(Context c) {
		context = c;

		// create database file if does not exists
		databaseFile = AviationTools.getInstance(c).getDatabaseFile();
		// On first start there is no handle yet, so rebuild's favorite lookup returns null and
		// nothing is restored.
		if (!databaseFile.exists()) rebuild();

		// open database, unless rebuild() has just opened it
		if (database == null) database = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
		// rebuild() reads the favorites through the open handle, then closes and reopens it.
		if (database.getVersion() < 148) {
			rebuild();
		}

		// Reached on every path, including after a rebuild, which also creates the cache table
		// itself.
		DatabaseCache.createTable(database);
	}
	
	public File getFile() { return databaseFile; }
	
	public int getVersion() {
		return database.getVersion();
	}
	
	public void setVersion(int version) {
		database.setVersion(version);
	}
	
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	/** The list of Favorite Airports is loaded and stored in an array of values, by ICAO. */
	public List<String> getFavoritesIcao() {
		try {
			// Returns null, not an empty list, when the handle is closed or the query fails; an
			// empty list means there are no favorites.
			if (database != null && database.isOpen()) {
				List<String> result = new ArrayList<String>();
				for (Airport airport: getFavorites()) {
					result.add(airport.getIcao());
				}
				return result;
			}
		} catch (Exception ex) {
			Crashlytics.logException(ex);
			Log.e(logTag, "getFavoritesICAO()", ex);
		}
		return null;
	}

	public boolean setFavoritesIcao(List<String> list) {
		try {
			if (list != null && database != null && database.isOpen()) {
				// All flags are cleared first, so the list replaces the favorite set rather than
				// adding to it; codes with no matching row are silently ignored.
				database.execSQL("UPDATE `airports` SET `favorite` = 0");
				for (String airport: list) {
					// Each flag is written through Airport.setFavoriteByIcao, which uses the
					// handle held by the application's AviationTools instance.
					Airport.setFavoriteByIcao(airport, true);
				}
				return true;
			}
		} catch (Exception ex) {
			Crashlytics.logException(ex);
			Log.e(logTag, "setFavoritesICAO()", ex);
		}
		return false;
	}

	public boolean rebuild() {
		// Favorites must be read before close, because the lookup needs the open handle.
		List<String> favs = getFavoritesIcao();
		close();
		boolean result = createDatabase(databaseFile);
		// The file is reopened even when copying failed; the return value reports only the copy.
		database = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
		DatabaseCache.createTable(database);
		// restore favorites airports if any
		if ((favs != null) && (favs.size() > 0)) setFavoritesIcao(favs);
		return result;
	}

	public void close() {
		if (database != null) {
			if (database.isOpen()) database.close();
			database = null;
		}
	}

	/**
	 * Closes and deletes the file, so the next open copies the assets back.
	 */
	public void deleteDatabase() {
		close();
		SQLiteDatabase.deleteDatabase(databaseFile);
	}

	public boolean createDatabase(File databaseFile) {
		try {
			// FileOutputStream truncates an existing file, so the result holds exactly the
			// concatenated assets.
			FileOutputStream output = new FileOutputStream(databaseFile);
			byte data[] = new byte[64*1024];
			List<String> files = new ArrayList<String>();
			AssetManager manager = context.getAssets();
			String[] list = manager.list("db");
			for (int i = 0; i < list.length; i++ ) {
				if (list[i].startsWith("aviatools."))
					files.add(list[i]);
			}
			// Pieces are joined in lexicographic name order, so their names must sort in the order
			// the bytes belong; for example, a suffix "10" sorts before "2".
			Collections.sort(files);
			for (int i = 0; i < files.size(); i++) {
				BufferedInputStream buffer = new BufferedInputStream(manager.open("db/" + files.get(i)), 64*1024);
				int count;
				while((count = buffer.read(data, 0, data.length))>0){
					output.write(data, 0, count);
				}
				buffer.close();
			}
			output.close();
			return true;		
		} catch (Exception ex) {
			Crashlytics.logException(ex);
			Log.e(logTag, "createDatabase()", ex);
			return false;
		}
	}

	public List<Airport> readAirports(Cursor src) {
		List<Airport> result = new ArrayList<Airport>();
		if (src != null) {
			// Consumes and closes the cursor; a null cursor gives an empty list.
			if (src.moveToFirst()) {
				do {
					result.add(new Airport(src));
				} while (src.moveToNext());
			}
			if (!src.isClosed()) src.close();
		}
		return result;
	}

	public Airport findByIcao(String icao) {
		Airport airport = null;
		// Single quotes are doubled for the SQL literal, so O'X becomes 'O''X'. Only the first
		// matching row is returned, or null when there is none.
		Cursor cur = database.query("airports", null, "icao = '" + icao.replace("'", "''") + "'", null, null, null, null);
		if (cur != null) {
			if (cur.moveToFirst())
				airport = new Airport(cur);
			if (!cur.isClosed()) cur.close();
		}
		return airport;
	}

	public List<Airport> getNearby(Coordinate c, double rangeKM, boolean filterWeatherAvailable) {
		// This is the squared distance in degrees, used both to filter and to order; it is not
		// true distance.
		String orderBy = "(((latitude - " + c.latitude + ") * (latitude - " + c.latitude + ")) + ((longitude - " + c.longitude + ") * (longitude - " + c.longitude + ")))";
		String filter = "";
		if (filterWeatherAvailable) {
		    filter = " AND weather != 0";
		}		
		try {
			// Keeps rows whose squared degree distance is at most 10; for example, 1° north and 2°
			// east gives 1+4=5 and is kept. The 100 closest by that measure are then re-sorted by
			// Coordinate.distance. LIMIT rides on the orderBy string because this query overload
			// has no limit parameter.
			return sortByDistance(readAirports(database.query("airports", null, orderBy + " <= 10" + filter, null, null, "", orderBy + " LIMIT 100")), c);
		} catch (Exception ex) {
			Crashlytics.logException(ex);
			Log.e(logTag, "getNear()", ex);
		}
		return new ArrayList<Airport>();
	}

	public List<Airport> getNearby(Location loc, double distance) { return getNearby(new Coordinate(loc), distance, false); }
	public List<Airport> getNearbyWeather(Location loc, double distance) { return getNearby(new Coordinate(loc), distance, true); }
	
	public List<Airport> sortByDistance(List<Airport> airports, Coordinate pos) {
		// Stores each airport's distance, then sorts the given list in place in ascending order;
		// the same list is returned.
		for (int i=0; i<airports.size(); i++) {
			Airport airport = airports.get(i);
			airport.setDistance(Coordinate.distance(pos, airport.toGeoPoint()));
		}
		
		Collections.sort(airports, new Comparator<Airport>() {
			@Override
			public int compare(Airport arg0, Airport arg1) {
				return compareDistance(arg0, arg1);
			}
			
			public int compareDistance(Airport arg0, Airport arg1) {
				return Double.compare(arg0.getDistance(), arg1.getDistance());
			}
		});

		return airports;
	}
	
	public boolean saveFavoritesToFile() {
		try {
			File localFile = AviationTools.getInstance().getFavoriteFile();
			List<String> list = getFavoritesIcao();
			// The old file is removed first; with no favorites the method returns false and leaves
			// no file.
			if (localFile.exists()) localFile.delete();
			if ((list != null) && (list.size() > 0)) {
				BufferedWriter fileWriter = new BufferedWriter(new FileWriter(localFile, true));
				for (String rec: list) {
					fileWriter.write(rec);
					fileWriter.newLine();
				}
				fileWriter.close();
				return true;
			}
		} catch (Exception ex) {
			Crashlytics.logException(ex);
			Log.e(logTag, "saveFavoritesToFile()", ex);
		}
		return false;
	}

	public boolean loadFavoritesFromFile() {
		try {
			File localFile = AviationTools.getInstance().getFavoriteFile();
			List<String> list = new ArrayList<String>();
			// With no file, favorites are left unchanged and false is returned; an empty file
			// clears every favorite through setFavoritesIcao.
			if (localFile.exists()) {
				BufferedReader fileReader = new BufferedReader(new FileReader(localFile));
				String rec;
				while ((rec=fileReader.readLine()) != null) {
					list.add(rec);
				}
				fileReader.close();
				return setFavoritesIcao(list);
			}
		} catch (Exception ex) {
			Crashlytics.logException(ex);
			Log.e(logTag, "loadFavoritesFromFile()", ex);
		}
		return false;
	}

	public List<Airport> getFavorites() {
		// Results are ordered by ICAO.
		return readAirports(database.query("airports", null, "favorite <> 0", null, null, null, "icao"));
	}
	
	public SQLiteDatabase getDatabase() { return database; }
	
}
