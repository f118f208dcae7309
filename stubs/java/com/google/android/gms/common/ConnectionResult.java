// Stand-in for the Google Play services client: the success status code.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
