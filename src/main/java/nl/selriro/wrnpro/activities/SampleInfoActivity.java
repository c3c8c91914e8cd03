/*
 * Shows one sample of a project visit, read from the project's JSON, with its dates, times,
 * location and a table of its variable values, and offers actions on it. onCreate takes the
 * project, visit and sample ids from the bundle, builds the title and calls redraw, which reloads
 * the project JSON and rebuilds the whole screen; closeSample and returning from the sample editor
 * call redraw again. Deleting needs two positive answers, chained through onConfirmDialog. Closing
 * asks first only when an end date or time is already set and differs from now. The observations
 * button hands visit_id back to the caller and finishes.
 */
package nl.selriro.wrnpro.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import me.drakeet.support.toast.ToastCompat;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.DialogReturner;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.data.JSONutils;
import nl.selriro.wrnpro.database.ChoiceDB;
import nl.selriro.wrnpro.database.LocationDB;
import nl.selriro.wrnpro.database.VariableDB;
import nl.selriro.wrnpro.domein.Coordinate;
import nl.selriro.wrnpro.locatie.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SampleInfoActivity extends BasicActivity implements DialogReturner {

	/**
	 * Request codes for confirm dialogs and started activities. OBSERVATIONS and
	 * SAMPLE_DELETE_SURE share 93, but OBSERVATIONS is checked only in onActivityResult and
	 * SAMPLE_DELETE_SURE only in onConfirmDialog.
	 */
	private static final int	SAMPLE_DELETE_SURE					= 93;
	private static final int	SAMPLE_DELETE						= 92;
	private static final int	ADD_OBSERVATION						= 91;
	private static final int	SAMPLE_UPDATE						= 90;
	private static final int	OBSERVATIONS						= 93;
	private static final int	SAMPLE_CLOSE						= 98;

	/**
	 * Set once from the bundle; they key every JSONutils lookup and are forwarded to every
	 * activity started from here.
	 */
	private String projectId;
	private String visitId;
	private String sampleId;
	/**
	 * Both are reloaded on each redraw; closeSample and deletion use these cached objects.
	 */
	private JSONObject projectJSON;
	private JSONObject sampleJSON;

	/** Called when the activity is first created. */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bundle must be present here; it is dereferenced without a check.
		projectId = bundle.getString("project_id");
		visitId = bundle.getString("visit_id");
		sampleId = bundle.getString("sample_id");
		projectJSON = JSONutils.getProjectJSON(ctx,projectId);
		String projectname = JSONutils.getJSONString(projectJSON,Constants.JSON_PROJECT_NAME);
		JSONObject visitJSON = JSONutils.getVisit(ctx,projectJSON,visitId);
		String visitnumber = JSONutils.getJSONString(visitJSON,Constants.JSON_VISIT_NUMBER);

		if (!settings.getUseProd(ctx)) setTitle(getString(R.string.TESTVERSION) + " " + getTitle());
		// getTitle here already includes any test prefix, so the result reads, for example,
		// "<prefix> <title> <project name>, <visit number>".
		setTitle(getTitle()  + " " + projectname + ", " + visitnumber);
		redraw();
	}

	/** Redraw the current sample. */
	private void redraw() {
		try {
			projectJSON = JSONutils.getProjectJSON(ctx,projectId);
			sampleJSON = JSONutils.getSample(ctx,projectJSON,visitId,sampleId);

			// initialize the screen
			setContentView(R.layout.sample_info);
			
			// aktiveer daaropvolgend de juiste knoppen
			String sampleStartDateString = sampleJSON.getString(Constants.JSON_SAMPLE_STARTDATE);
			String sampleEndDateString = sampleJSON.getString(Constants.JSON_SAMPLE_ENDDATE);
			// Adding an observation is allowed only while the current moment, formatted with
			// Constants.df, lies between the sample's start and end dates according to F.inRange.
			boolean isCurrentSample = F.inRange(Constants.df.format(F.huidigeTijdstip()),sampleStartDateString,sampleEndDateString);
			F.setButtonEnabled(ctx,R.id.btAddObservation,isCurrentSample);
			F.setButtonEnabled(ctx,R.id.btObservations,true);
			// This local shadows the field; update, delete and close are enabled only when the
			// stored sample id passes F.isUUID.
			String sampleId = sampleJSON.getString(Constants.JSON_SAMPLE_ID);
			F.setButtonEnabled(ctx,R.id.btUpdate,F.isUUID(sampleId));
			F.setButtonEnabled(ctx,R.id.btDelete,F.isUUID(sampleId));
			F.setButtonEnabled(ctx,R.id.btClose,F.isUUID(sampleId));
			
			TextView samplenumber = findViewById(R.id.samplenumber);
			TextView samplestartdate = findViewById(R.id.samplestartdate);
			TextView sampleenddate = findViewById(R.id.sampleenddate);
			TextView sampleinfo = findViewById(R.id.sampleInfo);
			TextView samplestarttime = findViewById(R.id.samplestarttime);
			TextView sampleendtime = findViewById(R.id.sampleendtime);
			TextView samplelocation = findViewById(R.id.samplelocation);

			samplenumber.setText(JSONutils.getJSONString(sampleJSON,Constants.JSON_SAMPLE_NUMBER));

			samplestartdate.setText(JSONutils.getJSONString(sampleJSON,Constants.JSON_SAMPLE_STARTDATE));
			sampleenddate.setText(JSONutils.getJSONString(sampleJSON,Constants.JSON_SAMPLE_ENDDATE));
			samplestarttime.setText(JSONutils.getJSONString(sampleJSON,Constants.JSON_SAMPLE_STARTTIME));
			sampleendtime.setText(JSONutils.getJSONString(sampleJSON,Constants.JSON_SAMPLE_ENDTIME));
			sampleinfo.setText(JSONutils.getJSONString(sampleJSON,Constants.JSON_SAMPLE_INFO));

			String locationId = JSONutils.getJSONString(sampleJSON,Constants.JSON_VISIT_LOCATION_ID);
			double latitude = JSONutils.getJSONDouble(sampleJSON,Constants.JSON_SAMPLE_LATITUDE);
			double longitude = JSONutils.getJSONDouble(sampleJSON,Constants.JSON_SAMPLE_LONGITUDE);
			LocationDB locationDB = new LocationDB(ctx).open();
			// The location name is resolved from the location id, the sample coordinate and the
			// project, visit and sample context.
			samplelocation.setText(locationDB.getLocationName(locationId, new Coordinate(latitude,longitude), projectJSON, visitId, sampleId, false));
			locationDB.close();

			VariableDB variableDB = new VariableDB(ctx).open();
			ChoiceDB choiceDB = new ChoiceDB(ctx).open();
			
			TableLayout tableLayout = findViewById(R.id.tableLayout);
			// A missing variables array throws, so no table rows are built.
			JSONArray	variables = sampleJSON.getJSONArray(Constants.JSON_SAMPLE_VARIABLES);
			JSONObject sampleVariablesJSONObject;
			for(int i=0;i<variables.length();i++) {
				sampleVariablesJSONObject = variables.getJSONObject(i);

				// vul de table layout row voor de sample variables
				TableRow tr = new TableRow(ctx);
				tr.setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT));

				TextView tvName = new TextView(ctx);
				TextView tvValue = new TextView(ctx);
				int variableId = JSONutils.getJSONInt(sampleVariablesJSONObject,Constants.JSON_SAMPLE_VARIABLE_ID);
				String name = variableDB.getName(variableId);
				name = F.Hoofdletter(name);
				tvName.setText(name);
				tvName.setTypeface(null, Typeface.BOLD);
				tr.addView(tvName);
				int choiceId = JSONutils.getJSONInt(sampleVariablesJSONObject,Constants.JSON_SAMPLE_VARIABLE_CHOICE_ID);
				// A positive choice id shows that choice's name from ChoiceDB; zero or less falls
				// back to the free-text value.
				if(choiceId>0) {
					tvValue.setText(choiceDB.getName(choiceId));
				} else {
					String value = JSONutils.getJSONString(sampleVariablesJSONObject,Constants.JSON_SAMPLE_VARIABLE_VALUE);
					tvValue.setText(value);
				}
				tr.addView(tvValue);
				// insert the row before the last child of the table
				tableLayout.addView(tr, tableLayout.getChildCount()-1);
			}

			variableDB.close();
			choiceDB.close();
			
		} catch (JSONException e) {
			// JSON errors are only logged; the screen keeps whatever was built before the failure.
			F.debugLog(ctx, "redraw", e);
		}
		// This call follows the catch, so it runs whether or not parsing failed.
		F.setTableLayout(ctx, false);
	}

 	/** Inflates the options menu. */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sample_info, menu);
		return true;
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	/** Handle the click on a main menu. */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.map) {
			Intent mapIntent = new Intent(this, Map.class);
			mapIntent.putExtra("project_id", projectId);
			mapIntent.putExtra("visit_id", visitId);
			mapIntent.putExtra("sample_id", sampleId);
			mapIntent.putExtra("level", 1);
			mapIntent.putExtra("modus", 3);
			startActivity(mapIntent);
			return true;
		}

		// Other items show their title in a toast before default handling.
		ToastCompat.makeText(this, item.getTitle(), Toast.LENGTH_SHORT).show();
		return super.onOptionsItemSelected(item);
	}
	
	/** Clicklistener. */
	public void myClickHandler(View v) {
		if(v.getId() == R.id.btAddObservation) {
			Intent observationIntent = new Intent(this, ObservationInsertUpdateActivity.class);
			observationIntent.putExtra("project_id", projectId);
			observationIntent.putExtra("visit_id", visitId);
			observationIntent.putExtra("sample_id", sampleId);
			observationIntent.putExtra("modus", 1);
			startActivityForResult(observationIntent, ADD_OBSERVATION);
		}
		if(v.getId() == R.id.btObservations) {
			// The launch intent is reused as the result, so its original extras go back to the
			// caller together with visit_id.
			Intent returnIntent = getIntent();
			returnIntent.putExtra("visit_id", visitId);
			setResult(RESULT_OK,returnIntent);
			finish();
		}
		if(v.getId() == R.id.btDelete) {
			// A positive answer here opens a second confirmation, and only that one deletes.
			F.confirmDialog(this, SAMPLE_DELETE, R.drawable.question, R.string.QUESTION, getString(R.string.WARNING_DELETE_SAMPLE));
		}
		if(v.getId() == R.id.btUpdate) {
			Intent sampleIntent = new Intent(this, SampleInsertUpdateActivity.class);
			sampleIntent.putExtra("project_id", projectId);
			sampleIntent.putExtra("visit_id", visitId);
			sampleIntent.putExtra("sample_id", sampleId);
			sampleIntent.putExtra("modus", 2);
			// Modus 2 opens the sample editor on this sample; its SAMPLE_UPDATE result triggers a
			// redraw.
			startActivityForResult(sampleIntent, SAMPLE_UPDATE);
		}
		if(v.getId() == R.id.btClose) {
			String vandaag = Constants.df.format(F.today());
			String nu = Constants.tf.format(F.today());
			String einddatum = JSONutils.getJSONString(sampleJSON,Constants.JSON_SAMPLE_ENDDATE);
			String eindtijd = JSONutils.getJSONString(sampleJSON,Constants.JSON_SAMPLE_ENDTIME);
			// With an empty end date and end time, the sample closes at once. With an end date of
			// another day, or an end time other than the current time string, a confirmation is
			// asked first.
			if((!einddatum.isEmpty() && !einddatum.equals(vandaag)) || (!eindtijd.isEmpty() && !eindtijd.equals(nu)))
				F.confirmDialog(this, SAMPLE_CLOSE, R.drawable.question, R.string.QUESTION, getString(R.string.WARNING_CLOSE_SAMPLE));
			else
				closeSample(vandaag,nu);
		}
	}

	/**
	 * Close a sample by updating the end-date and end-time fields in JSON.
	 */
	private void closeSample(String vandaag, String nu) {
		// The result of saveSample becomes the new sampleJSON; redraw then reloads everything from
		// storage.
		JSONutils.put(sampleJSON, Constants.JSON_VISIT_ENDDATE, vandaag);
		JSONutils.put(sampleJSON, Constants.JSON_VISIT_ENDTIME, nu);
		sampleJSON = JSONutils.saveSample(ctx,projectJSON,visitId,sampleJSON);
		ToastCompat.makeText(ctx, R.string.SAMPLE_CLOSED, Toast.LENGTH_SHORT).show();
		redraw();
	}

	/** Confirm Dialog. */
	@Override public void onConfirmDialog(int requestCode, int resultCode) {
		// Negative or neutral answers do nothing.
		if(resultCode == DialogInterface.BUTTON_POSITIVE) {
			if(requestCode == SAMPLE_DELETE) {
				F.confirmDialog(this, SAMPLE_DELETE_SURE, R.drawable.question, R.string.QUESTION, getString(R.string.WARNING_DELETE_SAMPLE_SURE));
			}
			if(requestCode == SAMPLE_DELETE_SURE) {
				JSONutils.deleteSample(ctx,projectJSON,visitId,sampleJSON);
				// return to the previous page
				finish();
			}
			if(requestCode == SAMPLE_CLOSE) {
				// Date and time are taken when the user confirms, not when close was pressed.
				closeSample(Constants.df.format(F.today()), Constants.tf.format(F.today()));
			}
		}
	}

	/** Incoming result from other activity. */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only SAMPLE_UPDATE and OBSERVATIONS redraw; a returning ADD_OBSERVATION leaves the
		// screen as it was.
		switch (requestCode) {
		case SAMPLE_UPDATE:
		case OBSERVATIONS:
			redraw();
		}
	}
}
