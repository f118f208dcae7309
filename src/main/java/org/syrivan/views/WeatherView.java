package org.syrivan.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import org.syrivan.aviatool.donate.R;
import org.syrivan.database.Airport;
import org.syrivan.fragments.AirportClickListener;
import org.syrivan.fragments.AirportListFragment;
import org.syrivan.tools.DateFormatter;
import org.syrivan.weather.Metar;
import org.syrivan.weather.Taf;
import org.syrivan.weather.WindAloft;

/**
 * Weather view.
 */
public class WeatherView extends LinearLayout implements AirportClickListener {

    /**
     * Receives clicks forwarded from the nearby-airport list; while null, clicks report false.
     */
    private AirportClickListener airportClickListener;
    private String icao;
    /**
     * Loaded in setICAO; while null, showWeatherUnavailable leaves this view empty.
     */
    private Airport airport;

    /**
     * @param context The context
     */
    public WeatherView(final Context context) {
        super(context);
        // Every constructor ends in init, so orientation and size are the same however the view is
        // built.
        init(context);
    }

    /**
     * @param context The context
     * @param attrs The attribute set
     */
    public WeatherView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * @param context The context
     * @param attrs The attribute set
     * @param defStyleAttr The style attributes
     */
    @SuppressLint("NewApi")
    public WeatherView(final Context context, final AttributeSet attrs,
                       final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Initialize the element.
     *
     * @param context The context
     */
    protected void init(final Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Set the airport ICAO to be contained in this view.
     *
     * @param airportIcao The airport ICAO
     */
    public void setICAO(final String airportIcao) {
        // A null ICAO replaces all content with an error line and keeps the previous icao and
        // airport.
        if (airportIcao == null) {
            removeAllViews();
            addView(ErrorView.createErrorView(getContext(), getStringRes(R.string.error) + " : " + getStringRes(R.string.icao)));
        } else {
            icao = airportIcao;

            /** Load the displayed airport from the database **/
            airport = Airport.findByIcao(icao);

            // Clearing first keeps repeated calls from stacking layouts. The inflated layout
            // provides the METAR, TAF, loading and winds aloft containers that later calls find by
            // id.
            removeAllViews();
            addView(inflate(getContext(), R.layout.view_weather, null));
        }
    }

    /**
     * Remove the specified view.
     *
     * @param id The view ID
     */
    private void removeViewById(final int id) {
        // A missing id does nothing; a group's own children are cleared before it is detached from
        // its parent inside the inflated layout.
        View mView = findViewById(id);
        if (mView != null) {
            if (mView instanceof ViewGroup) {
                ((ViewGroup) mView).removeAllViews();
            }
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
    }

    /**
     * Display the specified METAR.
     *
     * @param metar The METAR to display
     * @return Whether the METAR was displayed
     */
    public boolean displayMetar(final Metar metar) {
        // Null, empty or text-less METARs return false. One that was loaded but is unusable shows
        // the network error, and anything else shows the nearby-airport list. Both replace all
        // content.
        if (metar == null || metar.isEmpty() || metar.hasRawText() == false) {
            if (metar != null && metar.isLoaded()) {
                showNetworkError();
            } else {
                showWeatherUnavailable();
            }
            return false;
        }

        try {
            // A failure here is only logged, so the METAR is still displayed.
            Airport.setWeatherByIcao(metar.getStationId(), true);
        } catch (Exception e) {
            Log.e("WeatherView", "displayMETAR() / setWeather()", e);
        }

        WeatherTableView mV = (WeatherTableView) findViewById(R.id.weather_metar);
        // Null once an error screen has replaced the inflated layout; the method still returns
        // true then.
        if (mV != null) {
            mV.setVisibility(VISIBLE);
            mV.displayMetar(metar);

            if (metar.isFromCache()) {
                // A cached report is flagged as expired with its own timestamp.
                mV.setExpired(new Date(metar.getTimestamp()));
            }
        }

        return true;
    }

    /**
     * @param taf The TAF to display
     */
    public void displayTaf(final Taf taf) {
        WeatherTableView mV = (WeatherTableView) findViewById(R.id.weather_taf);
        if (mV == null) {
            return;
        }

        if (taf != null && taf.isEmpty() == false && taf.hasRawText()) {
            mV.setVisibility(VISIBLE);
            mV.displayTaf(taf);

            if (taf.isFromCache()) {
                mV.setExpired(new Date(taf.getTimestamp()));
            }
            return;
        } else {
            // The container is detached, so later calls find nothing until setICAO inflates the
            // layout again.
            mV.removeAllViews();
            ((ViewGroup) mV.getParent()).removeView(mV);
        }
    }

    /**
     * Remove the loading indicator.
     */
    public void hideLoading() {
        removeViewById(R.id.weather_loading);
    }

    /**
     * Display the network unavailable error.
     */
    private void showNetworkError() {
        // This also drops the weather containers, so later display calls draw nothing.
        removeAllViews();
        addView(ErrorView.createErrorView(getContext(), getStringRes(R.string.network_unavailable)));
    }

    /**
     * Display the weather unavailable message followed by a list of airports
     * around the current airport.
     */
    public void showWeatherUnavailable() {
        removeAllViews();

        if (airport != null) {
            Context ctx = getContext();
            String icao = airport.getIcao();
            Location loc = airport.toLocation();
            // The flag is written back with updateRow before the screen is built.
            airport.setWeather (false);
            airport.updateRow ();

            InformationLine infoLine = new InformationLine(ctx);
            infoLine.setTitle(getStringRes(R.string.weather_unavailable));
            infoLine.setValue(String.format(getStringRes(R.string.weather_unavailable_summary), icao));
            addView(infoLine, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            FrameLayout frm = new FrameLayout(ctx);
            // The frame needs this id and must be added before the transaction that targets it.
            // The context must be a FragmentActivity or the cast throws.
            frm.setId(R.id.layout_list_fragment);
            addView(frm, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            FragmentTransaction transact = ((FragmentActivity) ctx).getSupportFragmentManager().beginTransaction();
            AirportListFragment frag = AirportListFragment.newNearbyInstance(loc, true, false);
            // Clicks in the list reach onAirportClick, and from there the listener set on this
            // view.
            frag.setPendingListener(this);
            transact.replace(R.id.layout_list_fragment, frag, "AirportList");
            transact.commit();
        }
    }

    /**
     * Display the winds aloft reports.
     *
     * @param metar The winds aloft data to display
     */
    public void displayWindsAloft(WindAloft metar) {
        // The loading indicator is removed even when there is nothing to show.
        removeViewById(R.id.weather_loading);
        if (metar == null || !metar.isSuccess() || !metar.isFound()) {
            return;
        }

        LinearLayout mV = (LinearLayout) findViewById(R.id.weather_aloft);
        // Gone once an error screen has replaced the inflated layout.
        if (mV == null) {
            return;
        }
        TextView mTvTitle = new TextView(getContext());
        TextView mTvText = new TextView(getContext());
        StringBuilder sbAlofts = new StringBuilder();
        View mVs = new View(getContext());
        // The height is in pixels.
        mVs.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2));
        mVs.setBackgroundResource(R.color.colorPrimary);

        mTvTitle.setTextColor(0xff8080ff);
        mTvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mTvTitle.setText("WINDS ALOFT");
        mTvText.setPadding(10, 10, 10, 10);
        mTvText.setTextColor(Color.WHITE);

        if (metar.getReports() != null) {
            for (WindAloft.WindReport rep : metar.getReports()) {
                if (rep.getComments() != null) {
                    // Turns literal backslash-n pairs into line breaks.
                    sbAlofts.append(rep.getComments().replace("\\n", "\n") + "\n");
                }
                String txt = rep.getText();
                // Texts of three characters or fewer are skipped. The first space-separated token
                // follows the time, and the rest go one per line, indented five spaces: time
                // "1200" and text "3000 2714" give "1200 3000", then "     2714".
                if (txt != null && txt.length() > 3) {
                    String[] ts = txt.split(" ");
                    // A text made only of spaces splits into an empty array.
                    if (ts.length > 0) {
                        sbAlofts.append(rep.getTime() + " " + ts[0] + "\n");
                        for (int i = 1; i < ts.length; i++) {
                            sbAlofts.append("     " + ts[i] + "\n");
                        }
                    }
                }
                sbAlofts.append("\n");
            }
        }
        mTvText.setText(sbAlofts.toString());

        // Order: separator, title, optional history notice, report text.
        mV.addView(mVs);
        mV.addView(mTvTitle);
        if (metar.isFromHistory()) {
            mV.addView(ErrorView.createErrorView(getContext(),
                    String.format(getStringRes(R.string.history_title), DateFormatter.formatDate(getContext(), new Date(metar.getTimestamp())))));
        }

        mV.addView(mTvText);
    }

    /**
     * Returns the string resource.
     *
     * @param id The string ID
     * @return The string corresponding to the given ID
     */
    protected String getStringRes(final int id) {
        return getContext().getString(id);
    }

    @Override
    public boolean onAirportClick(AirportListFragment.AirportAdapter.AirportViewHolder airportViewHolder) {
        if (airportClickListener != null) {
            return airportClickListener.onAirportClick(airportViewHolder);
        }
        return false;
    }

    /**
     * Set an event listener for airport.
     * @param airportClickListener The listener notified of airport clicks
     */
    public void setOnAirportClickListener(AirportClickListener airportClickListener) {
        this.airportClickListener = airportClickListener;
    }
}
