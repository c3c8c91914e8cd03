/*
 * Restarts MyLocationService with startService on any broadcast it receives, after logging that
 * the service stopped.
 */
package nl.selriro.wrnpro.locatie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nl.selriro.wrnpro.F;

public class RestarterBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		F.gpsLog(context, RestarterBroadcastReceiver.class.getSimpleName()
				+ " Service Stops!");
		context.startService(new Intent(context, MyLocationService.class));
	}
}
