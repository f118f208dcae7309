/*
 * Runs an airport sync with the server inside a retained progress dialog that cannot be cancelled.
 * onCreateDialog starts an UpdateTask once. Its SyncRequest subclass replaces each parsed airport
 * in the local table and publishes progress, which publishProgressUpdate turns into the bar
 * maximum, message and position on the UI thread. When the task ends, onUpdateFinished saves the
 * new database version on success, offers a full reset through DatabaseLoader when the server
 * reports the database as too old, or otherwise toasts the server error, then closes the dialog
 * after two seconds.
 */
package org.syrivan.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.syrivan.AviationTools;
import org.syrivan.aviatool.donate.R;
import org.syrivan.database.Airport;
import org.syrivan.mapindex.SyncRequest;
import org.w3c.dom.Node;

/**
 * Dialog updating the airport database from the server
 */
public class UpdateDatabaseDialog
    extends DialogFragment
{
    private static final String TAG = "UpdateDatabaseDialog";

    /**
     * Created again in every onCreateDialog call, so the retained task writes to the dialog of the
     * current window.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Non-null once the sync has started; this guards against a second sync when the dialog is
     * recreated.
     */
    private UpdateTask updateTask = null;
    /**
     * Set through setOnUpdateListener; while it is null, an accepted reset notifies no one.
     */
    private OnUpdateListener listener = null;

    /**
     * Called when creating the dialog for the first time
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Not cancelable, so Back or a touch outside cannot close the dialog while the sync writes
        // to the database.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        progressDialog = new ProgressDialog( getActivity() );
        progressDialog.setTitle(R.string.update_database);
        progressDialog.setMessage( getString(R.string.loading) );
        // Stays indeterminate until the first progress value arrives; publishProgressUpdate then
        // switches it off.
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );

        // create the task, once: a dialog recreated on a configuration change keeps the retained
        // task
        if (updateTask == null) {
            // The message is read here, while the fragment is attached, and is later used as a
            // format string that receives the total count.
            updateTask = new UpdateTask(
                    getActivity().getString(R.string.updating_database));

            // The single Integer parameter reaches performUpdate through doInBackground.
            updateTask.execute( new Integer[] { 0 } );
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

    /**
     * UpdateTask synchronizes the airports with the server and shows the progress
     */
    public class UpdateTask
        extends AsyncTask
    {
        private String message = null;
        public UpdateTask( String message ) {
            this.message = message;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            Integer [] params = (Integer[])objects;
            return performUpdate( params );
        }

        @Override
        protected void onPostExecute(Object o) {
            // performUpdate returns its request even when sync threw, so the result handed on here
            // is never null.
            onUpdateFinished( (SyncRequest) o );
        }

        @Override
        public void onProgressUpdate(Object[] objects) {
            Integer [] params = (Integer[])objects;
            publishProgressUpdate( params );
        }

        protected SyncRequest performUpdate(Integer... params)
        {
            // handle publishes a two-value update {total, version}, while onSyncProgress publishes
            // a one-value update {total}; publishProgressUpdate tells them apart by array length.
            SyncRequest request = new SyncRequest( )
            {
                // method called during a SYNC response parsing
                @Override
                public void handle(Node parent, String tag, String value) {
                    // perform default treatment
                    super.handle( parent, tag, value );
                    // notify progress
                    UpdateTask.this.publishProgress( new Integer[] {
                            getTotal(), getVersion()
                    });
                }

                // method called when an airport is parsed
                @Override
                public void onAirport(Airport airport) {
                    // Any existing row for the ICAO is removed first so that the insert replaces
                    // it. The stored airport takes the request's current total as its version,
                    // loses its favorite flag and gets the current time in milliseconds as its
                    // date.
                    Airport.deleteByIcaoIfSupported(airport.getIcao());
                    airport.setVersion( getTotal() );
                    airport.setFavorite(false);
                    airport.setDate(new Date().getTime());
                    airport.insertRow();
                }

                @Override
                public void onSyncProgress(int total, int buffer) {
                    UpdateTask.this.publishProgress( new Integer[] { total } );
                }
            };

            try {
                // An exception during sync is only logged. The request is still returned, and its
                // success flag and error message decide the outcome in onUpdateFinished.
                request.sync();
            } catch ( Exception e ) {
                Log.e(TAG, "doInBackground()", e);
            }
            return request;
        }

        protected void onUpdateFinished( SyncRequest request )
        {
            try {
                // The message combines the request's error message and total, whether or not the
                // sync succeeded.
                progressDialog.setMessage("Database Version : " + request.getErrorMessage() + " " + request.getTotal());

                // Only a successful sync writes the total into the database as its version; a
                // failed sync leaves the stored version unchanged.
                if (request.isSuccess()) {
                    // if the synchronization is finished we save the database version
                    AviationTools.getInstance(getContext()).getDatabase().setVersion(request.getTotal());
                }
                else
                {
                    // if error, check which one to print
                    if ( "Database too old!".equalsIgnoreCase( request.getErrorMessage() )) {
                        // The too-old text is matched without regard to case. Accepting opens a
                        // DatabaseLoader under the reset.dialog tag, replacing any fragment
                        // already there, and then notifies the listener.
                        final FragmentActivity activity =
                                getActivity();

                        // build yes/no dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.reset_update);
                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // 0. call reset
                                DatabaseLoader reset =
                                        new DatabaseLoader();

                                // 1. build dialog
                                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

                                // remove previous instance of this dialog
                                Fragment previous = activity.getSupportFragmentManager().findFragmentByTag("reset.dialog");
                                if (previous != null) {
                                    ft.remove(previous);
                                }

                                ft.addToBackStack(null);

                                // 2. open dialog
                                reset.show(ft, "reset.dialog");
                                // The listener runs right after the reset dialog is requested, not
                                // after the reset has finished.
                                if ( listener != null ) {
                                    listener.onUpdated();
                                }
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        // 2. show dialog
                        builder.show();
                    }
                    else {
                        // Every other failure is reported as a long toast carrying the request's
                        // error message.
                        Toast.makeText(
                                getActivity(),
                                "Server Error : " + request.getErrorMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                }

                // schedule new task to close the dialog
                Timer timer = new Timer();
                // The progress dialog is dismissed 2000 ms after the result arrives, from the
                // timer's own thread, so the final message stays readable until then.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                }, 2000);
            }
            catch( Exception e ) {
                // Exceptions from the result handling are logged instead of propagating out of
                // onPostExecute.
                Log.e(TAG, "onPostExecute()", e);
            }
        }

        public void publishProgressUpdate( Integer [] total )
        {
            // The first update of either kind turns off the indeterminate mode.
            if ( progressDialog.isIndeterminate() ) {
                progressDialog.setIndeterminate( false );
            }
            // A two-value update sets the maximum to the second value and formats the message with
            // the first. For example, {120, 5000} gives max 5000, the message filled with 120 and
            // progress 120, while a later {130} only moves the bar to 130.
            if ( total.length == 2 ) {
                progressDialog.setMax( total[1] );
                progressDialog.setMessage(
                       String.format(message, total[0]) );
            }
            progressDialog.setProgress( total[0]);
        }
    }

    /**
     * Set a listener
     *
     * @param listener the update listener
     */
    public void setOnUpdateListener( OnUpdateListener listener ) {
        // MainActivity registers a list refresh here before showing the dialog.
        this.listener = listener;
    }

    /**
     * <p>OnUpdateListener is notified when a database reset is started after an update.</p>
     */
    public interface OnUpdateListener {
        void onUpdated();
    }
}
