/*
 * Edits an airport's ATIS, tower, ground and approach radio frequencies, one EditText each.
 * onCreateView inflates or reuses the view and, if the host Editor has an airport, fills the
 * fields through loadRadios; saveRadios reads them back into a given Airport. The structure
 * matches the phone editor, with different layout and field ids.
 */
package org.syrivan.editor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;

import org.syrivan.activities.Editor;
import org.syrivan.aviatool.donate.R;
import org.syrivan.database.Airport;

public class RadioEditorFragment extends Fragment {

    private ViewGroup rootView;
    private EditText atisEdit;
    private EditText towerEdit;
    private EditText groundEdit;
    private EditText approachEdit;
    /**
     * Lets saveRadios skip writing when onCreateView has not run and the fields are still null.
     */
    private boolean initialized = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuse of the earlier view: detaching it from its old parent lets the caller attach it
        // again, and the frequencies typed so far stay in it.
        if (rootView != null) {
            ViewParent parent = rootView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(rootView);
                return rootView;
            }
        }

        rootView = (ViewGroup) inflater.inflate(R.layout.editor_radio, container, false);

        atisEdit = rootView.findViewById(R.id.editor_radio_atis);
        towerEdit = rootView.findViewById(R.id.editor_radio_tower);
        groundEdit = rootView.findViewById(R.id.editor_radio_ground);
        approachEdit = rootView.findViewById(R.id.editor_radio_approach);

        initialized = true;

        FragmentActivity fa = getActivity();
        if (fa instanceof Editor) {
            Editor ea = (Editor) fa;
            Airport airport = ea.getAirport();
            if (airport != null) {
                loadRadios(airport);
            }
        }

        return rootView;
    }

    public void loadRadios(Airport airport) {
        atisEdit.setText(airport.getAtisFreq());
        towerEdit.setText(airport.getTowerFreq());
        groundEdit.setText(airport.getGroundFreq());
        approachEdit.setText(airport.getApproachFreq());
    }

    /**
     * Each field is copied unconditionally, so an empty box overwrites the stored frequency with
     * whatever Editor.getString returns for it.
     */
    public void saveRadios(Airport airport) {
        if (!initialized)
            return;

        airport.setAtisFreq(Editor.getString(atisEdit));
        airport.setTowerFreq(Editor.getString(towerEdit));
        airport.setGroundFreq(Editor.getString(groundEdit));
        airport.setApproachFreq(Editor.getString(approachEdit));
    }
}
