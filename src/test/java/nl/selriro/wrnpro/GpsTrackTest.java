/*
 * Robolectric tests for how MyLocationService takes GPS fixes and stores track points, and for how
 * stored points become one KML file per day that Tracks lists and exports and ShowKml lists,
 * mails, opens and deletes. Fixes are fed through the shadow LocationManager. Track points are
 * either recorded by the running service or written straight into the TrackDB table. Screens are
 * opened the way the app starts them and waited on while a worker thread fills them. Shared
 * preferences, the track database and the kml directory tie the helpers to the checks, so each
 * test seeds them before it opens a screen.
 */
package nl.selriro.wrnpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import nl.selriro.wrnpro.activities.ExportFileActivity;
import nl.selriro.wrnpro.database.TrackDB;
import nl.selriro.wrnpro.instellingen.Instellingenscherm;
import nl.selriro.wrnpro.instellingen.Settings;
import nl.selriro.wrnpro.locatie.GpsPortal;
import nl.selriro.wrnpro.locatie.Map;
import nl.selriro.wrnpro.locatie.MyLocationService;
import nl.selriro.wrnpro.locatie.ShowKml;
import nl.selriro.wrnpro.locatie.Tracks;
import nl.selriro.wrnpro.views.GPSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J26 (GPS fixes and track points) and J27 (track KML files: Tracks, ShowKml, ExportFileActivity). */
@RunWith(RobolectricTestRunner.class)
public class GpsTrackTest {
  private static final String KML_MIME = "application/vnd.google-earth.kml+xml";
  /**
   * The Robolectric application; preferences, the database, the kml directory and the content
   * resolver all come from it.
   */
  private final Application ctx = RuntimeEnvironment.getApplication();
  /**
   * Reads back the GPS location that the service stores.
   */
  private final Settings settings = new Settings(ctx);

  /**
   * Moves the main looper clock ahead by ms and runs whatever is due in that window, so time rules
   * such as the ten-second wait can be tested without real waiting.
   */
  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  // Waits for a screen's worker thread, idling the main looper it reports through
  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    // At most 300 rounds of a 50 ms real sleep, which lets the worker thread run, plus 50 ms of
    // idling, which delivers what it posted. That gives about 15 s before the assertion below
    // fails.
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      idle(50);
    }
    assertTrue(done.getAsBoolean());
  }

  /**
   * Any value that is not a Boolean is cast to String, so other types would throw. commit() writes
   * synchronously, so the service and screens see the value at once.
   */
  private void pref(int key, Object value) {
    if (value instanceof Boolean) {
      PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(ctx.getString(key), (Boolean) value).commit();
    } else {
      PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(ctx.getString(key), (String) value).commit();
    }
  }

  private void startService() {
    // Permission is granted before the service is created. startCommand(0, 1) passes no flags and
    // start id 1.
    shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    Robolectric.buildService(MyLocationService.class).create().startCommand(0, 1);
  }

  // A fix from the device's GPS, then a second for the service to take it
  private void fix(double lat, float accuracy) {
    // Longitude is always 5.0. Wall time and elapsed time are set to now so the fix is current,
    // and the one-second idle below spaces successive fixes one second apart.
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(5.0);
    l.setAccuracy(accuracy);
    l.setTime(System.currentTimeMillis());
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    idle(1000);
  }

  /**
   * Opens the track database, counts its rows, then closes it again.
   */
  private int trackPoints() {
    TrackDB db = new TrackDB(ctx).open();
    int n = db.count();
    db.close();
    return n;
  }

  // Recorded track points daysAgo, one a minute from noon, at these latitudes (lon 5)
  private void walk(int daysAgo, double... lats) {
    // Opening and closing TrackDB first creates the database and its table, so the raw open with
    // flags 0 (read-write) finds them.
    new TrackDB(ctx).open().close();
    SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath(TrackDB.DATABASE_NAME).getPath(), null, 0);
    // Only the hour is set, so minutes and seconds keep the current values. walk(1, a, b, c) gives
    // three rows yesterday at 12:mm, 12:mm+1 and 12:mm+2.
    Calendar t = Calendar.getInstance();
    t.add(Calendar.DATE, -daysAgo);
    t.set(Calendar.HOUR_OF_DAY, 12);
    for (double lat : lats) {
      ContentValues v = new ContentValues();
      v.put(TrackDB.KEY_LAT, lat);
      v.put(TrackDB.KEY_LON, 5.0);
      v.put(TrackDB.KEY_HEIGHT, 0.0);
      v.put(TrackDB.KEY_UNIXTIME, t.getTimeInMillis());
      db.insert(TrackDB.DATABASE_TABLE, null, v);
      t.add(Calendar.MINUTE, 1);
    }
    db.close();
  }

  /**
   * Formats the date with Constants.df, the same text the tests expect in KML file names and row
   * labels.
   */
  private static String day(int daysAgo) {
    Calendar t = Calendar.getInstance();
    t.add(Calendar.DATE, -daysAgo);
    return Constants.df.format(t.getTime());
  }

  private File kml(int daysAgo) {
    return new File(F.getDir(ctx, "kml"), day(daysAgo) + ".kml");
  }

  // A content Uri that the app's provider resolves to the KML file of that day
  private void assertServes(int daysAgo, Uri uri) {
    // The provider must report the day's file name and its exact byte size. The cursor is closed
    // by try-with-resources.
    assertEquals("nl.selriro.wrnpro.provider", uri.getAuthority());
    try (Cursor c = ctx.getContentResolver().query(uri, null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals(kml(daysAgo).getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(kml(daysAgo).length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
    }
  }

  // Tracks' rows: "<date> | <text below>"
  private static List<String> tracksRows(Tracks act) {
    // A plain TextView row, such as the NO_KML message, is taken as its text. Any other row is a
    // group whose first child's first child holds the date and whose second child holds the length
    // text.
    List<String> rows = new ArrayList<>();
    LinearLayout ll = act.findViewById(R.id.llMain);
    for (int i = 0; i < ll.getChildCount(); i++) {
      View row = ll.getChildAt(i);
      rows.add(row instanceof TextView ? ((TextView) row).getText().toString()
          : ((TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(0)).getText() + " | "
              + ((TextView) ((ViewGroup) row).getChildAt(1)).getText());
    }
    return rows;
  }

  private static Tracks openTracks() throws InterruptedException {
    // Opens the location settings page, idles so its preference list is built, then clicks the
    // list position whose item is the EXPORT_TRACK preference itself (compared by identity).
    Instellingenscherm page = Robolectric.buildActivity(Instellingenscherm.class,
        new Intent("nl.selriro.wrnpro.LOCATION")).setup().get();
    idle(100);
    ListView lv = page.getListView();
    for (int i = 0; i < lv.getAdapter().getCount(); i++) {
      if (lv.getAdapter().getItem(i) == page.findPreference(page.getString(R.string.EXPORT_TRACK))) {
        lv.performItemClick(null, i, 0);
      }
    }
    // Builds Tracks from the intent that click started, then waits until tvTop is hidden, which
    // marks the end of loading.
    Tracks act = Robolectric.buildActivity(Tracks.class, shadowOf(page).getNextStartedActivity()).setup().get();
    waitFor(() -> act.findViewById(R.id.tvTop).getVisibility() == View.GONE);
    return act;
  }

  // ShowKml as the location page's preference intent starts it
  private static ShowKml openShowKml() throws InterruptedException {
    // An explicit class-name intent, the way the preference starts it. The wait ends once llMain
    // has been added.
    ShowKml act = Robolectric.buildActivity(ShowKml.class,
        new Intent().setClassName("nl.selriro.wrnpro", "nl.selriro.wrnpro.locatie.ShowKml")).setup().get();
    waitFor(() -> act.findViewById(R.id.llMain) != null);
    return act;
  }

  /**
   * Returns the first CheckBox among the row's direct children, or null. showKmlRows below
   * therefore needs a CheckBox in every row, including the bottom one.
   */
  private static CheckBox checkBox(ShowKml act, int row) {
    ViewGroup r = (ViewGroup) ((LinearLayout) act.findViewById(R.id.llMain)).getChildAt(row);
    for (int i = 0; i < r.getChildCount(); i++) {
      if (r.getChildAt(i) instanceof CheckBox) {
        return (CheckBox) r.getChildAt(i);
      }
    }
    return null;
  }

  // ShowKml's rows: the CheckBox texts ("" for the bottom row)
  private static List<String> showKmlRows(ShowKml act) {
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < ((LinearLayout) act.findViewById(R.id.llMain)).getChildCount(); i++) {
      rows.add(checkBox(act, i).getText().toString());
    }
    return rows;
  }

  private static void delete(ShowKml act) {
    LinearLayout ll = act.findViewById(R.id.llMain);
    // The bottom row's second child opens the delete confirmation. The positive button confirms
    // it, and the idle lets the deletion and the rebuilt list run.
    ViewGroup bottom = (ViewGroup) ll.getChildAt(ll.getChildCount() - 1);
    bottom.getChildAt(1).performClick();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(act.getString(R.string.WARNING_DELETE_KML), shadowOf(dialog).getMessage().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(100);
  }

  /**
   * Unwraps a chooser, checking both its action and the inner ACTION_SEND action.
   */
  private static Intent sent(Intent chooser) {
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    return send;
  }

  @Test
  public void j26_serviceKeepsTheBestFixAndRecordsTrackPoints() {
    pref(R.string.track_save_key, true);
    // Clears the count of open GPS screens so earlier tests do not change when the service starts
    // or stops.
    GPSActivity.resetNumberOfActivations();
    ActivityController<Map> screen = Robolectric.buildActivity(Map.class, new Intent(ctx, Map.class)
        .putExtra("lat", 52.1).putExtra("lon", 5.1)).setup();
    Map map = screen.get();
    assertEquals(MyLocationService.class.getName(), shadowOf(map).getNextStartedService().getComponent().getClassName());

    // Robolectric only records the start request from Map, so the service is built and started by
    // hand.
    startService();
    // Both fixes are 5 m accurate and 0.0002° of latitude apart, about 22 m. Both are stored, and
    // the later one becomes the current location.
    fix(52.0, 5);
    fix(52.0002, 5);

    assertEquals(52.0002, settings.getGpsLocation().getLatitude(), 1e-5);
    assertTrue(MyLocationService.isLocationReliable(ctx));
    assertEquals(settings.getGpsLocation().toString(ctx, false, false, false),
        ((TextView) map.findViewById(R.id.tvLocation)).getText().toString().trim());
    assertEquals(2, trackPoints());
    screen.destroy();
  }

  // Each GPS screen counts once, also when it comes back; the last one to close stops the service
  @Test
  public void j26_theServiceStopsWhenTheLastGpsScreenCloses() {
    GPSActivity.resetNumberOfActivations();
    Intent portal = new Intent(ctx, GpsPortal.class).putExtra("action", "nl.selriro.wrnpro.ACTUEEL");
    ActivityController<GpsPortal> first = Robolectric.buildActivity(GpsPortal.class, portal).setup();
    ActivityController<GpsPortal> second = Robolectric.buildActivity(GpsPortal.class, portal).setup();
    // The second screen is stopped, restarted and resumed before closing; if that counted it
    // twice, closing both screens would not bring the count to zero.
    second.pause().stop().restart().start().resume().pause().stop().destroy();
    first.pause().stop().destroy();
    assertEquals(MyLocationService.class.getName(), shadowOf(ctx).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void j27_tracksWritesAKmlPerDayListsItsLengthAndExportsIt() throws Exception {
    // Yesterday has four gaps of 0.001° latitude, about 111 m each, listed as 444m. Two days ago
    // has two gaps, listed as 222m. Newest is listed first.
    walk(1, 52.0, 52.001, 52.002, 52.003, 52.004);
    walk(2, 52.1, 52.101, 52.102);
    Tracks act = openTracks();

    assertEquals(List.of(day(1) + " | Track: 444m", day(2) + " | Track: 222m"), tracksRows(act));
    assertEquals(101, new File(F.getDir(ctx, "kml")).list().length);
    // Yesterday's points contain no jump, so they form one LineString.
    assertEquals(1, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(kml(1))
        .getElementsByTagName("LineString").getLength());

    // The second child of the first row's top group is the export button.
    ViewGroup first = (ViewGroup) ((ViewGroup) ((LinearLayout) act.findViewById(R.id.llMain)).getChildAt(0)).getChildAt(0);
    first.getChildAt(1).performClick();
    Intent export = shadowOf(act).getNextStartedActivity();
    assertEquals(kml(1).getPath(), export.getStringExtra("filename"));
    assertEquals(KML_MIME, export.getStringExtra("action"));
    assertEquals(7, export.getIntExtra("options", 0));

    ExportFileActivity exp = Robolectric.buildActivity(ExportFileActivity.class, export).setup().get();
    assertEquals(View.VISIBLE, exp.findViewById(R.id.trShow).getVisibility());
    assertEquals(View.VISIBLE, exp.findViewById(R.id.trMail).getVisibility());
    // Show sends ACTION_VIEW with a provider Uri and the KML type. Mail sends a chooser wrapping
    // ACTION_SEND with that Uri as its stream.
    exp.findViewById(R.id.ibShow).performClick();
    Intent view = shadowOf(exp).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertServes(1, view.getData());
    assertEquals(KML_MIME, view.getType());
    exp.findViewById(R.id.ibMail).performClick();
    assertServes(1, sent(shadowOf(exp).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void j27_showKmlListsMailsAndDeletesTracks() throws Exception {
    walk(1, 52.0, 52.001, 52.002, 52.003, 52.004);
    walk(2, 52.1, 52.101, 52.102);
    ShowKml act = openShowKml();
    // Each day row reads "<date> (<length>)".
    assertEquals(List.of(day(1) + " (444m)", day(2) + " (222m)", ""), showKmlRows(act));

    ((ViewGroup) checkBox(act, 0).getParent()).getChildAt(0).performClick(); // the mail icon
    assertServes(1, sent(shadowOf(act).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_STREAM));

    // Only the checked row is deleted: its file goes and the list is rebuilt without it.
    checkBox(act, 1).setChecked(true);
    delete(act);
    assertFalse(kml(2).exists());
    assertEquals(List.of(day(1) + " (444m)", ""), showKmlRows(act));
  }

  @Test
  public void theMapIconWithoutAKmlViewerSaysSo() throws Exception {
    walk(1, 52.0, 52.001, 52.002);
    ShowKml act = openShowKml();
    // With checkActivities on, starting an activity that nothing resolves throws, which the map
    // icon turns into a toast.
    shadowOf(ctx).checkActivities(true); // no app on the device takes KML
    ((ViewGroup) checkBox(act, 0).getParent()).getChildAt(1).performClick(); // the map icon
    assertEquals(ctx.getString(R.string.NO_GOOGLE_EARTH), ShadowToast.getTextOfLatestToast());
  }

  // Rules of J26

  @Test
  public void aFixLessAccurateThanMaxAfwijkingIsRefusedAndAWorseOneWaitsTenSeconds() {
    // With the limit at 20 m, the 25 m fix is refused and no valid location exists yet. The 5 m
    // fix is taken. The 12 m fix one second later is worse, so it is ignored until ten seconds
    // have passed.
    pref(R.string.max_afwijking_key, "20");
    startService();
    fix(52.0, 25);
    assertFalse(settings.getGpsLocation().isValid());
    fix(52.0, 5);
    fix(52.1, 12);
    assertEquals(52.0, settings.getGpsLocation().getLatitude(), 1e-5);
    idle(10000);
    fix(52.1, 12);
    assertEquals(52.1, settings.getGpsLocation().getLatitude(), 1e-5);
  }

  @Test
  public void aTrackPointNeedsTrackSavingAccuracyBelow15mAndMoreThan10mFromTheLast() {
    pref(R.string.track_save_key, true);
    startService();
    // The second fix, 0.00005° or about 5.6 m away, updates the location but adds no point.
    fix(52.0, 5);
    fix(52.00005, 5);
    assertEquals(52.00005, settings.getGpsLocation().getLatitude(), 1e-6);
    assertEquals(1, trackPoints());
    idle(10000);
    // A 20 m accuracy fix adds no point. The 5 m fix at 52.002, about 222 m from the last point,
    // adds the second.
    fix(52.001, 20);
    assertEquals(1, trackPoints());
    fix(52.002, 5);
    assertEquals(2, trackPoints());
    // With track saving off, fixes still move the location but add no points.
    pref(R.string.track_save_key, false);
    fix(52.003, 5);
    assertEquals(52.003, settings.getGpsLocation().getLatitude(), 1e-5);
    assertEquals(2, trackPoints());
  }

  // Rules of J27

  @Test
  public void aJumpStartsANewLinePointsUnderTheMinimumDistanceAreLeftOutAndShortTracksAreNotListed() throws Exception {
    // Yesterday jumps 0.01°, about 1.1 km, between 52.002 and 52.012, so it splits into two lines.
    // Its length sums only the three 0.001° gaps, about 333 m. Two days ago has gaps of about 5.6
    // m, which are dropped, so the track is too short to list and ShowKml shows the SHORT_TRACKS
    // toast.
    walk(1, 52.0, 52.001, 52.002, 52.012, 52.013);
    walk(2, 52.1, 52.10005, 52.1001);
    Tracks act = openTracks();
    assertEquals(List.of(day(1) + " | Track: 333m"), tracksRows(act));
    assertEquals(2, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(kml(1))
        .getElementsByTagName("LineString").getLength());

    ShowKml show = openShowKml();
    assertEquals(List.of(day(1) + " (333m)", ""), showKmlRows(show));
    assertEquals(ctx.getString(R.string.SHORT_TRACKS), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aTrackSplitAtAJumpKeepsThePointBeforeIt() {
    // The jump ends the first line after 52.002 and starts the second at 52.012, giving sizes 3
    // and 2.
    walk(1, 52.0, 52.001, 52.002, 52.012, 52.013);
    TrackDB db = new TrackDB(ctx).open();
    List<Integer> lines = new ArrayList<>();
    db.trackList(0, Long.MAX_VALUE).forEach(line -> lines.add(line.size()));
    db.close();
    assertEquals(List.of(3, 2), lines);
  }

  @Test
  public void withoutTrackPointsTracksSaysSo() throws Exception {
    // With an empty database, Tracks shows only the NO_KML text row.
    assertEquals(List.of(ctx.getString(R.string.NO_KML)), tracksRows(openTracks()));
  }

  @Test
  public void todaysTrackCannotBeCheckedSoAllDeletesTheOthers() throws Exception {
    walk(0, 52.0, 52.001, 52.002);
    walk(1, 52.1, 52.101, 52.102);
    ShowKml act = openShowKml();
    // Today's row comes first and its checkbox is hidden. Row 2 is the bottom row, whose checkbox
    // selects all rows, yet today's file survives the delete.
    assertEquals(View.INVISIBLE, checkBox(act, 0).getVisibility());
    checkBox(act, 2).setChecked(true);
    delete(act);
    assertTrue(kml(0).exists());
    assertEquals(List.of(day(0) + " (222m)", ""), showKmlRows(act));
  }
}
