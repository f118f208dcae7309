/*
 * Holds shared network constants and a connectivity check. The check reports false only when an
 * active network exists but is not connected. A missing connectivity service, no active network or
 * any exception all answer true.
 */
package org.syrivan.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkUtils
{	
	/**
	 * Timeouts in milliseconds: 60,000 ms, one minute each.
	 */
	public static int connectTimeout = 60 * 1000;
	public static int readTimeout = 60 * 1000;
	/**
	 * 65,536 bytes.
	 */
	public static int bufferSize = 64*1024;
	
	private static final String tag = "NetworkUtils";
	
    /**
     * Check if an internet connection is available
     * 
     * @param context The context
     * @return True if internet connection is available
     */
    public static boolean isNetworkAvailable(Context context)
    {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return true;
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                return activeNetwork.isConnected();
            }
        } catch (Exception e) {
            Log.e(tag, "isConnected()", e);
        }
        return true;
    }	
}
