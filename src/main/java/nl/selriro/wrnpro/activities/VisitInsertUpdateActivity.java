/*
 * Lets the user add a visit (modus 1) or edit one (modus 2) inside a project's JSON document.
 * onCreate checks the extras, loads the project, fills the fields either from the stored visit or
 * from defaults (today, the project's location, the project's first protocol), fills the protocol
 * spinner from ProtocolDB and builds the variable rows through JSONutils. Date and time pickers
 * and the two location pickers update the fields and the working visitJSON, and checkAllowSave
 * enables Save only when the dates fit the project. saveVisit assembles the visit, with location,
 * protocol flags, dates, variables and samples, writes it into the project, sets the project
 * status and hands the ids back to the caller. The static visitChanged flag, set by edits and
 * cleared by a timer half a second after start, decides whether leaving asks for confirmation.
 */
package nl.selriro.wrnpro.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.drakeet.support.toast.ToastCompat;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.data.JSONutils;
import nl.selriro.wrnpro.database.LocationDB;
import nl.selriro.wrnpro.database.ProjectsDB;
import nl.selriro.wrnpro.database.ProtocolDB;
import nl.selriro.wrnpro.domein.Coordinate;
import nl.selriro.wrnpro.locatie.GpsPortal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitInsertUpdateActivity extends BasicActivity {
  /**
   * Request codes for startActivityForResult; onActivityResult uses them to tell a map pick from a
   * list pick.
   */
  private static final int SELECT_LOCATION_ON_MAP = 998;
  private static final int SELECT_LOCATION_FROM_LIST = 999;
  /**
   * Dialog ids passed to showDialog and switched on in onCreateDialog.
   */
  private static final int DIALOG_DATE_FROM = 1;
  private static final int DIALOG_DATE_TO = 2;
  private static final int DIALOG_TIME_FROM = 3;
  private static final int DIALOG_TIME_TO = 4;
  /**
   * Static so that the static MyTimerTask can reset it; it is shared by every instance of this
   * screen and is not tied to the activity's lifetime.
   */
  public static boolean visitChanged = false;

  private EditText etVisitNumber;
  private EditText etInfo;
  private Spinner spProtocol;

  private Button btDateFrom;
  private Button btDateTo;
  private Button btTimeFrom;
  private Button btTimeTo;
  private Button btSave;
  private Button btLocation;

  /**
   * 1 means insert and 2 means update; any other non-zero value is treated as update by the
   * branches below.
   */
  private int modus = 1;
  private String projectId;
  private String visitId;
  /**
   * The protocol currently chosen; the spinner listener compares against it so that selecting the
   * same protocol again does not rebuild the variable rows.
   */
  private int protocolId;
  /**
   * dateFrom is assigned in both branches of onCreate; the other three start empty so that an
   * insert shows blank end date and times.
   */
  private String dateFrom;
  private String timeFrom = "";
  private String dateTo = "";
  private String timeTo = "";

  /**
   * Replaced by the document returned from JSONutils.saveVisit when the visit is stored.
   */
  private JSONObject projectJSON;
  /**
   * Working copy that holds the chosen location id or coordinates; in insert mode it starts as an
   * empty object, and saveVisit reads only the location from it.
   */
  private JSONObject visitJSON;
  /**
   * Kept as a field because the spinner listener moves it to a position to read that row's
   * protocol id.
   */
  private Cursor protocolCursor;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.visit_insert_update);

    // Bundle.getInt returns 0 when the extra is absent, so a missing modus is caught here.
    modus = bundle.getInt("modus");
    if (modus == 0) {
      ToastCompat.makeText(ctx, getString(R.string.ERROR) +": Geen modus", Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    projectId = bundle.getString("project_id");
    if (projectId == null) {
      ToastCompat.makeText(ctx, getString(R.string.ERROR) +": Geen project", Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    visitId = bundle.getString("visit_id");
    // A visit id is required only for an update; an insert generates its own id when saving.
    if (modus == 2 && visitId == null) {
      ToastCompat.makeText(ctx, getString(R.string.ERROR) + ": Geen bezoek", Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

    if (modus == 1) {
      this.setTitle(R.string.ADD_VISIT);
    } else {
      this.setTitle(R.string.UPDATE_VISIT);
    }
    // Als het om de prod-installatie gaat dan geen waarschuwing
    if (!settings.getUseProd(ctx))
      setTitle(getTitle()+" "+getString(R.string.TESTVERSION));

    // Loaded once here; every later lookup of protocols, location and dates reads from this
    // object.
    projectJSON = JSONutils.getProjectJSON(ctx, projectId);


    // EditText components
    etVisitNumber = findViewById(R.id.etVisitNumber);
    // Limits the visit number to at most 20 characters.
    etVisitNumber.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
    etInfo = findViewById(R.id.etInfo);
    spProtocol = findViewById(R.id.spProtocol);

    btDateFrom = findViewById(R.id.btDateFrom);
    btDateTo = findViewById(R.id.btDateTo);
    btTimeFrom = findViewById(R.id.btTimeFrom);
    btTimeTo = findViewById(R.id.btTimeTo);
    btSave = findViewById(R.id.btSave);
    btLocation = findViewById(R.id.btLocation);


    // Take care of main Scroller
    ScrollView scroller = findViewById(R.id.scroller);
    // Children get focus first, but the scroller itself can also hold it; touching it takes focus
    // away from the text fields, and returning false leaves the touch to normal scrolling.
    scroller.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    scroller.setFocusable(true);
    scroller.setFocusableInTouchMode(true);
    scroller.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        v.requestFocusFromTouch();
        return false;
      }
    });


    if (modus == 2) {
      // Haal alle gegevens op uit het bestaande bezoek
      visitJSON = JSONutils.getVisit(ctx, projectJSON, visitId);

      dateFrom = JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_STARTDATE);
      // Stored times may carry seconds; keeping the first five characters turns "08:30:00" into
      // "08:30", the form the time picker and its listeners use.
      timeFrom = F.safeSubstring(JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_STARTTIME), 0, 5);
      dateTo = JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_ENDDATE);
      timeTo = F.safeSubstring(JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_ENDTIME), 0, 5);
      etVisitNumber.setText(JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_NUMBER));
      etInfo.setText(JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_INFO));
      protocolId = JSONutils.getJSONInt(visitJSON, Constants.JSON_VISIT_PROTOCOL_ID);
    } else { // Insert modus
      visitJSON = new JSONObject();

      // Een nieuw bezoek begint vandaag op de locatie van het project
      dateFrom = Constants.df.format(F.today());
      // With this setting on, a new visit also ends today, so both date buttons start with the
      // same value.
      if (settings.getSetFieldworkEndDate()) {
        dateTo = dateFrom;
      }
      JSONutils.put(visitJSON, Constants.JSON_VISIT_LOCATION_ID, JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_LOCATION_ID));
      double lat = JSONutils.getJSONDouble(projectJSON, Constants.JSON_PROJECT_LATITUDE);
      double lon = JSONutils.getJSONDouble(projectJSON, Constants.JSON_PROJECT_LONGITUDE);
      // Coordinates are copied only when they form a valid point, so a project without them gives
      // the visit just its location id.
      if (new Coordinate(lat, lon).isValid()) {
        JSONutils.put(visitJSON, Constants.JSON_VISIT_LATITUDE, lat);
        JSONutils.put(visitJSON, Constants.JSON_VISIT_LONGITUDE, lon);
      }
      etVisitNumber.setText("");
      etInfo.setText("");
      // A new visit defaults to the first protocol listed in the project.
      protocolId = JSONutils.getJSONInt(JSONutils.getJSONArray(projectJSON, Constants.JSON_PROJECT_PROTOCOLS), 0);
    }
    btDateFrom.setText(dateFrom);
    btTimeFrom.setText(timeFrom);
    btDateTo.setText(dateTo);
    btTimeTo.setText(timeTo);

    // In insert mode these are the project coordinates copied above; in update mode they are the
    // stored visit's own.
    double lat = JSONutils.getJSONDouble(visitJSON, Constants.JSON_VISIT_LATITUDE);
    double lon = JSONutils.getJSONDouble(visitJSON, Constants.JSON_VISIT_LONGITUDE);
    LocationDB locationDB = new LocationDB(ctx).open();
    // Passes the visit id only when updating, and the final flag is true only for an insert.
    String locatieNaam = locationDB.getLocationName(JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_LOCATION_ID), new Coordinate(lat, lon), projectJSON, modus == 2 ? visitId : "", "", modus == 1);
    btLocation.setText(locatieNaam);
    // The location database is opened only for this lookup and closed straight after.
    locationDB.close();

    // De protocollen van het project (ProtocolDB neemt protocol 0 altijd mee)
    JSONArray projectProtocols = JSONutils.getJSONArray(projectJSON, Constants.JSON_PROJECT_PROTOCOLS);
    // Copies the project's protocol ids into a plain int array for ProtocolDB.getProtocols.
    int[] protocolIds = new int[projectProtocols.length()];
    for (int i = 0; i < projectProtocols.length(); i++) {
      protocolIds[i] = JSONutils.getJSONInt(projectProtocols, i);
    }
    ProtocolDB protocolDB = new ProtocolDB(ctx).open();
    protocolCursor = protocolDB.getProtocols(protocolIds);
    SimpleCursorAdapter protocolCursorAdapter = new SimpleCursorAdapter(ctx, android.R.layout.simple_spinner_item, protocolCursor,
        new String[]{"name"}, new int[]{android.R.id.text1}, 0);
    protocolCursorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spProtocol.setAdapter(protocolCursorAdapter);
    // Selects the row whose "id" equals protocolId; if no row matches, the spinner keeps its first
    // row.
    for (int i = 0; i < protocolCursor.getCount(); i++) {
      protocolCursor.moveToPosition(i);
      if (protocolCursor.getInt(protocolCursor.getColumnIndex("id")) == protocolId) {
        spProtocol.setSelection(i);
        break;
      }
    }
    if (modus == 2) {
      // Het protocol kan alleen gewijzigd worden zolang het bezoek geen waarnemingen en geen eigen monsters heeft
      JSONArray samples = JSONutils.getJSONArray(visitJSON, Constants.JSON_VISIT_SAMPLES);
      // Protocols without samples still carry the single sample that saveVisit creates, so only
      // samples under a sample-using protocol count as the visit's own and lock the choice.
      boolean ownSamples = protocolDB.getUsesSample(protocolId) && samples.length() > 0;
      spProtocol.setEnabled(!ownSamples && !JSONutils.VisitHasObservations(ctx, projectId, visitId));
    }
    // Closed only after getUsesSample, which still needs the open database.
    protocolDB.close();

    spProtocol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The listener is attached after the initial selection, and the comparison below keeps the
        // callback for an already chosen row from rebuilding the rows or marking the visit
        // changed.
        protocolCursor.moveToPosition(position);
        int selectedProtocolId = protocolCursor.getInt(protocolCursor.getColumnIndex("id"));
        if (selectedProtocolId != protocolId) {
          // Ander protocol: de variabelen van dat protocol tonen
          protocolId = selectedProtocolId;
          // Rebuilds the variable rows at level 0 for the new protocol, the same call onCreate
          // makes.
          JSONutils.addVariablesToScreenForEdit(ctx, projectJSON, visitJSON, protocolId, 0, modus);
          F.setTableLayout(ctx, true);
          visitChanged = true;
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });
    // Added only after the fields were filled, so loading the stored number and info does not mark
    // the visit changed.
    TextWatcher textWatcher = new TextWatcher() {
      public void afterTextChanged(Editable s) {
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
        visitChanged = true;
      }
    };
    etVisitNumber.addTextChangedListener(textWatcher);
    etInfo.addTextChangedListener(textWatcher);

    // Haal de variabelen op die horen bij dit protocol. Maak voor elke variabele een rij in het scherm
    JSONutils.addVariablesToScreenForEdit(ctx, projectJSON, visitJSON, protocolId, 0, modus);

    // Called after the rows are built, as the spinner listener does after each rebuild.
    F.setTableLayout(ctx, true);

    // Runs once at start so that stored dates outside the project range already disable Save.
    checkAllowSave();

    // TimerTask die visitChanged weer op false zet nadat dit op true was gezet
    MyTimerTask myTask = new MyTimerTask();
    // The task runs once on the timer's own thread; any visitChanged set in the first half second,
    // including a user edit in that window, is cleared.
    Timer myTimer = new Timer();
    // Na 0,5 seconden
    myTimer.schedule(myTask, 500);
  }

  // Mag het bezoek worden opgeslagen
  private void checkAllowSave() {
    // Checks run in order and only the first failing rule sets the message. Dates are zero-padded
    // year-month-day strings, so compareTo gives chronological order. An empty end date skips
    // every end-date rule.
    String bericht = "";
    boolean magSave = true;
    String van = btDateFrom.getText().toString();
    String tot = btDateTo.getText().toString();
    String projectBegin = JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_STARTDATE);
    String projectEind = JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_ENDDATE);
    if (!F.validDate(van, false)) {
      magSave = false;
      bericht = "Begindatum is verplicht";
    } else if (tot.length() > 0 && van.compareTo(tot) > 0) {
      magSave = false;
      bericht = "Einddatum mag niet voor de begindatum liggen";
    } else if (van.compareTo(projectBegin) < 0) {
      magSave = false;
      bericht = "Begindatum bezoek mag niet voor de begindatum project (" + projectBegin + ") liggen";
    } else if (van.compareTo(projectEind) > 0) {
      magSave = false;
      bericht = "Begindatum bezoek mag niet na de einddatum project (" + projectEind + ") liggen";
    } else if (tot.length() > 0 && tot.compareTo(projectEind) > 0) {
      magSave = false;
      bericht = "Einddatum bezoek mag niet na de einddatum project (" + projectEind + ") liggen";
    }
    // Updated on every call, so a later valid date enables Save again; the toast appears only
    // while saving is blocked.
    btSave.setEnabled(magSave);
    if (!magSave) {
      ToastCompat.makeText(ctx, bericht, Toast.LENGTH_LONG).show();
    }
  }

  // ================================================================================================================================================
  public void onClick(View v) {
    // Several views route to this handler, and each branch tests the clicked view's id.
    if (v.getId() == R.id.btSave) {
      saveVisit();
    }
    if (v.getId() == R.id.btDateFrom) {
      // With Activity.showDialog, onCreateDialog runs only the first time for each id; later
      // clicks reuse that dialog as it was last left.
      showDialog(DIALOG_DATE_FROM);
    }
    if (v.getId() == R.id.btDateTo) {
      showDialog(DIALOG_DATE_TO);
    }
    if (v.getId() == R.id.btTimeFrom) {
      showDialog(DIALOG_TIME_FROM);
    }
    if (v.getId() == R.id.btTimeTo) {
      showDialog(DIALOG_TIME_TO);
    }
    if (v.getId() == R.id.btLocation) {
      Intent intent = new Intent(VisitInsertUpdateActivity.this, SelectLocationActivity.class);
      // Level 0 refers to the visit level, as in the variable calls that pass 0.
      intent.putExtra("level", 0);
      intent.putExtra("project_id", projectId);
      startActivityForResult(intent, SELECT_LOCATION_FROM_LIST);
      // Om te weten of het bezoek gewijzigd is
      visitChanged = true;
    }
    if (v.getId() == R.id.ibLocation) {
      // A stored location id alone is not enough here: without valid coordinates the map starts at
      // the centre of the location's geometry.
      String locationId = JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_LOCATION_ID);
      double lat = JSONutils.getJSONDouble(visitJSON, Constants.JSON_VISIT_LATITUDE);
      double lon = JSONutils.getJSONDouble(visitJSON, Constants.JSON_VISIT_LONGITUDE);
      // Het centrum van de locatie van het bezoek (of anders van het project) wordt gebruikt als startpunt
      if (!(new Coordinate(lat, lon).isValid())) {
        // With no location on the visit, the project's location gives the starting point.
        if (locationId.isEmpty()) {
          locationId = JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_LOCATION_ID);
        }
        LocationDB locationDB = new LocationDB(ctx).open();
        JSONObject locationGeom = locationDB.getGeom(locationId);
        locationDB.close();
        // F.locationCenter turns the stored geometry into one coordinate for the map's starting
        // point.
        Coordinate coordinate = F.locationCenter(locationGeom);
        lat = coordinate.getLatitude();
        lon = coordinate.getLongitude();
      }
      Intent intent = new Intent(VisitInsertUpdateActivity.this, GpsPortal.class);
      intent.putExtra("action", "nl.selriro.wrnpro.PROJ_LOC");
      // The whole project document goes along as text, together with the current mode, so the map
      // screen can work on this visit.
      intent.putExtra("project_json", projectJSON.toString());
      intent.putExtra("project_id", projectId);
      intent.putExtra("visit_id", visitId);
      intent.putExtra("lat", lat);
      intent.putExtra("lon", lon);
      intent.putExtra("level", 0);
      intent.putExtra("modus", 5);
      intent.putExtra("modus_insert_update", modus);
      startActivityForResult(intent, SELECT_LOCATION_ON_MAP);
      // Om te weten of het bezoek gewijzigd is
      visitChanged = true;
    }
  }

  /**
   * In update mode the stored visit is reloaded, so fields not edited here, such as samples and
   * the user, are kept and then overwritten by the screen values. Only the location comes from the
   * working visitJSON.
   */
  private void saveVisit() {
    try {
      String locationId = JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_LOCATION_ID);
      double lat = JSONutils.getJSONDouble(visitJSON, Constants.JSON_VISIT_LATITUDE);
      double lon = JSONutils.getJSONDouble(visitJSON, Constants.JSON_VISIT_LONGITUDE);
      JSONObject visitToSave = new JSONObject();
      if (modus == 1) {
        // Stored in the field as well, so the result intent below returns the new id.
        visitId = UUID.randomUUID().toString();
        visitToSave.put(Constants.JSON_VISIT_ID, visitId);
        visitToSave.put(Constants.JSON_VISIT_USER, settings.getUserName());
      } else {
        visitToSave = JSONutils.getVisit(ctx, projectJSON, visitId);
      }
      // Remembered before the protocol is overwritten, so a protocol change can be detected when
      // handling samples.
      int storedProtocolId = JSONutils.getJSONInt(visitToSave, Constants.JSON_VISIT_PROTOCOL_ID);

      Coordinate coordinate = new Coordinate(lat, lon);
      // The location name shown on the button is used for the lookup when no id is stored.
      if (locationId.length() == 0 && !coordinate.isValid()) {  // Geen id en geen coordinaten: id opzoeken via de getoonde naam
        LocationDB locationDB = new LocationDB(ctx).open();
        String locationName = btLocation.getText().toString();
        locationId = locationDB.getLocationId(locationName, projectJSON, projectId, visitId, "");
        locationDB.close();
      }
      // Een locatie-id of coordinaten
      if (locationId.length() > 0 || !coordinate.isValid()) {
        // A location id wins over coordinates and removes them; when there is neither, an empty id
        // is stored without coordinates.
        visitToSave.put(Constants.JSON_VISIT_LOCATION_ID, locationId);
        visitToSave.remove(Constants.JSON_VISIT_LATITUDE);
        visitToSave.remove(Constants.JSON_VISIT_LONGITUDE);
      } else {
        // Coordinates alone: the location id key is removed so only one kind of location is
        // stored.
        visitToSave.put(Constants.JSON_VISIT_LATITUDE, lat);
        visitToSave.put(Constants.JSON_VISIT_LONGITUDE, lon);
        visitToSave.remove(Constants.JSON_VISIT_LOCATION_ID);
      }
      visitToSave.put(Constants.JSON_VISIT_NUMBER, etVisitNumber.getText().toString());
      visitToSave.put(Constants.JSON_VISIT_PROTOCOL_ID, protocolId);
      ProtocolDB protocolDB = new ProtocolDB(ctx).open();
      boolean usesSample = protocolDB.getUsesSample(protocolId);
      // Both protocol flags are copied onto the visit as strings through F.boolean2string.
      visitToSave.put(Constants.JSON_VISIT_USE_SAMPLE, F.boolean2string(usesSample));
      visitToSave.put(Constants.JSON_VISIT_ALLOW_ZERO_COUNT, F.boolean2string(protocolDB.getAllowZeroCount(protocolId)));
      protocolDB.close();
      visitToSave.put(Constants.JSON_VISIT_STARTDATE, btDateFrom.getText().toString());
      visitToSave.put(Constants.JSON_VISIT_ENDDATE, btDateTo.getText().toString());
      visitToSave.put(Constants.JSON_VISIT_STARTTIME, btTimeFrom.getText().toString());
      visitToSave.put(Constants.JSON_VISIT_ENDTIME, btTimeTo.getText().toString());
      visitToSave.put(Constants.JSON_VISIT_INFO, etInfo.getText().toString());

      // De variabelen worden opgeslagen in de subarray VARIABLES
      JSONArray variablesArrayJSON = JSONutils.getVariables(ctx, projectJSON, 0, protocolId);
      visitToSave.put(Constants.JSON_VISIT_VARIABLES, variablesArrayJSON);

      // Monsters: een nieuw bezoek of een ander protocol begint zonder monsters
      JSONArray samples = JSONutils.getJSONArray(visitToSave, Constants.JSON_VISIT_SAMPLES);
      // Samples made under another protocol do not carry over; an insert also starts empty.
      if (modus == 1 || protocolId != storedProtocolId) {
        samples = new JSONArray();
      }
      if (!usesSample) {
        // Een protocol zonder monsters heeft precies een monster met de gegevens van het bezoek
        if (samples.length() == 0) {
          JSONObject newSampleJSON = new JSONObject();
          newSampleJSON.put(Constants.JSON_SAMPLE_ID, UUID.randomUUID().toString());
          samples.put(newSampleJSON);
        }
        JSONObject sampleJSON = samples.getJSONObject(0);
        // Copied on every save, so the sample follows later changes to the visit's location, dates
        // and times.
        sampleJSON.put(Constants.JSON_SAMPLE_LOCATION_ID, JSONutils.getJSONString(visitToSave, Constants.JSON_VISIT_LOCATION_ID));
        sampleJSON.put(Constants.JSON_SAMPLE_LONGITUDE, JSONutils.getJSONString(visitToSave, Constants.JSON_VISIT_LONGITUDE));
        sampleJSON.put(Constants.JSON_SAMPLE_LATITUDE, JSONutils.getJSONString(visitToSave, Constants.JSON_VISIT_LATITUDE));
        sampleJSON.put(Constants.JSON_SAMPLE_STARTDATE, JSONutils.getJSONString(visitToSave, Constants.JSON_VISIT_STARTDATE));
        sampleJSON.put(Constants.JSON_SAMPLE_ENDDATE, JSONutils.getJSONString(visitToSave, Constants.JSON_VISIT_ENDDATE));
        sampleJSON.put(Constants.JSON_SAMPLE_STARTTIME, JSONutils.getJSONString(visitToSave, Constants.JSON_VISIT_STARTTIME));
        sampleJSON.put(Constants.JSON_SAMPLE_ENDTIME, JSONutils.getJSONString(visitToSave, Constants.JSON_VISIT_ENDTIME));
      }
      // Written back even when the array is new or unchanged, replacing whatever the stored visit
      // held.
      visitToSave.put(Constants.JSON_VISIT_SAMPLES, samples);

      // Returns the updated project document, which becomes the screen's project from here on.
      projectJSON = JSONutils.saveVisit(ctx, projectJSON, visitToSave);

      // Status van het project bijwerken
      ProjectsDB projectsDB = new ProjectsDB(ctx).open();
      // Every save, insert or update, sets the project to status 40.
      projectsDB.setStatus(projectId, 40);
      projectsDB.close();

      // Geef aan de vorige Activity door welk bezoek is opgeslagen
      Intent intent = getIntent();
      intent.putExtra("project_id", projectId);
      intent.putExtra("visit_id", visitId);
      setResult(RESULT_OK, intent);
      finish();
    } catch (JSONException e) {
        // On a JSON error the screen stays open and no result is set.
        F.debugLog(ctx, "saveVisit", e);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case SELECT_LOCATION_ON_MAP:
        if (resultCode == RESULT_OK) {
          if (data != null) {
            String locationId = data.getStringExtra("location_id");
            // Zonder locatie-id worden de gekozen coordinaten gebruikt
            if (locationId == null || locationId.isEmpty()) {
              // Both default to 0.0 when the extra is missing.
              double lat = data.getDoubleExtra("lat", 0.0);
              double lon = data.getDoubleExtra("lon", 0.0);
              JSONutils.put(visitJSON, Constants.JSON_VISIT_LATITUDE, lat);
              JSONutils.put(visitJSON, Constants.JSON_VISIT_LONGITUDE, lon);
              JSONutils.remove(visitJSON, Constants.JSON_VISIT_LOCATION_ID);
              // Shows the picked point as text on the location button instead of a location name.
              Coordinate coordinate = new Coordinate(lat, lon, 0);
              btLocation.setText(coordinate.toString(ctx, false, false, false));
            } else {
              // A picked location id replaces any coordinates on the working visit.
              JSONutils.put(visitJSON, Constants.JSON_VISIT_LOCATION_ID, locationId);
              JSONutils.remove(visitJSON, Constants.JSON_VISIT_LATITUDE);
              JSONutils.remove(visitJSON, Constants.JSON_VISIT_LONGITUDE);
              LocationDB locationDB = new LocationDB(ctx).open();
              String naam = locationDB.getLocationName(locationId);
              locationDB.close();
              btLocation.setText(naam);
            }
          }
        }
        break;
      case SELECT_LOCATION_FROM_LIST:
        if (resultCode == RESULT_OK) {
          if (data != null) {
            String name = data.getStringExtra("location_name");
            btLocation.setText(name);

            // Een leeg id (locatie project) wordt bij het opslaan via de naam opgezocht
            String locationId = data.getStringExtra("location_id");
            // Stored even when empty, and any coordinates are dropped so the list choice is the
            // visit's only location.
            JSONutils.put(visitJSON, Constants.JSON_VISIT_LOCATION_ID, locationId);
            JSONutils.remove(visitJSON, Constants.JSON_VISIT_LATITUDE);
            JSONutils.remove(visitJSON, Constants.JSON_VISIT_LONGITUDE);
          }
        }
        break;
      default:
        break;
    }
  }


  // ================================================================================================================================================
  @Override
  protected Dialog onCreateDialog(int id) {
    // Any unknown id returns null.
    switch (id) {
      case DIALOG_DATE_FROM:    // Initial date is begin date
        return dateDialog(dateFrom, dateFromSetListener);
      case DIALOG_DATE_TO:    // Initial date is end date
        return dateDialog(dateTo, dateToSetListener);
      case DIALOG_TIME_FROM:    // Initial time is begin time
        return timeDialog(timeFrom, timeFromSetListener);
      case DIALOG_TIME_TO:    // Initial time is end time
        return timeDialog(timeTo, timeToSetListener);
    }
    return null;
  }

  // Een datumkiezer op de gegeven datum, of op vandaag als die er niet is
  private Dialog dateDialog(String date, DatePickerDialog.OnDateSetListener listener) {
    // Expects "yyyy-MM-dd": characters 0–4 give the year, 5–7 the month and 8–10 the day. The
    // month is lowered by one because DatePickerDialog counts months from 0, so "05" opens May.
    try {
      return new DatePickerDialog(this, listener,
          F.toIntSafe(date.substring(0, 4)),
          F.toIntSafe(date.substring(5, 7)) - 1,
          F.toIntSafe(date.substring(8, 10)));
    } catch (Exception e) {
      // A short or empty string, such as a blank end date, makes substring throw; the retry with
      // today's formatted date always has ten characters.
      return dateDialog(Constants.df.format(new Date()), listener);
    }
  }

  // Een tijdkiezer op de gegeven tijd, of op 12:00 als die er niet is
  private Dialog timeDialog(String time, TimePickerDialog.OnTimeSetListener listener) {
    try {
      // Reads "HH:mm" by position, so "08:30" opens at hour 8 and minute 30, in 24-hour mode.
      return new TimePickerDialog(this, listener,
          F.toIntSafe(F.safeSubstring(time, 0, 2)),
          F.toIntSafe(F.safeSubstring(time, 3, 5)),
          true);
    } catch (Exception e) {
      return new TimePickerDialog(this, listener, 12, 0, true);
    }
  }

  //----------------------------------------------------------------------------------------------------
  // DatePickerDialogs
  //----------------------------------------------------------------------------------------------------
  private final DatePickerDialog.OnDateSetListener dateFromSetListener = new DatePickerDialog.OnDateSetListener() {
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      // The deprecated Date constructor counts years from 1900 and months from 0, which matches
      // the picker's zero-based month; the result is local midnight of the chosen day.
      Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
      dateFrom = Constants.df.format(date);
      btDateFrom.setText(dateFrom);
      // Dates are rechecked against the project range on every pick; the time listeners do not
      // recheck.
      checkAllowSave();
      visitChanged = true;
    }
  };

  private final DatePickerDialog.OnDateSetListener dateToSetListener = new DatePickerDialog.OnDateSetListener() {
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
      dateTo = Constants.df.format(date);
      btDateTo.setText(dateTo);
      checkAllowSave();
      visitChanged = true;
    }
  };

  //----------------------------------------------------------------------------------------------------
  // TimePickerDialogs
  //----------------------------------------------------------------------------------------------------
  private final TimePickerDialog.OnTimeSetListener timeFromSetListener = new TimePickerDialog.OnTimeSetListener() {
    @Override
    public void onTimeSet(TimePicker view, int hour, int min) {
      // Pads both parts to two digits, so hour 7 and minute 5 become "07:05".
      timeFrom = F.paddedZeros(hour, 2) + ":" + F.paddedZeros(min, 2);
      btTimeFrom.setText(timeFrom);
      visitChanged = true;
    }
  };

  private final TimePickerDialog.OnTimeSetListener timeToSetListener = new TimePickerDialog.OnTimeSetListener() {
    @Override
    public void onTimeSet(TimePicker view, int hour, int min) {
      timeTo = F.paddedZeros(hour, 2) + ":" + F.paddedZeros(min, 2);
      btTimeTo.setText(timeTo);
      visitChanged = true;
    }
  };

  //---------------------------------------------------------------------------------------------------------------------------------
  public static class MyTimerTask extends TimerTask {
    @Override
    public void run() {
      // Weer op false zetten
      visitChanged = false;
    }
  }

  @Override
  public void onBackPressed() {
    // Asks for confirmation only when something was marked changed after the first half second;
    // otherwise the screen closes at once.
    if (visitChanged) {
      new AlertDialog.Builder(this)
          .setIcon(R.drawable.alert)
          .setTitle(R.string.CLOSE_WINDOW)
          .setMessage(R.string.CLOSE_WINDOW_SURE)
          .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              finish();
            }
          })
          .setNegativeButton(R.string.NO, null)
          .show();
    } else {
      finish();
    }
  }
}
