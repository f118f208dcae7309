/*
 * Exercises the airport Editor from both of its entry points, together with the order of its save
 * checks. Tests build MainActivity and open the editor either from the main menu or from a list
 * row's long-press menu. They capture the started intent with waitForStart, build Editor from that
 * intent, and fill its tabs through fill and set. A successful save writes the Airport row,
 * finishes the activity, and posts to the server, and waitForAnswer then polls for the answer
 * toast. syncVersion has to run before the main-menu path, which refuses to open while the local
 * database version is behind the server's.
 */
package org.syrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.syrivan.activities.Editor;
import org.syrivan.aviatool.MainActivity;
import org.syrivan.aviatool.donate.R;
import org.syrivan.database.Airport;
import org.syrivan.mapindex.ServerUrl;
import org.syrivan.mapindex.VersionRequest;

/** Job 13: the editor from the main menu and from a row's menu; its validation rules. */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {

    @Before
    public void servers() {
        // Every test talks to the servers, whether for the version check, the list or the save
        // post.
        AppHost.startServers();
    }

    @Test
    public void mainMenuEditorChecksVersionThenSavesAndPosts() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_editor);
        // The shipped database (148) is older than the server's: the editor stays closed.
        AppHost.waitFor(new Callable<Boolean>() {
            // Polled until the refusal dialog has been shown.
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog;
            }
        });
        assertEquals(main.getString(R.string.editor_must_sync), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        // The refusal starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Once the local version matches the server's, the same menu click opens the editor.
        syncVersion();
        shadowOf(main).clickMenuItem(R.id.menu_editor);
        Intent intent = waitForStart(main);
        assertEquals(Editor.class.getName(), intent.getComponent().getClassName());
        // No ICAO extra means a new airport, so every field starts empty and editable.
        assertFalse(intent.hasExtra("ICAO"));
        ActivityController<Editor> controller = Robolectric.buildActivity(Editor.class, intent).setup();
        Editor editor = controller.get();
        ViewPager pager = editor.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        // Only the degrees field of each coordinate is filled: 48 for latitude and 9 for
        // longitude.
        fill(editor, "LFQW", "Editor Test Field", 48, 9);
        // Radios, Comments, then back to Infos: the latitude keeps its own value.
        for (int tab : new int[]{2, 4, 0}) {
            // Switching without smooth scroll and then idling lets each tab build its views before
            // the next switch.
            pager.setCurrentItem(tab, false);
            AppHost.idle();
        }
        // A rotation keeps what was entered, and saving still reads every tab.
        controller.recreate();
        // recreate replaces the activity, so the new instance has to be fetched before its menu is
        // clicked.
        editor = controller.get();
        shadowOf(editor).clickMenuItem(R.id.menu_editor_save);
        // Finishing is the sign that every validation check passed and the row was written.
        assertTrue(editor.isFinishing());
        Airport saved = Airport.findByIcao("LFQW");
        assertEquals("Editor Test Field", saved.getName());
        assertEquals(48, saved.getLatitude(), 0);
        assertEquals(9, saved.getLongitude(), 0);
        // The saved row's version is -1, which differs from the default of 0 passed to getInt, so
        // the editor set it.
        assertEquals(-1, saved.getInt("version", 0).intValue());
        // The post's answer names the ICAO just saved.
        waitForAnswer(editor, "LFQW");
        // The editor's posts, and every other call to the database server, go over https.
        for (ServerUrl.UrlType type : ServerUrl.UrlType.values())
            assertEquals("https", new ServerUrl().getUrl(type).getProtocol());
    }

    @Test
    public void rowMenuEditorLoadsTheAirportWithItsIcaoLocked() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        syncVersion();
        final RecyclerView list = main.findViewById(R.id.fragment_list);
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        View row = list.getChildAt(0);
        String icao = text(row, R.id.airport_item_icao);
        // The long click opens the row's menu as a list dialog. The editor entry is found by its
        // label, so the order of the menu items does not matter.
        row.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++)
            if (main.getString(R.string.menu_editor).equals(menu.getListView().getItemAtPosition(i).toString()))
                shadowOf(menu).clickOnItem(i);
        Intent intent = waitForStart(main);
        // This path passes the row's ICAO, which makes the editor load an existing airport.
        assertEquals(icao, intent.getStringExtra("ICAO"));

        Editor editor = Robolectric.buildActivity(Editor.class, intent).setup().get();
        View root = editor.getWindow().getDecorView();
        Airport airport = Airport.findByIcao(icao);
        assertEquals(icao, text(root, R.id.editor_edit_icao));
        // A loaded airport's ICAO is shown but cannot be edited.
        assertFalse(editor.findViewById(R.id.editor_edit_icao).isEnabled());
        assertEquals(airport.getName(), text(root, R.id.editor_edit_name));
        assertEquals(airport.getTowerPhone(), text(root, R.id.editor_phone_tower));
        // Cancel finishes without saving.
        shadowOf(editor).clickMenuItem(R.id.menu_editor_cancel);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void validationStopsEachFaultAndAnAirportOnTheEquatorSaves() throws Exception {
        // An empty intent opens a blank editor. Each refusal below is reached only after fixing
        // the fault before it, which shows the order of the checks.
        Editor editor = Robolectric.buildActivity(Editor.class, new Intent()).setup().get();
        assertSaveRefused(editor, R.string.editor_invalid_icao);
        set(editor, R.id.editor_edit_icao, "LFQV");
        set(editor, R.id.editor_edit_iata, "AB");
        // A two-letter IATA code is refused, while an empty one passes.
        assertSaveRefused(editor, R.string.editor_invalid_iata);
        set(editor, R.id.editor_edit_iata, "");
        assertSaveRefused(editor, R.string.editor_invalid_country);
        fill(editor, "LFQV", "Equator Test Field", 91, 9);
        assertSaveRefused(editor, R.string.editor_invalid_latitude);
        fill(editor, "LFQV", "Equator Test Field", 48, 181);
        assertSaveRefused(editor, R.string.editor_invalid_longitude);
        // Latitude 0 together with longitude 0 is refused as a latitude fault, but latitude 0 with
        // longitude 9 saves further down, so only the pair of zeros is refused.
        fill(editor, "LFQV", "Equator Test Field", 0, 0);
        assertSaveRefused(editor, R.string.editor_invalid_latitude);
        fill(editor, "LFQV", "Equator Test Field", 0, 9);
        set(editor, R.id.editor_edit_altitude, "30000");
        // 30000 fails the altitude check.
        assertSaveRefused(editor, R.string.editor_invalid_altitude);
        // None of the refusals wrote a row.
        assertNull(Airport.findByIcao("LFQV"));

        // GAPS E: latitude 0 alone is a valid position.
        set(editor, R.id.editor_edit_altitude, "12");
        shadowOf(editor).clickMenuItem(R.id.menu_editor_save);
        assertTrue(editor.isFinishing());
        Airport saved = Airport.findByIcao("LFQV");
        assertEquals(0, saved.getLatitude(), 0);
        assertEquals(9, saved.getLongitude(), 0);
        // The value 12 passes the altitude check and is stored as entered.
        assertEquals(12, saved.getAltitude().intValue());
        waitForAnswer(editor, "LFQV");
    }

    private static void assertSaveRefused(Editor editor, int message) {
        shadowOf(editor).clickMenuItem(R.id.menu_editor_save);
        // Each refusal shows its message as a toast and leaves the editor open.
        assertEquals(editor.getString(message), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }

    /** The toast with the server's answer to the post. */
    private static void waitForAnswer(Editor editor, String icao) throws Exception {
        // The expected text is the formatted editor_server_response string, matched as a prefix so
        // that any text after it is not checked.
        final String answer = editor.getString(R.string.editor_server_response, icao + " saved in database version");
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String toast = ShadowToast.getTextOfLatestToast();
                // There is no toast before the first one is shown.
                return toast != null && toast.startsWith(answer);
            }
        });
    }

    /** Sets the local database to the server's version, as a sync does. */
    private static void syncVersion() {
        // Fetches the server's version in the calling thread and stores it as the local one.
        AviationTools.getInstance().getDatabase().setVersion(new VersionRequest().fetch().getVersion());
    }

    private static Intent waitForStart(final MainActivity main) throws Exception {
        // The one-element array lets the Callable keep the intent it polled.
        // getNextStartedActivity removes the intent from the queue, so it must be held on the poll
        // that finds it.
        final Intent[] started = new Intent[1];
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return (started[0] = shadowOf(main).getNextStartedActivity()) != null;
            }
        });
        return started[0];
    }

    private static void fill(Editor editor, String icao, String name, int latDegrees, int lngDegrees) {
        set(editor, R.id.editor_edit_icao, icao);
        set(editor, R.id.editor_edit_name, name);
        Spinner country = editor.findViewById(R.id.editor_spinner_country);
        // The country is picked by its label, so the spinner's order does not matter.
        for (int i = 0; i < country.getCount(); i++)
            if ("France".equals(country.getItemAtPosition(i))) country.setSelection(i);
        ((TextView) editor.findViewById(R.id.editor_coords_lat).findViewById(R.id.cood_ddd)).setText("" + latDegrees);
        ((TextView) editor.findViewById(R.id.editor_coords_lng).findViewById(R.id.cood_ddd)).setText("" + lngDegrees);
    }

    private static void set(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
