/*
 * Lets the user enter a fixed location as latitude and longitude, with both fields prefilled from
 * the stored settings. Save builds a Coordinate from the two texts and stores it only when it is
 * valid, then finishes with RESULT_OK. An invalid pair keeps the screen open and shows a toast.
 */
package nl.selriro.wrnpro.instellingen;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import me.drakeet.support.toast.ToastCompat;

import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.activities.BasicActivity;
import nl.selriro.wrnpro.domein.Coordinate;

public class VasteLocatie extends BasicActivity {

	private EditText etLat;
	private EditText etLon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vaste_locatie);
		setTitle(R.string.pref_vaste_locatie);

		etLat = findViewById(R.id.etLat);
		etLon = findViewById(R.id.etLon);
		etLat.setText(settings.getVasteLat());
		etLon.setText(settings.getVasteLon());
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btSave) {
			// Een decimale komma wordt als punt gelezen
			Coordinate coordinate = new Coordinate(etLat.getText().toString().replace(',', '.'),
					etLon.getText().toString().replace(',', '.'));
			// For example, "52,1" becomes "52.1" before parsing. If the result is still not valid,
			// nothing is stored and the user can correct the fields.
			if (coordinate.isValid()) {
				settings.setVasteLocatie(coordinate);
				setResult(RESULT_OK);
				finish();
			} else
				ToastCompat.makeText(ctx, R.string.INVALID_COORD, Toast.LENGTH_SHORT).show();
		}
	}
}
