/*
 * Shows the details of one visit of a project and lets the user act on it. The project and visit
 * are read as JSON through JSONutils on each redraw. Names for the protocol, location, variables
 * and choices are looked up in database handles that are opened and closed around each lookup. The
 * add and update buttons start child activities, and onActivityResult redraws when those return;
 * the sample and observation list buttons instead hand the visit id back to the caller and finish.
 * Deleting needs two confirmations, and closing writes the current date and time as the visit end
 * and then redraws.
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

import me.drakeet.support.toast.ToastCompat;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.DialogReturner;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.data.JSONutils;
import nl.selriro.wrnpro.database.ChoiceDB;
import nl.selriro.wrnpro.database.LocationDB;
import nl.selriro.wrnpro.database.ProtocolDB;
import nl.selriro.wrnpro.database.VariableDB;
import nl.selriro.wrnpro.domein.Coordinate;
import nl.selriro.wrnpro.locatie.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitInfoActivity extends BasicActivity implements DialogReturner {

	/**
	 * Request codes for child activities and confirmation dialogs; VISIT_DELETE + 1 (96) serves as
	 * the code of the second delete confirmation, so no other constant used in the same switch may
	 * equal 96.
	 */
	private final int VISIT_UPDATE = 90;
	private final int ADD_SAMPLE = 93;
	private final int ADD_OBSERVATION = 94;
	private final int VISIT_DELETE = 95;
	private final int VISIT_CLOSE = 98;
	private String projectId;
	private String visitId;
	private JSONObject projectJSON;
	private JSONObject visitJSON;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both ids come from the inherited bundle; the project JSON is loaded here for its name in
		// the title, and redraw loads it again.
		projectId = bundle.getString("project_id");
		visitId = bundle.getString("visit_id");
		projectJSON = JSONutils.getProjectJSON(ctx, projectId);
		String projectName = JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_NAME);

		// When the production setting is off, the test-version text is put before the title, and
		// the project name is appended after it in either case.
		if (!settings.getUseProd(ctx)) {
			setTitle(getString(R.string.TESTVERSION) + " " + getTitle());
		}
		setTitle(getTitle() + " " + projectName);

		redraw();
	}

	/**
	 * Rebuilds the screen from freshly loaded JSON; setContentView replaces the previous layout,
	 * so rows added by an earlier call are dropped rather than duplicated. A missing start date,
	 * end date or visit id raises JSONException, which skips the rest of the rendering.
	 */
	private void redraw() {
		try {
			projectJSON = JSONutils.getProjectJSON(ctx, projectId);
			visitJSON = JSONutils.getVisit(ctx, projectJSON, visitId);

			setContentView(R.layout.visit_info);

			String visitStartDate = visitJSON.getString(Constants.JSON_VISIT_STARTDATE);
			String visitEndDate = visitJSON.getString(Constants.JSON_VISIT_ENDDATE);
			// A visit shows either sample buttons or observation buttons: the flag value "Y" hides
			// the observation buttons, and any other value hides the sample buttons.
			boolean useSample = JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_USE_SAMPLE).equals("Y");

			if (useSample) {
				findViewById(R.id.btObservations).setVisibility(View.GONE);
				findViewById(R.id.btAddObservation).setVisibility(View.GONE);
				// Adding is enabled only while the current time, formatted with the date format,
				// lies within the visit's start and end date as judged by F.inRange.
				boolean enableAdd = F.inRange(Constants.df.format(F.huidigeTijdstip()), visitStartDate, visitEndDate);
				F.setButtonEnabled(ctx, R.id.btAddSample, enableAdd);
				F.setButtonEnabled(ctx, R.id.btSamples, useSample);
			} else {
				findViewById(R.id.btSamples).setVisibility(View.GONE);
				findViewById(R.id.btAddSample).setVisibility(View.GONE);
				boolean enableAdd = F.inRange(Constants.df.format(F.huidigeTijdstip()), visitStartDate, visitEndDate);
				F.setButtonEnabled(ctx, R.id.btAddObservation, enableAdd);
				F.setButtonEnabled(ctx, R.id.btObservations, !useSample);
			}

			// Close depends on the visit id passed in, while update and delete depend on the id
			// stored in the visit JSON; each must pass F.isUUID.
			F.setButtonEnabled(ctx, R.id.btClose, F.isUUID(visitId));
			String visitJsonId = visitJSON.getString(Constants.JSON_VISIT_ID);
			F.setButtonEnabled(ctx, R.id.btUpdate, F.isUUID(visitJsonId));
			F.setButtonEnabled(ctx, R.id.btDelete, F.isUUID(visitJsonId));

			TextView tvvisitnumber = findViewById(R.id.tvvisitnumber);
			TextView tvprotocol = findViewById(R.id.protocol);
			TextView tvlocation = findViewById(R.id.location);
			TextView tvvisitinfo = findViewById(R.id.visitInfo);
			TextView tvvisitstartdate = findViewById(R.id.visitstartdate);
			TextView tvvisitenddate = findViewById(R.id.visitenddate);
			TextView tvvisitstarttime = findViewById(R.id.visitstarttime);
			TextView tvvisitendtime = findViewById(R.id.visitendtime);

			// The protocol id stored in the visit is turned into a display name, and the database
			// is closed right after the lookup.
			ProtocolDB protocolDB = new ProtocolDB(ctx).open();
			String protocolName = protocolDB.getProtocolName(JSONutils.getJSONInt(visitJSON, Constants.JSON_VISIT_PROTOCOL_ID));
			protocolDB.close();

			tvvisitnumber.setText(JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_NUMBER));
			tvprotocol.setText(protocolName);
			String locationId = JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_LOCATION_ID);
			double latitude = JSONutils.getJSONDouble(visitJSON, Constants.JSON_VISIT_LATITUDE);
			double longitude = JSONutils.getJSONDouble(visitJSON, Constants.JSON_VISIT_LONGITUDE);
			LocationDB locationDB = new LocationDB(ctx).open();
			// The location name is resolved from the location id together with the stored
			// coordinate, the project and the visit id.
			tvlocation.setText(locationDB.getLocationName(locationId, new Coordinate(latitude, longitude), projectJSON, visitJsonId, "", false));
			locationDB.close();

			tvvisitinfo.setText(JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_INFO));
			tvvisitstartdate.setText(JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_STARTDATE));
			tvvisitenddate.setText(JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_ENDDATE));
			tvvisitstarttime.setText(JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_STARTTIME));
			tvvisitendtime.setText(JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_ENDTIME));

			VariableDB variableDB = new VariableDB(ctx).open();
			ChoiceDB choiceDB = new ChoiceDB(ctx).open();
			TableLayout tl = findViewById(R.id.tableLayout);
			// A visit without a variables array ends in the inner catch, so the databases below
			// are still closed and the table layout is still applied.
			try {
				JSONArray variables = visitJSON.getJSONArray(Constants.JSON_VISIT_VARIABLES);
				for (int i = 0; i < variables.length(); i++) {
					JSONObject variable = variables.getJSONObject(i);
					TableRow tr = new TableRow(ctx);

					TableRow.LayoutParams standardParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
					tr.setLayoutParams(standardParams);
					TextView tvName = new TextView(ctx);
					tvName.setTypeface(null, Typeface.BOLD);
					tr.addView(tvName);
					TextView tvValue = new TextView(ctx);
					tvName.setText(F.Hoofdletter(variableDB.getName(JSONutils.getJSONInt(variable, Constants.JSON_VISIT_VARIABLE_ID))));

					int choiceId = JSONutils.getJSONInt(variable, Constants.JSON_VISIT_VARIABLE_CHOICE_ID);
					// A positive choice id means the value is a predefined choice whose name comes
					// from ChoiceDB; zero or a negative id falls back to the stored free-text
					// value.
					if (choiceId > 0) {
						String choice = choiceDB.getName(choiceId);
						tvValue.setText(choice);
					} else {
						tvValue.setText(JSONutils.getJSONString(variable, Constants.JSON_VISIT_VARIABLE_VALUE));
					}
					tr.addView(tvValue);

					// Inserting at getChildCount() - 1 places each new row before the table's last
					// child, so the row the layout defines last stays at the bottom, and the
					// variables keep their array order.
					tl.addView(tr, tl.getChildCount() - 1);
				}
			} catch (JSONException e) {
				F.debugLog(ctx, "VisitInfoActivity", e);
			}
			variableDB.close();
			choiceDB.close();

			F.setTableLayout(ctx, false);
		} catch (JSONException e) {
			F.debugLog(ctx, "redraw", e);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.visit_info, menu);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The map item opens Map for this visit with level 0 and modus 3; any other item only
		// shows its title as a toast before the default handling.
		if (id == R.id.map) {
			Intent intent = new Intent(this, Map.class);
			intent.putExtra("project_id", projectId);
			intent.putExtra("visit_id", visitId);
			intent.putExtra("level", 0);
			intent.putExtra("modus", 3);
			startActivity(intent);
			return true;
		} else {
			ToastCompat.makeText(this, item.getTitle(), ToastCompat.LENGTH_SHORT).show();
		}
		return super.onOptionsItemSelected(item);
	}

	public void myClickHandler(View v) {
		if (v.getId() == R.id.btAddSample) {
			Intent intent = new Intent(this, SampleInsertUpdateActivity.class);
			intent.putExtra("project_id", projectId);
			intent.putExtra("visit_id", visitId);
			intent.putExtra("modus", 1);
			startActivityForResult(intent, ADD_SAMPLE);
		}
		// Returns the visit id to the caller through the launching intent and finishes, leaving
		// the caller to show the list.
		if (v.getId() == R.id.btSamples) {
			Intent intent = getIntent();
			intent.putExtra("visit_id", visitId);
			setResult(RESULT_OK, intent);
			finish();
		}
		if (v.getId() == R.id.btAddObservation) {
			Intent intent = new Intent(this, ObservationInsertUpdateActivity.class);
			intent.putExtra("project_id", projectId);
			intent.putExtra("visit_id", visitId);
			intent.putExtra("modus", 1);
			startActivityForResult(intent, ADD_OBSERVATION);
		}
		if (v.getId() == R.id.btObservations) {
			Intent intent = getIntent();
			intent.putExtra("visit_id", visitId);
			setResult(RESULT_OK, intent);
			finish();
		}

		// First of two confirmations; the second is asked in onConfirmDialog.
		if (v.getId() == R.id.btDelete) {
			F.confirmDialog(this, VISIT_DELETE, R.drawable.question, R.string.QUESTION,
					getString(R.string.WARNING_DELETE_VISIT));
		}

		if (v.getId() == R.id.btUpdate) {
			Intent intent = new Intent(this, VisitInsertUpdateActivity.class);
			intent.putExtra("project_id", projectId);
			intent.putExtra("visit_id", visitId);
			intent.putExtra("modus", 2);
			startActivityForResult(intent, VISIT_UPDATE);
		}
		// Closing uses the current date and time. If the visit already has a non-empty end date or
		// end time that differs from now, the user is asked before it is overwritten; an empty or
		// equal end closes directly. For example, a stored end date equal to today but an end time
		// differing from the formatted current time opens the dialog.
		if (v.getId() == R.id.btClose) {
			String endDate = Constants.df.format(F.today());
			String endTime = Constants.tf.format(F.today());

			String visitEndDate = JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_ENDDATE);
			String visitEndTime = JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_ENDTIME);
			if ((!visitEndDate.isEmpty() && !visitEndDate.equals(endDate)) || (!visitEndTime.isEmpty() && !visitEndTime.equals(endTime))) {
				F.confirmDialog(this, VISIT_CLOSE, R.drawable.question, R.string.QUESTION, getString(R.string.WARNING_CLOSE_VISIT));
			} else {
				closeVisit(endDate, endTime);
			}
		}
	}

	/**
	 * Writes the end into the visit JSON and saves it. For a protocol that does not use samples,
	 * the first sample returned for the visit gets the same end date and time and is saved too.
	 * The redraw then shows the new end values.
	 */
	private void closeVisit(String endDate, String endTime) {
		JSONutils.put(visitJSON, Constants.JSON_VISIT_ENDDATE, endDate);
		JSONutils.put(visitJSON, Constants.JSON_VISIT_ENDTIME, endTime);

		JSONutils.saveVisit(ctx, projectJSON, visitJSON);

		int protocolId = JSONutils.getJSONInt(visitJSON, Constants.JSON_VISIT_PROTOCOL_ID);
		ProtocolDB protocolDB = new ProtocolDB(ctx).open();
		boolean protocolUsesSample = protocolDB.getUsesSample(protocolId);
		protocolDB.close();
		if (!protocolUsesSample) {
			JSONArray samples = JSONutils.getSamples(ctx, projectJSON, visitId, false);
			JSONObject sample = JSONutils.getJSONObject(samples, 0);
			JSONutils.put(sample, Constants.JSON_SAMPLE_ENDDATE, endDate);
			JSONutils.put(sample, Constants.JSON_SAMPLE_ENDTIME, endTime);
			JSONutils.saveSample(ctx, projectJSON, visitId, sample);
		}

		ToastCompat.makeText(ctx, R.string.VISIT_CLOSED, ToastCompat.LENGTH_SHORT).show();
		redraw();
	}

	/**
	 * Only the positive button acts. Code 95 asks again with 96, and 96 deletes the visit and
	 * finishes. Closing takes the date and time at the moment of confirming, not at the moment of
	 * the click.
	 */
	public void onConfirmDialog(int requestCode, int resultCode) {
		if (resultCode == DialogInterface.BUTTON_POSITIVE) {
			switch (requestCode) {
			case VISIT_DELETE:
				F.confirmDialog(this, VISIT_DELETE + 1, R.drawable.question, R.string.QUESTION, getString(R.string.WARNING_DELETE_VISIT_SURE));
				break;
			case VISIT_DELETE + 1:
				JSONutils.deleteVisit(ctx, projectJSON, visitJSON);
				finish();
				break;
			case VISIT_CLOSE:
				String endDate = Constants.df.format(F.today());
				String endTime = Constants.tf.format(F.today());
				closeVisit(endDate, endTime);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Redraws after the edit or add activities return, whatever their result code, so their
		// changes appear.
		if (requestCode == VISIT_UPDATE || requestCode == ADD_SAMPLE || requestCode == ADD_OBSERVATION) {
			redraw();
		}
	}
}
