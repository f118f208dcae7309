/*
 * Lets the user create or correct an airport record across five tabbed fragments, then stores it
 * locally and, when online, sends it to the server. launchEditor checks connectivity and compares
 * the server's database version with the local one before starting this screen. onCreate reads the
 * optional ICAO extra and looks the airport up. The pager adapter creates the tab fragments and
 * keeps them in the activity fields. saveAirport later uses those fields to copy each tab's inputs
 * into one Airport, validates it, writes it with version -1 and posts it in the background.
 */
package org.syrivan.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import org.syrivan.AviationTools;
import org.syrivan.aviatool.donate.R;
import org.syrivan.database.Airport;
import org.syrivan.editor.AirportEditorFragment;
import org.syrivan.editor.CommentsEditorFragment;
import org.syrivan.editor.PhoneEditorFragment;
import org.syrivan.editor.RadioEditorFragment;
import org.syrivan.editor.RunwaysEditorFragment;
import org.syrivan.mapindex.EditorRequest;
import org.syrivan.mapindex.VersionRequest;
import org.syrivan.tools.DialogUtils;
import org.syrivan.tools.NetworkUtils;
import org.syrivan.tools.ThemeDrawables;

public class Editor extends ActivityGPS {

    private Toolbar toolbar;

    /**
     * ICAO code from the launching intent, or null for a new airport; saveAirport uses it to
     * choose between update and insert.
     */
    private String icao;

    /**
     * Record found for icao at creation, or null when no ICAO was passed, none matched or the
     * lookup threw; it is exposed through getAirport.
     */
    private Airport airport;

    // editors
    private AirportEditorFragment infoFragment;
    /**
     * Each editor field is set by getFragment when the pager first builds its tab, and by
     * instantiateItem when a recreated screen restores it; a null field means that tab's data is
     * skipped on save.
     */
    private PhoneEditorFragment phoneFragment;
    private RadioEditorFragment radioFragment;
    private CommentsEditorFragment commentsFragment;
    private RunwaysEditorFragment runwaysFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Airport details - ICAO
        this.icao = null;
        this.airport = null;
        // Any failure here is only logged; the screen still opens, with airport left null.
        try {
            Intent intent = getIntent();
            this.icao = intent.getStringExtra("ICAO");
            if (icao != null) {
                this.airport = AviationTools.getInstance(this).getDatabase().findByIcao(icao);
            }
        }
        catch(Exception e) {
            Crashlytics.logException(e);
        }

        setContentView(R.layout.activity_editor);

        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The adapter fills the fragment fields as the pager builds tabs, so saveAirport depends
        // on it having run.
        EditorPagerAdapter adapter = new EditorPagerAdapter(this);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // Keeps every tab's view: the two Coords views share child ids, so a restored one would
        // take the other's state.
        pager.setOffscreenPageLimit(adapter.getCount() - 1);

        PagerTabStrip pagerHeader = (PagerTabStrip) findViewById(R.id.pager_header);
        pagerHeader.setTabIndicatorColorResource(R.color.colorPrimary);
        pagerHeader.setDrawFullUnderline(true);
    }

    /**
     * Launch Airport Editor after checking the network and the online database version
     * @param context
     * @return false if failed / true if success
     */
    public static boolean openEditor(final Context context) {
        return launchEditor(context, null);
    }

    /**
     * Returns false only when no network is available; otherwise it starts a background version
     * check and returns true at once, before knowing whether the editor will open. With icao null,
     * as from openEditor, the editor starts empty for a new airport.
     */
    public static boolean launchEditor(final Context context, final String icao) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            DialogUtils.showMessage(context, R.string.editor_must_connect);
            return false;
        }

        new AsyncTask<Integer, Void, VersionRequest>()
        {
            @Override
            protected VersionRequest doInBackground(Integer... params)
            {
                return fetchVersion(params);
            }

            @Override
            protected void onPostExecute(final VersionRequest version)
            {
                handleVersion(version);
            }

            // A fetch that throws is logged and replaced by a fresh VersionRequest, so
            // onPostExecute receives an object rather than the exception.
            protected VersionRequest fetchVersion(Integer... params) {
                try {
                    return new VersionRequest().fetch();
                }
                catch(Exception e) {
                    Crashlytics.logException(e);
                    Log.e("Editor", "getOnlineDatabaseVersion() ServerXml Failed : " + e.getMessage());
                }
                return new VersionRequest();
            }

            // The launch is blocked only by a reported server failure or a differing version. For
            // example, local 12 and online 13 shows the sync message and stops, while equal
            // versions fall through to the launch below.
            protected void handleVersion(VersionRequest version) {
                try {
                    if (version != null) {
                        int localVersion = AviationTools.getInstance(context).getDatabase().getVersion();
                        int onlineVersion = version.getVersion();

                        if (!version.isSuccess()) {
                            // handle internal errors
                            Toast.makeText(context, "Server Error : " + version.getErrorMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        else {
                            Toast.makeText(context, String.format(context.getString(R.string.online_version), onlineVersion), Toast.LENGTH_LONG).show();
                            if (onlineVersion != localVersion) {
                                DialogUtils.showMessage(context, R.string.editor_must_sync);
                                return;
                            }
                        }
                    }
                }
                catch(Exception e) {
                    // An exception while comparing is logged and does not block: control continues
                    // on to start the editor.
                    Crashlytics.logException(e);
                    Log.e("Editor", "getOnlineDatabaseVersion() onPostExecute() Message : " + e.getMessage());
                }
                try {
                    // The ICAO extra is added only when one was given, matching onCreate, which
                    // skips the lookup when it is absent.
                    Intent intent = new Intent(context, Editor.class);
                    if (icao != null) {
                        intent.putExtra("ICAO", icao);
                    }
                    context.startActivity(intent);
                }
                catch(Exception e) {
                    Crashlytics.logException(e);
                    Log.e("Editor", "getOnlineDatabaseVersion() onPostExecute() Intent : " + e.getMessage());
                }
            }
        }.execute(0);

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation before leaving without saving; No only closes the dialog and
        // keeps the screen.
        new AlertDialog.Builder(this)
                .setMessage(R.string.editor_quit)
                .setTitle(R.string.editor)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_editor_save:
                // Save runs saveAirport, which collects, validates and stores the airport.
                saveAirport();
                return true;
            // Cancel leaves at once, without the confirmation that the back button asks for.
            case R.id.menu_editor_cancel:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reloads the airport from the database instead of reusing the field, so edits land on a fresh
     * copy; with no ICAO or no match it builds a new Airport and marks it for insert. Each
     * existing tab writes its inputs into that object. The checks below then run in order, and the
     * first failure shows its message and leaves the screen open with nothing stored.
     */
    public void saveAirport() {
        // Insert or update the airport
        boolean insert = false;
        Airport airport = (this.icao != null) ? AviationTools.getInstance(this).getDatabase().findByIcao(this.icao) : null;
        if (airport == null) {
            airport = new Airport();
            insert = true;
        }
        if (this.infoFragment != null) {
            this.infoFragment.saveAirport(airport);
        }
        if (this.phoneFragment != null) {
            this.phoneFragment.savePhones(airport);
        }
        if (this.radioFragment != null) {
            this.radioFragment.saveRadios(airport);
        }
        if (this.commentsFragment != null) {
            this.commentsFragment.saveComments(airport);
        }

        if (this.runwaysFragment != null) {
            this.runwaysFragment.saveRunways(airport);
        }

        if (!airport.hasValidIcao()) {
            Toast.makeText(this, R.string.editor_invalid_icao, Toast.LENGTH_SHORT).show();
            return;
        }
        // IATA and altitude are optional and checked only when filled in, while ICAO, country,
        // latitude and longitude are required.
        if (!airport.isNullOrEmpty("iata") && !airport.hasValidIata()) {
            Toast.makeText(this, R.string.editor_invalid_iata, Toast.LENGTH_SHORT).show();
            return;
        }
        if (airport.isNullOrEmpty("country")) {
            Toast.makeText(this, R.string.editor_invalid_country, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!airport.hasValidLatitude()) {
            Toast.makeText(this, R.string.editor_invalid_latitude, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!airport.hasValidLongitude()) {
            Toast.makeText(this, R.string.editor_invalid_longitude, Toast.LENGTH_SHORT).show();
            return;
        }
        // A position of exactly 0,0 counts as unset even though each coordinate is in range, and
        // it is reported as a latitude error.
        if (airport.getLatitude() == 0 && airport.getLongitude() == 0) {
            Toast.makeText(this, R.string.editor_invalid_latitude, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!airport.isNullOrEmpty("altitude") && !airport.hasValidAltitude()) {
            Toast.makeText(this, R.string.editor_invalid_altitude, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The row is stored with version -1 rather than a database version number, before
            // either insert or update.
            airport.setVersion(-1);

            if (insert) {
                airport.insertRow();
            }
            else {
                airport.updateRow();
            }

            // Posting runs only when online and in the background; the screen finishes right after
            // starting it, so the local save stands whatever the server answers.
            if (NetworkUtils.isNetworkAvailable(this)) {
                postAirport(airport);
            }

            finish();
        }
        catch(Exception e) {
            // A failed insert or update shows a database error and keeps the editor open, since
            // finish is never reached.
            Crashlytics.logException(e);
            Toast.makeText(this, R.string.editor_database_failed, Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * Sends the stored airport to the server off the main thread and reports the outcome in a
     * short toast; the outer catch covers failures in creating or starting the task itself.
     */
    public void postAirport(final Airport airport)
    {
        try {
            new AsyncTask<Airport, Void, EditorRequest>()
            {
                @Override
                protected EditorRequest doInBackground(Airport... params)
                {
                    return submitRequest(params);
                }

                @Override
                protected void onPostExecute(final EditorRequest request)
                {
                    showResponse(request);
                }

                // Errors from submit are turned into a failed request carrying the exception
                // message, so showResponse gets a request to report.
                protected EditorRequest submitRequest(Airport... params) {
                    EditorRequest request = new EditorRequest();
                    Airport airport = params[0];
                    try {
                        request.submit(airport);
                    }
                    catch(Exception e) {
                        Crashlytics.logException(e);
                        Log.e("Editor", "postData()", e);
                        request.setErrorMessage(e.getMessage());
                        request.setSuccess(false);
                    }
                    return request;
                }

                // Both outcomes format the request's message into their string, either the success
                // text or the failure text; a null request is reported as a failure with the text
                // <NULL>.
                protected void showResponse(EditorRequest request) {
                    if (request == null) {
                        Toast.makeText(Editor.this, String
                                .format(Editor.this.getString(R.string.editor_server_failed), "<NULL>"), Toast.LENGTH_SHORT).show();
                    } else {
                        int res = request.isSuccess()
                                ? R.string.editor_server_response
                                : R.string.editor_server_failed;
                        Toast.makeText(Editor.this, String
                                .format(Editor.this.getString(res), request.getErrorMessage()), Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute(airport);
        }
        catch(Exception e) {
            Crashlytics.logException(e);
            Log.e("Editor", "postData() global", e);
            Toast.makeText(this, String.format(Editor.this
                    .getString(R.string.editor_server_failed), e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Trims the field and returns null both for a missing view and for blank input, so callers can
     * treat empty fields as unset; for example "  LFPG " gives "LFPG" and "   " gives null.
     */
    public static String getString(EditText object) {
        if (object != null) {
            String text = object.getText().toString().trim();
            if (text.length() > 0) {
                return text;
            }
        }
        return null;
    }

    /**
     * Builds on getString, so blank input gives null; text that is not a whole number, such as
     * "12a" or "3.5", is logged and also gives null, while " 42 " gives 42.
     */
    public static Integer getInteger(EditText object) {
        String text = Editor.getString(object);
        if (text != null) {
            try {
                if (text.length() > 0) {
                    return Integer.parseInt(text);
                }
            }
            catch(Exception e) {
                Crashlytics.logException(e);
                Log.e("Editor", "getInt()", e);
            }
        }
        return null;
    }

    /**
     * Returns the record loaded in onCreate, which may be null; saveAirport does its own lookup
     * instead.
     */
    public Airport getAirport() {
        return this.airport;
    }

    // Fragment Pager Adapter
    public class EditorPagerAdapter extends FragmentPagerAdapter {

        /**
         * Uses the activity's support fragment manager, so the pager's fragments belong to this
         * activity.
         */
        public EditorPagerAdapter(AppCompatActivity activity) {
            super(activity.getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // The pager calls this only for a tab its fragment manager does not hold yet; create
            // true makes the matching field build its fragment on first use.
            return getFragment(position, true);
        }

        /**
         * A recreated screen gets its tabs back from the fragment manager without getItem, so the
         * fields take the fragments that the pager hands out.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass either finds an existing fragment or calls getItem, and the type
            // checks route the result to its field whichever way it came.
            Object fragment = super.instantiateItem(container, position);
            if (fragment instanceof AirportEditorFragment) infoFragment = (AirportEditorFragment) fragment;
            else if (fragment instanceof PhoneEditorFragment) phoneFragment = (PhoneEditorFragment) fragment;
            else if (fragment instanceof RadioEditorFragment) radioFragment = (RadioEditorFragment) fragment;
            else if (fragment instanceof RunwaysEditorFragment) runwaysFragment = (RunwaysEditorFragment) fragment;
            else if (fragment instanceof CommentsEditorFragment) commentsFragment = (CommentsEditorFragment) fragment;
            return fragment;
        }

        /**
         * Positions 0 to 4 map to info, phone, radio, runways and comments, the same order as
         * getTabTitle and getTabIcon. With create false it returns the current field, which may be
         * null, and any other position gives null.
         */
        public Fragment getFragment(int position, boolean create) {
            switch (position) {
                case 0:
                    if (create && Editor.this.infoFragment == null) {
                        Editor.this.infoFragment = new AirportEditorFragment();
                    }
                    return Editor.this.infoFragment;
                case 1:
                    if (create && Editor.this.phoneFragment == null) {
                        Editor.this.phoneFragment = new PhoneEditorFragment();
                    }
                    return Editor.this.phoneFragment;
                case 2:
                    if (create && Editor.this.radioFragment == null) {
                        Editor.this.radioFragment = new RadioEditorFragment();
                    }
                    return Editor.this.radioFragment;
                case 3:
                    if (create && Editor.this.runwaysFragment == null) {
                        Editor.this.runwaysFragment = new RunwaysEditorFragment();
                    }
                    return Editor.this.runwaysFragment;
                case 4:
                    if (create && Editor.this.commentsFragment == null) {
                        Editor.this.commentsFragment = new CommentsEditorFragment();
                    }
                    return Editor.this.commentsFragment;
                default:
                    return null;
            }
        }

        /**
         * Titles follow getFragment's order; an out-of-range position gives the marker #Err.
         */
        public CharSequence getTabTitle(int position) {
            switch (position) {
                case 0:
                    return Editor.this.getString(R.string.tab_infos);
                case 1:
                    return Editor.this.getString(R.string.tab_phone);
                case 2:
                    return Editor.this.getString(R.string.tab_radio);
                case 3:
                    return Editor.this.getString(R.string.tab_runways);
                case 4:
                    return Editor.this.getString(R.string.tab_comments);
                default:
                    return "#Err";
            }
        }

        /**
         * Icons are resolved from theme attributes, so they follow the active theme.
         */
        public Drawable getTabIcon(int position) {
            switch (position) {
                case 0:
                    return ThemeDrawables.resolveThemeDrawable(Editor.this, R.attr.tab_airport);
                case 1:
                    return ThemeDrawables.resolveThemeDrawable(Editor.this, R.attr.tab_phone);
                case 2:
                    return ThemeDrawables.resolveThemeDrawable(Editor.this, R.attr.tab_radio);
                case 3:
                    return ThemeDrawables.resolveThemeDrawable(Editor.this, R.attr.tab_runways);
                case 4:
                    return ThemeDrawables.resolveThemeDrawable(Editor.this, R.attr.tab_comments);
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The leading space is a slot for the icon: the ImageSpan over that one character
            // draws the drawable in its place, followed by the title.
            final String iconPlaceholder = " ";
            SpannableStringBuilder sb = new SpannableStringBuilder(iconPlaceholder + this.getTabTitle(position));

            Drawable drawable = this.getTabIcon(position);
            // An ImageSpan needs bounds to size its image; the intrinsic width and height draw the
            // icon at its natural size.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            sb.setSpan(imageSpan, 0, iconPlaceholder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return sb;
        }

        @Override
        public int getCount() {
            // Must match the cases handled by getFragment, getTabTitle and getTabIcon; onCreate
            // also derives the offscreen limit from it, 4 for five tabs.
            return 5;
        }
    }
}
