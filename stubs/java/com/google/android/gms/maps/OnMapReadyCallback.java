// Stand-in for the Google Play services maps client: map-ready callback.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
