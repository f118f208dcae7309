/*
 * Shows the details of one airport, looked up in the app database by the ICAO code passed to
 * newInstance. onCreateView inflates the layout, and when the airport is found populateInfo fills
 * infoLayout with animated rows, ending with a distance row and a MapListView. It also starts
 * ServerService with a MapListReceiver, which later passes the returned MapsRequest to that
 * MapListView. mapList and distanceView are created only by populateInfo, so the receiver, the
 * resume and pause hooks, the download menu item and updateDistance have nothing to act on until
 * it has run. The host activity can call updateDistance with each new GPS fix.
 */
package org.syrivan.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.syrivan.AviationTools;
import org.syrivan.activities.ActivityGPS;
import org.syrivan.aviatool.donate.R;
import org.syrivan.database.Airport;
import org.syrivan.dialogs.AirportDialogFragment;
import org.syrivan.hsi.ActivityHSI;
import org.syrivan.mapindex.MapsRequest;
import org.syrivan.services.ServerService;
import org.syrivan.tools.Coordinate;
import org.syrivan.tools.SunTimeCalculator;
import org.syrivan.tools.UnitFormatter;
import org.syrivan.views.InformationLine;
import org.syrivan.views.MapListView;
import org.syrivan.views.Runway;
import org.syrivan.views.WindView;

public class AirportFragment extends Fragment {

    /**
     * Log tag for the receiver and distance errors.
     */
    private final static String TAG = AirportFragment.class.getSimpleName();

    /** Aéroport */
    private Airport airport;

    /** UI */
    private MapListView mapList;
    /**
     * Vertical container that populateInfo clears and refills; every info row is appended here in
     * display order.
     */
    private LinearLayout infoLayout;
    /**
     * Kept across view recreation so onCreateView can hand back the already built hierarchy
     * instead of rebuilding it.
     */
    private ViewGroup rootView = null;
    private InformationLine distanceRow;
    /**
     * Set by populateInfo and written only by updateDistance, which replaces the text with
     * bearing, distance and ETA.
     */
    private WindView distanceView;

    /**
     * Set in onDestroy so that a service result arriving afterwards is dropped rather than pushed
     * into a dead view.
     */
    private boolean destroyed = false;
    private String icao;

    /**
     * The code goes into the arguments Bundle rather than a field, so it is still available when
     * the system recreates the fragment; onCreateView reads it back under the same "ICAO" key.
     */
    public static AirportFragment newInstance(String icao) {
        AirportFragment fragment = new AirportFragment();
        Bundle args = new Bundle();
        args.putString("ICAO", icao);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When a cached view is still attached to an old parent, it is detached and returned as
        // is, which skips inflating, the database lookup and a second service request; a cached
        // view with no parent falls through and is rebuilt.
        if (rootView != null) {
            ViewParent parent = rootView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(rootView);
                return rootView;
            }
        }
        setHasOptionsMenu(true);
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_airport, container, false);

        infoLayout = (LinearLayout) rootView.findViewById(R.id.infos_linear);

        // icao may be null; the service request below is still sent with it.
        icao = getArguments().getString("ICAO");
        if (icao != null) {
            airport = AviationTools.getInstance(getContext()).getDatabase().findByIcao(icao);
            if (airport != null)
                populateInfo();
        }
        // The Receiver extra lets the service send its result back to this fragment; Type 0 is
        // passed through unchanged.
        Intent intent = new Intent(getActivity(), ServerService.class);
        intent.putExtra("ICAO", icao);
        intent.putExtra("Type", 0);
        MapListReceiver receiver = new MapListReceiver();
        intent.putExtra("Receiver", receiver);
        getActivity().startService(intent);
        return rootView;
    }

    /** Récepteur de MapList */
    public class MapListReceiver extends ResultReceiver {
        /**
         * The no-argument Handler binds to the looper of the thread that builds the receiver, here
         * the one running onCreateView, so onReceiveResult runs there too.
         */
        public MapListReceiver() {
            super(new Handler());
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            try {
                // mapList is null when the airport was not found, and destroyed is set once the
                // fragment is gone; either way the result is ignored.
                if (mapList != null && !destroyed) {
                    MapsRequest maps = (MapsRequest) resultData
                            .getSerializable("Maps");
                    mapList.displayIndexes(maps);
                }
            } catch (Exception e) {
                Log.e(TAG, "onReceiveResult()", e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both hooks are skipped when no map list was built.
        if (mapList != null)
            mapList.resumeDownloads();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapList != null)
            mapList.pauseDownloads();
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so the flag is already visible to any result delivered during
        // teardown.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_airport, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_download_all) {
            if (mapList != null)
                mapList.startPendingDownloads();
            // The item is consumed even when there is no map list to start.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requires airport to be non-null, because it is dereferenced for both calculations.
     */
    public CardView createSunView() {
        SunTimeCalculator stc = new SunTimeCalculator();
        CardView cardView = (CardView) View.inflate(getActivity(), R.layout.view_information_sun, null);
        TextView sunriseUtcView = (TextView) cardView.findViewById(R.id.sunrise_utc);
        TextView sunriseLocalView = (TextView) cardView.findViewById(R.id.sunrise_local);
        TextView sunsetUtcView = (TextView) cardView.findViewById(R.id.sunset_utc);
        TextView sunsetLocalView = (TextView) cardView.findViewById(R.id.sunset_local);
        // The quoted text is a literal suffix, so a time of 06:42 prints as "06:42UTC"; sdfLocal
        // gets no zone and therefore formats in the device's default time zone.
        SimpleDateFormat sdfUtc = new SimpleDateFormat("HH:mm'UTC'");
        SimpleDateFormat sdfLocal = new SimpleDateFormat("HH:mm'L'");
        sdfUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar sunrise = stc.sunrise(airport.toGeoPoint());
        Calendar sunset = stc.sunset(airport.toGeoPoint());
        sunriseUtcView.setText(sdfUtc.format(sunrise.getTime()));
        sunriseLocalView.setText(sdfLocal.format(sunrise.getTime()));
        sunsetUtcView.setText(sdfUtc.format(sunset.getTime()));
        sunsetLocalView.setText(sdfLocal.format(sunset.getTime()));
        return cardView;
    }

    private void animateIn(View view, int offset) {
        if (view != null) {
            try {
                Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_up);
                anim.setStartOffset(offset);
                view.startAnimation(anim);
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    }

    /** Affichage des information de l'aéroport */
    @SuppressLint("SimpleDateFormat")
    private void populateInfo() {
        // With no airport, a single error row is shown and nothing else is built, so mapList and
        // distanceView stay null.
        if (airport == null) {
            InformationLine errorRow = new InformationLine(getActivity());
            errorRow.setTitle(getString(R.string.error));
            errorRow.setValue(getString(R.string.error_airport));
            infoLayout.addView(errorRow);
            animateIn(errorRow, 0);
            return;
        }

        // Clearing first keeps repeated calls from stacking duplicate rows.
        infoLayout.removeAllViews();

        // Start delay in milliseconds, raised by 100 per added view so the rows slide in one after
        // another. For example, with a name present the name card starts at 0, the name row at
        // 100, the sun card at 200 and the coordinates at 300; without a name the sun card starts
        // at 100.
        int offset = 0;

        View nameView = createNameView(getActivity());
        infoLayout.addView(nameView);
        animateIn(nameView, offset);

        // Aéroport
        if (!airport.isNullOrEmpty("name")) {

            InformationLine airportRow = new InformationLine(getActivity());
            airportRow.setTitle(getString(R.string.name));
            airportRow.setValue(airport.getName());
            infoLayout.addView(airportRow);
            offset += 100;
            animateIn(airportRow, offset);
        }

        // Raised here as well, so the sun card always starts later than whatever precedes it.
        offset += 100;
        CardView sunView = createSunView();
        infoLayout.addView(sunView);
        animateIn(sunView, offset);
        offset += 100;


        // Coordonnées
        InformationLine coordinatesRow = new InformationLine(getActivity());
        coordinatesRow.setTitle(getString(R.string.coordinates));
        coordinatesRow.setValue(airport.toGeoPoint().toString());
        coordinatesRow.addValue(airport.getLocationString());
        infoLayout.addView(coordinatesRow);
        animateIn(coordinatesRow, offset);
        offset += 100;

        UnitFormatter formatter = new UnitFormatter(getContext());

        // Altitude
        if (!airport.isNullOrEmpty("altitude")) {

            InformationLine altitudeRow = new InformationLine(getActivity());
            altitudeRow.setTitle(getString(R.string.altitude));
            // The airport altitude goes through the formatter with the constant 4, which is passed
            // unchanged.
            altitudeRow.setValue(formatter.formatAltitude(4, airport.getAltitude()));
            infoLayout.addView(altitudeRow);
            animateIn(altitudeRow, offset);
            offset += 100;
        }

        // Phones
        if (!airport.isNullOrEmpty("atis_phone")
                || !airport.isNullOrEmpty("ground_phone")
                || !airport.isNullOrEmpty("tower_phone")
                || !airport.isNullOrEmpty("approach_phone")) {
            // Shown if any one phone is set. Rows go through AirportDialogFragment.addPhoneButton,
            // not the local helper.
            InformationLine phonesRow = new InformationLine(getActivity());
            phonesRow.setTitle(getString(R.string.phones));
            phonesRow.setValueVisible(false);

            AirportDialogFragment.addPhoneButton(phonesRow.getLayoutValue(), airport.getAtisPhone(), R.string.atis);
            AirportDialogFragment.addPhoneButton(phonesRow.getLayoutValue(), airport.getTowerPhone(), R.string.tower);
            AirportDialogFragment.addPhoneButton(phonesRow.getLayoutValue(), airport.getGroundPhone(), R.string.ground);
            AirportDialogFragment.addPhoneButton(phonesRow.getLayoutValue(), airport.getApproachPhone(), R.string.approach);
            infoLayout.addView(phonesRow);
            animateIn(phonesRow, offset);
            offset += 100;
        }

        // Fréquences
        if (!airport.isNullOrEmpty("atis_freq")
                || !airport.isNullOrEmpty("ground_freq")
                || !airport.isNullOrEmpty("tower_freq")
                || !airport.isNullOrEmpty("approach_freq")) {
            // Display order is ATIS, tower, ground, approach; addRadioRow skips any empty
            // frequency, so only the set ones appear.
            InformationLine frequenciesRow = new InformationLine(getActivity());
            frequenciesRow.setTitle(getString(R.string.frequencies));
            frequenciesRow.setValueVisible(false);

            addRadioRow(frequenciesRow, airport.getAtisFreq(), R.string.atis);
            addRadioRow(frequenciesRow, airport.getTowerFreq(), R.string.tower);
            addRadioRow(frequenciesRow, airport.getGroundFreq(), R.string.ground);
            addRadioRow(frequenciesRow, airport.getApproachFreq(), R.string.approach);
            infoLayout.addView(frequenciesRow);
            animateIn(frequenciesRow, offset);
            offset += 100;
        }

        // Pistes
        ArrayList<Runway.RunwayValue> runways = airport.getRunways();
        // A null or empty runway list leaves out the whole runways row.
        if (runways != null && runways.size() > 0) {
            InformationLine runwaysRow = new InformationLine(getActivity());
            runwaysRow.setTitle(getString(R.string.tab_runways));
            runwaysRow.setValueVisible(false);

            for (Runway.RunwayValue runway : runways) {
                // %03d pads each heading to three digits, so a QFU of 90 prints as "(090°)".
                final String format = "%s (%03d°) / %s (%03d°)";
                final String formatA = "<b>%s (%03d°)</b> / %s (%03d°)";
                final String formatB = "%s (%03d°) / <b>%s (%03d°)</b>";
                String fmt = format;

                // A preferred value of 0 bolds the first end and 1 bolds the opposite end; any
                // other value leaves both ends plain.
                if (runway.getPreferred() == 0)
                    fmt = formatA;
                else if (runway.getPreferred() == 1)
                    fmt = formatB;
                runwaysRow.addHtmlValue(String.format(fmt, Runway.RunwayValue.formatDesignator(runway.getQfu(),
                        runway.getType()), runway.getQfu(), Runway.RunwayValue
                        .formatDesignator(runway.getOppositeQfu(), runway.getTypeCode()),
                        runway.getOppositeQfu()));
                // A second line under each runway gives length x width and whether it is paved or
                // unpaved.
                runwaysRow.addValue(getString(R.string.length) + " : "
                        + runway.formatLength(getContext()) + " x " + runway.formatWidth(getContext()) + " ("
                        + (runway.isUnpaved() ? getString(R.string.unpaved) : getString(R.string.paved)) + ")");
            }
            infoLayout.addView(runwaysRow);
            animateIn(runwaysRow, offset);
            offset += 100;
        }

        // Remarques
        if (!airport.isNullOrEmpty("comments")) {

            InformationLine remarksRow = new InformationLine(getActivity());
            remarksRow.setTitle(getString(R.string.editor_comments));
            remarksRow.setValue(airport.getComments());
            infoLayout.addView(remarksRow);
            animateIn(remarksRow, offset);
            offset += 100;
        }

        // Distance
        distanceRow = new InformationLine(getActivity());
        distanceRow.setTitle(getString(R.string.distance));
        distanceRow.setValueVisible(false);
        distanceView = new WindView(getActivity(), R.layout.view_distance);
        // Placeholder text shown until the first location arrives.
        distanceView.setWind(-1, getString(R.string.waiting_gps));

        distanceRow.addValueView(distanceView);
        infoLayout.addView(distanceRow);
        animateIn(distanceRow, offset);
        offset += 100;

        // Only an ActivityGPS host can supply a last fix here; other hosts keep the placeholder
        // until updateDistance is called.
        if (getActivity() instanceof ActivityGPS)
            updateDistance(((ActivityGPS) getActivity()).getLastLocation());
        // Added last, after the distance row; it receives the service result through
        // MapListReceiver.
        mapList = new MapListView(getActivity());
        mapList.setICAO(icao);

        infoLayout.addView(mapList);
        animateIn(mapList, offset);
    }

    private void addRadioRow(InformationLine row, String value, int title) {
        // Null or empty values add nothing, so the caller may pass every frequency.
        if (TextUtils.isEmpty(value))
            return;
        LinearLayout layout = (LinearLayout) View.inflate(getContext(), R.layout.view_radio, null);
        ((TextView) layout.findViewById(R.id.radio_title)).setText(title);
        ((TextView) layout.findViewById(R.id.radio_value)).setText(value);
        row.addValueView(layout);
    }

    /** Affichage des information de l'aéroport */
    private View createNameView(Context context) {
        CardView cardView = (CardView) View.inflate(context, R.layout.view_information_name_v2, null);

        TextView icaoView = (TextView) cardView.findViewById(R.id.info_icao_value);
        TextView iataTitle = (TextView) cardView.findViewById(R.id.info_iata_title);
        TextView iataView = (TextView) cardView.findViewById(R.id.info_iata_value);
        CheckBox favoriteView = (CheckBox) cardView.findViewById(R.id.info_favorite);
        ImageView gotoBtn = (ImageView) cardView.findViewById(R.id.info_goto);

        gotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the HSI screen aimed at this airport's latitude and longitude.
                ActivityHSI.launch(getActivity(), airport.getLatitude(), airport.getLongitude());
            }
        });

        icaoView.setText(airport.getIcao());
        if (!airport.isNullOrEmpty("iata")) {
            iataView.setText(airport.getIata());
        } else {
            // Both the label and the value are hidden, so no empty IATA field is shown.
            iataTitle.setVisibility(View.GONE);
            iataView.setVisibility(View.GONE);
        }

        // The initial state is set before the listener is attached, so loading the saved value
        // does not trigger a save.
        favoriteView.setChecked(airport.getFavorite());
        favoriteView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each tap is written straight back through the airport object.
                airport.saveFavorite(isChecked);
            }
        });

        return cardView;
    }

    /**
     * Mise à jour des données
     *
     * @param location
     *            Coordonnées GPS obtenues
     */
    @SuppressLint("DefaultLocale")
    public void updateDistance(Location location) {
        // Any failure, including a missing distance view, is caught and logged so that a bad fix
        // cannot crash the screen.
        try {
            // airport becomes non-null in onCreateView only right before populateInfo creates
            // distanceView, so this check also keeps distanceView from being used before it
            // exists.
            if (airport != null && location != null) {
                Location loc1 = airport.toLocation();
                double bearing = Coordinate.magneticBearingTo(location, loc1);
                double distance = Coordinate.distanceKm(location, loc1);
                int speed = AviationTools.getInstance(getContext()).getAppHelper().getAircraftSpeed();
                UnitFormatter formatter = new UnitFormatter(getContext());
                String suffix = "";
                // With no aircraft speed set (0 or less), no ETA is shown.
                if (speed > 0) {
                    // Minutes = (60 / speed) × converted distance, truncated. For example, a speed
                    // of 120 and a converted distance of 150 give 0.5 × 150 = 75 minutes, shown as
                    // " ETA 1:15".
                    int time = (int) ((60.0 / speed) * UnitFormatter.convertUnits(1, 2, distance));
                    suffix = String.format(" ETA %1$d:%2$02d", time / 60, time % 60);
                }
                // The direction passed to the view is the bearing minus 180, rounded; a bearing of
                // 30 gives -150. The text combines the formatted distance and the bearing, plus
                // the ETA suffix.
                distanceView.setWind((int) Math.round(bearing - 180), String.format(getString(R.string.distance_bearing),
                        formatter.formatDistance(1, distance), bearing) + suffix);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e(TAG, "onLocationChanged()", e);
        }
    }
}
