// Stand-in for an obfuscated Crashlytics class: a(Throwable) only logs.
package com.crashlytics.android;

import android.util.Log;

public class a_2 {

    public static void a(Throwable throwable) {
        Log.e("Crashlytics", "a", throwable);
    }
}
