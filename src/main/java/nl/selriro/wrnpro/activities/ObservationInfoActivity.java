/*
 * Shows one stored observation read-only, turns its lookup ids into names through local databases,
 * and lets the user open it on a map, edit it or delete it. onCreate reads the id path from the
 * inherited bundle, and each onResume reloads the project JSON, locates the visit, sample and
 * observation, and sets the title before calling redraw. redraw rebuilds the screen from
 * observationJSON, adding one table row per stored variable. Edits return through
 * onActivityResult, which redraws, and deletes go through a confirm dialog whose positive answer
 * removes the observation and closes the screen.
 */
package nl.selriro.wrnpro.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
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
import nl.selriro.wrnpro.database.ActivityDB;
import nl.selriro.wrnpro.database.ChoiceDB;
import nl.selriro.wrnpro.database.LifestageDB;
import nl.selriro.wrnpro.database.LocationDB;
import nl.selriro.wrnpro.database.ScaleDB;
import nl.selriro.wrnpro.database.ScalecodeDB;
import nl.selriro.wrnpro.database.SpeciesDB;
import nl.selriro.wrnpro.database.SubjectDB;
import nl.selriro.wrnpro.database.VariableDB;
import nl.selriro.wrnpro.domein.Coordinate;
import nl.selriro.wrnpro.locatie.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static nl.selriro.wrnpro.F.Hoofdletter;
import static nl.selriro.wrnpro.F.confirmDialog;
import static nl.selriro.wrnpro.F.debugLog;
import static nl.selriro.wrnpro.F.setButtonEnabled;
import static nl.selriro.wrnpro.F.setTableLayout;
import static nl.selriro.wrnpro.data.JSONutils.getJSONDouble;
import static nl.selriro.wrnpro.data.JSONutils.getJSONInt;
import static nl.selriro.wrnpro.data.JSONutils.getJSONString;

public class ObservationInfoActivity extends BasicActivity implements DialogReturner {
	
	/**
	 * Id path to the shown observation; sampleId may arrive null and is then filled in onResume
	 * from the visit's first sample.
	 */
	private String projectId,visitId,sampleId,observationId;
	/**
	 * projectJSON is the whole project document reloaded on each resume; observationJSON is the
	 * entry inside it that redraw, the map item and delete all read.
	 */
	private JSONObject projectJSON, observationJSON;

	/**
	 * Request codes that tell the edit activity's result apart from the delete confirmation when
	 * they come back.
	 */
	private final int OBSERVATION_INSERT_UPDATE = 90, OBSERVATION_DELETE = 91;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read only once here; onResume, which always follows onCreate, depends on these ids being
		// set.
		projectId = bundle.getString("project_id");
		visitId = bundle.getString("visit_id");
		sampleId = bundle.getString("sample_id");
		observationId = bundle.getString("observation_id");
	}

	@Override
	public void onResume(){
		super.onResume();
		try {
			// Loaded on every resume rather than once in onCreate, so the screen shows the stored
			// data again after returning from another activity.
			projectJSON = JSONutils.getProjectJSON(ctx, projectId);
			JSONObject visitJSON = JSONutils.getVisit(ctx, projectJSON, visitId);
			JSONObject sampleJSON;
			// Without a sample id the first sample of the visit is used and its id kept, so the
			// map, edit and delete calls later get a concrete sample id; a visit without samples
			// throws here and lands in the catch.
			if (sampleId == null) {
				JSONArray samplesJSONArray = visitJSON.getJSONArray(Constants.JSON_VISIT_SAMPLES) ;
				// TODO assumes visits have only one sample
				sampleJSON = samplesJSONArray.getJSONObject(0);
				sampleId = getJSONString(sampleJSON, Constants.JSON_SAMPLE_ID);
			} else {
				sampleJSON = JSONutils.getSample(ctx, projectJSON, visitId, sampleId);
			}
			observationJSON = JSONutils.getObservation(ctx,projectJSON, visitId, sampleId, observationId );
			String projectName = getJSONString(projectJSON, Constants.JSON_PROJECT_NAME);
			String visitName = getJSONString(visitJSON, Constants.JSON_VISIT_NUMBER);
			String sampleName = getJSONString(sampleJSON, Constants.JSON_SAMPLE_NUMBER);
			setTitle(getString(R.string.app_name) + " " + projectName + ", "+ visitName +", " + sampleName);
			// The test prefix is put before the title already built above, so it only appears when
			// the production setting is off.
			if (!settings.getUseProd(ctx)) setTitle(getString(R.string.TESTVERSION) + " " + getTitle()); //to keep things clear in testphase
		} catch (JSONException e) {
			// After logging, redraw still runs, so the screen is built from whatever was loaded
			// before the failure.
			debugLog(ctx, "observation oncreate"+ e.toString() +" , "+ projectJSON.toString(),true);
		}
		redraw();
	}
	
	
	/**
	 * setContentView replaces the whole layout, so variable rows added by an earlier call are
	 * discarded and calling this again after an edit does not duplicate them.
	 */
	private void redraw() {
		ActivityDB db_activities = new ActivityDB(ctx).open();
		LifestageDB db_lifestages = new LifestageDB(ctx).open();
		ScaleDB db_scales = new ScaleDB(ctx).open();
		ScalecodeDB db_scalecodes = new ScalecodeDB(ctx).open();
		SubjectDB db_subjects = new SubjectDB(ctx).open();
		SpeciesDB db_species = new SpeciesDB(ctx).open();
		setContentView(R.layout.observation_info);
		// Update only makes sense for an observation with a UUID id; delete is also enabled when
		// the id is empty.
		setButtonEnabled(ctx, R.id.btUpdate, F.isUUID(observationId));
		setButtonEnabled(ctx, R.id.btDelete, F.isUUID(observationId) || this.observationId.isEmpty());
		
		try {
			//insert fields
			TextView abundance=findViewById(R.id.abundance);
			TextView activity=findViewById(R.id.activity);
			TextView date=findViewById(R.id.date);
			TextView info=findViewById(R.id.info);
			TextView lifestage=findViewById(R.id.lifestage);
			TextView scale=findViewById(R.id.scale);
			TextView scalecode=findViewById(R.id.scalecode);
			TextView species=findViewById(R.id.species);
			TextView subject=findViewById(R.id.subject);
			TextView time=findViewById(R.id.time);
			TextView location=findViewById(R.id.location);
			TextView sex=findViewById(R.id.sex);

			// Every lookup field holds an integer id that is shown as the name its own database
			// returns for it.
			String activityString = db_activities.getName(getJSONInt(observationJSON, Constants.JSON_OBSERVATION_ACTIVITY_ID));
			String lifestageString = db_lifestages.getName(getJSONInt(observationJSON, Constants.JSON_OBSERVATION_LIFESTAGE_ID));
			String scaleString = db_scales.getName(getJSONInt(observationJSON, Constants.JSON_OBSERVATION_SCALE_ID));
			String scalecodeString = db_scalecodes.getName(getJSONInt(observationJSON, Constants.JSON_OBSERVATION_SCALECODE_ID));
			String subjectString = db_subjects.getName(getJSONInt(observationJSON, Constants.JSON_OBSERVATION_SUBJECT_ID));
			String speciesString = db_species.getName(getJSONInt(observationJSON,Constants.JSON_OBSERVATION_SPECIES_ID));
			String sexString;
			// Only "M" and "F" map to a sex label; any other value shows the unknown label.
			switch (getJSONString(observationJSON,Constants.JSON_OBSERVATION_SEX)) {
				case "M": sexString = getString(R.string.SEX_MALE);
					break;
				case "F": sexString = getString(R.string.SEX_FEMALE);
					break;
				default: sexString = getString(R.string.SEX_UNKNOWN);
					break;
			}
			abundance.setText(getJSONString(observationJSON,Constants.JSON_OBSERVATION_ABUNDANCE));
			activity.setText(activityString);
			date.setText(getJSONString(observationJSON,Constants.JSON_OBSERVATION_DATE));
			info.setText(getJSONString(observationJSON,Constants.JSON_OBSERVATION_INFO));
			lifestage.setText(lifestageString);
			scale.setText(scaleString);
			scalecode.setText(scalecodeString);
			species.setText(speciesString);
			subject.setText(subjectString);
			time.setText(getJSONString(observationJSON,Constants.JSON_OBSERVATION_TIME));
			sex.setText(sexString);
			String locationId   = getJSONString(observationJSON,Constants.JSON_OBSERVATION_LOCATION_ID);
			double latitude = getJSONDouble(observationJSON,Constants.JSON_OBSERVATION_LATITUDE);
			double longitude = getJSONDouble(observationJSON,Constants.JSON_OBSERVATION_LONGITUDE);
			LocationDB locationDB = new LocationDB(ctx).open();
			// The stored location id and the coordinate are both handed over, so the name can come
			// from either.
			String locationName = locationDB.getLocationName(locationId, new Coordinate(latitude,longitude), projectJSON, visitId, sampleId, true);
			locationDB.close();
			location.setText(locationName);
			
			//check which rows to show
			if (scalecodeString.length()>0 && !scalecodeString.equals("0")) { //tonen
				findViewById(R.id.tableRowScaleCode).setVisibility(View.VISIBLE);
				findViewById(R.id.tableRowAbundance).setVisibility(View.GONE);
			} else { //niet tonen: is een telling, toon abundance
				findViewById(R.id.tableRowScaleCode).setVisibility(View.GONE);
				findViewById(R.id.tableRowAbundance).setVisibility(View.VISIBLE);
			}
			
			// observation type 2 hides the species related rows
			if (getJSONInt(observationJSON, Constants.JSON_OBSERVATION_TYPE) == 2) {
				findViewById(R.id.tableRowSpecies).setVisibility(View.GONE);
				findViewById(R.id.tableRowSex).setVisibility(View.GONE);
				findViewById(R.id.tableRowScale).setVisibility(View.GONE);
				findViewById(R.id.tableRowScaleCode).setVisibility(View.GONE);
				findViewById(R.id.tableRowLifestage).setVisibility(View.GONE);
				findViewById(R.id.tableRowActivity).setVisibility(View.GONE);
				findViewById(R.id.tableRowSubject).setVisibility(View.GONE);
			}
			//add variables (array of json-objects)
			VariableDB db_variables = new VariableDB(ctx).open();
			ChoiceDB db_choices = new ChoiceDB(ctx).open();
			try {
				final TableLayout tl = findViewById(R.id.tableLayout);
				TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
				lp.setMargins(10, 5, 10, 5);

				JSONArray variablesArray = observationJSON.getJSONArray(Constants.JSON_OBSERVATION_VARIABLES);
				// Each variable becomes a two-cell row: a bold label with the variable name and a
				// value cell.
				for (int iJSON = 0; iJSON < variablesArray.length(); iJSON++){
					JSONObject variablesJSON = variablesArray.getJSONObject(iJSON);
					TableRow tr = new TableRow(ctx);
					tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT));
					TextView tvLabel = new TextView(ctx);
					TextView tvValue = new TextView(ctx);
					tvLabel.setLayoutParams(lp);
					tvLabel.setTypeface(null, Typeface.BOLD);
					tr.addView(tvLabel);
					tvValue.setLayoutParams(lp);
					//replace by database items
					tvLabel.setText(Hoofdletter(db_variables.getName(getJSONInt(variablesJSON,Constants.JSON_OBSERVATION_VARIABLE_ID))));
					// A positive choice id means the value was picked from a list and is shown by
					// its name; otherwise the free value text is shown.
					int choiceId = getJSONInt(variablesJSON, Constants.JSON_OBSERVATION_VARIABLE_CHOICE_ID);
					if (choiceId > 0)
						tvValue.setText(db_choices.getName(choiceId));
					else
						tvValue.setText(getJSONString(variablesJSON,Constants.JSON_OBSERVATION_VARIABLE_VALUE));
					tr.addView(tvValue);

					//add to table (before last row)
					tl.addView(tr, tl.getChildCount()-1);
				}
			} catch (java.lang.Exception e) {
				debugLog(ctx, "no variables", false);
			}
			db_variables.close();
			db_choices.close();
			// Called after all variable rows exist, so they are included.
			setTableLayout(ctx,false); //dynamische tabelregels	

		} catch (java.lang.Exception e) {debugLog(ctx,"observation redraw",e);}
	
		// The catch above does not return, so these closes run on both the success and failure
		// paths.
		db_activities.close();
		db_lifestages.close();
		db_scales.close();
		db_scalecodes.close();
		db_subjects.close();
		db_species.close();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.observation_info, menu);
		return true;
	}
	

	@Override  
	public boolean onPrepareOptionsMenu (Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.map) {
			// Passes the full id path and the observation's own coordinates to the map screen.
			Intent i = new Intent(this, Map.class);
			i.putExtra("project_id", this.projectId);
			i.putExtra("visit_id", this.visitId);
			i.putExtra("sample_id", this.sampleId);
			i.putExtra("observation_id", this.observationId);
			i.putExtra("level", 2);
			i.putExtra("modus", 3);
			i.putExtra("lat", getJSONDouble(observationJSON, Constants.JSON_OBSERVATION_LATITUDE));
			i.putExtra("lon", getJSONDouble(observationJSON, Constants.JSON_OBSERVATION_LONGITUDE));
			startActivity(i);
			return true;
		}
		
		// Any other item shows its title as a toast and is handed on to the superclass.
		ToastCompat.makeText(this, item.getTitle(), Toast.LENGTH_SHORT).show();
		return super.onOptionsItemSelected(item);
	}
		
	/**
	 * One handler serves both buttons, choosing by the clicked view's id.
	 */
	public void myClickHandler(View target) {
		if (target.getId() == R.id.btUpdate) {
			Intent submitIntent = new Intent(this, ObservationInsertUpdateActivity.class);
			submitIntent.putExtra("project_id", projectId);
			submitIntent.putExtra("visit_id", visitId);
			submitIntent.putExtra("sample_id", sampleId);
			submitIntent.putExtra("observation_id", observationId);
			submitIntent.putExtra("modus", 2); //update
			// The result comes back in onActivityResult under OBSERVATION_INSERT_UPDATE, which
			// rebuilds the screen.
			startActivityForResult(submitIntent, OBSERVATION_INSERT_UPDATE);
		}
		if (target.getId() == R.id.btDelete) {
			// The answer is delivered to onConfirmDialog with OBSERVATION_DELETE as its request
			// code.
			confirmDialog(this,OBSERVATION_DELETE,R.drawable.question,R.string.QUESTION,
					getString(R.string.WARNING_DELETE_OBSERVATION));
		}
	}

	@Override
	public void onConfirmDialog(int requestCode,int resultCode) {
		// Only a positive answer to the delete question acts; other answers and request codes are
		// ignored.
		if (resultCode == DialogInterface.BUTTON_POSITIVE && requestCode == OBSERVATION_DELETE) {
			JSONutils.deleteObservation(ctx, projectJSON, visitId, sampleId, observationJSON);
			// The observation no longer exists, so the screen closes instead of redrawing.
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// redraw runs whatever the result code was, so the screen also refreshes after a cancelled
		// edit; other request codes do nothing here.
		switch(requestCode) {
			case OBSERVATION_INSERT_UPDATE:
				redraw();
				break;
		}
	}
	
	
}
