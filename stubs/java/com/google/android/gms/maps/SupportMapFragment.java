// Stand-in for the Google Play services maps client: the real map only draws through the Play
// services app. This support Fragment shows an empty frame and hands a GoogleMap that keeps
// what it is given.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Calls back at once with this fragment's map; call it once the fragment is attached. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // The library calls back later on the main thread; here requireContext throws if the
        // fragment is not attached.
        if (map == null)
            map = new GoogleMap(requireContext().getApplicationContext());
        callback.onMapReady(map);
    }
}
