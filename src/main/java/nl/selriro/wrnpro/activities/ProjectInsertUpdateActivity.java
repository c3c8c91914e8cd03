/*
 * Runs a form screen that creates a project (modus 1) or edits an existing one, collecting a key,
 * name, description, start and end date, protocol and location. onCreate reads modus from the
 * launch bundle, loads the stored project JSON and the protocol list, wires listeners, and then
 * fills the form through setScreen. Every edit sets the static projectChanged flag, and most edits
 * also re-run checkAllowSave, which enables the save button. The location is chosen in other
 * activities whose results come back through onActivityResult. saveProject then rebuilds the
 * project JSON from the widgets and stores it. A one-shot timer clears projectChanged half a
 * second after creation, which discards the flag set by setScreen's own setText calls.
 */
package nl.selriro.wrnpro.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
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
import nl.selriro.wrnpro.locatie.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectInsertUpdateActivity extends BasicActivity {
    /**
     * Ids passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_DATE_FROM = 1;
    private static final int DIALOG_DATE_TO = 2;
    private static final int DIALOG_TIME_FROM = 3;
    private static final int DIALOG_TIME_TO = 4;
    /**
     * Request codes for startActivityForResult; onActivityResult branches on them.
     */
    private static final int GET_LOCATION = 997;
    private static final int SELECT_LOCATION_ON_MAP = 998;
    private static final int SELECT_LOCATION_FROM_LIST = 999;

    /**
     * 1 means insert. onCreate treats every other value as an update when loading the id, but
     * setScreen fills the form from JSON only when the value is exactly 2.
     */
    private int modus = 1;
    /**
     * Static so that MyTimerTask, a static nested class, can reset it. The listeners set it, and
     * onBackPressed reads it to decide whether to ask for confirmation.
     */
    public static boolean projectChanged;
    /**
     * A fresh random UUID for a new project, or the "project_id" extra when updating.
     */
    private String projectId;
    /**
     * Loaded in onCreate, or an empty object when nothing is stored. onActivityResult edits its
     * location keys, and saveProject replaces it before writing.
     */
    private JSONObject projectJSON;
    /**
     * Formatted with Constants.df. onCreateDialog reads the year, month and day back from fixed
     * positions 0-4, 5-7 and 8-10.
     */
    private String dateFrom;
    private String dateTo;
    /**
     * Kept open after onCreate because the spinner adapter and the selection listener both read
     * from it; closed in onDestroy.
     */
    private Cursor protocolCursor;
    /**
     * Value of the "id" column of the selected protocol row. saveProject stores it as the
     * project's only protocol.
     */
    private int protocolId;

    private EditText etProjectKey;
    private EditText etProjectName;
    private EditText etInfo;
    private Button btDateFrom;
    private Button btDateTo;
    private Button btLocation;
    private Button btSave;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_insert_update);
        // Appends a test marker to the title when settings report a non-production setup.
        if (!settings.getUseProd(ctx)) setTitle(getTitle() + " " + getString(R.string.TESTVERSION));
        modus = bundle.getInt("modus");
        // Bundle.getInt returns 0 when "modus" is absent. That case is only logged and then
        // follows the update branch below.
        if (modus == 0) F.debugLog(ctx, "Project_insert_update", "Geen modus");
        if (modus == 1) {
            setTitle(R.string.ADD_PROJECT);
            projectId = UUID.randomUUID().toString();
        } else {
            setTitle(R.string.UPDATE_PROJECT);
            projectId = bundle.getString("project_id");
        }

        try {
            //Inputfields
            etProjectKey = findViewById(R.id.etProjectKey);
            // Caps input at 50 characters for the key and 200 for the name.
            etProjectKey.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            etProjectName = findViewById(R.id.etProjectName);
            etProjectName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
            etInfo = findViewById(R.id.etInfo);
            Spinner spProtocol = findViewById(R.id.spProtocol);
            btDateFrom = findViewById(R.id.btDateFrom);
            btDateTo = findViewById(R.id.btDateTo);
            btSave = findViewById(R.id.btSave);
            btLocation = findViewById(R.id.btLocation);

            // load project and protocols
            if ((projectJSON = JSONutils.getProjectJSON(ctx, projectId)) == null) projectJSON = new JSONObject();
            // The database is closed after the spinner is set up. The cursor it returned stays in
            // use.
            ProtocolDB protocolDB = new ProtocolDB(ctx).open();
            protocolCursor = protocolDB.getProtocols(protocolDB.getAllProtocolIds());

            // Protocol adapter for the spinner
            SimpleCursorAdapter protocolCursorAdapter =
                    new SimpleCursorAdapter(
                            ctx,
                            android.R.layout.simple_spinner_item, protocolCursor,
                            new String[]{"name"},
                            new int[]{android.R.id.text1},
                            0
                    );
            protocolCursorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Attach the adapter to the spinner dropdown.
            spProtocol.setAdapter(protocolCursorAdapter);
            // For an update, the first entry of the stored protocols array is the current
            // protocol. The loop selects the spinner row with that id; if no row matches, the
            // spinner stays at its default position. A missing protocols key throws JSONException,
            // which skips the rest of this block, including the listeners and setScreen.
            if (modus != 1) {
                JSONArray jsonArray = projectJSON.getJSONArray(Constants.JSON_PROJECT_PROTOCOLS);
                protocolId = jsonArray.getInt(0);
                for (int i = 0; i < protocolCursor.getCount(); i++) {
                    protocolCursor.moveToPosition(i);
                    if (protocolCursor.getInt(protocolCursor.getColumnIndex("id")) == protocolId) {
                        spProtocol.setSelection(i);
                        break;
                    }
                }
                JSONArray visits = JSONutils.getVisits(ctx, projectJSON, false);
                // The protocol can only be changed while the project has no visits, that is, when
                // the visits array is null or empty.
                spProtocol.setEnabled((visits == null || visits.length() == 0));
            } else if (spProtocol.getCount() > 1) {
                // A new project with at least two protocols starts on the second row (index 1).
                // With only one protocol, the default first row stays selected.
                spProtocol.setSelection(1);
            }
            protocolDB.close();

            spProtocol.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            // Reads the id from the selected row and marks the form as changed.
                            protocolCursor.moveToPosition(position);
                            protocolId = protocolCursor.getInt(protocolCursor.getColumnIndex("id"));
                            projectChanged = true;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                            // do nothing
                        }
                    }
            );
            etProjectName.addTextChangedListener(
                    new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        // The name is a save requirement, so each keystroke re-evaluates the save
                        // button as well as setting the flag.
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            projectChanged = true;
                            checkAllowSave();
                        }
                    });
            etInfo.addTextChangedListener(
                    new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // The description is optional, so only the change flag is set.
                            projectChanged = true;
                        }
                    });
            // Runs after the listeners are attached, so its setText calls fire them and set
            // projectChanged; the timer below clears that again.
            setScreen();
        } catch (JSONException e) {
            // A JSON failure is only logged; the form stays as far as it was built.
            F.debugLog(ctx, "onCreate", e);
        }
        F.setTableLayout(ctx, true);
        // Runs once after 500 ms on the Timer's own thread and sets projectChanged back to false.
        TimerTask task = new MyTimerTask();
        Timer timer = new Timer();
        timer.schedule(task, 500);
    }

    private void setScreen() {
        // Only an update fills the form from the stored project. The date strings come straight
        // from the JSON.
        if (modus == 2) {
            dateFrom = JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_STARTDATE);
            dateTo = JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_ENDDATE);
            btDateFrom.setText(dateFrom);
            btDateTo.setText(dateTo);

            LocationDB locationDB = new LocationDB(ctx).open();
            // Looks up the display name for the stored location id with an empty coordinate. The
            // last argument is always false here because this branch requires modus 2.
            btLocation.setText(locationDB.getLocationName(JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_LOCATION_ID), new Coordinate(), projectJSON, "", "", modus == 1));
            locationDB.close();
            etProjectKey.setText(JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_KEY));
            etProjectName.setText(JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_NAME));
            etInfo.setText(JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_DESCRIPTION));
        } else {
            // A new project starts with both dates set to today. Equal dates pass the order check
            // in checkAllowSave, and the empty location keeps save disabled until one is chosen.
            dateFrom = Constants.df.format(new Date());
            dateTo = Constants.df.format(new Date());
            btDateFrom.setText(dateFrom);
            btDateTo.setText(dateTo);
            btLocation.setText("");
            etInfo.setText("");
        }
        checkAllowSave();
    }


    /**
     * Enables btSave only when name, key and location text are non-empty, the start date passes
     * F.validDate, and the start does not sort after the end. If a date rule fails, it shows a
     * toast with the reason.
     */
    private void checkAllowSave() {
        // Reads the dates from the button labels, which every date path keeps in step with the
        // fields. These locals shadow the fields of the same name.
        String dateFrom = btDateFrom.getText().toString();
        String dateTo = btDateTo.getText().toString();
        boolean allowSave = false;
        String error = "";
        // If any required text is empty, save is disabled silently, without a toast.
        if (etProjectName.getText().toString().length() != 0 && etProjectKey.getText().toString().length() != 0 && btLocation.getText().toString().length() != 0) {
            if (!F.validDate(dateFrom, false)) {
                error = "Begindatum is verplicht";
            } else if (dateFrom.compareTo(dateTo) > 0) {
                error = "Einddatum mag niet voor de begindatum liggen";
            } else {
                allowSave = true;
            }
        }
        btSave.setEnabled(allowSave);
        // The toast repeats on every failed check, so it appears on each keystroke in the name
        // while a date rule is broken.
        if (error.length() > 0) {
            ToastCompat.makeText(ctx, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called when a button is clicked
     */
    public void onClick(View v) {
        // The checks are independent ifs on the clicked view's id; the two location branches
        // return early.
        if (v.getId() == R.id.btSave) saveProject();
        if (v.getId() == R.id.btDateFrom) showDialog(DIALOG_DATE_FROM);
        if (v.getId() == R.id.btDateTo) showDialog(DIALOG_DATE_TO);
        if (v.getId() == R.id.btTimeFrom) showDialog(DIALOG_TIME_FROM);
        if (v.getId() == R.id.btTimeTo) showDialog(DIALOG_TIME_TO);
        // Opens the location list with level -1; its result arrives as SELECT_LOCATION_FROM_LIST.
        // The form is marked changed when the list opens, even if the user cancels it.
        if (v.getId() == R.id.btLocation) {
            Intent listIntent = new Intent(ProjectInsertUpdateActivity.this, SelectLocationActivity.class);
            listIntent.putExtra("level", -1);
            listIntent.putExtra("project_id", projectId);
            startActivityForResult(listIntent, SELECT_LOCATION_FROM_LIST);
            projectChanged = true;
            return;
        }
        // Opens GpsPortal on the project's current location id and stored lat/lon, passing the
        // serialized project and the insert/update modus. The result arrives as
        // SELECT_LOCATION_ON_MAP.
        if (v.getId() == R.id.ibLocation) {
            String locationId = JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_LOCATION_ID);
            double lat = JSONutils.getJSONDouble(projectJSON, Constants.JSON_PROJECT_LATITUDE);
            double lon = JSONutils.getJSONDouble(projectJSON, Constants.JSON_PROJECT_LONGITUDE);
            Intent myIntent = new Intent(this, GpsPortal.class);
            myIntent.putExtra("action", "nl.selriro.wrnpro.PROJ_LOC");
            myIntent.putExtra("project_json", projectJSON.toString());
            myIntent.putExtra("project_id", projectId);
            myIntent.putExtra("location_id", locationId);
            myIntent.putExtra("lat", lat);
            myIntent.putExtra("lon", lon);
            myIntent.putExtra("level", -1);
            myIntent.putExtra("modus", 5);
            myIntent.putExtra("modus_insert_update", modus);
            startActivityForResult(myIntent, SELECT_LOCATION_ON_MAP);
            return;
        }
    }

    private void saveProject() {
        try {
            // A new project starts from a fresh object holding only its id. An update reloads the
            // stored JSON, so keys this form does not edit are kept.
            if (modus == 1) {
                projectJSON = new JSONObject();
                projectJSON.put(Constants.JSON_PROJECT_ID, projectId);
            } else {
                projectJSON = JSONutils.getProjectJSON(ctx, projectId);
            }

            // location
            LocationDB locationDB = new LocationDB(ctx).open();
            // Resolves the location from btLocation's text, not from the location keys in the
            // in-memory projectJSON.
            String locationId = locationDB.getLocationId(btLocation.getText().toString(), projectJSON, projectId, "", "");
            Coordinate coordinate = new Coordinate(ctx, btLocation.getText().toString());
            // If no location matches but the text parses as a coordinate (the form set by
            // onActivityResult), a new location is created. The loop picks the first free
            // generated name; for example, if the suffixes _1 and _2 exist, ctr stops at 3.
            if (locationId.isEmpty() && coordinate.isValid()) {
                // find the first unused generated location name
                int ctr = 0;
                String locationName;
                do {
                    ctr++;
                    locationName = getString(R.string.LOCATION) + "_" + ctr;
                } while (locationDB.getLocationId(locationName).length() != 0);
                locationId = locationDB.insert(locationName, projectId, coordinate);
            }
            projectJSON.put(Constants.JSON_PROJECT_LOCATION_ID, locationId);
            locationDB.close();

            // protocol(s)
            JSONArray jsonArray = new JSONArray();
            // Always a single-element array, matching onCreate, which reads index 0.
            jsonArray.put(protocolId);
            projectJSON.put(Constants.JSON_PROJECT_PROTOCOLS, jsonArray);

            // projectkey
            projectJSON.put(Constants.JSON_PROJECT_KEY, etProjectKey.getText().toString());

            // projectname
            projectJSON.put(Constants.JSON_PROJECT_NAME, etProjectName.getText().toString());

            // projectperiod
            projectJSON.put(Constants.JSON_PROJECT_STARTDATE, btDateFrom.getText());
            projectJSON.put(Constants.JSON_PROJECT_ENDDATE, btDateTo.getText());

            // description
            projectJSON.put(Constants.JSON_PROJECT_DESCRIPTION, etInfo.getText().toString());

            // data
            JSONutils.saveProject(ctx, projectJSON, modus == 2);

            ProjectsDB projectsDB = new ProjectsDB(ctx).open();
            // The project's status is set only after the JSON has been saved.
            projectsDB.setStatus(projectId, 40);
            projectsDB.close();

            // The screen closes only when every step succeeded. A JSONException is logged and the
            // screen stays open.
            finish();
        } catch (JSONException e) {
            F.debugLog(ctx, "saveProject", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Forwards to Map with any returned lat/lon, or with none when the result is cancelled
            // or empty. Map's answer comes back as SELECT_LOCATION_ON_MAP.
            case GET_LOCATION:
                Intent mapIntent = new Intent(ProjectInsertUpdateActivity.this, Map.class);
                if ((resultCode == Activity.RESULT_OK) && (data != null)) {
                    mapIntent.putExtra("lat", data.getDoubleExtra("lat", 0));
                    mapIntent.putExtra("lon", data.getDoubleExtra("lon", 0));
                }
                mapIntent.putExtra("project_id", projectId);
                mapIntent.putExtra("level", -1);
                mapIntent.putExtra("modus", 5);
                mapIntent.putExtra("modus_insert_update", modus);
                startActivityForResult(mapIntent, SELECT_LOCATION_ON_MAP);
                break;
            case SELECT_LOCATION_ON_MAP:
                // The map returns either an existing location id or bare coordinates. projectJSON
                // keeps only one of the two: storing an id removes lat/lon, and storing lat/lon
                // removes the id.
                if ((resultCode == Activity.RESULT_OK) && (data != null)) {
                    String locationId = data.getStringExtra("location_id");
                    if (locationId != null) {
                        JSONutils.put(projectJSON, Constants.JSON_PROJECT_LOCATION_ID, locationId);
                        JSONutils.remove(projectJSON, Constants.JSON_PROJECT_LATITUDE);
                        JSONutils.remove(projectJSON, Constants.JSON_PROJECT_LONGITUDE);
                        LocationDB locationDB = new LocationDB(ctx).open();
                        String locationName = locationDB.getLocationName(locationId);
                        locationDB.close();
                        btLocation.setText(locationName);
                    } else {
                        double lat = data.getDoubleExtra("lat", 0);
                        double lon = data.getDoubleExtra("lon", 0);
                        JSONutils.put(projectJSON, Constants.JSON_PROJECT_LATITUDE, lat);
                        JSONutils.put(projectJSON, Constants.JSON_PROJECT_LONGITUDE, lon);
                        JSONutils.remove(projectJSON, Constants.JSON_PROJECT_LOCATION_ID);
                        Coordinate coordinate = new Coordinate(lat, lon, 0);
                        // The button shows the coordinate text, which saveProject later parses
                        // with Coordinate to create a new location.
                        btLocation.setText(coordinate.toString(ctx, false, false, false));
                    }
                }
                break;
            case SELECT_LOCATION_FROM_LIST:
                if ((resultCode == Activity.RESULT_OK) && (data != null)) {
                    // The list returns only a name; saveProject resolves that name to an id.
                    String locationName = data.getStringExtra("location_name");
                    btLocation.setText(locationName);
                }
                break;
        }
        // Re-evaluates the save button after every result, including cancelled ones.
        checkAllowSave();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_DATE_FROM:
                // Pre-fills the picker from dateFrom's fixed substrings. The month is reduced by
                // one because DatePickerDialog months start at 0, so "03" becomes 2. A null or
                // too-short dateFrom makes substring throw, and the catch falls back to today.
                try {
                    return new DatePickerDialog(
                            this,
                            dateFromSetListener,
                            F.toIntSafe(dateFrom.substring(0, 4)),
                            F.toIntSafe(dateFrom.substring(5, 7)) - 1,
                            F.toIntSafe(dateFrom.substring(8, 10))
                    );
                } catch (Exception e) {
                    Date d = new Date();
                    String stDate = Constants.df.format(d);
                    return new DatePickerDialog(
                            this,
                            dateFromSetListener,
                            F.toIntSafe(stDate.substring(0, 4)),
                            F.toIntSafe(stDate.substring(5, 7)) - 1,
                            F.toIntSafe(stDate.substring(8, 10))
                    );
                }
            case DIALOG_DATE_TO:
                try {
                    // Same pre-fill for the end date, with the same fallback to today.
                    return new DatePickerDialog(
                            this,
                            dateToSetListener,
                            F.toIntSafe(dateTo.substring(0, 4)),
                            F.toIntSafe(dateTo.substring(5, 7)) - 1,
                            F.toIntSafe(dateTo.substring(8, 10))
                    );
                } catch (Exception e) {
                    Date d = new Date();
                    String stDate = Constants.df.format(d);
                    return new DatePickerDialog(
                            this,
                            dateToSetListener,
                            F.toIntSafe(stDate.substring(0, 4)),
                            F.toIntSafe(stDate.substring(5, 7)) - 1,
                            F.toIntSafe(stDate.substring(8, 10))
                    );
                }
        }
        return null;
    }

    private final DatePickerDialog.OnDateSetListener dateFromSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The Date constructor takes years counted from 1900 and a month starting at 0, which
            // is why the picker's month is passed unchanged. Only the Constants.df string is kept.
            Date d = new Date(year - 1900, monthOfYear, dayOfMonth);
            dateFrom = Constants.df.format(d);
            btDateFrom.setText(dateFrom);
            checkAllowSave();
            projectChanged = true;
        }
    };

    private final DatePickerDialog.OnDateSetListener dateToSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Mirrors dateFromSetListener for the end date. checkAllowSave catches an end date
            // before the start.
            Date d = new Date(year - 1900, monthOfYear, dayOfMonth);
            dateTo = Constants.df.format(d);
            btDateTo.setText(dateTo);
            checkAllowSave();
            projectChanged = true;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (protocolCursor != null) protocolCursor.close();
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation only when projectChanged is set. "No" just closes the dialog and
        // leaves the form open.
        if (projectChanged) {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.alert)
                    .setTitle(R.string.CLOSE_WINDOW)
                    .setMessage(R.string.CLOSE_WINDOW_SURE)
                    .setPositiveButton(R.string.YES, (dialog, which) -> finish())
                    .setNegativeButton(R.string.NO, null)
                    .show();
        } else {
            finish();
        }
    }

    /**
     * Static nested class with no link to the activity, so it can only reach the static
     * projectChanged flag.
     */
    public static class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            projectChanged = false;
        }
    }
}
