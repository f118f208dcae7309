/*
 * Hosts the airport list screen. onCreate sets up crash reporting, ads, the toolbar and settings,
 * makes itself the filter listener of the list fragment, and opens an airport passed in by the
 * widget intent. The options menu opens the editor, about and preferences screens, the database
 * update dialog, a cache clear, a background cache-size computation and a donate store link.
 * Results from the preferences screen (request 26) and the Play Services resolution dialog
 * (request 31) come back through onActivityResult, which refreshes the list and may restart the
 * activity. The app indexing client built in onCreate is connected and started in onStart, then
 * ended and disconnected in onStop.
 */
package org.syrivan.aviatool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.Stack;

import org.syrivan.AviationTools;
import org.syrivan.activities.About;
import org.syrivan.activities.ActivityGPS;
import org.syrivan.activities.AirportActivity;
import org.syrivan.activities.Editor;
import org.syrivan.activities.MapActivity;
import org.syrivan.activities.Preferences;
import org.syrivan.aviatool.donate.R;
import org.syrivan.dialogs.UpdateDatabaseDialog;
import org.syrivan.fragments.AirportListFragment;
import org.syrivan.services.DownloadFavorites;
import org.syrivan.tools.AppSettings;
import org.syrivan.tools.CacheUtils;
import org.syrivan.tools.DialogUtils;
import org.syrivan.tools.UnitFormatter;

/**
 * Main activity for showing an airport list
 */
public class MainActivity
    extends ActivityGPS implements AirportListFragment.FilterListener
{
    public static final String TAG = "MainActivity";

    /**
     * Built once in onCreate; onStart and onStop use it without a null check, so the build has to
     * stay in onCreate, which the lifecycle runs before them.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Shared settings taken from the AviationTools singleton in onCreate; checkPlayServices,
     * called from onResume, reads it afterwards.
     */
    private AppSettings settings;
    /**
     * Installed as the support action bar, so setSubtitle reaches it through getSupportActionBar
     * rather than through this field.
     */
    public Toolbar toolbar = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // initialize activity
        initCrashReporting();
        setContentView( R.layout.activity_main );
        initAds();

        // The toolbar can only be found after setContentView has inflated the layout, and
        // setSubtitle does nothing until setSupportActionBar has run.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // initialize settings
        settings = AviationTools.getInstance( this ).getAppHelper();

        // check if the version code is still valid
        int versionCode = AviationTools.getInstance( this ).getVersionCode();
        // The stored version differs from the running build only after the version code has
        // changed since it was last stored. The new code is stored first, so updateDonateMode runs
        // once per version change.
        if ( settings.getAppVersion() != versionCode )
        {
            settings.setAppVersion( versionCode );
            updateDonateMode();
        }

        // check if we want to display a background on the list screen
        if ( settings.isBackgroundEnabled() ) {
            findViewById( R.id.main_layout )
                .setBackgroundResource( R.drawable.background_list );
        }

        // get the fragment
        Fragment listFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_list);
        // Only an AirportListFragment gets this activity as its filter listener, which then drives
        // the subtitle through onFilterChanged; otherwise the subtitle is fixed to favorites.
        if ( listFragment != null && listFragment instanceof AirportListFragment ) {
            AirportListFragment fragment = (AirportListFragment) listFragment;
            fragment.setListener( this );
        }
        else {
            setSubtitleRes( R.string.favorites );
        }
        // init check mechanism for widget ICAO param; a recreated activity has already handled it
        if (savedInstanceState == null) handleIntent( getIntent() );

        googleApiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Any exception from the crash reporter setup is printed and swallowed, so startup continues
     * without it.
     */
    private void initCrashReporting() {
        try {
            Fabric.with(this, new Crashlytics());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mobile ads are initialised only when the build reports itself as a debug build; an exception
     * there is printed and startup goes on.
     */
    private void initAds() {
        try {
            if ( AviationTools.getInstance( this ).isDebugBuild() ) {
                MobileAds.initialize( getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX" );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the theme setting on only when the running version code equals 23000. It is called
     * only after a version change, so a later theme choice by the user is not overwritten on
     * following starts.
     */
    private void updateDonateMode()
    {
        // enable the theme for this version code
        if ( AviationTools.getInstance(this).getVersionCode() == 23000 ) {
            settings.setThemeEnabled( true );
        }
    }

    private void setSubtitleRes( int subtitleRes ) {
        setSubtitle( getString( subtitleRes ) );
    }

    /**
     * Does nothing when no support action bar is installed, for example before setSupportActionBar
     * has run.
     */
    private void setSubtitle( String subtitle ) {
        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null ) {
            actionBar.setSubtitle( subtitle );
        }
    }

    /**
     * Check the Google Play Services after resume
     */
    @Override
    protected void onResume()
    {
        // The check is attempted on every resume, but checkPlayServices skips the real work until
        // the settings report it as expired.
        super.onResume();
        // check the Google Play Services
        checkPlayServices();
    }

	/**
	 * Check the Google Play Services availability, when the check is due
	 * 
	 * @return true if available or being resolved, false otherwise
	 */
    protected boolean checkPlayServices()
    {
        // When the settings do not report an expired check, the method returns true without
        // querying Play Services. The timestamp is refreshed before the query, so the next check
        // waits for a new expiry whatever this one finds.
        if ( settings.isPlayServicesExpired() )
        {
            settings.updatePlayServicesTime();

            // check if Google Play Services are available
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable( this );
            if ( status == ConnectionResult.SUCCESS )
            {
                return true;
            }
            else if ( GooglePlayServicesUtil.isUserRecoverableError( status ) )
            {
                // Request code 31 must match the case in onActivityResult, where a cancelled
                // resolution shows a toast.
                final int request = 31;
                // show the resolution dialog
                Dialog alert = GooglePlayServicesUtil
                        .getErrorDialog( status, this, request );
                // getErrorDialog can return null. That case falls through to the unsupported toast
                // and returns false, just like a status that cannot be recovered.
                if (alert != null) {
                    alert.show();
                    return true;
                } else {
                    Log.e(TAG, "Invalid GooglePlayServicesUtil.getErrorDialog() value (NULL)");
                }
            }
            else
            {
                Log.e(TAG, "This device is not supported.");
            }

            // show toast
            Toast.makeText(this, "This device is not supported.",
                    Toast.LENGTH_LONG).show();

            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult( int requestCode,
                                     int resultCode,
                                     Intent data )
    {
        // Request codes are literals shared with their callers: 31 with checkPlayServices and 26
        // with the preferences item in onOptionsItemSelected. Any other code goes to the
        // superclass.
        switch ( requestCode ) {
            case 31:
                if ( resultCode == Activity.RESULT_CANCELED ) {
                    Toast.makeText(this, "Google Play Services must be installed !",
                            Toast.LENGTH_SHORT).show();
                }
                break;

            // The list is refreshed on every return from preferences, even a cancelled one. If the
            // result carries preferences_theme set to true, the activity finishes and starts a
            // fresh instance with CLEAR_TOP and NEW_TASK so the new theme is applied at creation.
            // A null data intent skips the restart.
            case 26:
                // refresh favorite list
                refreshAirportList();

                // if the theme was changed, recreate the activity !
                if ( data != null
                     && data.getBooleanExtra(
                                "preferences_theme", false ) )
                {
                    // restart !
                    finish();
                    startActivity( new Intent( this, MainActivity.class )
	                       .addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP )
	                       .addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
                }

                break;

            default:
                super.onActivityResult( requestCode, resultCode, data );
                break;
        }
    }

    /**
     * Shows the favorites again in the list fragment and sets the listener anew. It does nothing
     * when the fragment is missing or of another type. It is called after preferences return and
     * from the update dialog's listener.
     */
    private void refreshAirportList() {
        final Fragment listFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_list);
        if ( listFragment != null && listFragment instanceof  AirportListFragment ) {
            AirportListFragment fragment = (AirportListFragment) listFragment;
            fragment.showFavorites();
            fragment.setListener( this );
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Intents that reach an already running instance go through the same widget handling as
        // the launch intent in onCreate.
        handleIntent( intent );
    }

    private void handleIntent( Intent intent )
    {
        if ( intent != null ) {
            Log.d(TAG, "handleIntent(" + intent.getAction() + ")");
            try {
                // open the ICAO selected in the widget if needed
                String icao = intent.getStringExtra( "WIDGET_ICAO" );
                // A WIDGET_ICAO extra opens that airport at page 1 instead of the default page 0.
                // Intents without the extra do nothing, and any exception while reading it is
                // logged rather than thrown.
                if (icao != null) {
                    openAirport(this, icao, 1);
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to check for widgetICAO", e);
            }
        }
        else {
            Log.e(TAG, "Invalid intent (null)");
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        // Back finishes the activity explicitly, then still passes the key to the superclass and
        // returns its result.
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            finish();
        }
        return super.onKeyDown(keyCode,keyEvent);
    }

    /**
     * Show the database update dialog
     */
    void showUpdateDatabaseDialog()
    {
        // build dialog
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // remove previous instance of this dialog
        try {
            // Any dialog already attached under the update.dialog tag is removed in the same
            // transaction that adds the new one. If the lookup fails, the error is printed and the
            // new dialog is still shown.
            Fragment previous = getSupportFragmentManager().findFragmentByTag( "update.dialog" );
            if (previous != null) {
                ft.remove(previous);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Putting the transaction on the back stack lets Back undo the whole dialog transaction at
        // once.
        ft.addToBackStack( null );

        // open dialog
        UpdateDatabaseDialog dialog = new UpdateDatabaseDialog();
        // The list refresh runs only when UpdateDatabaseDialog calls onUpdated, which it does only
        // after the user accepts a database reset following a too-old error.
        dialog.setOnUpdateListener(new UpdateDatabaseDialog.OnUpdateListener() {
            @Override
            public void onUpdated() {
                // refresh the airport list
                refreshAirportList();
            }
        });
        // show adds the fragment under the tag and commits the transaction built above.
        dialog.show( ft, "update.dialog" );
    }

    protected void showDirectorySize()
    {
        // The raw AsyncTask receives a one-element File array, computes the size off the UI thread
        // and shows the result on the UI thread in onPostExecute.
        AsyncTask task = new AsyncTask()
        {
            @Override
            protected Object doInBackground(Object [] objects) {

                File[] files = (File[]) objects;
                return computeSize( files );
            }

            @Override
            protected void onPostExecute(Object o) {
                showSize((Long) o);
            }

            // Returns 0 for a null or empty argument array or a null first entry; only the first
            // file is measured.
            protected Long computeSize( File ... params)
            {
                // 1. check parameters
                if ( params == null || params.length <= 0 )
                    return 0L;
                if ( params[0] == null )
                    return 0L;

                // 2. parse directory content
                return directorySize( params[0] );
            }

            // Compute size without recursing...
		    private long directorySize(File dir)
			{
				long length = 0;
				try {
					// Walks the tree with an explicit stack instead of recursion: each popped
					// directory pushes its subdirectories and adds the lengths of its plain files.
					// For example, a directory holding a 100-byte file and a subfolder with a
					// 50-byte file gives 150. Any exception ends the walk, and the total summed so
					// far is returned.
					Stack<File> stack = new Stack<File>();
					stack.clear();
					stack.push(dir);
					while (!stack.isEmpty()) {
						File child = stack.pop();
						File[] children = child.listFiles();
						for ( int i = 0; i < children.length; ++i )
							if ( children[i].isDirectory() )
								stack.push(children[i]);
							else
								length += children[i].length();
					}
				} catch (Exception e) {
					Log.e(TAG, "dirSize()", e);
				}
				return length;
			}

            protected void showSize( Long size )
            {
                // The directory_size string is used as a format string, and its placeholder
                // receives the byte count formatted by UnitFormatter.
                DialogUtils.showMessage(
                        MainActivity.this,
                        String.format(
                                getString( R.string.directory_size ), UnitFormatter.formatFileSize(size)));
            }
        };
        // Only the cache directory returned by AviationTools is measured.
        task.execute( new File[] {
                AviationTools.getInstance(this).getCacheDirectory()
        });
    }

    /**
     * Open an airport by opening the AirportActivity for the chosen ICAO
     *
     * @param context the activity context
     * @param icao the airport ICAO to display
     */
    public static void openAirport(final Context context, String icao)
    {
        // Delegates with page 0, the default first page; the widget path in handleIntent passes 1
        // instead.
        openAirport( context, icao, 0 );
    }

    /**
     * Open an airport by opening the AirportActivity for the chosen ICAO and the given first page
     *
     * @param context the activity context
     * @param icao the airport ICAO to display
     * @param startPage the first page to show
     */
    public static void openAirport(final Context context, String icao, int startPage)
    {
        // The extras are named ICAO and PAGE, and AirportActivity is started from whatever context
        // is passed in.
        Intent intent = new Intent( context, AirportActivity.class );
        intent.putExtra( "ICAO", icao );
        intent.putExtra( "PAGE", startPage );
        context.startActivity( intent );
    }

    /**
     * Open the map activity
     */
    public static void openMap(final Context context, String icao)
    {
        // Only the ICAO extra is passed; the map gets no page value.
        Intent intent = new Intent( context, MapActivity.class );
        intent.putExtra( "ICAO", icao );
        context.startActivity(
           intent );
    }

    /**
     * Open the about activity
     */
    public static void openAbout(final Activity activity)
    {
        activity.startActivity(
                new Intent(activity, About.class) );
    }

    /**
     * Prepare the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu( menu );

        getMenuInflater().inflate( R.menu.menu_main, menu );
        try {
            // The donate item is hidden on release builds. If the build check throws, the item
            // stays visible and the error is logged.
            boolean isDonate = AviationTools.getInstance(this).isReleaseBuild();
            if (isDonate) {
                // hide the donate button
                menu.findItem(R.id.menu_donate).setVisible(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "isDonateVersion()", e);
        }
        return true;
    }

    /**
     * Handle selection events in the options menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch( id ) {
            case R.id.menu_editor:
                Editor.openEditor( this );
                break;
            case R.id.menu_about:
                openAbout( this );
                break;
            case R.id.menu_preferences:
                // Request code 26 ties this result to the preferences case in onActivityResult.
                startActivityForResult(
                    new Intent( this, Preferences.class ),
                    26 );
                break;

            case R.id.menu_update_database:
                // open the database update dialog
                showUpdateDatabaseDialog();
                break;
            case R.id.menu_donate:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The market: scheme opens the store listing. When no app handles it, the
                    // exception is logged and the menu still reports the item as handled.
                    intent.setData(Uri.parse("market://details?id=org.syrivan.aviatool.donate"));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "Failed start market link (donate)", e);
                }
                break;
            case R.id.menu_download_favorites:
                try {
                    // Only exceptions thrown while creating DownloadFavorites or calling download
                    // are caught and logged here.
                    DownloadFavorites downloader = new DownloadFavorites(this);
                    downloader.download();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to download all favorites", e);
                }
                break;
            case R.id.menu_clear_cache:
                try {
                    // Deletes every row of the cache table (null where clause) and empties the AFD
                    // directory. The toast appears only when both steps succeed, because an
                    // exception skips it.
                    SQLiteDatabase database = AviationTools.getInstance(this)
                            .getDatabase()
                            .getDatabase();
                    database.delete( "cache", null, null );
                    CacheUtils.clearDirectory(
                            AviationTools.getInstance(this).getAfdDirectory());
                    Toast.makeText(this, R.string.cache_cleared, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.e(TAG, "Failed clear cache", e);
                }
                break;
            case R.id.menu_size:
                // calls the size dialog
                showDirectorySize();
                break;
            case R.id.menu_quit:
                finish();
                break;
            default:
                // Unhandled items go to the superclass; every handled case breaks out to return
                // true.
                return super.onOptionsItemSelected(item);
        }
        // default return true
        return true;
    }

    /**
     * Refresh the subtitle based on the current filter (overriden from FilterListener)
     */
    @Override
    public void onFilterChanged(int filterMode, String filterValue) {
        // Mode 0 shows favorites, and mode 2 shows nearest. Mode 1 shows the search label, then ":
        // ", then the filter value, so "ABCD" gives the search text followed by ": ABCD". Any
        // other mode leaves the subtitle unchanged.
        switch ( filterMode ) {
            case 0:
                setSubtitleRes( R.string.favorites );
                break;
            case 1:
                setSubtitle( getString(R.string.search ) + ": " + filterValue );
                break;
            case 2:
                setSubtitleRes( R.string.nearest );
                break;
        }

    }

    /* App Indexing */
    public Action buildAppIndexAction() {
        // TODO: get the base URL of the app
        Thing object = new Thing.Builder()
                .setName("Main Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        // Describes a completed view action on the main page; onStart and onStop each build a new
        // one through this method.
        return new Action.Builder("http://schema.org/ViewAction")
                .setObject(object)
                .setActionStatus("http://schema.org/CompletedActionStatus")
                .build();

    }

    @Override
    public void onStart() {
        super.onStart();
        // connect comes before start, and in onStop end comes before disconnect, so the index
        // calls happen between connect and disconnect.
        googleApiClient.connect();
        AppIndex.AppIndexApi.start(googleApiClient, buildAppIndexAction());
    }

    @Override
    public void onStop() {
        super.onStop();
        AppIndex.AppIndexApi.end(googleApiClient, buildAppIndexAction());
        googleApiClient.disconnect();
    }
}
