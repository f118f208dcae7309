/*
 * Shows a layout whose button asks for storage, coarse location and fine location together. The
 * results are only logged, except that a denied storage permission shows a long toast warning that
 * the map can't be used.
 */
package org.syrivan.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import org.syrivan.aviatool.donate.R;

public class PermissionsFragment extends Fragment {

    private static final String TAG = "PermissionsFragment";

    public static PermissionsFragment newInstance() {
        return new PermissionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty, container, false);

        view.findViewById(R.id.button_permissions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 31 is not checked in onRequestPermissionsResult; every result is
                // handled the same way.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 31);
            }
        });

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // i pairs each permission with the grant result at the same index in grantResults.
        int i = 0;
        for (String permission : permissions) {
            Log.d(TAG, "onRequestPermissionsResult(" + permission + ", " + grantResults[i] + ")");

            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), "Permission denied :-(\nCan't use Google Map !", Toast.LENGTH_LONG).show();
            }
            i++;
        }
    }
}
