/*
 * Waits for a reliable GPS fix and then moves on, steered by the intent's action. For ACTUEEL it
 * opens the project overview at the current position and closes itself. For PROJ_LOC it opens the
 * map and later passes the map's result back to its own caller. A valid position in the extras
 * skips the wait for PROJ_LOC, and the started flag keeps later fixes from opening a second
 * screen.
 */
package nl.selriro.wrnpro.locatie;

import android.content.Intent;
import android.os.Bundle;

import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.activities.ProjectOverviewActivity;
import nl.selriro.wrnpro.domein.Coordinate;
import nl.selriro.wrnpro.views.GPSActivity;

public class GpsPortal extends GPSActivity {

	private static final int KAART = 998;

	private String action;
	private boolean started = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the base class already sees it while it sets itself up.
		forceGPS = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gps_portal);

		action = bundle.getString("action");
		// Met een geldige meegegeven positie gaat de kaart meteen open
		if ("nl.selriro.wrnpro.PROJ_LOC".equals(action)) {
			Coordinate given = new Coordinate(bundle.getDouble("lat"), bundle.getDouble("lon"));
			if (given.isValid())
				openMap(given);
		}
	}

	// Wordt aangeroepen zolang er een geldige GPS-positie is; alleen een actuele positie telt
	@Override
	public void handleGpsChanged() {
		// Once started is set, later fixes return here, so the next screen opens only once.
		if (started || !MyLocationService.isLocationReliable(ctx))
			return;
		Coordinate current = getGpsLocation();
		if ("nl.selriro.wrnpro.ACTUEEL".equals(action)) {
			started = true;
			Intent i = new Intent(ctx, ProjectOverviewActivity.class);
			i.putExtra("lat", current.getLatitude());
			i.putExtra("lon", current.getLongitude());
			startActivity(i);
			finish();
		} else if ("nl.selriro.wrnpro.PROJ_LOC".equals(action))
			openMap(current);
	}

	private void openMap(Coordinate position) {
		started = true;
		Intent i = new Intent(ctx, Map.class);
		i.putExtras(bundle);
		i.putExtra("lat", position.getLatitude());
		i.putExtra("lon", position.getLongitude());
		startActivityForResult(i, KAART);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == KAART) {
			// The map's result code and data go back unchanged to the screen that opened this
			// portal.
			setResult(resultCode, data);
			finish();
		}
	}
}
