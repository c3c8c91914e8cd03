/*
 * Start screen activity for the app. On creation it sizes the two-column button grid from the
 * screen width and the dpi ratio, warns by toast about a missing login, missing basic data or no
 * downloaded projects, and starts two background threads: one converts tracks to KML, the other
 * backs up project data. On each resume it stops the location service when track saving is off,
 * shows the splash screen on the first resume only, rebuilds the title, and scans every project's
 * visits, samples and observations for UUID-form ids to choose the projects button icon. Location
 * tracking starts only after a chain of calls: the splash result leads to checkPermissions, then
 * an explanation dialog, then the system permission request, and finally startLocationService once
 * every permission is granted. firstStart survives instance-state save and restore, so recreating
 * the activity does not show the splash again.
 */
package nl.selriro.wrnpro;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import me.drakeet.support.toast.ToastCompat;

import nl.selriro.wrnpro.activities.DownloadActivity;
import nl.selriro.wrnpro.activities.ProjectOverviewActivity;
import nl.selriro.wrnpro.data.JSONutils;
import nl.selriro.wrnpro.database.ActivityDB;
import nl.selriro.wrnpro.database.ProjectsDB;
import nl.selriro.wrnpro.database.TrackDB;
import nl.selriro.wrnpro.domein.Project;
import nl.selriro.wrnpro.instellingen.Hoofdmenu;
import nl.selriro.wrnpro.instellingen.Settings;
import nl.selriro.wrnpro.locatie.MyLocationService;
import nl.selriro.wrnpro.views.GPSActivity;

import org.json.JSONArray;
import org.json.JSONObject;

 //----------------------------------------------------------------------
public class Start extends GPSActivity implements DialogReturner {
	/**
	 * Set to true only when the user confirms closing in onBackPressed, just before finish; it is
	 * static, so its value outlives this instance.
	 */
	public static boolean stopOk = false;
	/**
	 * Request codes keep apart activity results, dialog keys and the permission request, so
	 * callbacks can tell which flow returned.
	 */
	private static final int SETTINGS = 94;
	private static final int PROJECT_DATA = 96;
	private static final int ASK_PERMISSIONS = 97;
	private static final int SHOW_PERMISSION = 98;
	private static final int SHOW_ABOUT = 99;

	/**
	 * Filled by checkPermissions and read by askPermissions; the dialog flow makes sure it is
	 * built before the request is sent.
	 */
	private ArrayList<String> neededPermissions;

	private boolean firstStart = true;
	private String originalTitle = "";

  /**
   * Stays null until startLocationService runs; onResume and onDestroy stop the service only
   * through this intent, so a service that was never started here is never stopped here.
   */
  private Intent locationIntent = null;
	public static FirebaseCrashlytics crashlytics;

	/**
	 * Runs on its own thread started in onCreate, so the backup does not block the UI.
	 */
	private final Runnable backupProjectdataThread = () ->
			F.backupProjectdata(Start.this.ctx);

	/**
	 * Opens, converts and closes the track database entirely on the worker thread.
	 */
	Runnable makeKmlRunnable = () -> {
		TrackDB tdb = new TrackDB(ctx).open();
		tdb.convert2KML();
		tdb.close();
	};

//---------------------------------------------------------------------
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.start);

		crashlytics = FirebaseCrashlytics.getInstance();

		// de buttons instellen zodat ze een proportionele verhouding hebben
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int transX = 60;
		// Two buttons share the width minus a 60 px margin; for example a 1080 px screen gives
		// (1080-60)/2 = 510 px per button.
		int buttonWidth = (screenWidth-transX) / 2;
		// ydpi/xdpi makes up for pixels that are not square, so buttons look about square; at
		// 400/400 dpi the height stays 510.
		float hRatio = metrics.ydpi / metrics.xdpi;
		int buttonHeight = (int)(buttonWidth * hRatio);
		TableLayout tableLayout = findViewById(R.id.tlMain);
		// Only the first two cells of each row are sized, and only when they are LinearLayouts;
		// cell child 1 must be the TextView label.
		for (int r=0;r < tableLayout.getChildCount(); r++)
		{
			TableRow buttonRow = (TableRow)tableLayout.getChildAt(r);
			for (int c=0; c<2; c++) {
				if (buttonRow.getChildAt(c) instanceof LinearLayout) {
					LinearLayout ll = (LinearLayout) buttonRow.getChildAt(c);
					TextView text = (TextView) ll.getChildAt(1);
					// measure(0, 0) means unspecified width and height, giving the label's natural
					// height, which is added below the button area.
					text.measure(0, 0);  // maak meting
					int textHeight = text.getMeasuredHeight();

					TableRow.LayoutParams params = (TableRow.LayoutParams)ll.getLayoutParams();
					params.height = buttonHeight + textHeight;
					params.width = buttonWidth;
					ll.setLayoutParams(params);
				}
			}
		}

		// de test knop
		F.setButtonEnabled(ctx, R.id.btTest, true);
		findViewById(R.id.btTest).setVisibility(F.isTestAndroid(ctx)? View.VISIBLE: View.GONE);

		settings = new Settings(this);

    // controleer of er een login bekend is
    boolean inlogOk =
        ((!settings.getUserName().equals(getString(R.string.UNKNOWN))) &&
         (settings.getPassword().length() != 0)) &&
        (!settings.getCompanyName().equals(getString(R.string.UNKNOWN)));
    // A login counts as known only when user name and company differ from the UNKNOWN text and the
    // password is not empty.
    if (!inlogOk)
      ToastCompat.makeText(ctx, R.string.WARNING_NO_LOGIN,Toast.LENGTH_SHORT).show();

		// stel thema in
		settings.setTheme(settings.getTheme());

		// reset de alarm tijd
		settings.resetGpsTime();

		// measurements
		ActivityDB adb = new ActivityDB(ctx).open();
		// The basic-data and project warnings appear only once a login is known, so without a
		// login only the login warning is shown.
		if ((adb.count() == 0) && inlogOk)
			ToastCompat.makeText(ctx, R.string.WARNING_NO_BASIC_DATA,Toast.LENGTH_SHORT).show();
		adb.close();

		//projects
		ProjectsDB pdb = new ProjectsDB(ctx).open();
		if ((pdb.countDownloaded() == 0) && inlogOk)
			ToastCompat.makeText(ctx, R.string.WARNING_NO_PROJECTS,Toast.LENGTH_SHORT).show();
		pdb.close();

		// Captured once here so onResume can rebuild the title without stacking suffixes on every
		// resume.
		originalTitle = getTitle().toString();

    // draai een kml thread
		Thread kmlThread = new Thread(makeKmlRunnable);
    // Both threads run alongside the UI and are never joined; onCreate returns at once.
    kmlThread.start();

		// draai een backup thread
		Thread projectDataThread = new Thread(backupProjectdataThread);
		projectDataThread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
    // With track saving off, the activation count is reset and any service started by this
    // instance is stopped.
    if (!settings.getSaveTrack()) {
    	GPSActivity.resetNumberOfActivations();
			F.debugLog(ctx, "locationIntent", locationIntent == null? "null": "not null");
			if (locationIntent != null) stopService(locationIntent);
			F.debugLog(ctx, "StartActivity MyLocationService.numOfActivations", GPSActivity.numOfActivations);
		}

		// The splash is started for a result; its return with SHOW_ABOUT starts the permission
		// check in onActivityResult.
		if (firstStart) {
			firstStart = false;
			Intent i = new Intent(ctx, SplashScreen.class);
			startActivityForResult(i, SHOW_ABOUT);
		}

		// Built from originalTitle each time; when not on production, the test-version text is
		// appended after the company name.
		setTitle(originalTitle + " " + F.Hoofdletter(settings.getCompanyName()));
		if (!settings.getUseProd(ctx)) {
			setTitle(getTitle() + " " + getString(R.string.TESTVERSION));
		}

		// controleer of er concept projectdata bestaat
		boolean conceptExists = false;
		ImageButton btProjects = findViewById(R.id.btProjects);
		ProjectsDB pdb = new ProjectsDB(ctx).open();
		ArrayList<Project> projects = pdb.getProjectsArray(false, null);
		pdb.close();
		// The nested loops end early by throwing an Exception as soon as a UUID id is found; the
		// catch sets conceptExists, and any other exception thrown inside, such as a JSON read
		// error, also lands there and marks concept data.
		try {
			// zoek door alle projectdata. als er iets van een uuid bestaat dan is er concept data
			for (Project p : projects) {
				JSONObject project = JSONutils.getProjectJSON(ctx, p.getProjectId());
				JSONArray visits = JSONutils.getVisits(ctx, project, false);
				// A null visit, sample or observation list is skipped, and the search moves on to
				// the next entry one level up.
				if (visits == null) continue;
				for (int i=0; i<visits.length(); i++){
					JSONObject visit = visits.getJSONObject(i);
					String visitId = JSONutils.getJSONString(visit, Constants.JSON_VISIT_ID);
					if (F.isUUID(visitId)) {
						throw new Exception("found");
					}
					JSONArray samples = JSONutils.getSamples(ctx, project, visitId, false);
					if (samples == null) continue;
					for (int j=0; j<samples.length(); j++) {
						JSONObject sample = samples.getJSONObject(j);
						String sampleId = JSONutils.getJSONString(sample, Constants.JSON_SAMPLE_ID);
						if (F.isUUID(sampleId)) {
							throw new Exception("found");
						}
						JSONArray observations = JSONutils.getObservations(ctx, project, visitId, sampleId, false);
						if (observations == null) continue;
						for (int k=0; k<observations.length(); k++) {
							JSONObject observation = observations.getJSONObject(k);
							String observationId = JSONutils.getJSONString(observation, Constants.JSON_OBSERVATION_ID);
							if (F.isUUID(observationId)) {
								throw new Exception("found");
							}
						}
					}
				}
			}
		} catch (Exception e) {
			conceptExists = true;
		}
		// Edit icon when concept data was found, otherwise the empty image.
		btProjects.setImageResource(conceptExists? R.drawable.edit: R.drawable.leeg);

		// The crash report key combines the company name with PROD or TEST, and the user id is the
		// login name.
		crashlytics.setCustomKey("Company", settings.getCompanyName() + (settings.getUseProd(ctx)? " (PROD)": " (TEST)"));
		crashlytics.setUserId(settings.getUserName());
	}

//---------------------------------------------------------------------
	public void onClick(View v) {
		// Each id is checked on its own; only the Settings and Download screens are started for a
		// result.
		if (v.getId() == R.id.btProjects) {
			Intent i = new Intent(ctx, ProjectOverviewActivity.class);
			startActivity(i);
		}

		if (v.getId() == R.id.btSettings) {
			Intent i = new Intent(ctx, Hoofdmenu.class);
			startActivityForResult(i, SETTINGS);
		}

		if (v.getId() == R.id.btDownload) {
			Intent i = new Intent(ctx, DownloadActivity.class);
			startActivityForResult(i, PROJECT_DATA);
		}

		if (v.getId() == R.id.btLogo) {
			Intent i = new Intent(ctx, SplashScreen.class);
			// The ABOUTINFO action opens the splash as an info screen; it is not started for a
			// result, so closing it does not start the permission check again.
			i.setAction("nl.selriro.wrnpro.ABOUTINFO");
			startActivity(i);
		}

		if (v.getId() == R.id.btTest) {
			F.doBackupDatabases(ctx);
			ToastCompat.makeText(ctx, "OK", Toast.LENGTH_SHORT).show();
		}
	}

  //-------------------------------------------------------------
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
			case SETTINGS: {
				// After an account change the splash is shown again for a result, which runs the
				// permission check once more.
				if (settings.isAccountChanged()) {
					Intent i = new Intent(ctx, SplashScreen.class);
					startActivityForResult(i, SHOW_ABOUT);
				}
				break;
			}
      // Last case of the switch, so the missing break has no effect.
      case SHOW_ABOUT: {
      	// bepaal rechten
				checkPermissions();
			}
    }
	}

	//-------------------------------------------------------------
	private void startLocationService() {
		locationIntent = new Intent(ctx, MyLocationService.class);
		startService(locationIntent);
		// Sets the activation counter inherited from GPSActivity back to 0 right after the service
		// is started.
		numOfActivations = 0;
	}

	private void checkPermissions() {
		neededPermissions = new ArrayList<>();
		// Runtime permissions are checked only from Android M; below that the list stays empty and
		// the service starts at once. Background location is added only from Q.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				neededPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				neededPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			}
			if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				neededPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				neededPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					neededPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
				}
			}
		}
		if (neededPermissions.isEmpty()) {
			// nu kan de locatiedienst starten
			startLocationService();
		} else {
			// The explanation dialog comes first; confirming it calls onConfirmDialog with
			// SHOW_PERMISSION, which sends the real request.
			int explainId = F.getPermissionExplainResource();
			F.okConfirmDialog(this, SHOW_PERMISSION, R.string.PERMISSION, explainId);
		}
	}

	//-------------------------------------------------------------
	@Override
	public void onDestroy() {
		super.onDestroy();
		F.debugLog(ctx, "projectOverview onDestroy", false);
		if (locationIntent != null) stopService(locationIntent);
	}

	// implementation of DialogReturner Interface
	@Override
	public void onConfirmDialog(int requestKey, int resultCode) {
		// resultCode is ignored, so any confirmation of the explanation leads to the permission
		// request.
		if (requestKey == SHOW_PERMISSION) {
			// stap 2: om permissions vragen
			askPermissions();
		}
	}

	//-------------------------------------------------------------
	private void askPermissions() {
		String[] permissions = new String[neededPermissions.size()];
		ActivityCompat.requestPermissions(this, neededPermissions.toArray(permissions), ASK_PERMISSIONS);
	}

	//-------------------------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		if (requestCode == ASK_PERMISSIONS) {
			// An empty result array means the request was cancelled, so okToGo starts false; one
			// denial is enough, e.g. fine granted but coarse denied shows the reminder and the
			// service stays off.
			boolean okToGo = grantResults.length > 0;
			for (int i=0; i<permissions.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					okToGo = false;
					break;
				}
			}
			if (okToGo) {
				startLocationService();
			} else {
				// zet een message
				String reminderText = getString(F.getPermissionExplainResource());
				// Repeats the explanation with the denied text added below; nothing is requested
				// again here.
				F.notifyDialog(ctx, getString(R.string.PERMISSION), reminderText + "\n\n" + getString(R.string.PERMISSION_DENIED));
			}
		}
	}

	//-------------------------------------------------------------
	@Override
	public void onSaveInstanceState(Bundle savedState)  {
		super.onSaveInstanceState(savedState);
		// Saved so a recreated activity does not show the splash a second time.
		savedState.putBoolean("firstStart", firstStart);
	}

	//-------------------------------------------------------------
	@Override
	public void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		// Restore state members from bundle
		firstStart = savedState.getBoolean("firstStart");
	}

	//----------------------------------------------------------------
	@Override
	public void onBackPressed() {
		(new AlertDialog.Builder(this))
				.setIcon(R.drawable.alert)
				.setTitle(R.string.CLOSE_WINDOW)
				.setMessage(R.string.CLOSE_SURE)
				.setPositiveButton(R.string.YES, (dialog, which) -> {
					// Marks a deliberate close before ending the activity.
					Start.stopOk = true;
					finish();
				})
				.setNegativeButton(R.string.NO, null)
				.show();
	}

	/**
	 * GPS and track changes need no handling on this screen; both callbacks do nothing.
	 */
	@Override
	public void handleGpsChanged() {

	}

	@Override
	public void handleTrackChanged() {

	}
}
