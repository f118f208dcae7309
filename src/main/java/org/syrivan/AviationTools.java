/*
 * Application subclass that keeps a static reference to itself, creates one AppSettings and one
 * AirportDatabase on demand under the instance lock, and maps the app's storage: the database and
 * favorites files in the private files folder, downloaded charts under the cache folder and user
 * charts in external storage. getInstance() returns non-null only after onCreate or
 * getInstance(Context) has stored the instance. The Context variant casts the application context,
 * so it also works before onCreate. Version and build queries read the package manager and the
 * debuggable flag.
 */
package org.syrivan;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;

import org.syrivan.database.AirportDatabase;
import org.syrivan.tools.AppSettings;

/**
 * The application: holds the settings and the one airport database, and knows the app's files.
 */
public class AviationTools extends Application {

    private static final String TAG = "AviationTools";

    private static AviationTools instance;

    private AppSettings settings;
    private AirportDatabase database;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AviationTools getInstance() {
        return instance;
    }

    /**
     * Content providers are created before onCreate, so the instance comes from the context.
     */
    public static AviationTools getInstance(Context context) {
        // Also stores the instance, so later no-argument getInstance() calls and isDebugBuild see
        // the same object.
        instance = (AviationTools) context.getApplicationContext();
        return instance;
    }

    public synchronized AppSettings getAppHelper() {
        if (settings == null)
            settings = new AppSettings(this);
        return settings;
    }

    /**
     * Opened on first use, and again after closeDatabase().
     */
    public synchronized AirportDatabase getDatabase() {
        // The null check and creation hold the same lock as closeDatabase, so the two cannot
        // interleave; after a close, the next call opens a fresh database.
        if (database == null)
            database = new AirportDatabase(this);
        return database;
    }

    public synchronized void closeDatabase() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    public File getDatabaseFile() {
        return new File(getFilesDir(), "aviatools.db");
    }

    public File getFavoriteFile() {
        return new File(getFilesDir(), "favorites.txt");
    }

    public File getCacheDirectory() {
        return getCacheDir();
    }

    /** Downloaded charts, one folder per code. */
    public File getAfdDirectory() {
        return new File(getCacheDirectory(), "afd");
    }

    /** The user's own PDF charts. */
    public File getUserDirectory() {
        // getExternalFilesDir returns null when external storage is unavailable.
        return getExternalFilesDir("charts");
    }

    public int getVersionCode() {
        PackageInfo info = getPackageInfo();
        // A failed package lookup gives 0 here and an empty name below.
        return (info != null) ? info.versionCode : 0;
    }

    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        return (info != null) ? info.versionName : "";
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getPackageInfo()", e);
            return null;
        }
    }

    /**
     * The edition of this build, sent to the server as the license: "debug", or the last part of
     * the package name ("donate").
     */
    public String getVersion() {
        if (isDebugBuild())
            return "debug";
        String packageName = getPackageName();
        // Takes the text after the last dot: a package ending in ".donate" gives "donate", and a
        // name with no dot comes back whole, since -1 + 1 is 0.
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    public int getDatabaseVersion() {
        return getDatabase().getVersion();
    }

    public static boolean isDebugBuild() {
        return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public boolean isReleaseBuild() {
        return !isDebugBuild();
    }

    public boolean hasGps() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public boolean hasNetwork() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
    }

    public boolean hasTelephony() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
