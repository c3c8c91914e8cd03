/*
 * Runs a form for adding, editing or confirming one observation that belongs to a project's visit
 * and sample, all held as JSON inside the project JSON. onCreate reads the modus and ids from the
 * launch bundle and loads the project, visit, sample and observation JSON. initScreen then fills
 * the spinners from the lookup databases, taking defaults from the stored observation, the
 * remembered values or the species-group defaults. checkAllowSave runs again after almost every
 * input, GPS tick and returned result, and either enables the save button or shows the blocking
 * reason on it. saveObservation rebuilds observationJSON through setObservationJSON, validates it,
 * writes it into the project JSON and, when adding, resets the form for the next entry.
 */
package nl.selriro.wrnpro.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.drakeet.support.toast.ToastCompat;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.DialogReturner;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.data.JSONutils;
import nl.selriro.wrnpro.database.ActivityDB;
import nl.selriro.wrnpro.database.CacheDB;
import nl.selriro.wrnpro.database.LifestageDB;
import nl.selriro.wrnpro.database.LocationDB;
import nl.selriro.wrnpro.database.ProjectsDB;
import nl.selriro.wrnpro.database.ProtocolDB;
import nl.selriro.wrnpro.database.ScaleDB;
import nl.selriro.wrnpro.database.ScalecodeDB;
import nl.selriro.wrnpro.database.SpeciesDB;
import nl.selriro.wrnpro.database.SpecieslistDefaultsDB;
import nl.selriro.wrnpro.database.SubjectDB;
import nl.selriro.wrnpro.database.VariableDB;
import nl.selriro.wrnpro.domein.Coordinate;
import nl.selriro.wrnpro.instellingen.Settings;
import nl.selriro.wrnpro.locatie.MyLocationService;
import nl.selriro.wrnpro.views.GPSActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on fields and helpers it does not declare (ctx, act, bundle, settings, currentLocation,
 * forceGPS, getGpsLocation), so these come from GPSActivity. Implements DialogReturner so that
 * answers to F.confirmDialog come back through onConfirmDialog.
 */
public class ObservationInsertUpdateActivity extends GPSActivity implements DialogReturner {

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog for the date and time pickers.
	 */
	private static final int DIALOG_DATUM = 1;
	private static final int DIALOG_TIJD = 2;
	/**
	 * Static, so every instance of this activity shares it. It turns true on any edit, and
	 * onBackPressed then asks before leaving. MyTimerTask and saveObservation set it back to false
	 * after their own programmatic edits.
	 */
	public static boolean observationChanged;
	/**
	 * Holds the modus from the bundle. The code treats 1 as adding, 2 as updating a stored
	 * observation, and 9 as a new observation at coordinates passed in the bundle. onCreate
	 * overwrites the starting value.
	 */
	private int currentInsertUpdateModus= 1;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. GPS_WEER_AANZETTEN is
	 * also the caller id of the "turn GPS back on" confirm dialog.
	 */
	private static final int SOORTKIEZEN = 92;
	private static final int SWITCH_VISIT = 95;
	private static final int SELECT_LOCATION_ON_MAP = 96;
	private static final int SELECT_LOCATION_FROM_LIST = 97;
	private static final int INCIDENTAL_SIGHTING = 98;
	private static final int GPS_WEER_AANZETTEN = 93;
	/**
	 * Operation codes for changeAantal. The plus and minus buttons use ADD1 and SUBSTRACT1 on
	 * click, and MULTIPLY and DIVIDE on long press.
	 */
	private static final int ADD1 = 0;
	private static final int SUBSTRACT1 = 1;
	private static final int ADDn = 2;
	private static final int SUBSTRACTn = 3;
	private static final int MULTIPLY = 4;
	private static final int DIVIDE = 5;
	private EditText etAbundance;
	private ImageButton ibGps;
	/**
	 * Cursors that back the spinner adapters. They stay open while the adapters read them and are
	 * closed in onDestroy. A spinner position is the same as the row index in its cursor, which is
	 * how the selected ids are read back.
	 */
	private Cursor activityCursor;
	private Cursor lifestageCursor;
	private Cursor scaleCursor;
	private Cursor scaleCodeCursor;
	private Cursor subjectCursor;
	private Spinner spActivity;
	private Spinner spScale;
	private Spinner spSex;
	private Spinner spScaleCode;
	private Spinner spLifestage;
	private Spinner spSubject;
	private String projectId;
	private String visitId;
	private String sampleId;
	private String observationId;
	/**
	 * A non-empty value means a named location stored by id. Empty means plain coordinates. It
	 * starts empty so that refreshLocation's length check works before any location is chosen.
	 */
	private String locationId= "";
	private String date;
	private String time;
	private int speciesId;
	/**
	 * Species list id tied to the visit's protocol. It limits the species and the spinner
	 * contents. When it is 0, a species change can trigger a spinner reload in onActivityResult.
	 */
	private int allowedSpecieslistIdByProtocol;
	private int protocolId;//initial: protocol_id of visit
	/**
	 * Set by initScreen when only one species is allowed. The species button is then disabled, and
	 * saveObservation keeps the species across entries.
	 */
	private boolean exactlyOneSpecies= false;
	private JSONObject projectJSON;
	private JSONObject sampleJSON;
	private JSONObject visitJSON;
	private JSONObject observationJSON;
	private Button btDate;
	private Button btSave;
	private Button btTime;
	private Button btChangeLocation_update;
	private Button btSpecies;
	private boolean isMarker= false;//if marker, isMarker is true: you could select in the menu to switch to species observations
	private boolean isIncidentalObservation;
	private TextView tvLocation;
	private TextView tvAccuracy;
	private EditText etInfo;
	/**
	 * Map zoom passed to the map activity. It is updated from the zoom that the map returns.
	 */
	private float zoom= 17;
	protected Handler taskHandler= new Handler();
	private Runnable timerTask;
	/**
	 * Set after a location is picked on the map or from the list. The next successful save then
	 * asks whether to return to GPS.
	 */
	private boolean gpsNetUitgezet= false;
	protected boolean stopTrackRecording= true;
	/**
	 * Remember the previously selected scale, whether it had codes, and its last value. The scale
	 * listener uses them to carry a value over when the user switches scale. "initial" means
	 * nothing has been recorded yet.
	 */
	private boolean oldScaleHasCodes= false;
	private int oldScaleId= -1;
	private String oldScalecodeValue= "initial";
	/**
	 * When true, the location no longer follows GPS: handleGpsChanged ignores fixes, and
	 * checkAllowSave skips the GPS accuracy checks.
	 */
	private boolean hasFixedLocation= false;
	/**
	 * True when no search animation is running. refreshLocation starts one only in that state, so
	 * two animation loops never run at once.
	 */
	protected boolean stopLocationSearchAnimation= true;
	protected int iLocationSearchIndex= 0;
	protected int locationSearchMapIconId= 0;
	/**
	 * Set when the abundance field is tapped, so that MyTimerTask reopens the keyboard after
	 * hiding it.
	 */
	private boolean keyboardForNumberOn= false;
	/**
	 * Menu captured in onCreateOptionsMenu. It stays null until the menu exists, so
	 * setSpeciesMarkerSwitch checks for null first.
	 */
	private Menu menu= null;
	/**
	 * Field values of the last saved observation: species, info, spinner ids and "var_<id>"
	 * entries. The setters use them as defaults when the remember-species setting is on.
	 */
	JSONObject savedValuesJSON;

	/**
	 * Checks the bundle, loads the JSON objects and wires the widgets. It then runs initScreen
	 * after protocolId and allowedSpecieslistIdByProtocol are known, because the spinner queries
	 * depend on them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.observation_insert_update);

		// A missing bundle or missing "modus" gives 0, which is reported in a toast and closes the
		// activity.
		currentInsertUpdateModus= (bundle == null)? 0 : bundle.getInt("modus");
		if(currentInsertUpdateModus == 0){
			ToastCompat.makeText(ctx, getString(R.string.ERROR) + ": Geen modus", Toast.LENGTH_SHORT).show();
			finish();
		}

		// Only adding forces GPS. The other modi start from a stored or passed location.
		forceGPS= (currentInsertUpdateModus == 1);

		//load saved values
		if(settings.rememberSpeciesOn()) {
			// Remembered values from the last save, used by initScreen and the spinner setters as
			// defaults.
			savedValuesJSON = settings.getSavedValues();
		}else{
			savedValuesJSON= new JSONObject();
		}

		settings= new Settings(this);
		// Adds a test-version marker to the title when the settings do not point at production.
		if (!settings.getUseProd(ctx)) {
			String title= String.valueOf(getTitle());
			setTitle(title+" "+getString(R.string.TESTVERSION));
		}

		projectId= (bundle == null)? null : bundle.getString("project_id");
		if(projectId == null){
			ToastCompat.makeText(ctx, getString(R.string.ERROR) + ": Geen project", Toast.LENGTH_SHORT).show();
			finish();
		}
		// Parses the project JSON once. The visit, sample and observation objects below are all
		// looked up inside it.
		projectJSON= JSONutils.getProjectJSON(ctx, projectId);
		F.tLog(ctx, "onCreate: "+projectJSON.toString());

		visitId= (bundle == null)? null : bundle.getString("visit_id");
		if(visitId == null){
			ToastCompat.makeText(ctx, getString(R.string.ERROR) + ": Geen bezoek", Toast.LENGTH_SHORT).show();
			finish();
		}
		visitJSON= JSONutils.getVisit(ctx, projectJSON, visitId);

		sampleId= (bundle == null)? null : bundle.getString("sample_id");
		// A missing sample id is an error only when the visit's protocol uses samples. Otherwise
		// the visit's first sample is taken in the try block below.
		if(sampleId == null){
			ProtocolDB dbProto= new ProtocolDB(ctx).open();
			boolean usesSamples= dbProto.getUsesSample(JSONutils.getJSONInt(visitJSON, Constants.JSON_VISIT_PROTOCOL_ID));
			dbProto.close();
			if(usesSamples){
				ToastCompat.makeText(ctx, getString(R.string.ERROR) + ": Geen monster", Toast.LENGTH_SHORT).show();
				finish();
			}
		}

		observationId= (bundle == null)? null : bundle.getString("observation_id");
		// Updating needs the id of the stored observation. Adding does not.
		if((currentInsertUpdateModus == 2) && (observationId == null)){
			ToastCompat.makeText(ctx, getString(R.string.ERROR) + ": Geen waarneming", Toast.LENGTH_SHORT).show();
			finish();
		}
		// Set when the menu starts this activity again on the generic visit for an incidental
		// sighting. It widens the species choice and changes the save button text.
		isIncidentalObservation= bundle != null && bundle.getBoolean("losse_waarneming", false);

		observationChanged= false;
		try {
			// Without a sample id the first entry of the visit's samples array is used. An empty
			// array throws JSONException, which shows a toast and closes the activity.
			if (sampleId == null) {
				JSONArray samples= visitJSON.getJSONArray(Constants.JSON_VISIT_SAMPLES);
				sampleJSON= samples.getJSONObject(0);
				sampleId= JSONutils.getJSONString(sampleJSON, Constants.JSON_SAMPLE_ID);
			}else {
				sampleJSON= JSONutils.getSample(ctx, projectJSON, visitId, sampleId);
			}
			// For updates this is the stored observation. initScreen reads the form values from
			// it, and setObservationJSON reads the previous coordinates from it.
			observationJSON= JSONutils.getObservation(ctx, projectJSON, visitId, sampleId, observationId);
		}catch(JSONException e){
			ToastCompat.makeText(ctx, getString(R.string.ERROR)+": "+e.toString(), Toast.LENGTH_SHORT).show();
			finish();
		}

		speciesId= 0;
		allowedSpecieslistIdByProtocol= 0;
		etAbundance= findViewById(R.id.etAbundance);
		spActivity= findViewById(R.id.spActivity);
		etInfo= findViewById(R.id.etInfo);
		spLifestage= findViewById(R.id.spLifestage);
		spScale= findViewById(R.id.spScale);
		spSubject= findViewById(R.id.spSubject);
		spScaleCode= findViewById(R.id.spScalecode);
		spSex= findViewById(R.id.spSex);
		tvLocation= findViewById(R.id.tvLocation);
		tvAccuracy= findViewById(R.id.tvAccuracy);
		etAbundance.selectAll();

		btSpecies= findViewById(R.id.btSpecies);
		btSave= findViewById(R.id.btSave);
		btDate= findViewById(R.id.btDate);
		btTime= findViewById(R.id.btTime);
		btChangeLocation_update= findViewById(R.id.btChangeLocation_update);
		// Save starts disabled. checkAllowSave decides once the form is filled.
		F.setButtonEnabled(ctx, R.id.btSpecies, true);
		F.setButtonEnabled(ctx, R.id.btSave, false);
		F.setButtonEnabled(ctx, R.id.btDate, true);
		F.setButtonEnabled(ctx, R.id.btTime, true);
		F.setButtonEnabled(ctx, R.id.btChangeLocation_update, true);

		ibGps=findViewById(R.id.ibGps);

		//plus en min op longclick
		ImageButton imageButton= findViewById(R.id.plus);
		// Long press multiplies or divides the count by 10 through the shared longClick listener.
		imageButton.setOnLongClickListener(longClick);
		imageButton= findViewById(R.id.minus);
		imageButton.setOnLongClickListener(longClick);

		// Swaps the list and marker icons for their light versions on the dark theme.
		if (settings.darkThemeSelected()) {
			imageButton= findViewById(R.id.ibLocationList);
			imageButton.setImageResource(R.drawable.ic_list_light);

			imageButton= findViewById(R.id.ibLocation);
			imageButton.setImageResource(R.drawable.marker_light);
		}

		final ScrollView sv= findViewById(R.id.scroller);
		// Lets the ScrollView take focus before its children, so touching empty space pulls focus
		// out of the edit fields. Returning false leaves the touch to the ScrollView so it still
		// scrolls.
		sv.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);
		sv.setFocusable(true);
		sv.setFocusableInTouchMode(true);
		sv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocusFromTouch();
				return false;
			}
		});

		//modus toevoegen
		if(currentInsertUpdateModus == 1){
			// Adding stamps the date and time at save and follows GPS, so the date row and the
			// update location row are hidden. Incidental sightings also get their own title, green
			// action bar and save text.
			if(isIncidentalObservation){
				setTitle(R.string.ADD_INCIDENTAL_SIGHTING);
				ActionBar ab= getActionBar();
				if(ab != null){
					ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.groen)));
				}
				btSave.setText(R.string.ADD_THIS_INCIDENTAL_SIGHTING);
			}else {
				setTitle(R.string.ADD_OBSERVATION);
			}
			findViewById(R.id.btChangeLocation_update).setVisibility(View.GONE);
			findViewById(R.id.tableRowDate).setVisibility(View.GONE);
			findViewById(R.id.tableRowLocation_update).setVisibility(View.GONE);
		}else{
			if (currentInsertUpdateModus == 2) {
				// Updating hides the insert location block and uses the change-location button
				// instead.
				findViewById(R.id.rlLocationInsert).setVisibility(View.GONE);
			}
			// Observation type 2 is a marker. setObservationJSON writes 2 for markers and 1
			// otherwise.
			isMarker= JSONutils.getJSONInt(observationJSON, Constants.JSON_OBSERVATION_TYPE) == 2;
			// Modus 9 writes the bundle's lat and lon into observationJSON. Because
			// hasFixedLocation is later true for every modus but 1, setObservationJSON saves
			// exactly these coordinates.
			if(currentInsertUpdateModus == 9) {
				setTitle(R.string.OBSERVATION);
				currentLocation = (bundle == null) ? new Coordinate() : new Coordinate(bundle.getDouble("lat"), bundle.getDouble("lon"));
				F.debugLog(ctx, "1", currentLocation.toString(ctx, false, false, false));
				JSONutils.put(observationJSON, Constants.JSON_OBSERVATION_LATITUDE, (bundle == null) ? 0 : bundle.getDouble("lat"));
				JSONutils.put(observationJSON, Constants.JSON_OBSERVATION_LONGITUDE, (bundle == null) ? 0 : bundle.getDouble("lon"));
				findViewById(R.id.btChangeLocation_update).setVisibility(View.GONE);
				findViewById(R.id.tableRowDate).setVisibility(View.GONE);
				findViewById(R.id.tableRowLocation_update).setVisibility(View.GONE);
			}else {
				setTitle(R.string.UPDATE_OBSERVATION);
			}
		}

		// Shows a first location state before initScreen, so tvLocation is never blank.
		refreshLocation();

		// Every change to the count rechecks the save conditions and marks the form as edited.
		etAbundance.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				checkAllowSave();
				observationChanged= true;
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// Tapping the count schedules MyTimerTask after 250 ms with keyboardForNumberOn set. The
		// task hides the keyboard and then toggles it back on for the number field.
		etAbundance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				F.debugLog(ctx, "OnClickListener");
				keyboardForNumberOn= true;
				MyTimerTask timerTask= new MyTimerTask();
				long delayMillis= 250;
				Timer timer= new Timer();
				timer.schedule(timerTask, delayMillis);
			}
		});

		// Info text matters to checkAllowSave because a marker needs text to be saveable. The
		// check therefore runs on each keystroke.
		etInfo.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				observationChanged= true;
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkAllowSave();
			}
		});

		// Looks up the sample and visit again with the final sampleId. protocolId then comes from
		// the visit and drives the species lists and the variable rows.
		sampleJSON= JSONutils.getSample(ctx, projectJSON, visitId, sampleId);
		visitJSON= JSONutils.getVisit(ctx, projectJSON, visitId);
		protocolId= JSONutils.getJSONInt(visitJSON, Constants.JSON_VISIT_PROTOCOL_ID);  //determine protocol

		ProtocolDB protocolDB= new ProtocolDB(ctx).open();
		// 0 from the protocol means no species list is fixed by it, which onActivityResult checks
		// before resetting spinners.
		allowedSpecieslistIdByProtocol= protocolDB.getSpecieslistId(protocolId);
		protocolDB.close();

		initScreen();

		// Sets the save button state once all widgets have values.
		checkAllowSave();

		//automatisch naar boven scrollen en het veld met het toetsenbord voor het aantal geven (voor 1e insert)
		final MyTimerTask timerTask= new MyTimerTask();
		// 500 ms after opening, MyTimerTask scrolls to the top and selects the count field.
		long delayMillis= 500;
		Timer timer= new Timer();
		timer.schedule(timerTask, delayMillis);
	}

	/**
	 * Returns true for the plus and minus buttons so the long press is consumed and the normal
	 * click (add or subtract 1) does not also fire.
	 */
	private View.OnLongClickListener longClick= new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if(v.getId() == R.id.plus){
				changeAantal(MULTIPLY);
				return true;
			}
			if(v.getId() == R.id.minus){
				changeAantal(DIVIDE);
				return true;
			}

			return false;
		}
	};

	/**
	 * Runs on the Timer's own thread. The scroll and focus steps are posted to views so they run
	 * 250 ms and 500 ms later. It ends with keyboardForNumberOn and observationChanged both
	 * cleared.
	 */
	public class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			F.debugLog(ctx, "keyboardForNumberOn: "+(keyboardForNumberOn ? "Y" : "N"));
			// The keyboard is hidden only when some view has focus. With keyboardForNumberOn set,
			// it is then toggled open again for the count.
			View view= ((Activity) ctx).getCurrentFocus();
			if (view != null) {
				F.debugLog(ctx, "view not null");
				F.hideKeyboard(act);
				if (keyboardForNumberOn) {
					F.toggleKeyboard(ctx);
				}
			}
			findViewById(R.id.scroller).postDelayed(new Runnable() {
				@Override
				public void run() {
					((ScrollView) findViewById(R.id.scroller)).scrollTo(0, 0);
				}
			}, 250);
			findViewById(R.id.etAbundance).postDelayed(new Runnable() {
				@Override
				public void run() {
					F.debugLog(ctx, "selectAll");
					etAbundance.requestFocus();
					// Setting the text to itself refreshes the field so that selectAll covers the
					// whole number. This fires the TextWatcher, which sets observationChanged, so
					// it is cleared again on the next line.
					etAbundance.setText("" + etAbundance.getText());
					etAbundance.selectAll();
					observationChanged= false;
				}
			}, 500);
			keyboardForNumberOn= false;
			observationChanged= false;
		}
	}

	/**
	 * GPSActivity calls this on a new fix. A fixed location ignores it. Otherwise the new fix
	 * updates the save state, the location display and the distance warning.
	 */
	@Override
	public void handleGpsChanged() {
		F.gpsLog(ctx, "handleGpsChanged "+(hasFixedLocation ? "fixed" : "not fixed"));
		if(!hasFixedLocation) {
			currentLocation= getGpsLocation();
			checkAllowSave();
			refreshLocation();
			checkLocationAgainstSample();
		}
	}

	/**
	 * Fills the form for the current modus, builds the spinners and variable rows, and settles the
	 * location mode. In adding modi it also checks how many species are allowed, which can fix the
	 * species or close the activity.
	 */
	private void initScreen(){
		// Updating copies date, time, coordinates (accuracy 0), location id, count, info and
		// species name from the stored observation.
		if(currentInsertUpdateModus == 2){
			date= JSONutils.getJSONString(observationJSON, Constants.JSON_OBSERVATION_DATE);
			time= JSONutils.getJSONString(observationJSON, Constants.JSON_OBSERVATION_TIME);
			btDate.setText(date);
			btTime.setText(time);
			currentLocation= new Coordinate(F.toDoubleSafe(JSONutils.getJSONString(observationJSON, Constants.JSON_OBSERVATION_LATITUDE)), F.toDoubleSafe(
					JSONutils.getJSONString(observationJSON, Constants.JSON_OBSERVATION_LONGITUDE)), 0);
			F.debugLog(ctx, "2", currentLocation.toString(ctx, false, false, false));
			locationId= JSONutils.getJSONString(observationJSON, Constants.JSON_OBSERVATION_LOCATION_ID);
			refreshLocation();
			etAbundance.setText(JSONutils.getJSONString(observationJSON, Constants.JSON_OBSERVATION_ABUNDANCE));
			etInfo.setText(JSONutils.getJSONString(observationJSON, Constants.JSON_OBSERVATION_INFO));
			speciesId= JSONutils.getJSONInt(observationJSON, Constants.JSON_OBSERVATION_SPECIES_ID);
			SpeciesDB speciesDB= new SpeciesDB(ctx).open();
			btSpecies.setText(speciesDB.getName(speciesId));
			speciesDB.close();
		}else {	//toevoegen van onderdelen in venster waarneming
			F.debugLog(ctx, "initScreen", "1");
			// Adding starts at count 1. A remembered species is used only if isSpeciesAllowed
			// still accepts it for this project, protocol list and incidental state.
			etAbundance.setText("1");
			SpeciesDB speciesDB= new SpeciesDB(ctx).open();
			if(settings.rememberSpeciesOn() && speciesDB.isSpeciesAllowed(JSONutils.getJSONInt(savedValuesJSON, "speciesId", 0),
																		  projectJSON, allowedSpecieslistIdByProtocol, isIncidentalObservation)){
				speciesId= JSONutils.getJSONInt(savedValuesJSON, "speciesId", 0);
			}
			if(speciesId != 0) {
				btSpecies.setText(speciesDB.getName(speciesId));
			}
			// A toelichting starting with "*" is sticky and is prefilled on every new entry.
			// setObservationJSON strips the star before storing, so "*windy" is saved as "windy"
			// and the form shows "*windy" again.
			if (settings.getToelichting().startsWith("*")) {
				etInfo.setText(settings.getToelichting());
			}else {
				etInfo.setText("");
			}
			speciesDB.close();
		}

		// The spinner contents depend on speciesId, so they are built only after the species is
		// settled above.
		setActivitySpinner(false, 0);
		setLifestageSpinner();
		setScaleSpinner();
		setSubjectSpinner();
		setSex();

		setScreenAsMarkerOrSpecies();

		// Adds the protocol's variable rows to the table for editing, using the stored
		// observation's values.
		JSONutils.addVariablesToScreenForEdit(ctx, projectJSON, observationJSON, protocolId,
				2, currentInsertUpdateModus);

		//ontdubbel velden...
		identifyDoubleNames();
		// identifyDoubleNames first relabels variable rows whose labels clash, then
		// F.setTableLayout lays out the table.
		F.setTableLayout(ctx, true);

		// Only adding follows GPS. Every other modus keeps the coordinates in observationJSON,
		// which are reread here.
		hasFixedLocation= (currentInsertUpdateModus != 1);
		if(currentInsertUpdateModus != 1) {
			currentLocation= new Coordinate(F.toDoubleSafe(JSONutils.getJSONString(observationJSON, Constants.JSON_OBSERVATION_LATITUDE)), F.toDoubleSafe(
					JSONutils.getJSONString(observationJSON, Constants.JSON_OBSERVATION_LONGITUDE)), 0);
			F.debugLog(ctx, "3", currentLocation.toString(ctx, false, false, false));
		}
		refreshLocation();

		exactlyOneSpecies= false;
		// Counts the species allowed for this form. None shows NO_SPECIES and closes the activity.
		// Exactly one is selected outright, with the spinners rebuilt for it and the button
		// disabled. Several keep the button enabled.
		if ((currentInsertUpdateModus == 1) || (currentInsertUpdateModus == 9)) {
			SpeciesDB dbSpecies= new SpeciesDB(ctx).open();
			Cursor speciesIdCursor= dbSpecies.getSpeciesIds(projectJSON, allowedSpecieslistIdByProtocol, "", isIncidentalObservation);
			if ((speciesIdCursor != null) && (speciesIdCursor.getCount() != 0)) {
				if (speciesIdCursor.getCount() == 1) {
					exactlyOneSpecies= true;
					speciesIdCursor.moveToFirst();
					speciesId= speciesIdCursor.getInt(speciesIdCursor.getColumnIndex("id"));
					String speciesName= dbSpecies.getName(speciesId);
					btSpecies.setText(speciesName);
					setActivitySpinner(false, 0);
					setLifestageSpinner();
					setScaleSpinner();
					setSubjectSpinner();
					setSex();
					F.setButtonEnabled(ctx, R.id.btSpecies, false);
				}else{
					//controleer of speciesid gevonden is...
					boolean speciesidBestaat= false;
					// The cursor starts before its first row, so moveToNext walks every row
					// looking for the current speciesId.
					while (speciesIdCursor.moveToNext()) {
						if (speciesId == speciesIdCursor.getInt(speciesIdCursor.getColumnIndex("id"))) {
							speciesidBestaat= true;
							break;
						}
					}
					if(speciesidBestaat){
						// A species that is found shows its name only when remembering is on and
						// it is still allowed. Otherwise the button shows the select prompt, which
						// checkAllowSave treats as not ready.
						if(settings.rememberSpeciesOn() && dbSpecies.isSpeciesAllowed(speciesId, projectJSON, allowedSpecieslistIdByProtocol, isIncidentalObservation)) {
							String speciesName= dbSpecies.getName(speciesId);
							btSpecies.setText(speciesName);
						}else{
							btSpecies.setText(getString(R.string.SELECT_SPECIES));
						}
					}else {
						// The species is not in the list. moveToFirst only confirms rows exist
						// before the spinners are rebuilt with the current speciesId.
						if (speciesIdCursor.moveToFirst()) {
							setActivitySpinner(false, 0);
							setLifestageSpinner();
							setScaleSpinner();
							setSubjectSpinner();
							setSex();
						}
					}
					F.setButtonEnabled(ctx, R.id.btSpecies, true);
				}
			} else {
				ToastCompat.makeText(ctx, R.string.NO_SPECIES, Toast.LENGTH_LONG).show();
				finish();
			}
			// Failures while closing the cursor or database are ignored.
			try {
				if (speciesIdCursor != null) {
					speciesIdCursor.close();
				}
				dbSpecies.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Spinner positions are 0 for "U", 1 for "M" and 2 for "F", the same mapping
	 * setObservationJSON and requestNewLocation use. Without remembering, or for any other saved
	 * value, the choice is position 0.
	 */
	private void setSex() {
		if(settings.rememberSpeciesOn()) {
			String sex_= JSONutils.getJSONString(savedValuesJSON, "sex_", "U");
			switch (sex_) {
				case "M":
					spSex.setSelection(1);
					break;
				case "F":
					spSex.setSelection(2);
					break;
				default:
					spSex.setSelection(0);
					break;
			}
		}else{
			spSex.setSelection(0);
		}
	}

	/**
	 * Rebuilds the activity spinner for speciesId and selects an activity id. With
	 * isUpdateLocation the given activityIdUpdate is used, as when the map returns one. Otherwise
	 * updating uses the stored id, and adding uses the remembered id or the species-group default.
	 * -1 means no preference.
	 */
	private void setActivitySpinner(boolean isUpdateLocation, int activityIdUpdate){
		ActivityDB activityDB= new ActivityDB(ctx).open();
		activityCursor= activityDB.getActivities(speciesId, allowedSpecieslistIdByProtocol);
		SimpleCursorAdapter adapter= new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, activityCursor, new String[] {"name"},
				new int[] {android.R.id.text1});
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spActivity.setAdapter(adapter);
		activityDB.close();
		int activityId= activityIdUpdate;
		if(!isUpdateLocation){
			if(currentInsertUpdateModus == 2) {
				activityId= JSONutils.getJSONInt(observationJSON, Constants.JSON_OBSERVATION_ACTIVITY_ID);
			}else {
				SpecieslistDefaultsDB specieslistDefaultsDB = new SpecieslistDefaultsDB(ctx).open();
				Cursor daoSpecieslistDefaults;
				int speciesgroupId= 0;
				// With no species chosen, the protocol's list id stands in for the species group
				// when looking up defaults.
				if(speciesId == 0){
					speciesgroupId= allowedSpecieslistIdByProtocol;
				}else {
					SpeciesDB speciesDB = new SpeciesDB(ctx).open();
					speciesgroupId = speciesDB.getSpeciesgroupId(speciesId);
					speciesDB.close();
				}

				if(settings.rememberSpeciesOn()) {
					activityId= JSONutils.getJSONInt(savedValuesJSON, "activityId", -1);
				}else {
					// The defaults row for the group supplies activity_id. With no row, the result
					// is -1, which selects the first item.
					daoSpecieslistDefaults = specieslistDefaultsDB.get(speciesgroupId);
					if (daoSpecieslistDefaults.moveToFirst()) {
						activityId = daoSpecieslistDefaults.getInt(daoSpecieslistDefaults.getColumnIndex("activity_id"));
					} else {
						activityId = -1;
					}
					daoSpecieslistDefaults.close();
				}
				specieslistDefaultsDB.close();
			}
		}
		// Finds the id by moving the cursor to each spinner position. An id that is not in the
		// list leaves the adapter's default selection.
		if(activityId >= 0) {
			for (int i= 0; i < spActivity.getCount(); i++) {
				activityCursor.moveToPosition(i);
				if (activityCursor.getInt(activityCursor.getColumnIndex("id")) == activityId) {
					spActivity.setSelection(i);
					break;
				}
			}
		}else{
			if(spActivity.getChildCount() > 0) {
				spActivity.setSelection(0);
			}
		}
		// Any later pick marks the form as edited.
		AdapterView.OnItemSelectedListener itemSelectedListener= new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				observationChanged= true;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		spActivity.setOnItemSelectedListener(itemSelectedListener);
	}

	/**
	 * Same pattern as setActivitySpinner for life stages. Updating takes the stored id. Adding
	 * takes the remembered id or the group default, and -1 falls back to the first item.
	 */
	private void setLifestageSpinner(){
		LifestageDB lifestageDB= new LifestageDB(ctx).open();
		lifestageCursor= lifestageDB.getLifestages(speciesId, allowedSpecieslistIdByProtocol);
		SimpleCursorAdapter adapter= new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, lifestageCursor, new String[] {"name"},
				new int[] {android.R.id.text1});
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spLifestage.setAdapter(adapter);
		lifestageDB.close();
		int lifestageId= 0;
		if(currentInsertUpdateModus == 2) {
			lifestageId= JSONutils.getJSONInt(observationJSON, Constants.JSON_OBSERVATION_LIFESTAGE_ID);
		}else {
			SpecieslistDefaultsDB specieslistDefaultsDB= new SpecieslistDefaultsDB(ctx).open();
			int speciesgroupId= 0;
			if(speciesId == 0){
				speciesgroupId= allowedSpecieslistIdByProtocol;
			}else {
				SpeciesDB speciesDB = new SpeciesDB(ctx).open();
				speciesgroupId = speciesDB.getSpeciesgroupId(speciesId);
				speciesDB.close();
			}
			Cursor daoSpecieslistDefaults;
			if(settings.rememberSpeciesOn()) {
				lifestageId= JSONutils.getJSONInt(savedValuesJSON, "lifestageId", -1);
			}else {
				daoSpecieslistDefaults= specieslistDefaultsDB.get(speciesgroupId);
				if (daoSpecieslistDefaults.moveToFirst()) {
					lifestageId= daoSpecieslistDefaults.getInt(daoSpecieslistDefaults.getColumnIndex("lifestage_id"));
				} else {
					lifestageId= -1;
				}
				daoSpecieslistDefaults.close();
			}
			specieslistDefaultsDB.close();
		}
		if(lifestageId >= 0) {
			for (int i= 0; i < spLifestage.getCount(); i++) {
				lifestageCursor.moveToPosition(i);
				if (lifestageCursor.getInt(lifestageCursor.getColumnIndex("id")) == lifestageId) {
					spLifestage.setSelection(i);
					break;
				}
			}
		}else{
			if(spLifestage.getChildCount() > 0) {
				spLifestage.setSelection(0);
			}
		}
		AdapterView.OnItemSelectedListener itemSelectedListener= new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				observationChanged= true;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		spLifestage.setOnItemSelectedListener(itemSelectedListener);
	}

	/**
	 * Builds the scale spinner and selects the stored scale when updating. When adding, it selects
	 * the remembered scale if remembering is on, the species is allowed and the saved id is
	 * non-zero; otherwise it selects position 0. Its listener also rebuilds the scalecode spinner.
	 */
	private void setScaleSpinner(){
		F.debugLog(ctx, "setScaleSpinner");
		ScaleDB scaleDB= new ScaleDB(ctx).open();
		scaleCursor= scaleDB.getScales(speciesId, allowedSpecieslistIdByProtocol);
		SimpleCursorAdapter adapter= new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, scaleCursor, new String[] {"name"},
				new int[] {android.R.id.text1});
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spScale.setAdapter(adapter);
		scaleDB.close();

		if(currentInsertUpdateModus == 2) {
			int scaleId= JSONutils.getJSONInt(observationJSON, Constants.JSON_OBSERVATION_SCALE_ID);
			for (int i= 0; i < spScale.getCount(); i++) {
				scaleCursor.moveToPosition(i);
				if (scaleCursor.getInt(scaleCursor.getColumnIndex("id")) == scaleId) {
					spScale.setSelection(i);
					break;
				}
			}
		}else{		//toevoegen
			SpeciesDB speciesDB= new SpeciesDB(ctx).open();
			if(settings.rememberSpeciesOn() && speciesDB.isSpeciesAllowed(speciesId, projectJSON, allowedSpecieslistIdByProtocol, isIncidentalObservation)) {
				int scaleId= JSONutils.getJSONInt(savedValuesJSON, "scaleId", 0);
				if (scaleId != 0) {
					for (int i= 0; i < spScale.getCount(); i++) {
						scaleCursor.moveToPosition(i);
						if (scaleCursor.getInt(scaleCursor.getColumnIndex("id")) == scaleId) {
							spScale.setSelection(i);
							break;
						}
					}
				}
			}else {
				spScale.setSelection(0);
			}
			speciesDB.close();
		}
		AdapterView.OnItemSelectedListener itemSelectedListener= new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Moves the cursor to the chosen row before setScalecodeVisibility, which reads
				// the scale id at the cursor's current position.
				observationChanged= true;
				scaleCursor.moveToPosition(position);
				setScalecodeVisibility();

				int scaleId= scaleCursor.getInt(scaleCursor.getColumnIndex("id"));
				ScaleDB scaleDB= new ScaleDB(ctx).open();
				int inputModus= scaleDB.getInputModus(scaleId);
				boolean hasScaleCodes= (inputModus == 1);
				scaleDB.close();
				//set previous scalecode (or 'initial' value)
					try {
						// Reads the value of the old scale before scaleCodeCursor is replaced
						// below. On the first selection the cursor is still null, the exception is
						// swallowed and oldScalecodeValue stays "initial".
						scaleCodeCursor.moveToPosition(F.getSpinnerPosition(spScaleCode));
						int scaleCodeId= scaleCodeCursor.getInt(scaleCodeCursor.getColumnIndex("id"));
						ScalecodeDB scalecodeDB= new ScalecodeDB(ctx).open();
						oldScalecodeValue= scalecodeDB.getScaleCodeExtended(oldScaleId, scaleCodeId);
						scalecodeDB.close();
					}catch(Exception e){
					}

					//set scalecode
				if(hasScaleCodes) {
					// A coded scale (input modus 1) gets its code list in the scalecode spinner.
					// An empty list leaves the previous adapter in place.
					ScalecodeDB scalecodeDB= new ScalecodeDB(ctx).open();
					scaleCodeCursor = scalecodeDB.getScaleCodesExtended(scaleId, true);
					if (scaleCodeCursor.getCount() > 0) {
						SimpleCursorAdapter adapter= new SimpleCursorAdapter(ctx, android.R.layout.simple_spinner_item, scaleCodeCursor,
								new String[]{"code_desc"}, new int[]{android.R.id.text1});
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spScaleCode.setAdapter(adapter);

						//set selection
						if ((currentInsertUpdateModus == 2) || !oldScalecodeValue.equals("initial")) {
							// A selection is made only when updating or once a previous value
							// exists. From a coded scale, it selects the code whose extended text
							// equals the old value, or position 0 if none matches. From a numeric
							// scale, it selects the stored scalecode id.
							try {
								if (oldScaleHasCodes) {
									boolean scalecodeExists= false;
									for (int i= 0; i < scaleCodeCursor.getCount(); i++) {
										scaleCodeCursor.moveToPosition(i);
										int scaleCodeId= scaleCodeCursor.getInt(scaleCodeCursor.getColumnIndex("id"));
										String scaleCodeDesc= scalecodeDB.getScaleCodeExtended(scaleId, scaleCodeId);
										if (scaleCodeDesc.equals(oldScalecodeValue)) {
											scalecodeExists= true;
											spScaleCode.setSelection(i);		//bij nieuwe waarneming: selecteer de vorige waarneerde
											break;
										}
									}
									if(!scalecodeExists){
										spScaleCode.setSelection(0);
									}
								} else {
									int scaleCodeIdOld= observationJSON.getInt(Constants.JSON_OBSERVATION_SCALECODE_ID);
									for (int i= 0; i < scaleCodeCursor.getCount(); i++) {
										scaleCodeCursor.moveToPosition(i);
										int scaleCodeId= scaleCodeCursor.getInt(scaleCodeCursor.getColumnIndex("id"));
										if (scaleCodeIdOld == scaleCodeId) {
											spScaleCode.setSelection(i);
											break;
										}
									}
								}
							} catch (Exception e) {
								F.debugLog(ctx, "spScale.setOnItemSelectedListener error", e);
								spScaleCode.setSelection(0);
							}
						}
					}
					scalecodeDB.close();
				}else{
					// Numeric to numeric: the recorded value of the old scale is copied into the
					// count field.
					if(!oldScaleHasCodes &&  !oldScalecodeValue.equals("initial")){		//num to num
						etAbundance.setText(oldScalecodeValue);
					}
				}

				// Stored last so the next switch compares against this scale.
				oldScaleHasCodes= hasScaleCodes;
				oldScaleId= scaleId;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		spScale.setOnItemSelectedListener(itemSelectedListener);
	}

	/**
	 * Markers always show the count field and hide the code spinner. Otherwise the current scale
	 * row decides: input modus 1 shows the code spinner and hides the count.
	 */
	private void setScalecodeVisibility() {
		if(isMarker){
			findViewById(R.id.llAbundance).setVisibility(View.VISIBLE);
			spScaleCode.setVisibility(View.GONE);
		}else {
			int scaleId = scaleCursor.getInt(scaleCursor.getColumnIndex("id"));
			boolean hasScaleCodes = false;
			ScaleDB scaleDB = new ScaleDB(ctx).open();
			int inputModus = scaleDB.getInputModus(scaleId);
			if (inputModus == 1) {
				hasScaleCodes = true;
			}
			scaleDB.close();
			findViewById(R.id.llAbundance).setVisibility(hasScaleCodes ? View.GONE : View.VISIBLE);
			spScaleCode.setVisibility(hasScaleCodes ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Subjects are not filtered by species, and there is no remembered value. Updating takes the
	 * stored id, and adding takes the group default or -1, which selects the first item.
	 */
	private void setSubjectSpinner(){
		SubjectDB subjectDB= new SubjectDB(ctx).open();
		subjectCursor= subjectDB.getSubjects();
		SimpleCursorAdapter adapter= new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, subjectCursor, new String[] {"name"},
				new int[] {android.R.id.text1});
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spSubject.setAdapter(adapter);
		subjectDB.close();

		int subjectId= -1;
		if(currentInsertUpdateModus == 2) {
			subjectId= JSONutils.getJSONInt(observationJSON, Constants.JSON_OBSERVATION_SUBJECT_ID);
		}else {
			SpecieslistDefaultsDB specieslistDefaultsDB= new SpecieslistDefaultsDB(ctx).open();
			Cursor daoSpecieslistDefaults;
			int speciesgroupId= 0;
			if(speciesId == 0){
				speciesgroupId= allowedSpecieslistIdByProtocol;
			}else {
				SpeciesDB speciesDB = new SpeciesDB(ctx).open();
				speciesgroupId = speciesDB.getSpeciesgroupId(speciesId);
				speciesDB.close();
			}
			daoSpecieslistDefaults= specieslistDefaultsDB.get(speciesgroupId);
			if (daoSpecieslistDefaults.moveToFirst()) {
				subjectId= daoSpecieslistDefaults.getInt(daoSpecieslistDefaults.getColumnIndex("subject_id"));
			} else {
				subjectId= -1;
			}
			daoSpecieslistDefaults.close();
			specieslistDefaultsDB.close();
		}
		if(subjectId >= 0) {
			for (int i = 0; i < spSubject.getCount(); i++) {
				subjectCursor.moveToPosition(i);
				if (subjectCursor.getInt(subjectCursor.getColumnIndex("id")) == subjectId) {
					spSubject.setSelection(i);
					break;
				}
			}
		}else{
			if(spSubject.getChildCount() > 0) {
				spSubject.setSelection(0);
			}
		}

		AdapterView.OnItemSelectedListener itemSelectedListener= new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				observationChanged= true;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		spSubject.setOnItemSelectedListener(itemSelectedListener);
	}

	/**
	 * Handles three menu actions: start an incidental sighting, switch to another project or
	 * visit, and toggle between marker and species observation. Each returns true so the default
	 * handling is skipped.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.losse_waarneming) {
			// Reuses or creates the project's generic visit and opens a new adding form on it. Its
			// return resets isIncidentalObservation in onActivityResult.
			String generic_visit_id= JSONutils.getOrCreateGenericVisit(ctx, projectJSON);
			Intent i= new Intent(ctx, ObservationInsertUpdateActivity.class);
			i.putExtra("modus", 1);
			i.putExtra("project_id", projectId);
			i.putExtra("visit_id", generic_visit_id);
			i.putExtra("losse_waarneming", true);
			startActivityForResult(i, INCIDENTAL_SIGHTING);
			return true;
		}
		if (item.getItemId() == R.id.other_project) {
			// Switching needs a valid coordinate to pass as lat and lon. A result OK from that
			// screen is forwarded and closes this one.
			if (currentLocation.isValid()) {
				Intent i= new Intent(ctx, SwitchVisitActivity.class);
				i.putExtra("project_id", projectId);
				i.putExtra("visit_id", visitId);
				i.putExtra("sample_id", sampleId);
				i.putExtra("lat", currentLocation.getLatitude());
				i.putExtra("lon", currentLocation.getLongitude());
				startActivityForResult(i, SWITCH_VISIT);
			}else{
				ToastCompat.makeText(ctx, R.string.INVALID_COORD, Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		if ((item.getItemId() == R.id.marker) || (item.getItemId() == R.id.sighting)) {
			// Toggles marker mode, updates the menu, records the type (2 for marker) in
			// observationJSON and shows or hides the species rows.
			isMarker= !isMarker;
			setSpeciesMarkerSwitch();

			JSONutils.put(observationJSON, Constants.JSON_OBSERVATION_TYPE, (isMarker ? 2 : 1));
			setScreenAsMarkerOrSpecies();
			return true;
		}
		ToastCompat.makeText(this, item.getTitle(), Toast.LENGTH_SHORT).show();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adding only. With the location-warning setting at 2, the insert location block turns orange
	 * when the position is more than 10 m from the sample's location, or from the visit's when the
	 * protocol has no samples. For example, 12 m gives orange and 8 m gives grey.
	 */
	private void checkLocationAgainstSample() {
		if(currentInsertUpdateModus != 1){
			return;
		}
		Settings settings= new Settings(ctx);
		if(settings.getLocationWarning() == 1){  // not showing warnings
			return;
		}
		//get sampling protocol
		ProtocolDB protocolDB= new ProtocolDB(ctx).open();
		boolean usesSamples= protocolDB.getUsesSample(JSONutils.getJSONInt(visitJSON, Constants.JSON_VISIT_PROTOCOL_ID));
		protocolDB.close();

		if(settings.getLocationWarning() == 2) { //highlight when more than 10 m away from the sample location
			String sampleLocationId;
			double lat;
			double lon;
			if (usesSamples) {
				sampleLocationId= JSONutils.getJSONString(sampleJSON, Constants.JSON_SAMPLE_LOCATION_ID);
				lat= JSONutils.getJSONDouble(sampleJSON, Constants.JSON_SAMPLE_LATITUDE);
				lon= JSONutils.getJSONDouble(sampleJSON, Constants.JSON_SAMPLE_LONGITUDE);
			} else {
				sampleLocationId= JSONutils.getJSONString(visitJSON, Constants.JSON_SAMPLE_LOCATION_ID);
				lat= JSONutils.getJSONDouble(visitJSON, Constants.JSON_SAMPLE_LATITUDE);
				lon= JSONutils.getJSONDouble(visitJSON, Constants.JSON_SAMPLE_LONGITUDE);
			}
			double meters;
			// Without a location id, the distance is measured from the stored point. With one, it
			// is measured to the location's geometry polygon.
			if (sampleLocationId.isEmpty()) {
				Coordinate locationSample= new Coordinate(lat, lon);
				meters= F.afstandInMeters(currentLocation, locationSample);
			} else {
				LocationDB locationDB= new LocationDB(ctx).open();
				JSONObject locationJSON= locationDB.getGeom(sampleLocationId);
				locationDB.close();
				meters= F.distanceToPolygon(ctx, currentLocation, locationJSON);
			}
			int bgColor;
			if (meters > 10) {
				bgColor= R.color.orange;
			} else {
				bgColor= R.color.grijs_e;
			}
			findViewById(R.id.rlLocationInsert).setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(ctx, bgColor)));
		}
	}

	/**
	 * Shows the location in one of four states. A fixed point shows the chosen icon and
	 * coordinates. A reliable GPS fix shows coordinates and accuracy, in red if invalid. Without a
	 * reliable fix it animates the search icon and shows "no location". A named location shows its
	 * name.
	 */
	private void refreshLocation() {
		tvAccuracy.setVisibility(View.GONE);
		if (locationId.length() == 0) {
			if (hasFixedLocation) {
				stopLocationSearchAnimation= true;
				ibGps.setImageResource(R.drawable.ic_chosen_location);
				tvLocation.setText(currentLocation.toString(ctx, false, false, true));
				tvLocation.setTextColor(Color.BLACK);
			} else {
				if (MyLocationService.isLocationReliable(ctx)) {
					ibGps.setImageResource(R.drawable.ic_locationsearch4);
					stopLocationSearchAnimation= true;
					tvLocation.setText(getGpsLocation().toString(ctx, false, true, true));
					tvAccuracy.setVisibility(View.VISIBLE);
					tvAccuracy.setText(getGpsLocation().accuracy(ctx));
					tvLocation.setTextColor((getGpsLocation().isValid() && MyLocationService.isLocationReliable(ctx)) ? Color.BLACK : Color.RED);
				} else {
					// Starts the search animation only if none is running. This keeps a second 250
					// ms loop from starting on every refresh.
					if (stopLocationSearchAnimation) {
						setLocationSearchTimer();
					}
					tvLocation.setText(R.string.NO_LOCATION);
					tvLocation.setTextColor(Color.RED);
				}
			}
		}else{	//named location
			LocationDB locationDB= new LocationDB(ctx).open();
			String foundLocationName= locationDB.getLocationName(locationId, currentLocation, projectJSON, visitId, sampleId, true);
			locationDB.close();

			// When adding, a named location is shown in orange when this sample is not the nearest
			// one. The icon depends on whether the name is the sample, visit or project location
			// label.
			if(currentInsertUpdateModus == 1) {
				tvLocation.setText(foundLocationName);
				if(inNearestSample()) {
					tvLocation.setTextColor(settings.darkThemeSelected() ? getResources().getColor(R.color.grijs_d) : Color.BLACK);
				}else {
					tvLocation.setTextColor(getResources().getColor(R.color.orange));
				}
				if(foundLocationName.equals(getString(R.string.LOCATION_SAMPLE))){
					ibGps.setImageResource(R.drawable.sample);
				}else if(foundLocationName.equals(getString(R.string.LOCATION_VISIT))){
					ibGps.setImageResource(R.drawable.visit);
				}else if(foundLocationName.equals(getString(R.string.LOCATION_PROJECT))){
					ibGps.setImageResource(R.drawable.project);
				}else{
					ibGps.setImageResource(R.drawable.ic_chosen_location);
					tvLocation.setText(foundLocationName);
				}
			}else{
				btChangeLocation_update.setText(foundLocationName);
			}
		}
		// Updating copies the location label onto the change-location button.
		if(currentInsertUpdateModus == 2){
			btChangeLocation_update.setText(tvLocation.getText().toString());
		}
		// Every refresh ends by recomputing whether the form can be saved.
		checkAllowSave();
	}

	/**
	 * Returns true when the protocol uses no samples or the JSON cannot be read. Otherwise it
	 * finds the visit's sample nearest to currentLocation and returns whether that is this
	 * sampleId.
	 */
	private boolean inNearestSample() {
		ProtocolDB protocolDB= new ProtocolDB(ctx).open();
		boolean usesSamples= protocolDB.getUsesSample(JSONutils.getJSONInt(visitJSON, Constants.JSON_VISIT_PROTOCOL_ID));
		protocolDB.close();
		if(!usesSamples) {
			return true;
		}
		double distance;
		JSONObject sampleTemp;
		JSONObject locationJSON;
		try {
			double minimumDistance= Double.MAX_VALUE;
			String nearestSampleId= "";
			JSONArray samples= JSONutils.getSamples(ctx, projectJSON, visitId, false);
			if (samples != null) {
				for (int i= 0; i < samples.length(); i++) {
					sampleTemp= samples.getJSONObject(i);
					// A sample without a location id is measured as a point. One with an id is
					// measured to its polygon, taken from the "JSON" field of the location row.
					String locationId= sampleTemp.getString(Constants.JSON_SAMPLE_LOCATION_ID);
					if (locationId.isEmpty()) {
						double latitude= JSONutils.getJSONDouble(sampleTemp, Constants.JSON_SAMPLE_LATITUDE);
						double longitude= JSONutils.getJSONDouble(sampleTemp, Constants.JSON_SAMPLE_LONGITUDE);
						Coordinate sampleCoord= new Coordinate(latitude, longitude);
						distance= F.afstandInMeters(currentLocation, sampleCoord);
					} else {
						LocationDB locationDB= new LocationDB(ctx).open();
						locationJSON= locationDB.getLocationAsJSON(locationId);
						locationDB.close();
						distance= F.distanceToPolygon(ctx, currentLocation, new JSONObject(locationJSON.getString("JSON")));
					}
					// The strict less-than keeps the first of equally near samples. A distance of
					// 0 ends the search at once. For samples at 30 m and 5 m, the second becomes
					// nearest.
					if (distance < minimumDistance) {
						nearestSampleId= JSONutils.getJSONString(sampleTemp, Constants.JSON_SAMPLE_ID);
						if (distance == 0) {
							break;
						}
						minimumDistance= distance;
					}
				}
			}
			return nearestSampleId.equals(sampleId);
		}catch (JSONException e){
			F.debugLog(ctx, "inNearestSample: "+e.toString(), true);
			return true;
		}
	}

	/**
	 * Applies the checks in order and stops at the first failure. That failure's message replaces
	 * the save button text and the button is disabled. If all pass, the normal save text comes
	 * back.
	 */
	private void checkAllowSave() {
		String errorMessage= "";
		boolean result= true;
		// A marker needs info text. A species observation needs a non-empty species button.
		boolean atLeastTextOrSpeciesSet= (isMarker ? !etInfo.getText().toString().isEmpty() : !btSpecies.getText().toString().isEmpty());
		String today, observationDate, dateSampleStart, dateSampleEnd;
		if(!atLeastTextOrSpeciesSet){
			errorMessage= (isMarker ? getString(R.string.NO_TEXT) : getString(R.string.NO_SPECIES_SELECTED));
			result= false;
		}else {
			// Only updates have an editable date. The date strings are fixed-width year-month-day
			// (see onCreateDialog's substrings), so compareTo orders them by date. The date must
			// be valid, not after today, not before the sample start and, if there is one, not
			// after the sample end.
			if (currentInsertUpdateModus == 2) {
				Calendar cal= Calendar.getInstance();
				today= Constants.df.format(cal.getTime());
				observationDate= btDate.getText().toString();
				dateSampleStart= JSONutils.getJSONString(sampleJSON, Constants.JSON_SAMPLE_STARTDATE);
				dateSampleEnd= JSONutils.getJSONString(sampleJSON, Constants.JSON_SAMPLE_ENDDATE);
				if (!F.validDate(observationDate, false)) {
					errorMessage= "Datum is verplicht";
					result= false;
				}else if (observationDate.compareTo(today) > 0) {
					errorMessage= "Datum mag niet in de toekomst liggen";
					result= false;
				}else if (observationDate.compareTo(dateSampleStart) < 0) {
					errorMessage= "Datum waarneming mag niet voor" + " de begindatum monster (" + dateSampleStart + ") liggen";
					result= false;
				}else if (dateSampleEnd.length() > 0) {
					if (observationDate.compareTo(dateSampleEnd) > 0) {
						errorMessage= "Datum waarneming mag niet na de einddatum monster (" + dateSampleEnd + ") liggen";
						result= false;
					}
				}
			}
		}
		// GPS is checked only for a live, unnamed location. It needs a valid, reliable fix with
		// accuracy no worse than settings.getMaxAfwijking(). With a maximum of 20, an accuracy of
		// 25 fails. currentLocation is also updated here.
		if(result && (locationId.length() == 0)){
			if(!hasFixedLocation){
				currentLocation= getGpsLocation();
				if (!currentLocation.isValid() || !MyLocationService.isLocationReliable(ctx)) {
					errorMessage= "Geen geldige locatie";
					result= false;
				}else if (currentLocation.getAccuracy() > settings.getMaxAfwijking()) {	//check if location is sufficiently accurate
					errorMessage= "Locatie niet nauwkeurig genoeg";
					result= false;
				}
			}
		}

		// With the code spinner hidden, the typed count must not be negative. Zero is accepted
		// only when the visit's protocol allows zero counts.
		if(result && !isMarker){
			int abundance;
			if(spScaleCode.getVisibility() == View.GONE){
				abundance= F.toIntSafe(etAbundance.getText().toString());
				if(abundance < 0){
					errorMessage= "Aantal mag niet negatief zijn.";
					result= false;
				}
				if (result && (abundance == 0)) {
					//nul toegestaan?
					JSONObject visitJSON= JSONutils.getVisit(ctx, projectJSON, visitId);
					ProtocolDB protocolDB= new ProtocolDB(ctx).open();
					boolean allowZeroCount= protocolDB.getAllowZeroCount(JSONutils.getJSONInt(visitJSON, Constants.JSON_VISIT_PROTOCOL_ID));
					protocolDB.close();
					if (!allowZeroCount) {
						errorMessage= "Aantal mag niet nul zijn.";
						result= false;
					}
				}
			}
			// The button still shows the select prompt, so no species has been chosen yet.
			if(result && btSpecies.getText().toString().equals(getString(R.string.SELECT_SPECIES))){
				errorMessage= getString(R.string.SELECT_SPECIES_FIRST);
				result= false;
			}
		}

		F.setButtonEnabled(ctx, R.id.btSave, result);
		if(!result){
			btSave.setText(errorMessage);
		}else {
			if(isIncidentalObservation) {
				btSave.setText(R.string.ADD_THIS_INCIDENTAL_SIGHTING);
			}else{
				btSave.setText(R.string.SAVE);
			}
		}
	}

	/**
	 * Dispatches clicks by view id. Each branch stands alone, and every click ends with
	 * checkAllowSave.
	 */
	public void onClick(View v) {
		// Tapping the location block drops any named or fixed location and goes back to live GPS.
		if(v.getId() == R.id.llLocation){
			locationId= "";
			turnOnLocationListener();
			hasFixedLocation= false;
			refreshLocation();

		}
		if((v.getId() == R.id.btChangeLocation_update) || (v.getId() == R.id.ibLocation)){
			requestNewLocation();
		}
		if(v.getId() == R.id.ibLocationList){
			Intent i= new Intent(this, SelectLocationActivity.class);
			i.putExtra("project_id", projectId);
			i.putExtra("protocol_id", protocolId);
			startActivityForResult(i, SELECT_LOCATION_FROM_LIST);
		}
		if (v.getId() == R.id.btSave) {
			// Modus 9 closes with RESULT_CANCELED right after saving. After a marker is saved the
			// form returns to species mode.
			saveObservation();
			if(currentInsertUpdateModus == 9){
				setResult(Activity.RESULT_CANCELED, ((Activity) ctx).getIntent());
				finish();
			}
			if(isMarker){
				isMarker= false;
				setScreenAsMarkerOrSpecies();
			}
		}
		if (v.getId() == R.id.btDate) {
			showDialog(DIALOG_DATUM);
		}
		if (v.getId() == R.id.btTime) {
			showDialog(DIALOG_TIJD);
		}
		if (v.getId() == R.id.btSpecies) {
			Intent i= new Intent(ctx, SelectSpeciesActivity.class);
			i.putExtra("project_id", projectId);
			i.putExtra("protocol_id", isIncidentalObservation ? -999 : protocolId);
			startActivityForResult(i, SOORTKIEZEN);
		}
		if(v.getId() == R.id.plus){
			changeAantal(ADD1);
		}
		if(v.getId() == R.id.minus){
			changeAantal(SUBSTRACT1);
		}
		// The GPS icon acts only while the location is fixed. It asks to resume GPS, and
		// onConfirmDialog handles the answer.
		if(v.getId() == R.id.ibGps){
			if(hasFixedLocation) {
				F.confirmDialog(this, GPS_WEER_AANZETTEN, R.drawable.question, R.string.QUESTION, getString(R.string.GPS_WEER_AANZETTEN));
			}
		}

		checkAllowSave();
	}

	/**
	 * Shows only the menu item that switches to the other mode.
	 */
	private void setSpeciesMarkerSwitch(){
		if(menu != null) {
			menu.findItem(R.id.marker).setVisible(!isMarker);
			menu.findItem(R.id.sighting).setVisible(isMarker);
		}
	}

	/**
	 * An empty field counts as 0. The result is clamped at 0 and written back, which fires the
	 * count's TextWatcher. For example, 7 divided gives 0 (integer division), 0 minus 1 gives 0,
	 * and 12 multiplied gives 120.
	 */
	private void changeAantal(int operation){
		int aantal;

		if(etAbundance.getText().length() == 0){
			etAbundance.setText("0");
		}
		aantal= F.toIntSafe(etAbundance.getText().toString());
		switch (operation) {
			case ADD1:
				aantal++;
				break;
			case SUBSTRACT1:
				aantal--;
				break;
			case ADDn:
				aantal++;
				break;
			case SUBSTRACTn:
				aantal--;
				break;
			case MULTIPLY:
				aantal *= 10;
				break;
			case DIVIDE:
				aantal /= 10;
				break;
		}
		aantal= Math.max(aantal, 0);
		etAbundance.setText(Integer.toString(aantal));
	}

	/**
	 * Rebuilds observationJSON from the form and returns the variables array, or null after any
	 * exception, which saveObservation reports as invalid. Adding modi get a new UUID. Updating
	 * reloads the stored object so fields the form does not set are kept.
	 */
	private JSONArray setObservationJSON(){
		JSONArray variables= null;
		try {
			// The previous coordinates are read before the object is replaced. The fixed-location
			// case below writes them back, for example the point chosen on the map or passed in
			// modus 9.
			double latitude= JSONutils.getJSONDouble(observationJSON, Constants.JSON_OBSERVATION_LATITUDE);
			double longitude= JSONutils.getJSONDouble(observationJSON, Constants.JSON_OBSERVATION_LONGITUDE);

			observationJSON= new JSONObject();
			if((currentInsertUpdateModus == 1) || (currentInsertUpdateModus == 9)) {
				observationJSON.put(Constants.JSON_OBSERVATION_ID, UUID.randomUUID().toString());
			}else{
				observationJSON= JSONutils.getObservation(ctx, projectJSON, visitId, sampleId, observationId);
				// Removes the location id so that only the form's locationId decides it below.
				observationJSON.remove(Constants.JSON_OBSERVATION_LOCATION_ID);	//the form's locationId decides below
			}
			observationJSON.put(Constants.JSON_OBSERVATION_TYPE, isMarker ? 2 : 1);

			observationJSON.put(Constants.JSON_OBSERVATION_SPECIES_ID, speciesId);

			// Each spinner id is read from its cursor at the spinner's position. Any failure
			// stores 0, or "U" for sex.
			try {
				activityCursor.moveToPosition(F.getSpinnerPosition(spActivity));
				int activityId= activityCursor.getInt(activityCursor.getColumnIndex("id"));
				observationJSON.put(Constants.JSON_OBSERVATION_ACTIVITY_ID, activityId);
			}catch(Exception e){
				observationJSON.put(Constants.JSON_OBSERVATION_ACTIVITY_ID, 0);
			}

			try {
				lifestageCursor.moveToPosition(F.getSpinnerPosition(spLifestage));
				int lifestageId= lifestageCursor.getInt(lifestageCursor.getColumnIndex("id"));
				observationJSON.put(Constants.JSON_OBSERVATION_LIFESTAGE_ID, lifestageId);
			}catch(Exception e){
				observationJSON.put(Constants.JSON_OBSERVATION_LIFESTAGE_ID, 0);
			}

			try {
				int iPositie= F.getSpinnerPosition(spSex);
				if(iPositie == 1) {
					observationJSON.put(Constants.JSON_OBSERVATION_SEX, "M");
				}else if(iPositie == 2) {
					observationJSON.put(Constants.JSON_OBSERVATION_SEX, "F");
				}else{
					observationJSON.put(Constants.JSON_OBSERVATION_SEX, "U");
				}
			}catch (Exception e){
				observationJSON.put(Constants.JSON_OBSERVATION_SEX, "U");
			}

			int scaleId= 0;
			int scalecodeId= 0;		//geen scalecode geselecteerd
			try {
				scaleCursor.moveToPosition(F.getSpinnerPosition(spScale));
				scaleId = scaleCursor.getInt(scaleCursor.getColumnIndex("id"));
				observationJSON.put(Constants.JSON_OBSERVATION_SCALE_ID, scaleId);

				// A scalecode is stored only while its spinner is visible, which means the scale
				// has codes.
				if(spScaleCode.getVisibility() == View.VISIBLE) {
					scaleCodeCursor.moveToPosition(F.getSpinnerPosition(spScaleCode));
					scalecodeId= scaleCodeCursor.getInt(scaleCodeCursor.getColumnIndex("id"));
					observationJSON.put(Constants.JSON_OBSERVATION_SCALECODE_ID, scalecodeId);
				}
			} catch (Exception e) {
				observationJSON.put(Constants.JSON_OBSERVATION_SCALE_ID, 0);
				observationJSON.put(Constants.JSON_OBSERVATION_SCALECODE_ID, 0);
			}

			try {
				subjectCursor.moveToPosition(F.getSpinnerPosition(spSubject));
				int subjectId= subjectCursor.getInt(subjectCursor.getColumnIndex("id"));
				observationJSON.put(Constants.JSON_OBSERVATION_SUBJECT_ID, subjectId);
			}catch(Exception e){
				observationJSON.put(Constants.JSON_OBSERVATION_SUBJECT_ID, 0);
			}

			// A coded scale stores a text count such as "scaleName: codeName". Otherwise the typed
			// number is stored as text.
			if(scaleId > 0 && scalecodeId > 0){	//scale heeft scalecodes
				//get scaleName
				ScaleDB scaleDB= new ScaleDB(ctx).open();
				String scaleName= scaleDB.getName(scaleId);
				scaleDB.close();
				//get scalecodeName
				ScalecodeDB scalecodeDB= new ScalecodeDB(ctx).open();
				String scalecodeName= scalecodeDB.getName(scalecodeId);
				scalecodeDB.close();
				String scaleCodeDesc= scaleName + ": " + scalecodeName;
				observationJSON.put(Constants.JSON_OBSERVATION_ABUNDANCE, scaleCodeDesc);
			}else{
				String abundance= etAbundance.getText().toString();
				observationJSON.put(Constants.JSON_OBSERVATION_ABUNDANCE, abundance);
			}

			// Reloads the project so the visit and variable lookups below see its latest state.
			projectJSON= JSONutils.getProjectJSON(ctx, projectId); //reload project JSON
			// Adding modi stamp the current date and a zero-padded time, for example 9:05:07 as
			// "09:05:07". Updates take the date and time buttons.
			if((currentInsertUpdateModus == 1) || (currentInsertUpdateModus == 9)) {
				Date datetime= new Date();
				observationJSON.put(Constants.JSON_OBSERVATION_DATE, Constants.df.format(datetime));
				observationJSON.put(Constants.JSON_OBSERVATION_TIME, F.paddedZeros(datetime.getHours(), 2)+":"+F.paddedZeros(datetime.getMinutes(), 2)+":"+F.paddedZeros(datetime.getSeconds(), 2));
			}else {
				observationJSON.put(Constants.JSON_OBSERVATION_DATE, btDate.getText());
				observationJSON.put(Constants.JSON_OBSERVATION_TIME, btTime.getText());
			}
			// Exactly one kind of location is written: the named id, the fixed coordinates from
			// before, or the current GPS position.
			if((locationId != null) && !locationId.isEmpty()){		//named location
				observationJSON.put(Constants.JSON_OBSERVATION_LOCATION_ID, locationId);
			}else if(hasFixedLocation){					//location not in sample, longitude and latitude may come from mapview
				observationJSON.put(Constants.JSON_OBSERVATION_LONGITUDE, longitude);
				observationJSON.put(Constants.JSON_OBSERVATION_LATITUDE, latitude);
			}else{													//exact location
				observationJSON.put(Constants.JSON_OBSERVATION_LONGITUDE, currentLocation.getLongitude());
				observationJSON.put(Constants.JSON_OBSERVATION_LATITUDE, currentLocation.getLatitude());
			}
			String info= etInfo.getText().toString();
			// Sticky info when adding: the star is stripped from the stored text, and the starred
			// text is kept in settings for the next entry. Any other text clears the sticky value.
			if(((currentInsertUpdateModus == 1) || (currentInsertUpdateModus == 9)) && info.startsWith("*")){
				info= info.substring(1);
				observationJSON.put(Constants.JSON_OBSERVATION_INFO, info);
				settings.setToelichting(etInfo.getText().toString());
			}else {
				observationJSON.put(Constants.JSON_OBSERVATION_INFO, info);
				settings.setToelichting("");
			}
			int protocolId= JSONutils.getJSONInt(JSONutils.getVisit(ctx, projectJSON, visitId), Constants.JSON_VISIT_PROTOCOL_ID);
			// Collects the level-2 variables for the visit's protocol and stores them in the
			// observation.
			variables= JSONutils.getVariables(ctx, projectJSON, 2, protocolId);
			observationJSON.put(Constants.JSON_OBSERVATION_VARIABLES, variables);
		}catch(Exception e){
			F.debugLog(ctx, "setObservationJSON: "+e.toString(), true);
			variables= null;
		}
		return variables;
	}

	/**
	 * Runs in this order: build, validate, write into the project, update last-used and saved
	 * values, set project status 40, give feedback, back up, offer to resume GPS, then finish or
	 * reset. A failure in building or validating shows a toast and saves nothing.
	 */
	private void saveObservation(){
		try {
			JSONArray variables= setObservationJSON();
			if(variables == null){
				ToastCompat.makeText(ctx, getString(R.string.INVALID_OBSERVATION), Toast.LENGTH_LONG).show();
				return;
			}
			String error= JSONutils.observationValidationStatus(ctx, isMarker, observationJSON);
			if(!error.isEmpty()) {
				ToastCompat.makeText(ctx, getString(R.string.INVALID_OBSERVATION) + ": " + error, Toast.LENGTH_LONG).show();
				return;
			}

			// The returned project JSON replaces the held copy, so later lookups include this
			// observation.
			projectJSON= JSONutils.saveObservation(ctx, projectJSON, visitId, sampleId, observationJSON);

			SpeciesDB speciesDB= new SpeciesDB(ctx).open();
			speciesDB.updateLastUsed(speciesId);
			speciesDB.close();

			CacheDB cacheDB= new CacheDB(ctx).open();
			cacheDB.updateLastUsed(speciesId);
			cacheDB.close();

			// Species and info are always remembered. Spinner values and "var_<id>" variable
			// values are remembered only for species observations.
			savedValuesJSON.put("speciesId", JSONutils.getJSONInt(observationJSON, Constants.JSON_OBSERVATION_SPECIES_ID));
			savedValuesJSON.put("info", JSONutils.getJSONString(observationJSON, Constants.JSON_OBSERVATION_INFO));
			if(!isMarker) {
				savedValuesJSON.put("activityId", JSONutils.getJSONInt(observationJSON, Constants.JSON_OBSERVATION_ACTIVITY_ID));
				savedValuesJSON.put("lifestageId", JSONutils.getJSONInt(observationJSON, Constants.JSON_OBSERVATION_LIFESTAGE_ID));
				savedValuesJSON.put("scaleId", JSONutils.getJSONInt(observationJSON, Constants.JSON_OBSERVATION_SCALE_ID));
				savedValuesJSON.put("subjectId", JSONutils.getJSONInt(observationJSON, Constants.JSON_OBSERVATION_SUBJECT_ID));
				savedValuesJSON.put("sex_", JSONutils.getJSONString(observationJSON, Constants.JSON_OBSERVATION_SEX));
				for (int i= 0; i < variables.length(); i++) {
					JSONObject variable= variables.getJSONObject(i);
					String variableId= JSONutils.getJSONString(variable, Constants.JSON_OBSERVATION_VARIABLE_ID);
					String value= JSONutils.getJSONString(variable, Constants.JSON_OBSERVATION_VARIABLE_VALUE);
					savedValuesJSON.put("var_" + variableId, value);
				}
			}
			settings.setSavedValues(savedValuesJSON);

			ProjectsDB projectsDB= new ProjectsDB(ctx).open();
			projectsDB.setStatus(projectId, 40);
			projectsDB.close();

			// The input alert setting picks the feedback: 1 a toast, 2 a sound, 3 a 200 ms
			// vibration. Any other value gives none.
			int alert= F.toIntSafe(settings.getInvoerAlert());
			switch (alert) {
				case 1:
					ToastCompat.makeText(this, R.string.OBSERVATION_SAVED, Toast.LENGTH_SHORT).show();
					break;
				case 2:
					MediaPlayer mp= MediaPlayer.create(this, R.raw.button37);
					mp.start();
					break;
				case 3:
					Vibrator v= (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					if (v != null) {
						v.vibrate(200);
					}
					break;
			}

			//zo nodig, de database opslaan
			int iObservationBackupCounter= settings.incObsBackupCounter();
			// Backs up the project data on every tenth save, for example when the counter reaches
			// 10 or 20.
			if (iObservationBackupCounter % 10 == 0) {
				F.backupProjectdata(ctx);
			}
			/** als gps/network uit was gezet */
			if(gpsNetUitgezet){
				gpsNetUitgezet= false;
				F.confirmDialog(this, GPS_WEER_AANZETTEN, R.drawable.question, R.string.QUESTION, getString(R.string.GPS_WEER_AANZETTEN));
			}

			// Updating returns RESULT_OK to the caller and closes. Adding resets the form for the
			// next observation.
			if (currentInsertUpdateModus == 2) {
				setResult(Activity.RESULT_OK, getIntent());
				finish();
			} else {
				if (settings.getToelichting().startsWith("*")) {
					etInfo.setText(settings.getToelichting());
				}else {
					etInfo.setText("");
				}

				// Without remembering, the form resets: species is cleared unless exactly one is
				// allowed, count is 1, spinners get defaults and marker mode is turned off.
				if(!settings.rememberSpeciesOn()) {
					isMarker = false;
					if (!exactlyOneSpecies) {
						speciesId = 0;
						btSpecies.setText(getString(R.string.SELECT_SPECIES));
					}
					etAbundance.setText("1");
					setActivitySpinner(false, 0);
					setLifestageSpinner();
					setScaleSpinner();
					setSubjectSpinner();
					setSex();
					setScreenAsMarkerOrSpecies();
				}

				JSONutils.addVariablesToScreenForEdit(ctx, projectJSON, observationJSON, protocolId, 2, currentInsertUpdateModus);
				F.setTableLayout(ctx, true);
				if(!settings.rememberSpeciesOn()) {
					etAbundance.requestFocus();
				}

				// Setting the count fires its TextWatcher, which marks the form as edited. The
				// flag is therefore cleared again after the setText.
				observationChanged= false;

				etAbundance.setText("1");

				observationChanged= false;
				MyTimerTask timerTask= new MyTimerTask();
				long delayMillis= 500;
				Timer timer= new Timer();
				timer.schedule(timerTask, delayMillis);
			}
		} catch (JSONException e) {
			F.debugLog(ctx, "saveObservation", e);
		}
	}

	/** ontdubbel velden van field_variable */
	private void identifyDoubleNames(){
		// Groups rows tagged "var_1_<id>" by their label text. Where two or more rows share a
		// label, each of them is relabeled with its own variable description through
		// renameVariable.
		HashMap<String, List<String>> varIdsByName= new HashMap<>();
		TableLayout tlFields= (TableLayout) ((Activity) ctx).findViewById(R.id.tableLayout);
		TableRow tableRow;
		for (int c= tlFields.getChildCount() - 1; c >= 0; c--) {
			tableRow= (TableRow) tlFields.getChildAt(c);
			Object rowTag= tableRow.getTag();
			if(rowTag != null) {
				String tag= rowTag.toString();
				if(tag.startsWith("var_1_")){
					String varid= tag.substring(6);
					String coupleName= ((TextView) tableRow.getChildAt(0)).getText().toString();
					List<String> varIds= new ArrayList<>();
					if(varIdsByName.containsKey(coupleName)){
						varIds= varIdsByName.get(coupleName);
					}
					if(varIds != null){
						varIds.add(varid);
						varIdsByName.put(coupleName, varIds);
					}
				}
			}
		}
		for (Map.Entry<String, List<String>> entry : varIdsByName.entrySet()){
			String coupleName= entry.getKey().toString();
			List<String> varIds= entry.getValue();
			if(varIds.size() > 1){
				for(int i= 0; i < varIds.size(); i++){
					renameVariable(varIds.get(i));
				}
			}
		}
	}

	/**
	 * Replaces the label of the row tagged "var_1_<varid>" with that variable's description. An
	 * empty or null description leaves the label unchanged. Only the first matching row is
	 * changed.
	 */
	private void renameVariable(String varid){
		VariableDB variableDB= new VariableDB(ctx).open();
		String coupleName= variableDB.getDesc(F.toIntSafe(varid));
		variableDB.close();
		if((coupleName == null) || (coupleName.length() == 0)){
			return;
		}
		TableRow tableRow;
		TableLayout tlFields= (TableLayout) ((Activity) ctx).findViewById(R.id.tableLayout);
		for (int c= tlFields.getChildCount() - 1; c >= 0; c--) {
			tableRow= (TableRow) tlFields.getChildAt(c);
			Object rowTag= tableRow.getTag();
			if(rowTag != null) {
				String tag= rowTag.toString();
				if(tag.equals("var_1_" + varid)){
					TextView textView= (TextView) tableRow.getChildAt(0);
					textView.setText(coupleName);
					break;
				}
			}
		}
	}

	/**
	 * Opens the map activity with the full form state so the map can place the observation or
	 * return a location. The stored location id is read before setObservationJSON runs, because
	 * updating removes it there.
	 */
	private void requestNewLocation(){
		String observationLocationId= JSONutils.getJSONString(observationJSON, Constants.JSON_OBSERVATION_LOCATION_ID);
		F.debugLog(ctx, "requestNewLocation", observationLocationId);
		setObservationJSON();  //dit weer opslaan, is nodig, anders bestaan de waarneemgegevens in het venster van kaartkeuze niet
		Intent i= new Intent(this, nl.selriro.wrnpro.locatie.Map.class);
		// With no species chosen, the visit's first "speciesId;activityId" pair is sent instead of
		// the form's values.
		if(speciesId == 0) {
			ArrayList<String> visitSpeciesActivities = JSONutils.getVisitSpeciesActivities(ctx, projectJSON, visitId);
			if(visitSpeciesActivities.size() > 0) {
				String[] speciesActivity = visitSpeciesActivities.get(0).split(";");
				int speciesId= F.toIntSafe(speciesActivity[0]);
				int activityId= F.toIntSafe(speciesActivity[1]);
				i.putExtra("species_id", speciesId);
				i.putExtra("activity_id", activityId);
			}
		}else{
			i.putExtra("species_id", speciesId);
			int activityId= 0;
			try {
				activityCursor.moveToPosition(F.getSpinnerPosition(spActivity));
				activityId= activityCursor.getInt(activityCursor.getColumnIndex("id"));
			} catch(Exception e){
			}
			i.putExtra("activity_id", activityId);
		}

		i.putExtra("observation_json", observationJSON.toString());

		i.putExtra("project_id", projectId);
		i.putExtra("visit_id", visitId);
		i.putExtra("sample_id", sampleId);
		i.putExtra("observation_id", observationId);
		i.putExtra("location_id", observationLocationId);
		i.putExtra("lat", currentLocation.getLatitude());
		i.putExtra("lon", currentLocation.getLongitude());
		i.putExtra("zoom", zoom);
		i.putExtra("specieslist_id", allowedSpecieslistIdByProtocol);
		i.putExtra("level", 2);
		i.putExtra("modus", 4);
		i.putExtra("modus_insert_update", currentInsertUpdateModus);
		i.putExtra("marker", isMarker);

		// Sex is sent with the same position mapping that setSex uses.
		int sexPosition= F.getSpinnerPosition(spSex);
		if(sexPosition == 1) {
			i.putExtra("sex", "M");
		}else if(sexPosition == 2) {
			i.putExtra("sex", "F");
		}else{
			i.putExtra("sex", "U");
		}

		int lifestageId= 0;
		try {
			lifestageCursor.moveToPosition(F.getSpinnerPosition(spLifestage));
			lifestageId= lifestageCursor.getInt(lifestageCursor.getColumnIndex("id"));
		}catch(Exception e){
			lifestageId= 0;
		}
		i.putExtra("lifestage_id", lifestageId);

		scaleCursor.moveToPosition(F.getSpinnerPosition(spScale));
		int scaleId = scaleCursor.getInt(scaleCursor.getColumnIndex("id"));
		i.putExtra("scale_id", scaleId);

		try {
			if(spScaleCode.getVisibility() == View.VISIBLE) {
				scaleCodeCursor.moveToPosition(F.getSpinnerPosition(spScaleCode));
				int scalecodeId= scaleCodeCursor.getInt(scaleCodeCursor.getColumnIndex("id"));
				i.putExtra("scalecode_id", scalecodeId);
			}
		} catch (Exception e) {
			i.putExtra("scalecode_id", 0);
		}

		subjectCursor.moveToPosition(F.getSpinnerPosition(spSubject));
		int subjectId= subjectCursor.getInt(subjectCursor.getColumnIndex("id"));
		i.putExtra("subject", subjectId);

		i.putExtra("info", etInfo.getText().toString());

        startActivityForResult(i, SELECT_LOCATION_ON_MAP);
    }

	/**
	 * Handles the results of the started screens and always ends with checkAllowSave.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case SOORTKIEZEN: {
				if (resultCode == RESULT_OK) {
					observationChanged= true;
					int oldSpeciesId= speciesId;
					speciesId= data.getIntExtra("species_id", 0);
					// When the protocol fixes no species list, the spinners are rebuilt only if
					// the old and new species belong to different group sets. Groups [1,2] and
					// [2,1] count as equal, while [3] triggers a rebuild.
					if(allowedSpecieslistIdByProtocol == 0) {   // reset only when the specieslist is not determined by the protocol
						SpeciesDB speciesDB = new SpeciesDB(ctx).open();
						ArrayList<Integer> speciesGroupsOld = speciesDB.getSpeciesgroupIds(oldSpeciesId);
						ArrayList<Integer> speciesGroupsNew = speciesDB.getSpeciesgroupIds(speciesId);
						speciesDB.close();
						if (!(speciesGroupsOld.containsAll(speciesGroupsNew) && (speciesGroupsNew.containsAll(speciesGroupsOld)))) {
							setActivitySpinner(false, 0);
							setLifestageSpinner();
							setScaleSpinner();
							setSubjectSpinner();
							setSex();
						}
					}
					SpeciesDB speciesDB = new SpeciesDB(ctx).open();
					btSpecies.setText(speciesDB.getName(speciesId));
					speciesDB.close();
				}
				break;
			}
			case SELECT_LOCATION_ON_MAP:{
				// A map result fixes the location and removes the other kind of location from
				// observationJSON, so only an id or only coordinates remain. A species returned by
				// the map replaces the form's species and activity. Zoom falls back to 7.
				if(resultCode == RESULT_OK){
					if(data != null){
						turnOffLocationListener();
						locationId= data.getStringExtra("location_id");
						F.debugLog(ctx, "onActivityResult", locationId);
						double lat= data.getDoubleExtra("lat", 0);
						double lon= data.getDoubleExtra("lon", 0);
						if ((locationId != null) && (!locationId.isEmpty())) {
							JSONutils.put(observationJSON, Constants.JSON_OBSERVATION_LOCATION_ID, locationId);
							JSONutils.remove(observationJSON, Constants.JSON_OBSERVATION_LATITUDE);
							JSONutils.remove(observationJSON, Constants.JSON_OBSERVATION_LONGITUDE);
						} else {
							locationId= "";
							currentLocation= new Coordinate(lat, lon);
							JSONutils.put(observationJSON, Constants.JSON_OBSERVATION_LATITUDE, lat);
							JSONutils.put(observationJSON, Constants.JSON_OBSERVATION_LONGITUDE, lon);
							JSONutils.remove(observationJSON, Constants.JSON_OBSERVATION_LOCATION_ID);
						}
						if (data.getIntExtra("species_id", 0) > 0) {
							speciesId= data.getIntExtra("species_id", 0);
							SpeciesDB speciesDB= new SpeciesDB(ctx).open();
							String name= speciesDB.getName(speciesId);
							speciesDB.close();
							btSpecies.setText(name);
							int activityId= data.getIntExtra("activity_id", 0);
							if (activityId >= 0) {
								JSONutils.put(observationJSON, Constants.JSON_OBSERVATION_ACTIVITY_ID, activityId);
								setActivitySpinner(true, activityId);
							}
						}

						// Setting this makes the next save offer to turn GPS back on.
						gpsNetUitgezet= true;
						hasFixedLocation= true;
						currentLocation= new Coordinate(lat, lon);
						F.debugLog(ctx, "5", currentLocation.toString(ctx, false, false, false));
						zoom= data.getFloatExtra("zoom", 7.0F);
						refreshLocation();
					}
				}else{
					// A cancelled map that already recorded an observation ("kaart_wn_opgevoerd")
					// leaves the form marked as unchanged.
					if((resultCode == RESULT_CANCELED) && (data != null)) {
						observationChanged= !data.getBooleanExtra("kaart_wn_opgevoerd", false);    //dan veranderd niets...
					}
				}
				break;
			}
			/** gebied kiezen */
			case SELECT_LOCATION_FROM_LIST:
				// An empty id with a project, visit or sample label is resolved to that object's
				// own location id or coordinates. An empty id stores the coordinates, and a
				// non-empty one stores the id.
				if(resultCode == RESULT_OK){
					if(data != null){
						locationId= data.getStringExtra("location_id");
						if((locationId != null) && (locationId.length() == 0)){
							String locationName= data.getStringExtra("location_name");
							if(locationName != null) {
								if (locationName.equals(getString(R.string.LOCATION_PROJECT))) {
									locationId= JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_LOCATION_ID);
									currentLocation= new Coordinate(JSONutils.getJSONDouble(projectJSON, Constants.JSON_PROJECT_LATITUDE),
											JSONutils.getJSONDouble(projectJSON, Constants.JSON_PROJECT_LONGITUDE));
								} else if (locationName.equals(getString(R.string.LOCATION_VISIT))) {
									locationId= JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_LOCATION_ID);
									currentLocation= new Coordinate(JSONutils.getJSONDouble(visitJSON, Constants.JSON_VISIT_LATITUDE),
											JSONutils.getJSONDouble(visitJSON, Constants.JSON_VISIT_LONGITUDE));
								} else if (locationName.equals(getString(R.string.LOCATION_SAMPLE))) {
									locationId= JSONutils.getJSONString(sampleJSON, Constants.JSON_SAMPLE_LOCATION_ID);
									currentLocation= new Coordinate(JSONutils.getJSONDouble(sampleJSON, Constants.JSON_SAMPLE_LATITUDE),
											JSONutils.getJSONDouble(sampleJSON, Constants.JSON_SAMPLE_LONGITUDE));
								}
								if(locationId.length() == 0){
									JSONutils.remove(observationJSON, Constants.JSON_OBSERVATION_LOCATION_ID);
									JSONutils.put(observationJSON, Constants.JSON_OBSERVATION_LATITUDE, currentLocation.getLatitude());
									JSONutils.put(observationJSON, Constants.JSON_OBSERVATION_LONGITUDE, currentLocation.getLongitude());
								}else{
									JSONutils.put(observationJSON, Constants.JSON_OBSERVATION_LOCATION_ID, locationId);
								}
							}
						}
						// A named location replaces currentLocation with an empty Coordinate. The
						// name, not coordinates, then describes the place.
						if(locationId.length() != 0) currentLocation= new Coordinate();
						F.debugLog(ctx, "4", currentLocation.toString(ctx, false, false, false));
						turnOffLocationListener();
						gpsNetUitgezet= true;
						hasFixedLocation= true;
						refreshLocation();
					}
			}
				break;
			case SWITCH_VISIT:
				// The switched-visit result goes straight back to this activity's caller, and this
				// screen closes.
				if (resultCode == RESULT_OK) {
					if(data != null) {
						setResult(Activity.RESULT_OK, data);
						finish();
					}
				}
				break;
			case INCIDENTAL_SIGHTING:{
				// On return from the incidental sighting screen, this form goes back to a regular
				// sighting whatever the result.
				isIncidentalObservation= false;
				break;
			}
		}
		checkAllowSave();
	}

	/**
	 * Starts the search animation before refreshLocation, so the running-animation flag is already
	 * false and no second loop starts. It then starts the one-second polling loop.
	 */
	private void turnOnLocationListener(){
		F.debugLog(ctx, "turnOnLocationListener");
		stopLocationSearchAnimation= false;
		setLocationSearchTimer();

		hasFixedLocation= false;
		refreshLocation();
		setTimer();
	}

	/**
	 * Fixes the location. The animation loop stops at its next tick because the flag is set.
	 */
	private void turnOffLocationListener(){
		F.debugLog(ctx, "turnOffLocationListener");
		stopLocationSearchAnimation= true;
		hasFixedLocation= true;
		refreshLocation();
	}

	/**
	 * Removes the previous runnable first, so only one polling loop runs. The loop posts itself
	 * every 1000 ms until onDestroy clears the handler.
	 */
	protected void setTimer() {
		taskHandler.removeCallbacks(timerTask);
		timerTask= new Runnable() {
			public void run() {
				runNextTask();
				taskHandler.postDelayed(this, 1000);
			}
		};
		taskHandler.postDelayed(timerTask, 1000);
	}

    /**
     * Polls only in adding modi with a valid location, refreshing the save state and the location
     * display.
     */
    protected void runNextTask() {
	    if ((currentInsertUpdateModus == 1) || (currentInsertUpdateModus == 9)) {
			if (currentLocation != null) {
				if(currentLocation.isValid()) {
					checkAllowSave();
					refreshLocation();
				}
            }
        }
    }

	/**
	 * Builds the date picker from the date string: year at 0-4, month at 5-7 minus 1 (picker
	 * months start at 0), day at 8-10. A null or short date throws and falls back to today. The
	 * time picker uses hours at 0-2 and minutes at 3-5, falling back to 12:00.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_DATUM: {
				try {
					int jaar= F.toIntSafe(date.substring(0, 4));
					int maand= F.toIntSafe(date.substring(5, 7)) - 1;
					int dag= F.toIntSafe(date.substring(8, 10));
					return new DatePickerDialog(this, dateSetListener,
							jaar, maand, dag);
				} catch (Exception e) {
					Date datetime= new Date();
					String strDate= Constants.df.format(datetime);
					int jaar= F.toIntSafe(strDate.substring(0, 4));
					int maand= F.toIntSafe(strDate.substring(5, 7)) - 1;
					int dag= F.toIntSafe(strDate.substring(8, 10));
					return new DatePickerDialog(this, dateSetListener,
							jaar, maand, dag);
				}
			}
			case DIALOG_TIJD: {
				try {
					int uur= F.toIntSafe(F.safeSubstring(time, 0, 2));
					int minuut= F.toIntSafe(F.safeSubstring(time, 3, 5));
					return new TimePickerDialog(this, timeSetListener,
							uur, minuut, true);
				} catch (Exception e) {
					return new TimePickerDialog(this, timeSetListener,
							12, 0, true);
				}
			}
		} // case
		return null;
	}

    /**
     * The deprecated Date constructor takes the year minus 1900 and a month starting at 0, which
     * matches the picker's values. The result is formatted and rechecked for save.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener= new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int jaar, int maand, int dag) {
			Date newdate= new Date(jaar-1900, maand, dag);
			date= Constants.df.format(newdate);
			btDate.setText(date);
			checkAllowSave();
		}
	};

    private TimePickerDialog.OnTimeSetListener timeSetListener= new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int uur, int minuut) {
			// Seconds are always "00", so 9 and 5 give "09:05:00".
			time= F.paddedZeros(uur, 2) + ":" + F.paddedZeros(minuut, 2) + ":00";
			btTime.setText(time);
		}
	};

	@Override
	public void onBackPressed() {
		// Asks for confirmation only when the form was edited. Both ways out return
		// RESULT_CANCELED with the launch intent.
		if (observationChanged) {
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert)
					.setTitle(R.string.CLOSE_WINDOW)
					.setMessage(R.string.CLOSE_WINDOW_SURE)
					.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(Activity.RESULT_CANCELED, ((Activity) ctx).getIntent());	//return to mapscreen and refresh screen
							finish();
						}
					})
					.setNegativeButton(R.string.NO, null)
					.show();
		}else{
			setResult(Activity.RESULT_CANCELED, ((Activity) ctx).getIntent());	//return to mapscreen and refresh screen
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.observation_insert_update, menu);
		this.menu= menu;
		// Returning false hides the menu, so it appears only when adding.
		return (currentInsertUpdateModus == 1);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		// Hides the menu while this form is on the incidental sightings visit, found by its visit
		// number label.
		return !JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_NUMBER).equals(getString(R.string.INCIDENTAL_SIGHTINGS));
	}

	@Override
	public void onConfirmDialog(int callerID, int response) {
		if(callerID == GPS_WEER_AANZETTEN){
			// Yes drops any named or fixed location and restarts GPS following.
			if(response == DialogInterface.BUTTON_POSITIVE){
				turnOnLocationListener();
				hasFixedLocation= false;
				locationId= "";
				refreshLocation();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopTrackRecording= true;
		// Stops both handler loops (polling and animation) before closing the spinner cursors.
		// Errors while closing are only logged.
		taskHandler.removeCallbacksAndMessages(null);
		try {
			if (activityCursor != null) {
				if (!activityCursor.isClosed()) {
					activityCursor.close();
				}
			}
			if (lifestageCursor != null) {
				if (!lifestageCursor.isClosed()) {
					lifestageCursor.close();
				}
			}
			if (scaleCursor != null) {
				if (!scaleCursor.isClosed()) {
					scaleCursor.close();
				}
			}
			if (scaleCodeCursor != null) {
				if (!scaleCodeCursor.isClosed()) {
					scaleCodeCursor.close();
				}
			}
			if (subjectCursor != null) {
				if (!subjectCursor.isClosed()) {
					subjectCursor.close();
				}
			}
		}catch (Exception e){
			F.debugLog(ctx, "onDestroy", e);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keeps location mode, coordinates with accuracy, date, time, species, count and scalecode
		// position across recreation.
		outState.putBoolean("hasFixedLocation", hasFixedLocation);
		outState.putDouble("latitude", currentLocation.getLatitude());
		outState.putDouble("longitude", currentLocation.getLongitude());
		outState.putInt("accuracy", currentLocation.getAccuracy());
		outState.putString("datum", btDate.getText().toString());
		outState.putString("tijd", btTime.getText().toString());
		outState.putInt("speciesId", speciesId);
		outState.putString("abundance", etAbundance.getText().toString());
		outState.putInt("scalecodepos", F.getSpinnerPosition(spScaleCode));
        super.onSaveInstanceState(outState);
    }

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
        hasFixedLocation= savedInstanceState.getBoolean("hasFixedLocation");
        currentLocation= new Coordinate(savedInstanceState.getDouble("latitude"), savedInstanceState.getDouble("longitude"), savedInstanceState.getInt("accuracy"));
		F.debugLog(ctx, "7", currentLocation.toString(ctx, false, false, false));
        btDate.setText(savedInstanceState.getString("datum"));
        btTime.setText(savedInstanceState.getString("tijd"));
        speciesId= savedInstanceState.getInt("speciesId");
        etAbundance.setText(savedInstanceState.getString("abundance"));
		// The scalecode position is applied one second later, after spinner callbacks such as the
		// scale listener, which replaces the scalecode adapter, have had time to run.
		spScaleCode= findViewById(R.id.spScalecode);
		final int iPositionScaleCode= savedInstanceState.getInt("scalecodepos");
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				spScaleCode.setSelection(iPositionScaleCode);
			}
		}, 1000);
		F.debugLog(ctx, "onRestoreInstanceState", iPositionScaleCode);

		// Resumes GPS following or the fixed location, according to the restored flag.
		if(hasFixedLocation) {
			turnOffLocationListener();
		}else {
			turnOnLocationListener();
		}
        refreshLocation();
        if(speciesId != 0) {
            SpeciesDB speciesDB= new SpeciesDB(ctx).open();
            btSpecies.setText(speciesDB.getName(speciesId));
            speciesDB.close();
        }
		checkAllowSave();
	}

	/**
	 * Posts a 250 ms frame loop that runs until stopLocationSearchAnimation becomes true.
	 */
	protected void setLocationSearchTimer() {
		stopLocationSearchAnimation= false;
		final Runnable task= new Runnable() {
			public void run() {
				/** setNextTask */
				runNextLocationSearchTask();
				/** een nieuwe task aanvragen */
				if(stopLocationSearchAnimation){
					return;
				}
				taskHandler.postDelayed(this, 250);
			}
		};
		taskHandler.postDelayed(task, 250);
	}

	// DrawableIds: 1.ic_locationsearch1 t/m 4.ic_locationsearch4
	protected void runNextLocationSearchTask(){
		// Cycles the GPS icon through frames 1 to 4. After 4 the index wraps, so 4 becomes 5,
		// which resets to 1.
		if (!stopLocationSearchAnimation) {
			iLocationSearchIndex++;
			if (iLocationSearchIndex > 4) {
				iLocationSearchIndex= 1;
			}
			switch (iLocationSearchIndex) {
				case 1:
				default:
					locationSearchMapIconId= R.drawable.ic_locationsearch1;
					break;
				case 2:
					locationSearchMapIconId= R.drawable.ic_locationsearch2;
					break;
				case 3:
					locationSearchMapIconId= R.drawable.ic_locationsearch3;
					break;
				case 4:
					locationSearchMapIconId= R.drawable.ic_locationsearch4;
					break;
			}
			ibGps.setImageResource(locationSearchMapIconId);
		}
	}

	/**
	 * In marker mode, hides the species button, the scale, sex, life stage, activity and subject
	 * rows, and every table row between the subject row and the info row. The species mode shows
	 * them again. Only marker mode calls setScalecodeVisibility, which does not read the scale
	 * cursor for markers.
	 */
	private void setScreenAsMarkerOrSpecies(){
		int iVisibility= isMarker ? View.GONE : View.VISIBLE;
		findViewById(R.id.btSpecies).setVisibility(iVisibility);
		findViewById(R.id.tableRowScale).setVisibility(iVisibility);
		findViewById(R.id.tableRowSex).setVisibility(iVisibility);
		findViewById(R.id.tableRowLifestage).setVisibility(iVisibility);
		findViewById(R.id.tableRowActivity).setVisibility(iVisibility);
		findViewById(R.id.tableRowSubject).setVisibility(iVisibility);
		setSpeciesMarkerSwitch();
		if(isMarker) {
			setScalecodeVisibility();
		}

		TableLayout tl= findViewById(R.id.tableLayout);
		TableRow trSubject= findViewById(R.id.tableRowSubject);
		TableRow trInfo= findViewById(R.id.tableRowInfo);
		int indexSubject= tl.indexOfChild(trSubject);
		int indexInfo= tl.indexOfChild(trInfo);
		for(int i= indexSubject+1; i < indexInfo; i++){
			tl.getChildAt(i).setVisibility(iVisibility);
		}
	}
}
