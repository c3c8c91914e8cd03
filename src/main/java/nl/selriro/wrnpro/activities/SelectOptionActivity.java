/*
 * Shows the string options passed in the extras as radio buttons and returns the tapped one under
 * "selected". The title and an optional explanatory text also come from the extras, read through
 * the bundle and ctx fields inherited from BasicActivity. Any tap finishes at once, and Back
 * returns an empty selection with RESULT_OK rather than cancelling.
 */
package nl.selriro.wrnpro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import nl.selriro.wrnpro.R;

public class SelectOptionActivity extends BasicActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_option);

		setTitle(bundle.getString("title"));

		String extra = bundle.getString("extra");
		if (extra != null) {
			TextView tvExtra = findViewById(R.id.tvExtra);
			tvExtra.setText(extra);
			tvExtra.setVisibility(View.VISIBLE);
		}

		LinearLayout llMain = findViewById(R.id.llMain);
		RadioGroup rgDynamicOptions = new RadioGroup(ctx);
		rgDynamicOptions.setOrientation(RadioGroup.VERTICAL);
		final RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(getBaseContext(), null);
		params.setMargins(0, 10, 0, 10);
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;

		// The options array must be present for the loop below. The button equal to "selected"
		// starts checked, and a null selected checks none.
		String[] options = bundle.getStringArray("options");
		String selected = bundle.getString("selected");

		for (String option: options) {
			RadioButton rdbtn = new RadioButton(ctx);
			rdbtn.setLayoutParams(params);
			// The tag carries the option text that the click listener reads back as the result.
			rdbtn.setTag(option);
			rdbtn.setText(option);
			rdbtn.setChecked(option.equals(selected));
			rdbtn.setOnClickListener(v -> {
                String clickedOption = v.getTag().toString();
                Intent intent = getIntent();
                intent.putExtra("selected", clickedOption);
                setResult(RESULT_OK, intent);
                finish();
            });
			rgDynamicOptions.addView(rdbtn);
		}


		// Index 1 places the group directly after the first child of llMain.
		llMain.addView(rgDynamicOptions, 1);
	}

	public void onBackPressed() {
		Intent intent = getIntent();
		intent.putExtra("selected", "");
		setResult(RESULT_OK, intent);
		finish();
	}

}
