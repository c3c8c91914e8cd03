/*
 * Restarts MyLocationService on any broadcast it receives, after logging that the service
 * stopped; from API 26 as a foreground service, as GPSActivity starts it.
 */
package nl.selriro.wrnpro.locatie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import nl.selriro.wrnpro.F;

public class RestarterBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		F.gpsLog(context, RestarterBroadcastReceiver.class.getSimpleName()
				+ " Service Stops!");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(new Intent(context, MyLocationService.class));
		} else {
			context.startService(new Intent(context, MyLocationService.class));
		}
	}
}
