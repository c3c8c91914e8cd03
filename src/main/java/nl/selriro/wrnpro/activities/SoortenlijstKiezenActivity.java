/*
 * Lets the user pick a species list by name and returns it in the species_name extra. onResume
 * opens the SpecieslistDB and builds a cursor adapter that serves both the list and the
 * autocomplete filter field. If the query returns no rows, it shows a toast and finishes. Both the
 * initial query and the filter query assign the shared soortenlijstCursor, which
 * selecteerSoortlijst reads by position. When settings report that production is not in use, the
 * title gets a test-version suffix.
 */
package nl.selriro.wrnpro.activities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import me.drakeet.support.toast.ToastCompat;

import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.database.SpecieslistDB;
import nl.selriro.wrnpro.instellingen.Settings;

public class SoortenlijstKiezenActivity extends ListActivity {

	private Context ctx;
	private SpecieslistDB sdb;

	private Cursor soortenlijstCursor;
	private String[] veldnamen;
	private int layout;
	private int[] textviews;
	private String specieslistName;
	private AutoCompleteTextView filterText;

	private final FilterQueryProvider fqp = new FilterQueryProvider() {
		String filterText = null;
		// Turns a null constraint into an empty string and replaces soortenlijstCursor, so later
		// taps index the rows that are now shown.
		public Cursor runQuery(CharSequence constraint) {
			if (constraint == null)
				filterText = "";
			else
				filterText = constraint.toString();
			soortenlijstCursor = sdb.getSpecieslists(filterText);
			return soortenlijstCursor;
		}
	};

	private final TextWatcher textWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	// Called when the activity is first created;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		F.setScreenColor(this);
		super.onCreate(savedInstanceState);
		ctx = this;
		setContentView(R.layout.soortkiezen);

		sdb = new SpecieslistDB(ctx);

		Settings settings = new Settings(this);
		if (!settings.getUseProd(ctx)) {
			setTitle(getTitle() + " " + getString(R.string.TESTVERSION));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		sdb.open();
		// A null or empty result ends the activity with no result set.
		if (!redrawList()) {
			ToastCompat.makeText(ctx, R.string.NO_SPECIES, ToastCompat.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		sdb.close();
		soortenlijstCursor.close();
	}

	private boolean redrawList() {
		filterText = findViewById(R.id.filter);
		soortenlijstCursor = sdb.getSpecieslists(filterText.getText().toString());

		// Returns before any adapter is attached, so an empty result leaves the list without
		// content until the activity finishes.
		if (soortenlijstCursor == null || soortenlijstCursor.getCount() == 0) {
			return false;
		}

		createListLayout();
		final SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(this, layout, soortenlijstCursor, veldnamen, textviews);
		// Picking a suggestion writes the list's name into the filter field.
		mAdapter.setStringConversionColumn(soortenlijstCursor.getColumnIndexOrThrow("name"));
		mAdapter.setFilterQueryProvider(fqp);

		setListAdapter(mAdapter);
		filterText.setAdapter(mAdapter);
		filterText.addTextChangedListener(textWatcher);

		filterText.setOnItemClickListener((parent, v, position, id) -> selecteerSoortlijst(position));

		// Runs on every resume that finds lists, toggling the keyboard and focusing the filter
		// field.
		checkAutoKeyboard();

		return true;
	}

	private void checkAutoKeyboard() {
		F.toggleKeyboard(ctx);
		filterText.requestFocus();
	}

	private void createListLayout() {
		layout = R.layout.listitem_1;
		veldnamen = new String[]{"name"};
		textviews = new int[]{R.id.speciesname};
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		F.toggleKeyboard(ctx);
		selecteerSoortlijst(position);
	}

	private void selecteerSoortlijst(int position) {
		// Out-of-range positions are ignored, and the activity stays open.
		if (position < 0 || position >= soortenlijstCursor.getCount()) return;

		if (soortenlijstCursor.moveToPosition(position)) {
			specieslistName = soortenlijstCursor.getString(soortenlijstCursor.getColumnIndex("name"));

			setSoortlijst();
		}
	}

	/**
	 * Returns specieslistName as set by selecteerSoortlijst; if that never ran, the name is still
	 * null.
	 */
	public void setSoortlijst() {
		Intent intent = getIntent();
		intent.putExtra("species_name", specieslistName);
		setResult(RESULT_OK, intent);
		finish();
	}

}
