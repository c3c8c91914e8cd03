/*
 * Runs as a sticky foreground service that receives fused location fixes and keeps the last good
 * position and a movement track. onCreate requests high-accuracy updates about once a second when
 * location permission is held, and mLocationCallback hands every delivered fix to
 * onLocationChanged. That method accepts a fix only through isBetterLocation, stores it in
 * Settings, and appends it to TrackDB when its accuracy is under 15 m and it lies over 10 m from
 * the last track point. onStartCommand starts a once-a-second 'GPS alive' log loop and the
 * foreground notification. onDestroy stops that loop and removes the location updates.
 */
package nl.selriro.wrnpro.locatie;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.Date;
import java.util.List;

import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.database.TrackDB;
import nl.selriro.wrnpro.domein.Coordinate;
import nl.selriro.wrnpro.instellingen.Settings;

public class MyLocationService extends Service implements LocationListener {
	/**
	 * Checked by the heartbeat runnable before each repost. onDestroy sets it true so the loop
	 * ends, and each showAlive resets it to false.
	 */
	private boolean stopPing = false;

	private static final int UPDATE_INTERVAL = 1000;
	private static final int FASTEST_UPDATE_INTERVAL = 0;
	/**
	 * Equal to the interval, so the fused provider may hold fixes back for at most one interval
	 * before delivering them as a batch.
	 */
	private static final int MAX_WAIT_TIME = UPDATE_INTERVAL;
	private FusedLocationProviderClient mFusedLocationClient;
	private Settings settings;
	/**
	 * Set to this service in onCreate, which the system runs before onStartCommand and before any
	 * location callback.
	 */
	private Context ctx;
	private static final int FOREGROUND_ID = 1;
	private static final String CHANNEL_ID = "default";


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// ctx is already set here because onCreate has run first.
		super.onStartCommand(intent, flags, startId);
		F.debugLog(ctx, "MyLocationService onStartCommand");
		showAlive();

		initChannels(ctx);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
				.setSound(Uri.parse("android.resource://org.obsmapp/2131689477"))
				.setGroup("myGroup")
				.setGroupSummary(false)
				.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
				.setDefaults(0)
				.setPriority(NotificationCompat.PRIORITY_LOW);
		Notification notification = notificationBuilder.build();
		// Promotes the service to the foreground with a low-priority notification on the 'default'
		// channel. START_STICKY asks the system to recreate the service after it has been killed.
		startForeground(FOREGROUND_ID, notification);
		return START_STICKY;
	}

	public void initChannels(Context context) {
		// Notification channels exist only from API 26; on older systems the builder's priority
		// applies instead.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
			channel.setDescription(CHANNEL_ID);

			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			} else {
				F.debugLog(ctx,"initChannels null",true);
			}

		}
	}

	public void handleTrackChanged() {
	}

	/**
	 * Compares the stored GPS time with the current clock. Up to API 16 that clock is wall-clock
	 * milliseconds. From API 17 it is nanoseconds since boot. Either way a fix counts as reliable
	 * for 20 seconds. The time stored in Settings must use the matching clock for the difference to
	 * mean anything.
	 */
	public static boolean isLocationReliable(Context ctx) {
		Settings settings = new Settings(ctx);
		long start;
		long now;

		if (android.os.Build.VERSION.SDK_INT <= 16) {
			start = settings.getGpsTime();
			now = new Date().getTime();
			return (now - start < 1000l * 20);
		} else { // jelly bean mr 1
			start = settings.getGpsTime();
			now = SystemClock.elapsedRealtimeNanos();
			return (now - start < 20l * 1000000000l);
		}
	}

	@Override
	public void onCreate() {
		this.ctx = this;
		F.debugLog(this, "MyLocationService onCreate");
		settings = new Settings(ctx);
		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		// Updates are requested only when fine or coarse permission is already granted; without it
		// the service runs but receives no fixes. onCreate runs on the main thread, so
		// Looper.myLooper() delivers the callbacks there.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mFusedLocationClient.requestLocationUpdates(createLocationRequest(), mLocationCallback, Looper.myLooper());
		}
	}

	private LocationRequest createLocationRequest() {
		LocationRequest mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(UPDATE_INTERVAL);
		// A fastest interval of 0 lets fixes requested by other apps arrive as soon as they are
		// available.
		mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setMaxWaitTime(MAX_WAIT_TIME);
		return mLocationRequest;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.stopPing = true;
		F.gpsLog(ctx, "Service ondestroy");
		disableLocationListener();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Set a local in-service flag, check it once in a while to verify the GPS is still up
	 */
	protected void showAlive() {
		// Every call posts a new self-repeating runnable, so each start command adds another loop;
		// all of them stop once stopPing becomes true.
		this.stopPing = false;
		Runnable statusChecker = new Runnable() {
			@Override
			public void run() {
				if (!stopPing) {
					F.gpsLog(ctx, "GPS alive");
					taskHandler.postDelayed(this, 1 * 1000);
				}
			}
		};
		taskHandler.postDelayed(statusChecker, 1);
	}

	/**
	 * Created when the service is constructed, so it posts to the main thread's looper.
	 */
	protected Handler taskHandler = new Handler();


	LocationCallback mLocationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			List<Location> locationList = locationResult.getLocations();
			// A result may hold several batched fixes; each one goes through onLocationChanged in
			// list order.
			if (locationList.size() > 0) {
				for (Location location : locationList) {
					onLocationChanged(location);
				}
			}
		}
	};

	protected void pauseGPS() {
	}

	protected void resumeGPS() {
	}

	protected void disableLocationListener() {
		F.gpsLog(ctx, "disableLocationListener");
		// Below API 23 permissions are granted at install time, so the updates are removed without
		// a permission check.
		if (android.os.Build.VERSION.SDK_INT < 23
				|| ContextCompat.checkSelfPermission(ctx,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(ctx,
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mFusedLocationClient.removeLocationUpdates(mLocationCallback);
		}
	}

	@Override
	public void onLocationChanged(Location newLocationFix) {
		F.gpsLog(ctx, "onLocationChanged " + newLocationFix.toString());
		Coordinate lastLocation = settings.getGpsLocation();

		// isBetterLocation may already have saved the fix to Settings in its later branches; here
		// it is stored again in every case.
		if (isBetterLocation(new Coordinate(newLocationFix), lastLocation)) {
			settings.setGpsLocation(new Coordinate(newLocationFix));

			Coordinate lastKnownLocation = settings.getGpsLocation();
			F.gpsLog(ctx, "lastKnownLocation: " + lastKnownLocation.toString(ctx, true, true, false));

			// update the track
			if (newLocationFix.getAccuracy() < 15) { // meters
				F.gpsLog(ctx, "accurate enough for tracking: "
						+ newLocationFix.getAccuracy());
				Coordinate p = new Coordinate(newLocationFix);
				// d is the distance from the last track point. A fix enters the track only when d
				// exceeds 10 m: an 8 m-accurate fix 12 m away is inserted, but one 9 m away is
				// not.
				double d = F.afstandInMeters(p, settings.getLastTrackLocation());
				F.gpsLog(ctx, "distance: " + d);
				if (d > 10) { // meters
					TrackDB dT = new TrackDB(ctx).open();
					dT.insert(p);
					dT.close();
					settings.setLastTrackLocation(
							new Coordinate(newLocationFix));
					handleTrackChanged();
					F.gpsLog(ctx, "added to track");
				}
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		F.gpsLog(ctx, "onProviderDisabled " + provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		F.gpsLog(ctx, "onProviderEnabled " + provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		F.gpsLog(ctx, "onStatusChanged " + provider + ": " + status);
	}


	/**
	 * Determines whether one Location reading is better than the current Location fix
	 *
	 * @param location            The new Location that you want to evaluate
	 * @param currentBestLocation The current Location fix, to which you want to compare the new one
	 */
	private boolean isBetterLocation(Coordinate location,
									 Coordinate currentBestLocation) {
		F.gpsLog(ctx, "\n\n**START TEST**");
		F.gpsLog(ctx, "newLocation: " + location.getLatitude() + ", "
				+ location.getLongitude() + ", " + location.getAccuracy());

		// Rejections run in this order: an invalid fix, then accuracy worse than the maximum
		// deviation from Settings. When no fix is stored yet, any fix that passes both checks
		// wins.
		if (!location.isValid()) {
			F.gpsLog(ctx,
					"isBetterLocation: newLocation not valid");
			return false;
		}

		if (location.getAccuracy() > settings.getMaxAfwijking()) {
			F.gpsLog(ctx, "isBetterLocation: newLocation not accurate enough, "
					+ location.getAccuracy() + ">" + settings.getMaxAfwijking());
			return false;
		}

		if (currentBestLocation == null) {
			F.gpsLog(ctx, "isBetterLocation: currentBestLocation is null");
			F.gpsLog(ctx, "==BETTER==\n");
			return true;
		}

		// Age is measured from the stored GPS time to the current clock, not from the new fix's
		// own time, using the same two clocks as isLocationReliable.
		long currentTimestamp;
		long lastFixTimestamp;
		if (android.os.Build.VERSION.SDK_INT <= 16) {
			currentTimestamp = new Date().getTime();
			lastFixTimestamp = settings.getGpsTime();
		} else { // jelly bean mr 1
			currentTimestamp = SystemClock.elapsedRealtimeNanos();
			lastFixTimestamp = settings.getGpsTime();
		}

		// Check whether the new location fix is newer or older
		long timeDelta = currentTimestamp - lastFixTimestamp;
		F.gpsLog(ctx, "currentTimestamp " + new Date().getTime());
		F.gpsLog(ctx, "lastFixTimestamp " + settings.getGpsTime());
		F.gpsLog(ctx, "timeDelta=" + timeDelta);

		// Any positive delta counts as newer. A delta of at least 10 seconds (in milliseconds up to
		// API 16, else in nanoseconds) accepts the fix regardless of accuracy.
		boolean isNewer = timeDelta > 0;
		// (some arbitrary time window, put in prefs?)
		boolean isSignificantlyNewer
				= (timeDelta >= (android.os.Build.VERSION.SDK_INT <= 16 ? 10 * 1000l : 10 * 1000000000l)); // 10 seconds

		if (isSignificantlyNewer) {
			F.gpsLog(ctx, "isSignificantlyNewer: " + timeDelta);
			F.gpsLog(ctx, "==BETTER==\n");
			// Each accepting branch after the null check also writes the location into Settings
			// before returning true.
			settings.setGpsLocation(location);
			return true;
		}

		// If the new location is more accurate than the last
		int accuracy = (int) location.getAccuracy();
		F.gpsLog(ctx, "accuracy=" + accuracy);

		// Accuracies are truncated to whole meters. A value of 0 counts as unknown and becomes
		// 99999, so it loses to any real value. For example, new 8 against stored 12 gives a delta
		// of -4, so the fix is more accurate and wins. New 12 against 12 wins only if it is newer.
		if (accuracy == 0) {
			accuracy = 99999;
		}
		int currentAccuracy = (int) currentBestLocation.getAccuracy();
		F.gpsLog(ctx, "currentAccuracy=" + currentAccuracy);
		if (currentAccuracy == 0) {
			currentAccuracy = 99999;
		}

		int accuracyDelta = accuracy - currentAccuracy;
		boolean isLessAccurat = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;

		if (isMoreAccurate) {
			F.gpsLog(ctx, "isMoreAccurate");
			F.gpsLog(ctx, "==BETTER==\n");
			settings.setGpsLocation(location);
			return true;
		}

		if (isNewer && !isLessAccurat) {
			F.gpsLog(ctx, "isNewer && !isLessAccurat");
			F.gpsLog(ctx, "==BETTER==\n");
			settings.setGpsLocation(location);
			return true;
		}

		F.gpsLog(ctx, "end of isBetterLocation");
		F.gpsLog(ctx, "==WORSE==\n");
		return false;
	}

	/* receive the image broadcasts */

	public class ImageChangeBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Logs the 'Notification Code' extra, or -1 when it is absent. As an inner class it
			// logs through the service's ctx.
			int code = intent.getIntExtra("Notification Code", -1);
			F.debugLog(ctx, "received:", code);
		}
	}
}
