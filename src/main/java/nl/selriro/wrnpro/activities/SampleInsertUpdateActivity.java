/*
 * Android screen that creates or edits one sample of a visit, kept inside a project's JSON. Insert
 * (modus 1) and update (modus 2) are told apart by an intent extra. onCreate fills the form from
 * the stored sample or from the visit's defaults, then builds rows for the protocol's variables.
 * Date pickers write back to the fields and re-run checkAllowSave, which enables or disables the
 * save button. The list and map location screens report back through onActivityResult into
 * sampleJSON, and saveSample writes everything into the project JSON. The static flag
 * sampleChanged, which a timer clears, decides whether the back button asks for confirmation.
 */
package nl.selriro.wrnpro.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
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
import nl.selriro.wrnpro.domein.Coordinate;
import nl.selriro.wrnpro.locatie.GpsPortal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SampleInsertUpdateActivity extends BasicActivity {
  /**
   * Request codes for startActivityForResult, matched again in onActivityResult, and dialog ids
   * for showDialog and onCreateDialog; the two sets do not overlap.
   */
  private static final int SELECT_LOCATION_ON_MAP = 998;
  private static final int SELECT_LOCATION_FROM_LIST = 999;
  private static final int DIALOG_DATE_FROM = 1;
  private static final int DIALOG_DATE_TO = 2;
  private static final int DIALOG_TIME_FROM = 3;
  private static final int DIALOG_TIME_TO = 4;
  private static final int ADD_OBSERVATION = 92;
  /**
   * Static, so it is shared by every instance of this screen. Opening a location screen sets it to
   * true, MyTimerTask sets it to false, and onBackPressed reads it.
   */
  public static boolean sampleChanged = false;

  private EditText etSampleNumber;
  private EditText etInfo;

  private Button btDateFrom;
  private Button btDateTo;
  private Button btTimeFrom;
  private Button btTimeTo;
  private Button btSave;
  private Button btLocation;

  /**
   * 1 means insert and 2 means update; 0 is what getInt gives when the extra is absent, so it is
   * treated as missing.
   */
  private int modus = 1;
  private String projectId;
  private String visitId;
  private String sampleId;
  private String dateFrom;
  private String timeFrom;
  /**
   * End date and time start empty, so a sample can be saved without an end.
   */
  private String dateTo = "";
  private String timeTo = "";

  /**
   * projectJSON holds the whole project and is replaced by the result of each save. sampleJSON
   * holds the working location fields that the location screens change.
   */
  private JSONObject projectJSON;
  private JSONObject sampleJSON;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.sample_insert_update);

    // Als het om de prod-installatie gaat dan geen waarschuwing
    if (!settings.getUseProd(ctx))
      setTitle(getTitle()+" "+getString(R.string.TESTVERSION));

    // Each required extra is checked, and when one is missing a toast is shown and the screen is
    // closed.
    modus = bundle.getInt("modus");
    if (modus == 0) {
      ToastCompat.makeText(ctx, getString(R.string.ERROR) +": Geen modus", Toast.LENGTH_SHORT).show();
      finish();
    }
    projectId = bundle.getString("project_id");
    if (projectId == null) {
      ToastCompat.makeText(ctx, getString(R.string.ERROR) +": Geen project", Toast.LENGTH_SHORT).show();
      finish();
    }
    visitId = bundle.getString("visit_id");
    if (visitId == null) {
      ToastCompat.makeText(ctx, getString(R.string.ERROR) +": Geen bezoek", Toast.LENGTH_SHORT).show();
      finish();
    }
    sampleId = bundle.getString("sample_id");
    // A sample id is only required when updating; on insert saveSample generates one.
    if (modus == 2) {
      if (sampleId == null) {
        ToastCompat.makeText(ctx, getString(R.string.ERROR) + ": Geen monster", Toast.LENGTH_SHORT).show();
        finish();
      }
    }

    if (modus == 1) {
      this.setTitle(R.string.ADD_SAMPLE);
    } else {
      this.setTitle(R.string.UPDATE_SAMPLE);
    }

    projectJSON = JSONutils.getProjectJSON(ctx, projectId);


    // EditText components
    etSampleNumber = findViewById(R.id.etSampleNumber);
    // The sample number is limited to 20 characters.
    etSampleNumber.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
    etInfo = findViewById(R.id.etInfo);

    btDateFrom = findViewById(R.id.btDateFrom);
    btDateTo = findViewById(R.id.btDateTo);
    btTimeFrom = findViewById(R.id.btTimeFrom);
    btTimeTo = findViewById(R.id.btTimeTo);
    btSave = findViewById(R.id.btSave);
    btLocation = findViewById(R.id.btLocation);


    // set current date into the date buttons
    Calendar cal = Calendar.getInstance();
    // Today's date in Constants.df format is only a default; both branches below overwrite the
    // buttons.
    String vandaag = Constants.df.format(cal.getTime());
    btDateFrom.setText(vandaag);
    btDateTo.setText(vandaag);


    // Take care of main Scroller
    ScrollView scroller = findViewById(R.id.scroller);
    // Lets the scroll view take focus on a touch, so tapping outside an EditText removes its
    // focus. Returning false keeps normal scrolling.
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





    if(modus == 2) {
      // Haal alle gegevens op uit bestaande waarn
      sampleJSON = JSONutils.getSample(ctx, projectJSON, visitId, sampleId);

      dateFrom = JSONutils.getJSONString(sampleJSON, Constants.JSON_SAMPLE_STARTDATE);
      // Keeps only the first five characters, "HH:mm"; for example "14:30:00" becomes "14:30".
      timeFrom = F.safeSubstring(JSONutils.getJSONString(sampleJSON, Constants.JSON_SAMPLE_STARTTIME),0, 5); // F.safeSubstring(..) beveiligd tegen lege String
      dateTo = JSONutils.getJSONString(sampleJSON, Constants.JSON_SAMPLE_ENDDATE);
      timeTo = F.safeSubstring(JSONutils.getJSONString(sampleJSON, Constants.JSON_SAMPLE_ENDTIME),0, 5); // F.safeSubstring(..) beveiligd tegen lege String
      etSampleNumber.setText(JSONutils.getJSONString(sampleJSON, Constants.JSON_SAMPLE_NUMBER));
      btDateFrom.setText(dateFrom);
      btTimeFrom.setText(timeFrom);
      btDateTo.setText(dateTo);
      btTimeTo.setText(timeTo);

      etInfo.setText(JSONutils.getJSONString(sampleJSON, Constants.JSON_SAMPLE_INFO));
      double lat = JSONutils.getJSONDouble(sampleJSON, Constants.JSON_SAMPLE_LATITUDE);
      double lon = JSONutils.getJSONDouble(sampleJSON, Constants.JSON_SAMPLE_LONGITUDE);
      LocationDB locationDB = new LocationDB(ctx).open();
      // In update mode the name is looked up from the sample's own location id or coordinates.
      String locatieNaam = locationDB.getLocationName(JSONutils.getJSONString(sampleJSON, Constants.JSON_SAMPLE_LOCATION_ID), new Coordinate(lat, lon), projectJSON, visitId, sampleId, modus == 1);
      btLocation.setText(locatieNaam);
      locationDB.close();
    } else { // Insert modus
      // Insert starts with an empty sampleJSON, so location id and coordinates stay absent until
      // the user picks a location.
      sampleJSON = new JSONObject();

      JSONObject bezoekJSON = JSONutils.getVisit(ctx, projectJSON, visitId);
      dateFrom = JSONutils.getJSONString(bezoekJSON, Constants.JSON_VISIT_STARTDATE);
      // The visit's end date is copied only when this setting is on; otherwise dateTo stays empty.
      if (settings.getSetFieldworkEndDate()) {
          dateTo = JSONutils.getJSONString(bezoekJSON, Constants.JSON_VISIT_ENDDATE);
      }
      timeFrom = F.safeSubstring(JSONutils.getJSONString(bezoekJSON, Constants.JSON_VISIT_STARTTIME), 0, 5);
      timeTo = F.safeSubstring(JSONutils.getJSONString(bezoekJSON, Constants.JSON_VISIT_ENDTIME), 0, 5);

        // Vooringevulde waarden
        btDateFrom.setText(dateFrom);
        btTimeFrom.setText(timeFrom);
        btDateTo.setText(dateTo);
        btTimeTo.setText(timeTo);
        etSampleNumber.setText("");
        etInfo.setText("");
        double lat = JSONutils.getJSONDouble(bezoekJSON, Constants.JSON_VISIT_LATITUDE);
        double lon = JSONutils.getJSONDouble(bezoekJSON, Constants.JSON_VISIT_LONGITUDE);
      LocationDB locationDB = new LocationDB(ctx).open();
      // The visit's location provides the default name; the sample id is empty because none exists
      // yet.
      String locatieNaam = locationDB.getLocationName(JSONutils.getJSONString(bezoekJSON, Constants.JSON_VISIT_LOCATION_ID), new Coordinate(lat, lon), projectJSON, visitId, "", modus == 1);
      btLocation.setText(locatieNaam);
      locationDB.close();
    }

    // Haal de variabelen op die horen bij dit protocol. Maak voor elke variabele een rij in het scherm
    int protocolId = JSONutils.getJSONInt(JSONutils.getVisit(ctx, projectJSON, visitId), Constants.JSON_VISIT_PROTOCOL_ID);
    JSONutils.addVariablesToScreenForEdit(ctx, projectJSON, sampleJSON, protocolId, 1, modus);



    F.setTableLayout(ctx, true);

    // Checks the prefilled dates at once, so the save button matches them before any edit.
    checkAllowSave();

    // TimerTask die sampleChanged weer op false zet nadat dit op true was gezet
    MyTimerTask myTask = new MyTimerTask();
    // Clears sampleChanged 500 ms after creation, which also resets a true value left by an
    // earlier instance, since the field is static.
    Timer myTimer = new Timer();
    // Na 0,5 seconden
    myTimer.schedule(myTask, 500);
  }

  // Mag er naar het eerstvolgend scherm worden gegaan
  private void checkAllowSave() {

    // Date order is checked by string comparison. This works only because the dates are
    // fixed-width and year first (YYYY-MM-DD, as onCreateDialog's substring positions assume). The
    // rules are tested in order and only the first failure is reported.
    Calendar tomorrow = Calendar.getInstance();
    tomorrow.add(Calendar.DATE, 1);

    String bericht = "";
    boolean magSave = true;
    // Reads the values shown on the buttons, so it sees both prefilled and picked dates.
    String van = btDateFrom.getText().toString();
    String tot = btDateTo.getText().toString();
    String bezoekBegin = JSONutils.getJSONString(JSONutils.getVisit(ctx, projectJSON, visitId), Constants.JSON_VISIT_STARTDATE);
    String bezoekEind = JSONutils.getJSONString(JSONutils.getVisit(ctx, projectJSON, visitId), Constants.JSON_VISIT_ENDDATE);
    if (!F.validDate(van, false)) {
      magSave = false;
      bericht = "Begindatum is verplicht";
    } else if (tot.length() > 0 && van.compareTo(tot) > 0) {
      magSave = false;
      bericht = "Einddatum mag niet voor de begindatum liggen";
    } else if (van.compareTo(bezoekBegin) < 0) {
      magSave = false;
      bericht = "Begindatum monster mag niet voor de begindatum bezoek (" + bezoekBegin + ") liggen";
    } else if (bezoekEind.length() > 0 && tot.compareTo(bezoekEind) > 0) {
      magSave = false;
      bericht = "Einddatum monster mag niet na de einddatum bezoek (" + bezoekEind + ") liggen";
    }
    // Disables saving on any failure and shows the reason as a long toast.
    btSave.setEnabled(magSave);
    if (!magSave) {
      ToastCompat.makeText(ctx, bericht, Toast.LENGTH_LONG).show();
    }
  }

  // ================================================================================================================================================
  public void onClick(View v) {
    // One handler for all buttons (wired from the layout), chosen by view id.
    if (v.getId() == R.id.btSave) {
      saveSample();
    }
    if (v.getId() == R.id.btDateFrom) {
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
      // The list screen's answer comes back in onActivityResult as SELECT_LOCATION_FROM_LIST.
      Intent intent = new Intent(SampleInsertUpdateActivity.this, SelectLocationActivity.class);
      intent.putExtra("level", 1);
      intent.putExtra("project_id", projectId);
      startActivityForResult(intent, SELECT_LOCATION_FROM_LIST);
      // Om te weten of het monster gewijzigd is
      sampleChanged = true;
    }
    if (v.getId() == R.id.ibLocation) {
      String visitLocationId = JSONutils.getJSONString(JSONutils.getVisit(ctx, projectJSON, visitId), Constants.JSON_VISIT_LOCATION_ID);
      double lat = JSONutils.getJSONDouble(sampleJSON, Constants.JSON_SAMPLE_LATITUDE);
      double lon = JSONutils.getJSONDouble(sampleJSON, Constants.JSON_SAMPLE_LONGITUDE);
      // Het centrum van de locatie van het bezoek wordt gebruikt als startpunt
      if (!(new Coordinate(lat, lon).isValid())) {
        LocationDB locationDB = new LocationDB(ctx).open();
        JSONObject visitLocationGeom = locationDB.getGeom(visitLocationId);
        locationDB.close();
        Coordinate coordinate = F.locationCenter(visitLocationGeom);
        lat = coordinate.getLatitude();
        lon = coordinate.getLongitude();
      }
      Intent intent = new Intent(SampleInsertUpdateActivity.this, GpsPortal.class);
      intent.putExtra("action", "nl.selriro.wrnpro.PROJ_LOC");
      intent.putExtra("project_json", projectJSON.toString());
      intent.putExtra("project_id", projectId);
      intent.putExtra("visit_id", visitId);
      intent.putExtra("sample_id", sampleId);
      intent.putExtra("lat", lat);
      intent.putExtra("lon", lon);
      intent.putExtra("level", 1);
      // GpsPortal gets its own mode value 5, while this screen's insert/update mode goes along
      // separately as modus_insert_update.
      intent.putExtra("modus", 5);
      intent.putExtra("modus_insert_update", modus);
      startActivityForResult(intent, SELECT_LOCATION_ON_MAP);
      // Om te weten of het monster gewijzigd is
      sampleChanged = true;
    }
  }

  private void saveSample() {
    try {
      // Location fields come from sampleJSON, because onActivityResult keeps id and coordinates
      // there, not in the form.
      String locationId = JSONutils.getJSONString(sampleJSON, Constants.JSON_SAMPLE_LOCATION_ID);
      double lat = JSONutils.getJSONDouble(sampleJSON, Constants.JSON_SAMPLE_LATITUDE);
      double lon = JSONutils.getJSONDouble(sampleJSON, Constants.JSON_SAMPLE_LONGITUDE);
      JSONObject sampleToSave = new JSONObject();
      // Insert makes a fresh object with a new random UUID. Update starts from the stored sample,
      // so keys not set below keep their values.
      if (modus == 1) {
        sampleId = UUID.randomUUID().toString();
        sampleToSave.put(Constants.JSON_SAMPLE_ID, sampleId);
      } else {
        sampleToSave = JSONutils.getSample(ctx, projectJSON, visitId, sampleId);
      }
      sampleToSave.put(Constants.JSON_SAMPLE_LONGITUDE, lon);
      sampleToSave.put(Constants.JSON_SAMPLE_LATITUDE, lat);

      Coordinate coordinate = new Coordinate(lat, lon);
      // When there is neither a location id nor a valid coordinate, the id is looked up from the
      // name shown on the location button.
      if (locationId.length() == 0 && !coordinate.isValid()) {  // Geen id en geen coordinaten: id opzoeken via de getoonde naam
        LocationDB locationDB = new LocationDB(ctx).open();
        String locationName = btLocation.getText().toString();
        locationId = locationDB.getLocationId(locationName, projectJSON, projectId, visitId, sampleId);
        locationDB.close();
      }
      sampleToSave.put(Constants.JSON_SAMPLE_LOCATION_ID, locationId);
      sampleToSave.put(Constants.JSON_SAMPLE_NUMBER, etSampleNumber.getText());
      sampleToSave.put(Constants.JSON_SAMPLE_STARTDATE, btDateFrom.getText());
      sampleToSave.put(Constants.JSON_SAMPLE_ENDDATE, btDateTo.getText());
      sampleToSave.put(Constants.JSON_SAMPLE_STARTTIME, btTimeFrom.getText());
      sampleToSave.put(Constants.JSON_SAMPLE_ENDTIME, btTimeTo.getText());
      sampleToSave.put(Constants.JSON_SAMPLE_INFO, etInfo.getText().toString());

      // De variabelen worden opgeslagen in de subarray VARIABLES
      int protocolId = JSONutils.getJSONInt(JSONutils.getVisit(ctx, projectJSON, visitId), Constants.JSON_VISIT_PROTOCOL_ID);
      // The variables array built here is stored whole under JSON_SAMPLE_VARIABLES, replacing any
      // earlier array.
      JSONArray variablesArrayJSON = JSONutils.getVariables(ctx, projectJSON, 1, protocolId);

      sampleToSave.put(Constants.JSON_SAMPLE_VARIABLES, variablesArrayJSON);  // Hier moet de array in staan

      // The returned project replaces the field, so later reads of visits and samples see this
      // save.
      projectJSON = JSONutils.saveSample(ctx, projectJSON, visitId, sampleToSave);

      // Status van het project bijwerken
      ProjectsDB projectsDB = new ProjectsDB(ctx).open();
      // Every save sets the project's status to 40.
      projectsDB.setStatus(projectId, 40);
      projectsDB.close();

      // After an insert, observation entry opens for the new sample id; this screen closes when it
      // returns (see ADD_OBSERVATION).
      if (modus == 1) {
        // Aanmaken waarnemingen
        Intent intent = new Intent(SampleInsertUpdateActivity.this, ObservationInsertUpdateActivity.class);
        intent.putExtra("project_id", projectId);
        intent.putExtra("visit_id", visitId);
        intent.putExtra("sample_id", sampleId);
        intent.putExtra("modus", 1);
        startActivityForResult(intent, ADD_OBSERVATION);
      } else {
        // Geef aan de vorige Activity door dat monsters zijn opgeslagen
        setResult(RESULT_OK, getIntent());
        finish();
      }

      // TimerTask die sampleChanged weer op false zet nadat deze op true was gezet
      MyTimerTask myTask = new MyTimerTask();
      Timer myTimer = new Timer();
      // Na 0,5 seconden
      myTimer.schedule(myTask, 500);
    } catch (JSONException e) {
        // A JSON error is only logged; no result is set and the screen stays open.
        F.debugLog(ctx, "saveSample", e);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // The observation screen's data is passed on and this screen closes, whatever the result
      // code.
      case ADD_OBSERVATION:
        // Resultaat doorgeven en dit scherm sluiten
        setResult(RESULT_OK, data);
        finish();
        break;
      case SELECT_LOCATION_ON_MAP:
        if (resultCode == RESULT_OK) {
          if (data != null) {
            String locationId = data.getStringExtra("location_id");
            // Zonder locatie-id worden de gekozen coordinaten gebruikt
            if (locationId == null || locationId.isEmpty()) {
              double lat = data.getDoubleExtra("lat", 0.0);
              double lon = data.getDoubleExtra("lon", 0.0);
              JSONutils.put(sampleJSON, Constants.JSON_SAMPLE_LATITUDE, lat);
              JSONutils.put(sampleJSON, Constants.JSON_SAMPLE_LONGITUDE, lon);
              JSONutils.remove(sampleJSON, Constants.JSON_SAMPLE_LOCATION_ID);
              Coordinate coordinate = new Coordinate(lat, lon, 0);
              btLocation.setText(coordinate.toString(ctx, false, false, false));
            } else {
              // A chosen location id replaces the coordinates, and the button shows that
              // location's name from LocationDB.
              JSONutils.put(sampleJSON, Constants.JSON_SAMPLE_LOCATION_ID, locationId);
              JSONutils.remove(sampleJSON, Constants.JSON_SAMPLE_LATITUDE);
              JSONutils.remove(sampleJSON, Constants.JSON_SAMPLE_LONGITUDE);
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
            // Staat het id van de locatie in het bezoek
            JSONObject visitJSON = JSONutils.getVisit(ctx, projectJSON, visitId);
            F.debugLog(ctx, visitJSON.toString());

            // The list gives its display name directly, so the button needs no database lookup.
            String name = data.getStringExtra("location_name");
            btLocation.setText(name);

            String locationId = data.getStringExtra("location_id");
            try {
              sampleJSON.put(Constants.JSON_SAMPLE_LOCATION_ID, locationId);
              JSONutils.remove(sampleJSON, Constants.JSON_SAMPLE_LATITUDE);
              JSONutils.remove(sampleJSON, Constants.JSON_SAMPLE_LONGITUDE);
            } catch (JSONException e) {
                F.debugLog(ctx, "save sample location: "+e.toString(), true);
            }
          }
          // Logs the visit whenever the result is OK, even without data.
          JSONObject visitJSON = JSONutils.getVisit(ctx, projectJSON, visitId);
          F.debugLog(ctx, visitJSON.toString());
        }
        break;
      default:
        break;
    }
  }


  // ================================================================================================================================================
  @Override
  protected Dialog onCreateDialog(int id) {
    // Activity.showDialog calls this only the first time for each id and reuses the dialog after
    // that, so the picker starts from the value present at its first opening.
    switch (id) {
      case DIALOG_DATE_FROM:    // Initial date is begin date
        try {
          // Reads YYYY-MM-DD by fixed positions 0-4, 5-7 and 8-10. The month is lowered by one
          // because DatePicker months start at 0, so "03" becomes 2.
          return new DatePickerDialog(this, dateFromSetListener,
              F.toIntSafe(dateFrom.substring(0, 4)),
              F.toIntSafe(dateFrom.substring(5, 7)) - 1,
              F.toIntSafe(dateFrom.substring(8, 10)));
        } catch (Exception e) {
          Date date = new Date();
          String datum = Constants.df.format(date);
          return new DatePickerDialog(this, dateFromSetListener,
              F.toIntSafe(datum.substring(0, 4)),
              F.toIntSafe(datum.substring(5, 7)) - 1,
              F.toIntSafe(datum.substring(8, 10)));
        }
      case DIALOG_DATE_TO:    // Initial date is end date
        try {
          return new DatePickerDialog(this, dateToSetListener,
              F.toIntSafe(dateTo.substring(0, 4)),
              F.toIntSafe(dateTo.substring(5, 7)) - 1,
              F.toIntSafe(dateTo.substring(8, 10)));
        } catch (Exception e) {
          Date date = new Date();
          String datum = Constants.df.format(date);
          return new DatePickerDialog(this, dateToSetListener,
              F.toIntSafe(datum.substring(0, 4)),
              F.toIntSafe(datum.substring(5, 7)) - 1,
              F.toIntSafe(datum.substring(8, 10)));
        }
      case DIALOG_TIME_FROM:    // Initial time is begin time
        try {
          // Hours come from positions 0-2 and minutes from 3-5 of "HH:mm", in a 24-hour picker;
          // failure falls back to 12:00.
          return new TimePickerDialog(this, timeFromSetListener,
              F.toIntSafe(F.safeSubstring(timeFrom, 0, 2)),
              F.toIntSafe(F.safeSubstring(timeFrom, 3, 5)),
              true);
        } catch (Exception e) {
          return new TimePickerDialog(this, timeFromSetListener, 12, 0, true);
        }
      case DIALOG_TIME_TO:    // Initial time is end time
        try {
          return new TimePickerDialog(this, timeToSetListener,
              F.toIntSafe(F.safeSubstring(timeTo, 0, 2)),
              F.toIntSafe(F.safeSubstring(timeTo, 3, 5)),
              true);
        } catch (Exception e) {
          return new TimePickerDialog(this, timeToSetListener, 12, 0, true);
        }

    }
    // An unknown id gives no dialog.
    return null;
  }

  //----------------------------------------------------------------------------------------------------
  // DatePickerDialogs
  //----------------------------------------------------------------------------------------------------
  private final DatePickerDialog.OnDateSetListener dateFromSetListener = new DatePickerDialog.OnDateSetListener() {
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      // The deprecated Date constructor counts years from 1900 and months from 0, the same as the
      // picker; for example, year 2024 is passed as 124.
      Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
      dateFrom = Constants.df.format(date);
      btDateFrom.setText(dateFrom);
      // Only dates are validated, so the time listeners below do not call checkAllowSave.
      checkAllowSave();
    }
  };

  private final DatePickerDialog.OnDateSetListener dateToSetListener = new DatePickerDialog.OnDateSetListener() {
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
      dateTo = Constants.df.format(date);
      btDateTo.setText(dateTo);
      checkAllowSave();
    }
  };

  //----------------------------------------------------------------------------------------------------
  // TimePickerDialogs
  //----------------------------------------------------------------------------------------------------
  private final TimePickerDialog.OnTimeSetListener timeFromSetListener = new TimePickerDialog.OnTimeSetListener() {
    @Override
    public void onTimeSet(TimePicker view, int hour, int min) {
      // Pads both parts to two digits, so hour 9 and minute 5 give "09:05", the form
      // onCreateDialog reads back.
      timeFrom = F.paddedZeros(hour, 2) + ":" + F.paddedZeros(min, 2);
      btTimeFrom.setText(timeFrom);
    }
  };

  private final TimePickerDialog.OnTimeSetListener timeToSetListener = new TimePickerDialog.OnTimeSetListener() {
    @Override
    public void onTimeSet(TimePicker view, int hour, int min) {
      timeTo = F.paddedZeros(hour, 2) + ":" + F.paddedZeros(min, 2);
      btTimeTo.setText(timeTo);
    }
  };

  //---------------------------------------------------------------------------------------------------------------------------------
  public static class MyTimerTask extends TimerTask {
    /**
     * Runs on the Timer's background thread and only clears the shared static flag.
     */
    @Override
    public void run() {
      // Weer op false zetten
      sampleChanged = false;
    }
  }

  @Override
  public void onBackPressed() {
    // Asks for confirmation only while sampleChanged is true; otherwise the screen closes at once.
    if (sampleChanged) {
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
