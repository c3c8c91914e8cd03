/*
 * Robolectric tests that open the Map activity from project, visit, sample and observation
 * screens, from location pickers and from the visit tree, after a login and a download of all
 * projects before each test. Helpers build and set up activities from intents, click buttons, and
 * tap geographic points by projecting them to screen pixels. Drawn polylines and draggable markers
 * are then read back by reflection on private GoogleMap fields and compared with the geometries
 * stored in LocationDB. The shared fields controller and act always hold the map opened most
 * recently, so every map helper must run after an open.
 */
package nl.selriro.wrnpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import nl.selriro.wrnpro.activities.DownloadActivity;
import nl.selriro.wrnpro.activities.ObservationInfoActivity;
import nl.selriro.wrnpro.activities.ObservationInsertUpdateActivity;
import nl.selriro.wrnpro.activities.ProjectInfoActivity;
import nl.selriro.wrnpro.activities.ProjectInsertUpdateActivity;
import nl.selriro.wrnpro.activities.SampleInfoActivity;
import nl.selriro.wrnpro.activities.SelectOptionActivity;
import nl.selriro.wrnpro.activities.VisitInfoActivity;
import nl.selriro.wrnpro.activities.VisitsSamplesObservationsActivity;
import nl.selriro.wrnpro.data.BoundingBoxObservations;
import nl.selriro.wrnpro.data.JSONutils;
import nl.selriro.wrnpro.database.LocationDB;
import nl.selriro.wrnpro.database.TrackDB;
import nl.selriro.wrnpro.domein.Coordinate;
import nl.selriro.wrnpro.instellingen.Settings;
import nl.selriro.wrnpro.locatie.GpsPortal;
import nl.selriro.wrnpro.locatie.Map;
import nl.selriro.wrnpro.locatie.MapTypeSetting;
import nl.selriro.wrnpro.locatie.MostRecentSpecies;
import nl.selriro.wrnpro.locatie.TileProviderBing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J23-J25 on projects downloaded from the stand-in server, on the maps stand-in. */
public class MapTest extends ServerTest {
  /**
   * Replaced by each open; layers, recreate and the lifecycle steps in the tests all act on this
   * controller.
   */
  private ActivityController<Map> controller;
  /**
   * The Map activity behind controller; lineDrawnForASampleComesBackThroughGpsPortal reassigns it
   * after recreate, because recreate builds a new instance.
   */
  private Map act;

  /**
   * Runs before every test, so each test starts logged in with all projects downloaded; login and
   * downloadAll come from ServerTest.
   */
  @Before
  public void projects() {
    login();
    downloadAll();
  }

  /**
   * Extras are read as key/value pairs: ("project_id", "101") gives one extra project_id=101. An
   * odd count reads past the array end and throws ArrayIndexOutOfBoundsException.
   */
  private Intent intent(Class<?> screen, String... extras) {
    Intent i = new Intent(ctx, screen);
    for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
    return i;
  }

  /**
   * setup drives the activity through create, start and resume, so the returned screen has its
   * views and menu in place before a test clicks anything.
   */
  private <T extends Activity> T screen(Class<T> screen, String... extras) {
    return Robolectric.buildActivity(screen, intent(screen, extras)).setup().get();
  }

  /**
   * Every way of reaching a map ends here, so controller and act always point at the newest map;
   * the idle step lets work posted during startup run before assertions.
   */
  private void open(Intent mapIntent) {
    controller = Robolectric.buildActivity(Map.class, mapIntent).setup();
    act = controller.get();
    idle(100);
  }

  /** The map a screen opens from its menu item `map`. */
  private void mapOf(Activity screen) {
    // getNextStartedActivity removes the intent it returns, so each mapOf needs its own menu click
    // on the screen.
    shadowOf(screen).clickMenuItem(R.id.map);
    open(shadowOf(screen).getNextStartedActivity());
  }

  /**
   * The reference is filled only if getMapAsync calls back before it returns; otherwise this
   * returns null and the next use of the map throws.
   */
  private GoogleMap map() {
    AtomicReference<GoogleMap> m = new AtomicReference<>();
    ((MapFragment) act.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m::set);
    return m.get();
  }

  private void click(int button) {
    act.findViewById(button).performClick();
    idle(100);
  }

  /**
   * The point is projected with the camera as it is at this moment, so after a zoom the same
   * coordinates land on other pixels and still hit the same spot.
   */
  private void tap(double lat, double lon) {
    Point p = map().getProjection().toScreenLocation(new LatLng(lat, lon));
    View v = act.findViewById(R.id.map);
    long t = SystemClock.uptimeMillis();
    // Down and up at the same pixel 50 ms apart form a short click, not a drag.
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    idle(100);
  }

  /** ivLayers opens MapTypeSetting; its button (map or grid) opens the options; one is chosen; back on the map. */
  private void layers(int button, String option) {
    // The map is paused as it would be under another screen, and the results are handed back in
    // stack order: options to MapTypeSetting, then MapTypeSetting to the map, and only then is the
    // map resumed.
    click(R.id.ivLayers);
    controller.pause();
    Intent typesIntent = shadowOf(act).getNextStartedActivity();
    MapTypeSetting types = Robolectric.buildActivity(MapTypeSetting.class, typesIntent).setup().get();
    types.findViewById(button).performClick();
    Intent optionsIntent = shadowOf(types).getNextStartedActivity();
    SelectOptionActivity options = Robolectric.buildActivity(SelectOptionActivity.class, optionsIntent).setup().get();
    // The radio group is the second child of llMain; the option is matched on its exact text, and
    // a text that matches nothing clicks no button.
    RadioGroup group = (RadioGroup) ((ViewGroup) options.findViewById(R.id.llMain)).getChildAt(1);
    for (int i = 0; i < group.getChildCount(); i++) {
      if (((RadioButton) group.getChildAt(i)).getText().toString().equals(option)) group.getChildAt(i).performClick();
    }
    // The option screen's own result code and intent are passed on unchanged, so whatever it set
    // on the click reaches MapTypeSetting.
    shadowOf(types).receiveResult(optionsIntent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
    shadowOf(act).receiveResult(typesIntent, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
    controller.resume();
    idle(100);
  }

  /** The lines of one colour on the map; the real API has no list of them, the stand-in keeps one. */
  @SuppressWarnings("unchecked")
  private List<List<LatLng>> lines(int colour) throws ReflectiveOperationException {
    // Reads GoogleMap's private field polylines; a missing field throws NoSuchFieldException and
    // fails the test.
    Field f = GoogleMap.class.getDeclaredField("polylines");
    f.setAccessible(true);
    List<List<LatLng>> found = new ArrayList<>();
    for (Polyline l : (List<Polyline>) f.get(map())) {
      // Colours are compared as whole ARGB ints, so a line drawn with another alpha does not
      // count.
      if (l.getColor() == colour) found.add(l.getPoints());
    }
    return found;
  }

  /** The markers that can be dragged: the points being drawn. */
  @SuppressWarnings("unchecked")
  private long dragPoints() throws ReflectiveOperationException {
    // Reads the private markers field the same way as lines; only markers with isDraggable true
    // are counted.
    Field f = GoogleMap.class.getDeclaredField("markers");
    f.setAccessible(true);
    return ((List<Marker>) f.get(map())).stream().filter(Marker::isDraggable).count();
  }

  /** The points of a location (the outer ring of a polygon), as stored. */
  private List<LatLng> points(String locationId) throws JSONException {
    // The database is opened and closed around a single read; the geometry is taken as GeoJSON.
    LocationDB db = new LocationDB(ctx).open();
    JSONObject geom = db.getGeom(locationId);
    db.close();
    JSONArray c = geom.getJSONArray("coordinates");
    // A Polygon's coordinates nest rings, and ring 0 is kept; any other type is read as a flat
    // list of positions, as a LineString is.
    if (geom.getString("type").equals("Polygon")) c = c.getJSONArray(0);
    List<LatLng> found = new ArrayList<>();
    // GeoJSON positions are [longitude, latitude], so index 1 becomes the LatLng latitude and
    // index 0 its longitude.
    for (int i = 0; i < c.length(); i++) found.add(new LatLng(c.getJSONArray(i).getDouble(1), c.getJSONArray(i).getDouble(0)));
    return found;
  }

  /**
   * The 1e-4 degree tolerance is about 11 m in latitude.
   */
  private void assertCentre(double lat, double lon) {
    LatLng target = map().getCameraPosition().target;
    assertEquals(lat, target.latitude, 1e-4);
    assertEquals(lon, target.longitude, 1e-4);
  }

  /** The middle pixel of the tile the map view shows (0 while none). */
  private int tileColour() {
    // In these tests the view with id map is an ImageView whose drawable is the tile shown.
    Drawable d = ((ImageView) act.findViewById(R.id.map)).getDrawable();
    // Pixel (128, 128) is the centre of a 256 by 256 tile; a tile whose centre is fully
    // transparent also reads 0.
    return d == null ? 0 : ((BitmapDrawable) d).getBitmap().getPixel(128, 128);
  }

  /** A map file fetched as DownloadActivity's row does, into the map folders SplashScreen sets. */
  private void downloadMap(int row) {
    // The map folders must be set before DownloadActivity starts.
    F.trySetMapLocations(ctx);
    DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
    // Toasts are cleared so that waitFor matches only the DOWNLOAD_READY toast of this download,
    // not one left over from earlier; it gives up after 60000 ms.
    ShadowToast.reset();
    downloads.onClick(downloads.findViewById(row));
    waitFor(() -> ctx.getString(R.string.DOWNLOAD_READY).equals(ShadowToast.getTextOfLatestToast()), 60000);
  }

  private void nameDialog(String name) {
    // Takes the most recent dialog, whose custom view is the name field; the positive button
    // stores the name.
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(dialog).getView()).setText(name);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(100);
  }

  /** Visit 1001 of the tester, moved to today: a visit in progress. */
  private void visitToday() throws JSONException {
    // Both dates become today's date formatted by Constants.df, the start and end times are
    // emptied, and saveVisit writes the changed visit back into project 101.
    JSONObject project = JSONutils.getProjectJSON(ctx, "101");
    String today = Constants.df.format(F.today());
    JSONutils.saveVisit(ctx, project, JSONutils.getVisit(ctx, project, "1001")
        .put(Constants.JSON_VISIT_STARTDATE, today).put(Constants.JSON_VISIT_ENDDATE, today)
        .put(Constants.JSON_VISIT_STARTTIME, "").put(Constants.JSON_VISIT_ENDTIME, ""));
  }

  /** The map icon (instippen) of the visit or sample row with this tag in a visit tree. */
  private static View mapIcon(Activity tree, String tag) {
    // Only touchable views are searched. A view must carry the tag and have been created from the
    // instippen drawable, so other images on the same row are skipped; when none matches, an
    // AssertionError names the tag.
    for (View v : tree.findViewById(R.id.llMain).getTouchables()) {
      if (v instanceof ImageView && tag.equals(v.getTag())
          && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.instippen) return v;
    }
    throw new AssertionError("no map icon for " + tag);
  }

  /**
   * Each lines check needs a line of that colour whose points equal area 201's stored ring
   * exactly, in the same order.
   */
  @Test
  public void j23_projectMapShowsBoundariesAndObservations() throws Exception {
    mapOf(screen(ProjectInfoActivity.class, "project_id", "101"));
    assertTrue(lines(Color.BLUE).contains(points("201")));
    assertTrue(lines(Color.GREEN).contains(points("201")));
    assertTrue(lines(Color.YELLOW).contains(points("201")));
    tap(51.985, 5.61); // the observations with area 201 stand at its centroid
    // The toast text has three parts joined by newlines, for the observations at the tapped point.
    assertEquals("2 Merel\n06:15:00\nzingend", ShadowToast.getTextOfLatestToast());
  }

  /**
   * Clearing visit 1011's location id and turning on showGeoms set up the case; 204 must then be
   * drawn in yellow but in neither of the two location blues.
   */
  @Test
  public void projectMapDrawsASamplesOwnLineAsItsBoundaryOnly() throws Exception {
    JSONObject project = JSONutils.getProjectJSON(ctx, "102");
    JSONutils.saveVisit(ctx, project, JSONutils.getVisit(ctx, project, "1011").put(Constants.JSON_VISIT_LOCATION_ID, ""));
    new Settings(ctx).setShowGeoms(true);
    mapOf(screen(ProjectInfoActivity.class, "project_id", "102"));
    assertTrue(lines(Color.YELLOW).contains(points("204")));
    assertFalse(lines(act.getColor(R.color.location_blue_1)).contains(points("204"))); // not again as another location
    assertFalse(lines(act.getColor(R.color.location_blue_2)).contains(points("204")));
  }

  /**
   * Level -1 and modus 3 open the map in a mode where ivSelect finishes it.
   */
  @Test
  public void leavingTheMapStopsItsLocationTimer() {
    open(intent(Map.class, "project_id", "101").putExtra("level", -1).putExtra("modus", 3));
    click(R.id.ivSelect);
    assertTrue(act.isFinishing());
    // The full lifecycle is run down and 3000 ms are idled; a repeating timer left running would
    // keep a future task on the main looper, so the next scheduled time would not be zero.
    controller.pause().stop().destroy();
    idle(3000);
    assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
  }

  /**
   * track_save_key is switched on before the two track points are stored; the red line must equal
   * exactly those two points, in insert order.
   */
  @Test
  public void j23_visitMapShowsItsAreaAndTodaysTrack() throws Exception {
    visitToday();
    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(ctx.getString(R.string.track_save_key), true).commit();
    TrackDB tracks = new TrackDB(ctx).open();
    tracks.insert(new Coordinate(51.9851, 5.6101));
    tracks.insert(new Coordinate(51.9853, 5.6104));
    tracks.close();
    mapOf(screen(VisitInfoActivity.class, "project_id", "101", "visit_id", "1001"));
    assertTrue(lines(Color.GREEN).contains(points("201")));
    assertTrue(lines(Color.RED).contains(List.of(new LatLng(51.9851, 5.6101), new LatLng(51.9853, 5.6104))));
  }

  /**
   * Sample 2012 of visit 1011 in project 102 opens the map.
   */
  @Test
  public void j23_sampleMapCentresOnVisitProjectAndGps() throws Exception {
    mapOf(screen(SampleInfoActivity.class, "project_id", "102", "visit_id", "1011", "sample_id", "2012"));
    assertTrue(lines(Color.YELLOW).contains(points("202")));
    // The menu is built and prepared by hand on a RoboMenu so that the visibility set in
    // onPrepareOptionsMenu can be read.
    Menu menu = new RoboMenu(act);
    act.onCreateOptionsMenu(menu);
    act.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.bezoekpositie).isVisible());
    assertTrue(menu.findItem(R.id.monsterpositie).isVisible()); // protocol 2 uses samples
    shadowOf(act).clickMenuItem(R.id.bezoekpositie);
    assertCentre(51.98, 5.6145); // the middle of line 204
    shadowOf(act).clickMenuItem(R.id.projectpositie);
    assertCentre(51.98, 5.615); // the middle of area 202
    // With no GPS location stored, the gpspositie item gives only the NO_LOCATION toast.
    shadowOf(act).clickMenuItem(R.id.gpspositie);
    assertEquals(ctx.getString(R.string.NO_LOCATION), ShadowToast.getTextOfLatestToast());
    new Settings(ctx).setGpsLocation(new Coordinate(51.99, 5.62));
    // 1500 ms pass between storing the location and the second click, so the map has time to pick
    // up the new position.
    idle(1500);
    shadowOf(act).clickMenuItem(R.id.gpspositie);
    assertCentre(51.99, 5.62);
  }

  /**
   * The equality check asks for exactly one red line, and that line must be area 201's ring.
   */
  @Test
  public void j23_observationMapDrawsTheObservationsOwnAreaInRed() throws Exception {
    mapOf(screen(ObservationInfoActivity.class, "project_id", "101", "visit_id", "1001", "sample_id", "2001",
        "observation_id", "3001"));
    assertEquals(List.of(points("201")), lines(Color.RED));
  }

  @Test
  public void j23_layersSwitchBetweenGoogleAndBingMaps() throws Exception {
    mapOf(screen(ProjectInfoActivity.class, "project_id", "101"));
    TextView copyright = act.findViewById(R.id.tvCopyright);
    layers(R.id.btKaart, ctx.getString(R.string.BING_ROAD_MAPS));
    assertEquals(" " + ctx.getString(R.string.COPYRIGHT_BING) + " ", copyright.getText().toString());
    // The logo must be visible with Bing. In the URL check that follows, x=3 is 011 and y=5 is 101
    // in binary; taking bits from the high end, each digit is xbit + 2*ybit, giving (0,1)→2,
    // (1,0)→1, (1,1)→3 and so quadkey 213; t[0-3] allows any of four servers.
    assertEquals(View.VISIBLE, act.findViewById(R.id.ivLogo).getVisibility());
    // Bing's own example: tile 3,5 at level 3 has quadkey 213
    assertTrue(new TileProviderBing(5).getTileUrl(3, 5, 3).toString()
        .matches("https://t[0-3]\\.ssl\\.ak\\.dynamic\\.tiles\\.virtualearth\\.net/comp/ch/213\\?mkt=nl-NL&it=G,OBX,RL&.*"));
    layers(R.id.btKaart, ctx.getString(R.string.GOOGLE_ROAD_MAPS));
    assertEquals(View.GONE, copyright.getVisibility());
  }

  /**
   * NATIVE graphics mode is needed so bitmaps are really decoded and their pixels can be compared.
   */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void j23_osmMapIsRenderedCachedAndInvertedForTheDarkTheme() throws Exception {
    downloadMap(R.id.llOSM);
    mapOf(screen(ProjectInfoActivity.class, "project_id", "101"));
    // The option text must match the radio button exactly.
    layers(R.id.btKaart, "osm (OSM)");
    waitFor(() -> tileColour() != 0, 60000);
    Bitmap shown = ((BitmapDrawable) ((ImageView) act.findViewById(R.id.map)).getDrawable()).getBitmap();
    LatLng target = map().getCameraPosition().target;
    int zoom = (int) map().getCameraPosition().zoom;
    // Tile indices follow Web Mercator: x = (lon+180)/360·2^z and y = (0.5 − ln((1+sin φ)/(1−sin
    // φ))/4π)·2^z, both cut to int. At zoom 14 with 51.985, 5.61 this gives x = 8447.3 → 8447 and
    // y = 5412.9 → 5412, so the tile is 14/8447/5412.png.
    int n = 1 << zoom;
    double sin = Math.sin(Math.toRadians(target.latitude));
    String tile = zoom + "/" + (int) ((target.longitude + 180) / 360 * n) + "/"
        + (int) ((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * n) + ".png";
    Bitmap light = BitmapFactory.decodeFile(F.getDir(ctx, ".tilecache") + "OSM/" + tile);
    // sameAs needs the shown bitmap to match the cached file pixel for pixel, so the map shows the
    // tile from the cache.
    assertTrue(shown.sameAs(light));
    int wood = light.getPixel(10, 50); // the wood Dijkbos reaches into the tile's west edge
    // The green channel must exceed the red one by more than 40.
    assertTrue(Color.green(wood) > Color.red(wood) + 40);

    // With theme preference "2" the reopened map is expected to write and show its tiles under
    // OSMinverted, beside the OSM folder.
    prefs(R.string.theme_key, "2");
    mapOf(screen(ProjectInfoActivity.class, "project_id", "101"));
    File inverted = new File(F.getDir(ctx, ".tilecache") + "OSMinverted/" + tile);
    waitFor(() -> tileColour() != 0, 60000);
    Bitmap dark = BitmapFactory.decodeFile(inverted.getPath());
    // Every fifth pixel in both directions is checked, 52 by 52 = 2704 samples.
    for (int x = 0; x < 256; x += 5) {
      for (int y = 0; y < 256; y += 5) {
        int p = light.getPixel(x, y);
        // The weights 0.213, 0.715 and 0.072 are the Rec. 709 luminance weights, and grey is 255
        // minus that luminance: white (255,255,255) gives luminance 255 and grey 0, while black
        // gives grey 255.
        int grey = 255 - (int) (0.213f * Color.red(p) + 0.715f * Color.green(p) + 0.072f * Color.blue(p));
        assertEquals(Color.rgb(grey, grey, grey), dark.getPixel(x, y));
      }
    }
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void j23_top25MapShowsItsTilesWithinItsZoomLevels() {
    // The waits match each zoom level by the centre colour of its tile. Zoom-in is disabled at 15
    // and zoom-out at 13, so the map offers only zooms 13 to 15.
    downloadMap(R.id.llTop25);
    mapOf(screen(ProjectInfoActivity.class, "project_id", "101"));
    layers(R.id.btKaart, "top25 (Locus)");
    waitFor(() -> tileColour() == Color.rgb(230, 230, 200), 30000); // the project's area fits at zoom 14
    click(R.id.ibZoomIn);
    waitFor(() -> tileColour() == Color.rgb(200, 220, 240), 30000);
    // A delta of 0 demands the exact zoom, not just a nearby one.
    assertEquals(15, map().getCameraPosition().zoom, 0);
    assertFalse(act.findViewById(R.id.ibZoomIn).isEnabled());
    click(R.id.ibZoomOut);
    click(R.id.ibZoomOut);
    waitFor(() -> tileColour() == Color.rgb(200, 230, 200), 30000);
    assertEquals(13, map().getCameraPosition().zoom, 0);
    assertFalse(act.findViewById(R.id.ibZoomOut).isEnabled());

    // Project 103 lies outside the file, so the map must show the centre pixel of the no_tile
    // drawable.
    mapOf(screen(ProjectInfoActivity.class, "project_id", "103")); // outside the map
    Bitmap noTile = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.no_tile);
    waitFor(() -> tileColour() == noTile.getPixel(128, 128), 30000);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void locusTileAboveItsNativeZoomIsCutFromItsParent() {
    downloadMap(R.id.llTop25);
    // The extra zoom preference is "2"; the map file is chosen directly through setKaartnaam
    // instead of through layers.
    prefs(R.string.locus_extra_zoom_key, "2");
    new Settings(ctx).setKaartnaam(F.getDir(ctx, "maps") + "top25.sqlitedb");
    mapOf(screen(ProjectInfoActivity.class, "project_id", "101"));
    click(R.id.ibZoomIn);
    click(R.id.ibZoomIn);
    // Two zoom-ins from the starting view must reach at least zoom 16, which is beyond the 15
    // where the file stops.
    assertTrue(map().getCameraPosition().zoom >= 16);
    waitFor(() -> tileColour() == Color.rgb(200, 220, 240), 30000); // zoom 15's colour, not no_tile
  }

  @Test
  public void rdGridLinesLieOnTheChosenGridAndCoverTheView() throws Exception {
    mapOf(screen(ProjectInfoActivity.class, "project_id", "101"));
    // The 1 km grid is chosen through the grid button.
    layers(R.id.btGrid, "1 km");
    List<List<LatLng>> grid = lines(Color.BLACK);
    assertFalse(grid.isEmpty());
    int west = Integer.MAX_VALUE, east = Integer.MIN_VALUE;
    for (List<LatLng> line : grid) {
      for (LatLng p : line) {
        Coordinate.RD rd = new Coordinate(p.latitude, p.longitude).toRD();
        // floorMod(v + 2, 1000) <= 4 holds only within 2 m of a multiple of 1000. For x = 171998,
        // 172000 mod 1000 is 0 and passes; for x = 172003, 172005 mod 1000 is 5 and fails.
        // floorMod keeps negative values in range too.
        assertTrue(rd.x + "," + rd.y, Math.floorMod(rd.x + 2, 1000) <= 4 && Math.floorMod(rd.y + 2, 1000) <= 4);
        west = Math.min(west, rd.x);
        east = Math.max(east, rd.x);
      }
    }
    LatLngBounds view = map().getProjection().getVisibleRegion().latLngBounds;
    // The westmost grid point must lie west of the view's south-west corner and the eastmost east
    // of its north-east corner, so the lines overrun the view on both sides.
    assertTrue(west < new Coordinate(view.southwest.latitude, view.southwest.longitude).toRD().x);
    assertTrue(east > new Coordinate(view.northeast.latitude, view.northeast.longitude).toRD().x);
  }

  @Test
  public void scaleBarShowsTheLongestRoundLengthInHalfTheScreen() {
    mapOf(screen(ProjectInfoActivity.class, "project_id", "101"));
    Bitmap bar = ((BitmapDrawable) ((ImageView) act.findViewById(R.id.ivScaleBar)).getDrawable()).getBitmap();
    // Metres per pixel are measured over 100 pixels of the top row.
    LatLng left = map().getProjection().fromScreenLocation(new Point(0, 0));
    LatLng right = map().getProjection().fromScreenLocation(new Point(100, 0));
    double metresPerPixel = F.distanceInMeters(new Coordinate(left.latitude, left.longitude),
        new Coordinate(right.latitude, right.longitude)) / 100;
    double half = F.screenWidth(act) / 2.0 * metresPerPixel;
    double round = 0;
    // Picks the largest 1, 2 or 5 times a power of ten not above half the screen. For half = 730 m
    // the candidates run 1, 2, 5, …, 200, 500; power 1000 ends the loop, so round is 500. Below 1
    // m, round stays 0.
    for (double power = 1; power <= half; power *= 10) {
      for (int f : new int[] {1, 2, 5}) if (f * power <= half) round = f * power;
    }
    // A tolerance of round/50 allows 2%; for round = 500 the bar may be off by 10 m.
    assertEquals(round, (bar.getWidth() - 8) * metresPerPixel, round / 50); // bar less its 5 + 3 px margins
  }

  @Test
  public void j24_observationFormGetsADrawnAreaByIdThenAPickedPointWithoutIt() throws Exception {
    // The GPS location is stored before the form opens; the taps below lie close to it.
    new Settings(ctx).setGpsLocation(new Coordinate(51.982, 5.602));
    ObservationInsertUpdateActivity form = Robolectric.buildActivity(ObservationInsertUpdateActivity.class,
        intent(ObservationInsertUpdateActivity.class, "project_id", "101", "visit_id", "1001").putExtra("modus", 1))
        .setup().get();
    form.findViewById(R.id.ibLocation).performClick();
    Intent mapIntent = shadowOf(form).getNextStartedActivity();
    open(mapIntent);
    // Three taps in polygon mode.
    click(R.id.ivPolygon);
    tap(51.981, 5.601);
    tap(51.981, 5.603);
    tap(51.983, 5.602);
    click(R.id.ivSelect);
    nameDialog("Akker");
    Intent result = shadowOf(act).getResultIntent();
    String id = result.getStringExtra("location_id");
    LocationDB db = new LocationDB(ctx).open();
    JSONObject row = db.getLocationAsJSON(id);
    db.close();
    assertEquals("Akker", row.getString("Name"));
    // The stored WKT lists longitude before latitude and holds four pairs: three with a trailing
    // comma, then a last one.
    assertTrue(row.getString("Geom"), row.getString("Geom").matches("SRID=4326;POLYGON \\(\\((5\\.60[0-9]+ 51\\.98[0-9]+, ){3}5\\.60[0-9]+ 51\\.98[0-9]+\\)\\)"));
    // Three taps are stored as four points, because the ring repeats its first point at the end.
    List<LatLng> ring = points(id); // the polygon closes on its first point
    assertEquals(4, ring.size());
    assertEquals(ring.get(0), ring.get(3));
    assertEquals(51.981, ring.get(0).latitude, 1e-4);
    // Handing the map's result to the form puts the location's name on the form.
    shadowOf(form).receiveResult(mapIntent, Activity.RESULT_OK, result);
    assertEquals("Akker", ((TextView) form.findViewById(R.id.tvLocation)).getText().toString());

    // On the second round the form passes the stored location id back in the map intent.
    form.findViewById(R.id.ibLocation).performClick();
    mapIntent = shadowOf(form).getNextStartedActivity();
    assertEquals(id, mapIntent.getStringExtra("location_id"));
    open(mapIntent);
    // A single tap without polygon mode returns only lat and lon, and no location_id.
    tap(51.982, 5.604);
    click(R.id.ivSelect);
    result = shadowOf(act).getResultIntent();
    assertFalse(result.hasExtra("location_id"));
    assertEquals(51.982, result.getDoubleExtra("lat", 0), 1e-4);
    assertEquals(5.604, result.getDoubleExtra("lon", 0), 1e-4);
    shadowOf(form).receiveResult(mapIntent, Activity.RESULT_OK, result);
    assertTrue(((TextView) form.findViewById(R.id.tvLocation)).getText().toString().contains("51.98"));
  }

  /**
   * Modus 2 edits project 101, and the map is reached through GpsPortal.
   */
  @Test
  public void theProjectAreaBeingEditedKeepsItsPointsWhenTheMapComesBack() throws Exception {
    ProjectInsertUpdateActivity form = Robolectric.buildActivity(ProjectInsertUpdateActivity.class,
        intent(ProjectInsertUpdateActivity.class, "project_id", "101").putExtra("modus", 2)).setup().get();
    form.findViewById(R.id.ibLocation).performClick();
    GpsPortal portal = Robolectric.buildActivity(GpsPortal.class, shadowOf(form).getNextStartedActivity()).setup().get();
    open(shadowOf(portal).getNextStartedActivity());
    // Pausing and resuming must keep the area's points; all four must be draggable markers again.
    controller.pause().resume();
    idle(100);
    assertEquals(4, dragPoints());
    click(R.id.ivSelect);
    nameDialog("Binnenveld");
    // The saved location must hold the same points as area 201, in the same order.
    assertEquals(points("201"), points(shadowOf(act).getResultIntent().getStringExtra("location_id")));
  }

  @Test
  public void lineDrawnForASampleComesBackThroughGpsPortal() throws Exception {
    // The portal gets the PROJ_LOC action, a starting lat/lon, level 1 and modus 5; it starts the
    // map itself.
    Intent portalIntent = intent(GpsPortal.class, "action", "nl.selriro.wrnpro.PROJ_LOC", "project_id", "102",
        "visit_id", "1011", "sample_id", "2011").putExtra("lat", 51.98).putExtra("lon", 5.615)
        .putExtra("level", 1).putExtra("modus", 5);
    GpsPortal portal = Robolectric.buildActivity(GpsPortal.class, portalIntent).setup().get();
    Intent mapIntent = shadowOf(portal).getNextStartedActivity();
    open(mapIntent);
    click(R.id.ivMultiline);
    tap(51.979, 5.612);
    tap(51.980, 5.615);
    tap(51.981, 5.618);
    controller.recreate(); // the points drawn so far survive, as TempMarkers in the instance state
    act = controller.get();
    idle(100);
    // Three points are drawn and the last is erased, so two remain, which the point count below
    // checks.
    click(R.id.ivEraser); // takes the last point away
    click(R.id.ivSelect);
    // An empty name is stored here as the LOCATION string followed by _1.
    nameDialog("");
    Intent result = shadowOf(act).getResultIntent();
    String id = result.getStringExtra("location_id");
    LocationDB db = new LocationDB(ctx).open();
    JSONObject row = db.getLocationAsJSON(id);
    db.close();
    assertEquals(ctx.getString(R.string.LOCATION) + "_1", row.getString("Name"));
    // WKT puts longitude first, so the line's first value starts with 5.61.
    assertTrue(row.getString("Geom"), row.getString("Geom").startsWith("SRID=4326;LINESTRING (5.61"));
    assertEquals(2, points(id).size());
    // GpsPortal passes the location_id it gets from the map on in its own result.
    shadowOf(portal).receiveResult(mapIntent, Activity.RESULT_OK, result);
    assertEquals(id, shadowOf(portal).getResultIntent().getStringExtra("location_id"));
  }

  @Test
  public void j25_visitMapSavesObservationsAtAPointAndListsThoseInView() throws Exception {
    // Visit 1001 is moved to today before its map is opened.
    visitToday();
    JSONObject project101 = JSONutils.getProjectJSON(ctx, "101"); // a second visit, with 3001 copied to a spot of its own
    // Re-parsing the visit's text makes an independent copy, so the edits below leave visit 1001
    // unchanged.
    JSONObject other = new JSONObject(JSONutils.getVisit(ctx, project101, "1001").toString()).put(Constants.JSON_VISIT_ID, "1009");
    JSONObject sample = other.getJSONArray(Constants.JSON_VISIT_SAMPLES).getJSONObject(0).put(Constants.JSON_SAMPLE_ID, "2009");
    // The copy keeps only its first observation, renamed 3009, with no location id and a point of
    // its own.
    sample.put(Constants.JSON_SAMPLE_OBSERVATIONS, new JSONArray().put(sample.getJSONArray(Constants.JSON_SAMPLE_OBSERVATIONS)
        .getJSONObject(0).put(Constants.JSON_OBSERVATION_ID, "3009").put(Constants.JSON_OBSERVATION_LOCATION_ID, "")
        .put(Constants.JSON_OBSERVATION_LATITUDE, 51.9872).put(Constants.JSON_OBSERVATION_LONGITUDE, 5.6085)));
    JSONutils.saveVisit(ctx, project101, other);
    VisitsSamplesObservationsActivity tree = screen(VisitsSamplesObservationsActivity.class, "project_id", "101");
    // The visit's map is opened through its row icon in the visit tree.
    mapIcon(tree, "1001").performClick();
    open(shadowOf(tree).getNextStartedActivity());
    // The species shown before any choice is made; the first save must report it.
    String first = ((TextView) act.findViewById(R.id.tvSpecies)).getText().toString();
    click(R.id.ibZoomIn);
    click(R.id.ibZoomIn); // 3002 (north-east) falls out of view
    tap(51.9865, 5.6085);
    // Saves an observation at the tapped point with the current species; the toast repeats that
    // species.
    click(R.id.ivSavePlus);
    assertEquals(ctx.getString(R.string.OBSERVATION_SAVED) + ": " + first, ShadowToast.getTextOfLatestToast());

    click(R.id.ivSelectSpecies);
    Intent speciesIntent = shadowOf(act).getNextStartedActivity();
    MostRecentSpecies recent = Robolectric.buildActivity(MostRecentSpecies.class, speciesIntent).setup().get();
    RadioGroup pairs = recent.findViewById(R.id.rgMain);
    // The pick list holds three pairs; the third is chosen and handed back to the map, and a
    // second save follows.
    assertEquals(3, pairs.getChildCount()); // the visit's species and activity pairs
    pairs.getChildAt(2).performClick();
    shadowOf(act).receiveResult(speciesIntent, shadowOf(recent).getResultCode(), shadowOf(recent).getResultIntent());
    click(R.id.ivSavePlus);

    JSONArray observations = JSONutils.getObservations(ctx, JSONutils.getProjectJSON(ctx, "101"), "1001", false);
    // Two saves bring visit 1001 to five observations, and the second save is the last one, at
    // index 4.
    assertEquals(5, observations.length());
    JSONObject saved = observations.getJSONObject(4);
    // The species id chosen in the list must be the one stored with the saved observation.
    int species = shadowOf(recent).getResultIntent().getIntExtra("species_id", 0);
    assertEquals(species, saved.getInt(Constants.JSON_OBSERVATION_SPECIES_ID));
    assertEquals(51.9865, saved.getDouble(Constants.JSON_OBSERVATION_LATITUDE), 1e-4);

    click(R.id.ivObs);
    BoundingBoxObservations inView = Robolectric.buildActivity(BoundingBoxObservations.class,
        shadowOf(act).getNextStartedActivity()).setup().get();
    LinearLayout list = inView.findViewById(R.id.llList);
    // Of the visit's five observations, 3002 is outside the view, which leaves four rows.
    assertEquals(4, list.getChildCount()); // 3002 lies outside the view
    list.getChildAt(0).performClick();
    Intent info = shadowOf(inView).getNextStartedActivity();
    assertEquals(ObservationInfoActivity.class.getName(), info.getComponent().getClassName());
    // The first row opens the info screen of observation 3001.
    assertEquals("3001", info.getStringExtra("observation_id"));
    tap(51.9872, 5.6085); // after a save the map shows the project's observations, the other visit's too
    assertEquals("2 Merel\n06:15:00\nzingend", ShadowToast.getTextOfLatestToast());

    // in sample 2011's map (in progress today), the row of 3013 (sample 2012 of the same visit) opens 3013
    JSONObject project = JSONutils.getProjectJSON(ctx, "102");
    // Sample 2011 of visit 1011 is moved to today the same way visitToday moves a visit.
    String today = Constants.df.format(F.today());
    JSONutils.saveSample(ctx, project, "1011", JSONutils.getSample(ctx, project, "1011", "2011")
        .put(Constants.JSON_SAMPLE_STARTDATE, today).put(Constants.JSON_SAMPLE_ENDDATE, today)
        .put(Constants.JSON_SAMPLE_STARTTIME, "").put(Constants.JSON_SAMPLE_ENDTIME, ""));
    tree = screen(VisitsSamplesObservationsActivity.class, "project_id", "102");
    // Clicking the touchable tagged V_1011 expands the visit so its sample rows and icons exist.
    for (View v : tree.findViewById(R.id.llMain).getTouchables()) {
      if ("V_1011".equals(v.getTag())) v.performClick(); // opens the visit's samples
    }
    idle(100);
    // Sample rows are tagged sample id, then #, then visit id.
    mapIcon(tree, "2011#1011").performClick();
    open(shadowOf(tree).getNextStartedActivity());
    click(R.id.ivObs);
    inView = Robolectric.buildActivity(BoundingBoxObservations.class, shadowOf(act).getNextStartedActivity()).setup().get();
    // The list row is found by its observation id tag.
    inView.findViewById(R.id.llList).findViewWithTag("3013").performClick();
    ObservationInfoActivity shown = Robolectric.buildActivity(ObservationInfoActivity.class,
        shadowOf(inView).getNextStartedActivity()).setup().get();
    // The info screen that opens must show the species and time of observation 3013.
    assertEquals("Icarusblauwtje", ((TextView) shown.findViewById(R.id.species)).getText().toString());
    assertEquals("10:41:00", ((TextView) shown.findViewById(R.id.time)).getText().toString());
  }
}
