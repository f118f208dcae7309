/*
 * Configuration screen opened when a widget instance is placed. It reads the widget id from the
 * launching intent and loads that widget's stored settings. It then offers nearest-airport,
 * favourite and coordinates options, with a spinner of favourite ICAO codes. The result is set to
 * cancelled at the start, so the host discards the widget unless OK is pressed. Pressing OK saves
 * the settings, refreshes all widgets through AviationToolsWidget.updateWidgets and returns
 * RESULT_OK with the id. On Android 6 and later, it also asks for location and storage
 * permissions.
 */
package org.syrivan.widget;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.syrivan.AviationTools;
import org.syrivan.aviatool.donate.R;
import org.syrivan.database.Airport;
import org.syrivan.tools.AppSettings;

public class WidgetActivity extends Activity implements OnCheckedChangeListener {

    private Button okButton;
    private Button cancelButton;
    private RadioButton nearestRadio;
    private RadioButton favoriteRadio;
    private RadioButton coordsAirportRadio;
    private AppSettings.WidgetConfig widgetSettings;
    /**
     * Stays INVALID_APPWIDGET_ID when the intent carries no id extra.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private android.widget.Spinner favoriteSpinner;
    private TextView favoriteText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else, so backing out, or finishing early below, reports cancellation
        // to the host.
        setResult(RESULT_CANCELED);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // With no id there is no widget to configure, so finish is requested and the result
        // remains cancelled.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e("AviationToolsWidget","Configuration Activity: no appwidget id provided");
            finish();
        }
        setContentView(R.layout.activity_widget_setup);

        widgetSettings = AviationTools.getInstance(this).getAppHelper().getWidgetConfig(appWidgetId);

        okButton = (Button) findViewById(R.id.widget_button_ok);
        cancelButton = (Button) findViewById(R.id.widget_button_cancel);

        nearestRadio = (RadioButton) findViewById(R.id.widget_nearest);
        favoriteRadio = (RadioButton) findViewById(R.id.widget_favorite);
        favoriteSpinner= (Spinner) findViewById(R.id.widget_favlist);
        favoriteText= (TextView) findViewById(R.id.widget_textfav);
        coordsAirportRadio = (RadioButton) findViewById(R.id.widget_coords_airport);
        // Only these two radios notify this activity; checking either one updates the favourite
        // hint text.
        nearestRadio.setOnCheckedChangeListener(this);
        favoriteRadio.setOnCheckedChangeListener(this);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Only favourites whose weather flag is true are listed. WeatherView sets that flag when a
        // METAR is displayed and clears it when weather is unavailable.
        for (Airport favoriteAirport : AviationTools.getInstance(this).getDatabase().getFavorites()) {
            if (favoriteAirport.getWeather()) {
                adapter.add(favoriteAirport.getIcao());
            }
        }
        favoriteSpinner.setAdapter(adapter);

        okButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // The spinner value is stored whichever radio is checked. It is null when no
                // favourite qualified and the spinner is empty.
                widgetSettings.setCode((String) favoriteSpinner.getSelectedItem());
                widgetSettings.setNearest(nearestRadio.isChecked());
                widgetSettings.setAirportCoords(coordsAirportRadio.isChecked());

                AviationTools.getInstance(WidgetActivity.this).getAppHelper().saveWidgetConfig(widgetSettings);
                // Refreshes every instance right away, so the new settings show without waiting
                // for the next scheduled update.
                AviationToolsWidget.updateWidgets(getApplicationContext());

                Intent result = new Intent();
                // The host expects the widget id back with RESULT_OK before it keeps the new
                // widget.
                result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, result);
                finish();
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Intent result = new Intent();
                // No id is attached; returning RESULT_CANCELED makes the host drop the widget
                // being added.
                setResult(RESULT_CANCELED, result);
                finish();
            }
        });
        // If any one of the three permissions is missing, a single request asks for all three
        // together, using request code 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 0);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        // The text depends only on favoriteRadio's state, not on which button fired. The event
        // comes on both check and uncheck, so one tap can set the same text twice.
        favoriteText.setText(favoriteRadio.isChecked() ? arg0.getContext().getString(R.string.widget_weather_airport)
                : arg0.getContext().getString(R.string.widget_location_failed));
    }
}
