/*
 * Edits an airport's general data: ICAO and IATA codes, name, country, latitude, longitude,
 * altitude, locality and region. onCreateView builds or reuses the view, binds the widgets and,
 * when the host is an Editor holding an airport, fills them through loadAirport. saveAirport
 * copies the widget values back into a given Airport, and selectCountry turns a country name into
 * a spinner position. testLatLng hands the entered coordinates to whatever app answers a geo: URI.
 */
package org.syrivan.editor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.Locale;

import org.syrivan.activities.Editor;
import org.syrivan.aviatool.donate.R;
import org.syrivan.database.Airport;
import org.syrivan.views.Coords;

public class AirportEditorFragment extends Fragment {

    private ViewGroup rootView;
    private EditText icaoEdit;
    private EditText iataEdit;
    private EditText nameEdit;
    private Spinner countrySpinner;
    private Coords latCoords;
    private Coords lngCoords;
    private EditText altitudeEdit;
    private EditText localityEdit;
    private EditText regionEdit;
    /**
     * Set once the widgets are bound; saveAirport returns early while it is false, because the
     * widget fields are still null before the first onCreateView.
     */
    private boolean initialized = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuse path: a view kept from an earlier call is detached from its old parent and
        // returned as is, so the widgets keep their current text. If it has no parent ViewGroup,
        // the code falls through and inflates a fresh view.
        if (rootView != null) {
            ViewParent parent = rootView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(rootView);
                return rootView;
            }
        }

        rootView = (ViewGroup) inflater.inflate(R.layout.editor_general, container, false);

        icaoEdit = rootView.findViewById(R.id.editor_edit_icao);
        iataEdit = rootView.findViewById(R.id.editor_edit_iata);
        nameEdit = rootView.findViewById(R.id.editor_edit_name);
        countrySpinner = rootView.findViewById(R.id.editor_spinner_country);
        // type 0: latitude, type 1: longitude
        latCoords = rootView.findViewById(R.id.editor_coords_lat);
        latCoords.setType(0);
        lngCoords = rootView.findViewById(R.id.editor_coords_lng);
        lngCoords.setType(1);
        altitudeEdit = rootView.findViewById(R.id.editor_edit_altitude);
        localityEdit = rootView.findViewById(R.id.editor_edit_locality);
        regionEdit = rootView.findViewById(R.id.editor_edit_region);

        initialized = true;

        Button testCoordsButton = rootView.findViewById(R.id.editor_test_latlng);
        if (testCoordsButton != null)
            testCoordsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    testLatLng();
                }
            });

        // The initial fill only happens when the host activity is an Editor that already has an
        // airport; otherwise the fields keep their layout defaults.
        FragmentActivity fa = getActivity();
        if (fa instanceof Editor) {
            Editor ea = (Editor) fa;
            Airport airport = ea.getAirport();
            if (airport != null) {
                loadAirport(airport);
            }
        }

        return rootView;
    }

    public void testLatLng() {
        try {
            double lat = latCoords.getCoordinate();
            double lng = lngCoords.getCoordinate();
            // Locale.ENGLISH keeps a period as the decimal separator, e.g. 48.5 and 2.25 give
            // geo:48.500000,2.250000.
            String uri = String.format(Locale.ENGLISH, "geo:%f,%f", lat, lng);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            getActivity().startActivity(intent);
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e("EditorAirportFragment", "testLatLng()", e);
            String err = e.getMessage();
            Toast.makeText(getContext(), "Failed to open Geo Intent (" + err + ")", Toast.LENGTH_SHORT).show();
        }
    }

    public void loadAirport(Airport airport) {

        // The ICAO field is only filled, and then locked, when the airport's code is fixed;
        // otherwise the field keeps whatever it holds.
        if (airport.hasFixedIcao()) {
            icaoEdit.setText(airport.getIcao());
            icaoEdit.setEnabled(false);
        }

        iataEdit.setText(airport.getIata());
        nameEdit.setText(airport.getName());
        // The boolean result is ignored, so an unknown country leaves the spinner's current
        // selection in place.
        selectCountry(airport.getCountry());

        Double lat = airport.getLatitude();
        Double lng = airport.getLongitude();
        Integer alt = airport.getAltitude();

        // Null values leave the matching widget unchanged rather than clearing it.
        if (lat != null) latCoords.setCoordinate(lat);
        if (lng != null) lngCoords.setCoordinate(lng);
        if (alt != null) altitudeEdit.setText(Integer.toString(alt));

        localityEdit.setText(airport.getLocality());
        regionEdit.setText(airport.getRegion());
    }

    public void saveAirport(Airport airport) {

        if (!initialized)
            return;

        airport.setIcao(Editor.getString(icaoEdit));
        airport.setIata(Editor.getString(iataEdit));
        airport.setName(Editor.getString(nameEdit));
        airport.setLatitude(latCoords.getCoordinate());
        airport.setLongitude(lngCoords.getCoordinate());
        airport.setAltitude(Editor.getInteger(altitudeEdit));
        airport.setLocality(Editor.getString(localityEdit));
        airport.setRegion(Editor.getString(regionEdit));

        // The cast requires the adapter items to be Strings; with nothing selected getSelectedItem
        // gives null, so the country is set to null.
        String country = (String) countrySpinner.getSelectedItem();
        airport.setCountry(country);
    }

    public boolean selectCountry(String countryName) {
        if (countrySpinner != null) {
            // Linear scan that selects the first adapter item equal to countryName; it returns
            // false when the spinner is not bound yet or nothing matches.
            for (int i = 0; i < countrySpinner.getCount(); i++) {
                Object country = countrySpinner.getAdapter().getItem(i);
                if (country.equals(countryName)) {
                    countrySpinner.setSelection(i);
                    return true;
                }
            }

            return false;
        }
        return false;
    }
}
