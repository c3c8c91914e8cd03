/*
 * Base activity that shares one location service among all its open instances and polls stored GPS
 * coordinates for subclasses. onStart starts the service when forceGPS or the track-saving setting
 * asks for it. It also starts a Handler loop that reads settings.getGpsLocation() and calls the
 * subclass's handleGpsChanged on a valid fix. A static counter of instances that have started the
 * service decides when the service is really started and stopped, and onDestroy ends the loop and
 * releases this instance's share.
 */
package nl.selriro.wrnpro.views;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.activities.BasicActivity;
import nl.selriro.wrnpro.domein.Coordinate;
import nl.selriro.wrnpro.locatie.MyLocationService;

public abstract class GPSActivity extends BasicActivity implements GpsActivityInterface {

    // locationIntent is shared between all instances of GPSActivity and derivatives
    protected static Intent locationIntent;
    /**
     * Incremented once per instance by enableLocationListener and decremented by
     * disableLocationListener; the service is started on the step to 1 and stopped on the step to
     * 0.
     */
    protected static int numOfActivations;

    /**
     * Per-instance flag that keeps repeated enable or disable calls from counting this instance
     * more than once.
     */
    private boolean hasStartedLocationService = false;
    protected Coordinate currentLocation = new Coordinate();
    private boolean stopTimer = false;
    private final Handler taskHandler = new Handler();
    private final Coordinate previousLocation = new Coordinate();
    protected boolean forceGPS = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize MyLocationService
        if (locationIntent == null) {
            locationIntent = new Intent(ctx, MyLocationService.class);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (forceGPS || settings.getSaveTrack()) {
            enableLocationListener();
        }

        setLocationSearchTimer();      // dispatch changes to calling activity
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopTimer = true;
        disableLocationListener();
    }

    protected Coordinate getGpsLocation() {
        return settings.getGpsLocation();
    }

    protected void disableLocationListener() {

        F.debugLog(ctx, "STOP1 MyLocationService.numOfActivations", numOfActivations);
        F.debugLog(ctx, "hasStartedLocationService", hasStartedLocationService ? "Y" : "N");

        // decrease numOfActivations
        if (hasStartedLocationService) {
            // For example, with two instances enabled the count is 2: the first disable leaves 1
            // and the service running, and the second reaches 0 and stops it.
            if (--numOfActivations == 0) {
                // only stop service when all instances have requested stop
                stopService(locationIntent);
            }
        }

        hasStartedLocationService = false;

        F.debugLog(ctx, "STOP2 MyLocationService.numOfActivations", numOfActivations);
    }

    protected void enableLocationListener() {

        F.debugLog(ctx, "START1 MyLocationService.numOfActivations", numOfActivations);

        // start service only when there are no activations; each instance counts once
        if (!hasStartedLocationService && ++numOfActivations == 1) {
            // Android 8.0 (API 26) and later require startForegroundService to start a service
            // that goes into the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(locationIntent);
            } else {
                startService(locationIntent);
            }
        }
        hasStartedLocationService = true;

        F.debugLog(ctx, "START2 MyLocationService.numOfActivations", numOfActivations);
    }

    public static void resetNumberOfActivations() {
        // Sets the counter to zero without stopping the service or clearing any instance's flag.
        numOfActivations = 0;
    }

    private void setLocationSearchTimer() {

        // Cleared before each new loop; onDestroy sets it so the next run neither polls nor
        // reposts.
        stopTimer = false;

        // timer to handle location service
        final Runnable locationTimer = new Runnable() {

            @Override
            public void run() {

                if (!stopTimer) {

                    // check if an update has been made by MyLocationService
                    currentLocation = settings.getGpsLocation();

                    if (currentLocation != null) {

                        // if previous location was invalid or location changed
                        if (!previousLocation.isValid() || !previousLocation.equals(currentLocation)) {

                            // only when new location is valid
                            if (currentLocation.isValid()) {

                                // refresh location related information
                                handleGpsChanged();
                            }
                        }
                    }
                }

                // re-schedule timerTask if timer not stopped
                if (!stopTimer) {
                    taskHandler.postDelayed(this, 1000);
                }
            }
        };

        // The first poll runs 500 ms after onStart and later ones every 1000 ms on this activity's
        // Handler, so handleGpsChanged runs on the thread that created the activity.
        taskHandler.postDelayed(locationTimer, 500);
    }

    @Override
    public void handleTrackChanged() {
    }

    @Override
    public abstract void handleGpsChanged();
}
