// Stand-in for Fabric's start-up class: with(Context, Crashlytics) only logs.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static void with(Context context, Crashlytics kit) {
        Log.d("Fabric", "crash reporting not started");
    }
}
