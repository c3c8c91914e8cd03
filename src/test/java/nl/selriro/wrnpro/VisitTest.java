/*
 * Opens a project's visit tree under Robolectric, presses add and fills in the insert/update form
 * it starts, then reads the saved visit back from the project's JSON through JSONutils. follow and
 * back carry each hop between screens: follow builds the screen started for a result, and back
 * returns the finished form's result to its starter so that screen shows the change. The first
 * test takes one visit through add, show, edit, close and delete in turn, each step reading what
 * the one before stored.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.selriro.wrnpro.activities.VisitInfoActivity;
import nl.selriro.wrnpro.activities.VisitInsertUpdateActivity;
import nl.selriro.wrnpro.activities.VisitsSamplesObservationsActivity;
import nl.selriro.wrnpro.data.JSONutils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J18: a visit added from the visit tree, edited, shown, closed and deleted. */
public class VisitTest extends ServerTest {

  /**
   * Runs before each test; the tests read projects "101" and "102", which they expect to find
   * after this login and download.
   */
  @Before
  public void projects() {
    login();
    downloadAll();
  }

  /**
   * Only peeks at the started intent, so the entry is still there when back takes it to pair the
   * result with its request; the activity is built from that same intent, so it sees the caller's
   * extras.
   */
  private <T extends Activity> T follow(Activity from, Class<T> cls) {
    Intent next = shadowOf(from).peekNextStartedActivityForResult().intent;
    assertEquals(cls.getName(), next.getComponent().getClassName());
    T act = Robolectric.buildActivity(cls, next).setup().get();
    idle(100);
    return act;
  }

  /** Hands the form's result back to the screen that started it. */
  private void back(Activity from, Activity form) {
    // receiveResult needs the original request intent to match this result to its request;
    // getNextStartedActivityForResult removes the entry that follow only peeked at.
    shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
    idle(100);
  }

  /**
   * After a delete, the object returned here has no JSON_VISIT_ID, which the first test checks.
   */
  private JSONObject visit(String projectId, String visitId) {
    return JSONutils.getVisit(ctx, JSONutils.getProjectJSON(ctx, projectId), visitId);
  }

  /**
   * The return value is already the form, so the tree activity comes back through the one-element
   * array; the caller needs it later for back.
   */
  private VisitInsertUpdateActivity addFromTree(String projectId, VisitsSamplesObservationsActivity[] tree) {
    Intent intent = new Intent(ctx, VisitsSamplesObservationsActivity.class).putExtra("project_id", projectId);
    tree[0] = Robolectric.buildActivity(VisitsSamplesObservationsActivity.class, intent).setup().get();
    idle(200);
    tree[0].findViewById(R.id.btAdd).performClick();
    return follow(tree[0], VisitInsertUpdateActivity.class);
  }

  /**
   * Depth first, each view before its children, so the last match is the last tagged view in child
   * order; with the visit id as the tag, this finds that visit's icons.
   */
  private static void collect(View v, Object tag, List<View> found) {
    if (tag.equals(v.getTag())) found.add(v);
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), tag, found);
  }

  @Test
  public void addEditShowCloseAndDeleteVisit() throws Exception {
    VisitsSamplesObservationsActivity[] tree = new VisitsSamplesObservationsActivity[1];
    VisitInsertUpdateActivity form = addFromTree("101", tree);
    // Read before saving, so the form's default start date can be compared with the stored
    // sample's start date below.
    String today = ((Button) form.findViewById(R.id.btDateFrom)).getText().toString();
    assertEquals(ctx.getString(R.string.LOCATION_PROJECT), ((Button) form.findViewById(R.id.btLocation)).getText().toString());
    ((EditText) form.findViewById(R.id.etVisitNumber)).setText("B9");
    ((EditText) form.findViewById(1)).setText("40");  // level-0 variable "bewolking" of protocol 1
    form.findViewById(R.id.btSave).performClick();
    assertTrue(form.isFinishing());
    String visitId = shadowOf(form).getResultIntent().getStringExtra("visit_id");
    assertEquals("101", shadowOf(form).getResultIntent().getStringExtra("project_id"));
    JSONObject v = visit("101", visitId);
    // Protocol 1 does not use samples ("N"), so saving creates exactly one sample, dated with the
    // form's start date; the project 102 test covers the other case.
    assertEquals(1, v.getInt(Constants.JSON_VISIT_PROTOCOL_ID));
    assertEquals("N", v.getString(Constants.JSON_VISIT_USE_SAMPLE));
    assertEquals("Y", v.getString(Constants.JSON_VISIT_ALLOW_ZERO_COUNT));
    assertEquals("201", v.getString(Constants.JSON_VISIT_LOCATION_ID));
    assertEquals(USER, v.getString(Constants.JSON_VISIT_USER));
    assertEquals("40", v.getJSONArray(Constants.JSON_VISIT_VARIABLES).getJSONObject(0).getString(Constants.JSON_VISIT_VARIABLE_VALUE));
    assertEquals(1, v.getJSONArray(Constants.JSON_VISIT_SAMPLES).length());
    assertEquals(today, v.getJSONArray(Constants.JSON_VISIT_SAMPLES).getJSONObject(0).getString(Constants.JSON_SAMPLE_STARTDATE));

    // the tree shows it; its info icon (the last of the head's icons) opens the visit
    back(tree[0], form);
    List<View> icons = new ArrayList<>();
    collect(tree[0].findViewById(R.id.llMain), visitId, icons);
    assertFalse(icons.isEmpty());
    icons.get(icons.size() - 1).performClick();
    VisitInfoActivity info = follow(tree[0], VisitInfoActivity.class);
    assertEquals("B9", ((TextView) info.findViewById(R.id.tvvisitnumber)).getText().toString());

    info.findViewById(R.id.btUpdate).performClick();
    VisitInsertUpdateActivity edit = follow(info, VisitInsertUpdateActivity.class);
    // modus 2 opens the form as an edit of the existing visit, so saving keeps the same visit id,
    // as checked below.
    assertEquals(2, edit.getIntent().getIntExtra("modus", 0));
    assertEquals("40", ((EditText) edit.findViewById(1)).getText().toString());
    ((EditText) edit.findViewById(R.id.etVisitNumber)).setText("B10");
    edit.findViewById(R.id.btSave).performClick();
    assertEquals(visitId, shadowOf(edit).getResultIntent().getStringExtra("visit_id"));
    back(info, edit);
    assertEquals("B10", ((TextView) info.findViewById(R.id.tvvisitnumber)).getText().toString());

    // Closing sets the visit's end time and gives its sample the very same end time.
    info.findViewById(R.id.btClose).performClick();
    v = visit("101", visitId);
    JSONObject sample = v.getJSONArray(Constants.JSON_VISIT_SAMPLES).getJSONObject(0);
    assertFalse(v.getString(Constants.JSON_VISIT_ENDTIME).isEmpty());
    assertEquals(v.getString(Constants.JSON_VISIT_ENDTIME), sample.getString(Constants.JSON_SAMPLE_ENDTIME));

    info.findViewById(R.id.btDelete).performClick();
    // Delete asks for confirmation twice: each pass confirms the newest dialog, and idling lets
    // the second dialog appear before the next pass.
    for (int i = 0; i < 2; i++) {
      ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      idle(100);
    }
    assertTrue(info.isFinishing());
    assertFalse(visit("101", visitId).has(Constants.JSON_VISIT_ID));
  }

  @Test
  public void visitOfSampleProtocolStartsWithoutSamples() throws Exception {
    // Project 102's protocol uses samples ("Y"), so a newly saved visit has none yet.
    VisitInsertUpdateActivity form = addFromTree("102", new VisitsSamplesObservationsActivity[1]);
    form.findViewById(R.id.btSave).performClick();
    JSONObject v = visit("102", shadowOf(form).getResultIntent().getStringExtra("visit_id"));
    assertEquals("Y", v.getString(Constants.JSON_VISIT_USE_SAMPLE));
    assertEquals(0, v.getJSONArray(Constants.JSON_VISIT_SAMPLES).length());
  }

  @Test
  public void endBeforeStartIsRefused() {
    VisitInsertUpdateActivity form = addFromTree("101", new VisitsSamplesObservationsActivity[1]);
    form.findViewById(R.id.btDateTo).performClick();
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    // Months count from 0, so this is 1 January 2021, which lies before the form's default start
    // of today; the form then disables save and shows the toast.
    picker.updateDate(2021, 0, 1);
    picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(100);
    assertFalse(form.findViewById(R.id.btSave).isEnabled());
    assertEquals("Einddatum mag niet voor de begindatum liggen", ShadowToast.getTextOfLatestToast());
  }
}
