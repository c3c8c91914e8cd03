/*
 * Gives typed getters and setters for the app's settings, all kept in one private
 * SharedPreferences file, with each key and default read from string resources through the stored
 * Context. Most numbers are stored as strings and parsed on every read. Booleans use getBoolean
 * with a default parsed from a resource string, and coordinates are stored as floats. Every write
 * goes through an editor and apply(). Some getters repair or fill in values as they read:
 * getSDCard falls back to a usable storage directory and saves it through setSDCard, getInstanceId
 * creates and stores an id on first use, and getZoomNivo moves a value from the "zoom_level" entry
 * to the current key.
 */
package nl.selriro.wrnpro.instellingen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.domein.Coordinate;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Settings {

  /**
   * Preferences file behind every getter and setter; it is opened once in the constructor and
   * shared by all methods.
   */
  private final SharedPreferences   settings;
  /**
   * Used to resolve the resource keys and defaults, for the external files directory, and for
   * debug logging.
   */
  private final Context ctx;

  public Settings(Context c) {
    settings = c.getSharedPreferences("nl.selriro.wrnpro_preferences", Context.MODE_PRIVATE);
    ctx = c;
  }

  /**
   * Same lookup as getString below; the track and GPS accessors use this name, the other accessors
   * use getString.
   */
  private String getResourceString(int id) {
    return ctx.getString(id);
  }

  private String getString(int id) {
    return ctx.getString(id);
  }

  /**
   * Reads the stored notation and accepts it only if it appears in the latlong_notatie_waarden
   * array, comparing case-sensitively; any other stored value, such as one no longer in the array,
   * yields "dg".
   */
  public String getLatlongNotatie() {
    String latlongId = ctx.getResources().getString(R.string.latlong_notatie_key);
    String latlongDef = ctx.getResources().getString(R.string.latlong_notatie_def);
    String latlong = settings.getString(latlongId, latlongDef);
    String[] lalongItems = ctx.getResources().getStringArray(R.array.latlong_notatie_waarden);
    boolean isDefined = false;
    for (String item : lalongItems) {
      if (latlong.equals(item)) {
        isDefined = true;
        break;
      }
    }
    if (! isDefined) { latlong = "dg"; }
    return latlong;
  }

  /**
   * Stored as a string; after parsing, only 0, 1 and 2 are kept, and anything outside that range
   * becomes 0, so a stored "5" or "-1" returns 0.
   */
  public int getGrid() {
    String key = getString(R.string.locatie_notatie_key);
    String locatieNotatie = settings.getString(key, getString(R.string.locatie_notatie_def));
    int result = F.toIntSafe(locatieNotatie);
    if ((result < 0) || (result > 2) ) { result = 0; }
    return result;
  }

  public String getVasteLat() {
    return settings.getString(getString(R.string.vaste_lat_key),
                              getString(R.string.vaste_lat_def));
  }

  public String getVasteLon() {
    return settings.getString(getString(R.string.vaste_lon_key),
                              getString(R.string.vaste_lon_def));
  }

  public String getSDCard() {
    return getSDCard(true);
  }

  /**
   * With check false, the stored string is returned exactly as saved, even if it is empty or not a
   * directory. With check true, an empty or non-directory path is replaced by the sdcard_def
   * resource; if that is empty too, the app's external files directory is used, or the external
   * storage root when that is null, with "/" appended, and that path is saved. A non-empty
   * resource default is returned without being checked or saved.
   */
  public String getSDCard(boolean check) {
    String result = "";
    boolean dirExists = true;
    try {
      result = settings.getString(getString(R.string.sdcard_key),
          getString(R.string.sdcard_def));
    } catch (Exception e) {
    }

    // setSDCard reads the old value through this unchecked branch; reading with checking on would
    // make a missing directory call setSDCard again.
    if (! check) { return result; }

    if (result.equals("") ) { dirExists = false ;   }
    File dir = new File(result);
    boolean isDir = dir.isDirectory();
    if (! isDir) { dirExists = false ; }
    if (! dirExists) {
      result = "";
      try {
        result = getString(R.string.sdcard_def);
      } catch (Exception e) {
      }
      if (result.equals("") ) {
        File extRoot= ctx.getExternalFilesDir(null);
        if (extRoot == null) { extRoot = Environment.getExternalStorageDirectory(); }
        result = extRoot.getAbsolutePath() + "/";
        // move is false because this is a fallback location and no data folder is being moved.
        setSDCard(result, false);
      }
    }
    return result;
  }

  /**
   * Adds a trailing slash first, so "/storage/x" and "/storage/x/" count as the same path and a
   * call with the current value returns true without writing. The new path is saved before any
   * move. When move is true, the "wrnpro/" subfolder is moved from the old root to the new one; if
   * that throws IOException, the old path is written back and false is returned.
   */
  public boolean setSDCard(String sdCard, boolean move) {
    if (! sdCard.endsWith("/")) { sdCard += "/"; }
    // Reads the raw stored value without the directory check; see getSDCard.
    String oldSdCard = getSDCard(false);
    if (oldSdCard.equals(sdCard)) { return true; }
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(getString(R.string.sdcard_key), sdCard);
    editor.apply();
    boolean result = true;
    if (move) {
      try {
        File source =  new File(oldSdCard + "wrnpro/");
        File dest   =  new File(sdCard + "wrnpro/");
        F.moveDirectory(ctx, source, dest);
      } catch (IOException e) {
        editor.putString(getString(R.string.sdcard_key), oldSdCard);
        editor.apply();
        result = false;
      }
    }
    return result;
  }

  /**
   * Any exception from the lookup or the parse is logged and the zoom is taken from the
   * kaart_zoom_def resource instead.
   */
  public int getKaartZoom() {
    int result;
    try {
      result = F.toIntSafe(settings.getString(getString(R.string.kaart_zoom_key),
          getString(R.string.kaart_zoom_def)));
    } catch (Exception e) {
      F.debugLog(ctx, "zoom", e);
      result = F.toIntSafe(getString(R.string.kaart_zoom_def));
    }
    return result;
  }

  public String getOsmLocation() {
    return settings.getString(getString(R.string.osm_location_key),
                              getString(R.string.osm_location_def));
  }

  public void setOsmLocation(String osmLocation) {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putString(getString(R.string.osm_location_key), osmLocation);
    editor.apply();
  }

  /**
   * An empty stored name, such as an empty default, is replaced by the GOOGLE_SAT_MAPS string
   * resource.
   */
  public String getKaartnaam() {
    String kaartnaam = settings.getString(getString(R.string.kaartnaam_key),
                                          getString(R.string.kaartnaam_def));
    if (kaartnaam.length() == 0) {
      kaartnaam = getString(R.string.GOOGLE_SAT_MAPS);
    }
    return kaartnaam;
  }

  public void setKaartnaam(String  name) {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putString(getString(R.string.kaartnaam_key), name);
    editor.apply();
  }

  public int getMaxAfwijking() {
    return F.toIntSafe(settings.getString(getString(R.string.max_afwijking_key),
                       getString(R.string.max_afwijking_def)));
  }

  public Coordinate getVasteLocatie() {
    double lat = F.toDoubleSafe(this.getVasteLat());
    double lon = F.toDoubleSafe(this.getVasteLon());
    return new Coordinate(lat, lon, 0);
  }

  /**
   * Writes both parts with Double.toString in one editor, so getVasteLocatie reads back the same
   * decimal text.
   */
  public void setVasteLocatie(Coordinate ll) {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putString(getString(R.string.vaste_lon_key),
                     Double.toString(ll.getLongitude()));
    editor.putString(getString(R.string.vaste_lat_key),
                     Double.toString(ll.getLatitude()));
    editor.apply();
  }

  /**
   * An empty stored name becomes the UNKNOWN resource string, so callers such as getUseProd never
   * see an empty name.
   */
  public String getCompanyName() {
    String companyName = settings.getString(getString(R.string.login_company_key), getString(R.string.login_company_def));
    if (companyName.length() == 0) {
      companyName = getString(R.string.UNKNOWN);
    }
    return companyName;
  }

  public void setCompanyName(String companyName) {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putString(getString(R.string.login_company_key), companyName);
    editor.apply();
  }

  public String getServerUrl() {
    return settings.getString(getString(R.string.server_url_key), getString(R.string.server_url_def));
  }

  public String getDriveUrl() {
    // Unlike the other accessors, the default here is the Drive client library's DEFAULT_ROOT_URL
    // constant rather than a resource.
    return settings.getString(getString(R.string.drive_url_key), Drive.DEFAULT_ROOT_URL);
  }

  /**
   * An empty user name is replaced by the UNKNOWN resource string, as in getCompanyName.
   */
  public String getUserName() {
    String invoerder = settings.getString(getString(R.string.login_user_key), getString(R.string.login_user_def));
    if (invoerder.length() == 0) {
      invoerder = getString(R.string.UNKNOWN);
    }
    return invoerder;
  }

  public void setUserName(String userName) {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putString(getString(R.string.login_user_key), userName);
    editor.apply();
  }

  public String getPassword() {
    return settings.getString(getString(R.string.login_password_key),
                              getString(R.string.login_password_def));
  }

  public void setPassword(String password) {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putString(getString(R.string.login_password_key), password);
    editor.apply();
  }

  /**
   * Reads the same key and default as getSecundaireSoortnaam.
   */
  public boolean showSecundaireSoortnaam() {
    return  settings.getBoolean(getString(R.string.secundaire_soortnaam_key),
                                Boolean.parseBoolean(getString(R.string.secundaire_soortnaam_def)));
  }

  public String getSorteerSoorten() {
    return settings.getString(getString(R.string.sorteer_soorten_key),
                               getString(R.string.sorteer_soorten_def));
  }

  public boolean rememberSpeciesOn() {
    return  settings.getBoolean(getString(R.string.remember_species_key),
                                Boolean.parseBoolean(getString(R.string.remember_species_def)));
  }

  public boolean rememberProtocolVariablesOn() {
      return  settings.getBoolean(getString(R.string.remember_protocol_variables_key),
              Boolean.parseBoolean(getString(R.string.remember_protocol_variables_def)));
  }

  public boolean getBeginFilter() {
    return  settings.getBoolean(getString(R.string.filter_begin_key),
                                Boolean.parseBoolean(getString(R.string.filter_begin_def)));
  }

  public String getInvoerAlert()  {
    return settings.getString(getString(R.string.invoer_melding_key), getString(R.string.invoer_melding_def));
  }

  public String getPrimaireSoortnaam() {
    String key = getString(R.string.primaire_soortnaam_key);
    String def = getString(R.string.primaire_soortnaam_def);
    return settings.getString(key, def);
  }

  public boolean getSecundaireSoortnaam() {
    String key = getString(R.string.secundaire_soortnaam_key);
    boolean def = Boolean.parseBoolean(getString(R.string.secundaire_soortnaam_def));
    return settings.getBoolean(key, def);
  }

  /**
   * Only an exact "local" switches to "scientific"; any other stored value, including an
   * unexpected one, switches to "local".
   */
  public void togglePrimaireSoortnaam() {
    SharedPreferences.Editor editor = settings.edit();
    if (getPrimaireSoortnaam().equals("local")) {
      editor.putString(getString(R.string.primaire_soortnaam_key), "scientific");
    } else {
      editor.putString(getString(R.string.primaire_soortnaam_key), "local");
    }
    editor.apply();
  }

  /**
   * Reads the current value, with its resource default, before writing the opposite.
   */
  public void toggleSecundaireSoortnaam() {
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean(getString(R.string.secundaire_soortnaam_key), ! getSecundaireSoortnaam());
    editor.apply();
  }

  public String getLastVersion() {
    return settings.getString(getString(R.string.last_version_key),
                                         getString(R.string.last_version_def));
  }

  public void setLastVersion(String version) {
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(getString(R.string.last_version_key), version);
    editor.apply();
  }

  /**
   * Text that does not parse as a JSON object, including a default that is not valid JSON, gives
   * an empty JSONObject, so callers always get an object.
   */
  public JSONObject getSavedValues() {
    String jsonString = settings.getString(getString(R.string.saved_values_key), getString(R.string.saved_values_def));
    JSONObject result;
    try {
      result = new JSONObject(jsonString);
    } catch (JSONException e) {
      result = new JSONObject();
    }
    return result;
  }

  public void setSavedValues(JSONObject savedValues) {
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(getString(R.string.saved_values_key), savedValues.toString());
    editor.apply();
  }

  /**
   * Read, increment, write: a stored "4" is saved as "5" and 5 is returned. The counter is kept as
   * a string, like the other numbers here.
   */
  public int incObsBackupCounter() {
    int result = F.toIntSafe(settings.getString(getString(R.string.obs_backup_counter_key),
                                       getString(R.string.obs_backup_counter_def)));
    result++;
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(getString(R.string.obs_backup_counter_key), Integer.toString(result));
    editor.apply();
    return result;
  }

  public int getResizeFactor() {
    return F.toIntSafe(settings.getString(getString(R.string.resize_icons_key), getString(R.string.resize_icons_def)));
  }

  public int getBrightness() {
    // Unlike most numeric settings this one is stored with putInt/getInt; only the default is
    // parsed from a string resource.
    return settings.getInt(getString(R.string.brightness_key), F.toIntSafe(getString(R.string.brightness_def)));
  }

  public boolean getBrightnessOn() {
    return settings.getBoolean(getString(R.string.brightness_on_key), Boolean.parseBoolean(getString(R.string.brightness_on_def)));
  }

  /**
   * Returns false only when F.isTestVersion reports a test build and the company name equals one
   * of two literal names; every other case returns true.
   */
  public boolean getUseProd(Context context) {
    boolean result = true;
    String name = getCompanyName();
    if (F.isTestVersion(context)) {
      if ((name.equals("bsr")) || (name.equals("selriro"))) { result = false; }
    }
    return result;
  }

  public int getLocusExtraZoom() {
    return F.toIntSafe(settings.getString(getString(R.string.locus_extra_zoom_key),
                                          getString(R.string.locus_extra_zoom_def)));
  }

  public boolean isAccountChanged() {
    return settings.getBoolean(getString(R.string.account_changed_key),
                               Boolean.parseBoolean(getString(R.string.account_changed_def)));
  }

  public void setAccountChanged(boolean changed) {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putBoolean(getString(R.string.account_changed_key), changed);
    editor.apply();
  }

  /**
   * Before reading the current key, a value of 1 under "zoom_level" is saved as 2 under the
   * current key, and a value of 2 as 1. "zoom_level" is then set to "0", so the mapping runs once
   * and later calls skip the switch. apply() updates the in-memory values at once, so the read
   * below already sees the mapped value.
   */
  public int getZoomNivo() {
    String str = settings.getString("zoom_level", "0");
    int n = F.toIntSafe(str);
    switch (n) {
      case 1:  setZoomNivo(2); resetOldZoomNivo(); break;
      case 2:  setZoomNivo(1); resetOldZoomNivo(); break;
    }
    str = settings.getString(getString(R.string.zoom_nivo_key),
                                  getString(R.string.zoom_nivo_def));
    return F.toIntSafe(str);
  }

  public void resetOldZoomNivo() {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putString("zoom_level", "0");
    editor.apply();
  }

  public void setZoomNivo(int nivo) {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putString(getString(R.string.zoom_nivo_key), Integer.toString(nivo));
    editor.apply();
  }

  public boolean getShowTrack() {
    return  settings.getBoolean(getString(R.string.show_track_key),
            Boolean.parseBoolean(getString(R.string.show_track_def)));
  }

  public int getTrackMinDistance() {
    return F.toIntSafe(settings.getString(getString(R.string.track_min_dist_key),
                       getString(R.string.track_min_dist_def)));
  }

  public int getTrackMaxDistance() {
    return F.toIntSafe(settings.getString(getString(R.string.track_max_dist_key),
                       getString(R.string.track_max_dist_def)));
  }

  /**
   * Stored in minutes and returned in milliseconds: 5 becomes 300000. A stored value above 35791
   * exceeds the int range and wraps.
   */
  public int getTrackMaxTime() {
    int result = F.toIntSafe(settings.getString(getString(R.string.track_max_time_key),
                                                getString(R.string.track_max_time_def)));
    result = result * 60000; // van min. in ms.
    return result;
  }

  public boolean getSaveTrack() {
    return  settings.getBoolean(getString(R.string.track_save_key), Boolean.parseBoolean(getString(R.string.track_save_def)));
  }

  public void setTheme(int selectedTheme) {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putString(getString(R.string.theme_key), Integer.toString(selectedTheme));
    editor.apply();
  }

  public int getTheme() {
    return F.toIntSafe(settings.getString(getString(R.string.theme_key), getString(R.string.theme_def)));
  }

  /**
   * Theme 2 is the one treated as dark; the themes are stored as strings, like the value written
   * by setTheme.
   */
  public boolean darkThemeSelected() {
    return (this.getTheme() == 2);
  }

  public boolean getShowWaarnemingen() {
    return  settings.getBoolean(getString(R.string.show_waarnemingen_key),
                                Boolean.parseBoolean(getString(R.string.show_waarnemingen_def)));
  }

  public void setShowWaarnemingen(boolean show) {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putBoolean(getString(R.string.show_waarnemingen_key), show);
    editor.apply();
  }

  public boolean getShowGeoms() {
    return  settings.getBoolean(getString(R.string.show_geoms_key),
            Boolean.parseBoolean(getString(R.string.show_geoms_def)));
  }

  public void setShowGeoms(boolean showGeoms) {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putBoolean(getString(R.string.show_geoms_key), showGeoms);
    editor.apply();
  }

  public String getUpdateDateBasic() {
    return settings.getString(getString(R.string.update_date_basic_key),
                              getString(R.string.update_date_basic_def));
  }

  public void setUpdateDateBasic(String updateDateBasic) {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putString(getString(R.string.update_date_basic_key), updateDateBasic);
    editor.apply();
  }

  public String getUpdateDateProjects() {
    return settings.getString(getString(R.string.update_date_projects_key),
                              getString(R.string.update_date_projects_def));
  }

  public void setUpdateDateProjects(String updateDateProjects) {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putString(getString(R.string.update_date_projects_key), updateDateProjects);
    editor.apply();
  }

  public String getUdateDateOsm() {
    return settings.getString(getString(R.string.update_date_osm_key),
                              getString(R.string.update_date_osm_def));
  }

  public void setUpdateDateOsm(String date) {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putString(getString(R.string.update_date_osm_key), date);
    editor.apply();
  }

  public String getUdateDateTop25() {
    return settings.getString(getString(R.string.update_date_top25_key),
        getString(R.string.update_date_top25_def));
  }

  public void setUpdateDateTop25(String date) {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putString(getString(R.string.update_date_top25_key), date);
    editor.apply();
  }

  public String getEmailAdress() {
    return settings.getString(getString(R.string.email_key), getString(R.string.email_def));
  }

  public String getToelichting() {
    return settings.getString(getString(R.string.toelichting_key), getString(R.string.toelichting_def));
  }

  public void setToelichting(String toelichting) {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putString(getString(R.string.toelichting_key), toelichting);
    editor.apply();
  }

  public String getMapLocation_0() {
    return settings.getString(getString(R.string.map_location_0_key),
                              getString(R.string.map_location_0_def));
  }

  public void setMapLocation_0(String latlonzoom) {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putString(getString(R.string.map_location_0_key), latlonzoom);
    editor.apply();
  }

  public String getMapLocation_1() {
    return settings.getString(getString(R.string.map_location_1_key),
                              getString(R.string.map_location_1_def));
  }

  public void setMapLocation_1(String latlonzoom) {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putString(getString(R.string.map_location_1_key), latlonzoom);
    editor.apply();
  }

  public String getMapLocation_2() {
    return settings.getString(getString(R.string.map_location_2_key),
                              getString(R.string.map_location_2_def));
  }

  public void setMapLocation_2(String latlonzoom) {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putString(getString(R.string.map_location_2_key), latlonzoom);
    editor.apply();
  }

  public boolean getDownloadFromOtherUsers() {
    String key = getString(R.string.download_from_other_users_key);
    boolean def = Boolean.parseBoolean(getString(R.string.download_from_other_users_def));
    return settings.getBoolean(key, def);
  }

  public int getLineHeight() {
    String heightStr = settings.getString(getString(R.string.line_height_key),
                                          getString(R.string.line_height_def));
    return F.toIntSafe(heightStr);
  }

  public int getLocationWarning() {
    String locationWarningKey = ctx.getResources().getString(R.string.location_warning_key);
    String locationWarningDef = ctx.getResources().getString(R.string.location_warning_def);
    String locationWarningStr = settings.getString(locationWarningKey, locationWarningDef);
    return F.toIntSafe(locationWarningStr);
  }

  public int getGridType() {
    String gridTypeStr = settings.getString(getString(R.string.grid_key),
        getString(R.string.grid_def));
    return F.toIntSafe(gridTypeStr);
  }

  public void setGridType(int gridType) {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putString(getString(R.string.grid_key), Integer.toString(gridType));
    editor.apply();
  }

  /**
   * Stored as float, so a latitude loses precision when it is saved: near 52 degrees the spacing
   * between float values is about 4e-6 degrees.
   */
  private double getTrackLat() {
    return settings.getFloat(getResourceString(R.string.track_lat_key),
                             F.toFloatSafe(getResourceString(R.string.track_lat_def)));
  }

  private void setTrackLat(double lat) {
    SharedPreferences.Editor editor = settings.edit();
    // The double is narrowed to float because the value is kept with putFloat.
    editor.putFloat(getResourceString(R.string.track_lat_key), (float) lat);
    editor.apply();
  }

  private double getTrackLon() {
    return settings.getFloat(getResourceString(R.string.track_lon_key),
                             F.toFloatSafe(getResourceString(R.string.track_lon_def)));
  }

  private void setTrackLon(double lon) {
    SharedPreferences.Editor editor = settings.edit();
    editor.putFloat(getResourceString(R.string.track_lon_key), (float) lon);
    editor.apply();
  }

  private double getGpsLat() {
    return settings.getFloat(getResourceString(R.string.gps_lat_key),
                             F.toFloatSafe(getResourceString(R.string.gps_lat_def)));
  }

  private void setGpsLat(double lat) {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putFloat(getResourceString(R.string.gps_lat_key), (float) lat);
    editor.apply();
  }

  private double getGpsLon() {
    return settings.getFloat(getResourceString(R.string.gps_lon_key),
                             F.toFloatSafe(getResourceString(R.string.gps_lon_def)));
  }

  private void setGpsLon(double lon) {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putFloat(getResourceString(R.string.gps_lon_key), (float) lon);
    editor.apply();
  }

  private double getGpsAcc() {
    return settings.getFloat(getResourceString(R.string.gps_acc_key),
                             F.toFloatSafe(getResourceString(R.string.gps_acc_def)));
  }

  private void setGpsAcc(double acc) {
    SharedPreferences.Editor  editor = settings.edit();
    editor.putFloat(getResourceString(R.string.gps_acc_key), (float) acc);
    editor.apply();
  }

  /**
   * Writes 0 as the stored GPS time; getGpsLocation then passes 0 on as the time.
   */
  public void resetGpsTime() {
    F.debugLog(ctx, "resetGpsTime", 0);
    SharedPreferences.Editor  editor = settings.edit();
    editor.putLong(getResourceString(R.string.gps_time_key), 0L);
    editor.apply();
  }

  public long getGpsTime() {
    return settings.getLong(getResourceString(R.string.gps_time_key),
                            F.toLongSafe(getResourceString(R.string.gps_time_def)));
  }

  /**
   * Runs the same API-level test as getGpsLocation, so the value read back is interpreted in
   * matching units. Up to JELLY_BEAN it is wall-clock milliseconds from Date; later it is
   * SystemClock.elapsedRealtimeNanos, nanoseconds since boot. The time is taken when this is
   * called, not from a location.
   */
  public void setGpsTime() {
    long time;
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
      time = new Date().getTime();
    } else {
      time = SystemClock.elapsedRealtimeNanos();
    }
    SharedPreferences.Editor  editor = settings.edit();
    editor.putLong(getResourceString(R.string.gps_time_key), time);
    editor.apply();
  }

  /**
   * Latitude and longitude come back with float precision, as they were saved with putFloat.
   */
  public Coordinate getLastTrackLocation() {
    double latitude = this.getTrackLat();
    double longitude = this.getTrackLon();
    Coordinate result = new Coordinate();
    result.setLongitude(longitude);
    result.setLatitude(latitude);
    return result;
  }

  public void setLastTrackLocation(Coordinate location) {
    setTrackLat(location.getLatitude());
    setTrackLon(location.getLongitude());
  }

  /**
   * Combines the separately stored latitude, longitude, accuracy and time. The time goes to
   * setTime or setElapsedRealtimeNanos using the same API test as setGpsTime.
   */
  public Coordinate getGpsLocation() {
    double latitude = this.getGpsLat();
    double longitude = this.getGpsLon();
    double accuracy = this.getGpsAcc();
    long time = this.getGpsTime();
    Coordinate result = new Coordinate();
    result.setLongitude(longitude);
    result.setLatitude(latitude);
    result.setAccuracy((float) accuracy);
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
      result.setTime(time);
    } else {
      result.setElapsedRealtimeNanos(time);
    }
    return result;
  }

  /**
   * Each setter call below applies its own editor, so the four values are written one after
   * another. The time saved is the current clock, not a time taken from the location.
   */
  public void setGpsLocation(Coordinate location) {
    setGpsLat(location.getLatitude());
    setGpsLon(location.getLongitude());
    setGpsAcc(location.getAccuracy());
    setGpsTime();
  }

  public int getMinNumCharSpeciesSelect() {
    return F.toIntSafe(settings.getString(getString(R.string.min_num_char_key),
      getString(R.string.min_num_char_def)));
  }

  public boolean showLastUsed() {
    return  settings.getBoolean(getString(R.string.show_last_used_key),
      Boolean.parseBoolean(getString(R.string.show_last_used_def)));
  }

  /**
   * Creates a random UUID the first time the stored value is empty and saves it, so later calls
   * return the same id until the preference is cleared.
   */
  public String getInstanceId() {
    String result = settings.getString(getString(R.string.instance_id_key), getString(R.string.instance_id_def));
    if ((result == null) || (result.isEmpty())) {
      result = UUID.randomUUID().toString();
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(getString(R.string.instance_id_key), result);
      editor.apply();
    }
    return result;
  }

  public boolean getSetFieldworkEndDate() {
    return  settings.getBoolean(getString(R.string.set_fieldwork_end_date_key),
            Boolean.parseBoolean(getString(R.string.set_fieldwork_end_date_def)));
  }

}
