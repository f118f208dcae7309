/*
 * A frame that fills its parent's width and adds a banner AdView once an ad request is ready, but
 * only when AviationTools reports a debug build. loadBannerAd, run by every constructor,
 * configures the AdView on the calling thread. It builds the AdRequest in an AsyncTask's
 * background step, then loads and adds the view in onPostExecute. Failures at each stage are
 * logged to Crashlytics and Logcat rather than thrown, and a failed request leaves the frame
 * empty.
 */
package org.syrivan.views;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.syrivan.AviationTools;
import org.syrivan.aviatool.donate.R;

public class GoogleAds extends FrameLayout {

    public GoogleAds(Context context) {
        super(context);
        loadBannerAd(context);
    }

    public GoogleAds(Context context, AttributeSet attrs) {
        super(context);
        loadBannerAd(context);
    }

    public GoogleAds(Context context, AttributeSet attrs, int defStyle) {
        super(context);
        loadBannerAd(context);
    }


    private final void loadBannerAd(final Context context) {

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        try {
            AviationTools.getInstance(context);

            if (AviationTools.isDebugBuild()) {

                Log.d(TAG, "initialize()");

                final AdView adView = new AdView(context);
                // The ad unit id comes from a string resource and the size is the standard banner.
                adView.setAdUnitId(context.getString(R.string.banner_ad_unit_id));
                adView.setAdSize(AdSize.BANNER);

                if (adView != null) {

                    new AsyncTask() {

                        @Override
                        protected Object doInBackground(Object[] objects) {
                            return buildRequest(objects);

                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            loadRequest((AdRequest) o);
                        }

                        // Returns null when building throws, which loadRequest treats as nothing
                        // to show.
                        protected AdRequest buildRequest(Object... params) {

                            try {

                                return new AdRequest.Builder().build();
                            } catch (Exception ex) {
                                Crashlytics.logException(ex);
                                Log.e(TAG, "doInBackground()", ex);
                                return null;
                            }
                        }

                        protected void loadRequest(AdRequest adRequest) {
                            try {

                                // A finishing Activity gets no ad; otherwise the view takes the
                                // fixed id R.id.adview and is added after loadAd is called on it.
                                if (context instanceof Activity && ((Activity) context).isFinishing())
                                    return;

                                if (adRequest != null) {

                                    adView.setId(R.id.adview);

                                    adView.loadAd(adRequest);

                                    addView(adView);
                                }

                            } catch (Exception ex) {
                                Crashlytics.logException(ex);
                                Log.e(TAG, "onPostExecute()", ex);

                            }
                        }
                    }.execute();
                }
            }
        } catch (Exception ex) {
            // An exception while creating or configuring the AdView, or while starting the task,
            // ends setup here.
            Crashlytics.logException(ex);

            Log.e(TAG, "initialize()", ex);
        }

    }


    private final static String TAG = "GoogleAds";
}
