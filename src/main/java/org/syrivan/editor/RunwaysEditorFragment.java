/*
 * Edits up to four runways of an airport. onCreateView inflates the layout, builds four Runway
 * views in code, titles them with the runway string plus 1 to 4 and places them in the runways
 * container; when the host Editor has an airport, loadRunways parses each stored runway string
 * into its view. saveRunways writes each view's value back as a string, or null when it is missing
 * or invalid.
 */
package org.syrivan.editor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import org.syrivan.activities.Editor;
import org.syrivan.aviatool.donate.R;
import org.syrivan.database.Airport;
import org.syrivan.views.Runway;

public class RunwaysEditorFragment extends Fragment {

    private ViewGroup rootView;
    private Runway runway1;
    private Runway runway2;
    private Runway runway3;
    private Runway runway4;
    /**
     * Guards saveRunways against running before the four Runway views exist.
     */
    private boolean initialized = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A retained view with a parent is detached and returned, so the existing Runway views and
        // their input survive; otherwise everything below is rebuilt.
        if (rootView != null) {
            ViewParent parent = rootView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(rootView);
                return rootView;
            }
        }

        rootView = (ViewGroup) inflater.inflate(R.layout.editor_runways, container, false);

        LinearLayout runwaysLayout = rootView.findViewById(R.id.editor_runways);
        runway1 = new Runway(getActivity());
        runway2 = new Runway(getActivity());
        runway3 = new Runway(getActivity());
        runway4 = new Runway(getActivity());

        runway1.setTitle(getActivity().getString(R.string.runway) + " 1");
        runway2.setTitle(getActivity().getString(R.string.runway) + " 2");
        runway3.setTitle(getActivity().getString(R.string.runway) + " 3");
        runway4.setTitle(getActivity().getString(R.string.runway) + " 4");

        // Clears whatever children the inflated container already has, so that exactly the four
        // views created here are shown.
        runwaysLayout.removeAllViews();

        // Each runway fills the container's width and takes only the height it needs.
        runwaysLayout.addView(runway1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        runwaysLayout.addView(runway2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        runwaysLayout.addView(runway3, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        runwaysLayout.addView(runway4, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        initialized = true;

        FragmentActivity fa = getActivity();
        if (fa instanceof Editor) {
            Editor ea = (Editor) fa;
            Airport airport = ea.getAirport();
            if (airport != null) {
                loadRunways(airport);
            }
        }

        return rootView;
    }

    /**
     * Airport slot n is parsed into Runway view n, so view index and slot number match.
     */
    public void loadRunways(Airport airport) {
        runway1.setValue(Runway.RunwayValue.parse(airport.getRunway1()));
        runway2.setValue(Runway.RunwayValue.parse(airport.getRunway2()));
        runway3.setValue(Runway.RunwayValue.parse(airport.getRunway3()));
        runway4.setValue(Runway.RunwayValue.parse(airport.getRunway4()));
    }

    public void saveRunways(Airport airport) {
        if (!initialized)
            return;

        // For each slot, only a present and valid value is stored, as its string form; anything
        // else stores null and clears that slot, e.g. an invalid entry in Runway 2 erases the
        // airport's runway 2.
        Runway.RunwayValue v;
        v = runway1.getValue();
        if (v != null && v.isValid()) {
            airport.setRunway1(v.toString());
        } else {
            airport.setRunway1(null);
        }
        v = runway2.getValue();
        if (v != null && v.isValid()) {
            airport.setRunway2(v.toString());
        } else {
            airport.setRunway2(null);
        }
        v = runway3.getValue();
        if (v != null && v.isValid()) {
            airport.setRunway3(v.toString());
        } else {
            airport.setRunway3(null);
        }
        v = runway4.getValue();
        if (v != null && v.isValid()) {
            airport.setRunway4(v.toString());
        } else {
            airport.setRunway4(null);
        }
    }

    /**
     * Empty body: this fragment puts nothing into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }
}
