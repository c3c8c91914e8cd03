/*
 * Shows the species-and-activity pairs already recorded for one visit as radio buttons and returns
 * the chosen pair to the caller. onCreate reads the project and visit JSON named by the
 * 'project_id' and 'visit_id' extras, keeps the visit's protocol id for the menu, and builds one
 * button per list entry, tagging each with its list index. Tapping a button, or picking a species
 * through SelectSpeciesActivity from the menu, ends the activity with the extras 'species_id',
 * 'species_name' and 'activity_id'. A pick from the menu always sends activity id 0.
 */
package nl.selriro.wrnpro.locatie;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.activities.BasicActivity;
import nl.selriro.wrnpro.activities.SelectSpeciesActivity;
import nl.selriro.wrnpro.data.JSONutils;
import nl.selriro.wrnpro.database.ActivityDB;
import nl.selriro.wrnpro.database.SpeciesDB;

import org.json.JSONObject;

/** onCreate verwacht param 'project_id', dit is de id van het ouder-project van het bezoek,
 * ook 'visit_id'
 * @return: intent extra "species_id"  */
public class MostRecentSpecies extends BasicActivity {
	/**
	 * Request code for SelectSpeciesActivity; onActivityResult only acts on results carrying this
	 * code.
	 */
	private static final int SOORTKIEZEN = 92;
	/**
	 * Protocol of the visit, read in onCreate and passed on as 'protocol_id' when the full species
	 * picker is opened.
	 */
	private int protocolId;
	/**
	 * Entries have the form "speciesId;activityId". A button's tag is its index in this list, so
	 * the list must not change after the buttons are built.
	 */
	private ArrayList<String> speciesActivitiesList;
	private String projectId;

	/**
	 * Shared by every dynamic radio button: maps the button back to its list entry and finishes
	 * with that species and activity as the result.
	 */
	View.OnClickListener radioListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag was set from the loop counter in onCreate, so tag 2 selects the third entry;
			// an entry "17;4" then gives species 17 and activity 4.
			int tag = F.toIntSafe(v.getTag().toString());
			String[] speciesEl = speciesActivitiesList.get(tag).split(";");
			int speciesId = F.toIntSafe(speciesEl[0]);
			int activityId = F.toIntSafe(speciesEl[1]);

			SpeciesDB dS = new SpeciesDB(ctx).open();
			String speciesName = dS.getName(speciesId);
			dS.close();

			// The result extras are added to the intent that started this activity, so the caller
			// also gets back its own extras, such as 'project_id', alongside the choice.
			Intent result = ((Activity) ctx).getIntent();
			result.putExtra("species_id", speciesId);
			result.putExtra("species_name", speciesName);
			result.putExtra("activity_id", activityId);
			setResult(RESULT_OK, result);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mostrecentspecies);

		Bundle extras = getIntent().getExtras();
		projectId = extras.getString("project_id");
		String visitId = extras.getString("visit_id");

		JSONObject projectJSON  = JSONutils.getProjectJSON(ctx, projectId);
		JSONObject visitJSON = JSONutils.getVisit(ctx, projectJSON, visitId);
		protocolId = JSONutils.getJSONInt(visitJSON, Constants.JSON_VISIT_PROTOCOL_ID);
		speciesActivitiesList = JSONutils.getVisitSpeciesActivities(ctx,
				projectJSON, visitId);

		// A null or empty list hides the radio group and leaves the 'no species' text visible; the
		// menu can still open the full picker.
		if (speciesActivitiesList != null && speciesActivitiesList.size() != 0) {
			findViewById(R.id.tvNoSpecies).setVisibility(View.GONE);

			RadioGroup layoutspecies = findViewById(R.id.rgMain);

			// One LayoutParams instance is shared by all buttons.
			RadioGroup.LayoutParams lpRB = new RadioGroup.LayoutParams(
					RadioGroup.LayoutParams.WRAP_CONTENT,
					RadioGroup.LayoutParams.WRAP_CONTENT);
			lpRB.setMargins(5, 10, 5, 10);

			int counter = 0;

			SpeciesDB dS = new SpeciesDB(ctx).open();
			ActivityDB dA = new ActivityDB(ctx).open();
			for (String key : speciesActivitiesList) {
				String[] speciesEl = key.split(";");
				int speciesId = F.toIntSafe(speciesEl[0]);
				int activityId = F.toIntSafe(speciesEl[1]);
				String speciesText = F.getSpeciesText(ctx, speciesId, activityId);

				// create the dynamic layout

				RadioButton rb = new RadioButton(ctx);
				// Index that radioListener uses to find this button's entry.
				rb.setTag(counter);
				// Each button gets a fresh view id so the RadioGroup can track which button is
				// checked.
				int nAndroidId = F.generateViewId();
				rb.setId(nAndroidId);
				rb.setText(speciesText);
				// Long species texts are cut to two lines that end in an ellipsis.
				rb.setEllipsize(TextUtils.TruncateAt.END);
				rb.setMaxLines(2);
				rb.setTextColor(Color.BLACK);
				rb.setOnClickListener(radioListener);
				rb.setLayoutParams(lpRB);
				layoutspecies.addView(rb);
				counter++;
			}
			dS.close();
			dA.close();
		} else
			findViewById(R.id.rgMain).setVisibility(View.GONE);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mostrecentspecies, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	/** Handle action bar item clicks here. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Opens the full species list for the visit's protocol and project; its answer arrives in
		// onActivityResult under SOORTKIEZEN.
		if (id == R.id.selectspecies) {
			Intent intentSelectSpecies = new Intent(ctx, SelectSpeciesActivity.class);
			intentSelectSpecies.putExtra("protocol_id", protocolId);
			intentSelectSpecies.putExtra("project_id", projectId);
			startActivityForResult(intentSelectSpecies, SOORTKIEZEN);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for any other request code are ignored, and the activity stays open.
		if (requestCode == SOORTKIEZEN) {
			if (data != null) {
				// Defaults to 0 when the picker returned no species id; the name is then looked up
				// for id 0.
				int idSpecies = data.getIntExtra("species_id", 0);

				SpeciesDB dbSpecies = new SpeciesDB(ctx).open();
				String speciesName = dbSpecies.getName(idSpecies);
				dbSpecies.close();

				data.putExtra("species_id", idSpecies);
				data.putExtra("species_name", speciesName);
				// A species chosen from the full list carries no recorded activity, so 0 is sent.
				data.putExtra("activity_id", 0);
				setResult(Activity.RESULT_OK, data);
			} else {
				// Without data the caller gets RESULT_CANCELED; in both cases the activity closes
				// once the picker returns.
				setResult(Activity.RESULT_CANCELED);
			}
			finish();
		}
	}
}
