package org.syrivan.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.syrivan.AviationTools;
import org.syrivan.activities.DatabaseActivity;
import org.syrivan.aviatool.donate.R;

/**
 * DatabaseLoader is a DialogFragment that resets the database from the
 * bundled assets.
 *
 */
public class DatabaseLoader
    extends DialogFragment
{
    private Context context = null;
    private ProgressDialog progressDialog = null;
    private ResetTask resetTask = null;
    private LoadCallback listener = null;

    public void setOnResetListener( LoadCallback callback ) {
        listener = callback;
    }

    public static void openDatabaseActivity( Context context ) {
        context.startActivity( new Intent( context, DatabaseActivity.class ) );
    }

    /**
     * Show a confirm dialog for resetting the database
     */
    public static void showResetConfirm( final FragmentActivity activity, final DatabaseLoader loader )
    {
        // 1. build yes/no dialog
        AlertDialog.Builder builder = new AlertDialog.Builder( activity );
        builder.setMessage( R.string.reset_database_sure );
        // Confirming removes any dialog tagged reset.dialog and shows the given loader in its
        // place. Showing the loader creates its dialog, which starts the reset.
        builder.setPositiveButton( android.R.string.yes , new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
                // 1. build dialog
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

                // remove previous instance of this dialog
                Fragment previous = activity.getSupportFragmentManager().findFragmentByTag( "reset.dialog" );
                if (previous != null) {
                    ft.remove(previous);
                }

                ft.addToBackStack( null );

                // 2. open dialog
                loader.show( ft, "reset.dialog" );
            }
          });
        builder.setNegativeButton( android.R.string.no , new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        // 2. show dialog
        builder.show();
    }

    /* Actvitiy creation methods */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the fragment, with its task and progress dialog fields, across configuration
        // changes.
        setRetainInstance( true );
    }

    /**
     * Create the progress dialog and start the reset task
     * @param savedInstanceState Use it
     * @return the progress dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The context is kept because the background copy reads the assets through it.
        context = getActivity();
        progressDialog = new ProgressDialog( context );
        progressDialog.setTitle( "Database Initialisation" );
        progressDialog.setMessage( getString(R.string.loading) );
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );

        // Only the first call starts the reset task; a dialog recreated on a configuration change
        // keeps the retained task. The task gets the database file path as its only parameter.
        if (resetTask == null) {
            resetTask = new ResetTask();
            resetTask.execute( new String[] {
                    AviationTools.getInstance( getContext() ).getDatabaseFile().toString()
            });
        }
        return progressDialog;
    }

    /**
     * The old window's dialog is dismissed late, after a configuration change has attached this
     * retained fragment to the new activity; its dismiss message would then remove the fragment.
     */
    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    public class ResetTask
            extends AsyncTask
    {
        @Override
        public Object doInBackground(Object[] objects)
        {
            String [] params = (String [])objects;
            return copyDatabaseAssets( params );
        }

        @Override
        protected void onPostExecute(Object o)
        {
            Boolean success = (Boolean)o;
            onResetFinished( success );
        }

        @Override
        public void onProgressUpdate(Object[] objects)
        {
            Integer [] params = (Integer[])objects;
            updateProgress( params );
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before the copy and deletes the old database, so the assets
            // are written to a fresh file.
            AviationTools.getInstance(getContext()).getDatabase().deleteDatabase();
        }

        /**
         * Copy the database assets into the given file
         */
        public Boolean copyDatabaseAssets( String ... params )
        {
            try {
                // 1. initialize output stream and buffer
                FileOutputStream out = new FileOutputStream( params[0] );
                byte [] buffer = new byte[ 65536 ];

                // 2. get all the DB files
                // fetch all the database assets
                List<String> files = new ArrayList<String>();
                AssetManager assetManager = context.getAssets();
                // Only assets under db whose names start with aviatools. are copied. Sorting fixes
                // the name order in which the pieces are appended into the one output file.
                String[] list = assetManager.list( "db" );
                for ( int i=0; i < list.length; i++ ) {
                    if ( list[i].startsWith( "aviatools." ) ) {
                        files.add( list[i] );
                    }
                }
                Collections.sort(files);

                // 3. start progress by publishing the message
                publishProgress( new Integer[] { -1 , files.size() } );

                // 4. read files and copy in output stream
                for ( int i=0; i<files.size(); i++ ) {
                    // prepare for progress
                    BufferedInputStream in = new BufferedInputStream(
                            assetManager.open("db/" + files.get( i ) ),
                            65536 );
                    // Progress is the 1-based index of the file being copied. The bar therefore
                    // reaches the maximum when the last file starts, not when it ends.
                    publishProgress( new Integer[] { (i+1) } );
                    // read all data
                    int n=0;
                    while (( n = in.read( buffer, 0, buffer.length) ) > 0 ) {
                        out.write( buffer , 0 , n );
                    }
                    // close
                    in.close();
                }

                // 5. close and flush the progress
                out.flush();
                out.close();

                // 6. return success
                return true;
            }
            catch ( Exception e ) {
                // Any failure, including a missing db folder, is logged and reported as false to
                // onResetFinished.
                Crashlytics.logException(e);
                Log.e("DatabaseDialog",
                      "Reset Database Exception : " + e.getMessage() );
                return false; /* failed */
            }
        }

        protected void onResetFinished( Boolean success )
        {
            // The database is closed whether or not the copy succeeded, before the listener is
            // told.
            AviationTools.getInstance( getContext() ).closeDatabase();

            // callback + schedule new task to close the dialog
            Timer timer = new Timer();
            // After 2000 ms the listener call and the dismiss run on the Timer's own thread, not
            // the UI thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // notify listener
                    if ( listener != null ) {
                        listener.onDatabaseReset( DatabaseLoader.this );
                    }
                    progressDialog.dismiss();
                }
            }, 2000);
        }

        public void updateProgress( Integer [] params )
        {
            // if we have 2 parameters, the first one is -1 (starting message)
            // and the second one is the maximum: set the max and reset the progress
            if ( params.length == 2 ) {
                // Two values form the start message {-1, count}. The count becomes the maximum, so
                // 3 asset files give a max of 3. One value is the current file index.
                progressDialog.setMax( params[1] );
                progressDialog.setProgress( 0 );
            }
            else {
                progressDialog.setProgress( params[0] );
            }
        }
    }

    public interface LoadCallback
    {
        /**
         * Called once the reset ends, after success or failure, from the Timer thread.
         */
        void onDatabaseReset( DatabaseLoader source );
    }
}
