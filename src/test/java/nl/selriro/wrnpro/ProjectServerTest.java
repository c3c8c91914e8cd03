/*
 * Drives the project info screen against the test server, after a login and full download, to
 * check downloading and uploading a project. Each test opens the screen for a project, presses a
 * download or upload button and waits for the progress dialog to give way to a result dialog. It
 * then checks the local project JSON, the status in the projects database and what the server
 * stored. addObservation and uploadedVisit both work on project 101, so an observation added
 * before an upload is what the later reads of that project find.
 */
package nl.selriro.wrnpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import java.util.UUID;

import nl.selriro.wrnpro.activities.ProjectInfoActivity;
import nl.selriro.wrnpro.data.JSONutils;
import nl.selriro.wrnpro.database.LocationDB;
import nl.selriro.wrnpro.database.ProjectsDB;
import nl.selriro.wrnpro.database.TrackDB;
import nl.selriro.wrnpro.domein.Coordinate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProjectServerTest extends ServerTest {

  /**
   * Runs before every test, so each one starts logged in and with the server's projects, including
   * 101, stored locally.
   */
  @Before
  public void projects() {
    login();
    downloadAll();
  }

  private ProjectInfoActivity open(String projectId) {
    // The screen takes its project from the "project_id" extra; setup creates, starts and resumes
    // it so its buttons can be pressed at once.
    Intent intent = new Intent(ctx, ProjectInfoActivity.class).putExtra("project_id", projectId);
    return Robolectric.buildActivity(ProjectInfoActivity.class, intent).setup().get();
  }

  /** Presses a button and returns the title of the result dialog. */
  private String press(ProjectInfoActivity act, int button) {
    // ProgressDialog is itself an AlertDialog, so the latest alert dialog is the progress one
    // until the work ends; waiting up to 30000 ms for it to be replaced means the result dialog is
    // showing, and the short idle lets it finish appearing before its title is read.
    act.findViewById(button).performClick();
    waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 30000);
    idle(100);
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
  }

  private JSONArray visits(String projectId) {
    return JSONutils.getVisits(ctx, JSONutils.getProjectJSON(ctx, projectId), false);
  }

  /**
   * Reads the status stored for the project: a download leaves 20 and an upload leaves 30, as the
   * tests assert.
   */
  private int status(String projectId) {
    ProjectsDB db = new ProjectsDB(ctx).open();
    int status = db.getStatus(projectId);
    db.close();
    return status;
  }

  /** An incidental sighting with a GPS position, saved as the observation screen saves it. */
  private String addObservation() throws Exception {
    // The project JSON is read again after getOrCreateGenericVisit rather than reused from the
    // first read, so the object passed to getSample and saveObservation reflects whatever that
    // call stored.
    String visitId = JSONutils.getOrCreateGenericVisit(ctx, JSONutils.getProjectJSON(ctx, "101"));
    JSONObject project = JSONutils.getProjectJSON(ctx, "101");
    String sampleId = JSONutils.getSample(ctx, project, visitId, null).getString(Constants.JSON_SAMPLE_ID);
    // The observation gets a random UUID as its local id; after an upload the test checks it has
    // been replaced by a server id that is no UUID, and that species 9 came back unchanged.
    JSONObject observation = new JSONObject().put(Constants.JSON_OBSERVATION_ID, UUID.randomUUID().toString())
        .put(Constants.JSON_OBSERVATION_TYPE, 1).put(Constants.JSON_OBSERVATION_SPECIES_ID, 9)
        .put(Constants.JSON_OBSERVATION_ABUNDANCE, "5").put(Constants.JSON_OBSERVATION_DATE, "2024-06-01")
        .put(Constants.JSON_OBSERVATION_TIME, "09:00:00").put(Constants.JSON_OBSERVATION_LATITUDE, 51.986)
        .put(Constants.JSON_OBSERVATION_LONGITUDE, 5.611);
    JSONutils.saveObservation(ctx, project, visitId, sampleId, observation);
    return visitId;
  }

  /** The visit of incidental sightings, as the server sent it back. */
  private JSONObject uploadedVisit() throws Exception {
    JSONArray visits = visits("101");
    for (int i = 0; i < visits.length(); i++) {
      // The generic visit is found by its visit number, the INCIDENTAL_SIGHTINGS text, because its
      // id changes on upload; null is returned when no visit carries that number.
      if (visits.getJSONObject(i).getString(Constants.JSON_VISIT_NUMBER).equals(ctx.getString(R.string.INCIDENTAL_SIGHTINGS))) {
        return visits.getJSONObject(i);
      }
    }
    return null;
  }

  @Test
  public void downloadAgainPlainAndExtended() {
    ProjectInfoActivity act = open("101");
    // An extended download brings 2 visits and a plain download afterwards leaves 1, so the plain
    // download replaces the stored visits rather than adding to them.
    assertEquals(ctx.getString(R.string.DOWNLOAD_OK), press(act, R.id.btDownloadExt));
    assertEquals(2, visits("101").length()); // met het archiefbezoek
    assertEquals(ctx.getString(R.string.DOWNLOAD_OK), press(act, R.id.btDownload));
    assertEquals(1, visits("101").length());
    assertEquals(20, status("101"));
  }

  @Test
  public void uploadAChangedProject() throws Exception {
    String localId = addObservation();
    ProjectInfoActivity act = open("101");
    assertEquals(ctx.getString(R.string.UPLOAD_OK), press(act, R.id.btUpload));

    JSONObject visit = uploadedVisit();
    String visitId = visit.getString(Constants.JSON_VISIT_ID);
    // The visit id must now be a server id: neither a UUID nor the local id that addObservation
    // returned.
    assertFalse(F.isUUID(visitId) || visitId.equals(localId));
    JSONObject observation = visit.getJSONArray(Constants.JSON_VISIT_SAMPLES).getJSONObject(0)
        .getJSONArray(Constants.JSON_SAMPLE_OBSERVATIONS).getJSONObject(0);
    assertFalse(F.isUUID(observation.getString(Constants.JSON_OBSERVATION_ID)));
    assertEquals(9, observation.getInt(Constants.JSON_OBSERVATION_SPECIES_ID));
    assertEquals(30, status("101"));
    // The server's copy of the project holds the new visit id as an "Id" field, and no track is
    // stored for it since cbWithTracks was left unchecked.
    assertTrue(server.project(COMPANY, "101").contains("\"Id\":\"" + visitId + "\""));
    assertNull(server.track(visitId));
  }

  @Test
  public void uploadWithTracks() throws Exception {
    // Track upload needs both track saving enabled in the preferences and the cbWithTracks box
    // checked; the two points put in TrackDB form one segment on the server.
    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(ctx.getString(R.string.track_save_key), true).commit();
    TrackDB tracks = new TrackDB(ctx).open();
    tracks.insert(new Coordinate(51.9851, 5.6101));
    tracks.insert(new Coordinate(51.9853, 5.6104));
    tracks.close();
    addObservation();
    ProjectInfoActivity act = open("101");
    ((CheckBox) act.findViewById(R.id.cbWithTracks)).setChecked(true);
    assertEquals(ctx.getString(R.string.UPLOAD_OK), press(act, R.id.btUpload));

    JSONArray track = new JSONArray(server.track(uploadedVisit().getString(Constants.JSON_VISIT_ID)));
    assertEquals(2, track.getJSONArray(0).length());
    // The server keeps latitudes with five decimals, so 51.9851 comes back as "51.98510".
    assertEquals("51.98510", track.getJSONArray(0).getJSONObject(0).getString(Constants.JSON_TRACK_LAT));
  }

  @Test
  public void aNewProjectGetsItsServerId() throws Exception {
    // A project made on the device has a UUID id and a locally inserted location; the upload must
    // move both to server ids.
    String projectId = UUID.randomUUID().toString();
    LocationDB locations = new LocationDB(ctx).open();
    String locationId = locations.insert("Locatie_1", projectId, new Coordinate(51.985, 5.61));
    JSONObject project = new JSONObject().put(Constants.JSON_PROJECT_ID, projectId)
        .put(Constants.JSON_PROJECT_LOCATION_ID, locationId).put(Constants.JSON_PROJECT_PROTOCOLS, new JSONArray().put(1))
        .put(Constants.JSON_PROJECT_KEY, "EIGEN").put(Constants.JSON_PROJECT_NAME, "Eigen project")
        .put(Constants.JSON_PROJECT_STARTDATE, "2024-01-01").put(Constants.JSON_PROJECT_ENDDATE, "2099-12-31")
        .put(Constants.JSON_PROJECT_DESCRIPTION, "");
    JSONutils.saveProject(ctx, project, false); // zoals ProjectInsertUpdateActivity een nieuw project bewaart
    ProjectInfoActivity act = open(projectId);
    assertEquals(ctx.getString(R.string.UPLOAD_OK), press(act, R.id.btUpload));

    ProjectsDB projects = new ProjectsDB(ctx).open();
    // The row under the local UUID stays but holds empty data, while the project itself now lives
    // under the server's id "5001" with status 30.
    assertEquals("", projects.getData(projectId));
    projects.close();
    String serverId = "5001";
    assertEquals(30, status(serverId));
    String serverLocation = JSONutils.getProjectJSON(ctx, serverId).getString(Constants.JSON_PROJECT_LOCATION_ID);
    assertFalse(F.isUUID(serverLocation));
    // The location under its new server id still holds a geometry whose type is "Point".
    assertEquals("Point", locations.getGeom(serverLocation).getString("type"));
    locations.close();
    assertTrue(server.project(COMPANY, serverId).contains("Eigen project"));
  }
}
