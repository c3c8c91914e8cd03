/*
 * Collects app-wide values in static fields: a batch size for database commits, shared date, time
 * and number formatters, the JSON keys used at each level of a project document (project, visit,
 * sample, observation, track), two database names and the server endpoints. Every formatter is
 * built with Locale.US, so digits and the decimal separator do not follow the device language. The
 * URL methods read Settings on every call, substitute the company name into the configured server
 * address and append a fixed path.
 */
package nl.selriro.wrnpro;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

import nl.selriro.wrnpro.instellingen.Settings;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class Constants {

  // maximaal 498: een batch telt COMMIT_VALUE + 2 union-termen, SQLite staat er 500 toe
  public static final int COMMIT_VALUE = 250;

  /**
   * Produces ten zero-padded characters, year first, so two such strings compare as text in the
   * same order as the dates they stand for; the visit screen relies on this when it checks date
   * ranges.
   */
  public static final SimpleDateFormat df   = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
  /**
   * Gives the five-character 24-hour form that the visit screen stores and shows for start and end
   * times.
   */
  public static final SimpleDateFormat tf   = new SimpleDateFormat("HH:mm", Locale.US);
  /**
   * Both tf2 and tfx format 24-hour time with seconds, eight characters long.
   */
  public static final SimpleDateFormat tf2  = new SimpleDateFormat("HH:mm:ss", Locale.US);
  public static final SimpleDateFormat tfx  = new SimpleDateFormat("HH:mm:ss", Locale.US);
  /**
   * Digits and a single underscore only, fifteen characters, ordered from year down to second.
   */
  public static final SimpleDateFormat tdf2 = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
  /**
   * Day comes first, so unlike df and tdf4 these strings do not sort chronologically as text.
   */
  public static final SimpleDateFormat tdf3 = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
  public static final SimpleDateFormat tdf4 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

  /**
   * US symbols keep the decimal separator a period on every device; one decimal place, so 3.14159
   * becomes "3.1".
   */
  public static final DecimalFormat kmdf      = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
  /**
   * Always six decimals and at least one integer digit: 0.5 becomes "0.500000".
   */
  public static final DecimalFormat wgsdf_dg  = new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.US));
  /**
   * wgsdf_gdm keeps three decimals and wgsdf_gms one, both with a period as separator.
   */
  public static final DecimalFormat wgsdf_gdm = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));
  public static final DecimalFormat wgsdf_gms = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));

  // een veld dat op meerdere niveaus bestaat heeft op elk niveau dezelfde sleutel
  public static final String JSON_PROJECT_ID          = "Id";
  /**
   * For example JSON_PROJECT_ID, JSON_VISIT_ID, JSON_SAMPLE_ID and JSON_OBSERVATION_ID all hold
   * "Id", so changing the value at one level alone would break that rule.
   */
  public static final String JSON_PROJECT_KEY         = "Key";
  public static final String JSON_PROJECT_NAME        = "Name";
  public static final String JSON_PROJECT_DESCRIPTION = "Description";
  public static final String JSON_PROJECT_STARTDATE   = "StartDate";
  public static final String JSON_PROJECT_ENDDATE     = "EndDate";
  public static final String JSON_PROJECT_LOCATION_ID = "LocationId";
  public static final String JSON_PROJECT_LATITUDE    = "Latitude";
  public static final String JSON_PROJECT_LONGITUDE   = "Longitude";
  /**
   * Protocols, Species, Variables and Visits name arrays nested inside a project object; a visit
   * object sits inside Visits.
   */
  public static final String JSON_PROJECT_PROTOCOLS   = "Protocols";
  public static final String JSON_PROJECT_SPECIES     = "Species";
  public static final String JSON_PROJECT_VARIABLES   = "Variables";
  public static final String JSON_PROJECT_VISITS      = "Visits";
  public static final String JSON_PROJECT_ERROR       = "Error";

  public static final String JSON_VISIT_ID                 = "Id";
  public static final String JSON_VISIT_NUMBER             = "Number";
  public static final String JSON_VISIT_PROTOCOL_ID        = "ProtocolId";
  public static final String JSON_VISIT_STARTDATE          = "StartDate";
  public static final String JSON_VISIT_ENDDATE            = "EndDate";
  public static final String JSON_VISIT_STARTTIME          = "StartTime";
  public static final String JSON_VISIT_ENDTIME            = "EndTime";
  public static final String JSON_VISIT_LOCATION_ID        = "LocationId";
  public static final String JSON_VISIT_LATITUDE           = "Latitude";
  public static final String JSON_VISIT_LONGITUDE          = "Longitude";
  public static final String JSON_VISIT_INFO               = "Info";
  public static final String JSON_VISIT_USE_SAMPLE         = "UseSample";
  public static final String JSON_VISIT_ALLOW_ZERO_COUNT   = "AllowZeroCount";
  public static final String JSON_VISIT_USER               = "User";
  /**
   * Entries of a Variables array carry VariableId, Value and ChoiceId; the sample and observation
   * levels use the same three keys.
   */
  public static final String JSON_VISIT_VARIABLES          = "Variables";
  public static final String JSON_VISIT_VARIABLE_ID        = "VariableId";
  public static final String JSON_VISIT_VARIABLE_VALUE     = "Value";
  public static final String JSON_VISIT_VARIABLE_CHOICE_ID = "ChoiceId";
  /**
   * Samples nests sample objects inside a visit, and Observations below nests observation objects
   * inside a sample.
   */
  public static final String JSON_VISIT_SAMPLES            = "Samples";

  public static final String JSON_SAMPLE_ID                 = "Id";
  public static final String JSON_SAMPLE_NUMBER             = "Number";
  public static final String JSON_SAMPLE_STARTDATE          = "StartDate";
  public static final String JSON_SAMPLE_ENDDATE            = "EndDate";
  public static final String JSON_SAMPLE_STARTTIME          = "StartTime";
  public static final String JSON_SAMPLE_ENDTIME            = "EndTime";
  public static final String JSON_SAMPLE_LOCATION_ID        = "LocationId";
  public static final String JSON_SAMPLE_LATITUDE           = "Latitude";
  public static final String JSON_SAMPLE_LONGITUDE          = "Longitude";
  public static final String JSON_SAMPLE_INFO               = "Info";
  public static final String JSON_SAMPLE_VARIABLES          = "Variables";
  public static final String JSON_SAMPLE_VARIABLE_ID        = "VariableId";
  public static final String JSON_SAMPLE_VARIABLE_VALUE     = "Value";
  public static final String JSON_SAMPLE_VARIABLE_CHOICE_ID = "ChoiceId";
  public static final String JSON_SAMPLE_OBSERVATIONS       = "Observations";

  public static final String JSON_OBSERVATION_ID                 = "Id";
  public static final String JSON_OBSERVATION_TYPE               = "Type";
  public static final String JSON_OBSERVATION_SPECIES_ID         = "SpeciesId";
  public static final String JSON_OBSERVATION_ACTIVITY_ID        = "ActivityId";
  public static final String JSON_OBSERVATION_LIFESTAGE_ID       = "LifestageId";
  public static final String JSON_OBSERVATION_SCALE_ID           = "ScaleId";
  public static final String JSON_OBSERVATION_SCALECODE_ID       = "ScalecodeId";
  public static final String JSON_OBSERVATION_SUBJECT_ID         = "SubjectId";
  public static final String JSON_OBSERVATION_ABUNDANCE          = "Abundance";
  public static final String JSON_OBSERVATION_SEX                = "Sex";
  public static final String JSON_OBSERVATION_DATE               = "Date";
  public static final String JSON_OBSERVATION_TIME               = "Time";
  public static final String JSON_OBSERVATION_LOCATION_ID        = "LocationId";
  public static final String JSON_OBSERVATION_LATITUDE           = "Latitude";
  public static final String JSON_OBSERVATION_LONGITUDE          = "Longitude";
  public static final String JSON_OBSERVATION_INFO               = "Info";
  public static final String JSON_OBSERVATION_VARIABLES          = "Variables";
  public static final String JSON_OBSERVATION_VARIABLE_ID        = "VariableId";
  public static final String JSON_OBSERVATION_VARIABLE_VALUE     = "Value";
  public static final String JSON_OBSERVATION_VARIABLE_CHOICE_ID = "ChoiceId";

  /**
   * Point keys for a recorded track, kept separate from the project document keys.
   */
  public static final String JSON_TRACK_LAT  = "Lat";
  public static final String JSON_TRACK_LON  = "Lon";
  public static final String JSON_TRACK_ALT  = "Alt";
  public static final String JSON_TRACK_TIME = "Time";

  /**
   * Returns a fixed name whatever context is passed, so every caller works with the same project
   * database.
   */
  public static String getProjectDatabaseNaam(Context ctx) {
    return "wrnproproject3";
  }

  public static String getLocatieDatabaseNaam(Context ctx) {
    return "wrnprolocation3";
  }

  // het serveradres uit de instellingen, met de bedrijfsnaam op de plaats van %COMPANY%
  private static String getServerUrl(Context ctx) {
    // A new Settings object is read on each call, so a changed server address or company name
    // takes effect on the next URL request.
    Settings settings = new Settings(ctx);
    return settings.getServerUrl().replace("%COMPANY%", settings.getCompanyName());
  }

  public static String getUrlDownload(Context ctx) {
    // The path is appended without a separator, so the stored server address needs its own
    // trailing slash; the %ENTITYNAME% placeholder is left in for the caller to replace.
    return getServerUrl(ctx) + "api/%ENTITYNAME%/?format=json";
  }

  public static String getUrlPasswordCheck(Context ctx) {
    return getServerUrl(ctx) + "api/login/";
  }

  public static String getUrlUpload(Context ctx) {
    return getServerUrl(ctx) + "api/upload/";
  }
}
