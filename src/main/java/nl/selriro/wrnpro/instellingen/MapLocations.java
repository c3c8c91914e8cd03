/*
 * An Android screen that lets the user pick, clear and view three map directory slots. onCreate
 * styles the three rows to match the dark-theme setting, enables the select and delete buttons and
 * fills each label from settings. onClick opens a DirectoryChooserDialog for a slot, whose
 * callback passes the picked path to that slot's setter. Delete buttons first ask for
 * confirmation; onConfirmDialog then clears the slot by storing an empty string.
 */
package nl.selriro.wrnpro.instellingen;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import nl.selriro.wrnpro.DialogReturner;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.activities.BasicActivity;

public class MapLocations extends BasicActivity implements DialogReturner {
	
	/**
	 * Labels for the three slots; each shows the stored path, or the NOT_USED text when the path
	 * is empty.
	 */
	private TextView tvMapLocation0;
	private TextView tvMapLocation1;
	private TextView tvMapLocation2;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_locations);

		tvMapLocation0 = findViewById(R.id.tvSelect0);
		tvMapLocation1 = findViewById(R.id.tvSelect1);
		tvMapLocation2 = findViewById(R.id.tvSelect2);
		
		// zet de kleur van de achtergrond van de tabellen
		findViewById(R.id.llMapLoc0).setBackgroundResource(
				settings.darkThemeSelected() ? R.drawable.button_grijs_2 : R.drawable.button_grijs_d);
		findViewById(R.id.llMapLoc1).setBackgroundResource(
				settings.darkThemeSelected() ? R.drawable.button_grijs_2 : R.drawable.button_grijs_d);
		findViewById(R.id.llMapLoc2).setBackgroundResource(
				settings.darkThemeSelected() ? R.drawable.button_grijs_2 : R.drawable.button_grijs_d);

		F.setButtonEnabled(ctx, R.id.btSelect0, true);
		F.setButtonEnabled(ctx, R.id.btSelect1, true);
		F.setButtonEnabled(ctx, R.id.btSelect2, true);
		F.setButtonEnabled(ctx, R.id.ibDelete0, true);
		F.setButtonEnabled(ctx, R.id.ibDelete1, true);
		F.setButtonEnabled(ctx, R.id.ibDelete2, true);
		
		// Runs before the labels are filled, so they show the map locations as they stand after
		// this call.
		F.trySetMapLocations(ctx);
		
		tvMapLocation0.setText(settings.getMapLocation_0().length() == 0 ? getString(R.string.NOT_USED) : settings.getMapLocation_0());
		tvMapLocation1.setText(settings.getMapLocation_1().length() == 0 ? getString(R.string.NOT_USED) : settings.getMapLocation_1());
		tvMapLocation2.setText(settings.getMapLocation_2().length() == 0 ? getString(R.string.NOT_USED) : settings.getMapLocation_2());
		
	}

	/**
	 * Each id is tested separately, and an unmatched id does nothing. The chooser opens at the
	 * slot's current path.
	 */
	public void onClick(View v)
	{
		if (v.getId() == R.id.btSelect0)
			new DirectoryChooserDialog(ctx, str -> setLocation0(str)).chooseDirectory(settings.getMapLocation_0());

		if (v.getId() == R.id.btSelect1)
			new DirectoryChooserDialog(ctx, str -> setLocation1(str)).chooseDirectory(settings.getMapLocation_1());

		if (v.getId() == R.id.btSelect2)
			new DirectoryChooserDialog(ctx, str -> setLocation2(str)).chooseDirectory(settings.getMapLocation_2());

		if (v.getId() == R.id.ibDelete0)
			F.confirmDialog(this, LOC_DELETE_0, R.drawable.question, R.string.QUESTION, getString(R.string.WARNING_DELETE_MAP_LOC));

		if (v.getId() == R.id.ibDelete1)
			F.confirmDialog(this, LOC_DELETE_1, R.drawable.question, R.string.QUESTION, getString(R.string.WARNING_DELETE_MAP_LOC));

		if (v.getId() == R.id.ibDelete2)
			F.confirmDialog(this, LOC_DELETE_2, R.drawable.question, R.string.QUESTION, getString(R.string.WARNING_DELETE_MAP_LOC));
	}

	/**
	 * Action codes that confirmDialog hands back to onConfirmDialog; they must stay distinct so
	 * each answer clears the right slot.
	 */
	private final int LOC_DELETE_0 = 980;
	private final int LOC_DELETE_1 = 981;
	private final int LOC_DELETE_2 = 982;

	@Override
	public void onConfirmDialog(int action, int button)
	{
		// Only the positive button clears a slot; any other button keeps the stored path.
		if (button == AlertDialog.BUTTON_POSITIVE) {
			if (action == LOC_DELETE_0)
				setLocation0("");

			if (action == LOC_DELETE_1)
				setLocation1("");

			if (action == LOC_DELETE_2)
				setLocation2("");
		}
	}

	/**
	 * Stores the path, then reads it back from settings for the label, so the label matches what
	 * was saved; an empty path, as after a delete, shows NOT_USED.
	 */
	private void setLocation0(String loc)
	{
		settings.setMapLocation_0(loc);
		tvMapLocation0.setText(settings.getMapLocation_0().length() == 0 ? getString(R.string.NOT_USED) : settings.getMapLocation_0());
	}
	
	private void setLocation1(String loc)
	{
		settings.setMapLocation_1(loc);
		tvMapLocation1.setText(settings.getMapLocation_1().length() == 0 ? getString(R.string.NOT_USED) : settings.getMapLocation_1());
	}
	
	private void setLocation2(String loc)
	{
		settings.setMapLocation_2(loc);
		tvMapLocation2.setText(settings.getMapLocation_2().length() == 0 ? getString(R.string.NOT_USED) : settings.getMapLocation_2());
	}
}
