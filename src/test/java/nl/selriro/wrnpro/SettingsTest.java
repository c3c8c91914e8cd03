/*
 * Robolectric tests that drive the settings screens the way a user would: they build an
 * Instellingenscherm page by its intent action, tap preference rows through the list adapter,
 * answer dialogs, and then check what the Settings object reads back. The helpers all share the
 * main looper. idle only advances the looper's clock, while idleUntil also sleeps real time so the
 * screens' worker threads can make progress and post back. ok and openFolder always act on the
 * latest AlertDialog the shadow recorded, so each call must follow the dialog it is meant for.
 * JUnit creates a new instance for each test, so the settings field is built fresh every time.
 */
package nl.selriro.wrnpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceActivity;
import android.preference.SeekBarPreference;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import nl.selriro.wrnpro.activities.ProjectOverviewActivity;
import nl.selriro.wrnpro.activities.SelectOptionActivity;
import nl.selriro.wrnpro.activities.SendLoggingActivity;
import nl.selriro.wrnpro.activities.UpdateSpecieslistDefaultsActivity;
import nl.selriro.wrnpro.instellingen.Hoofdmenu;
import nl.selriro.wrnpro.instellingen.Instellingenscherm;
import nl.selriro.wrnpro.instellingen.MapLocations;
import nl.selriro.wrnpro.instellingen.Settings;
import nl.selriro.wrnpro.instellingen.VasteLocatie;
import nl.selriro.wrnpro.locatie.GpsPortal;
import nl.selriro.wrnpro.locatie.MapTypeSetting;
import nl.selriro.wrnpro.locatie.MyLocationService;
import nl.selriro.wrnpro.locatie.ShowKml;
import nl.selriro.wrnpro.locatie.Tracks;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  /**
   * The assertions read values back through these getters right after a screen action, so they
   * rely on Settings seeing what the preference screens have just written.
   */
  private final Settings settings = new Settings(RuntimeEnvironment.getApplication());

  /**
   * idleFor runs the main-looper tasks that fall due within the span; it does not wait for any
   * other thread.
   */
  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  // Waits (at most 20 s) for the screen's worker thread, idling the main looper it reports through
  private static void idleUntil(BooleanSupplier done) throws InterruptedException {
    // Each round sleeps for real so the worker thread can advance, then idles so whatever it
    // posted to the main thread actually runs.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(100);
      idle(100);
    }
    // The condition is checked again after the loop, so running out of rounds fails the test
    // instead of returning quietly.
    assertTrue(done.getAsBoolean());
  }

  /**
   * setup takes the activity through create, start and resume; the extra 100 ms lets anything the
   * page posts during start-up run before the caller touches it.
   */
  private static ActivityController<Instellingenscherm> page(String action) {
    ActivityController<Instellingenscherm> c = Robolectric.buildActivity(Instellingenscherm.class,
        new Intent(action)).setup();
    idle(100);
    return c;
  }

  // Taps a preference in the page's list, as a user does; returns the screen it opens
  private static Intent tap(PreferenceActivity act, int key) {
    ListView lv = act.getListView();
    ListAdapter adapter = lv.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      // Rows are matched by identity with the preference found for the key's string. A key missing
      // from the page clicks nothing, and the method then returns whatever started intent happens
      // to be recorded.
      if (adapter.getItem(i) == act.findPreference(act.getString(key))) {
        lv.performItemClick(null, i, 0);
      }
    }
    // Takes the next recorded started intent; a row that opens a dialog instead records none, and
    // callers ignore the return value then.
    return shadowOf(act).getNextStartedActivity();
  }

  private static String target(Intent i) {
    // Only explicit intents carry a component, so passing an action-only intent would throw here.
    return i.getComponent().getClassName();
  }

  private static AlertDialog dialog() {
    // Returns the most recent dialog shown anywhere in the test, not necessarily one that belongs
    // to the current page.
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  // Taps the dialog's positive button; the dialog hands the click on through the main looper
  private static void ok() {
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(100);
  }

  // Taps the folder called name in the directory chooser
  private static void openFolder(String name) {
    // A row matches only when its item equals the name string, as with ".." for the parent folder.
    ListAdapter items = dialog().getListView().getAdapter();
    for (int i = 0; i < items.getCount(); i++) {
      if (items.getItem(i).equals(name)) {
        // Returns straight after the click, because the dialog's list may change once a folder is
        // entered.
        shadowOf(dialog()).clickOnItem(i);
        return;
      }
    }
    throw new AssertionError("folder not listed: " + name);
  }

  private static boolean isLightTheme(Activity a) {
    TypedValue tv = new TypedValue();
    a.getTheme().resolveAttribute(android.R.attr.isLightTheme, tv, true);
    // resolveAttribute fills data with non-zero for a true boolean; a theme without the attribute
    // leaves data at its default 0, which reads as dark.
    return tv.data != 0;
  }

  @Test
  public void j4_settingsTileOpensTheFourPagesThroughHoofdmenu() {
    // Anything Start launches during setup is cleared, so the next started intent is the one from
    // the settings tile.
    Start start = Robolectric.buildActivity(Start.class).setup().get();
    shadowOf(start).clearNextStartedActivities();
    start.findViewById(R.id.btSettings).performClick();
    Intent menuIntent = shadowOf(start).getNextStartedActivity();
    assertEquals(Hoofdmenu.class.getName(), target(menuIntent));

    Hoofdmenu menu = Robolectric.buildActivity(Hoofdmenu.class, menuIntent).setup().get();
    idle(100);
    ListView lv = menu.findViewById(R.id.lvMenu);
    // The order must match the rows of lvMenu: row i is expected to set the prefix plus actions[i]
    // as its action.
    String[] actions = {"ACCOUNT", "LOCATION", "SOORTEN", "GEBRUIK"};
    for (int i = 0; i < actions.length; i++) {
      shadowOf(lv).performItemClick(i);
      Intent pageIntent = shadowOf(menu).getNextStartedActivity();
      assertEquals("nl.selriro.wrnpro." + actions[i], pageIntent.getAction());
      // Resolving through the package manager checks that the manifest routes each action to
      // Instellingenscherm, not only that the menu set the action.
      assertEquals(Instellingenscherm.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
          .resolveActivity(pageIntent, 0).activityInfo.name);
      // Each page is built and every summary is read, so a row whose summary code throws fails the
      // test.
      readSummaries(Robolectric.buildActivity(Instellingenscherm.class, pageIntent).setup().get()
          .getPreferenceScreen());
    }
  }

  // Reads the summary of every row, as the page's list does when it shows them
  private static void readSummaries(PreferenceGroup group) {
    // Recurses into categories and nested screens, so rows below the top level are read too.
    for (int i = 0; i < group.getPreferenceCount(); i++) {
      Preference p = group.getPreference(i);
      // The value is discarded; only an exception from getSummary matters here.
      p.getSummary();
      if (p instanceof PreferenceGroup) {
        readSummaries((PreferenceGroup) p);
      }
    }
  }

  @Test
  public void j4_pagePreferencesAreTheSettingsAndOpenTheirScreens() {
    Instellingenscherm location = page("nl.selriro.wrnpro.LOCATION").get();
    ((ListPreference) location.findPreference(location.getString(R.string.grid_key))).setValue("1000");
    // The ListPreference string "1000" must come back from Settings as the int 1000.
    assertEquals(1000, settings.getGridType());
    assertEquals(Tracks.class.getName(), target(tap(location, R.string.EXPORT_TRACK)));
    assertEquals(ShowKml.class.getName(), target(tap(location, R.string.SHOW_KML)));

    Instellingenscherm species = page("nl.selriro.wrnpro.SOORTEN").get();
    assertEquals(UpdateSpecieslistDefaultsActivity.class.getName(),
        target(tap(species, R.string.SPECIESLIST_SETTINGS)));

    Instellingenscherm usage = page("nl.selriro.wrnpro.GEBRUIK").get();
    assertEquals(SendLoggingActivity.class.getName(), target(tap(usage, R.string.LOGGING)));
    // The usage page starts out light. Choosing theme value "2" must show the EFFECT_RESTART toast
    // and make activities built afterwards dark.
    assertTrue(isLightTheme(usage));
    ((ListPreference) usage.findPreference(usage.getString(R.string.theme_key))).setValue("2");
    assertEquals(usage.getString(R.string.EFFECT_RESTART), ShadowToast.getTextOfLatestToast());
    ((CheckBoxPreference) usage.findPreference(usage.getString(R.string.brightness_on_key))).setChecked(true);
    ((SeekBarPreference) usage.findPreference(usage.getString(R.string.brightness_key))).setProgress(30);
    // A fresh Hoofdmenu must pick up both changes on create: the dark theme, and brightness
    // progress 30 as window brightness 30/100 = 0.3.
    Hoofdmenu next = Robolectric.buildActivity(Hoofdmenu.class).setup().get();
    assertFalse(isLightTheme(next));
    assertEquals(0.3f, next.getWindow().getAttributes().screenBrightness, 1e-6);
  }

  @Test
  public void j5_sdcardPreferenceMovesTheWrnproFolderToTheChosenFolder() throws Exception {
    // A marker file under wrnpro/log shows where the folder ends up after the move.
    File oldRoot = new File(settings.getSDCard());
    File marker = new File(oldRoot, "wrnpro/log/dag.txt");
    marker.getParentFile().mkdirs();
    assertTrue(marker.createNewFile());
    // kaartje sits next to the old root, so the chooser reaches it by going up with ".." first.
    File newRoot = new File(oldRoot.getParentFile(), "kaartje");
    newRoot.mkdirs();

    Instellingenscherm usage = page("nl.selriro.wrnpro.GEBRUIK").get();
    tap(usage, R.string.SDCARD);
    // The chooser's title shows the folder it opened in, which must be the current root.
    assertEquals(oldRoot.getAbsolutePath(), shadowOf(dialog()).getTitle().toString());
    openFolder("..");
    openFolder("kaartje");
    ok();

    File moved = new File(newRoot, "wrnpro/log/dag.txt");
    // The move runs in the background. Both conditions are needed, so that a copy that leaves the
    // old file behind does not count as done.
    idleUntil(() -> moved.exists() && !marker.exists());
    // The stored root ends with a slash.
    assertEquals(newRoot.getAbsolutePath() + "/", settings.getSDCard());
  }

  @Test
  public void j5_aMissingStorageFolderFallsBackAndAFailedMoveKeepsTheOldFolder() throws Exception {
    File appRoot = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    // Points the stored root at a folder that does not exist.
    settings.setSDCard(new File(appRoot, "weg").getPath(), false); // a removed card
    Instellingenscherm usage = page("nl.selriro.wrnpro.GEBRUIK").get();
    // For a missing folder the page's summary falls back to the app's external files folder, with
    // a trailing slash.
    assertEquals(appRoot.getPath() + "/", usage.findPreference(usage.getString(R.string.SDCARD)).getSummary().toString());

    File marker = new File(appRoot, "wrnpro/log/dag.txt");
    marker.getParentFile().mkdirs();
    assertTrue(marker.createNewFile());
    // A plain file named wrnpro inside vol occupies the place where the folder has to be created,
    // so the move into vol cannot succeed.
    File blocked = new File(appRoot.getParentFile(), "vol/wrnpro"); // a file where the folder must come
    blocked.getParentFile().mkdirs();
    assertTrue(blocked.createNewFile());
    tap(usage, R.string.SDCARD);
    openFolder("..");
    openFolder("vol");
    ok();
    // The failure is reported by the COPY_FAILED toast; after it the marker must still be in place
    // and the stored root unchanged.
    idleUntil(() -> usage.getString(R.string.COPY_FAILED).equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(marker.exists());
    assertEquals(appRoot.getPath() + "/", settings.getSDCard());
  }

  @Test
  public void j6_mapLocationsSetAndClearAFolderAndClearCacheDeletesTiles() throws Exception {
    Instellingenscherm location = page("nl.selriro.wrnpro.LOCATION").get();
    Intent mapsIntent = tap(location, R.string.MAP_LOCATIONS);
    MapLocations maps = Robolectric.buildActivity(MapLocations.class, mapsIntent).setup().get();
    // The subfolder has to exist before the chooser lists its folder, because openFolder fails on
    // a name that is missing from the list.
    File sub = new File(F.getDir(maps, "maps"), "top25");
    sub.mkdirs();

    // Opens the directory chooser; openFolder enters top25 and ok confirms it as location 0.
    maps.findViewById(R.id.btSelect0).performClick();
    openFolder("top25");
    ok();
    assertEquals(sub.getAbsolutePath(), settings.getMapLocation_0());
    assertEquals(sub.getAbsolutePath(), ((TextView) maps.findViewById(R.id.tvSelect0)).getText().toString());

    // The delete button asks for confirmation; after ok both the stored location and the row's
    // label are cleared, the label to NOT_USED.
    maps.findViewById(R.id.ibDelete0).performClick();
    ok();
    assertEquals("", settings.getMapLocation_0());
    assertEquals(maps.getString(R.string.NOT_USED), ((TextView) maps.findViewById(R.id.tvSelect0)).getText().toString());

    // Only the folders on a tile's path are created, without a tile file; clearing is then checked
    // on the OSM folder as a whole.
    File tile = new File(F.getDir(maps, ".tilecache") + "OSM/12/2100/1350.png");
    tile.getParentFile().mkdirs();
    Instellingenscherm usage = page("nl.selriro.wrnpro.GEBRUIK").get();
    tap(usage, R.string.CLEAR_CACHE_OSM);
    // The cache is cleared in the background, which reports completion with the DELETED toast.
    idleUntil(() -> usage.getString(R.string.DELETED).equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(new File(F.getDir(maps, ".tilecache") + "OSM").exists());
  }

  @Test
  public void j7_fixedLocationIsStoredWhenValidAndShownInTheSummary() {
    // The controller is kept so the page can be paused and resumed later, which refreshes its
    // summaries.
    ActivityController<Instellingenscherm> page = page("nl.selriro.wrnpro.LOCATION");
    Intent fixedIntent = tap(page.get(), R.string.vaste_lat_key);
    VasteLocatie fixed = Robolectric.buildActivity(VasteLocatie.class, fixedIntent).setup().get();
    EditText lat = fixed.findViewById(R.id.etLat);
    EditText lon = fixed.findViewById(R.id.etLon);

    // 95 is outside the latitude range of -90 to 90, so saving shows INVALID_COORD and the screen
    // stays open.
    lat.setText("95");
    fixed.findViewById(R.id.btSave).performClick();
    assertEquals(fixed.getString(R.string.INVALID_COORD), ShadowToast.getTextOfLatestToast());
    assertFalse(fixed.isFinishing());

    // A comma as decimal separator is accepted too: "51,5" is stored as 51.5, and together with a
    // valid longitude the screen finishes.
    lat.setText("51,5");
    lon.setText("4.25");
    fixed.findViewById(R.id.btSave).performClick();
    assertTrue(fixed.isFinishing());
    assertEquals(51.5, settings.getVasteLocatie().getLatitude(), 0);
    assertEquals(4.25, settings.getVasteLocatie().getLongitude(), 0);

    // Resuming rebuilds the summary, which shows each coordinate with six decimals after its
    // letter.
    page.pause().resume();
    assertEquals("N 51.500000 O 4.250000",
        page.get().findPreference(page.get().getString(R.string.vaste_lat_key)).getSummary().toString());
  }

  @Test
  public void j23_mapTypeSettingStoresTheChosenBaseMap() {
    MapTypeSetting types = Robolectric.buildActivity(MapTypeSetting.class).setup().get();
    // btKaart starts SelectOptionActivity; the recorded intent is used to build that screen here.
    types.findViewById(R.id.btKaart).performClick();
    Intent optionsIntent = shadowOf(types).getNextStartedActivity();
    SelectOptionActivity options = Robolectric.buildActivity(SelectOptionActivity.class, optionsIntent).setup().get();
    // The radio group is the second child of llMain, and the option is found by its label rather
    // than by its position.
    RadioGroup group = (RadioGroup) ((android.view.ViewGroup) options.findViewById(R.id.llMain)).getChildAt(1);
    for (int i = 0; i < group.getChildCount(); i++) {
      RadioButton option = (RadioButton) group.getChildAt(i);
      if (option.getText().toString().equals(options.getString(R.string.BING_ROAD_MAPS))) {
        option.performClick();
      }
    }
    // The two activities are built separately, so the result code and data the option screen set
    // are handed to MapTypeSetting by hand through receiveResult.
    shadowOf(types).receiveResult(optionsIntent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
    assertEquals(types.getString(R.string.BING_ROAD_MAPS), settings.getKaartnaam());
  }

  @Test
  public void j13_gpsPortalTakesTheCurrentFixToTheProjectsThere() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // The extras say which action and modus the portal passes on; the test checks only the
    // coordinates it forwards.
    Intent portalIntent = new Intent(RuntimeEnvironment.getApplication(), GpsPortal.class)
        .putExtra("action", "nl.selriro.wrnpro.ACTUEEL").putExtra("modus", 3);
    GpsPortal portal = Robolectric.buildActivity(GpsPortal.class, portalIntent).setup().get();
    Robolectric.buildService(MyLocationService.class).create();
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(51.9);
    fix.setLongitude(4.5);
    fix.setAccuracy(5);
    fix.setTime(System.currentTimeMillis());
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    LocationManager lm = (LocationManager) portal.getSystemService(android.content.Context.LOCATION_SERVICE);
    shadowOf(lm).simulateLocation(fix);
    // 1.5 s of looper time lets the simulated fix reach the portal and the portal start the next
    // screen.
    idle(1500);

    Intent next = shadowOf(portal).getNextStartedActivity();
    assertEquals(ProjectOverviewActivity.class.getName(), target(next));
    // The forwarded coordinates may differ from the fix by at most 1e-5 degrees.
    assertEquals(51.9, next.getDoubleExtra("lat", 0), 1e-5);
    assertEquals(4.5, next.getDoubleExtra("lon", 0), 1e-5);
    assertTrue(portal.isFinishing());
  }
}
