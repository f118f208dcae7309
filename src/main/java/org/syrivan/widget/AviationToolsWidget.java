/*
 * Home-screen widget provider that refreshes widget instances, drops their stored settings when
 * they are removed, and opens the main screen for an airport on a custom broadcast. updateWidgets
 * collects the ids of every instance and broadcasts a standard update intent. The base provider
 * routes that intent back into onUpdate, which hands the ids to a WidgetUpdateTask and starts it.
 * Per-widget settings are read and removed through the app helper by widget id: onDeleted removes
 * them, and onReceive reads them.
 */
package org.syrivan.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import org.syrivan.AviationTools;
import org.syrivan.aviatool.MainActivity;
import org.syrivan.tools.AppSettings;

public class AviationToolsWidget extends AppWidgetProvider {

    /**
     * Every failure is logged to Crashlytics and printed rather than thrown, so callers such as
     * the configuration screen carry on.
     */
    public static void updateWidgets(Context ctx) {
        try {
            Intent i = new Intent(ctx.getApplicationContext(), AviationToolsWidget.class);
            i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            AppWidgetManager widgetMan = AppWidgetManager.getInstance(ctx);
            int[] ids = widgetMan.getAppWidgetIds(new ComponentName(ctx, AviationToolsWidget.class));
            // Marks the collection bound to android.R.id.list in every instance as changed, so
            // list contents reload in addition to the update broadcast.
            widgetMan.notifyAppWidgetViewDataChanged(ids, android.R.id.list);
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            // The base provider's onReceive turns this update action and its id array into a call
            // to onUpdate.
            ctx.sendBroadcast(i);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager widgetMan, int[] appWidgetIds) {
        Log.d("AviationToolsWidget", "onUpdate()");
        // A null array falls back to every instance of this provider; a null or empty result ends
        // the update early.
        if (appWidgetIds == null) {
            appWidgetIds = widgetMan.getAppWidgetIds(new ComponentName(ctx, AviationToolsWidget.class));
        }
        if (appWidgetIds == null) {
            Log.e("AviationToolsWidget", "onUpdateWidget() => appWidgetIds is NULL !?");
            return;
        } else if (appWidgetIds.length <= 0) {
            Log.e("AviationToolsWidget", "onUpdateWidget() => appWidgetIds contains 0 elements !");
            return;
        }
        // Only creating or starting the task is guarded here; anything it throws later is not
        // caught by this block.
        try {
            new WidgetUpdateTask(ctx, widgetMan, appWidgetIds).start();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onDeleted(final Context ctx, final int[] appWidgetIds) {
        // Each id gets its own try, so a failure on one widget is logged and the remaining widgets
        // still have their settings removed.
        for (int i : appWidgetIds) {
            try {
                AviationTools.getInstance(ctx).getAppHelper().removeWidgetConfig(i);
            } catch (Exception e) {
                Log.e("AviationToolsWidget", "onDeleted()", e);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AviationToolsWidget", "onReceive(" + intent.getAction() + ")");
        // The base call runs first so standard widget actions are dispatched before the custom
        // action below is checked.
        super.onReceive(context, intent);

        if ("org.syrivan.atwidget.SHOW_NOTIFICATION".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            // An intent without extras keeps INVALID_APPWIDGET_ID and stops at the check below.
            int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;

            if (extras != null) {
                widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            Log.d("AviationToolsWidget", "onReceive(ACTION_SHOW_NOTIFICATION) widgetId = " + widgetID);
            if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
                Log.e("AviationToolsWidget", "Configuration Activity: no appwidget id provided");
                return;
            }

            // The stored last value is passed on as WIDGET_ICAO; a null or empty value opens
            // nothing.
            AppSettings.WidgetConfig ws = AviationTools.getInstance(context).getAppHelper().getWidgetConfig(widgetID);
            Log.d("AviationToolsWidget", "Showing Airport Infos for : " + ws.getLast());

            if (!TextUtils.isEmpty(ws.getLast())) {
                Intent airportIntent = new Intent();
                airportIntent.setComponent(new ComponentName(context.getPackageName(), MainActivity.class.getName()));
                airportIntent.putExtra("WIDGET_ICAO", ws.getLast());
                // NEW_TASK is needed because a broadcast receiver's context has no activity task
                // to start into.
                airportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(airportIntent);
            }
        }
    }
}
