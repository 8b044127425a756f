/*
 * Entry screen that checks fine location, external-storage write and coarse location permissions,
 * and moves on to ActLogin once all three are granted. If they are already granted at start, it
 * forwards at once. Otherwise it requests them, and onRequestPermissionsResult decides whether to
 * ask again, stay on this screen or forward. goToLogin finishes this activity, so Back doesn't
 * return to it.
 */
package com.nordanix.utaxi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

public class ActStart extends Activity {
    /**
     * Request code that onRequestPermissionsResult matches to recognise this screen's own request.
     */
    private static final int PERMISSIONS_CODE = 6021995;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_start);
        if (checkPermission()) {
            goToLogin();
        } else {
            requestPermissions();
        }


    }


    private void requestPermissions() {
        // Below M, permissions are granted at install time, so no runtime request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkPermission()) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                        PERMISSIONS_CODE
                );
            }
        }
    }

    /**
     * Returns true only when all three permissions are granted, and stops at the first one that is
     * missing.
     */
    private boolean checkPermission() {
        int fineLoc = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (fineLoc != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        int writeExt = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExt != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        int coarsLoc = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (coarsLoc != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The result order follows the array in requestPermissions: index 0 is fine location, 1 is
        // storage write and 2 is coarse location.
        switch (requestCode) {
            case PERMISSIONS_CODE: {
                // All three results are checked; an empty result, for example after a cancelled
                // dialog, keeps this screen.
                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Morate prihvatiti dozvole!", Toast.LENGTH_SHORT).show();
                    // Asked again only while the system still shows the dialog; once the user
                    // chose not to be asked again, the results would come back denied each time.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
                        requestPermissions();

                } else if (grantResults.length > 0
                        && (grantResults[1] != PackageManager.PERMISSION_GRANTED
                        || grantResults[2] != PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, "Morate prihvatiti dozvole!", Toast.LENGTH_SHORT).show();
                    // Asks again if the system would still show the dialog for either storage or
                    // coarse location.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1])
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[2]))
                        requestPermissions();
                } else if (grantResults.length > 0) {
                    // Reached only with a non-empty result in which all three permissions are
                    // granted.
                    goToLogin();
                }
                break;
            }
        }
    }

    /**
     * finish() drops this screen from the back stack, so Back from the login screen doesn't show
     * it again.
     */
    private void goToLogin() {
        Intent intent = new Intent(this, ActLogin.class);
        startActivity(intent);
        finish();
    }
}
