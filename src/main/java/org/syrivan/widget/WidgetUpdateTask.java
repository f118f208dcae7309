/*
 * Refreshes home-screen weather widgets on a background thread: for each widget id it loads the
 * stored widget config, builds a list of candidate airport codes, and fetches METARs in order
 * until one has raw text. Each hit travels as a WidgetUpdate through publishProgress to the UI
 * thread, where it becomes RemoteViews, the shown code is saved as the config's last one, and a
 * per-widget click broadcast is attached. The nearest-airport lookup runs at most once
 * successfully per task and is shared by every widget in nearest mode. Call start() once per
 * instance, since an AsyncTask cannot be executed twice.
 */
package org.syrivan.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.crashlytics.android.Crashlytics;
import org.syrivan.AviationTools;
import org.syrivan.activities.ActivityGPS;
import org.syrivan.aviatool.donate.R;
import org.syrivan.database.Airport;
import org.syrivan.database.AirportDatabase;
import org.syrivan.services.InternetCache;
import org.syrivan.tools.AppSettings;
import org.syrivan.tools.Coordinate;
import org.syrivan.weather.Metar;
import org.syrivan.weather.WeatherFetcher;
import org.syrivan.weather.WeatherFormatter;

/**
 * The progress type carries one finished widget from the worker to the UI thread, and the Integer
 * result is how many widgets got a report.
 */
public class WidgetUpdateTask extends AsyncTask<Void, WidgetUpdateTask.WidgetUpdate, Integer>
{
    private final Context context;

    private final AirportDatabase airportDatabase;
    private final AppSettings configStore;
    private final int[] widgetIds;
    /**
     * Filled lazily by getNearestAirports; it stays null while no location is known or the lookup
     * throws, so each nearest-mode widget retries it.
     */
    private       List<Airport> nearestAirports = null;

    /**
     * Settings and database come from the AviationTools singleton, so that singleton must be ready
     * before the task is built.
     */
    WidgetUpdateTask(final Context context, AppWidgetManager widgetManager, final int[] widgetIds)
    {
        this.context = context;
        this.widgetIds = widgetIds;
        this.configStore = AviationTools.getInstance().getAppHelper();
        this.airportDatabase = AviationTools.getInstance().getDatabase();
    }

    void start()
    {
        execute();
    }

    /**
     * Uses the device's last known location and asks the database for airports within 5.0 of it;
     * any exception is printed and null is returned.
     */
    private List<Airport> getNearestAirports() {
        if (nearestAirports == null)
        {
            try {
                Location loc = getLocation(context);
                if (loc != null)
                    nearestAirports = this.airportDatabase.getNearbyWeather(loc, 5.0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return nearestAirports;
    }

    /**
     * Each call builds a fresh InternetCache named "METAR" with a lifetime of 10 * 60 * 1000 =
     * 600000 ms and loads the code through it; the result is never null.
     */
    private Metar fetchMetar(String icao, boolean forceDownload)
    {
        InternetCache<Metar> mConditions = new InternetCache("METAR", 10L * 60L * 1000L)
        {
            // Inside the anonymous class the one-argument fetchMetar hides the outer two-argument
            // method, so this call reaches WeatherFetcher rather than recursing.
            @Override
            public Object download(String icao)
            {
                return fetchMetar(icao);
            }

            public Metar fetchMetar(String icao)
            {
                return WeatherFetcher.fetchMetar(icao);
            }
        };
        mConditions.setForceDownload(forceDownload);
        Metar conditions = mConditions.load(icao);
        // On a failed load an empty Metar receives the cache's state instead; doInBackground then
        // relies on hasRawText to skip it.
        if (conditions == null)
        {
            conditions = new Metar();
            mConditions.applyState(conditions);
        }

        return conditions;
    }

    /**
     * Returns up to five nearest airports, when the widget is in nearest mode, followed by the
     * configured code. Returns null when the config is null, or its code is null outside nearest
     * mode, and the caller then skips the widget. The configured code may also appear among the
     * nearest ones.
     */
    public List<String> getAirports(AppSettings.WidgetConfig config)
    {
        List<String> airportCodes = new ArrayList<String>();

        if (config == null)
        {
            Log.e("WidgetThread", "getAirports() => config is NULL !");
            return null;
        }

        Log.d("WidgetThread", "getAirports() => ICAO=" + config.getCode() + ", WidgetID=" + config.getId() + ", Last=" + config.getLast());

        if (config.getCode() == null && !config.isNearest())
        {
            Log.e("WidgetThread", "getAirports() => getCode() is NULL");
            return null;
        }

        if (config.isNearest())
        {
            List<Airport> nearest = getNearestAirports();

            Log.e("WidgetThread", "getAirports() => getNearest()");

            if (nearest != null)
            {
                // Caps the list at five; with seven nearby airports only the first five in
                // database order are tried.
                for (int i = 0; i < 5 && i < nearest.size(); i++) {
                    String icao = nearest.get(i).getIcao();

                    Log.d("WidgetThread", "getAirports() => Adding nearest " + icao + " to widget update list.");
                    airportCodes.add(icao);
                }
            }
        }

        Log.d("WidgetThread", "getAirports() => Adding " + config.getCode() + " to widget update list.");

        // Append actual airport, if one was chosen
        if (config.getCode() != null)
            airportCodes.add(config.getCode());

        return airportCodes;
    }

    @Override
    protected Integer doInBackground(Void... params)
    {
        Log.d("WidgetThread", "doInBackground() start.");

        int count = 0;

        // Each widget has its own try block so an exception for one widget leaves the rest of the
        // loop running.
        for (int widgetId : widgetIds)
        {
            try
            {
                AppSettings.WidgetConfig config = configStore.getWidgetConfig(widgetId);
                List<String> airports = getAirports(config);

                if (airports != null && airports.size() > 0)
                {
                    // Stops at the first code whose report has raw text; for a list [A, B, C,
                    // HOME] where A has none and B has one, B is shown and C and HOME are never
                    // fetched, so count rises at most once per widget.
                    for (String icao : airports)
                    {
                        Metar metar = fetchMetar(icao, false);

                        if (metar != null && metar.hasRawText())
                        {
                            // findByIcao may return null for an unknown code; buildViews handles
                            // that case.
                            publishProgress(
                                    new WidgetUpdate(widgetId,
                                            config,
                                            icao,
                                            airportDatabase.findByIcao(icao),
                                            metar)
                            );

                            count++;
                            break;
                        }
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        Log.d("WidgetThread", "doInBackground() total : " + count);

        return count;
    }

    @Override
    protected void onProgressUpdate(WidgetUpdate... widgets)
    {
        super.onProgressUpdate(widgets);

        Log.d("WidgetThread", "onProgressUpdate()");

        try
        {
            // publishProgress is always called with a single update, so only the first element is
            // read.
            WidgetUpdate widget = widgets[0];
            RemoteViews views = buildViews(widget);
            if (views != null)
            {
                // The click intent is set before updateAppWidget so it is part of the views pushed
                // to the launcher.
                setClickIntent(widget.getWidgetId(), views);
                AppWidgetManager m = AppWidgetManager.getInstance(context);
                if (m != null)
                    m.updateAppWidget(widget.getWidgetId(), views);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The label is the airport name, upper-cased with the US locale, or "-" when empty.
     * Coordinates come from the airport when isAirportCoords is set, otherwise from the device,
     * with "-" when unknown. If the airport is null and airport coordinates are requested,
     * toLocation throws, the catch runs and the raw code becomes the label.
     */
    private RemoteViews buildViews(WidgetUpdate data) {
        String icao = "";
        String coords = "";

        try
        {
            if (data.getAirport() != null)
                icao = data.getAirport().getName();

            if (data.getConfig().isAirportCoords())
            {
                Location location = data.getAirport().toLocation();
                if (location != null)
                    coords = formatLocation(location);
            }
        } catch (Exception e)
        {
            Log.e("WidgetThread", "Can't find airport in db : " + data.getIcao(), e);
            // Unknown airport
            icao = data.getIcao();
        }
        icao = TextUtils.isEmpty(icao) ? "-" : icao;
        icao = icao.toUpperCase(Locale.US);

        if (!data.getConfig().isAirportCoords())
        {
            Location loc = getLocation(context);
            if (loc != null)
                coords = formatLocation(loc);
            else
                coords = "-";
        }

        String category = "";
        Spanned metarSpan;
        int color = 0;

        // Without raw text the view shows the invalid-METAR string with an empty category and
        // color 0, which is fully transparent ARGB.
        if (data.getMetar() != null && data.getMetar().hasRawText())
        {
            final String text = data.getMetar().getRawText();
            final String htmlText = WeatherFormatter.colorizeReport(context, text, false, null);
            metarSpan = Html.fromHtml(htmlText);
            category = data.getMetar().getFlightCategory();
            color = data.getMetar().getFlightCategoryColor(context);
        } else
            metarSpan = new SpannableString(context.getString(R.string.invalid_metar));

        // Records the shown code as the config's last one; a save failure is logged to Crashlytics
        // but the views are still returned.
        try
        {
            data.getConfig().setLast(data.getIcao());
            configStore.saveWidgetConfig(data.getConfig());
        } catch (Exception e)
        {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return createViews(icao, coords, metarSpan, category, color);
    }

    /**
     * Using widgetId as the request code keeps one PendingIntent per widget; with a shared request
     * code, FLAG_UPDATE_CURRENT would overwrite one widget's appWidgetId extra with another's.
     */
    private void setClickIntent(int widgetId, RemoteViews rv) {
        Intent intent = new Intent(this.context, AviationToolsWidget.class);
        intent.setAction("org.syrivan.atwidget.SHOW_NOTIFICATION");
        intent.putExtra("appWidgetId", widgetId);
        rv.setOnClickPendingIntent(R.id.widget_aviation_tools, PendingIntent.getBroadcast(this.context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * The time field is stamped with the current time, so it shows when the widget was last
     * refreshed.
     */
    private RemoteViews createViews(String icao, String coords, Spanned text, String category, int color)
    {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
        rv.setTextViewText(R.id.widget_coords, coords);
        rv.setTextViewText(R.id.widget_icao, icao);
        rv.setTextViewText(R.id.widget_metar, text);
        rv.setTextViewText(R.id.widget_category, category);
        rv.setTextColor(R.id.widget_category, color);
        rv.setTextViewText(R.id.widget_time, getTime());
        return rv;
    }

    /**
     * Formats the current time as 24-hour "HH:mm" in the US locale, e.g. 14:05, and returns "" if
     * formatting throws.
     */
    public static String getTime()
    {
        try
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);
            return dateFormat.format(new Date(System.currentTimeMillis()));
        } catch (Exception e)
        {
            Log.e("WidgetThread", "getTime() exception", e);
        }
        return "";
    }

    /**
     * Spaces are stripped inside each formatted coordinate and one space joins latitude and
     * longitude; a null location gives "".
     */
    public static String formatLocation(Location location)
    {
        if (location != null)
        {
            String lat = Coordinate.formatCoordinate(location.getLatitude(), 1, 8);
            String lon = Coordinate.formatCoordinate(location.getLongitude(), 1, 9);

            return lat.replace(" ", "") + " " + lon.replace(" ", "");
        }
        return "";
    }

    /**
     * Returns null instead of throwing when the GPS helper fails, so callers only need a null
     * check.
     */
    public static Location getLocation(Context context)
    {
        try
        {
            return ActivityGPS.getLastKnownLocation(context);
        } catch (Exception e)
        {
            Log.e("WidgetThread", "Widget.getLocation() Global Error : " + e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Integer integer)
    {
        super.onPostExecute(integer);
    }

    /**
     * Inner, not static, so each instance holds its task; icao is the code that was fetched, and
     * airport may be null when the database lacks it.
     */
    public class WidgetUpdate
    {
        private final int widgetId;
        private final Airport airport;
        private final Metar metar;
        private final AppSettings.WidgetConfig config;
        private final String icao;

        WidgetUpdate(int widgetId, AppSettings.WidgetConfig config, String icao, Airport airport, Metar metar)
        {
            this.widgetId = widgetId;
            this.airport = airport;
            this.metar = metar;
            this.config = config;
            this.icao = icao;
        }

        public int getWidgetId()
        {
            return widgetId;
        }

        public Airport getAirport()
        {
            return airport;
        }

        public Metar getMetar()
        {
            return metar;
        }

        public AppSettings.WidgetConfig getConfig()
        {
            return config;
        }

        public String getIcao()
        {
            return icao;
        }
    }
}
