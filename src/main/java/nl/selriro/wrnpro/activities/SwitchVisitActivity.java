package nl.selriro.wrnpro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.data.JSONutils;
import nl.selriro.wrnpro.database.ProtocolDB;
import nl.selriro.wrnpro.domein.Coordinate;
import nl.selriro.wrnpro.domein.Entity;

import org.json.JSONObject;

@SuppressWarnings("all")
public class SwitchVisitActivity extends BasicActivity {
	
	// data from the calling activity
	private Coordinate coord;
	private String sampleId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.switch_visit);
		
		// handle the extras
		String project_id = bundle.getString("project_id");
		String visit_id = bundle.getString("visit_id");
		sampleId = bundle.getString("sample_id");
		double lat = bundle.getDouble("lat", 0.0);
		double lon = bundle.getDouble("lon", 0.0);
		coord = new Coordinate(lat, lon);
		
		// handle widgets on screen
		TableRow trSample = findViewById(R.id.trSample);
		TextView tvProject = findViewById(R.id.tvProject);
		TextView tvVisit = findViewById(R.id.tvVisit);
		TextView tvSample = findViewById(R.id.tvSample);
		
		// show details
		JSONObject oProject = JSONutils.getProjectJSON(ctx, project_id);
		String project_name = JSONutils.getJSONString(oProject, Constants.JSON_PROJECT_NAME);
		JSONObject oVisit = JSONutils.getVisit(ctx, oProject, visit_id);
		String visit_number = JSONutils.getJSONString(oVisit, Constants.JSON_VISIT_NUMBER);
		int protocolId = JSONutils.getJSONInt(oVisit, Constants.JSON_VISIT_PROTOCOL_ID);
		// get the protocolDefinition
		ProtocolDB db = new ProtocolDB(ctx).open();
		boolean usesSample = db.getUsesSample(protocolId);
		db.close();
		
		// fill fields
		tvProject.setText(project_name);
		tvVisit.setText(visit_number);
		if (usesSample) {
			JSONObject oSample = JSONutils.getSample(ctx, oProject, visit_id, sampleId);
			String sample_number = JSONutils.getJSONString(oSample, Constants.JSON_SAMPLE_NUMBER);
			tvSample.setText(sample_number);
		}
		else {
			trSample.setVisibility(View.GONE);
		}
		
		// mark testversion as such in title
		if (!settings.getUseProd(ctx)) {
			String new_title = getString(R.string.TESTVERSION) + " " + getTitle();
			setTitle(new_title);
		}
		
		// draw the visits
		drawVisits();
	}
	
	private void drawVisits() {
		
		// set background color of screen
		LinearLayout llScreen = findViewById(R.id.llScreen);
		int color = F.backgroundColor(ctx, 0);
		llScreen.setBackgroundColor(color);
		
		// table to fill with the visits
		TableLayout tlSelect = findViewById(R.id.tlSelect);
		
		// get visits
		List<Entity> lVisits = F.getLastVisits(ctx, coord, 101, sampleId);

		// show a message that there may be more than shown
		if (lVisits.size() > 100) {
			String message = getString(R.string.MAX_VISITS).replace("#1", Integer.toString(100));
			ToastCompat.makeText(ctx, message, Toast.LENGTH_SHORT).show();
		}
		
		// Set alternative visits or that there are none
		if (lVisits.size() == 0) {
			// show that there are no alternatives
			String none = getString(R.string.NO_ALT_VISITS);
			TextView tvChange = findViewById(R.id.tvChange);
			tvChange.setText(none);
		}

		// Alternative visits now present
		for (int j = 0; j < lVisits.size() && j < 100; j ++) {
			Entity e = lVisits.get(j);
			String tag = e.projectId + "#" + e.visitId + "#" + e.sampleId;
			// make a row for the tableLayout
			TableRow row1 = new TableRow(ctx);
			row1.setTag(tag);
			row1.setOnClickListener(onClicklistener);
			// make an image on the row
			ImageView iv1 = new ImageView(ctx);
			iv1.setTag(tag);
			iv1.setOnClickListener(onClicklistener);
			iv1.setImageResource(R.drawable.select);
			// make a text on the row
			TextView tv1 = new TextView(ctx);
			tv1.setTag(tag);
			tv1.setOnClickListener(onClicklistener);
			String name = entityName(lVisits.get(j));
			tv1.setText(name);
			tv1.setMaxLines(4);
			// add widgets to the tableRow
			row1.addView(iv1);
			row1.addView(tv1);
			// set a margin around the image
			TableRow.LayoutParams lp = (TableRow.LayoutParams) iv1.getLayoutParams();
			lp.setMargins(20, 20, 20, 20);
			iv1.setLayoutParams(lp);
			// set a margin around the text
			TableRow.LayoutParams lptv1 = (TableRow.LayoutParams) tv1.getLayoutParams();
			lptv1.setMargins(20, 20, 20, 20);
			tv1.setLayoutParams(lptv1);
			
			// add the row to the tableLayout
			tlSelect.addView(row1, j);
		}
		
		// correct table layout again
		F.setTableLayout(ctx, false);
	}
	
	private final View.OnClickListener onClicklistener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	String [] split = v.getTag().toString().split("#");
	    	String project_id = split[0];
	    	String visit_id = split[1];
	    	String sample_id = split[2];
	    	// return the chosen visit to the caller
			Intent intent = getIntent();
			intent.putExtra("project_id", project_id);
			intent.putExtra("visit_id", visit_id);
			intent.putExtra("sample_id", sample_id);
			setResult(RESULT_OK, intent);
			finish();
	    }
	};

	private String entityName(Entity e) {
		String prjName = ctx.getString(R.string.PROJECT) + ": " + e.projectName;
		String visitNumber = ctx.getString(R.string.VISIT) + ": " + e.visitNumber;
		String sampleNumber = e.sampleNumber;
		if (sampleNumber.length() > 0) { sampleNumber = ctx.getString(R.string.SAMPLE) + ": " + sampleNumber; }
		String timestamp = ctx.getString(R.string.LAST_USED) + ": " + e.timestamp;
		// put the pieces together, with sample if it is present
		String name = prjName + "\n" + visitNumber;
		if (sampleNumber.length() > 0) { name += "\n" + sampleNumber; }
		name += "\n" + timestamp;
		// return full
		return name;
		
	}
}
