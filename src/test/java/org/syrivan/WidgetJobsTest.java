/*
 * Drives the home-screen widget through Robolectric. Each test creates a widget id bound to
 * AviationToolsWidget, opens WidgetActivity with that id, presses OK, then gives AppHost.waitFor
 * the condition that the rendered METAR line starts with the expected station. Only after that
 * does it assert the other fields. setUp calls AppHost.startServers before fetching the
 * application and the shadow widget manager that every test shares. The first test goes on to
 * follow the widget tap through MainActivity into AirportActivity.
 */
package org.syrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.syrivan.activities.AirportActivity;
import org.syrivan.aviatool.MainActivity;
import org.syrivan.aviatool.donate.R;
import org.syrivan.tools.AppSettings;
import org.syrivan.widget.AviationToolsWidget;
import org.syrivan.widget.WidgetActivity;

/** Job 18: the home-screen METAR widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    private Application app;
    /**
     * Shadow of the application's AppWidgetManager. createWidget allocates an id tied to the
     * provider class and layout, and getViewFor returns the view Robolectric keeps updated for
     * that id.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        AppHost.startServers();
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @Test
    public void chosenAirportConfiguredShownAndTapOpensItsWeatherPage() throws Exception {
        int id = widgets.createWidget(AviationToolsWidget.class, R.layout.widget);
        Activity setup = configure(id);
        // The test pairs this click with isNearest() being false below; the nearest-mode tests
        // never click it.
        setup.findViewById(R.id.widget_favorite).performClick();
        select(setup, "LFPO");
        // Pairs with isAirportCoords() being true: the coordinates asserted below are then fixed
        // ones for the chosen airport, not a device fix.
        setup.findViewById(R.id.widget_coords_airport).performClick();
        setup.findViewById(R.id.widget_button_ok).performClick();
        // A widget configuration activity must end with RESULT_OK for the host to keep the widget;
        // the saved config is read back right after.
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        AppSettings.WidgetConfig config = AviationTools.getInstance().getAppHelper().getWidgetConfig(id);
        assertEquals("LFPO", config.getCode());
        assertTrue(!config.isNearest() && config.isAirportCoords());

        View view = widgets.getViewFor(id);
        AppHost.waitFor(() -> text(view, R.id.widget_metar).startsWith("LFPO "));
        assertEquals("PARIS-ORLY", text(view, R.id.widget_icao));
        assertEquals("N48°43'23\" E002°22'45\"", text(view, R.id.widget_coords));
        assertEquals("VFR", text(view, R.id.widget_category));
        // Compares colour ints, so the right category word in the wrong colour still fails.
        assertEquals(app.getColor(R.color.color_vfr), ((TextView) view.findViewById(R.id.widget_category)).getCurrentTextColor());

        // A second widget, updated later, leaves the first one's tap to the first one.
        int other = widgets.createWidget(AviationToolsWidget.class, R.layout.widget);
        Activity otherSetup = configure(other);
        select(otherSetup, "LFPG");
        otherSetup.findViewById(R.id.widget_button_ok).performClick();
        View otherView = widgets.getViewFor(other);
        AppHost.waitFor(() -> text(otherView, R.id.widget_metar).startsWith("LFPG "));

        view.findViewById(R.id.widget_aviation_tools).performClick();
        // Lets the click's pending intent run so the started activity lands in the shadow
        // application's queue.
        AppHost.idle();
        // getNextStartedActivity pops the queue, so each call consumes one intent in start order.
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("LFPO", tap.getStringExtra("WIDGET_ICAO"));
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class, tap).setup();
        // The start MainActivity made on setup; kept to build AirportActivity later.
        Intent page = shadowOf(app).getNextStartedActivity();
        // A rotation does not open the airport again.
        launched.recreate();
        // The loop stops at the first null, so an empty queue also passes.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            assertNull(next.getStringExtra("ICAO"));
        AirportActivity airport = Robolectric.buildActivity(AirportActivity.class, page).setup().get();
        assertEquals("LFPO", airport.getSupportActionBar().getTitle());
        // Index 1, the pager's second page, is where the widget tap must land.
        assertEquals(1, ((ViewPager) airport.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void nearestModeShowsNearestStationOnceThereIsAFix() throws Exception {
        int id = widgets.createWidget(AviationToolsWidget.class, R.layout.widget);
        Activity setup = configure(id);
        // With no favorite click and no location permission yet, the widget shows the spinner's
        // default pick, read here before OK.
        String chosen = (String) ((Spinner) setup.findViewById(R.id.widget_favlist)).getSelectedItem();
        setup.findViewById(R.id.widget_button_ok).performClick();
        View view = widgets.getViewFor(id);
        AppHost.waitFor(() -> text(view, R.id.widget_metar).startsWith(chosen + " "));
        assertEquals("-", text(view, R.id.widget_coords));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = AppHost.fix(40.8601, -74.0501);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        AviationToolsWidget.updateWidgets(app);
        AppHost.waitFor(() -> text(view, R.id.widget_metar).startsWith("KTEB "));
        assertEquals("IFR", text(view, R.id.widget_category));
        // These are the fix's coordinates: 0.8601×60 = 51.606′ and 0.606×60 ≈ 36″; 0.0501×60 =
        // 3.006′ and 0.36″ shows as 00.
        assertEquals("N40°51'36\" W074°03'00\"", text(view, R.id.widget_coords));
    }

    @Test
    public void nearestModeWithoutFavoritesShowsTheNearestStation() throws Exception {
        // Clears every favorite, so nearest mode runs with an empty favorites list.
        AviationTools.getInstance(app).getDatabase().getDatabase().execSQL("UPDATE airports SET favorite = 0");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission and fix are set before the widget exists, so its first update already has a
        // location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, AppHost.fix(40.8601, -74.0501));
        int id = widgets.createWidget(AviationToolsWidget.class, R.layout.widget);
        configure(id).findViewById(R.id.widget_button_ok).performClick();
        View view = widgets.getViewFor(id);
        AppHost.waitFor(() -> text(view, R.id.widget_metar).startsWith("KTEB "));
    }

    /**
     * With no matching entry the selection stays as it was; with duplicates the last match wins.
     */
    private static void select(Activity setup, String icao) {
        Spinner favorites = setup.findViewById(R.id.widget_favlist);
        for (int i = 0; i < favorites.getCount(); i++)
            if (icao.equals(favorites.getItemAtPosition(i))) favorites.setSelection(i);
    }

    /**
     * Puts the widget id in EXTRA_APPWIDGET_ID, the extra a configuration activity reads, and
     * drives the activity through create, start and resume.
     */
    private static Activity configure(int id) {
        return Robolectric.buildActivity(WidgetActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
