/*
 * Shows a Google map on which the user picks a location as a single marker, a line or a polygon,
 * and can save observations straight from the map; the choice goes back to the caller through the
 * result intent. onCreate reads the intent extras, resolves the project, visit, sample and
 * observation JSON and a start coordinate, then requests the map. onMapReady sets the tile source,
 * listeners and camera. onResume clears the map and redraws geometries, observations, boundaries,
 * tracks, the user's markers and the grid, then starts a one-second timer that refreshes the GPS
 * text, the buttons and the current-position icon. locationMarkerList holds the user's markers and
 * drawModus decides how they are read; the result is set in onClick, onConfirmDialog or
 * onBackPressed.
 */
package nl.selriro.wrnpro.locatie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import me.drakeet.support.toast.ToastCompat;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.DialogReturner;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.activities.ObservationInsertUpdateActivity;
import nl.selriro.wrnpro.data.BoundingBoxObservations;
import nl.selriro.wrnpro.data.JSONutils;
import nl.selriro.wrnpro.database.ActivityDB;
import nl.selriro.wrnpro.database.LocationDB;
import nl.selriro.wrnpro.database.ProtocolDB;
import nl.selriro.wrnpro.database.SpeciesDB;
import nl.selriro.wrnpro.database.TrackDB;
import nl.selriro.wrnpro.domein.Coordinate;
import nl.selriro.wrnpro.domein.Position;
import nl.selriro.wrnpro.domein.TempMarker;
import nl.selriro.wrnpro.instellingen.Settings;
import nl.selriro.wrnpro.views.GPSActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Map extends GPSActivity implements DialogReturner, OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener {

    /**
     * Request codes for startActivityForResult and the name dialog. onActivityResult and
     * onConfirmDialog switch on these values, so they must stay distinct from each other.
     */
    private static final int DIALOG_TRACE = 99;
    private static final int KAARTTYPE = 98;
    private static final int ADD_OBSERVATION = 95;
    private static final int MOSTRECENTSPECIES = 96;

    /**
     * Overlay for tile sources that are not built-in map types. setMapView removes it before
     * adding a new one, so switching map types never stacks two overlays. It stays null while a
     * built-in type is shown.
     */
    private TileOverlay tileOverlay = null;

    private MapFragment mapFragment;
    private Context ctx;
    private Settings settings;

    // general items
    private float zoomCurrent, zoomMax, zoomMin;
    /**
     * modus comes from the extras (default 3). It decides which buttons show, whether map taps
     * place a marker (4 to 8) and what the select button returns. level (default -1) decides which
     * JSON onCreate loads: 0 loads the visit, 1 also the sample, 2 also the observation.
     */
    private int modus, level;
    /**
     * onResume uses this flag to center the camera and load the location being edited on the first
     * resume only, so returning from another screen keeps the user's view.
     */
    private boolean firstOnResume = true;
    /**
     * Observation attributes passed in through the extras and copied unchanged into every
     * observation that getObservationJSON builds.
     */
    private int subjectId, lifestageId, scaleId, scaleCodeId;
    private String info, sex;
    /**
     * Passed to the observation validation in the save-plus path.
     */
    private boolean isMarker = false;

    // draw items
    private final HashMap<Marker, LatLng> markerMap = new HashMap<>();
    /**
     * Holds only the grid lines that drawLine adds, so drawGrid can remove them before it redraws.
     * Tracks and outlines from putTrack are not kept here.
     */
    private ArrayList<Polyline> polylineList = new ArrayList<>();
    /**
     * Created lazily by placeCurrentPositionIcon and moved on later calls. onResume sets it back
     * to null after map.clear() so that a fresh marker is made.
     */
    private Marker currentPositionMarker = null;
    private Circle currentPositionAccuracyCircle = null;
    /**
     * Preview shapes drawn from the user's markers. drawLocation removes the previous one before
     * it draws again, so at most one of each stays visible.
     */
    private Polygon locationPolygon;
    private Polyline locationPolyline;
    /**
     * Re-entry guard for toonTracks.
     */
    private boolean trackDrawing = false;
    /**
     * Checked by the repeating runnable in setShowLocationTimer. Setting it to true ends the loop
     * after the current tick.
     */
    private boolean stopShowLocationTimer = true;
    /**
     * Set after a save-plus observation is stored. onSelect and onBackPressed return it as the
     * "kaart_wn_opgevoerd" extra, and it lets back close the map without a confirmation.
     */
    private boolean waarnemingIngevoerd = false;
    /**
     * Built with the no-argument constructor while the activity is constructed, so it posts to the
     * main thread's looper and the timer runnable can touch views and the map.
     */
    private final Handler taskHandler = new Handler();

    // database stuff
    private String projectId = "", visitId = "", sampleId = "", observationId = "", kaartBestandsNaam;
    /**
     * Start as empty objects so that JSON lookups on levels that are not loaded find empty objects
     * rather than null.
     */
    private JSONObject projectJSON = new JSONObject(), visitJSON = new JSONObject(), sampleJSON = new JSONObject(),
        observationJSON = new JSONObject();

    // location
    private String editLocationId = "";
    /**
     * Markers the user has placed, in the order that gives the line or polygon vertices. Several
     * methods create it lazily because map callbacks can run before onResume sets it up.
     */
    private ArrayList<Marker> locationMarkerList;
    // gps
    private Coordinate startCoordinate, gpsPosition;

    /**
     * Drawing mode: 1 polygon, 2 multiline, 3 single marker (the default). It decides how
     * placeChosenPositionIcon, drawLocation, locationSelected and the select button treat
     * locationMarkerList.
     */
    private int drawModus = 3;
    /**
     * When this is 2, the geometry of editLocationId is loaded as markers on the first resume.
     */
    private int insertUpdateModus = 1;
    /**
     * The ToSave ids go into saved observations and the species label. The ToReturn ids stay -1
     * until MostRecentSpecies returns a choice, save plus resets them to -1, and they are what the
     * select paths put in the result intent.
     */
    private int speciesToSaveId;
    private int activityToSaveId;
    private int speciesToReturnId = -1;
    private int activityToReturnId = -1;
    /**
     * Passed on to MostRecentSpecies when the user picks a species.
     */
    private int specieslistId;
    /**
     * Base color of the previous placeGeom call, used to alternate two colors across consecutive
     * geometries.
     */
    private int lastUsedColor = -1;

    private TextView tvCopyright;
    private ImageView ivLogo;
    private ImageButton ibZoomIn;

    private ImageButton ibZoomOut;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        F.setScreenColor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        ctx = this;

        settings = new Settings(this);

        F.debugLog(ctx, "Map1", true);

        // get bundle
        F.debugLog(ctx, "Map2");
        // Any exception during setup is caught at the end of this block and finishes the activity
        // instead of showing a half-initialised map.
        try {
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Every value read below has a default, so a caller may leave out any extra.
                // String extras that are missing arrive as null.
                modus = extras.getInt("modus", 3);

                insertUpdateModus = extras.getInt("modus_insert_update", 1);
                level = extras.getInt("level", -1);

                projectId = extras.getString("project_id");
                visitId = extras.getString("visit_id");
                sampleId = extras.getString("sample_id");
                observationId = extras.getString("observation_id");

                // Without lat/lon extras this is (0, 0). Later code relies on Coordinate.isValid
                // to decide whether the value can be used.
                final double lat = extras.getDouble("lat", 0.0);
                final double lon = extras.getDouble("lon", 0.0);
                gpsPosition = new Coordinate(lat, lon);
                editLocationId = extras.getString("location_id");
                // Normalised to "" so that the length checks below and in showLocationToEdit need
                // no null test.
                if (editLocationId == null) {
                    editLocationId = "";
                }
                speciesToSaveId = extras.getInt("species_id", 0);
                specieslistId = extras.getInt("specieslist_id", 0);
                activityToSaveId = extras.getInt("activity_id", -1);
                lifestageId = extras.getInt("lifestage_id", 0);
                scaleId = extras.getInt("scale_id", 0);
                scaleCodeId = extras.getInt("scalecode_id", 0);
                subjectId = extras.getInt("subject", 0);
                info = extras.getString("info");
                sex = extras.getString("sex");
                isMarker = extras.getBoolean("marker");

                try {
                    // A missing extra is turned into an exception so that it falls into the same
                    // fallback as a parse error: the project is then loaded by id through
                    // JSONutils.
                    final String PJSON = extras.getString("project_json");
                    if (PJSON == null) {
                        throw new Exception();
                    } else {
                        projectJSON = new JSONObject(PJSON);
                    }
                } catch (final Exception e) {
                    projectJSON = JSONutils.getProjectJSON(ctx, projectId);
                }

                // In modes 7 and 8 the species and activity to save come from the first
                // "species;activity" entry of the visit's list. For example "12;3" gives
                // speciesToSaveId 12 and activityToSaveId 3, overriding the extras.
                if (modus == 7 || modus == 8) {

                    // take the first species-activity combination of the visit
                    ArrayList<String> specieslistVisitProtocol = JSONutils.getVisitSpeciesActivities(ctx,
                            projectJSON, visitId);
                    if (specieslistVisitProtocol.size() > 0) {
                        String[] sa = specieslistVisitProtocol.get(0).split(";");
                        speciesToSaveId = F.toIntSafe(sa[0]);
                        activityToSaveId = F.toIntSafe(sa[1]);
                    }
                }

                // The cases fall through on purpose. Level 2 loads the observation, sample and
                // visit; level 1 loads the sample and visit; level 0 loads only the visit. Any
                // other level keeps all three as empty objects.
                switch (level) {
                    case 2:
                        try {
                            final String OJSON = extras.getString("observation_json");
                            if (OJSON == null) {
                                throw new Exception();
                            } else {
                                observationJSON = new JSONObject(OJSON);
                            }
                        } catch (final Exception e) {
                            observationJSON = JSONutils.getObservation(ctx, projectJSON, visitId, sampleId,
                                    observationId);
                        }
                        // no break!
                    case 1:
                        try {
                            final String SJSON = extras.getString("sample_json");
                            if (SJSON == null) {
                                throw new Exception();
                            } else {
                                sampleJSON = new JSONObject(SJSON);
                            }
                        } catch (final Exception e) {
                            sampleJSON = JSONutils.getSample(ctx, projectJSON, visitId, sampleId);
                        }
                        // no break!
                    case 0:
                        try {
                            final String VJSON = extras.getString("visit_json");
                            if (VJSON == null) {
                                throw new Exception();
                            } else {
                                visitJSON = new JSONObject(VJSON);
                            }
                        } catch (final Exception e) {
                            visitJSON = JSONutils.getVisit(ctx, projectJSON, visitId);
                        }
                        break;
                    default:
                        break;
                }

                // This is a separate Coordinate from gpsPosition that holds the same lat/lon. The
                // code below may replace it with better candidates, while gpsPosition stays the
                // fallback.
                startCoordinate = new Coordinate(extras.getDouble("lat"), extras.getDouble("lon"));
                zoomCurrent = extras.getFloat("zoom", 17f);

                // When a location is being edited, its centroid becomes the start point. A null
                // result is handled by the validity check that follows.
                if (editLocationId.length() > 0) {
                    LocationDB ldb = new LocationDB(ctx).open();
                    startCoordinate = ldb.centroid(editLocationId);
                    ldb.close();
                }

                // if still invalid, then get default location from database
                if (startCoordinate == null || !startCoordinate.isValid()) {
                    // get the most relevant location from the database, as
                    // start position
                    try {

                        // Asks JSONutils for the most specific stored position for this level. A
                        // location centroid, when valid, wins over the raw coordinate, and
                        // gpsPosition is the last resort.
                        Position position = JSONutils.getPosition(projectJSON,
                                visitJSON,
                                sampleJSON,
                                observationJSON,
                                level);
                        if (position.getCoordinate().isValid()) {
                            startCoordinate = position.getCoordinate();
                        }
                        if (position.getLocationId().length() > 0) {
                            LocationDB ldb = new LocationDB(ctx).open();
                            Coordinate c = ldb.centroid(position.getLocationId());
                            if (c.isValid()) {
                                startCoordinate = c;
                            }
                            ldb.close();
                        }


                        // If startCoordinate is still null here, the call throws and the catch
                        // below falls back to gpsPosition in the same way.
                        if (!startCoordinate.isValid()) {
                            startCoordinate = gpsPosition;
                        }
                    } catch (final Exception e) {
                        startCoordinate = gpsPosition;
                    }
                }

                // hard code netherlands center
                if (!startCoordinate.isValid()) {
                    startCoordinate = Coordinate.fromRD(155000, 463000);
                    // onMapReady clamps zoomCurrent to the tile source's range. With the range
                    // 7..20 that the .map branch sets, 7 is kept; with 3..21 it is kept as well.
                    zoomCurrent = 7f; // NL
                }

                // set buttons
                ibZoomIn = findViewById(R.id.ibZoomIn);
                ibZoomOut = findViewById(R.id.ibZoomOut);

                // controls
                tvCopyright = findViewById(R.id.tvCopyright);
                ivLogo = findViewById(R.id.ivLogo);

                // The stored map name picks the tile source in setMapView, either by file suffix
                // or by matching one of the named map-type strings.
                kaartBestandsNaam = settings.getKaartnaam();

                // Without a map, the activity closes at once instead of showing an empty screen.
                if (!findMapAsync()) {
                    F.debugLog(ctx, "findMapAsync failed", true);
                    finish();
                }
            } else {
                finish();
            }
        } catch (final Exception e) {
            F.debugLog(ctx, "Map OnCreate: " + e.toString(), true);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the one-second refresh while the activity is not visible. onResume starts it again
        // through setShowLocationTimer.
        stopShowLocationTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The whole map is rebuilt on every resume. map.clear() removes all markers, shapes and
        // tile overlays, so every reference kept in fields points at removed objects until it is
        // redrawn below.
        mapFragment.getMapAsync(map -> {
            // The list may still be null on the first resume, before any marker has been placed.
            if (locationMarkerList == null) {
                locationMarkerList = new ArrayList<>();
            }

            F.debugLog(ctx, "clear map");
            map.clear();

            // Keeps the last shown position, then drops the stale marker reference so that
            // placeCurrentPositionIcon creates a new marker there.
            if (currentPositionMarker != null) {
                Coordinate co = F.latLng2Coordinate(currentPositionMarker.getPosition());
                currentPositionMarker = null;
                placeCurrentPositionIcon(map, co);
            }

            // Adds the tile overlay again, because clear() removed it too.
            setMapView(map);

            showGeometries(map);

            // show current status of the map
            showObservations_Boundaries_Tracks(map);

            // The camera is centered only once; later resumes keep whatever the user panned to.
            if (firstOnResume) {
                center(map);
                firstOnResume = false;
            }

            redrawMarkerList(map);

            // Reads the positions of the old markers, removes them and places new markers at the
            // same points, since clear() took the originals off the map. In drawModus 3 each
            // placement replaces the previous one, so only the last coordinate survives.
            ArrayList<Coordinate> cl = new ArrayList<>();
            for (final Marker m : locationMarkerList) {
                cl.add(new Coordinate(m.getPosition().latitude,
                        m.getPosition().longitude));
                m.remove();
            }

            locationMarkerList = new ArrayList<>();
            for (final Coordinate cc : cl) {
                placeChosenPositionIcon(map, cc);
            }

            // grid
            if (settings.getGridType() != 0) {
                // A grid type of 0 means no grid. onCameraIdle redraws it after every camera move.
                drawGrid(map, settings.getGridType());
            }

            // Also cancels any pending runnable before it starts, so repeated resumes never run
            // two loops.
            setShowLocationTimer(map);

        });
    }

    /**
     * Draws the project's stored location geometries other than the ones that belong to the
     * project, visits and samples, since showProjectBoundary draws those in their own colors.
     * Points are skipped, and consecutive shapes alternate between two blues.
     */
    private void showGeometries(GoogleMap map) {

        if (settings.getShowGeoms()) {
            // Collects the location ids owned by the project, each visit and each sample. If a
            // lookup throws, the list stays partly filled and the geometries that were not
            // collected are drawn here as well.
            ArrayList<Integer> projectVisitSampleLocations = new ArrayList<>();
            try {
                projectVisitSampleLocations.add(
                        JSONutils.getJSONInt(projectJSON, Constants.JSON_PROJECT_LOCATION_ID));
                JSONArray visits = JSONutils.getVisits(ctx, projectJSON, false);
                if (visits != null) {
                    for (int i = 0; i < visits.length(); i++) {
                        projectVisitSampleLocations.add(
                                JSONutils.getJSONInt(visits.getJSONObject(i), Constants.JSON_VISIT_LOCATION_ID));
                        JSONArray samples = JSONutils.getSamples(ctx, projectJSON,
                                JSONutils.getJSONString(visits.getJSONObject(i), Constants.JSON_VISIT_ID), false);
                        if (samples != null) {
                            for (int j = 0; j < samples.length(); j++) {
                                projectVisitSampleLocations.add(
                                        JSONutils.getJSONInt(samples.getJSONObject(j), Constants.JSON_SAMPLE_LOCATION_ID));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                F.debugLog(ctx, "showGeometries: " + e.toString(), true);
            }

            int count = 0;
            try {
                F.debugLog(ctx, "locs 1", true);
                final LocationDB locationDB = new LocationDB(ctx)
                        .open();
                Cursor c = locationDB
                        .getLocations(projectId);

                F.debugLog(ctx, "locs 2: " + (c == null ? "null" : "not null"), true);

                while (c != null && c.moveToNext()) {
                    F.debugLog(ctx, "locs 3", true);
                    try {
                        // Rows whose id belongs to the project, a visit or a sample are skipped
                        // and do not count toward the limit.
                        if (projectVisitSampleLocations.contains(c.getInt(
                                c.getColumnIndex("id")))) {
                            // let others handle these geoms
                            continue;
                        }

                        JSONObject jo = new JSONObject(c.getString(c
                            .getColumnIndex("json")));
                        String geomType = jo.getString("type");

                        // Point geometries are never drawn in this pass; only lines and areas are.
                        if (geomType.toLowerCase().equals("point")) {
                            continue;
                        }

                        // Passing two colors makes placeGeom alternate between them, so
                        // neighbouring shapes can be told apart.
                        placeGeom(map,
                            jo,
                            c.getString(c.getColumnIndex("name")),
                            null,
                            ContextCompat.getColor(ctx, R.color.location_blue_1),
                            ContextCompat.getColor(ctx, R.color.location_blue_2));

                        // Post-increment means the check sees the count before this shape. The
                        // loop stops after the 102nd drawn geometry, when count goes from 101 to
                        // 102.
                        if (count++ > 100) {
                            break;
                        }
                    } catch(Exception e){
                        F.debugLog(ctx, "locs 4: " + e.toString(), true);
                    }
                }

                // getCount counts every row, including skipped ids, points and failed rows, so the
                // toast depends on the row total and not on how many shapes were drawn.
                if (c != null && c.getCount() > 100) {
                    ToastCompat.makeText(ctx, R.string.NOT_ALL_GEOMS_SHOWN, Toast.LENGTH_SHORT)
                            .show();
                }


                if (c != null) {
                    c.close();
                }
                locationDB.close();

            } catch (Exception e) {
                F.debugLog(ctx, "showGeometries other locations: " + e.toString(), true);
            }
        }
    }

    /**
     * Returns true once the map fragment has been asked for its map, which later leads to
     * onMapReady. It returns false, after a toast and a log entry, when Play services are missing
     * or the fragment lookup throws.
     */
    public boolean findMapAsync() {
        try {
            if (F.checkPlayServices(this)) {
                mapFragment = (MapFragment) getFragmentManager()
                        .findFragmentById(R.id.map);
                mapFragment.getMapAsync(this);
                return true;
            } else {
                F.debugLog(ctx, getString(R.string.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE), true);
                ToastCompat.makeText(ctx, getString(R.string.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE),
                        Toast.LENGTH_LONG).show();
            }
        } catch (final Exception e) {
            F.debugLog(ctx, getString(R.string.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE) + ": " + e.toString(), true);
            ToastCompat.makeText(ctx, getString(R.string.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE) + ": " + e.toString(),
                    Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Runs once the map is available. It sets the tile source and zoom range first, then the
     * listeners, then the camera at startCoordinate, the current-position icon, the buttons and
     * the refresh timer.
     */
    @Override
    public void onMapReady(final GoogleMap gMap) {
        F.debugLog(ctx, "onMapReady start", false);

        // map stuff
        setMapView(gMap);
        // setMapView has just set zoomMin and zoomMax for the chosen source, so the clamp must
        // come after it. Example: zoom 25 on a 3..21 source becomes 21.
        zoomCurrent = F.boundedFloat(zoomCurrent, zoomMin, zoomMax);
        setZoom(gMap, Math.round(zoomCurrent));
        // This first move to the fixed location from the settings is overridden by the move to
        // startCoordinate further down.
        setPosition(gMap, new Coordinate(settings.getVasteLocatie()));

        // set listeners
        gMap.setOnCameraChangeListener(position -> {
            // Rounds the camera zoom (13.6 becomes 14) for the button state. A zoom outside the
            // source's range is animated back to the nearest limit, then the buttons and scale bar
            // are refreshed.
            zoomCurrent = Math.round(position.zoom);

            // Zoom will give your cameraPosition with new zoom value
            if (position.zoom > zoomMax) {
                // camera to max value
                gMap.animateCamera(CameraUpdateFactory.zoomTo(zoomMax));
            }
            if (position.zoom < zoomMin) {
                // camera to min value
                gMap.animateCamera(CameraUpdateFactory.zoomTo(zoomMin));
            }
            setImages(gMap);
        });
        // Shows the marker's snippet and title as toasts and moves the chosen position to the
        // clicked marker. Returning true consumes the click, so the map neither opens an info
        // window nor moves the camera.
        gMap.setOnMarkerClickListener(marker -> {
            F.debugLog(ctx, "Marker click", marker == null ? "null" : "not null");
            if (marker != null) {
                F.debugLog(ctx, "Marker click", marker.getTitle());
                if (marker.getSnippet() != null && marker.getSnippet().length() > 0) {
                    ToastCompat.makeText(ctx, marker.getSnippet(), Toast.LENGTH_SHORT).show();
                }
                if (marker.getTitle() != null && marker.getTitle().length() > 0) {
                    ToastCompat.makeText(ctx, marker.getTitle(), Toast.LENGTH_SHORT).show();
                }
                // move location marker to the clicked marker
                placeChosenPositionIcon(gMap, latLng2Coordinate(marker.getPosition()));
                return true;
            }
            return false;
        });
        // The idle callback redraws the grid for the new visible area; see onCameraIdle.
        gMap.setOnCameraIdleListener(this);
        // The tag is the name that putTrack sets. Only named lines are made clickable, and an
        // empty tag shows no toast.
        gMap.setOnPolylineClickListener(polyline -> {
            Object o = polyline.getTag();
            if (o != null) {
                String s = o.toString();
                if (!s.isEmpty()) {
                    ToastCompat.makeText(ctx, s, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The layout has its own zoom buttons, which setZoom and setZoomButtons keep inside the
        // source's range.
        gMap.getUiSettings().setZoomControlsEnabled(false);

        // Only modes 4 to 8 let a tap place a marker; in any other mode a tap does nothing.
        gMap.setOnMapClickListener(latLng -> {
            F.debugLog(ctx, "MapApiV2 touch2", latLng.latitude + " - " + latLng.longitude);
            // in these modi, place marker on touched location

            switch (modus) {
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    // move location marker
                    placeChosenPositionIcon(gMap, F.latLng2Coordinate(latLng));
                    break;
                default:
                    break;
            }
        });

        // After a route marker is dragged, the preview shape follows the marker's new position and
        // the location text shows its coordinate in the marker colors (yellow background, black
        // text).
        gMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

            @Override
            public void onMarkerDragStart(final Marker marker) {
            }

            @Override
            public void onMarkerDrag(final Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(final Marker marker) {
                redrawMarkerList(gMap);
                Coordinate c = latLng2Coordinate(marker.getPosition());
                final TextView t = ((Activity) ctx).findViewById(R.id.tvLocation);
                t.setBackgroundColor(Color.YELLOW);
                t.setTextColor(Color.BLACK);
                t.setText(" " + c.toString(ctx, false, false, false) + " ");
            }
        });

        // This is the last camera move in this method, so startCoordinate wins over the fixed
        // location set above.
        setPosition(gMap, startCoordinate);

        // The current-position icon starts at startCoordinate, not at a GPS fix. The timer and
        // handleGpsChanged move it to gpsPosition later.
        placeCurrentPositionIcon(gMap, startCoordinate);
        setImages(gMap);
        setButtons();
        setShowLocationTimer(gMap);

        F.debugLog(ctx, "onMapReady end", false);
    }

    /**
     * Moves the camera center only and keeps the current zoom.
     */
    public void setPosition(GoogleMap gMap, final Coordinate position) {
        gMap.moveCamera(CameraUpdateFactory.newLatLng(
                new LatLng(position.getLatitude(), position.getLongitude())));
    }

    /**
     * Empty hooks that onStop and the map-type result still call.
     */
    public void mapOnStop() {
    }

    public void mapOnDestroy() {
    }

    private void setMapView(GoogleMap gMap) {

        TileProviderLocus tpl;
        TileOverlayOptions options;

        // Removes the old overlay so that switching sources does not leave earlier tiles under the
        // new ones.
        if (tileOverlay != null) {
            tileOverlay.remove();
            tileOverlay = null;
        }

        try {
            if (kaartBestandsNaam.endsWith(".map")) {
                final String dt = Constants.df.format(F.today());

                // OSM-maps
                gMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                setMap(7, 20, View.VISIBLE, " " + getString(R.string.COPYRIGHT_OSM).replace("2014", dt.substring(0, 4)) + " ", View.VISIBLE, R.drawable.logo_osm);

                tileOverlay = gMap.addTileOverlay(new TileOverlayOptions()
                        .tileProvider(new TileProviderOSM(ctx)));
                // A z-index of -1 puts the tiles beneath overlays that have a higher z-index.
                // Markers and shapes are drawn above tile overlays in any case.
                tileOverlay.setZIndex(-1);
            } else if (kaartBestandsNaam.endsWith(".sqlitedb")) {
                // locus map
                tpl = new TileProviderLocus(ctx);
                gMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                setMap(tpl.getMinZoom(), tpl.getMaxZoom(), tpl.getCopyright().length() > 0 ? View.VISIBLE : View.GONE, tpl.getCopyright(), View.VISIBLE, R.drawable.logo_kadaster);

                options = new TileOverlayOptions().tileProvider(tpl);
                tileOverlay = gMap.addTileOverlay(options);
                tileOverlay.setZIndex(-1);
            } else if (kaartBestandsNaam.equals(getString(R.string.GOOGLE_HYBRID_MAPS))) {
                gMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                setMap(3, 21, View.GONE, "", View.GONE, 0);
            } else if (kaartBestandsNaam.equals(getString(R.string.GOOGLE_ROAD_MAPS))) {
                gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                setMap(3, 21, View.GONE, "", View.GONE, 0);
            }  else if (kaartBestandsNaam.equals(getString(R.string.BING_ROAD_MAPS))) {
                gMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                setMap(6, 20, View.VISIBLE, " " + getString(R.string.COPYRIGHT_BING) + " ", View.VISIBLE, R.drawable.logo_bing);

                // The road and hybrid branches differ only in the argument passed to
                // TileProviderBing (5 for road, 6 for hybrid).
                options = new TileOverlayOptions().tileProvider(new TileProviderBing(5));
                tileOverlay = gMap.addTileOverlay(options);
                tileOverlay.setZIndex(-1);
            } else if (kaartBestandsNaam.equals(getString(R.string.BING_HYBRID_MAPS))) {
                gMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                setMap(6, 20, View.VISIBLE, " " + getString(R.string.COPYRIGHT_BING) + " ", View.VISIBLE, R.drawable.logo_bing);

                options = new TileOverlayOptions().tileProvider(new TileProviderBing(6));
                tileOverlay = gMap.addTileOverlay(options);
                tileOverlay.setZIndex(-1);
            } else {
                // sat
                gMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                setMap(3, 21, View.GONE, "", View.GONE, 0);
            }
        } catch (Exception e) {
            // Any failure, such as a null map name or a provider that throws, switches to
            // satellite and stores that choice, so later opens start on satellite as well.
            F.debugLog(ctx, "Map (" + kaartBestandsNaam + ") init error: " + e.getMessage(), true);
            ToastCompat.makeText(ctx, "Map (" + kaartBestandsNaam + ") init error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            kaartBestandsNaam = getString(R.string.GOOGLE_SAT_MAPS);
            settings.setKaartnaam(kaartBestandsNaam);
            // sat
            gMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            setMap(3, 21, View.GONE, "", View.GONE, 0);
        }
        // Removes the icons in markerMap and redraws the tracks on top of the new source.
        refreshDrawingsOnMap(gMap);
    }

    /**
     * Stores the zoom range that setZoom, the camera listener, fitToCoordinates and centerOnGPS
     * clamp to. A drawableLogo of 0 leaves the image unchanged; those callers also hide the logo.
     */
    private void setMap(final float minZoom, final float maxZoom, final int visibilityCopyright,
            final String sCopyright,
            final int visibilityLogo, final int drawableLogo) {

        zoomMin = minZoom;
        zoomMax = maxZoom;

        tvCopyright.setVisibility(visibilityCopyright);
        tvCopyright.setText(sCopyright);

        ivLogo.setVisibility(visibilityLogo);
        if (drawableLogo > 0) {
            ivLogo.setImageResource(drawableLogo);
        }
    }

    // set zoom buttons and scale bar
    private void setImages(GoogleMap gMap) {
        setZoomButtons();
        setScaleBar(gMap);
    }

    /**
     * A zoom button is disabled and greyed out at its limit. Example: zoomCurrent 20 with zoomMax
     * 20 disables zoom-in and keeps zoom-out active.
     */
    private void setZoomButtons() {

        ibZoomIn.setEnabled(zoomCurrent < zoomMax);
        ibZoomOut.setEnabled(zoomCurrent > zoomMin);

        ibZoomIn.setImageResource(
                zoomCurrent < zoomMax ? R.drawable.zoom_in : R.drawable.zoom_in_grey);
        ibZoomOut.setImageResource(
                zoomCurrent > zoomMin ? R.drawable.zoom_out : R.drawable.zoom_out_grey);
    }

    /**
     * A failure while building the scale bar is only logged, so the map keeps working without it.
     */
    private void setScaleBar(GoogleMap gMap) {
        try {
        ScaleBarPicture sbp = new ScaleBarPicture(this, gMap);
        Bitmap b = sbp.getScalebarBitmap();
        final ImageView ivScaleBar;

        ivScaleBar = findViewById(R.id.ivScaleBar);
        ivScaleBar.setVisibility(View.VISIBLE);
        ivScaleBar.setImageBitmap(b);
        } catch (Exception e) {
            F.debugLog(ctx, "setScaleBar: " + e.toString(), true);
        }
    }

    private static LatLng coordinate2LatLng(Coordinate coordinate) {
        return new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
    }

    private static Coordinate latLng2Coordinate(LatLng latLng) {
        return new Coordinate(latLng.latitude, latLng.longitude);
    }

    /**
     * Creates the marker and the accuracy circle on first use. Later calls move them, and the
     * circle is changed only when its center or radius differs from the new coordinate, which
     * spares redundant map updates on each timer tick.
     */
    public void placeCurrentPositionIcon(GoogleMap gMap, final Coordinate coordinate) {
        LatLng position = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
        if (currentPositionMarker == null) {
            currentPositionMarker = putIcon(gMap, coordinate, R.drawable.ic_current_location, 0.5f,
                    0.5f, "");
        } else if (!position.equals(currentPositionAccuracyCircle.getCenter())) {
            currentPositionMarker.setPosition(position);
        }

        if (currentPositionAccuracyCircle == null) {
            // The circle radius is coordinate.getAccuracy() in metres, with a translucent blue
            // fill and no outline; see putCircle.
            currentPositionAccuracyCircle = putCircle(gMap, coordinate, 0x400000FF);
        } else if (!position.equals(currentPositionAccuracyCircle.getCenter()) || currentPositionAccuracyCircle
                .getRadius() != coordinate.getAccuracy()) {
            currentPositionAccuracyCircle.setCenter(position);
            currentPositionAccuracyCircle.setRadius(coordinate.getAccuracy());
        }
    }

    private void refreshDrawingsOnMap(GoogleMap gMap) {
        removeAllIcons();
        toonTracks(gMap);
        setZoomButtons();
    }

    /**
     * Removes only the markers in markerMap. Current-position, chosen-location and pointer markers
     * are never put there, so they survive. The tag is cleared before each marker is removed.
     */
    public void removeAllIcons() {
        F.debugLog(ctx, "removeAllIcons");
        for (final Marker marker : markerMap.keySet()) {
            marker.setTag(null);
            marker.remove();
        }
        markerMap.clear();
    }

    /**
     * Returns null without drawing when gMap is null. The chosen and current icons, or a resize
     * factor of 100, use the resource at full size; every other icon is resized by F.resize first.
     * Each marker gets a TempMarker tag with its lat, lon and text, which onSaveInstanceState
     * serialises.
     */
    public Marker putIcon(GoogleMap gMap, final Coordinate coordinate, final int drawable,
                          final float x, final float y, final String descr) {
        Marker marker;
        if (gMap == null) {
            F.debugLog(ctx, "NO MAP");
            return null;
        } else if (drawable == R.drawable.ic_chosen_location
                || drawable == R.drawable.ic_current_location
                || settings.getResizeFactor() == 100) {
            marker = gMap.addMarker(new MarkerOptions()
                    .position(new LatLng(coordinate.getLatitude(), coordinate.getLongitude())).snippet(descr)
                    .icon(BitmapDescriptorFactory.fromResource(drawable))
                    .anchor(x, y));
        } else if (settings.getResizeFactor() == 100) {
            marker = gMap.addMarker(new MarkerOptions()
                    .position(new LatLng(coordinate.getLatitude(), coordinate.getLongitude())).snippet(descr)
                    .icon(BitmapDescriptorFactory.fromResource(drawable))
                    .anchor(x, y));
        } else {
            final Bitmap b = F.resize(ctx, ctx.getResources()
                    .getDrawable(drawable));
            marker = gMap.addMarker(new MarkerOptions()
                    .position(new LatLng(coordinate.getLatitude(), coordinate.getLongitude())).snippet(descr)
                    .icon(BitmapDescriptorFactory.fromBitmap(b))
                    .anchor(x, y));
        }
        // route markers can be dragged
        if (drawable == R.drawable.ic_route) {
            marker.setDraggable(true);
        }
        // verplaatsbaar maken
        if (drawable == R.drawable.ic_chosen_location) {
            // placeChosenPositionIcon adds its own ic_route marker, so an ic_chosen_location call
            // draws two markers at this point without recursing.
            placeChosenPositionIcon(gMap, coordinate);
            marker.setDraggable(true);
        }

        // only the other markers are kept in the marker map
        if (drawable == R.drawable.ic_chosen_location
                || drawable == R.drawable.ic_current_location
                || drawable == R.drawable.ic_location_pointer) {
            // ic_route is not in this list, so the user's chosen-position markers are in markerMap
            // too, and removeAllIcons takes them off the map.
            F.debugLog(ctx, "NOT added to marker map");
        } else {
            F.debugLog(ctx, "add to marker map");
            markerMap.put(marker, marker.getPosition());
        }

        TempMarker t = new TempMarker(ctx, coordinate.getLatitude(), coordinate.getLongitude(), descr);
        marker.setTag(t);
        return marker;
    }

    /**
     * The radius comes from the coordinate's accuracy in metres. The stroke is transparent, so
     * only the fill shows.
     */
    public Circle putCircle(GoogleMap gMap, final Coordinate coordinate, final int color) {
        return gMap.addCircle(new CircleOptions()
                .center(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()))
                .radius(coordinate.getAccuracy())
                .strokeColor(Color.TRANSPARENT)
                .fillColor(color));
    }

    /**
     * With observations enabled, a visit id limits the markers to that visit, otherwise every
     * visit of the project is drawn. With them disabled, every icon in markerMap is removed.
     */
    private void showObservations(GoogleMap gMap) {

        if (settings.getShowWaarnemingen()) {
            if (visitId != null && visitId.length() > 0) {
                showVisitObservations(gMap, visitId);
            } else {
                showProjectObservations(gMap);
            }
        } else {
            removeAllIcons();
        }
    }

    /**
     * Clears the existing icons first, so calling this after a save leaves no duplicates; it then
     * walks every visit of the project.
     */
    private void showProjectObservations(GoogleMap gMap) {
        removeAllIcons();
        if (projectId != null && projectId.length() > 0) {
            JSONArray visJSONA = JSONutils.getVisits(ctx, projectJSON, false);

            if (visJSONA != null) {
                for (int i=0; i< visJSONA.length(); i++) {
                    try {
                        showVisitObservations(gMap, JSONutils.getJSONString(visJSONA.getJSONObject(i), Constants.JSON_VISIT_ID));
                    } catch (JSONException e) {
                        F.debugLog(ctx, "showProjectObservations: " + e.toString(), true);
                    }
                }
            }
        }
    }

    /**
     * Walks the visit's samples and draws each sample's observations.
     */
    private void showVisitObservations(GoogleMap gMap, String visitId) {
        if (visitId != null && visitId.length() > 0) {
            JSONArray samJSONA = JSONutils.getSamples(ctx, projectJSON, visitId, false);

            if (samJSONA != null) {
                for (int j=0; j< samJSONA.length(); j++) {
                    try {
                        showSampleObservations(gMap, visitId, JSONutils.getJSONString(samJSONA.getJSONObject(j), Constants.JSON_SAMPLE_ID));
                    } catch (JSONException e) {
                        F.debugLog(ctx, "showVisitObservations: " + e.toString(), true);
                    }
                }
            }
        }
    }

    /**
     * Collects a coordinate and a label for each observation, then places them all with one icon
     * type. The observation being edited is held back and added after the loop. When observationId
     * is null, equals never matches and every observation is handled in the loop.
     */
    private void showSampleObservations(GoogleMap gMap, String visitId, String sampleId) {
        if (sampleId != null && sampleId.length() > 0) {
            JSONArray obsJSONA = JSONutils.getObservations(ctx, projectJSON, visitId, sampleId, false);
            JSONObject observationJO = null;
            ArrayList<Coordinate> cl = new ArrayList<>();
            ArrayList<String> sl = new ArrayList<>();

            if (obsJSONA != null) {
                for (int k=0; k< obsJSONA.length(); k++) {
                    try {
                        final JSONObject jo = obsJSONA.getJSONObject(k);
                        if (!JSONutils.getJSONString(jo, Constants.JSON_OBSERVATION_ID).equals(observationId)) {
                            showObservation(jo, cl, sl);
                        } else {
                            observationJO = jo;
                        }
                    } catch (JSONException e) {
                        F.debugLog(ctx, "showSampleObservations: " + e.toString(), true);
                    }
                }
            }

            // show this as last
            if (observationJO != null) {
                // showObservation inserts at index 0, so this observation ends up first in the
                // lists and placeIcons places it before the others.
                showObservation(observationJO, cl, sl);
            }

            placeIcons(gMap, cl, sl, R.drawable.location_observation, 0.5f, 0.5f);
        }
    }

    /**
     * cl and sl are parallel lists of the same length; the label at index i becomes the snippet of
     * marker i.
     */
    public void placeIcons(GoogleMap gMap, ArrayList<Coordinate> cl, ArrayList<String> sl, final int drawable,
                           final float x, final float y) {
        for (int i = 0; i < cl.size(); i++) {
            placeIcon(gMap, cl.get(i), drawable, x, y, sl.get(i));
        }
    }

    public void placeIcon(GoogleMap gMap, final Coordinate coordinate, final int drawable,
                          final float x, final float y, final String descr) {
        putIcon(gMap, coordinate, drawable, x, y, descr);
    }

    /**
     * Loads the stored geometry and turns its vertices into chosen markers, setting drawModus to
     * match the type. GeoJSON stores [x, y] as [lon, lat], hence Coordinate(y, x). Any other
     * geometry type places nothing and leaves drawModus unchanged.
     */
    private void showLocationToEdit(GoogleMap gMap) {
        try {
            final LocationDB locationDB = new LocationDB(ctx).open();
            final JSONObject jsonObject = locationDB.getGeom(editLocationId);
            locationDB.close();
            if (locationMarkerList == null) {
                locationMarkerList = new ArrayList<>();
            }

            switch (jsonObject.getString("type").toLowerCase(Locale.US)) {
                case "polygon":    // outer ring
                    drawModus = 1;
                    JSONArray jaFirst = jsonObject.getJSONArray("coordinates")
                            .getJSONArray(0);
                    // Only the outer ring is used, and its last vertex is skipped because a closed
                    // ring repeats the first one. onConfirmDialog appends the first marker again
                    // when the polygon is saved.
                    for (int i = 0; i < jaFirst.length() - 1; i++) {
                        JSONArray jaSecond = jaFirst.getJSONArray(i);
                        double x = jaSecond.getDouble(0);
                        double y = jaSecond.getDouble(1);
                        placeChosenPositionIcon(gMap, new Coordinate(y, x));
                    }
                    break;
                case "linestring":
                    drawModus = 2;
                    JSONArray ja = jsonObject.getJSONArray("coordinates");
                    for (int i = 0; i < ja.length(); i++) {
                        JSONArray jaXY = ja.getJSONArray(i);
                        double x = jaXY.getDouble(0);
                        double y = jaXY.getDouble(1);
                        placeChosenPositionIcon(gMap, new Coordinate(y, x));
                    }
                    break;
                case "point":
                    drawModus = 3;
                    JSONArray ja1 = jsonObject.getJSONArray("coordinates");
                    double xx = ja1.getDouble(0);
                    double yy = ja1.getDouble(1);
                    placeChosenPositionIcon(gMap, new Coordinate(yy, xx));
                    break;
            }
        } catch (JSONException e) {
            F.debugLog(ctx, "showLocationToEdit", e);
        }
    }

    // places location icon
    public void placeChosenPositionIcon(GoogleMap gMap, final Coordinate coordinate) {
        // Adds a draggable ic_route marker anchored near its bottom. In polygon and line modes it
        // is appended as the next vertex; in marker mode every earlier marker is removed so
        // exactly one remains. The preview is then redrawn.
        if (locationMarkerList == null) {
            locationMarkerList = new ArrayList<>();
        }

        Marker m = putIcon(gMap, coordinate, R.drawable.ic_route, 0.16f, 1f, "");

        // if in MARKER modus, then delete previous markers
        switch (drawModus) {
            case 1:
            case 2:
                locationMarkerList.add(m);
                break;
            case 3:
                for (int i = 0; i < locationMarkerList.size(); i++) {
                    locationMarkerList.get(i).remove();
                }
                locationMarkerList.clear();
                locationMarkerList.add(m);
                break;
        }

        drawLocation(gMap);
    }

    /**
     * Redraws the preview from locationMarkerList after removing the previous one. Mode 2 draws a
     * magenta line, mode 1 a magenta-outlined translucent polygon through the markers in order,
     * and the map closes the polygon itself.
     */
    public void drawLocation(GoogleMap gMap) {
        // remove previous drawing
        if (locationPolyline != null) {
            locationPolyline.remove();
        }
        if (locationPolygon != null) {
            locationPolygon.remove();
        }

        switch (drawModus) {
            case 3:
                // als lijst meerdere punten bevat, dan bewaar eerste punt
                if (locationMarkerList != null && !locationMarkerList.isEmpty()) {
                    // Switching to marker mode keeps only the first marker and removes the rest.
                    // Example: three polygon vertices leave just the first one.
                    Marker eersteMarker = locationMarkerList.get(0);
                    for (int i = 1; i < locationMarkerList.size(); i++) {
                        locationMarkerList.get(i)
                                .remove();
                    }

                    locationMarkerList = new ArrayList<>();
                    locationMarkerList.add(eersteMarker);
                }
                break;
            case 2:
                PolylineOptions options2 = new PolylineOptions();
                options2.color(Color.MAGENTA);
                options2.width(6);
                for (final Marker m : locationMarkerList) {
                    options2.add(m.getPosition());
                }
                locationPolyline = gMap.addPolyline(options2);
                break;
            case 1:
                PolygonOptions options = new PolygonOptions();
                options.strokeColor(Color.MAGENTA);
                options.fillColor(0x400000FF);

                for (final Marker m : locationMarkerList) {
                    options.add(m.getPosition());
                }
                locationPolygon = gMap.addPolygon(options);
                break;
        }
    }

    /**
     * Clamps before moving the camera. Example: zoom-in at 21 on a 3..21 source asks for 22 and
     * stays at 21.
     */
    public void setZoom(GoogleMap gMap, float zoom) {
        zoom = F.boundedFloat(zoom, zoomMin, zoomMax);
        gMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));

        setImages(gMap);
        setScaleBar(gMap);
    }

    /**
     * Steps one level from the camera's actual zoom, read through getZoom.
     */
    public void zoomIn(GoogleMap gMap) {
        setZoom(gMap, getZoom(gMap) + 1);
    }

    public void zoomOut(GoogleMap gMap) {
        setZoom(gMap, getZoom(gMap) - 1);
    }

    /**
     * Also stores the unrounded camera zoom in zoomCurrent, which setZoomButtons reads.
     */
    public float getZoom(GoogleMap gMap) {
        zoomCurrent = gMap.getCameraPosition().zoom;

        return zoomCurrent;
    }

    /**
     * Click handler for every map button, matched by view id. Each check is an independent if, and
     * work that needs the map runs in a getMapAsync callback.
     */
    public void onClick(final View view) {

        // normal
        if (view.getId() == R.id.ibZoomIn) {
            mapFragment.getMapAsync(this::zoomIn);
        }
        if (view.getId() == R.id.ibZoomOut) {
            mapFragment.getMapAsync(this::zoomOut);
        }
        // draw
        if (view.getId() == R.id.ivPolygon) {
            // Changing the drawing mode keeps the existing markers and reshapes them into the new
            // form. Switching to marker mode trims them to the first one (see drawLocation).
            drawModus = 1;
            setButtons();
            mapFragment.getMapAsync(gMap -> {
                redrawMarkerList(gMap);
            });
        }
        if (view.getId() == R.id.ivMultiline) {
            drawModus = 2;
            setButtons();
            mapFragment.getMapAsync(gMap -> {
                redrawMarkerList(gMap);
            });
        }
        if (view.getId() == R.id.ivMarker) {
            drawModus = 3;
            setButtons();
            mapFragment.getMapAsync(gMap -> {
                redrawMarkerList(gMap);
            });
        }
        if (view.getId() == R.id.ivEraser) {
            // Removes the newest vertex, then refreshes the button state and the preview.
            mapFragment.getMapAsync(gMap -> {
                removeLastMarker(gMap);
                setButtons();
                redrawMarkerList(gMap);
            });
        }
        // layers
        if (view.getId() == R.id.ivLayers) {
            // Opens the map-type screen; onActivityResult reloads the chosen source when it
            // returns.
            Intent mapTypeIntent = new Intent(ctx, MapTypeSetting.class);
            startActivityForResult(mapTypeIntent, KAARTTYPE);
        }
        // select
        if (view.getId() == R.id.ivSelect) {
            // saveOk gates every select action. In mode 3 the activity closes without calling
            // setResult, so the caller receives the default RESULT_CANCELED.
            if (saveOk()) {
                final Intent intent = getIntent();

                switch (modus) {
                    case 3:
                        finish();
                        break;
                    case 4:
                    case 5:
                        if (locationMarkerList.isEmpty()) {
                            setResult(RESULT_CANCELED, intent);
                            finish();
                        } else {
                            switch (drawModus) {
                                case 3: // marker
                                    // Marker mode returns the single position, the current zoom
                                    // and the species and activity picked on this screen. The
                                    // location_id extra is removed so that the caller does not
                                    // keep an earlier geometry id.
                                    mapFragment.getMapAsync(gMap -> {
                                        final LatLng position = locationMarkerList.get(0)
                                                .getPosition();
                                        intent.putExtra("lat", position.latitude);
                                        intent.putExtra("lon", position.longitude);
                                        intent.removeExtra("location_id");
                                        intent.putExtra("zoom", getZoom(gMap));
                                        intent.putExtra("species_id", speciesToReturnId);
                                        intent.putExtra("activity_id", activityToReturnId);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    });
                                    break;
                                case 2: // multiline
                                    // dialoog openen voor naam van de location
                                    F.textDialog(this, DIALOG_TRACE, R.string.NAME, R.string.NAME_MULTILINE);
                                    // Lines and polygons need a name first; the save and result
                                    // happen in onConfirmDialog once the dialog is confirmed.
                                    break;
                                case 1: // polygon
                                    // dialoog openen voor naam van de location
                                    F.textDialog(this, DIALOG_TRACE, R.string.NAME, R.string.NAME_POLYGON);
                                    break;
                            }
                        }
                        break;
                    case 6:
                        if (!locationMarkerList.isEmpty()) {
                            // POST: locationMarkerList heeft items

                            intent.putExtra("kaart_wn_opgevoerd",
                                    waarnemingIngevoerd);
                            // After an observation was saved on the map, the caller gets
                            // RESULT_CANCELED with the flag set instead of a position.
                            if (waarnemingIngevoerd) {
                                setResult(RESULT_CANCELED, intent);
                                finish();
                            } else {
                                mapFragment.getMapAsync(gMap -> {

                                    // alleen gegevens van selectie retourneren
                                    final LatLng position = locationMarkerList.get(0)
                                            .getPosition();
                                    intent.putExtra("lat", position.latitude);
                                    intent.putExtra("lon", position.longitude);
                                    intent.putExtra("zoom", getZoom(gMap));
                                    intent.putExtra("species_id", speciesToReturnId);
                                    intent.putExtra("activity_id", activityToReturnId);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                });
                            }
                        }
                        break;
                    // Opens the observation editor in mode 9 for this visit. Lat and lon are added
                    // only in marker mode, since getSelectedLocation returns null otherwise.
                    // ADD_OBSERVATION needs no handling, so the map stays open when the editor
                    // returns.
                    case 7: { // if visit, then fork to observation add
                        final Intent oaintent = new Intent(this, ObservationInsertUpdateActivity.class);
                        oaintent.putExtra("project_id", projectId);
                        oaintent.putExtra("visit_id", visitId);
                        Coordinate coordinate = getSelectedLocation();
                        if (coordinate != null) {
                            oaintent.putExtra("lon", coordinate.getLongitude());
                            oaintent.putExtra("lat", coordinate.getLatitude());
                        }
                        oaintent.putExtra("modus", 9);
                        startActivityForResult(oaintent,
                                ADD_OBSERVATION);
                        break;
                    }
                    case 8: {
                        // if sample, then fork to observation add
                        final Intent oaintent = new Intent(this, ObservationInsertUpdateActivity.class);
                        oaintent.putExtra("project_id", projectId);
                        oaintent.putExtra("visit_id", visitId);
                        oaintent.putExtra("sample_id", sampleId);
                        Coordinate coordinate = getSelectedLocation();
                        if (coordinate != null) {
                            oaintent.putExtra("lon", coordinate.getLongitude());
                            oaintent.putExtra("lat", coordinate.getLatitude());
                        }
                        oaintent.putExtra("modus", 9);
                        startActivityForResult(oaintent,
                                ADD_OBSERVATION);
                        break;
                    }
                }
            }
        }
        // save plus
        if (view.getId() == R.id.ivSavePlus) {
            if (saveOk()) {

                // The ids to return are reset, so a later select after saving returns -1 for
                // species and activity unless a species is picked again.
                speciesToReturnId = -1;
                activityToReturnId = -1;

                // in observationmode
                if (drawModus == 3
                        && (modus == 4
                        || modus == 7
                        || modus == 8)) {
                    // Saving needs a species; without one the button does nothing. The observation
                    // is built from the first marker and the current time.
                    if (speciesToSaveId > 0) {
                        try {
                            // save and refresh obs view
                            JSONObject ojo = getObservationJSON();
                            // An empty status string means the observation is valid; any other
                            // text is shown to the user as the reason.
                            String validationStatus = JSONutils.observationValidationStatus(ctx, isMarker, ojo);
                            boolean valid = validationStatus.isEmpty();

                            if (valid) {
                                final JSONObject pjo = JSONutils.saveObservation(
                                        ctx,
                                        projectJSON, visitId, sampleId, ojo);

                                // A null result means the save failed. On success the returned
                                // project replaces projectJSON, so the redraw below includes the
                                // new observation.
                                if (pjo == null) {
                                    ToastCompat.makeText(ctx, R.string.OBSERVATION_SAVE_FAILED, Toast.LENGTH_SHORT).show();
                                } else {
                                    ToastCompat.makeText(ctx, getString(R.string.OBSERVATION_SAVED) + ": " + F.getSpeciesText(ctx, speciesToSaveId, activityToSaveId), Toast.LENGTH_SHORT).show();
                                    projectJSON = pjo;
                                    waarnemingIngevoerd = true;
                                    mapFragment.getMapAsync(gMap -> {
                                        showProjectObservations(gMap);
                                    });
                                }
                            } else {
                                ToastCompat.makeText(ctx, getString(R.string.INVALID_OBSERVATION) + ": " + validationStatus, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            F.debugLog(ctx, "savePlus: " + e.toString(), true);
                            ToastCompat.makeText(ctx, R.string.OBSERVATION_SAVE_FAILED, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
        // select species
        if (view.getId() == R.id.ivSelectSpecies) {
            // The chosen species and activity come back in onActivityResult under
            // MOSTRECENTSPECIES.
            final Intent srintent = new Intent(ctx, MostRecentSpecies.class);
            srintent.putExtra("project_id", projectId);
            srintent.putExtra("visit_id", visitId);
            srintent.putExtra("specieslist_id", specieslistId);
            startActivityForResult(srintent, MOSTRECENTSPECIES);
        }
        if (view.getId() == R.id.ivObs) {
            // Passes the south-west and north-east corners of the visible area, so the list covers
            // exactly what is on screen.
            mapFragment.getMapAsync(gMap -> {
                final LatLngBounds boundingBoxVisible = gMap.getProjection().getVisibleRegion().latLngBounds;

                final Intent mbintent = new Intent(ctx, BoundingBoxObservations.class);
                mbintent.putExtra("project_id", projectId);
                mbintent.putExtra("visit_id", visitId);
                mbintent.putExtra("sample_id", sampleId);
                mbintent.putExtra("lon1", boundingBoxVisible.southwest.longitude);
                mbintent.putExtra("lat1", boundingBoxVisible.southwest.latitude);
                mbintent.putExtra("lon2", boundingBoxVisible.northeast.longitude);
                mbintent.putExtra("lat2", boundingBoxVisible.northeast.latitude);
                startActivity(mbintent);

            });
        }
    }

    /**
     * Removes the newest marker from the map and the list, then redraws the preview. An empty or
     * null list is left alone.
     */
    private void removeLastMarker(final GoogleMap gMap) {

        if (locationMarkerList != null && !locationMarkerList.isEmpty()) {

            locationMarkerList
                    .get(locationMarkerList.size() - 1)
                    .remove();

            locationMarkerList.remove(locationMarkerList.size() - 1);
            redrawMarkerList(gMap);
        }
    }

    /**
     * Finishes the line or polygon save after the name dialog. Only DIALOG_TRACE is handled here;
     * other dialog ids are ignored.
     */
    @Override
    public void onConfirmDialog(final int dialogId, final int dialogResult) {
        if (dialogId == DIALOG_TRACE) {

            String location_name = "";

            // Appends the first marker object again, so the stored polygon ring is closed.
            if (drawModus == 1) {
                locationMarkerList.add(
                        locationMarkerList.get(0));
            }
            location_name = F.dialogResultText;
            // save location to database
            final LocationDB locationDB = new LocationDB(ctx).open();
            // An empty name is replaced by the first free "<LOCATION>_n", counting up from 1.
            // Example: if _1 is taken and _2 is not, the name ends in _2.
            if (location_name.length() == 0) {
                int i = 0;
                do {
                    i++;
                    location_name = getString(R.string.LOCATION) + "_" + i;
                } while (locationDB.getLocationId(location_name).length() != 0);
            }
            // The new location's id is returned to the caller together with the zoom and the
            // picked species and activity.
            final String locationId = locationDB.insert(location_name, projectId, locationMarkerList);
            locationDB.close();

            final Intent intent = getIntent();

            mapFragment.getMapAsync(gMap -> {
                intent.putExtra("location_id", locationId);
                intent.putExtra("zoom", getZoom(gMap));
                intent.putExtra("species_id", speciesToReturnId);
                intent.putExtra("activity_id", activityToReturnId);
                setResult(RESULT_OK, intent);
                finish();
            });
        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.kaart_menu, menu);
        return true;
    }

    /**
     * The visit item shows when a visit id is set. The sample item also needs a sample id and a
     * visit protocol that uses samples, according to ProtocolDB.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        boolean sampleposition = false;
        boolean visitposition = visitId != null && !visitId.isEmpty();

        if (visitposition) {
            sampleposition = sampleId != null && !sampleId.isEmpty();
        }

        if (sampleposition) {
            int protocolId = JSONutils.getJSONInt(
                JSONutils.getVisit(ctx, projectJSON, visitId),
                Constants.JSON_VISIT_PROTOCOL_ID);
            ProtocolDB protocolDB = new ProtocolDB(ctx).open();
            sampleposition = protocolDB.getUsesSample(protocolId);
            protocolDB.close();
        }

        menu.findItem(R.id.monsterpositie)
                .setVisible(sampleposition);
        menu.findItem(R.id.bezoekpositie)
            .setVisible(visitposition);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return handleMenuClick(item.getItemId());
    }

    /**
     * Loads the project, visit and sample geometries before checking the item, then centers on the
     * one that matches. It returns true for the items handled here and false otherwise, so the
     * system can handle the rest.
     */
    private boolean handleMenuClick(final int mid) {

        LocationDB locationDB = new LocationDB(ctx).open();
        JSONObject po = locationDB.getGeom(
            JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_LOCATION_ID));

        JSONObject vo = locationDB.getGeom(
            JSONutils.getJSONString(
                JSONutils.getVisit(ctx, projectJSON, visitId),
                Constants.JSON_VISIT_LOCATION_ID));

        JSONObject so = locationDB.getGeom(
            JSONutils.getJSONString(
                JSONutils.getSample(ctx, projectJSON, visitId, sampleId),
                Constants.JSON_SAMPLE_LOCATION_ID));
        locationDB.close();

        // Moves the camera, the chosen marker and the current-position icon to the last GPS fix.
        // Without a valid fix, only a toast is shown.
        if (mid == R.id.gpspositie) {
            if (gpsPosition != null && gpsPosition.isValid()) {
                mapFragment.getMapAsync(gMap -> {
                    setPosition(gMap, gpsPosition);
                    placeChosenPositionIcon(gMap, gpsPosition);
                    placeCurrentPositionIcon(gMap, gpsPosition);
                    showLocationText();
                });
            } else {
                ToastCompat.makeText(ctx, R.string.NO_LOCATION, Toast.LENGTH_SHORT).show();
            }
            return true;

        }
        if (mid == R.id.projectpositie) {
            mapFragment.getMapAsync(gMap -> {
                centerOnGeom(gMap, po);
            });
            return true;
        }
        if (mid == R.id.bezoekpositie) {
            mapFragment.getMapAsync(gMap -> {
                centerOnGeom(gMap, vo);
            });
            return true;
        }
        if (mid == R.id.monsterpositie) {
            mapFragment.getMapAsync(gMap -> {
                centerOnGeom(gMap, so);
            });
            return true;
        }

        return false;
    }

    // center on the project, visit or sample geometry, or on the gps position
    private void center(GoogleMap gMap) {
        LocationDB locationDB = new LocationDB(ctx).open();
        JSONObject po = locationDB.getGeom(
            JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_LOCATION_ID));
        JSONObject vo = null;
        JSONObject so = null;
        if (visitId != null && !visitId.isEmpty()) {
            vo = locationDB.getGeom(
                JSONutils.getJSONString(
                    JSONutils.getVisit(ctx, projectJSON, visitId),
                    Constants.JSON_VISIT_LOCATION_ID));

            if (sampleId != null && !sampleId.isEmpty()) {
                so = locationDB.getGeom(
                    JSONutils.getJSONString(
                        JSONutils.getSample(ctx, projectJSON, visitId, sampleId),
                        Constants.JSON_SAMPLE_LOCATION_ID));
            }
        }
        locationDB.close();

        // Mode 5 centers on the visit at level 1 and on the project otherwise. Mode 3 uses the
        // most specific of sample, visit and project. Other modes follow the zoom setting (4
        // sample, 3 visit, 2 project, 1 GPS). A missing geometry is null, and centerOnGeom then
        // leaves the camera at the start coordinate.
        switch (modus) {
            case 5:
                if (level == 1) {
                    centerOnGeom(gMap, vo);
                } else {
                    centerOnGeom(gMap, po);
                }
                break;
            case 3:
                if (sampleId != null && !sampleId.isEmpty()) {
                    centerOnGeom(gMap, so);
                } else if (visitId != null && !visitId.isEmpty()) {
                    centerOnGeom(gMap, vo);
                } else {
                    centerOnGeom(gMap, po);
                }
                break;
            default:
                switch (settings.getZoomNivo()) {
                    case 4:
                        centerOnGeom(gMap, so);
                        break;
                    case 3:
                        centerOnGeom(gMap, vo);
                        break;
                    case 2:
                        centerOnGeom(gMap, po);
                        break;
                    case 1:
                        centerOnGPS(gMap);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    // load observations for this project: locations from observations,
    // construct location on project boundary, ... draw icons for them
    private void showObservations_Boundaries_Tracks(GoogleMap gMap) {
        // Clears markerMap icons first, because the calls below only add icons and would otherwise
        // leave duplicates after a redraw.
        removeAllIcons();

        showObservations(gMap);

        showProjectBoundary(gMap);

        // At level 2 the observation's own location is drawn in red; when that geometry is not
        // usable, a red icon is placed at its stored lat/lon.
        if (level == 2) {
            // dus bestaande observation
            double latiD = JSONutils.getJSONDouble(observationJSON, Constants.JSON_OBSERVATION_LATITUDE);
            double longiD = JSONutils.getJSONDouble(observationJSON, Constants.JSON_OBSERVATION_LONGITUDE);
            Coordinate coord = new Coordinate(latiD, longiD);
            String locId = JSONutils.getJSONString(observationJSON, Constants.JSON_OBSERVATION_LOCATION_ID);
            LocationDB locationDB = new LocationDB(ctx).open();
            JSONObject gjo = locationDB.getGeom(locId);
            locationDB.close();

            placeGeom(gMap, gjo, coord, Color.RED);
        }

        toonTracks(gMap);

        // show location that is being edited
        if (insertUpdateModus == 2 && firstOnResume) {
            // firstOnResume is still true during the first onResume, because onResume clears it
            // only after this runs. The edited location is therefore turned into markers once, and
            // a map-type change does not add them again.
            showLocationToEdit(gMap);
        }
    }

    private void showProjectBoundary
            (GoogleMap gMap) {

        // Draws nothing unless the project has a location id. The project outline is blue, visit
        // outlines green and sample outlines yellow, limited to the current visit and sample when
        // those ids are set.
        LocationDB locationDB = new LocationDB(ctx).open();
        String locId = JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_LOCATION_ID);
        JSONObject gjo = locationDB.getGeom(locId);
        if (locId.length() > 0) {
            placeGeom(gMap, gjo, null, Color.BLUE);

            if (visitId != null && visitId.length() > 0) {
                showVisitBoundary(gMap, visitId);
            } else {
                try {
                    JSONArray vJSONA = JSONutils.getVisits(ctx, projectJSON, false);
                    if (vJSONA != null) {
                        for (int i = 0; i < vJSONA.length(); i++) {
                            JSONObject vjo = vJSONA.getJSONObject(i);
                            showVisitBoundary(gMap, vjo.getString(Constants.JSON_VISIT_ID));
                        }
                    }
                } catch (Exception e) {
                    F.debugLog(ctx, "showProjectBoundary", e);
                }
            }
        }
        locationDB.close();
    }

    /**
     * Draws the visit's geometry in green, then either the current sample or every sample of that
     * visit.
     */
    private void showVisitBoundary(GoogleMap gMap, String visitId) {
        LocationDB locationDB = new LocationDB(ctx).open();
        placeGeom(gMap,
                locationDB.getGeom(
                        JSONutils.getJSONString(
                                JSONutils.getVisit(ctx, projectJSON, visitId),
                                Constants.JSON_VISIT_LOCATION_ID)),
                null, Color.GREEN);

        if (sampleId != null && sampleId.length() > 0) {
            showSampleBoundary(gMap, visitId, sampleId);
        } else {
            try {
                JSONArray sJSONA = JSONutils.getSamples(ctx, projectJSON, visitId, false);
                if (sJSONA != null) {
                    for (int j = 0; j < sJSONA.length(); j++) {
                        JSONObject sjo = sJSONA.getJSONObject(j);
                        showSampleBoundary(gMap, visitId, sjo.getString(Constants.JSON_SAMPLE_ID));
                    }
                }
            } catch (Exception e) {
                F.debugLog(ctx, "showVisitBoundary", e);
            }
        }
        locationDB.close();
    }

    /**
     * Draws the sample's geometry in yellow, or a yellow icon where the geometry is a point.
     */
    private void showSampleBoundary(GoogleMap gMap, String visitId, String sampleId) {
        LocationDB locationDB = new LocationDB(ctx).open();
        JSONObject gjo = locationDB.getGeom(
            JSONutils.getJSONString(
                JSONutils.getSample(ctx, projectJSON, visitId, sampleId),
                Constants.JSON_SAMPLE_LOCATION_ID));
        locationDB.close();
        placeGeom(gMap, gjo, null, Color.YELLOW);
    }

    /**
     * Prefers the centroid of the observation's location and falls back to its stored lat/lon.
     * Only a valid coordinate adds an entry, prepended together with the label "abundance
     * species\ntime\nactivity", for example "3 <species>\n<time>\n<activity>".
     */
    private void showObservation(final JSONObject jsonObject,
                                 final ArrayList<Coordinate> cl, final ArrayList<String> sl) {
        // load activity and species names
        SpeciesDB speciesDB = new SpeciesDB(ctx).open();
        ActivityDB activityDB = new ActivityDB(ctx).open();

        // load locations
        LocationDB locationDB = new LocationDB(ctx).open();
        String locationId = JSONutils.getJSONString(jsonObject, Constants.JSON_OBSERVATION_LOCATION_ID);
        Coordinate coordinate = new Coordinate();
        if (locationId.length() > 0) {
            coordinate = locationDB.centroid(locationId);
        }
        if (!coordinate.isValid()) {
            double longi = JSONutils.getJSONDouble(jsonObject, Constants.JSON_OBSERVATION_LONGITUDE);
            double lati = JSONutils.getJSONDouble(jsonObject, Constants.JSON_OBSERVATION_LATITUDE);
            coordinate = new Coordinate(lati, longi);
        }

        if (coordinate.isValid()) {
            final int abundance = JSONutils.getJSONInt(jsonObject, Constants.JSON_OBSERVATION_ABUNDANCE);
            final String species = speciesDB.getName(JSONutils.getJSONInt(jsonObject, Constants.JSON_OBSERVATION_SPECIES_ID));
            final String time = JSONutils.getJSONString(jsonObject, Constants.JSON_OBSERVATION_TIME);
            final String activity = activityDB.getName(JSONutils.getJSONInt(jsonObject, Constants.JSON_OBSERVATION_ACTIVITY_ID));

            cl.add(0, coordinate);
            sl.add(0, abundance + " " + species + "\n" + time + "\n" + activity);
        }

        activityDB.close();
        speciesDB.close();
        locationDB.close();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ADD_OBSERVATION: // add observation
                break;
            // Reloads the map name the settings screen may have changed, applies the new tile
            // source, updates the buttons and redraws the icons, boundaries and tracks.
            case KAARTTYPE: // kaarttype changed
                mapFragment.getMapAsync(gMap -> {
                    mapOnStop();
                    mapOnDestroy();

                    kaartBestandsNaam = settings.getKaartnaam();
                    setMapView(gMap);
                    setButtons();
                    showObservations_Boundaries_Tracks(gMap);
                });
                break;
            case MOSTRECENTSPECIES:
                if (resultCode == RESULT_OK && data != null) {
                    // The same extras are read twice with different defaults: 0 for the ids to
                    // save and -1 for the ids to return, matching how each pair is checked
                    // elsewhere.
                    speciesToSaveId = data.getIntExtra("species_id", 0);
                    speciesToReturnId = data.getIntExtra("species_id", -1);
                    activityToSaveId = data.getIntExtra("activity_id", 0);
                    activityToReturnId = data.getIntExtra("activity_id", -1);
                    setButtons();
                }
                break;
        }
    }

    private void showLocationText() {

        final TextView t = findViewById(R.id.tvLocation);
        Coordinate coordinate;

        // A chosen marker takes precedence over the GPS fix. An invalid coordinate hides the text.
        if (locationMarkerList.isEmpty()) {
            coordinate = gpsPosition;
        } else {
            coordinate = F.latLng2Coordinate(locationMarkerList.get(0).getPosition());
        }

        if (coordinate.isValid()) {
            t.setVisibility(View.VISIBLE);

            // gele achtergrond als het om een marker gaat en blauwe achter
            // grond als het om de gps gaat
            t.setBackgroundColor(locationMarkerList.isEmpty() ? Color.BLUE : Color.YELLOW);
            t.setTextColor(locationMarkerList.isEmpty() ? Color.WHITE : Color.BLACK);
            t.setText(" " + coordinate.toString(ctx, false, false, false) + " ");
        } else {
            t.setVisibility(View.GONE);
        }
    }

    @Override
    public void handleGpsChanged() {
        // Keeps the latest fix from GPSActivity in gpsPosition. Only a valid fix moves the
        // current-position icon and refreshes the text.
        gpsPosition = getGpsLocation();
        if (gpsPosition != null && gpsPosition.isValid()) {
            mapFragment.getMapAsync(gMap -> {
                placeCurrentPositionIcon(gMap, gpsPosition);

                showLocationText();
            });
        }
    }

    // polygons and tracks

    public void placePolygon(GoogleMap gMap, final ArrayList<Coordinate> coordinateList,
                                    final int color, final String name) {
        // Area outlines are drawn as closed polylines through putTrack, not as filled polygons.
        putTrack(gMap, coordinateList, color, name, true);
    }

    /**
     * Builds the line from the coordinates. For polygons, the first point is appended when the
     * list does not already end on it. A non-empty name makes the line clickable and is stored as
     * its tag, which the click listener shows as a toast. An empty list with isPolygon set throws
     * from get(0).
     */
    public void putTrack(GoogleMap gMap, final ArrayList<Coordinate> coordinateList,
                         final int color, final String name, final boolean isPolygon) {

        // assemble points
        final ArrayList<LatLng> polygonPoints = new ArrayList<>();
        // create polygon
        for (int i = 0; i < coordinateList.size(); i++) {
            final Coordinate coordinate = coordinateList.get(i);
            final String lat = Double.toString(coordinate.getLatitude());
            if (lat.contains("5.18452917")) {
                ToastCompat.makeText(ctx, "bla", Toast.LENGTH_SHORT).show();
            }
            polygonPoints.add(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()));
        }
        if (isPolygon) {

            if (!coordinateList.get(0)
                    .equals(coordinateList.get(coordinateList.size() - 1))) {
                polygonPoints.add(coordinate2LatLng(coordinateList.get(0)));
            }
        }

        // draw polygon
        final PolylineOptions options = new PolylineOptions();
        options.color(color);

        options.width(6);
        options.addAll(polygonPoints);
        options.clickable(!name.isEmpty());

        Polyline p = gMap.addPolyline(options);
        p.setTag(name);
    }

    // place track
    public void placeTrack(GoogleMap gMap, final ArrayList<Coordinate> coordinateList,
                                  final int color, final String trackName) {
        // An open line with no closing point; toonTracks draws tracks through here in red with no
        // name.
        putTrack(gMap, coordinateList, color, trackName, false);
    }

    /**
     * A black two-point line that is recorded in polylineList so drawGrid can remove it.
     */
    public void drawLine(GoogleMap gMap, final Coordinate startCoordinate,
                                final Coordinate endCoordinate) {
        // create point list
        final ArrayList<LatLng> polygonPoints = new ArrayList<>();
        polygonPoints.add(new LatLng(
                startCoordinate.getLatitude(), startCoordinate.getLongitude()));
        polygonPoints.add(new LatLng(
                endCoordinate.getLatitude(), endCoordinate.getLongitude()));

        // draw line
        final PolylineOptions options = new PolylineOptions();
        options.color(Color.BLACK);
        options.width(6);
        options.addAll(polygonPoints);
        Polyline p = gMap.addPolyline(options);
        polylineList.add(p);
    }

    private void placeGeom(GoogleMap gMap, JSONObject jo, Coordinate c, int color) {
        placeGeom(gMap, jo, "", c, color, -1);
    }

    /**
     * The color2 used for drawing alternates across consecutive calls with the same pair. For
     * example, with blue1 and blue2 the first call draws blue1, the second blue2, the third blue1.
     * The four-argument form passes -1 and always draws color. Unknown types, parse errors and
     * shapes that are not usable fall through to an icon at c.
     */
    private void placeGeom(GoogleMap gMap, JSONObject jo, String name, Coordinate c, int color, int color2) {
        // alternate between color and color2 for consecutive geometries
        if (color2 == -1 || lastUsedColor != color) {
            color2 = color;
        }
        lastUsedColor = color2;

        JSONArray ja0, ja1, ja2;

        double x, y;

        try {
            String t = jo.getString("type").toLowerCase(Locale.US);
            switch (t) {
                case "polygon":

                    ArrayList<Coordinate> polygonPoints = new ArrayList<>();
                    JSONArray geomJA = jo.getJSONArray("coordinates");

                    // Only the outer ring is drawn, including its closing vertex, and holes are
                    // ignored.
                    ja0 = geomJA.getJSONArray(0);
                    for (int i = 0; i < ja0.length(); i++) {
                        ja1 = ja0.getJSONArray(i);
                        x = ja1.getDouble(0);
                        y = ja1.getDouble(1);
                        polygonPoints.add(new Coordinate(y, x));
                    }
                    placePolygon(gMap, polygonPoints, color2, name);
                    return;
                case "multipolygon":
                    // voor locus
                    geomJA = jo.getJSONArray("coordinates");
                    // Every ring of every polygon is drawn as its own outline, holes included.
                    for (int i = 0; i < geomJA.length(); i++) {
                        ja0 = geomJA.getJSONArray(i);
                        for (int j = 0; j < ja0.length(); j++) {
                            polygonPoints = new ArrayList<>();
                            ja1 = ja0.getJSONArray(j);
                            for (int k = 0; k < ja1.length(); k++) {
                                ja2 = ja1.getJSONArray(k);
                                x = ja2.getDouble(0);
                                y = ja2.getDouble(1);
                                polygonPoints.add(new Coordinate(y, x));
                            }
                            placePolygon(gMap, polygonPoints, color2, name);

                        }
                    }
                    return;
                case "multilinestring":
                    geomJA = jo.getJSONArray("coordinates");
                    for (int i = 0; i < geomJA.length(); i++) {
                        polygonPoints = new ArrayList<>();

                        ja0 = geomJA.getJSONArray(i);
                        for (int j = 0; j < ja0.length(); j++) {
                            ja1 = ja0.getJSONArray(j);
                            x = ja1.getDouble(0);
                            y = ja1.getDouble(1);
                            polygonPoints.add(new Coordinate(y, x));
                        }

                        placeTrack(gMap, polygonPoints, color2, name);
                    }
                    return;
                case "linestring":
                    // voor locus
                    polygonPoints = new ArrayList<>();
                    geomJA = jo.getJSONArray("coordinates");
                    for (int i = 0; i < geomJA.length(); i++) {
                        ja0 = geomJA.getJSONArray(i);
                        x = ja0.getDouble(0);
                        y = ja0.getDouble(1);
                        polygonPoints.add(new Coordinate(y, x));
                    }
                    placeTrack(gMap, polygonPoints, color2, name);
                    return;
                case "point":
                    geomJA = jo.getJSONArray("coordinates");

                    x = geomJA.getDouble(0);
                    y = geomJA.getDouble(1);

                    Coordinate co = new Coordinate(y, x);

                    // Points drawn with a location color get a pointer icon. Otherwise the icon
                    // follows the base color: blue project, green visit, red observation, yellow
                    // sample. Any other color draws nothing.
                    if (color2 == ContextCompat.getColor(ctx, R.color.purple)
                            || color2 == ContextCompat.getColor(ctx, R.color.location_blue_1)
                            || color2 == ContextCompat.getColor(ctx, R.color.location_blue_2)) {
                            placeIcon(gMap, co, R.drawable.ic_location_pointer, 0.16f, 1f, name);
                        } else {
                         switch (color2) {
                            case Color.BLUE:
                                placeIcon(gMap, co, R.drawable.location_project, 0.5f, 0.5f, name);
                                break;
                            case Color.GREEN:
                                placeIcon(gMap, co, R.drawable.location_visit, 0.5f, 0.5f, name);
                                break;
                            case Color.RED:
                                placeIcon(gMap, co, R.drawable.location_observation, 0.5f, 0.5f, name);
                                break;
                            case Color.YELLOW:
                                placeIcon(gMap, co, R.drawable.location_sample, 0.5f, 0.5f, name);
                                break;
                        }

                    }
                    return;
                default:
                    break;
            }
        } catch (JSONException e) {
            F.debugLog(ctx, "placeGeom", e);
        }

        // no usable geometry, then place an icon at c
        if (c != null && c.isValid()) {
            // Reached only when the geometry gave nothing to draw. The icon is picked by color in
            // the same way as for points, with an empty label.
            switch (color2) {
                case Color.BLUE:
                    placeIcon(gMap, c, R.drawable.location_project, 0.5f, 0.5f, "");
                    break;
                case Color.GREEN:
                    placeIcon(gMap, c, R.drawable.location_visit, 0.5f, 0.5f, "");
                    break;
                case Color.RED:
                    placeIcon(gMap, c, R.drawable.location_observation, 0.5f, 0.5f, "");
                    break;
                case Color.YELLOW:
                    placeIcon(gMap, c, R.drawable.location_sample, 0.5f, 0.5f, "");
                    break;
            }
        }
    }

    /**
     * Fits the camera to the bounds of every vertex. Polygon and multipolygon use outer rings
     * only; lines use every point. A point is centered at zoom 17 instead. An unknown type leaves
     * the builder empty, build() throws, and the exception is only logged.
     */
    private void centerOnGeom(GoogleMap gMap, JSONObject jo) {
        if (jo == null) {
            return;
        }

        try {
            String geomType = jo.getString("type");
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            JSONArray geomJA;
            double x, y;
            JSONArray ja0, ja1, ja2;

            if (geomType.toLowerCase(Locale.US).equals("polygon")) {
                geomJA = jo.getJSONArray("coordinates").getJSONArray(0);

                for (int i = 0; i < geomJA.length(); i++) {
                    ja1 = geomJA.getJSONArray(i);
                    x = ja1.getDouble(0);
                    y = ja1.getDouble(1);
                    builder.include(new LatLng(y, x));
                }
            } else if (geomType.toLowerCase(Locale.US).equals("multipolygon")) {
                F.debugLog(ctx, jo.toString(), false);

                geomJA = jo.getJSONArray("coordinates");

                for (int i = 0; i < geomJA.length(); i++) {
                    ja0 = geomJA.getJSONArray(i).getJSONArray(0);
                    for (int j = 0; j < ja0.length(); j++) {
                        ja1 = ja0.getJSONArray(j);
                        x = ja1.getDouble(0);
                        y = ja1.getDouble(1);
                        builder.include(new LatLng(y, x));
                    }
                }
            } else if (geomType.toLowerCase(Locale.US).equals("multilinestring")) {
                geomJA = jo.getJSONArray("coordinates");
                for (int i=0; i< geomJA.length(); i++) {
                    ja1 = geomJA.getJSONArray(i);
                    for (int j=0; j< ja1.length(); j++) {
                        ja2 = ja1.getJSONArray(j);
                        x = ja2.getDouble(0);
                        y = ja2.getDouble(1);
                        builder.include(new LatLng(y, x));
                    }
                }
            } else if (geomType.toLowerCase(Locale.US).equals("linestring")) {
                geomJA = jo.getJSONArray("coordinates");

                for (int i = 0; i < geomJA.length(); i++) {
                    ja1 = geomJA.getJSONArray(i);
                    x = ja1.getDouble(0);
                    y = ja1.getDouble(1);
                    builder.include(new LatLng(y, x));
                }
            } else if (geomType.toLowerCase(Locale.US).equals("point")) {
                geomJA = jo.getJSONArray("coordinates");
                    x = geomJA.getDouble(0);
                    y = geomJA.getDouble(1);

                setPosition(gMap, new Coordinate(y, x));
                setZoom(gMap, 17);
                return;
            }

            // Zoom is clamped to the source's range after the animation, in fitToCoordinates.
            fitToCoordinates(gMap, builder.build());
        } catch (Exception e) {
            F.debugLog(ctx, "centerOnGeom", e);
        }
    }

    private void centerOnGPS(GoogleMap gMap) {
        if (gpsPosition != null && gpsPosition.isValid()) {
            // Zooms to the stored map zoom, clamped to the current source. Without a valid fix it
            // shows a toast and falls back to the project geometry.
            float zoom = F.boundedFloat(new Settings(ctx)
                    .getKaartZoom(), zoomMin, zoomMax);
            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(F.coordinate2LatLng(gpsPosition), zoom));
        } else {
            ToastCompat.makeText(ctx, R.string.NO_LOCATION, Toast.LENGTH_SHORT).show();
            LocationDB locationDB = new LocationDB(ctx).open();
            JSONObject gjo = locationDB.getGeom(JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_LOCATION_ID));
            locationDB.close();
            centerOnGeom(gMap, gjo);
        }
    }

    /**
     * Passing the screen width and height lets the bounds update run before the map has been laid
     * out, with 10 px padding. When the animation finishes, a zoom outside the source's range is
     * animated back. Example: a tiny area fitted at 23 on a 3..21 source goes back to 21.
     */
    public void fitToCoordinates(final GoogleMap gMap, final LatLngBounds bounds) {
        gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, F.screenWidth(this), F.screenHeight(this), 10),
                new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        // zoomlevel naar pas zoombox naar boven of onder
                        // aan
                        float curZoom = gMap.getCameraPosition().zoom; // current zoom level
                        float boundedZoom = F.boundedFloat(curZoom, zoomMin, zoomMax);
                        if (curZoom != boundedZoom) {
                            gMap.animateCamera(CameraUpdateFactory.zoomTo(boundedZoom));
                            setScaleBar(gMap);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    private void toonTracks(GoogleMap gMap) {
        // Draws nothing unless the setting is on. Each stored track of this project and visit
        // becomes a red line with no name, so it is not clickable.
        if (settings.getShowTrack()) {
            F.debugLog(ctx, "toon track");
            if (!trackDrawing) {
                F.debugLog(ctx, "drawing");
                trackDrawing = true;
                // show tracks
                final TrackDB trackDB = new TrackDB(ctx).open();
                ArrayList<ArrayList<Coordinate>> tracks = trackDB.trackList(projectJSON, visitId);
                trackDB.close();

                for (int i = 0; i < tracks.size(); i++) {
                    placeTrack(gMap, tracks.get(i), Color.RED, "");
                }
                trackDrawing = false;
            }
        }
    }

    /**
     * Cancels pending callbacks first, because onMapReady and onResume both call this and would
     * otherwise start two loops. The runnable repeats every second until stopShowLocationTimer
     * sets the flag, and it keeps using the gMap passed in here.
     */
    protected void setShowLocationTimer(final GoogleMap gMap) {
        taskHandler.removeCallbacksAndMessages(null);
        stopShowLocationTimer = false;
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // gps on map
                showLocationText();

                setButtons();
                placeCurrentPositionIcon(gMap, gpsPosition);

                // herhaal na 1 sec
                if (!stopShowLocationTimer) {
                    taskHandler.postDelayed(this, 1000L); }
            }
        };
        taskHandler.postDelayed(r, 1000L);
    }

    /**
     * The flag stops a runnable that is already running from posting itself again, and removing
     * the callbacks drops the one that is waiting.
     */
    protected void stopShowLocationTimer() {
        stopShowLocationTimer = true;
        taskHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        mapOnStop();
    }

    /**
     * Sets button state and visibility from modus and drawModus. Example: mode 5 shows the select
     * and drawing buttons and hides the species and save-plus buttons. Modes 7 and 8 make select
     * INVISIBLE, keeping its space, and enable save plus only in marker mode with a location and a
     * species set.
     */
    private void setButtons() {
        Settings settings = new Settings(ctx);
        boolean selectEnabled = locationSelected();
        boolean savePlusEnabled = false;

        int drawing_buttons = View.GONE; // visible or gone
        int select_button = View.GONE; // visible, invisible or gone
        int species_buttons = View.GONE; // visible or gone, also used for save plus

        F.setButtonOnOff(ctx, R.id.ivLayers, true, true);

        switch (modus) {
            case 4:
                savePlusEnabled = drawModus == 3 && saveOk() && speciesToSaveId > 0;
                selectEnabled = saveOk();
                select_button = View.VISIBLE;
                species_buttons = View.VISIBLE;
                drawing_buttons = View.VISIBLE;
                break;
            case 5:
                select_button = View.VISIBLE;
                drawing_buttons = View.VISIBLE;
                break;
            case 6:
                species_buttons = View.VISIBLE;
                break;
            case 7:
            case 8:
                savePlusEnabled = drawModus == 3 && saveOk();
                selectEnabled = false;
                select_button = View.INVISIBLE;
                species_buttons = View.VISIBLE;
                break;
            default:
                selectEnabled = false;
                break;
        }

        F.setButtonOnOff(ctx, R.id.ivSelectSpecies, true, true);
        F.setButtonOnOff(ctx, R.id.ivSavePlus, savePlusEnabled, true);
        F.setButtonOnOff(ctx, R.id.ivSelect, selectEnabled, true);

        F.setButtonOnOff(ctx, R.id.ivPolygon, drawModus == 1, false);
        F.setButtonOnOff(ctx, R.id.ivMultiline, drawModus == 2, false);
        F.setButtonOnOff(ctx, R.id.ivMarker, drawModus == 3, false);
        // The eraser is off in marker mode, where placing a new marker already replaces the old
        // one.
        F.setButtonOnOff(ctx, R.id.ivEraser, drawModus != 3, true);

        F.setButtonOnOff(ctx, R.id.ivObs, true, true);
        findViewById(R.id.ivSelectSpecies)
                .setVisibility(species_buttons);

        findViewById(R.id.tvSpecies)
                .setVisibility(speciesToSaveId > 0 ? species_buttons : View.GONE);

        findViewById(R.id.rlDrawButtons)
                .setVisibility(drawing_buttons);

        findViewById(R.id.ivSavePlus)
                .setVisibility(species_buttons);

        findViewById(R.id.ivObs)
                .setVisibility(settings.getShowWaarnemingen() ? View.VISIBLE : View.GONE);

        findViewById(R.id.ivSelect)
                .setVisibility(select_button);

        setSpeciesText(speciesToSaveId, activityToSaveId);
    }

    /**
     * Modes 4 and 5 need a complete location, and modes 7 and 8 also need a species. Every other
     * mode returns true.
     */
    private boolean saveOk() {
        switch (modus) {
            case 4:
            case 5:
                return locationSelected();
            case 7:
            case 8:
                return locationSelected() && speciesToSaveId != 0;
        }
        return true;
    }

    /**
     * A complete location needs at least 3 vertices for a polygon, 2 for a line and 1 for a
     * marker. Example: two markers in polygon mode return false.
     */
    private boolean locationSelected() {
        if (locationMarkerList == null) {
            locationMarkerList = new ArrayList<>();
        }

        boolean gps4polygon = drawModus == 1 && locationMarkerList.size() >= 3;
        boolean gps4multiline = drawModus == 2 && locationMarkerList.size() >= 2;
        boolean gps4marker = drawModus == 3 && locationMarkerList.size() >= 1;

        return (gps4polygon || gps4multiline || gps4marker);
    }

    /**
     * Returns a coordinate only in marker mode with at least one marker, otherwise null.
     */
    private Coordinate getSelectedLocation() {
        Coordinate coordinate = null;
        if (drawModus == 3) {
            if (locationMarkerList != null && locationMarkerList.size() >= 1) {
                final LatLng position = locationMarkerList.get(0)
                        .getPosition();
                coordinate = new Coordinate(position.latitude, position.longitude);
            }
        }
        return coordinate;
    }

    /**
     * Does nothing when there are no markers; otherwise drawLocation replaces the preview.
     */
    private void redrawMarkerList(GoogleMap gMap) {
        if (locationMarkerList != null && !locationMarkerList.isEmpty()) {
            drawLocation(gMap);
        }
    }

    /**
     * The result is always RESULT_CANCELED and carries whether an observation was saved. In modes
     * 4 to 6 the user is asked to confirm unless an observation was already saved; other modes
     * close at once.
     */
    @Override
    public void onBackPressed() {
        final Intent intent = getIntent();
        intent.putExtra("kaart_wn_opgevoerd", waarnemingIngevoerd);
        setResult(RESULT_CANCELED, intent);

        switch (modus) {
            case 4:
            case 5:
            case 6: {
                if (waarnemingIngevoerd) {
                    // close directly
                    stopShowLocationTimer();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                } else {
                    new AlertDialog.Builder(this)
                            .setIcon(R.drawable.alert)
                            .setTitle(R.string.CLOSE_MAP)
                            .setMessage(R.string.CLOSE_MAP1)
                            .setPositiveButton(R.string.YES, (dialog, which) -> {
                                stopShowLocationTimer();
                                setResult(RESULT_CANCELED, intent);
                                finish();
                            })
                            .setNegativeButton(R.string.NO, null)
                            .show();
                }
                break;
            }
            default:
                // close directly
                stopShowLocationTimer();
                setResult(RESULT_CANCELED, intent);
                finish();
        }
    }

    /**
     * Marker objects cannot go into a Bundle, so the TempMarker tags of the chosen markers (lat,
     * lon, text) are saved together with drawModus.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        F.debugLog(ctx, "onSaveInstanceState");

        // temp markers, drawmodus
        if (locationMarkerList != null) {
            // handig voor serializable
            ArrayList<TempMarker> sl = new ArrayList<>();
            for (final Marker marker : locationMarkerList) {
                if (marker.getTag() != null) {
                    sl.add((TempMarker) marker.getTag());
                }
            }
            savedInstanceState.putSerializable("markers", sl);
        }
        savedInstanceState.putInt("drawModus", drawModus);

        super.onSaveInstanceState(savedInstanceState);
        F.debugLog(ctx, "onSaveInstanceState end");
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        F.debugLog(ctx, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        // temp markers, modus
        drawModus = savedInstanceState.getInt("drawModus");

        locationMarkerList = new ArrayList<>(); // otherwise first marker is added multiple times
        // Markers are placed again once the map is ready, in their saved order.
        mapFragment.getMapAsync(gMap -> {

            @SuppressWarnings("unchecked") final ArrayList<TempMarker> sl = (ArrayList<TempMarker>) savedInstanceState
                    .getSerializable("markers");
            if (sl != null) {
                for (final TempMarker marker : sl) {
                    if (marker != null) {
                        placeChosenPositionIcon(gMap, new Coordinate(marker.getLat(), marker.getLon()));
                    }
                }
            }
            redrawMarkerList(gMap);
        });
        F.debugLog(ctx, "onRestoreInstanceState end");
    }

    /**
     * Builds a new observation with a fresh random UUID, abundance "1", today's date, the local
     * time padded to HH:MM:SS (9:05:07 gives "09:05:07"), the first marker's position and the
     * extras passed in. It also replaces the observationJSON field. With no marker, get(0) throws
     * and an empty object is returned.
     */
    private JSONObject getObservationJSON() {
        Date dt = new Date();
        observationJSON = new JSONObject();

        try {
            observationJSON = new JSONObject();

            observationJSON.put(Constants.JSON_OBSERVATION_ID, UUID.randomUUID().toString());

            observationJSON.put(Constants.JSON_OBSERVATION_SPECIES_ID, speciesToSaveId);
            observationJSON.put(Constants.JSON_OBSERVATION_ACTIVITY_ID, activityToSaveId);
            observationJSON.put(Constants.JSON_OBSERVATION_LIFESTAGE_ID, lifestageId);
            observationJSON.put(Constants.JSON_OBSERVATION_SCALE_ID, scaleId);
            observationJSON.put(Constants.JSON_OBSERVATION_SCALECODE_ID, scaleCodeId);
            observationJSON.put(Constants.JSON_OBSERVATION_SUBJECT_ID, subjectId);

            observationJSON.put(Constants.JSON_OBSERVATION_ABUNDANCE, "1");
            observationJSON.put(Constants.JSON_OBSERVATION_DATE, Constants.df.format(dt));

            observationJSON.put(Constants.JSON_OBSERVATION_TIME, F.paddedZeros(dt.getHours(), 2) + ":"
                    + F.paddedZeros(dt.getMinutes(), 2) + ":"
                    + F.paddedZeros(dt.getSeconds(), 2));

            observationJSON.put(Constants.JSON_OBSERVATION_LONGITUDE, locationMarkerList.get(0).getPosition().longitude);
            observationJSON.put(Constants.JSON_OBSERVATION_LATITUDE, locationMarkerList.get(0).getPosition().latitude);
            observationJSON.put(Constants.JSON_OBSERVATION_INFO, info);
            observationJSON.put(Constants.JSON_OBSERVATION_SEX, sex);

            return observationJSON;
        } catch (Exception e) {
            F.debugLog(ctx, "setObservationJSON: " + e.toString(), true);
            return new JSONObject();
        }
    }

    /**
     * Shows the label F.getSpeciesText builds for the current species and activity.
     */
    private void setSpeciesText(int speciesId, int activityId) {
        TextView tvSpecies = findViewById(R.id.tvSpecies);
        String text = F.getSpeciesText(ctx, speciesId, activityId);
        tvSpecies.setText(text);
    }

    /**
     * The grid depends on the visible area, so it is redrawn only when the camera stops moving,
     * not on every frame.
     */
    @Override
    public void onCameraIdle() {
        mapFragment.getMapAsync(gMap -> {
            // redraw only for map idle
            if (settings.getGridType() != 0) {
                drawGrid(gMap, settings.getGridType());
            }
        });
    }

    private void drawGrid(GoogleMap gMap, int gridType) {

        // remove all
        if (polylineList != null && !polylineList.isEmpty()) {
            // Old grid lines are removed first, so a grid that is too dense or invalid leaves
            // nothing drawn.
            for (Polyline l : polylineList) {
                l.remove();
            }
        }
        polylineList = new ArrayList<>();

        if (gridType == 0) {
            return;
        }

        final LatLngBounds boundingBoxVisible = gMap.getProjection().getVisibleRegion().latLngBounds;

        Coordinate start = new Coordinate(boundingBoxVisible.southwest.latitude, boundingBoxVisible.southwest.longitude);
        Coordinate end = new Coordinate(boundingBoxVisible.northeast.latitude, boundingBoxVisible.northeast.longitude);

        if (start.isValid() && end.isValid()) {
            Coordinate.RD startRD = start.toRD();
            Coordinate.RD endRD = end.toRD();

            int startX, startY, endX, endY;
            // Snaps the visible corners outward to grid multiples. Example with gridType 1000: x
            // from 155300 to 157800 gives startX 155000 and endX 158000.
            startX = startRD.x / gridType * gridType;
            startY = startRD.y / gridType * gridType;
            endX = (1 + endRD.x / gridType) * gridType;
            endY = (1 + endRD.y / gridType) * gridType;

            // add one on left and top
            startX -= endX - startX;
            startY -= endY - startY;

            // add one on right and end
            endX += endX - startX;
            endY += endY - startY;

            // lines each gridType meters, at most 100 in each direction
            if ((endX - startX) / gridType > 100) {
                return;
            }
            if ((endY - startY) / gridType > 100) {
                return;
            }

            // Vertical lines run at each grid x across the whole padded height, and horizontal
            // lines at each grid y across the whole width, converted back from RD to map
            // coordinates.
            for (int x = startX; x <= endX; x += gridType) {
                drawLine(gMap, Coordinate.fromRD(x, startY), Coordinate.fromRD(x, endY));
            }

            for (int y = startY; y <= endY; y += gridType) {
                drawLine(gMap, Coordinate.fromRD(startX, y), Coordinate.fromRD(endX, y));
            }
        }
    }
}
