// Stand-in for the Google Play services maps client: marker icons from resources.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

    /**
     * Works before maps initialisation; the library throws then.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
