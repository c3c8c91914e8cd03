/*
 * Robolectric tests of the download screen against the test server. Each tap on a row starts a
 * download, and the test waits for its final toast. The tests check what lands in the local tables
 * and that a failed table or project is listed in MultiResultActivity. They also check that
 * failures keep earlier rows, that locally modified projects need confirmation, and where map
 * downloads are stored.
 */
package nl.selriro.wrnpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;

import nl.selriro.wrnpro.activities.DownloadActivity;
import nl.selriro.wrnpro.activities.MultiResultActivity;
import nl.selriro.wrnpro.database.ActivityDB;
import nl.selriro.wrnpro.database.ChoiceDB;
import nl.selriro.wrnpro.database.LifestageDB;
import nl.selriro.wrnpro.database.LocationDB;
import nl.selriro.wrnpro.database.ProjectsDB;
import nl.selriro.wrnpro.database.ProtocolDB;
import nl.selriro.wrnpro.database.ScaleDB;
import nl.selriro.wrnpro.database.ScalecodeDB;
import nl.selriro.wrnpro.database.SpeciesDB;
import nl.selriro.wrnpro.database.SpecieslistDB;
import nl.selriro.wrnpro.database.SubjectDB;
import nl.selriro.wrnpro.database.UnitDB;
import nl.selriro.wrnpro.database.VariableDB;
import nl.selriro.wrnpro.locatie.WrnProMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends ServerTest {
  private DownloadActivity act;

  @Before
  public void openScreen() {
    login();
    act = Robolectric.buildActivity(DownloadActivity.class).setup().get();
  }

  /**
   * Toasts are reset first so an older toast cannot end the wait early; the wait allows up to 60
   * seconds.
   */
  private void clickAndWait(int row, int toast) {
    ShadowToast.reset();
    act.onClick(act.findViewById(row));
    waitFor(() -> ctx.getString(toast).equals(ShadowToast.getTextOfLatestToast()), 60000);
  }

  @Test
  public void basicDataFillsTheTables() {
    clickAndWait(R.id.llBasicData, R.string.DOWNLOAD_READY);
    SpeciesDB species = new SpeciesDB(ctx).open();
    assertEquals("Grutto", species.getName(4));
    species.close();
    SpecieslistDB lists = new SpecieslistDB(ctx).open();
    assertEquals(3, lists.count()); // twee pagina's: meta.next wordt gevolgd
    lists.close();
    ActivityDB activities = new ActivityDB(ctx).open();
    assertEquals("zingend", activities.getName(3));
    activities.close();
    // No started activity means no error list was opened, so every table came through.
    assertNull(shadowOf(act).getNextStartedActivity());
  }

  @Test
  public void aFailingTableIsListed() {
    // Only the scale table fails. The others still load, and the single error line starts with
    // that table's label.
    server.failEntity("scale");
    clickAndWait(R.id.llBasicData, R.string.DOWNLOAD_READY);
    Intent next = shadowOf(act).getNextStartedActivity();
    assertEquals(MultiResultActivity.class.getName(), next.getComponent().getClassName());
    ArrayList<?> errors = (ArrayList<?>) next.getSerializableExtra("results");
    assertEquals(1, errors.size());
    assertTrue(errors.get(0).toString().startsWith(ctx.getString(R.string.SCALES) + ": "));
    MultiResultActivity list = Robolectric.buildActivity(MultiResultActivity.class, next).setup().get();
    // The list screen shows the same entry as its first item.
    assertEquals(errors.get(0), list.getListAdapter().getItem(0));
  }

  /** The rows of the tables that a download fills, one number per table. */
  private String counts() {
    // Opens all eleven tables, joins their counts with spaces and closes them. One assertEquals
    // then compares every table at once, and a failure message shows which number changed.
    ActivityDB activities = new ActivityDB(ctx).open();
    ScalecodeDB scalecodes = new ScalecodeDB(ctx).open();
    ChoiceDB choices = new ChoiceDB(ctx).open();
    LifestageDB lifestages = new LifestageDB(ctx).open();
    ProtocolDB protocols = new ProtocolDB(ctx).open();
    ScaleDB scales = new ScaleDB(ctx).open();
    SpecieslistDB lists = new SpecieslistDB(ctx).open();
    SubjectDB subjects = new SubjectDB(ctx).open();
    UnitDB units = new UnitDB(ctx).open();
    VariableDB variables = new VariableDB(ctx).open();
    ProjectsDB projects = new ProjectsDB(ctx).open();
    String counts = activities.count() + " " + scalecodes.count() + " " + choices.count() + " " + lifestages.count() + " " + protocols.count() + " " + scales.count() + " "
        + lists.count() + " " + subjects.count() + " " + units.count() + " " + variables.count() + " " + projects.count();
    activities.close();
    scalecodes.close();
    choices.close();
    lifestages.close();
    protocols.close();
    scales.close();
    lists.close();
    subjects.close();
    units.close();
    variables.close();
    projects.close();
    return counts;
  }

  @Test
  public void aFailedReloadKeepsTheOldRows() {
    // Starts from a full download, so there are rows to keep.
    downloadAll();
    String before = counts();
    // Every entity of both the basic-data and the project download is made to fail.
    for (String entity : new String[] {"activity", "scale_code", "choice", "life_stage", "protocol", "scale", "specieslist", "subject", "units", "variable", "project"}) {
      server.failEntity(entity);
    }
    clickAndWait(R.id.llBasicData, R.string.DOWNLOAD_READY);
    clickAndWait(R.id.llProjects, R.string.DOWNLOAD_READY);
    // The counts are unchanged, so a failed reload leaves the earlier rows in place instead of
    // emptying the tables.
    assertEquals(before, counts());
  }

  @Test
  public void aLocationErrorEndsTheDownloadAndKeepsTheOldLocations() {
    downloadAll();
    server.failEntity("location");
    clickAndWait(R.id.llProjects, R.string.DOWNLOAD_READY);
    // A failing location fetch is listed first, while the six locations from the earlier download
    // stay.
    ArrayList<?> errors = (ArrayList<?>) shadowOf(act).getNextStartedActivity().getSerializableExtra("results");
    assertTrue(errors.get(0).toString().startsWith(ctx.getString(R.string.LOCATIONS) + ": "));
    LocationDB locations = new LocationDB(ctx).open();
    assertEquals(6, locations.count());
    locations.close();
  }

  @Test
  public void aProjectTheServerRefusesIsListed() {
    server.projectError(COMPANY, "102", "TMO_PROJECT");
    clickAndWait(R.id.llProjects, R.string.DOWNLOAD_READY);
    ArrayList<?> errors = (ArrayList<?>) shadowOf(act).getNextStartedActivity().getSerializableExtra("results");
    // The server's refusal for project 102 becomes a message in which %1 is replaced by the
    // project's quoted name.
    assertEquals(ctx.getString(R.string.PROJECTDATA) + ": "
        + ctx.getString(R.string.TOO_MANY_OBSERVATIONS_FOR_PROJECT).replace("%1", "\"Vlindertransect Dijkpad\""), errors.get(0));
  }

  @Test
  public void projectsAndLocations() {
    clickAndWait(R.id.llProjects, R.string.DOWNLOAD_READY);
    ProjectsDB projects = new ProjectsDB(ctx).open();
    // Four projects are downloaded, and a project inside its dates gets status 20.
    assertEquals(4, projects.countDownloaded());
    assertEquals(20, projects.getStatus("101"));
    assertEquals(10, projects.getStatus("104")); // buiten de projectdatums
    projects.close();
    LocationDB locations = new LocationDB(ctx).open();
    assertEquals(6, locations.count()); // 201 hoort bij twee projecten
    // The geometry of location 205 comes back as a JSON object whose type is Point.
    assertEquals("Point", locations.getGeom("205").optString("type"));
    locations.close();
  }

  @Test
  public void modifiedProjectsAskFirst() {
    downloadAll();
    ProjectsDB projects = new ProjectsDB(ctx).open();
    // Status 40 marks the project as changed locally. The tap therefore asks first, and nothing
    // changes until the user confirms.
    projects.setStatus("101", 40);
    act.onClick(act.findViewById(R.id.llProjects));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(ctx.getString(R.string.MODIFIED_PROJECTS_WARNING), shadowOf(dialog).getMessage().toString());
    assertEquals(40, projects.getStatus("101"));
    ShadowToast.reset();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor(() -> ctx.getString(R.string.DOWNLOAD_READY).equals(ShadowToast.getTextOfLatestToast()), 60000);
    // After confirming, the reload replaces the project and its status is 20 again.
    assertEquals(20, projects.getStatus("101"));
    projects.close();
  }

  @Test
  public void mapsLandInTheMapFolders() {
    F.trySetMapLocations(ctx); // zoals SplashScreen bij de start
    clickAndWait(R.id.llOSM, R.string.DOWNLOAD_READY);
    clickAndWait(R.id.llTop25, R.string.DOWNLOAD_READY);
    ArrayList<String> maps = new ArrayList<>();
    for (WrnProMap map : WrnProMap.getMaps(ctx)) maps.add(map.filename);
    // Each download must show up in the map list under its folder and file name.
    assertTrue(maps.toString(), maps.contains(F.getDir(ctx, "osm") + "osm.map"));
    assertTrue(maps.toString(), maps.contains(F.getDir(ctx, "maps") + "top25.sqlitedb"));
  }

  @Test
  public void aMapFolderWhoseNameHoldsTheExtensionIsListed() throws Exception {
    // The folder name itself contains .sqlitedb, yet only the file inside it must be listed, under
    // the display name the assertion expects.
    File folder = new File(F.getDir(ctx, "locus.sqlitedb-kaarten"));
    new File(folder, "top25.sqlitedb").createNewFile();
    prefs(R.string.map_location_0_key, folder.getPath());
    ArrayList<String> names = new ArrayList<>();
    for (WrnProMap map : WrnProMap.getMaps(ctx)) names.add(map.displayname);
    assertTrue(names.toString(), names.contains("top25 (Locus)"));
  }

  @Test
  public void aFailedMapDownloadSaysSo() {
    server.failEntity("map");
    clickAndWait(R.id.llOSM, R.string.DOWNLOAD_FAILED);
    // A failed download leaves no file under the final name, because MapDownload renames its
    // temporary file only after success.
    assertFalse(new File(F.getDir(ctx, "osm") + "osm.map").exists());
  }
}
