/*
 * Host for a database reset with no layout of its own. A fresh start creates a DatabaseLoader,
 * makes this activity its listener and shows the confirmation. After recreation it finds the
 * loader by its tag and reattaches itself. When the loader reports the reset, it finishes on the
 * UI thread.
 */
package org.syrivan.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.syrivan.dialogs.DatabaseLoader;

/**
 * Host of the database reset: asks for confirmation, runs the DatabaseLoader and closes when the
 * reset is done.
 */
public class DatabaseActivity extends FragmentActivity implements DatabaseLoader.LoadCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity keeps the retained loader, and is the one it tells when done.
        if (savedInstanceState == null) {
            DatabaseLoader loader = new DatabaseLoader();
            loader.setOnResetListener(this);
            DatabaseLoader.showResetConfirm(this, loader);
        } else {
            DatabaseLoader loader = (DatabaseLoader) getSupportFragmentManager().findFragmentByTag("reset.dialog");
            if (loader != null) loader.setOnResetListener(this);
        }
    }

    /**
     * Called from the loader's Timer thread.
     */
    @Override
    public void onDatabaseReset(DatabaseLoader source) {
        // finish() is posted to the UI thread because the callback arrives on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
