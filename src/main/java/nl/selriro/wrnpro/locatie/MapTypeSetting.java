/*
 * Shows the map settings: two buttons for map type and grid, each labelled with the current
 * choice, and two checkboxes that write straight to the settings. A button opens
 * SelectOptionActivity with the display names. The name it returns is mapped back to a map
 * filename or a grid value and stored, and then both labels are rebuilt.
 */
package nl.selriro.wrnpro.locatie;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.ArrayList;

import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.activities.BasicActivity;
import nl.selriro.wrnpro.activities.SelectOptionActivity;

public class MapTypeSetting extends BasicActivity {

	private static final int KAART = 1;
	private static final int RASTER = 2;

	private ArrayList<WrnProMap> maps;
	private String[] gridNamen;
	private String[] gridWaarden;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_type_setting);
		setTitle(R.string.MAP_SETTINGS);

		maps = WrnProMap.getMaps(ctx);
		gridNamen = getResources().getStringArray(R.array.grid_namen);
		gridWaarden = getResources().getStringArray(R.array.grid_waarden);
		((CheckBox) findViewById(R.id.cbWaarnemingen)).setChecked(settings.getShowWaarnemingen());
		((CheckBox) findViewById(R.id.cbGeoms)).setChecked(settings.getShowGeoms());

		// De kaart leest na terugkeer alle instellingen opnieuw
		setResult(RESULT_OK);
		showChoices();
	}

	private void showChoices() {
		((Button) findViewById(R.id.btKaart)).setText(getString(R.string.MAP_TYPE) + ": " + mapName());
		((Button) findViewById(R.id.btGrid)).setText(getString(R.string.pref_grid) + ": " + gridName());
	}

	/**
	 * Looks up the stored filename among the available maps. When none matches, the raw stored
	 * name is shown instead.
	 */
	private String mapName() {
		String kaartnaam = settings.getKaartnaam();
		for (WrnProMap map : maps)
			if (map.filename.equals(kaartnaam))
				return map.displayname;
		return kaartnaam;
	}

	/**
	 * gridNamen and gridWaarden are parallel arrays. A stored type 3 becomes "3", and the name at
	 * the index where "3" appears in gridWaarden is returned. A value that is not listed shows as
	 * its number.
	 */
	private String gridName() {
		String grid = Integer.toString(settings.getGridType());
		for (int i = 0; i < gridWaarden.length; i++)
			if (gridWaarden[i].equals(grid))
				return gridNamen[i];
		return grid;
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btKaart) {
			// Display names are sent; onActivityResult matches the returned name back to the first
			// map with that display name.
			String[] options = new String[maps.size()];
			for (int i = 0; i < options.length; i++)
				options[i] = maps.get(i).displayname;
			selectOption(R.string.MAP_TYPE, options, mapName(), KAART);
		}
		if (v.getId() == R.id.btGrid)
			selectOption(R.string.pref_grid, gridNamen, gridName(), RASTER);
		if (v.getId() == R.id.cbWaarnemingen)
			settings.setShowWaarnemingen(((CheckBox) v).isChecked());
		if (v.getId() == R.id.cbGeoms)
			settings.setShowGeoms(((CheckBox) v).isChecked());
	}

	private void selectOption(int title, String[] options, String selected, int requestCode) {
		Intent i = new Intent(ctx, SelectOptionActivity.class);
		i.putExtra("title", getString(title));
		i.putExtra("options", options);
		i.putExtra("selected", selected);
		startActivityForResult(i, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled choice or missing data leaves the settings as they are.
		if (resultCode != RESULT_OK || data == null)
			return;
		// Bij "terug" geeft SelectOptionActivity een lege keuze: dan verandert er niets
		String selected = data.getStringExtra("selected");
		if (requestCode == KAART) {
			for (WrnProMap map : maps)
				if (map.displayname.equals(selected)) {
					// Stores the filename, not the display name; the loop stops at the first
					// match.
					settings.setKaartnaam(map.filename);
					break;
				}
		}
		if (requestCode == RASTER) {
			// Same index rule as gridName: the position of the picked name selects the value,
			// which is parsed with F.toIntSafe.
			for (int i = 0; i < gridNamen.length; i++)
				if (gridNamen[i].equals(selected))
					settings.setGridType(F.toIntSafe(gridWaarden[i]));
		}
		// Labels are rebuilt so the buttons show the new choice.
		showChoices();
	}
}
