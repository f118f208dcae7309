// Stand-in for the Google Play services ads client: banner size constant only.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize BANNER = new AdSize();
}
