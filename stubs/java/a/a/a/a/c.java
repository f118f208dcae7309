// Stand-in for the obfuscated Fabric start-up class: a(Context, Crashlytics) only logs.
package a.a.a.a;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class c {

    public static void a(Context context, Crashlytics kit) {
        Log.d("Fabric", "crash reporting not started");
    }
}
