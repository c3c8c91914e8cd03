/*
 * Lets the user pick a location for a project and returns it to the caller as the extras
 * "location_name" and "location_id" with RESULT_OK. onCreate reads project_id, level and
 * protocol_id from the intent extras and hides the fixed project, visit and sample buttons that do
 * not apply. onResume opens the LocationDB and builds the list. One SimpleCursorAdapter feeds both
 * the list and the autocomplete filter field, and both the initial query and the filter query
 * assign the shared locatieCursor field, which selectLocation reads by position. A tap on one of
 * the fixed buttons goes through onClick instead and returns an empty location_id.
 */
package nl.selriro.wrnpro.activities;

import android.app.ListActivity;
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

import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.database.LocationDB;
import nl.selriro.wrnpro.database.ProtocolDB;

public class SelectLocationActivity extends ListActivity {

    private LocationDB ldb;

    private Cursor locatieCursor;
    private String[] veldnamen;
    private int layout;
    private int[] textviews;
    private String primaryColumn;
    private AutoCompleteTextView filterText;
    private String projectId;

    /**
     * Runs when the adapter filters, turning a null constraint into an empty string. It also
     * overwrites locatieCursor, so positions picked afterwards are looked up in the same rows the
     * adapter now shows.
     */
    private final FilterQueryProvider fqp = new FilterQueryProvider() {
        String filterText = null;
        public Cursor runQuery(CharSequence constraint) {
            if (constraint == null)
                filterText = "";
            else
                filterText = constraint.toString();
            locatieCursor = ldb.getLocationNamesCombined(projectId, filterText);
            return locatieCursor;
        }
    };

    private final TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        public void afterTextChanged(Editable s) {}
    };

    // Called when the activity is first created;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        F.setScreenColor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_location);

        ldb = new LocationDB(this);
        filterText = findViewById(R.id.filter);

        // The caller must pass extras, since getExtras() returns null without them and the next
        // line would then fail; a missing project_id is only logged.
        Bundle extras = getIntent().getExtras();
        projectId = extras.getString("project_id");
        if (projectId == null) F.debugLog(this, "Select_Location", "Geen projectId");
        // Level -1 hides all three fixed buttons and the divider, 0 leaves only the project
        // button, and 1 leaves project and visit. The default 99, or any other value, hides
        // nothing here.
        int level = extras.getInt("level", 99);
        switch (level) {
            case -1:
                findViewById(R.id.rbLocationProject).setVisibility(View.GONE);
                findViewById(R.id.rbLocationVisit).setVisibility(View.GONE);
                findViewById(R.id.rbLocationSample).setVisibility(View.GONE);
                findViewById(R.id.llDivider).setVisibility(View.GONE);
                break;
            case 0:
                findViewById(R.id.rbLocationVisit).setVisibility(View.GONE);
                findViewById(R.id.rbLocationSample).setVisibility(View.GONE);
                break;
            case 1:
                findViewById(R.id.rbLocationSample).setVisibility(View.GONE);
                break;
        }
        // Independently of level, the sample button is hidden when the protocol (default 1) does
        // not use samples.
        int protocolId = extras.getInt("protocol_id", 1);
        ProtocolDB pdb = new ProtocolDB(this).open();
        if (!pdb.getUsesSample(protocolId)) findViewById(R.id.rbLocationSample).setVisibility(View.GONE);
        pdb.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The database is opened here and closed in onStop, so the list is rebuilt on a fresh
        // connection each time the activity returns to the foreground.
        ldb.open();
        redrawList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ldb.close();
        locatieCursor.close();
    }

    private void redrawList() {
        primaryColumn = "name";
        filterText = findViewById(R.id.filter);
        // Closes the cursor from an earlier resume before querying again with whatever text is
        // already in the filter field.
        if (locatieCursor != null) locatieCursor.close();
        locatieCursor = ldb.getLocationNamesCombined(projectId, filterText.getText().toString());

        createListLayout();
        final SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(this, layout, locatieCursor, veldnamen, textviews);
        // With "name" as the conversion column, choosing a suggestion writes the location name
        // into the filter field.
        mAdapter.setStringConversionColumn(locatieCursor.getColumnIndexOrThrow(primaryColumn));
        mAdapter.setFilterQueryProvider(fqp);

        setListAdapter(mAdapter);
        filterText.setAdapter(mAdapter);
        filterText.addTextChangedListener(textWatcher);

        // Suggestions come from the same adapter, so their position indexes locatieCursor just
        // like a list tap does.
        filterText.setOnItemClickListener((parent, v, position, id) -> selectLocation(position));
    }

    private void createListLayout() {
        layout = R.layout.listitem_1;
        veldnamen = new String[]{primaryColumn};
        textviews = new int[]{R.id.speciesname};
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        selectLocation(position);
    }

    private void selectLocation(int position) {
        // Out-of-range positions are ignored, and the activity stays open.
        if (position < 0 || position >= locatieCursor.getCount()) return;

        if (locatieCursor.moveToPosition(position)) {
            String locationName = this.locatieCursor.getString(locatieCursor.getColumnIndex("name"));
            String locationId = this.locatieCursor.getString(locatieCursor.getColumnIndex("id"));

            // The launching intent is reused as the result, so the caller's own extras come back
            // along with the chosen location.
            Intent intent = getIntent();
            intent.putExtra("location_name", locationName);
            intent.putExtra("location_id", locationId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Returns an empty location_id together with the fixed name that matches the button's id. A
     * view with any other id returns only the empty id.
     */
    public void onClick (View v) {
        Intent intent = getIntent();
        intent.putExtra("location_id", "");

        if (v.getId() == R.id.rbLocationProject) intent.putExtra("location_name", getString(R.string.LOCATION_PROJECT));
        if (v.getId() == R.id.rbLocationVisit) intent.putExtra("location_name", getString(R.string.LOCATION_VISIT));
        if (v.getId() == R.id.rbLocationSample) intent.putExtra("location_name", getString(R.string.LOCATION_SAMPLE));
        setResult(RESULT_OK, intent);
        finish();
    }

}
