/*
 * Acts as the launch screen. It opens the login screen at once, then checks that Google Play
 * services can be used. Only if they can does it check or ask for camera, fine location and
 * external storage access. The splash closes itself only when every one of those permissions is
 * already granted; otherwise it stays open behind the system permission request. An outdated Play
 * services install instead gets the library's update dialog, and no permission check follows.
 */
package com.zalvovik.hipertrack.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class SplashActivity extends AppCompatActivity {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The login screen is started before any check, so it opens whatever Play services or the
        // permission state report.
        Intent intent=new Intent(this,LoginActivity.class);
        startActivity(intent);

        if (checkPlayServices(this)){

            GetPermission();
        }


    }


    /**
     * Maps the availability code to a flag. SUCCESS gives true. An update-required code shows the
     * resolution dialog with request code 9000 and gives false. Every other code gives false
     * without a dialog.
     */
    private boolean checkPlayServices(Context context) {
        boolean isPlayServicesAvailable = false;
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Only an outdated Play Services install gets the resolution dialog
            if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                googleApiAvailability.showErrorDialogFragment(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
            } else {
                isPlayServicesAvailable = false;
            }
        } else {
            isPlayServicesAvailable = true;
        }
        return isPlayServicesAvailable;
    }

    /**
     * If any of the four permissions is missing, all four are requested together under request
     * code 1; otherwise the splash finishes. Example: camera granted but storage denied leads to
     * one request naming all four.
     */
    @SuppressLint("NewApi")
    public void GetPermission() {

        String[] PERMISSIONS = {
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if (!hasPermission(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        } else {
            finish();
        }
    }

    /**
     * Returns false at the first permission not granted, e.g. camera granted and fine location
     * denied stops at the second entry. It returns true below API 23, where runtime grants do not
     * apply, and also when context or the list is null, so those inputs count as granted.
     */
    public static boolean hasPermission(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

}
