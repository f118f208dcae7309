/*
 * Shows weather for an airport in a WeatherView by chaining requests to ServerService through one
 * shared WeatherReceiver. The receiver gets the METAR (type 1), which asks for the TAF (type 2)
 * only when displayMetar returns true. The TAF then asks for winds aloft (type 6) when the app
 * setting allows it, or else hides the loading indicator. The force flag and ICAO from each result
 * are passed on to the next request. Clicking an airport in the view, or choosing refresh, starts
 * the chain again.
 */
package org.syrivan.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.crashlytics.android.Crashlytics;

import org.syrivan.AviationTools;
import org.syrivan.aviatool.donate.R;
import org.syrivan.services.ServerService;
import org.syrivan.views.WeatherView;
import org.syrivan.weather.Metar;
import org.syrivan.weather.Taf;
import org.syrivan.weather.WindAloft;

public class WeatherFragment extends Fragment implements AirportClickListener {

    private WeatherView weatherView;
    private String icao;

    /**
     * Set in onDestroy; the receiver drops every result once it is true.
     */
    private boolean destroyed = false;

    /**
     * One receiver serves every request chain. Its Handler binds to the thread that constructs the
     * fragment.
     */
    private WeatherReceiver receiver = new WeatherReceiver();

    public static WeatherFragment newInstance(String icao) {
        WeatherFragment fragment = new WeatherFragment();
        Bundle args = new Bundle();
        args.putString("ICAO", icao);
        fragment.setArguments(args);
        return fragment;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        // Reuses the existing view when it still has a parent by detaching it, without starting a
        // new request.
        if (weatherView != null) {
            ViewParent viewParent = weatherView.getParent();
            if (viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeView(weatherView);
                return weatherView;
            }
        }

        icao = getArguments().getString("ICAO");

        weatherView = new WeatherView(getActivity());
        weatherView.setOnAirportClickListener(this);
        weatherView.setICAO(icao);

        // Starts the chain with a METAR request, with cached data allowed.
        requestWeather(1, icao, false, receiver);

        return weatherView;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Request the server to fetch the weather data
     *
     * @param type     the weather data code (1 : METAR, 2 : TAF, 6 : winds aloft)
     * @param icao     The ICAO of the airport
     * @param force    true : force refresh, false : cached data is fine
     * @param receiver the receiver of the result
     */
    public void requestWeather(int type, String icao, boolean force, WeatherReceiver receiver) {
        // No request is sent before onCreateView has created the view.
        if (weatherView == null) {
            return;
        }
        Intent i = new Intent(getActivity(), ServerService.class);
        i.putExtra("ICAO", icao);
        i.putExtra("Type", type);
        i.putExtra("Force", force);
        i.putExtra("Receiver", receiver);
        getActivity().startService(i);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_weather, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh_weather:
                // Resets the view to the fragment's own ICAO, then restarts the chain with force
                // true.
                weatherView.setICAO(icao);
                requestWeather(1, icao, true, receiver);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Done with weather information retrieval, displaying them to user
     */
    public class WeatherReceiver extends ResultReceiver {

        public WeatherReceiver() {
            super(new Handler());
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            try {
                if (weatherView == null || destroyed) {
                    return;
                }

                // Reading force and ICAO back from the result keeps a forced refresh forced across
                // the whole chain. It also keeps a clicked airport's chain on that airport.
                boolean forced = resultData.getBoolean("Force", false);
                String icao = resultData.getString("ICAO");

                switch (resultCode) {

                    case 1: {
                        Metar metar = (Metar) resultData.getSerializable("METAR");
                        // The TAF is requested only when displayMetar returns true; otherwise the
                        // chain stops after the METAR.
                        if (weatherView.displayMetar(metar)) {
                            requestWeather(2, icao, forced, this);
                        }
                    }
                    break;

                    case 2: {
                        Taf taf = (Taf) resultData.getSerializable("TAF");
                        weatherView.displayTaf(taf);

                        // With winds aloft turned off, the TAF is the last step and the loading
                        // indicator is hidden here.
                        if (AviationTools.getInstance(getContext()).getAppHelper().isWindsAloft()) {
                            requestWeather(6, icao, forced, this);
                        } else {
                            weatherView.hideLoading();
                        }
                    }
                    break;

                    case 6: {
                        WindAloft wa = (WindAloft) resultData.getSerializable("Winds");
                        weatherView.displayWindsAloft(wa);
                    }
                    break;
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                Log.e("WeatherFragment", "onReceiveResult()", e);
            }
        }

    }

    @Override
    public boolean onAirportClick(AirportListFragment.AirportAdapter.AirportViewHolder holder) {
        try {
            // The field icao is not updated, so a later refresh reloads the fragment's original
            // airport. True is returned even when this fails, so the click always counts as
            // consumed.
            String icao = holder.getItem().getIcao();
            weatherView.setICAO(icao);
            requestWeather(1, icao, false, receiver);
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e("WeatherFragment", "Failed to open Airport : " + e.getMessage());
        }
        return true;
    }
}
