/*
 * Exercises the preferences screen reached from the main menu, and the database reset it offers,
 * against the servers that AppHost starts before every test. The first test goes from the main
 * screen into Preferences, checks summaries and change listeners, and toggles the theme. It then
 * hands the returned result back so the main screen restarts with the other colour. The second
 * test alters the database, confirms a reset in DatabaseActivity and holds the copy task across a
 * recreate, then releases it and checks the restored rows. Both tests share the AviationTools
 * singleton and its database, so the asserted versions depend on the state each test sets.
 */
package org.syrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.support.v4.app.Fragment;
import android.util.TypedValue;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.syrivan.activities.DatabaseActivity;
import org.syrivan.activities.Preferences;
import org.syrivan.aviatool.MainActivity;
import org.syrivan.aviatool.donate.R;
import org.syrivan.database.Airport;

/** Job 15: the settings screen, the theme restart, reset database. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Before
    public void servers() {
        // Runs before each test, so every scenario has the servers up before any activity is
        // built.
        AppHost.startServers();
    }

    @Test
    public void settingsShowValuesAndThemeChangeRestartsTheMainScreen() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // With GPS reported absent and network location present, the screen is expected to disable
        // the GPS option and enable the GSM one, as asserted further down.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // primaryColor does not follow references, so the compared value is a colour resource id,
        // not an ARGB value; the light colour marks the starting theme.
        assertEquals(R.color.colorPrimaryLight, primaryColor(main));
        shadowOf(main).clickMenuItem(R.id.menu_preferences);
        // The request carries the intent and its request code; its intent is passed back later to
        // receiveResult so the result is matched to this request.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Preferences.class.getName(), request.intent.getComponent().getClassName());

        // Built from the intent the main screen sent, so any extras it carries reach Preferences.
        ActivityController<Preferences> screen = Robolectric.buildActivity(Preferences.class, request.intent).setup();
        Preferences prefs = screen.get();
        ListPreference distance = (ListPreference) prefs.findPreference("preferences_distance");
        assertEquals("Distance : Nautical miles (NM)", distance.getSummary());
        assertEquals("NOTAM source : FAA", prefs.findPreference("preferences_notam_source").getSummary());
        assertEquals("Language : English", prefs.findPreference("preferences_notam_language").getSummary());
        // The listener runs first and the value is stored only if it returns true, mirroring the
        // framework; this stored "1" is what getDistanceUnit reports after the screen closes.
        if (change(distance, "1")) distance.setValue("1");
        assertEquals("Distance : Kilometres (km)", distance.getSummary());
        EditTextPreference speed = (EditTextPreference) prefs.findPreference("preferences_aircraft_speed");
        assertEquals("Speed for ETA : 120 kt", speed.getSummary());
        // Only the listener runs here and no text is stored, so the disabled summary shown for 0
        // comes from the listener itself.
        change(speed, "0");
        assertEquals("Speed for ETA : disabled", speed.getSummary());
        assertFalse(prefs.findPreference("preferences_position_gps").isEnabled());
        assertTrue(prefs.findPreference("preferences_position_gsm").isEnabled());

        // Theme off: the background becomes selectable; back reports the change.
        TwoStatePreference theme = (TwoStatePreference) prefs.findPreference("preferences_theme");
        Preference background = prefs.findPreference("preferences_background");
        assertFalse(background.isEnabled());
        // onClick is protected on Preference, so it is invoked reflectively; it flips the switch
        // as a tap would and fires the listener that enables the background choice.
        ReflectionHelpers.callInstanceMethod(theme, "onClick");
        assertTrue(background.isEnabled());
        // Pressing back sets the result intent that reports the theme change; the screen is then
        // torn down fully before the stored distance unit is checked.
        prefs.onBackPressed();
        Intent result = shadowOf(prefs).getResultIntent();
        assertTrue(result.getBooleanExtra("preferences_theme", false));
        screen.pause().stop().destroy();
        assertEquals(1, AviationTools.getInstance().getAppHelper().getDistanceUnit());

        // Delivering the result makes the main screen finish and start a fresh MainActivity, whose
        // theme resolves to the regular primary colour.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The new instance is built from the restart intent so it is created with the changed
        // theme.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(R.color.colorPrimary, primaryColor(again));
    }

    @Test
    public void resetDatabaseCopiesTheAssetsBack() throws Exception {
        // Removing KJFK and raising the version to 150 leave two marks the reset must undo: the
        // last asserts expect version 148 and KJFK back.
        Airport.deleteByIcao("KJFK");
        AviationTools.getInstance().getDatabase().setVersion(150);
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        Preference reset = prefs.findPreference("preferences_reset");
        // The listener is called directly instead of tapping a list row; it starts
        // DatabaseActivity rather than resetting in place.
        reset.getOnPreferenceClickListener().onPreferenceClick(reset);
        Intent intent = shadowOf(prefs).getNextStartedActivity();
        assertEquals(DatabaseActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<DatabaseActivity> controller = Robolectric.buildActivity(DatabaseActivity.class, intent).setup();
        DatabaseActivity activity = controller.get();
        // DatabaseActivity asks for confirmation as soon as it is set up, so the latest dialog is
        // that question.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.reset_database_sure), shadowOf(confirm).getMessage());
        // A rotation while the copy runs keeps its one task.
        List<Runnable> held = AppHost.holdAsyncTasks();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run so the loader fragment is added before it is looked up.
        AppHost.idle();
        Fragment loader = activity.getSupportFragmentManager().findFragmentByTag("reset.dialog");
        // resetTask is private, so it is read reflectively to compare identity after the recreate.
        Object task = ReflectionHelpers.getField(loader, "resetTask");
        // Recreating simulates a rotation; the same fragment instance and the same task object
        // must survive, which shows no second copy was started.
        controller.recreate();
        assertSame(loader, controller.get().getSupportFragmentManager().findFragmentByTag("reset.dialog"));
        assertSame(task, ReflectionHelpers.getField(loader, "resetTask"));
        // Only now does the held copy run; the wait then polls the recreated activity until it
        // finishes, which marks the end of the reset.
        AppHost.releaseAsyncTasks(held);
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return controller.get().isFinishing();
            }
        });
        // 148 is the version the reset leaves, the same one the sync tests find at start.
        assertEquals(148, AviationTools.getInstance().getDatabase().getVersion());
        assertNotNull(Airport.findByIcao("KJFK"));
    }

    /** What the framework does with a value the user enters. */
    private static boolean change(Preference preference, Object value) {
        // Returns the listener's verdict, true meaning the framework would store the value; a
        // preference without a change listener makes this throw NullPointerException.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    /**
     * Resolves colorPrimary on the activity's theme with resolveRefs false, so value.data holds
     * the referenced colour resource id; callers compare it with R.color ids, which works only
     * because references are not followed.
     */
    private static int primaryColor(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, false);
        return value.data;
    }
}
