/*
 * Shows the observations of one visit that fall inside the longitude/latitude box given in the
 * starting intent, as one-line tappable rows. onCreate only copies the intent extras into fields,
 * and onResume rebuilds the list each time, so edits made on the detail screen appear on return. A
 * tap first works out which sample of the visit holds the observation, then starts
 * ObservationInfoActivity.
 */
package nl.selriro.wrnpro.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.activities.ObservationInfoActivity;
import nl.selriro.wrnpro.database.SpeciesDB;
import nl.selriro.wrnpro.instellingen.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoundingBoxObservations extends Activity {

    private Context ctx;
    private Settings settings;
    private String  projectId;
    private String  visitId;
    private String  sampleId;
    private double lon1, lat1, lon2, lat2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        F.setScreenColor(this);
        super.onCreate(savedInstanceState);
        ctx = this;
        settings = new Settings(this);
        setContentView(R.layout.bounding_box_observations);

        // Requires the starting intent to carry an extras bundle. By Bundle.getDouble, a missing
        // coordinate key reads as 0.0, and a missing id string stays null.
        Bundle b = getIntent().getExtras();
        projectId = b.getString("project_id");
        visitId = b.getString("visit_id");
        sampleId = b.getString("sample_id");
        lon1 = b.getDouble("lon1");
        lat1 = b.getDouble("lat1");
        lon2 = b.getDouble("lon2");
        lat2 = b.getDouble("lat2");
    }

    @Override
    protected void onResume() {
        super.onResume();
        drawList();
    }

    private void drawList() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(10, 10, 10, 10);
        p.gravity = Gravity.CENTER_VERTICAL;

        JSONObject pr = JSONutils.getProjectJSON(ctx, projectId);
        JSONArray waarnemingen = JSONutils.getObservationsBB(ctx, pr, visitId, lon1, lat1, lon2, lat2);
        int aantal = waarnemingen.length();
        // With no hits the empty text replaces the list. Rows from an earlier draw stay in the
        // list but are hidden.
        if (aantal == 0) {
            findViewById(R.id.tvEmpty).setVisibility(View.VISIBLE);
            findViewById(R.id.llList).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.tvEmpty).setVisibility(View.GONE);
        findViewById(R.id.llList).setVisibility(View.VISIBLE);
        LinearLayout ll = findViewById(R.id.llList);
        // Clearing is needed because drawList runs on every resume. Without it, each return would
        // append another copy of every row.
        ll.removeAllViews();

        SpeciesDB speciesDB = new SpeciesDB(ctx).open();
        for (int i = 0; i < waarnemingen.length(); i++) {
            JSONObject w = JSONutils.getJSONObject(waarnemingen, i);
            String obsId = JSONutils.getJSONString(w, Constants.JSON_OBSERVATION_ID);
            String tijd = JSONutils.getJSONString(w, Constants.JSON_OBSERVATION_TIME);
            String aantalstring = F.getAbundany(ctx, w);
            int soortId = JSONutils.getJSONInt(w, Constants.JSON_OBSERVATION_SPECIES_ID);
            String termNaam = speciesDB.getName(soortId);

            LinearLayout lrow = new LinearLayout(ctx);
            ll.addView(lrow);
            lrow.setLayoutParams(p);
            // The click handler reads this tag back, so each row opens its own observation.
            lrow.setTag(obsId);
            lrow.setBackgroundResource(settings.darkThemeSelected() ? R.drawable.button_grijs_2 : R.drawable.button_grijs_d);

            TextView tv = new TextView(ctx);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tv.setTypeface(null, Typeface.BOLD);
            // An abundance text that starts with a parenthesis goes after the species name; any
            // other text goes before it. With time 08:15, the value 3 gives "08:15  3 name", and
            // "(3)" gives "08:15  name (3)".
            if (aantalstring.startsWith("(")) {
                tv.setText(tijd + "  " + termNaam + " " + aantalstring);
            } else {
                tv.setText(tijd + "  " + aantalstring + " " + termNaam);
            }
            tv.setMaxLines(1);
            lrow.addView(tv);

            lrow.setOnClickListener(v -> {
                Object wid = v.getTag();
                if (wid != null) {
                    String observationId  = wid.toString();
                    Intent info = new Intent(ctx, ObservationInfoActivity.class);
                    info.putExtra("project_id", projectId);
                    info.putExtra("visit_id", visitId);
                    // Starts from the sample id in the intent. Each sample of the visit whose
                    // observation lookup returns 0 or more replaces it, so the last matching
                    // sample wins. The intent's id is kept only when no sample matches.
                    String holder = sampleId;
                    JSONArray samples = JSONutils.getSamples(ctx, pr, visitId, false);
                    for (int s = 0; samples != null && s < samples.length(); s++) {
                        String id = JSONutils.getJSONString(JSONutils.getJSONObject(samples, s), Constants.JSON_SAMPLE_ID);
                        if (JSONutils.getObservationIndex(ctx, pr, visitId, id, observationId) >= 0) holder = id;
                    }
                    info.putExtra("sample_id", holder);
                    info.putExtra("observation_id", observationId);
                    startActivity(info);
                }
            });
        }
        speciesDB.close();
    }

}
