/*
 * Drives the database update from the main menu against the servers AppHost starts. It checks what
 * the update leaves in the airports table and the progress dialog, and the reset offered when the
 * local copy is too old. Two tests read the private task field of the retained dialog fragment to
 * show that a recreate during a held sync keeps the same task. The last two tests work on the
 * database directly: reopening an older file rebuilds it while keeping favorites, and the conserve
 * preference decides whether locally edited rows may be deleted.
 */
package org.syrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.syrivan.aviatool.MainActivity;
import org.syrivan.aviatool.donate.R;
import org.syrivan.database.Airport;
import org.syrivan.database.AirportDatabase;

/** Job 14 (update database from the main menu, "Database too old!") and the sync conserve rule. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    @Before
    public void servers() {
        AppHost.startServers();
    }

    @Test
    public void updateDatabaseBringsTheServerVersion() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final AirportDatabase db = AviationTools.getInstance().getDatabase();
        // Every test starts from version 148; the wait below ends as soon as the sync moves it.
        assertEquals(148, db.getVersion());
        shadowOf(main).clickMenuItem(R.id.menu_update_database);
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return db.getVersion() != 148;
            }
        });
        int version = db.getVersion();
        // Any version from 150 up is accepted, so the row checks use whatever version was reached.
        assertTrue(version >= 150);
        assertNotNull(Airport.findByIcao("KMMU"));
        assertNotNull(Airport.findByIcao("LFPV"));
        Cursor rows = db.getDatabase().rawQuery("SELECT version, comments FROM airports WHERE icao = 'LFPT'", null);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        // A synced row is stamped with the new version and carries the server's comment text.
        assertEquals(version, rows.getInt(0));
        assertEquals("Runway 05/23 lighting renewed.", rows.getString(1));
        rows.close();
        // The progress bar counted every synced airport.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        rows = db.getDatabase().rawQuery("SELECT id FROM airports WHERE version = ?", new String[]{"" + version});
        // The maximum equals the number of rows stamped with the new version, and progress reached
        // it, so each synced airport advanced the bar once.
        assertEquals(rows.getCount(), progress.getMax());
        assertEquals(progress.getMax(), progress.getProgress());
        rows.close();
    }

    @Test
    public void tooOldDatabaseOffersTheReset() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Airport.deleteByIcao("KJFK");
        // Version 100 is set after the main screen is up, so the menu's update finds the copy too
        // old and ends with the reset offer asserted below.
        AviationTools.getInstance().getDatabase().setVersion(100);
        // A rotation while the sync runs keeps its one task.
        List<Runnable> held = AppHost.holdAsyncTasks();
        shadowOf(controller.get()).clickMenuItem(R.id.menu_update_database);
        // Lets the menu click add the update fragment while its task stays held.
        AppHost.idle();
        Fragment update = controller.get().getSupportFragmentManager().findFragmentByTag("update.dialog");
        Object task = ReflectionHelpers.getField(update, "updateTask");
        controller.recreate();
        assertSame(update, controller.get().getSupportFragmentManager().findFragmentByTag("update.dialog"));
        assertSame(task, ReflectionHelpers.getField(update, "updateTask"));
        AppHost.releaseAsyncTasks(held);
        // Taken after the recreate, so the dialogs and fragments below belong to the new instance.
        final MainActivity main = controller.get();
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The progress dialog is replaced by the offer once the update has answered.
                return !(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            }
        });
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.reset_update), shadowOf(offer).getMessage());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A one-element array lets the anonymous Callable pass the found fragment out, since a
        // captured local must stay effectively final.
        final Fragment[] reset = new Fragment[1];
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                reset[0] = main.getSupportFragmentManager().findFragmentByTag("reset.dialog");
                return reset[0] != null;
            }
        });
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The reset fragment is removed once the copy is done, which is the signal that
                // the database is restored.
                return !reset[0].isAdded();
            }
        });
        assertEquals(148, AviationTools.getInstance().getDatabase().getVersion());
        assertNotNull(Airport.findByIcao("KJFK"));
    }

    @Test
    public void olderDatabaseFileIsRebuiltKeepingItsFavorites() {
        AirportDatabase db = AviationTools.getInstance(RuntimeEnvironment.getApplication()).getDatabase();
        Airport.setFavoriteByIcao("KJFK", true);
        db.setVersion(147);
        // Closing and reopening makes the next getDatabase see version 147 and rebuild the file.
        AviationTools.getInstance().closeDatabase();
        db = AviationTools.getInstance().getDatabase();
        assertEquals(148, db.getVersion());
        // KJFK, marked just before the rebuild, must come back together with the four favorites
        // the file already held.
        assertEquals(Arrays.asList("KJFK", "LFPB", "LFPG", "LFPN", "LFPO"), db.getFavoritesIcao());
    }

    @Test
    public void syncReplacesOnlySyncedRowsUnlessConserveIsOff() {
        AirportDatabase db = AviationTools.getInstance(RuntimeEnvironment.getApplication()).getDatabase();
        // A local edit, as the editor stores it.
        db.getDatabase().execSQL("UPDATE airports SET version = -1 WHERE icao = 'LFPT'");
        Airport.deleteByIcaoIfSupported("LFPT");
        Airport.deleteByIcaoIfSupported("LFPZ");
        assertNotNull(Airport.findByIcao("LFPT"));
        assertNull(Airport.findByIcao("LFPZ"));

        // commit writes synchronously, so the value is stored before reload reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preferences_sync_conserve", false).commit();
        // reload makes the helper re-read the preferences, after which the edited LFPT is no
        // longer protected.
        AviationTools.getInstance().getAppHelper().reload();
        Airport.deleteByIcaoIfSupported("LFPT");
        assertNull(Airport.findByIcao("LFPT"));
    }
}
