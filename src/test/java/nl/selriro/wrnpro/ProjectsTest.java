/*
 * Walks user journeys through the app's screens under Robolectric: sending log files, the project
 * list with its state icons and GPS filter, creating, editing and deleting an own project, and
 * species-list defaults, followed by checks on a database upgrade and on the project form's rules.
 * Screens are chained by hand: next takes the intent one activity started, open builds the target
 * from it, and back hands the finished child's result to its parent, so each step must finish its
 * child before back is called. The formIntent field is the state that form and the journeys share
 * for that hand-back.
 */
package nl.selriro.wrnpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

import nl.selriro.wrnpro.activities.ObservationInsertUpdateActivity;
import nl.selriro.wrnpro.activities.ProjectInfoActivity;
import nl.selriro.wrnpro.activities.ProjectInsertUpdateActivity;
import nl.selriro.wrnpro.activities.ProjectOverviewActivity;
import nl.selriro.wrnpro.activities.SelectLocationActivity;
import nl.selriro.wrnpro.activities.SendLoggingActivity;
import nl.selriro.wrnpro.activities.SoortenlijstKiezenActivity;
import nl.selriro.wrnpro.activities.UpdateSpecieslistDefaultsActivity;
import nl.selriro.wrnpro.database.LocationDB;
import nl.selriro.wrnpro.database.ProjectsDB;
import nl.selriro.wrnpro.domein.Coordinate;
import nl.selriro.wrnpro.domein.Project;
import nl.selriro.wrnpro.instellingen.Instellingenscherm;
import nl.selriro.wrnpro.locatie.GpsPortal;
import nl.selriro.wrnpro.locatie.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J11 send logs, J13 project list, J15 own project, J22 species-list defaults; then the rules they rest on. */
public class ProjectsTest extends ServerTest {
  /**
   * Set by form and kept so the form's result can be handed back to the overview that started it;
   * it holds the intent of the latest form opened in the test.
   */
  private Intent formIntent;

  private static Intent next(Activity act) {
    // Robolectric removes the intent it returns, so successive calls give the next started
    // activity each time, or null once none is left.
    return shadowOf(act).getNextStartedActivity();
  }

  private static <T extends Activity> T open(Class<T> type, Intent intent) {
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** Hands the finished screen's result back to the screen that started it. */
  private static void back(Activity from, Intent started, Activity to) {
    // Must run after the child has set its result (after a select or save); the original intent
    // lets the parent match its request code.
    shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
  }

  private void pickDate(Activity act, int button, int year, int month, int day) {
    act.findViewById(button).performClick();
    DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
    // Month is zero-based as in DatePicker, so 11 is December and 0 is January.
    d.updateDate(year, month, day);
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(100);
  }

  private void answer(int button) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    idle(100);
  }

  /** A new project form with key, name and protocol typed in, in the order of the screen. */
  private ProjectInsertUpdateActivity form(ProjectOverviewActivity overview, String key, String protocol) throws Exception {
    shadowOf(overview).clickMenuItem(R.id.add_project);
    formIntent = next(overview);
    ProjectInsertUpdateActivity form = open(ProjectInsertUpdateActivity.class, formIntent);
    Thread.sleep(1000); // the screen forgets its own changes after 500 ms
    ((EditText) form.findViewById(R.id.etProjectKey)).setText(key);
    ((EditText) form.findViewById(R.id.etProjectName)).setText("Eigen " + key);
    // Only the end date is picked; the start date is left at the form's default, which j15 asserts
    // is today.
    choose(form.findViewById(R.id.spProtocol), protocol);
    idle(100);
    pickDate(form, R.id.btDateTo, 2030, 11, 31);
    return form;
  }

  private JSONObject project(String key) throws Exception {
    ProjectsDB db = new ProjectsDB(ctx).open();
    // Scans every project for the key, closing the database on both the found and the not-found
    // path; null when no project has the key, which j15 uses to prove a deletion.
    for (Project p : db.getProjectsArray(false, null)) {
      if (key.equals(p.getKey())) {
        db.close();
        return new JSONObject(p.getJSON());
      }
    }
    db.close();
    return null;
  }

  /** Opens a settings page and taps the preference key, as a user does; returns the screen it opens. */
  private Intent tapSetting(String page, int key) {
    // The settings page is chosen by the intent action; the row is found by comparing each adapter
    // item with findPreference by identity and then clicked, as a user would tap it.
    PreferenceActivity act = open(Instellingenscherm.class, new Intent(page));
    idle(100);
    ListView lv = act.getListView();
    ListAdapter adapter = lv.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      if (adapter.getItem(i) == act.findPreference(act.getString(key))) lv.performItemClick(null, i, 0);
    }
    return next(act);
  }

  private void logFile(String dir, String name) throws Exception {
    // Each file holds its own name as content, since only the names matter; the directory string
    // is joined to the name with no separator added.
    Files.write(new File(F.getDir(ctx, dir) + name).toPath(), name.getBytes());
  }

  private static String day(int daysBack) {
    // The long literal makes the product long, so large day counts cannot overflow int; day(1) is
    // the date 24 hours before now in Constants.df format.
    return Constants.df.format(new Date(System.currentTimeMillis() - daysBack * 86400000L));
  }

  /** The projects listed on the overview, as "id:icon" in list order. */
  private List<String> listed(ProjectOverviewActivity act) {
    List<String> rows = new ArrayList<>();
    ViewGroup list = act.findViewById(R.id.llMain);
    for (int i = 0; i < list.getChildCount(); i++) {
      // Each row carries its project id as tag and its state icon as first child, giving entries
      // such as "103:content_edit_light".
      ViewGroup row = (ViewGroup) list.getChildAt(i);
      int icon = shadowOf(((ImageView) row.getChildAt(0)).getDrawable()).getCreatedFromResId();
      rows.add(row.getTag() + ":" + ctx.getResources().getResourceEntryName(icon));
    }
    return rows;
  }

  /** GpsPortal as the screen opened it, given a fresh GPS fix at lat/lon. */
  private GpsPortal portal(Intent intent, double lat, double lon) {
    GpsPortal portal = open(GpsPortal.class, intent);
    // The fix is given after the portal is built, so the screen the portal starts in answer is the
    // one next(portal) returns.
    gps(lat, lon);
    return portal;
  }

  private void tapMap(Map act, double lat, double lon) {
    AtomicReference<GoogleMap> m = new AtomicReference<>();
    ((MapFragment) act.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m::set);
    Point p = m.get().getProjection().toScreenLocation(new LatLng(lat, lon));
    View v = act.findViewById(R.id.map);
    // A down and an up at the same pixel 50 ms apart make a tap; the pixel comes from projecting
    // the lat/lon through the map.
    long t = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    idle(100);
  }

  /** Taps the list row whose column "name" is name. */
  private static void tapRow(ListView lv, String name) {
    for (int i = 0; i < lv.getCount(); i++) {
      Cursor c = (Cursor) lv.getItemAtPosition(i);
      // Every row whose name matches is clicked, not only the first.
      if (c.getString(c.getColumnIndex("name")).equals(name)) shadowOf(lv).performItemClick(i);
    }
  }

  /** Selects the spinner row whose column "name" (cursor) or text (list) is name. */
  private static void choose(Spinner spinner, String name) {
    for (int i = 0; i < spinner.getCount(); i++) {
      Object item = spinner.getItemAtPosition(i);
      // Spinners here are backed either by a cursor or by plain list items, so both kinds are
      // read.
      String text = item instanceof Cursor ? ((Cursor) item).getString(((Cursor) item).getColumnIndex("name")) : item.toString();
      if (text.equals(name)) spinner.setSelection(i);
    }
  }

  private static String chosen(Activity act, int spinner) {
    // Assumes a cursor-backed spinner; a list-backed one would fail the cast.
    Cursor c = (Cursor) ((Spinner) act.findViewById(spinner)).getSelectedItem();
    return c.getString(c.getColumnIndex("name"));
  }

  @Test
  public void j11_sendLogsListsTheDaysAndMailsADaysZip() throws Exception {
    // Six files are written: today's debug, tlog and gps logs, a backup from yesterday, a gps log
    // from two days back and a zip from three days back; only today and yesterday appear as days.
    String today = day(0);
    String yesterday = day(1);
    logFile("log", "debug_" + today + ".txt");
    logFile("tlog", "tlog_" + today + ".txt");
    logFile("log", "gps_" + today + ".txt");
    logFile("backup", "upload_" + yesterday + "_10-00-00.json");
    logFile("log", "gps_" + day(2) + ".txt");
    logFile("backup", "wrnpro_" + day(3) + ".zip");

    Intent logIntent = tapSetting("nl.selriro.wrnpro.GEBRUIK", R.string.LOGGING);
    SendLoggingActivity act = open(SendLoggingActivity.class, logIntent);
    ViewGroup days = act.findViewById(R.id.llMain);
    assertEquals(2, days.getChildCount());
    assertEquals(today, ((TextView) days.getChildAt(0).findViewById(R.id.tvLogfile)).getText().toString());
    assertEquals(yesterday, ((TextView) days.getChildAt(1).findViewById(R.id.tvLogfile)).getText().toString());

    days.getChildAt(0).findViewById(R.id.ivMail).performClick();
    // The mail icon builds temp/logs-<day>.zip; entry names are reduced to base names and sorted,
    // so neither folders nor entry order in the zip affect the check.
    File zip = new File(F.getDir(ctx, "temp") + "logs-" + today + ".zip");
    List<String> names = new ArrayList<>();
    try (ZipFile z = new ZipFile(zip)) {
      z.stream().forEach(e -> names.add(new File(e.getName()).getName()));
    }
    names.sort(null);
    // Of today's three files only the debug and tlog logs end up in the zip.
    assertEquals(Arrays.asList("debug_" + today + ".txt", "tlog_" + today + ".txt"), names);
    Intent chooser = next(act);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // The zip is shared through the FileProvider authority rather than as a plain file path.
    assertEquals(FileProvider.getUriForFile(ctx, "nl.selriro.wrnpro.provider", zip), send.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void j13_projectListShowsAllProjectsWithStateAndTheValidOnesAtTheGpsPosition() {
    login();
    downloadAll();
    ProjectsDB db = new ProjectsDB(ctx).open();
    // With 102 at status 30 and 103 at 40, the list shows 103 with the edit icon, 102 with the
    // merge icon, 104 with the old icon and the untouched 101 with the empty icon, in that order.
    db.setStatus("102", 30);
    db.setStatus("103", 40);
    db.close();
    Start start = Robolectric.buildActivity(Start.class).setup().get();
    // Clears whatever Start launched on its own, so next(start) yields the projects screen opened
    // by the button.
    shadowOf(start).clearNextStartedActivities();
    start.findViewById(R.id.btProjects).performClick();
    ProjectOverviewActivity all = open(ProjectOverviewActivity.class, next(start));
    assertEquals(Arrays.asList("103:content_edit_light", "102:content_merge_light", "104:content_old_light", "101:leeg"),
        listed(all));

    // The current-projects menu opens the GPS portal with the ACTUEEL action; the fix then leads
    // to an overview titled VALID_PROJECTS.
    shadowOf(all).clickMenuItem(R.id.actuele_projecten);
    Intent portalIntent = next(all);
    assertEquals("nl.selriro.wrnpro.ACTUEEL", portalIntent.getStringExtra("action"));
    // 51.982 N 5.61 E lies in both Binnenveld polygons (101, 102); 104 lies there too but is out of its dates
    ProjectOverviewActivity valid = open(ProjectOverviewActivity.class, next(portal(portalIntent, 51.982, 5.61)));
    assertEquals(ctx.getString(R.string.VALID_PROJECTS), valid.getTitle().toString());
    assertEquals(Arrays.asList("102:content_merge_light", "101:leeg"), listed(valid));
  }

  /** A new project with a point picked on the map near a GPS fix at 51.97, 5.63 as its location, saved. */
  private void ownProjectOnTheMap(ProjectOverviewActivity overview, String key) throws Exception {
    // The map is reached through the portal with the PROJ_LOC action and then modus 5; the marker
    // tool is chosen before the tap and select afterwards, and the results go back map to portal,
    // then portal to form.
    ProjectInsertUpdateActivity form = form(overview, key, "Broedvogelinventarisatie");
    form.findViewById(R.id.ibLocation).performClick();
    Intent portalIntent = next(form);
    assertEquals("nl.selriro.wrnpro.PROJ_LOC", portalIntent.getStringExtra("action"));
    GpsPortal portal = portal(portalIntent, 51.97, 5.63);
    Intent mapIntent = next(portal);
    assertEquals(5, mapIntent.getIntExtra("modus", 0));
    Map map = open(Map.class, mapIntent);
    idle(100);
    map.findViewById(R.id.ivMarker).performClick();
    tapMap(map, 51.971, 5.631);
    map.findViewById(R.id.ivSelect).performClick();
    back(map, mapIntent, portal);
    back(portal, portalIntent, form);
    form.findViewById(R.id.btSave).performClick();
    assertTrue(form.isFinishing());
    LocationDB locations = new LocationDB(ctx).open();
    Coordinate drawn = locations.centroid(project(key).getString(Constants.JSON_PROJECT_LOCATION_ID));
    locations.close();
    // The stored location's centroid must lie within 1e-4 degrees of the tapped point, so it is
    // the tap, not the GPS fix 0.001 away, that is saved.
    assertEquals(51.971, drawn.getLatitude(), 1e-4);
    assertEquals(5.631, drawn.getLongitude(), 1e-4);
    back(form, formIntent, overview);
  }

  @Test
  public void j15_ownProjectWithALocationFromTheListAndOneOnTheMapEditedAndDeleted() throws Exception {
    login();
    downloadAll();
    ProjectOverviewActivity overview = open(ProjectOverviewActivity.class, new Intent(ctx, ProjectOverviewActivity.class));
    ProjectInsertUpdateActivity form = form(overview, "EIGEN1", "Vlindertransect");
    form.findViewById(R.id.btLocation).performClick();
    Intent listIntent = next(form);
    // The location list is opened with level -1; choosing "BV-Z: Binnenveld Zuid" stores location
    // 202 on the project.
    assertEquals(-1, listIntent.getIntExtra("level", 0));
    SelectLocationActivity list = open(SelectLocationActivity.class, listIntent);
    tapRow(list.getListView(), "BV-Z: Binnenveld Zuid");
    back(list, listIntent, form);
    form.findViewById(R.id.btSave).performClick();
    assertTrue(form.isFinishing());
    JSONObject own = project("EIGEN1");
    assertEquals("202", own.getString(Constants.JSON_PROJECT_LOCATION_ID));
    // Vlindertransect is stored as protocol 2, the start date is today and the end date the one
    // picked in form.
    assertEquals(2, own.getJSONArray(Constants.JSON_PROJECT_PROTOCOLS).getInt(0));
    assertEquals(Constants.df.format(new Date()), own.getString(Constants.JSON_PROJECT_STARTDATE));
    assertEquals("2030-12-31", own.getString(Constants.JSON_PROJECT_ENDDATE));
    back(form, formIntent, overview);
    // The new own project appears first on the overview, with the edit icon.
    assertEquals(own.getString(Constants.JSON_PROJECT_ID) + ":content_edit_light", listed(overview).get(0));

    ownProjectOnTheMap(overview, "EIGEN2");

    ((ViewGroup) ((ViewGroup) overview.findViewById(R.id.llMain)).getChildAt(0)).getChildAt(2).performClick();
    ProjectInfoActivity info = open(ProjectInfoActivity.class, next(overview)); // the info icon of EIGEN1
    info.findViewById(R.id.btUpdate).performClick();
    Intent editIntent = next(info);
    // Editing opens the form in modus 2, while a new project opens it in modus 1; the rename keeps
    // the location, as the next assertions show.
    assertEquals(2, editIntent.getIntExtra("modus", 0));
    ProjectInsertUpdateActivity edit = open(ProjectInsertUpdateActivity.class, editIntent);
    ((EditText) edit.findViewById(R.id.etProjectName)).setText("Mijn vlinders");
    edit.findViewById(R.id.btSave).performClick();
    assertTrue(edit.isFinishing());
    own = project("EIGEN1");
    assertEquals("Mijn vlinders", own.getString(Constants.JSON_PROJECT_NAME));
    assertEquals("202", own.getString(Constants.JSON_PROJECT_LOCATION_ID));

    info.findViewById(R.id.btDelete).performClick();
    // Deleting takes two confirmations before the info screen closes and the project is gone.
    answer(DialogInterface.BUTTON_POSITIVE);
    answer(DialogInterface.BUTTON_POSITIVE);
    assertTrue(info.isFinishing());
    assertNull(project("EIGEN1"));
  }

  @Test
  public void j15_ownProjectOnTheMapWithCoordinatesInDegreesMinutesSeconds() throws Exception {
    // The same map journey must still store the tapped point within tolerance when coordinates are
    // shown as degrees, minutes and seconds.
    prefs(R.string.latlong_notatie_key, "gms");
    login();
    downloadAll();
    ownProjectOnTheMap(open(ProjectOverviewActivity.class, new Intent(ctx, ProjectOverviewActivity.class)), "EIGEN3");
  }

  @Test
  public void j22_specieslistDefaultsAreTheFirstChoiceOfANewObservation() throws Exception {
    login();
    downloadAll();
    Intent defaultsIntent = tapSetting("nl.selriro.wrnpro.SOORTEN", R.string.SPECIESLIST_SETTINGS);
    UpdateSpecieslistDefaultsActivity defaults = open(UpdateSpecieslistDefaultsActivity.class, defaultsIntent);
    defaults.findViewById(R.id.btSpecieslist).performClick();
    answer(DialogInterface.BUTTON_NEGATIVE); // the first rows differ from the (absent) saved defaults
    Intent listsIntent = next(defaults);
    SoortenlijstKiezenActivity lists = open(SoortenlijstKiezenActivity.class, listsIntent);
    tapRow(lists.getListView(), "Dagvlinders");
    back(lists, listsIntent, defaults);
    // The chosen species list's name becomes the button's text.
    assertEquals("Dagvlinders", ((Button) defaults.findViewById(R.id.btSpecieslist)).getText().toString());
    choose(defaults.findViewById(R.id.spActivity), "parend");
    choose(defaults.findViewById(R.id.spLifestage), "rups");
    choose(defaults.findViewById(R.id.spSubject), "paren");
    idle(100);
    defaults.findViewById(R.id.btSave).performClick();
    assertEquals(ctx.getString(R.string.UPDATE_OK), ShadowToast.getTextOfLatestToast());

    // A new observation (modus 1) in project 102 must start with the three saved defaults selected
    // in its spinners.
    Intent obsIntent = new Intent(ctx, ObservationInsertUpdateActivity.class).putExtra("project_id", "102")
        .putExtra("visit_id", "1011").putExtra("sample_id", "2011").putExtra("modus", 1);
    ObservationInsertUpdateActivity obs = open(ObservationInsertUpdateActivity.class, obsIntent);
    idle(100);
    assertEquals("parend", chosen(obs, R.id.spActivity));
    assertEquals("rups", chosen(obs, R.id.spLifestage));
    assertEquals("paren", chosen(obs, R.id.spSubject));
  }

  @Test
  public void j22_withoutSpeciesListsTheDefaultsScreenOpensAndCloses() {
    // Without login or download there are no species lists; the screen still opens, and back
    // closes it.
    Intent defaultsIntent = tapSetting("nl.selriro.wrnpro.SOORTEN", R.string.SPECIESLIST_SETTINGS);
    UpdateSpecieslistDefaultsActivity defaults = open(UpdateSpecieslistDefaultsActivity.class, defaultsIntent);
    defaults.onBackPressed();
    assertTrue(defaults.isFinishing());
  }

  @Test
  public void j11_noLogsSaysSoAndCloses() {
    // No log files exist, so the screen shows NO_LOGGING_FOUND and finishes during its own setup.
    SendLoggingActivity act = Robolectric.buildActivity(SendLoggingActivity.class).setup().get();
    assertEquals(ctx.getString(R.string.NO_LOGGING_FOUND), ShadowToast.getTextOfLatestToast());
    assertTrue(act.isFinishing());
  }

  @Test
  public void aVersion6ProjectDatabaseHasItsStatuses30And40SwappedOnOpening() {
    // A version 6 database is built by hand with the project3 table; opening it through ProjectsDB
    // upgrades it, and row 1 goes from 30 to 40 while row 2 goes from 40 to 30.
    SQLiteDatabase old = ctx.openOrCreateDatabase(Constants.getProjectDatabaseNaam(ctx), 0, null);
    old.execSQL("create table project3 (_id integer primary key autoincrement, id text, status integer, regel1 text, regel2 text, json text)");
    old.execSQL("insert into project3 (id, status) values ('1', 30), ('2', 40)");
    old.setVersion(6);
    old.close();
    ProjectsDB db = new ProjectsDB(ctx).open();
    // Joining both statuses into one string checks the swap in a single assertion.
    assertEquals("40 30", db.getStatus("1") + " " + db.getStatus("2"));
    db.close();
  }

  @Test
  public void projectFormRefusesToSaveWithoutLocationOrWithTheEndBeforeTheStart() throws Exception {
    ProjectOverviewActivity overview = open(ProjectOverviewActivity.class, new Intent(ctx, ProjectOverviewActivity.class));
    ProjectInsertUpdateActivity form = form(overview, "EIGEN", "Vlindertransect");
    View save = form.findViewById(R.id.btSave);
    // Save stays off until a location comes back; the result is injected with only a
    // location_name, without opening the list.
    assertFalse(save.isEnabled());
    form.findViewById(R.id.btLocation).performClick();
    shadowOf(form).receiveResult(next(form), Activity.RESULT_OK, new Intent().putExtra("location_name", "P12: Paal 12"));
    assertTrue(save.isEnabled());
    // An end date in 2020 lies before the start date of today, so save turns off again and a toast
    // says why.
    pickDate(form, R.id.btDateTo, 2020, 0, 1);
    assertFalse(save.isEnabled());
    assertEquals("Einddatum mag niet voor de begindatum liggen", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void projectFormAsksBeforeBackDropsChanges() throws Exception {
    // The form is opened as new (modus 1); untouched it closes on back at once, but after typing
    // back shows the CLOSE_WINDOW dialog, where negative keeps the form and positive closes it.
    ProjectInsertUpdateActivity form = open(ProjectInsertUpdateActivity.class,
        new Intent(ctx, ProjectInsertUpdateActivity.class).putExtra("modus", 1));
    Thread.sleep(1000);
    form.onBackPressed();
    assertTrue(form.isFinishing());

    form = open(ProjectInsertUpdateActivity.class, new Intent(ctx, ProjectInsertUpdateActivity.class).putExtra("modus", 1));
    Thread.sleep(1000);
    ((EditText) form.findViewById(R.id.etProjectName)).setText("Half af");
    form.onBackPressed();
    assertEquals(ctx.getString(R.string.CLOSE_WINDOW), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    answer(DialogInterface.BUTTON_NEGATIVE);
    assertFalse(form.isFinishing());
    form.onBackPressed();
    answer(DialogInterface.BUTTON_POSITIVE);
    assertTrue(form.isFinishing());
  }
}
