/*
 * Screen showing the app name and version. The toolbar becomes the action bar, and the version
 * name is formatted into the about_version string. It is read through getInstance(this), so the
 * static application reference is set even if nothing else has set it yet.
 */
package org.syrivan.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.syrivan.AviationTools;
import org.syrivan.aviatool.donate.R;

/**
 * Shows the application name and version.
 */
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ((TextView) findViewById(R.id.about_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.about_version)).setText(
                getString(R.string.about_version, AviationTools.getInstance(this).getVersionName()));
    }
}
