/*
 * Shows the stored projects as tappable cards, either all of them or only those valid at a
 * coordinate passed in the launching bundle. onCreate picks that filter from the bundle's lat and
 * lon, and onResume rebuilds every card from ProjectsDB each time the screen comes back. Each card
 * keeps its project id in view tags: a tap on the card opens the visits screen, and a tap on its
 * info icon opens the project info screen. When a result brings back a project, visit and sample
 * id, the observation editor opens directly; any other result only triggers a redraw.
 */
package nl.selriro.wrnpro.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.database.ProjectsDB;
import nl.selriro.wrnpro.domein.Coordinate;
import nl.selriro.wrnpro.domein.Project;
import nl.selriro.wrnpro.locatie.GpsPortal;

public class ProjectOverviewActivity extends BasicActivity {

	/**
	 * Request codes
	 */
	private static final int	ADD_OBSERVATION 			= 96;
	/**
	 * Request codes for startActivityForResult. onActivityResult gives PROJECT_INFO, BEZOEKEN,
	 * ADD_OBSERVATION and DO_PROJECT the same handling, so only ACTUELE_PROJECTEN and ADD_PROJECT
	 * reach the plain-redraw default.
	 */
	private static final int	PROJECT_INFO				= 91;
	private static final int	BEZOEKEN					= 92;
	private static final int	ADD_PROJECT					= 93;
	private static final int	ACTUELE_PROJECTEN			= 90;
	private static final int	DO_PROJECT					= 97;

	/**
	 * True only when the bundle carried a coordinate that Coordinate.isValid accepts; redrawList
	 * passes it with latlong to ProjectsDB to choose all projects or only the location's projects.
	 */
	private boolean onlyThisLocation;
	
	/**
	 * Read on every redraw; without a bundle it is a default Coordinate and is not used for
	 * filtering.
	 */
	private Coordinate latlong;

	@Override
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The setTitle at the end of this method runs after this one, so it sets the title shown.
		if (!settings.getUseProd(ctx)) setTitle(getString(R.string.TESTVERSION) + " " + getTitle());
		if(bundle != null) {
			// Bundle.getDouble returns 0.0 for a missing key, so a bundle without lat and lon
			// gives (0,0); isValid alone decides whether that filters.
			double lat = bundle.getDouble("lat");
			double lon = bundle.getDouble("lon");
			latlong = new Coordinate(lat,lon,0);
			onlyThisLocation = latlong.isValid();
		} else {
			latlong = new Coordinate();
			onlyThisLocation = false;
		}
		int title = R.string.PROJECTS;
		if(onlyThisLocation) title = R.string.VALID_PROJECTS;
		setTitle(title);
	}

	/** Called when returning to the activity. */
	@Override protected void onResume() {
		super.onResume();
		// Redrawing on every resume means projects added, changed or deleted in activities started
		// from here show up on return.
		redrawList();
	}

	/** Redraws the listView. */
	private void redrawList() {
		// Inflating the layout again on every redraw discards the previous cards, so repeated
		// resumes never stack duplicates.
		setContentView(R.layout.project_overview);
		// The query result is a plain list, so it stays usable after the database is closed
		// straight away.
		ProjectsDB projectsDB = new ProjectsDB(this).open();
		ArrayList<Project> projects = projectsDB.getProjectsArray(onlyThisLocation, latlong);
		projectsDB.close();

		findViewById(R.id.scroller).setBackgroundColor(
			F.backgroundColor(ctx,0)
		);

		// With no projects, llMain keeps whatever the freshly inflated layout defines.
		if(!projects.isEmpty()) {
			LinearLayout lLMain = findViewById(R.id.llMain);
			lLMain.removeAllViews();
			lLMain.setPadding(5,5,5,5);

			for (Project pr : projects) {
				// main project area
				RelativeLayout projectContainer = new RelativeLayout(ctx);
				lLMain.addView(projectContainer);
				// The project id goes in the tag, and the click lambda reads it back from the
				// clicked view.
				projectContainer.setTag(pr.getProjectId());
				projectContainer.setOnClickListener(
					v -> {
						String projectId = v.getTag().toString();
						Intent visitIntent = new Intent(ctx, VisitsSamplesObservationsActivity.class);
						visitIntent.putExtra("project_id", projectId);
						startActivityForResult(visitIntent, BEZOEKEN);
					}
				);
				// This cast works only because addView above already gave the container
				// LinearLayout params; read before addView, it would be null and the next line
				// would throw.
				LinearLayout.LayoutParams projectContainerParams = (LinearLayout.LayoutParams) projectContainer.getLayoutParams();
				projectContainerParams.height	= RelativeLayout.LayoutParams.WRAP_CONTENT;
				projectContainerParams.width	= RelativeLayout.LayoutParams.MATCH_PARENT;
				projectContainerParams.setMargins(10, 10, 10, 10);
				projectContainer.setLayoutParams(projectContainerParams);
				projectContainer.setBackgroundResource(
					settings.darkThemeSelected() ?
						R.drawable.button_grijs_2 :
						R.drawable.button_grijs_d
				);

				// icon area
				ImageView imgProject = new ImageView(ctx);
				imgProject.setId(F.generateViewId());
				// Status 10, 30 and 40 select the content_old, content_merge or content_edit
				// drawable in the theme's variant; any other status shows the leeg drawable.
				switch (pr.getStatus()) {
					case 10:
						imgProject.setImageResource(
							settings.darkThemeSelected() ?
								R.drawable.content_old_dark :
								R.drawable.content_old_light
						);
						break;
					case 30:
						imgProject.setImageResource(
							settings.darkThemeSelected() ?
								R.drawable.content_merge_dark :
								R.drawable.content_merge_light
						);break;
					case 40:
						imgProject.setImageResource(
							settings.darkThemeSelected() ?
								R.drawable.content_edit_dark :
								R.drawable.content_edit_light
						);
						break;
					default:
						imgProject.setImageResource(R.drawable.leeg);
						break;
				}

				imgProject.setPadding(0,0,15,0);

				// text area
				TextView tvProjectKey = new TextView(ctx);
				tvProjectKey.setText(pr.getKey());
				tvProjectKey.setTextColor(F.textColor(ctx,1));
				// Weight 1.0 makes key and name share the vertical container's height.
				tvProjectKey.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
				tvProjectKey.setTypeface(null, Typeface.BOLD);
				tvProjectKey.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				tvProjectKey.setGravity(Gravity.TOP);
				tvProjectKey.setPadding(0,0,0,0);

				TextView tvProjectName = new TextView(ctx);
				tvProjectName.setText(pr.getName());
				tvProjectName.setTextColor(F.textColor(ctx,1));
				tvProjectName.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
				tvProjectName.setGravity(Gravity.BOTTOM);
				tvProjectName.setPadding(0, 0, 0, 5);

				// info icon
				ImageView imgInfo = new ImageView(ctx);
				imgInfo.setImageResource(R.drawable.ic_info);
				imgInfo.setTag(pr.getProjectId());
				imgInfo.setPadding(0,0,5,0);
				// The generated id is needed because the status icon is positioned LEFT_OF this
				// view below.
				imgInfo.setId(F.generateViewId());
				imgInfo.setOnClickListener(
					v -> {
						Object tag = v.getTag();
						// A view without a tag starts nothing.
						if(tag != null) {
							String projectId = tag.toString();
							Intent projectIntent = new Intent(ctx, ProjectInfoActivity.class);
							projectIntent.putExtra("project_id", projectId);
							startActivityForResult(projectIntent, DO_PROJECT);
						}
					}
				);

				LinearLayout projectNameContainer = new LinearLayout(ctx);
				projectNameContainer.setOrientation(LinearLayout.VERTICAL);
				projectNameContainer.addView(tvProjectKey);
				projectNameContainer.addView(tvProjectName);

				// add elements to their rightful place
				projectContainer.addView(imgProject);
				projectContainer.addView(projectNameContainer);
				projectContainer.addView(imgInfo);

				// project key and name
				RelativeLayout.LayoutParams layoutNameParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
				);
				layoutNameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				// CENTER_IN_PARENT also centres the text vertically, so the card height follows
				// the two text lines.
				layoutNameParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				layoutNameParams.setMargins(10, 10, 10, 10);
				projectNameContainer.setLayoutParams(layoutNameParams);

				// info icon
				RelativeLayout.LayoutParams infoImagesParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
				);
				infoImagesParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				infoImagesParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				imgInfo.setLayoutParams(infoImagesParams);

				// project icon
				RelativeLayout.LayoutParams layoutImagesParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
				);
				// The status icon therefore sits at the right, just before the info icon, rather
				// than at the card's left edge.
				layoutImagesParams.addRule(RelativeLayout.LEFT_OF, imgInfo.getId());
				layoutImagesParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				imgProject.setLayoutParams(layoutImagesParams);
			} // end for (Project pr...

			// the layout on which you are working
			lLMain.invalidate();
		} // end if(!projects...
	} // end redrawList()

	/** User clicked a project; the project id is stored in the view's tag. */
	public void myClickHandler(View v) {
		String projectId = v.getTag().toString();
		// An empty tag string starts nothing.
		if(projectId.length()>0) {
			Intent visitIntent = new Intent(ctx, VisitsSamplesObservationsActivity.class);
			visitIntent.putExtra("project_id", projectId);
			startActivityForResult(visitIntent, PROJECT_INFO);
		}
	}

 	/** Inflates the options menu. */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.project_overview, menu);
		return true;
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The restore item stays visible only when the backup zip exists and F.isTestAndroid is
		// true; in every other case it is hidden.
		File file = new File(F.getDir(ctx,"backup") + "wrnpro_backup.zip");
		if(!file.exists() || !F.isTestAndroid(ctx)) {
			MenuItem menuItem = menu.findItem(R.id.restore);
			menuItem.setVisible(false);
		}
		return true;
	}
	
	/** Handle the click on a main menu. */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.actuele_projecten) {
			Intent gpsIntent = new Intent(this, GpsPortal.class);
			// The result returns under ACTUELE_PROJECTEN, which falls to the default branch and
			// only redraws.
			gpsIntent.putExtra("action", "nl.selriro.wrnpro.ACTUEEL");
			gpsIntent.putExtra("modus", 3);
			startActivityForResult(gpsIntent, ACTUELE_PROJECTEN);
			return true;
		}
		
		if (item.getItemId() == R.id.add_project) {
			Intent projectIntent = new Intent(ctx, ProjectInsertUpdateActivity.class);
			projectIntent.putExtra("modus", 1);
			startActivityForResult(projectIntent, ADD_PROJECT);
			return true;
		}
	
		// Items not handled here return false.
		return false;
	}

	/** Incoming result from other activity. */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PROJECT_INFO:
		case BEZOEKEN:
		case ADD_OBSERVATION:
		case DO_PROJECT:
			if(resultCode == RESULT_OK && data != null) {
				String projectId = data.getStringExtra("project_id");
				String visitId = data.getStringExtra("visit_id");
				String sampleId = data.getStringExtra("sample_id");

				// The three ids must all be present to chain on. If the visits screen returns all
				// three, the observation editor opens with modus 1, and its result comes back here
				// as ADD_OBSERVATION, so another full set of ids opens the editor again. If any id
				// is missing, the list is redrawn.
				if(projectId == null || visitId == null || sampleId == null) {
					redrawList();
				} else {
					Intent obsIntent = new Intent(ctx, ObservationInsertUpdateActivity.class);
					obsIntent.putExtra("project_id", projectId);
					obsIntent.putExtra("visit_id", visitId);
					obsIntent.putExtra("sample_id", sampleId);
					obsIntent.putExtra("modus", 1);
					startActivityForResult(obsIntent, ADD_OBSERVATION);
				}
			} else redrawList();
			break;
		default:
			redrawList();
			break;
		}
	}
}
