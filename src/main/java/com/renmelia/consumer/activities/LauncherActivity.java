package com.renmelia.consumer.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.MapsInitializer;
import com.renmelia.utils.FileLogger;

/**
 * The default activity to start the application. The activity simply checks the
 * Google Play Services version available on user's device and initializes the
 * Google Maps.
 */
public class LauncherActivity extends Activity {
	/**
	 * Logging tag.
	 */
    private static final String TAG = LauncherActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Runs on every resume, so coming back from the Play Services dialog checks availability
        // again.
        super.onResume();

        // Track the installation and first run for the app.
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");

        // Check Google Play Services (GMS) version.
        checkPlayServices();
    }

    /**
     * Check that the GMS is available.
     */
    private void checkPlayServices() {
        // Check if Google Play Services are available.
        final int resultCode = 
        		GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode == ConnectionResult.SUCCESS) {
            // Maps are initialised before the home screen starts. If initialisation fails, the
            // failure is only logged and startup continues.
            initMaps();
            // All good - start the application
            startHome();
        } else {
        	FileLogger.logWarn(TAG, "isGooglePlayServicesAvailable() = " + resultCode);
            // On Error, show a dialog and finish the activity.
            GooglePlayServicesUtil.getErrorDialog(resultCode, this, 
            		1, 
            		new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
			                FileLogger.logWarn(TAG, 
			                		"User aborted application - Google Play Services not Available, result code = " + resultCode);
							finish();
						}}).show();
        }
    }

    /**
     * Launch the main UI task - the Home.
     */
    private void startHome() {
        FileLogger.logInfo(TAG, "Starting the app...");
        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
        // Finishing removes the launcher from the back stack, so Back from the home screen doesn't
        // land here.
        finish();
    }

    /**
     * Initialize Google Maps.
     */
    private void initMaps() {
        try {
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            FileLogger.logErrorException(TAG, "Failed to initialize Google Maps v2", e);
        }
    }
}
