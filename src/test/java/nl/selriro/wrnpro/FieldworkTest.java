/*
 * End-to-end Robolectric tests of field work. They cover expanding the visit tree and stepping
 * abundances, and adding, editing, closing and deleting samples. They cover recording observations
 * with species, values, remembered choices and locations from the list, the map or GPS, plus
 * incidental sightings, moving to another visit, and the rules of the species choice. Each test
 * starts logged in with all server data downloaded. Screens are chained as Android would chain
 * them: open builds the activity started last, and back hands its result to the screen that
 * started it.
 */
package nl.selriro.wrnpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import nl.selriro.wrnpro.activities.ObservationInfoActivity;
import nl.selriro.wrnpro.activities.ObservationInsertUpdateActivity;
import nl.selriro.wrnpro.activities.SampleInfoActivity;
import nl.selriro.wrnpro.activities.SampleInsertUpdateActivity;
import nl.selriro.wrnpro.activities.SelectLocationActivity;
import nl.selriro.wrnpro.activities.SelectSpeciesActivity;
import nl.selriro.wrnpro.activities.SwitchVisitActivity;
import nl.selriro.wrnpro.activities.VisitsSamplesObservationsActivity;
import nl.selriro.wrnpro.data.JSONutils;
import nl.selriro.wrnpro.database.CacheDB;
import nl.selriro.wrnpro.database.LocationDB;
import nl.selriro.wrnpro.database.ProjectsDB;
import nl.selriro.wrnpro.database.SpeciesDB;
import nl.selriro.wrnpro.domein.Coordinate;
import nl.selriro.wrnpro.locatie.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Fieldwork jobs J17, J19-J21 on the stand-in's projects 101 (no samples) and 102 (samples). */
public class FieldworkTest extends ServerTest {
  /**
   * Formatted with the app's own date format, so it equals the dates the screens write, such as a
   * closed sample's end date.
   */
  private static final String TODAY = Constants.df.format(new Date());

  @Before
  public void data() {
    // Every test starts logged in, with all server data stored locally.
    login();
    downloadAll();
  }

  private VisitsSamplesObservationsActivity tree(String projectId) {
    Intent intent = new Intent(ctx, VisitsSamplesObservationsActivity.class).putExtra("project_id", projectId);
    return Robolectric.buildActivity(VisitsSamplesObservationsActivity.class, intent).setup().get();
  }

  /** Builds the screen the activity started last, as Android would. */
  private static <T extends Activity> T open(Activity from, Class<T> type) {
    // getNextStartedActivity takes the intent off the queue, so the next call sees the activity
    // started after it. The class is checked before the screen is built.
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** Hands a finished screen's result to the screen that started it. */
  private static void back(Activity to, Activity from) {
    // The finished screen's own intent, result code and result data go to onActivityResult of the
    // screen that started it.
    assertTrue(from.isFinishing());
    shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
  }

  private static String text(Activity act, int id) {
    return ((TextView) act.findViewById(id)).getText().toString();
  }

  /** Taps the first row of a list that shows this text. */
  private static void pick(ListView list, String name) {
    // Each row is built with a null convertView and searched by all its texts. The first row that
    // contains the name is clicked; if none does, the test fails.
    Adapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      if (texts(adapter.getView(i, null, list)).contains(name)) {
        shadowOf(list).performItemClick(i);
        return;
      }
    }
    throw new AssertionError(name + " niet in de lijst");
  }

  private static String texts(View v) {
    // Depth first, each TextView's text is followed by a newline, so contains also matches part of
    // a row: "Paal 12" would match "Paal 123" too.
    StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
    return sb.toString();
  }

  /** Answers "yes" to the dialog on screen. */
  private static void yes() {
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs the main looper so the work posted by the button's handler is done before the test goes
    // on.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Back out of a form, confirming when it asks whether to leave unsaved changes. */
  private static void leave(Activity act) {
    act.onBackPressed();
    // A form that is not finishing after back is showing the unsaved-changes question, which is
    // answered yes.
    if (!act.isFinishing()) yes();
  }

  /** A location drawn earlier on the map for this project: it has a local (UUID) id. */
  private String drawnLocation(String name, String projectId) {
    LocationDB db = new LocationDB(ctx).open();
    // The returned id is the local id that tests later compare with a sample's location id.
    String id = db.insert(name, projectId, new Coordinate(51.978, 5.612));
    db.close();
    return id;
  }

  private int status(String projectId) {
    ProjectsDB db = new ProjectsDB(ctx).open();
    int status = db.getStatus(projectId);
    db.close();
    return status;
  }

  /** The views with this tag that react to a tap, in screen order (a visit's box carries its head's tag too). */
  private static List<View> tagged(View v, String tag, List<View> found) {
    // Only views with a click listener count, in depth-first order. Tap indexes rely on this
    // order, because a visit's head and its box share a tag.
    if (tag.equals(v.getTag()) && v.hasOnClickListeners()) found.add(v);
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      tagged(((ViewGroup) v).getChildAt(i), tag, found);
    }
    return found;
  }

  private static void tap(Activity act, String tag, int n) {
    // n counts among the matching views; fewer matches make get throw.
    tagged(act.getWindow().getDecorView(), tag, new ArrayList<>()).get(n).performClick();
  }

  private static boolean shown(Activity act, String tag) {
    return !tagged(act.getWindow().getDecorView(), tag, new ArrayList<>()).isEmpty();
  }

  /** An own observation (UUID) of Merel in visit 1001, as the observation screen stores one; returns its row's tag. */
  private String ownObservation(String abundance, int scaleId, int scalecodeId) throws Exception {
    // A random id cannot clash with the downloaded observations 3001 to 3003. The returned tag has
    // the form O_id#sample#visit.
    String id = UUID.randomUUID().toString();
    JSONObject o = new JSONObject().put(Constants.JSON_OBSERVATION_ID, id).put(Constants.JSON_OBSERVATION_TYPE, 1)
        .put(Constants.JSON_OBSERVATION_SPECIES_ID, 1).put(Constants.JSON_OBSERVATION_ABUNDANCE, abundance)
        .put(Constants.JSON_OBSERVATION_ACTIVITY_ID, 3).put(Constants.JSON_OBSERVATION_LIFESTAGE_ID, 2)
        .put(Constants.JSON_OBSERVATION_SUBJECT_ID, 3).put(Constants.JSON_OBSERVATION_SEX, "M")
        .put(Constants.JSON_OBSERVATION_SCALE_ID, scaleId).put(Constants.JSON_OBSERVATION_SCALECODE_ID, scalecodeId)
        .put(Constants.JSON_OBSERVATION_DATE, "2024-04-15").put(Constants.JSON_OBSERVATION_TIME, "07:30:00");
    // Stored in sample 2001 of visit 1001 of project 101, after its three downloaded observations.
    JSONutils.saveObservation(ctx, JSONutils.getProjectJSON(ctx, "101"), "1001", "2001", o);
    return "O_" + id + "#2001#1001";
  }

  /** Sets fields of a stored visit, as the visit form would. */
  private void changeVisit(String projectId, String visitId, String... keyValues) throws Exception {
    JSONObject project = JSONutils.getProjectJSON(ctx, projectId);
    JSONObject visit = JSONutils.getVisit(ctx, project, visitId);
    // Arguments are read two at a time, so they must come as key, value, key, value.
    for (int i = 0; i < keyValues.length; i += 2) visit.put(keyValues[i], keyValues[i + 1]);
    JSONutils.saveVisit(ctx, project, visit);
  }

  /** Taps minus (false) or plus (true) on an observation row. */
  private static void step(Activity act, String row, boolean plus) {
    ((ViewGroup) tagged(act.getWindow().getDecorView(), row, new ArrayList<>()).get(0)).getChildAt(plus ? 2 : 1).performClick();
  }

  private String abundance(String row) {
    // O_abc#2001#1001 becomes abc, 2001 and 1001 once O_ is cut off; getObservation takes them in
    // the order visit, sample, observation.
    String[] ids = row.substring(2).split("#");
    return F.getAbundany(ctx, JSONutils.getObservation(ctx, JSONutils.getProjectJSON(ctx, "101"), ids[2], ids[1], ids[0]));
  }

  @Test
  public void j17_visitTreeExpandsCollapsesAndStepsAbundances() throws Exception {
    // One plain count, and one scale code r on scale 1.
    String count = ownObservation("1", 0, 0);
    String code = ownObservation("Tansley: r", 1, 1);
    VisitsSamplesObservationsActivity act = tree("101");
    // The tree starts collapsed, so own observations are hidden.
    assertFalse(shown(act, count));
    tap(act, "V_1001", 0);
    assertTrue(shown(act, "O_3001#2001#1001") && shown(act, count));
    step(act, count, false); // visit 1001 allows a zero count
    assertEquals("0", abundance(count));
    step(act, count, true);
    step(act, count, true);
    // From 0, two steps up give 2.
    assertEquals("2", abundance(count));
    step(act, code, true);
    // Plus on a scale code moves to the next code, from r to o, shown in brackets.
    assertEquals("(Tansley: o)", abundance(code));
    tap(act, "V_1001", 0);
    // A second tap on the visit head collapses it again.
    assertFalse(shown(act, count));

    act = tree("102");
    tap(act, "V_1011", 0);
    // Project 102 has samples: an open visit lists its samples, while their observations stay
    // hidden.
    assertTrue(shown(act, "S_2011#1011") && !shown(act, "O_3011#2011#1011"));
    tap(act, "S_2011#1011", 0);
    // Opening sample 2011 shows only its own observations, not those of sample 2012 in the same
    // visit.
    assertTrue(shown(act, "O_3011#2011#1011") && !shown(act, "O_3013#2012#1011"));
  }

  @Test
  public void j17_abundanceStopsAtItsMinimumAndScaleCodesAtTheirEnds() throws Exception {
    // Zero counts are not allowed in this visit, so minus on 1 must stop.
    changeVisit("101", "1001", Constants.JSON_VISIT_ALLOW_ZERO_COUNT, "N");
    String count = ownObservation("1", 0, 0);
    String top = ownObservation("Tansley: d", 1, 5);
    String bottom = ownObservation("Tansley: r", 1, 1);
    VisitsSamplesObservationsActivity act = tree("101");
    tap(act, "V_1001", 0);
    step(act, count, false);
    assertEquals("1", abundance(count));
    // The count stays at 1, and a toast explains why.
    assertEquals(ctx.getString(R.string.ABUNDANCE_IS_MIN), ShadowToast.getTextOfLatestToast());
    step(act, top, true);
    // Code 5 is the last one: plus keeps it and warns.
    assertEquals("(Tansley: d)", abundance(top));
    assertEquals(ctx.getString(R.string.ABUNDANCE_IS_MAX), ShadowToast.getTextOfLatestToast());
    step(act, bottom, false);
    // Code 1 is the first one: minus keeps it and warns.
    assertEquals("(Tansley: r)", abundance(bottom));
    assertEquals(ctx.getString(R.string.ABUNDANCE_IS_MIN), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void j17_aVisitWithoutSamplesHidesNoOtherVisit() throws Exception {
    JSONObject project = JSONutils.getProjectJSON(ctx, "101"); // a later visit, listed first, as received without samples
    JSONObject visit = new JSONObject(JSONutils.getVisit(ctx, project, "1001").toString())
        .put(Constants.JSON_VISIT_ID, "1009").put(Constants.JSON_VISIT_STARTDATE, "2024-05-01");
    // Even without a samples array, this visit must not hide visit 1001 listed after it.
    visit.remove(Constants.JSON_VISIT_SAMPLES);
    JSONutils.saveVisit(ctx, project, visit);
    VisitsSamplesObservationsActivity act = tree("101");
    assertTrue(shown(act, "V_1009") && shown(act, "V_1001"));
  }

  /** Puts an empty entry before the stored observations of sample 2001, as a download can leave one. */
  private void emptyEntryFirst() throws Exception {
    JSONObject project = JSONutils.getProjectJSON(ctx, "101");
    JSONObject sample = JSONutils.getSample(ctx, project, "1001", "2001");
    JSONArray stored = sample.getJSONArray(Constants.JSON_SAMPLE_OBSERVATIONS);
    // A JSON null comes first, then the stored observations, so every real observation moves one
    // index up.
    JSONArray observations = new JSONArray().put(JSONObject.NULL);
    for (int i = 0; i < stored.length(); i++) observations.put(stored.get(i));
    sample.put(Constants.JSON_SAMPLE_OBSERVATIONS, observations);
    JSONutils.saveProject(ctx, project, true);
  }

  @Test
  public void j17_j21_anEmptyStoredEntryLeavesTheOtherObservationsAsTheyAre() throws Exception {
    String first = ownObservation("1", 0, 0);
    String second = ownObservation("1", 0, 0);
    emptyEntryFirst();
    VisitsSamplesObservationsActivity tree = tree("101");
    tap(tree, "V_1001", 0);
    step(tree, second, true);
    // Plus on the second row changed only the second observation, despite the shifted indexes.
    assertEquals("1 2", abundance(first) + " " + abundance(second));

    emptyEntryFirst();
    // The first own observation is then deleted through its info screen.
    tap(tree, first, 0);
    ObservationInfoActivity info = open(tree, ObservationInfoActivity.class);
    info.findViewById(R.id.btDelete).performClick();
    yes();
    JSONArray left = observations("1001", "2001");
    List<String> ids = new ArrayList<>();
    for (int i = 0; i < left.length(); i++) ids.add("O_" + left.getJSONObject(i).getString(Constants.JSON_OBSERVATION_ID) + "#2001#1001");
    // Only the three downloaded observations and the second own one remain, in order. The first
    // own one and the empty entry are both gone.
    assertEquals("[O_3001#2001#1001, O_3002#2001#1001, O_3003#2001#1001, " + second + "]", ids.toString());
  }

  @Test
  public void j19_sampleAddedWithALocationEditedShownClosedAndDeleted() throws Exception {
    changeVisit("102", "1011", Constants.JSON_VISIT_ENDDATE, TODAY, Constants.JSON_VISIT_ENDTIME, ""); // runs until today
    // A sample location drawn on the map, with a local id.
    String ditch = drawnLocation("Sloot", "102");
    VisitsSamplesObservationsActivity tree = tree("102");
    tap(tree, "1011", 0); // "+" on the visit
    SampleInsertUpdateActivity form = open(tree, SampleInsertUpdateActivity.class);
    ((EditText) form.findViewById(R.id.etSampleNumber)).setText("3");
    // The location button leads to the location list, where the drawn location is picked.
    form.findViewById(R.id.btLocation).performClick();
    SelectLocationActivity locations = open(form, SelectLocationActivity.class);
    pick(locations.getListView(), "Sloot");
    back(form, locations);
    // The button now shows the picked location's name.
    assertEquals("Sloot", text(form, R.id.btLocation));
    // Saving a new sample opens the observation form for it right away. Leaving that form without
    // saving returns to the sample form and then to the tree.
    form.findViewById(R.id.btSave).performClick();
    ObservationInsertUpdateActivity observation = open(form, ObservationInsertUpdateActivity.class);
    leave(observation);
    back(form, observation);
    back(tree, form);

    JSONArray samples = JSONutils.getSamples(ctx, JSONutils.getProjectJSON(ctx, "102"), "1011", false);
    // The new sample is the third of visit 1011, after the two downloaded ones.
    JSONObject sample = samples.getJSONObject(2);
    String sampleId = sample.getString(Constants.JSON_SAMPLE_ID);
    // The observation form was opened for the sample just stored.
    assertEquals(sampleId, observation.getIntent().getStringExtra("sample_id"));
    assertEquals("3", sample.getString(Constants.JSON_SAMPLE_NUMBER));
    assertEquals(ditch, sample.getString(Constants.JSON_SAMPLE_LOCATION_ID));
    // A local change sets the project's status to 40.
    assertEquals(40, status("102"));

    tap(tree, "V_1011", 0);
    tap(tree, sampleId + "#1011", 2); // its info button, after map and "+"
    SampleInfoActivity info = open(tree, SampleInfoActivity.class);
    assertEquals("3", text(info, R.id.samplenumber));
    // The edit is made through the form, and the info screen shows the new text once the form's
    // result comes back.
    info.findViewById(R.id.btUpdate).performClick();
    form = open(info, SampleInsertUpdateActivity.class);
    ((EditText) form.findViewById(R.id.etInfo)).setText("langs de wetering");
    form.findViewById(R.id.btSave).performClick();
    back(info, form);
    assertEquals("langs de wetering", text(info, R.id.sampleInfo));

    // Closing sets today's date as the end date and confirms it with a toast.
    info.findViewById(R.id.btClose).performClick();
    assertEquals(ctx.getString(R.string.SAMPLE_CLOSED), ShadowToast.getTextOfLatestToast());
    assertEquals(TODAY, text(info, R.id.sampleenddate));
    info.findViewById(R.id.btDelete).performClick();
    // Deleting asks twice. After both yes answers, the info screen closes and the visit has two
    // samples again.
    yes();
    yes();
    assertTrue(info.isFinishing());
    assertEquals(2, JSONutils.getSamples(ctx, JSONutils.getProjectJSON(ctx, "102"), "1011", false).length());
  }

  /** A new sample of visit 1011 with one date picked (month from 0); returns whether it may be saved. */
  private boolean sampleDate(int button, int year, int month, int day) {
    // Modus 1 opens the form for a new sample of visit 1011.
    Intent intent = new Intent(ctx, SampleInsertUpdateActivity.class).putExtra("project_id", "102")
        .putExtra("visit_id", "1011").putExtra("modus", 1);
    SampleInsertUpdateActivity form = Robolectric.buildActivity(SampleInsertUpdateActivity.class, intent).setup().get();
    form.findViewById(button).performClick();
    DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
    // Months count from 0, so 5 is the sixth month.
    date.updateDate(year, month, day);
    date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
    idle(100);
    // Whether the save button is enabled tells whether the dates were accepted.
    return form.findViewById(R.id.btSave).isEnabled();
  }

  @Test
  public void j19_aSampleBeforeItsVisitIsRefused() {
    assertFalse(sampleDate(R.id.btDateFrom, 2024, 5, 9)); // the day before visit 1011, inside the project's years
    // The refusal names the visit's start date.
    assertEquals("Begindatum monster mag niet voor de begindatum bezoek (2024-06-10) liggen", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void j19_aSampleMayEndWhileItsVisitHasNoEndDate() throws Exception {
    // Visit 1011 gets no end date.
    changeVisit("102", "1011", Constants.JSON_VISIT_ENDDATE, "");
    assertTrue(sampleDate(R.id.btDateTo, 2024, 5, 11));
  }

  /** Chooses a species in the species screen, once it has built its list. */
  private void species(ObservationInsertUpdateActivity form, String name) {
    form.findViewById(R.id.btSpecies).performClick();
    SelectSpeciesActivity select = open(form, SelectSpeciesActivity.class);
    ListView list = select.findViewById(R.id.specieslist);
    waitFor(() -> list.getAdapter() != null, 20000); // the cache is built
    // The filter gets the first four letters, for example Grut for Grutto.
    select.filterTextView.setText(name.substring(0, 4));
    waitFor(() -> list.getAdapter().getCount() > 0, 5000);
    pick(list, name);
    back(form, select);
  }

  private static void choose(Activity act, int spinner, String name) {
    Spinner sp = act.findViewById(spinner);
    for (int i = 0; i < sp.getCount(); i++) {
      Cursor c = (Cursor) sp.getItemAtPosition(i);
      // Scale code rows are matched on their code_desc column; all other spinners are matched on
      // name.
      if (name.equals(c.getString(c.getColumnIndex(spinner == R.id.spScalecode ? "code_desc" : "name")))) {
        sp.setSelection(i);
        return;
      }
    }
    throw new AssertionError(name);
  }

  private static String chosen(Activity act, int spinner) {
    Cursor c = (Cursor) ((Spinner) act.findViewById(spinner)).getSelectedItem();
    // The name column of the selected spinner row.
    return c.getString(c.getColumnIndex("name"));
  }

  private ObservationInsertUpdateActivity observationForm() {
    // A new observation (modus 1) in visit 1001 of project 101.
    Intent intent = new Intent(ctx, ObservationInsertUpdateActivity.class).putExtra("project_id", "101")
        .putExtra("visit_id", "1001").putExtra("modus", 1);
    return Robolectric.buildActivity(ObservationInsertUpdateActivity.class, intent).setup().get();
  }

  private JSONArray observations(String visitId, String sampleId) {
    return JSONutils.getObservations(ctx, JSONutils.getProjectJSON(ctx, "101"), visitId, sampleId, false);
  }

  @Test
  public void j20_observationRecordedWithItsValuesByGpsAndRememberedNextTime() throws Exception {
    // Both remember options are on, so the next new form is filled with this observation's species
    // and values.
    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(ctx.getString(R.string.remember_species_key), true)
        .putBoolean(ctx.getString(R.string.remember_protocol_variables_key), true).commit();
    changeVisit("101", "1001", Constants.JSON_VISIT_ENDDATE, TODAY, Constants.JSON_VISIT_ENDTIME, "",
        Constants.JSON_VISIT_LOCATION_ID, "205"); // counted at post Paal 12
    gps(51.975, 5.61); // 1.1 km south of the post
    VisitsSamplesObservationsActivity tree = tree("101");
    tap(tree, "1001", 1); // "+" on the visit, after its map
    ObservationInsertUpdateActivity form = open(tree, ObservationInsertUpdateActivity.class);
    species(form, "Grutto");
    // Plus raises the abundance from 1 to 2.
    form.findViewById(R.id.plus).performClick();
    ((Spinner) form.findViewById(R.id.spSex)).setSelection(1);
    choose(form, R.id.spLifestage, "juveniel");
    choose(form, R.id.spActivity, "zingend");
    choose(form, R.id.spSubject, "paren");
    // Each variable input carries its VariableId as view id: 9 is a checkbox, 10 and 11 are text
    // fields.
    View variables = form.findViewById(R.id.tableLayout);
    ((EditText) variables.findViewById(10)).setText("4");
    ((CheckBox) variables.findViewById(9)).setChecked(true);
    ((EditText) variables.findViewById(11)).setText("bij de sloot");
    // Gives the screen time to take the GPS fix into account.
    idle(1500);
    // The orange background shows that the fix lies away from the visit's location.
    assertEquals(ContextCompat.getColor(ctx, R.color.orange),
        ((ColorDrawable) form.findViewById(R.id.rlLocationInsert).getBackground()).getColor());
    form.findViewById(R.id.btSave).performClick();
    assertEquals(ctx.getString(R.string.OBSERVATION_SAVED), ShadowToast.getTextOfLatestToast());

    // Index 3, after the three downloaded observations of sample 2001.
    JSONObject saved = observations("1001", "2001").getJSONObject(3);
    // Species 4, abundance 2 from the plus tap, sex M, and the ids behind juveniel, zingend and
    // paren.
    assertEquals("4 2 M 2 3 2", saved.getInt(Constants.JSON_OBSERVATION_SPECIES_ID) + " "
        + saved.getString(Constants.JSON_OBSERVATION_ABUNDANCE) + " " + saved.getString(Constants.JSON_OBSERVATION_SEX) + " "
        + saved.getInt(Constants.JSON_OBSERVATION_LIFESTAGE_ID) + " " + saved.getInt(Constants.JSON_OBSERVATION_ACTIVITY_ID) + " "
        + saved.getInt(Constants.JSON_OBSERVATION_SUBJECT_ID));
    assertEquals(51.975, saved.getDouble(Constants.JSON_OBSERVATION_LATITUDE), 1e-5);
    // Stored in VariableId order 9, 10, 11, with the checkbox as a boolean and the texts as
    // strings, although 10 was entered first.
    assertEquals("[{\"VariableId\":9,\"Value\":true},{\"VariableId\":10,\"Value\":\"4\"},{\"VariableId\":11,\"Value\":\"bij de sloot\"}]",
        saved.getJSONArray(Constants.JSON_OBSERVATION_VARIABLES).toString());
    // The new observation marks the project as changed.
    assertEquals(40, status("101"));

    // The form stays open after saving, so it is left and its result handed back before a new form
    // is opened.
    leave(form);
    back(tree, form);
    tap(tree, "1001", 1);
    form = open(tree, ObservationInsertUpdateActivity.class);
    // The new form starts with the remembered species, sex, lifestage, activity and variable
    // values.
    assertEquals("Grutto", text(form, R.id.btSpecies));
    assertEquals(1, ((Spinner) form.findViewById(R.id.spSex)).getSelectedItemPosition());
    assertEquals("juveniel zingend", chosen(form, R.id.spLifestage) + " " + chosen(form, R.id.spActivity));
    variables = form.findViewById(R.id.tableLayout);
    assertEquals("4", ((EditText) variables.findViewById(10)).getText().toString());
    assertTrue(((CheckBox) variables.findViewById(9)).isChecked());
  }

  /** Opens the map with this button of the form, taps lat/lon and chooses that point. */
  private void mapPoint(ObservationInsertUpdateActivity form, int button, double lat, double lon) {
    form.findViewById(button).performClick();
    Map map = open(form, Map.class);
    idle(100);
    // getMapAsync hands over the map through its callback. The test reads the map from the
    // reference right after, so the callback must already have run.
    AtomicReference<GoogleMap> google = new AtomicReference<>();
    ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(google::set);
    // Turns the coordinate into a screen point on the map view.
    Point p = google.get().getProjection().toScreenLocation(new LatLng(lat, lon));
    long t = SystemClock.uptimeMillis();
    // A down and an up at the same point, 50 ms apart, make a tap there.
    map.findViewById(R.id.map).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
    map.findViewById(R.id.map).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    idle(100);
    // The select button confirms the tapped point and closes the map.
    map.findViewById(R.id.ivSelect).performClick();
    back(form, map);
  }

  @Test
  public void j20_locationFromTheListThenFromTheMapThenEditedOnTheMap() throws Exception {
    JSONObject project = JSONutils.getProjectJSON(ctx, "101"); // the sample still runs
    // The sample's end date is cleared.
    JSONutils.saveSample(ctx, project, "1001", JSONutils.getSample(ctx, project, "1001", "2001").put(Constants.JSON_SAMPLE_ENDDATE, ""));
    ObservationInsertUpdateActivity form = observationForm();
    species(form, "Merel");
    form.findViewById(R.id.ibLocationList).performClick();
    SelectLocationActivity locations = open(form, SelectLocationActivity.class);
    pick(locations.getListView(), "Paal 12");
    back(form, locations);
    // The first save uses the picked location; the map point then makes a second observation.
    form.findViewById(R.id.btSave).performClick();
    mapPoint(form, R.id.ibLocation, 51.982, 5.604);
    form.findViewById(R.id.btSave).performClick();

    JSONArray saved = observations("1001", "2001");
    // The first observation refers to location 205; the second has coordinates and no location id.
    assertEquals("205", saved.getJSONObject(3).getString(Constants.JSON_OBSERVATION_LOCATION_ID));
    assertFalse(saved.getJSONObject(4).has(Constants.JSON_OBSERVATION_LOCATION_ID));
    assertEquals(51.982, saved.getJSONObject(4).getDouble(Constants.JSON_OBSERVATION_LATITUDE), 1e-4);

    String id = saved.getJSONObject(3).getString(Constants.JSON_OBSERVATION_ID);
    // Modus 2 edits the first observation by its id.
    Intent intent = new Intent(ctx, ObservationInsertUpdateActivity.class).putExtra("project_id", "101")
        .putExtra("visit_id", "1001").putExtra("sample_id", "2001").putExtra("observation_id", id).putExtra("modus", 2);
    ObservationInsertUpdateActivity edit = Robolectric.buildActivity(ObservationInsertUpdateActivity.class, intent).setup().get();
    mapPoint(edit, R.id.btChangeLocation_update, 51.984, 5.606);
    assertTrue(edit.findViewById(R.id.btSave).isEnabled());
    edit.findViewById(R.id.btSave).performClick();
    JSONObject edited = observations("1001", "2001").getJSONObject(3);
    // A point chosen on the map drops the location id and keeps the new coordinates.
    assertFalse(edited.has(Constants.JSON_OBSERVATION_LOCATION_ID));
    assertEquals(51.984, edited.getDouble(Constants.JSON_OBSERVATION_LATITUDE), 1e-4);
  }

  @Test
  public void j20_theVisitsCoordinatesChosenFromTheList() throws Exception {
    changeVisit("101", "1001", Constants.JSON_VISIT_LOCATION_ID, ""); // the visit has coordinates only
    ObservationInsertUpdateActivity form = observationForm();
    species(form, "Merel");
    form.findViewById(R.id.ibLocationList).performClick();
    SelectLocationActivity locations = open(form, SelectLocationActivity.class);
    // This option takes the visit's own coordinates instead of a location from the list.
    locations.findViewById(R.id.rbLocationVisit).performClick();
    back(form, locations);
    // The shown text must match Coordinate.toString with these flags for the same point.
    assertEquals(new Coordinate(51.985, 5.61).toString(ctx, false, false, true), text(form, R.id.tvLocation));
    form.findViewById(R.id.btSave).performClick();
    JSONObject saved = observations("1001", "2001").getJSONObject(3);
    assertEquals(51.985, saved.getDouble(Constants.JSON_OBSERVATION_LATITUDE), 1e-5);
    assertEquals(5.61, saved.getDouble(Constants.JSON_OBSERVATION_LONGITUDE), 1e-5);
  }

  @Test
  public void j20_incidentalSightingOfAPlantByScaleCode() throws Exception {
    JSONObject project = JSONutils.getProjectJSON(ctx, "101"); // the project's area was drawn here: a local id
    String area = drawnLocation("Eigen gebied", "101");
    // The project's area now refers to the locally drawn location.
    JSONutils.saveProject(ctx, project.put(Constants.JSON_PROJECT_LOCATION_ID, area), true);
    gps(51.985, 5.61);
    ObservationInsertUpdateActivity form = observationForm();
    // The menu item opens a second observation form, for an incidental sighting.
    shadowOf(form).clickMenuItem(R.id.losse_waarneming);
    ObservationInsertUpdateActivity incidental = open(form, ObservationInsertUpdateActivity.class);
    species(incidental, "Dotterbloem");
    choose(incidental, R.id.spScale, "Tansley");
    choose(incidental, R.id.spScalecode, "f, frequent");
    idle(1500);
    incidental.findViewById(R.id.btSave).performClick();

    // The incidental form's intent carries the visit created for it.
    String visitId = incidental.getIntent().getStringExtra("visit_id");
    JSONObject sample = JSONutils.getSample(ctx, JSONutils.getProjectJSON(ctx, "101"), visitId, null);
    // The incidental sample takes the project's area as its location.
    assertEquals(area, sample.getString(Constants.JSON_SAMPLE_LOCATION_ID));
    JSONObject saved = observations(visitId, sample.getString(Constants.JSON_SAMPLE_ID)).getJSONObject(0);
    // Species 13, scale 1 and code 3, with the abundance stored as the scale followed by the code
    // letter.
    assertEquals("13 1 3 Tansley: f", saved.getInt(Constants.JSON_OBSERVATION_SPECIES_ID) + " "
        + saved.getInt(Constants.JSON_OBSERVATION_SCALE_ID) + " " + saved.getInt(Constants.JSON_OBSERVATION_SCALECODE_ID)
        + " " + saved.getString(Constants.JSON_OBSERVATION_ABUNDANCE));
  }

  @Test
  public void j20_movingToAnotherVisitThroughSwitchVisit() throws Exception {
    // Visit 1001 now runs until today.
    changeVisit("101", "1001", Constants.JSON_VISIT_ENDDATE, TODAY, Constants.JSON_VISIT_ENDTIME, "");
    gps(51.982, 5.61); // where projects 101 and 102 overlap
    VisitsSamplesObservationsActivity tree = tree("101");
    tap(tree, "1001", 1);
    ObservationInsertUpdateActivity form = open(tree, ObservationInsertUpdateActivity.class);
    idle(1500);
    // The switch screen offers visit 1011 of project 102, tagged project#visit#sample.
    shadowOf(form).clickMenuItem(R.id.other_project);
    SwitchVisitActivity other = open(form, SwitchVisitActivity.class);
    tap(other, "102#1011#2011", 0);
    back(form, other);
    back(tree, form);
    // The chosen project, visit and sample travel back through the form to the tree, which closes
    // with them as its result.
    assertTrue(tree.isFinishing());
    Intent moved = shadowOf(tree).getResultIntent();
    assertEquals("102 1011 2011", moved.getStringExtra("project_id") + " " + moved.getStringExtra("visit_id") + " "
        + moved.getStringExtra("sample_id"));
  }

  @Test
  public void j20_aFixOutsideTheVisitsAreaIsMarked() {
    gps(51.975, 5.61); // 550 m south of Binnenveld Noord, the area of visit 1001
    ObservationInsertUpdateActivity form = observationForm();
    idle(1500);
    assertEquals(ContextCompat.getColor(ctx, R.color.orange),
        ((ColorDrawable) form.findViewById(R.id.rlLocationInsert).getBackground()).getColor());
  }

  @Test
  public void j20_aFilterWithMoreThanEightSpacesListsNoSpecies() {
    ObservationInsertUpdateActivity form = observationForm();
    form.findViewById(R.id.btSpecies).performClick();
    SelectSpeciesActivity select = open(form, SelectSpeciesActivity.class);
    ListView list = select.findViewById(R.id.specieslist);
    waitFor(() -> list.getAdapter() != null, 20000);
    select.filterTextView.setText("Grut");
    waitFor(() -> list.getAdapter().getCount() == 1, 5000);
    // Nine spaces is more than eight, so nothing is listed, while Grut alone found exactly one
    // species.
    select.filterTextView.setText("g r u t t o a b c d");
    waitFor(() -> list.getAdapter().getCount() == 0, 5000);
  }

  @Test
  public void j20_anObservationWithoutASpeciesIsRefused() {
    gps(51.985, 5.61);
    ObservationInsertUpdateActivity form = observationForm();
    idle(1500);
    // Without a species, the save button is disabled and shows a hint instead.
    assertFalse(form.findViewById(R.id.btSave).isEnabled());
    assertEquals(ctx.getString(R.string.SELECT_SPECIES_FIRST), text(form, R.id.btSave));
  }

  @Test
  public void j21_observationShownByNamesAndDeleted() throws Exception {
    // An own count of 3.
    String row = ownObservation("3", 0, 0);
    VisitsSamplesObservationsActivity tree = tree("101");
    tap(tree, "V_1001", 0);
    tap(tree, row, 0);
    ActivityController<ObservationInfoActivity> shown =
        Robolectric.buildActivity(ObservationInfoActivity.class, shadowOf(tree).getNextStartedActivity()).setup();
    ObservationInfoActivity info = shown.get();
    String title = info.getTitle().toString();
    // Pausing and resuming, as on return from the map, must keep the title.
    shown.pause().resume(); // back from the map
    assertEquals(title, info.getTitle().toString());
    // Names, not ids, are shown for species, activity, lifestage and subject, and sex M shows as
    // the male label.
    assertEquals("Merel 3 zingend juveniel territoria " + ctx.getString(R.string.SEX_MALE), text(info, R.id.species) + " "
        + text(info, R.id.abundance) + " " + text(info, R.id.activity) + " " + text(info, R.id.lifestage) + " "
        + text(info, R.id.subject) + " " + text(info, R.id.sex));
    info.findViewById(R.id.btDelete).performClick();
    yes();
    assertTrue(info.isFinishing());
    // Only the three downloaded observations remain.
    assertEquals(3, observations("1001", "2001").length());
  }

  // Rules of the species choice

  private void speciesSql(String... statements) {
    // Opens the species database directly by path; flag 0 is SQLiteDatabase.OPEN_READWRITE.
    SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("species").getPath(), null, 0);
    for (String sql : statements) db.execSQL(sql);
    db.close();
  }

  /** The local names that the species cache holds for a group's species 1 and 31. */
  private List<String> cachedNames(String projectId) {
    SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("cache").getPath(), null, 0);
    List<String> names = new ArrayList<>();
    // Reads the cached local names of species 1 and 31 for one project id.
    try (Cursor c = db.rawQuery("select name_local from cache where project_id=? and species_id in (1, 31) order by species_id",
        new String[] {projectId})) {
      while (c.moveToNext()) names.add(c.getString(0));
    }
    db.close();
    return names;
  }

  @Test
  public void aNameTwiceInAGroupOfTheSpeciesCacheGetsTheScientificNameOnlyInThatGroup() {
    // A second species with the local name Merel.
    speciesSql("insert into species (id, name, name_sci, type) values (31, 'Merel', 'Turdus sp.', 'vogel')");
    CacheDB cache = new CacheDB(ctx).open();
    Handler handler = new Handler(Looper.getMainLooper());
    cache.addGroupToTable("101", 1, handler); // the species screen of project 101's protocol: one Merel
    cache.addGroupToTable("", -999, handler); // that of incidental sightings: all species, two Merels
    cache.close();
    // The protocol's group holds one Merel and keeps the plain name. The all-species group holds
    // both, and each gets its scientific name.
    assertEquals(List.of("Merel"), cachedNames("101"));
    assertEquals(List.of("Merel (Turdus merula)", "Merel (Turdus sp.)"), cachedNames(""));
  }

  @Test
  public void aSpeciesBehindAThousandOthersIsAllowedWithoutListOrProjectFilter() {
    // A recursive query inserts 1000 species, with ids 100 to 1099.
    speciesSql("with recursive n(i) as (select 100 union all select i + 1 from n where i < 1099) "
        + "insert into species (id, name, name_sci, type) select i, 'Aa ' || i, 'Aa', 'vogel' from n");
    SpeciesDB db = new SpeciesDB(ctx).open();
    // Species 1 is still allowed behind those thousand species.
    assertTrue(db.isSpeciesAllowed(1, JSONutils.getProjectJSON(ctx, "101"), 0, true));
    db.close();
  }

  @Test
  public void aSpeciesInTwoSpeciesListsHasBothAsItsGroups() {
    // Species 1 also joins species list 3.
    speciesSql("insert into speciesspecieslist (species_id, specieslist_id) values (1, 3)");
    SpeciesDB db = new SpeciesDB(ctx).open();
    // Its group ids then include both list 1 and list 3.
    assertEquals(Set.of(1, 3), new HashSet<>(db.getSpeciesgroupIds(1)));
    db.close();
  }
}
