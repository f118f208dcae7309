/*
 * Hosts a full-screen map for an optional airport whose ICAO code comes from the launching intent.
 */
package org.syrivan.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import org.syrivan.aviatool.donate.R;
import org.syrivan.dialogs.DatabaseLoader;
import org.syrivan.fragments.MapFragment;
import org.syrivan.fragments.PermissionsFragment;

public class MapActivity extends AppCompatActivity implements DatabaseLoader.LoadCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_full);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String icao = getIntent().getStringExtra("ICAO");

        // The fragment is replaced on every onCreate, including after a configuration change.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.map_container, createMapFragment(icao), "MapFragment")
                .commit();
    }

    /**
     * Without write access to external storage the container gets the permissions screen instead
     * of the map; either one is added under the tag MapFragment.
     */
    private Fragment createMapFragment(String icao) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return PermissionsFragment.newInstance();
        }
        return MapFragment.newInstance(icao);
    }
    
    @Override
    public void onDatabaseReset(DatabaseLoader loader) {
    }
}
