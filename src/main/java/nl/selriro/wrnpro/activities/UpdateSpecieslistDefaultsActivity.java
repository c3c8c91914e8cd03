package nl.selriro.wrnpro.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import nl.selriro.wrnpro.DialogReturner;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.database.ActivityDB;
import nl.selriro.wrnpro.database.LifestageDB;
import nl.selriro.wrnpro.database.SpecieslistDB;
import nl.selriro.wrnpro.database.SpecieslistDefaultsDB;
import nl.selriro.wrnpro.database.SubjectDB;

@SuppressWarnings("all")
public class UpdateSpecieslistDefaultsActivity extends BasicActivity implements DialogReturner {

	private final static int SOORTLIJSTKIEZEN = 99;
	private final static int DATA_CHANGED_EXIT = 97;
	private final static int DATA_CHANGED_SPECIES_CHANGE = 98;

	private Spinner spSubject, spActivity, spLifestage;
	private Button btSpecieslist;
	
	int specieslistId;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_specieslist_defaults);
        F.setTableLayout(ctx, true);

		// get widget references
		spSubject = findViewById(R.id.spSubject);
		spActivity = findViewById(R.id.spActivity);
		spLifestage = findViewById(R.id.spLifestage);
		btSpecieslist = findViewById(R.id.btSpecieslist);
		
		// fill the species list
		initSpecieslistButton();
    }
    
    private void initSpecieslistButton() {
		// get the specieslist name
		SpecieslistDB db = new SpecieslistDB(ctx).open();
		Cursor cursor = db.getSpecieslists();
		if (cursor.moveToFirst()) {
			String specieslistName = cursor.getString(cursor.getColumnIndex("name"));
			btSpecieslist.setText(specieslistName);
			// get the specieslist _id
			specieslistId = cursor.getInt(cursor.getColumnIndex("id"));
		}
		
    	// close connections
		cursor.close();
    	db.close();
    	
	    // fill spinners
	    setSpinners();
	}
    
    private void setSpinners() {
		// what specieslist (name) is selected?
		String specieslistName = btSpecieslist.getText().toString();

		// get _id for this name
    	SpecieslistDB dbS = new SpecieslistDB(ctx).open();
    	specieslistId = dbS.getSpecieslistId(specieslistName);
    	dbS.close();
    	
    	// get saved settings
    	SettingsClass oSettings = getSavedSettings();
	    
	    // fill the activity spinner
	    setActivitySpinner(oSettings.activityId);
	    // fill the lifestage spinner
		setLifestageSpinner(oSettings.lifestageId);
	    // fill the subject spinner
		setSubjectSpinner(oSettings.subjectId);
	}
    
    private void setActivitySpinner(int defaultId) {
	    // query the activities
	    ActivityDB db = new ActivityDB(ctx).open();
	    List<String> lRecords = new ArrayList<String>();
	    int selectID = -1;
	    int index = 0;
	    Cursor cursor = db.getActivities(specieslistId);
		while (cursor.moveToNext()) {
			// for filling of the adapter
			String record = cursor.getString(cursor.getColumnIndex("name"));
			lRecords.add(record);

			// is this the record to be selected in the spinner?
			int id = cursor.getInt(cursor.getColumnIndex("id"));
		    if (id == defaultId) { selectID = index; }
			
			// increment index counter
			index++;
		}
		// close connections
		cursor.close();
    	db.close();
	        	
    	// fill the spinner
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lRecords);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spActivity.setAdapter(adapter);
		
		if (selectID >= 0) {
			spActivity.setSelection(selectID);
		}
		else if (spActivity.getChildCount() > 0) {
			spActivity.setSelection(0);
		}
    }
    
    private void setLifestageSpinner(int defaultId) {
    	// query the lifestages
	    LifestageDB db = new LifestageDB(ctx).open();
	    List<String> lRecords = new ArrayList<String>();
	    int selectID = -1;
	    int index = 0;
	    Cursor cursor = db.getLifestages(specieslistId);
		while (cursor.moveToNext()) {
			// for filling of the adapter
			String record = cursor.getString(cursor.getColumnIndex("name"));
			lRecords.add(record);

			// is this the record to be selected in the spinner?
			int id = cursor.getInt(cursor.getColumnIndex("id"));
		    if (id == defaultId) { selectID = index; }
			
			// increment index counter
			index++;
		}
		// close connections
		cursor.close();
    	db.close();
	        	
    	// fill the spinner
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lRecords);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spLifestage.setAdapter(adapter);
		
		if (selectID >= 0) {
			spLifestage.setSelection(selectID);
		}
		else if (spLifestage.getChildCount() > 0) {
			spLifestage.setSelection(0);
		}
    }
    
    private void setSubjectSpinner(int defaultId) {
    	// query the subjects
	    SubjectDB db = new SubjectDB(ctx).open();
	    List<String> lRecords = new ArrayList<String>();
	    int selectID = -1;
	    int index = 0;
	    Cursor cursor = db.getSubjects();
		while (cursor.moveToNext()) {
			// for filling of the adapter
			String record = cursor.getString(cursor.getColumnIndex("name"));
			lRecords.add(record);

			// is this the record to be selected in the spinner?
			int id = cursor.getInt(cursor.getColumnIndex("id"));
		    if (id == defaultId) { selectID = index; }
			
			// increment index counter
			index++;
		}
		// close connections
		cursor.close();
    	db.close();
	        	
    	// fill the spinner
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lRecords);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spSubject.setAdapter(adapter);
		
		if (selectID >= 0) {
			spSubject.setSelection(selectID);
		}
		else if (spSubject.getChildCount() > 0) {
			spSubject.setSelection(0);
		}
    }
	
	public void onClick(View v) {
		// save button
		if (v.getId() == R.id.btSave) {
			save();
		}
		// choose specieslist
		else if (v.getId() == R.id.btSpecieslist) {
			if (dataChanged()) {
				// ask whether to save the changes before changing the species list
				F.confirmDialog(this, DATA_CHANGED_SPECIES_CHANGE, R.drawable.question, R.string.QUESTION, this.getString(R.string.WARNING_DATA_CHANGED));
			}
			else {
				Intent intent = new Intent(ctx, SoortenlijstKiezenActivity.class);
				// start the specieslist getter
				startActivityForResult(intent, SOORTLIJSTKIEZEN);
			}
		}
	}
    
    @Override
    public void onConfirmDialog(int requestCode, int resultCode) {
    	// question whether to save the changes before exiting
    	if (requestCode == DATA_CHANGED_EXIT) {
    		if (resultCode == DialogInterface.BUTTON_POSITIVE) {
    			save();
    		}
    		finish();
    	}
    	// question whether to save the changes before changing the species list
    	else if (requestCode == DATA_CHANGED_SPECIES_CHANGE) {
    		if (resultCode == DialogInterface.BUTTON_POSITIVE) {
				save();
			}
			// start the specieslist getter
			Intent intent = new Intent(ctx, SoortenlijstKiezenActivity.class);
			startActivityForResult(intent, SOORTLIJSTKIEZEN);
    	}
    }
	  
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SOORTLIJSTKIEZEN && resultCode == RESULT_OK) {
			// get the selected species name
			String specieslistName = data.getStringExtra("species_name");
			// update the specieslist chooser
			btSpecieslist.setText(specieslistName);
			// change spinners for the current specieslist
			setSpinners();
		}
	}
    
	public static class SettingsClass {
		public int activityId;
		public int lifestageId;
		public int subjectId;
		
		SettingsClass(int activityId, int lifestageId, int subjectId) {
			this.activityId = activityId;
			this.lifestageId = lifestageId;
			this.subjectId = subjectId;
		}
		
		public boolean equals(SettingsClass oSettings) {
			if (  (activityId == oSettings.activityId) && (lifestageId == oSettings.lifestageId) && (subjectId == oSettings.subjectId) ) {
				return true;
			}
			return false;
		}
	}
	
	private boolean dataChanged() {
		// get settings for selected species
		SettingsClass oSelect = getSelectedSettings();
		
		// get settings for saved species
		SettingsClass oSaved = getSavedSettings();
		
		// return compare
		return !oSaved.equals(oSelect);
	}
	
	private SettingsClass getSelectedSettings() {
		// activity
    	String selectActivityName = String.valueOf(spActivity.getSelectedItem());
    	// get the _id for the selected activity
    	ActivityDB selectADB = (new ActivityDB(ctx)).open();
    	Cursor selectACursor = selectADB.getActivities(specieslistId);
    	int selectActivityId = 0;
    	while (selectACursor.moveToNext()) {
			String activityName = selectACursor.getString(selectACursor.getColumnIndex("name"));
			if (activityName.equals(selectActivityName)) {
				selectActivityId = selectACursor.getInt(selectACursor.getColumnIndex("id"));
			}
		}
    	selectACursor.close();
    	selectADB.close();
    	
    	// which lifestage was selected?
    	String selectLifestageName = String.valueOf(spLifestage.getSelectedItem());
    	// get the _id for the selected lifestage
    	LifestageDB selectLDB = (new LifestageDB(ctx)).open();
    	Cursor selectLCursor = selectLDB.getLifestages(specieslistId);
    	int selectLifestageId = 0;
    	while (selectLCursor.moveToNext()) {
			String lifestageName = selectLCursor.getString(selectLCursor.getColumnIndex("name"));
			if (lifestageName.equals(selectLifestageName)) {
				selectLifestageId = selectLCursor.getInt(selectLCursor.getColumnIndex("id"));
			}
		}
    	selectLCursor.close();
    	selectLDB.close();
	    
    	// which subject was selected?
    	String selectSubjectName = String.valueOf(spSubject.getSelectedItem());
    	// get the _id for the selected subject
    	SubjectDB selectSDB = (new SubjectDB(ctx)).open();
    	Cursor selectSCursor = selectSDB.getSubjects();
    	int selectSubjectId = 0;
    	while (selectSCursor.moveToNext()) {
			String subjectName = selectSCursor.getString(selectSCursor.getColumnIndex("name"));
			if (subjectName.equals(selectSubjectName)) {
				selectSubjectId = selectSCursor.getInt(selectSCursor.getColumnIndex("id"));
			}
		}
    	selectSCursor.close();
    	selectSDB.close();
    	
		return new SettingsClass(selectActivityId, selectLifestageId, selectSubjectId);
	}
	
	private SettingsClass getSavedSettings() {
	    SpecieslistDefaultsDB db = new SpecieslistDefaultsDB(ctx).open();
	    Cursor cursor = db.get(specieslistId);
		boolean containsResult = cursor.moveToFirst();
		int activityId = 0;
		int lifestageId = 0;
		int subjectId = 0;
		if (containsResult) {
			activityId = cursor.getInt(cursor.getColumnIndex("activity_id"));
			lifestageId = cursor.getInt(cursor.getColumnIndex("lifestage_id"));
			subjectId = cursor.getInt(cursor.getColumnIndex("subject_id"));
		}
		cursor.close();
		db.close();
		
		return new SettingsClass(activityId, lifestageId, subjectId);
		
	}
	
    private void save() {
    	// get the selected settings
    	SettingsClass oSettings = getSelectedSettings();
		
        SpecieslistDefaultsDB db = (new SpecieslistDefaultsDB(ctx)).open();
		
		// insert or update
		boolean gelukt = db.insert_or_update(specieslistId, oSettings.activityId, oSettings.lifestageId, oSettings.subjectId);
    	
		if (gelukt) {
			ToastCompat.makeText(ctx, R.string.UPDATE_OK, Toast.LENGTH_SHORT).show();
	    }
	    else {
	    	ToastCompat.makeText(ctx, R.string.UPDATE_NOK, Toast.LENGTH_SHORT).show();
	    }
		db.close();
		
    }
	
    @Override
	public void onBackPressed() {
    	if (dataChanged()) {
			// ask whether to save the changes before leaving
			F.confirmDialog(this, DATA_CHANGED_EXIT, R.drawable.question, R.string.QUESTION, this.getString(R.string.WARNING_DATA_CHANGED));
		}
		else {
			finish();
		}
	}
	
}
