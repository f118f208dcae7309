/*
 * A TextView that shows the current UTC time and rewrites itself once a second while attached to a
 * window. Attaching starts a self-reposting tick on a new Handler. Detaching sets a flag that
 * stops the next tick and unregisters the settings observer, which is registered again on
 * reattach. A settings change only recomputes the format string, and get24HourMode always returns
 * true, so the 24-hour pattern is the one used.
 */
package org.syrivan.views;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

public class DigitalClockUTC extends TextView {
    Calendar calendar;
    String timeFormat;
    private SettingsObserver settingsObserver;
    private boolean detached = false;
    private Runnable tickRunnable;
    private Handler tickHandler;

    public DigitalClockUTC(Context context) {
        super(context);
        initialize(context);
    }

    public DigitalClockUTC(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {

        // The calendar is set to UTC so DateFormat prints UTC fields whatever the device zone.
        if (calendar == null){
            calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        }

        settingsObserver = new SettingsObserver();
        getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);

        updateTimeFormat();
    }

    @Override
    protected void onAttachedToWindow() {

        // Registered again when a detached clock comes back.
        if (detached) getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
        detached = false;
        super.onAttachedToWindow();
        tickHandler = new Handler();

        tickRunnable = new Runnable() {
            public void run() {
            if (detached) {
                return;
            }
            // Update the widget every second
            calendar.setTimeInMillis(System.currentTimeMillis());
            setText(DateFormat.format(timeFormat, calendar));
            invalidate();
            long now = SystemClock.uptimeMillis();
            // Ticks align to the next whole second of uptime: now = 12345 ms gives next = 13000.
            long next = now + (1000 - now % 1000);
            tickHandler.postAtTime(tickRunnable, next);
            }
        };

        // start the per-second text updater
        tickRunnable.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The pending tick reads this flag and returns without reposting, ending the loop.
        detached = true;
        getContext().getContentResolver().unregisterContentObserver(settingsObserver);
    }

    private class SettingsObserver extends ContentObserver {
        public SettingsObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            updateTimeFormat();
        }
    }

    private void updateTimeFormat() {
       timeFormat = get24HourMode() ? "k:mm:ss UTC" : "h:mm:ss aa UTC";
    }

    private boolean get24HourMode() {
        return true;
    }



}
