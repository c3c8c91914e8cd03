/*
 * Keeps a local SQLite table of locations, each with a key, a name, a description, a project id
 * and a geometry stored both as EWKT and as GeoJSON text, and looks them up by id, name or
 * project. reloadTable pages through a download URL and builds multi-row insert statements that
 * run in batches, sending progress text to a Handler as it goes. The lookup methods join key and
 * name into one label, and the getLocationName and getLocationId overloads map between such
 * labels, the project, visit and sample labels, and location ids, using the project JSON. open
 * must be called first, because every query uses the db handle it sets. A reload can be wrapped in
 * beginTransaction, setTransactionSuccessful and endTransaction, and locations drawn on the map
 * get random UUID ids.
 */
package nl.selriro.wrnpro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.data.JSONutils;
import nl.selriro.wrnpro.domein.Coordinate;
import nl.selriro.wrnpro.instellingen.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationDB {
    public static final String KEY_ROWID = "_id";
    public static final String KEY_ID = "id";
    public static final String KEY_PROJECT_ID = "project_id";
    public static final String KEY_DESC = "desc";
    public static final String KEY_KEY = "key";
    public static final String KEY_NAME = "name";
    public static final String KEY_GEOM = "geom";
    public static final String KEY_JSON = "json";

    /**
     * Passed as Message.arg1 by setMessage.
     */
    private static final int TEXT_NORMAL = 1;
    /**
     * Passed as Message.what by setMessage.
     */
    private static final int SET_MESSAGE = 96;
    public static final String DATABASE_TABLE = "location3";

    private final DbHelper dbHelper;

    /**
     * Only _id is a key; id has no uniqueness rule, so several rows can share an id and single-row
     * lookups by id read the first match.
     */
    public static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " ("
            + KEY_ROWID + " integer primary key autoincrement, "
            + KEY_ID + " text, "
            + KEY_PROJECT_ID + " text, "
            + KEY_DESC + " text, "
            + KEY_KEY + " text, "
            + KEY_NAME + " text, "
            + KEY_GEOM + " text, "
            + KEY_JSON + " text)";

    private final Settings settings;
    private final Context ctx;
    /**
     * Set on each reloadTable call and read by setMessage; it stays null until the first reload.
     */
    private Handler handler;
    /**
     * Null until open() runs, so every query method depends on open() having been called.
     */
    private SQLiteDatabase db;
    private static final int DATABASE_VERSION = 1;

    /**
     * Only prepares the helper with the create statement, name, version and table; nothing is
     * opened until open().
     */
    public LocationDB(final Context ctx) {
        final String DATABASE_NAME = Constants.getLocatieDatabaseNaam(ctx);
        this.dbHelper = new DbHelper(ctx, DATABASE_CREATE, DATABASE_NAME, DATABASE_VERSION, DATABASE_TABLE);
        this.ctx = ctx;
        this.settings = new Settings(ctx);
    }

    /**
     * Returns this, so construction and opening can be chained before the first query.
     */
    public LocationDB open() {    // opens the database
        db = dbHelper.getWritableDatabase();
        return this;
    } // open

    public void close() { // closes the database
        dbHelper.close();
    } // close

    /**
     * A count(*) query always yields exactly one row, so moveToFirst needs no check here.
     */
    public int count() {
        final  Cursor mCursor =
                db.rawQuery("select count(*) from " + DATABASE_TABLE, null);
        mCursor.moveToFirst();
        final int aantal = mCursor.getInt(0);
        mCursor.close();
        return aantal;

    } // count

    /**
     * A null where clause removes every row in the table, whatever project it belongs to.
     */
    public void delete() {
        db.delete(DATABASE_TABLE, null, null);
    } // delete

    // a reload of all projects' locations keeps the old rows unless every project's download worked
    public void beginTransaction() {
        db.beginTransaction();
    }

    /**
     * Rows written since beginTransaction are kept only if this runs before endTransaction;
     * endTransaction on its own rolls them back.
     */
    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    /**
     * Returns "" on success and the exception text on any failure, so callers test for an empty
     * result rather than catching anything.
     */
    public String reloadTable(final String projectID, final String projectKey, final Handler handler) {
        this.handler = handler;
        final String error;
        try {
            readTableContents(projectID, projectKey);
            error = "";
        } catch (Exception e) {
            // The rows of batches that already ran stay in the table unless the caller rolls back
            // an enclosing transaction.
            return e.toString();
        }
        return error;
    } // reloadTable

    /**
     * Builds statements of the form "insert or replace into location3 (...) select ... union
     * select ..." with one select per downloaded object. The statement runs once it grows past
     * Constants.COMMIT_VALUE rows, and whatever remains runs after the last page.
     */
    private void readTableContents(final String projectID, final String projectKey) throws Exception {
        int aantalTevoorschijn = 0;
        int vanaf = 0;
        // The offset grows by this step while no limit is put into the URL, so each page the
        // server returns is taken to hold 1000 objects.
        final int limit = 1000;
        int aantalRegels = 0;
        int aantalItems;
        String metadatacount;

        StringBuilder sqlStringBuilder = new StringBuilder(10000);

        while (true) {
            String downloadUrl = Constants.getUrlDownload(ctx)
                    .replace("%ENTITYNAME%", "location");
            downloadUrl += "&username=" + settings.getUserName();
            // The password goes into the query string through F.weakEncode, in the same way on
            // every page request.
            downloadUrl += "&password=" + F.weakEncode(ctx, settings.getPassword());
            downloadUrl += "&offset=" + vanaf;
            if (projectID.length() > 0){
                downloadUrl += "&project_mobile=" + projectID;
            }

            // A reply that is not JSON throws here, outside the inner try, so it skips that debug
            // log but still reaches reloadTable as text.
            final String download = F.download(ctx, downloadUrl);
            final JSONObject downloadJSON = new JSONObject(download);

            try {
                // This total feeds only the progress messages; the end-of-paging test reads it
                // again as a string further down.
                aantalItems = JSONutils.getJSONInt(
                        downloadJSON.getJSONObject("meta"),
                        "total_count");

                final JSONArray objectsJSON = downloadJSON.getJSONArray("objects");

                for (int i = 0; i < objectsJSON.length(); i++) {
                    final JSONObject locatieJSON = objectsJSON.getJSONObject(i);

                    // An empty builder means a new statement starts, either for the first object
                    // or right after a batch has run and the builder was replaced.
                    if (sqlStringBuilder.length() == 0) {
                        // add insert into part
                        sqlStringBuilder.append("insert or replace into ");
                        sqlStringBuilder.append(DATABASE_TABLE);
                        sqlStringBuilder.append(" (");
                        sqlStringBuilder.append(KEY_ID);
                        sqlStringBuilder.append(",");
                        sqlStringBuilder.append(KEY_DESC);
                        sqlStringBuilder.append(",");
                        sqlStringBuilder.append(KEY_PROJECT_ID);
                        sqlStringBuilder.append(",");
                        sqlStringBuilder.append(KEY_KEY);
                        sqlStringBuilder.append(",");
                        sqlStringBuilder.append(KEY_NAME);
                        sqlStringBuilder.append(",");
                        sqlStringBuilder.append(KEY_GEOM);
                        sqlStringBuilder.append(",");
                        sqlStringBuilder.append(KEY_JSON);
                        sqlStringBuilder.append(")");
                    } // if SQStringBuilder is empty then insert into part
                    else {
                        // SQL UNION also drops select rows that are identical within one
                        // statement.
                        sqlStringBuilder.append(" union ");
                    } // else insert into part

                    // add select part
                    sqlStringBuilder.append(" select ");
                    // The values below must follow the same order as the column list above: id,
                    // description, project id, key, name, geom, json. String.valueOf also stores
                    // numeric ids as quoted text.
                    sqlStringBuilder.append(DatabaseUtils.sqlEscapeString(
                            String.valueOf(locatieJSON.get("id"))));
                    sqlStringBuilder.append(",");

                    sqlStringBuilder.append(F.sqlFriendly(
                            locatieJSON.get("description")));
                    sqlStringBuilder.append(",");

                    // The project id comes from the caller, not from the server object, so every
                    // row of this reload is tagged with the requested project.
                    sqlStringBuilder.append(DatabaseUtils.sqlEscapeString(projectID));
                    sqlStringBuilder.append(",");

                    sqlStringBuilder.append(F.sqlFriendly(
                            locatieJSON.get("key")));
                    sqlStringBuilder.append(",");

                    sqlStringBuilder.append(F.sqlFriendly(
                            locatieJSON.get("name")));
                    sqlStringBuilder.append(",");

                    sqlStringBuilder.append(F.sqlFriendly(
                            locatieJSON.get("geom")));
                    sqlStringBuilder.append(",");

                    sqlStringBuilder.append(F.sqlFriendly(
                            locatieJSON.get("json")));
                    sqlStringBuilder.append(" ");

                    if (handler != null) {
                        aantalTevoorschijn++;
                        // Progress is reported for each of the first nine objects and then every
                        // tenth, for example 1 to 9, then 10, 20, 30.
                        if (aantalTevoorschijn % 10 == 0 || aantalTevoorschijn < 10){
                            setMessage(aantalTevoorschijn, aantalItems, projectKey);
                        } // if mod 10
                    } // if handler != null

                    // aantalRegels is raised only when no batch runs, so a statement runs on the
                    // row after the count passes COMMIT_VALUE. With COMMIT_VALUE 2, rows 1 to 3
                    // raise the count to 3 and row 4 runs a four-row statement, so each batch
                    // holds COMMIT_VALUE + 2 rows.
                    if (aantalRegels > Constants.COMMIT_VALUE) {
                        aantalRegels = 0;
                        executesql(sqlStringBuilder.toString());
                        sqlStringBuilder = new StringBuilder(100000);
                    } // if commit_value is gepasseerd
                    else {
                        aantalRegels++;
                    }

                } // loop i

                metadatacount = downloadJSON.getJSONObject("meta").getString("total_count");
                // With total_count 2500 the offsets 0, 1000 and 2000 are fetched; after 2000, 3000
                // >= 2500 ends the loop. A total of 0 ends it after the first page.
                if (vanaf + limit >= F.toIntSafe(metadatacount)) {
                    break;
                } // if all pages read
                vanaf = vanaf + limit;

            } catch (Exception e) {
                // a reply without meta or objects ends the download with its error
                F.debugLog(ctx, "Download locations", e);
                // The exception is logged and then rethrown, so reloadTable still gets it and
                // returns its text.
                throw e;
            } // try catch
        }

        // Runs the last, partial batch; if the download held no objects, no statement runs at all.
        if (sqlStringBuilder.length() > 0) {
            executesql(sqlStringBuilder.toString());
        } // if other inserts
    } // readTableContents

    /**
     * Gives the parsed GeoJSON from the json column of the first row with this id, or an empty
     * object when no row matches or the text is not valid JSON. centroid depends on this
     * empty-object fallback.
     */
    public JSONObject getGeom(final String id) {
        JSONObject result = new JSONObject();
        final String[] columns = new String[]{LocationDB.KEY_ROWID,
                LocationDB.KEY_ID, LocationDB.KEY_JSON};
        final String where = LocationDB.KEY_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(id));
        final Cursor mCursor = db.query(DATABASE_TABLE, columns, where, null, null, null, null);
        if (mCursor.moveToFirst()) {
            try {
                // Only the json column is read, even though the query also fetches _id and id.
                result = new JSONObject(mCursor.getString(mCursor
                        .getColumnIndex(LocationDB.KEY_JSON)));
            } catch (JSONException e) {
                result = new JSONObject();
            }
        } // if mCursor
        mCursor.close();
        return result;
    } // getGeom

    /**
     * Returns a cursor of _id, id and one label per location, which the caller must close. A null
     * letters value searches with "%%", which matches any non-null key or name.
     */
    public Cursor getLocationNamesCombined(final String projectID, final String letters) {

        final String lett = (letters == null ? "" : letters);
        final String pattern = DatabaseUtils.sqlEscapeString("%" + lett + "%");

        String sql;
        // This CASE builds the same label as locationName: an empty key gives the name, an empty
        // name gives the key, equal values give the key, and otherwise it gives "key: name". For
        // example, key "A1" and name "Pond" become "A1: Pond".
        sql = "SELECT "
                + KEY_ROWID
                + ", "
                + KEY_ID
                + ", "
                + "CASE WHEN length("
                + KEY_KEY
                + ")==0 "
                + "THEN "
                + KEY_NAME
                + " "
                + "ELSE "
                + "CASE WHEN length("
                + KEY_NAME
                + ")==0 "
                + "THEN "
                + KEY_KEY
                + " "
                + "ELSE "
                + "CASE WHEN "
                + KEY_KEY
                + "=="
                + KEY_NAME
                + " "
                + "THEN "
                + KEY_KEY
                + " "
                + "ELSE "
                + KEY_KEY
                + " || ': ' || "
                + KEY_NAME
                + " "
                + "END "
                + "END "
                + "END AS "
                + KEY_NAME
                + " "
                + " FROM "
                + DATABASE_TABLE
                + " ";

        // Filters by project only for a non-empty id that F.isUUID rejects; an empty or UUID
        // project id searches the locations of every project.
        if (projectID.length() > 0  && !F.isUUID(projectID)) {
            sql += " WHERE  project_id=" + DatabaseUtils.sqlEscapeString(projectID) + " AND ";
        } // if project
        else {
            sql += " WHERE ";
        } // else project
        // coalesce turns NULL into '', so a row needs at least one non-empty key or name, and the
        // search text must occur in either of them. SQLite LIKE ignores case for ASCII letters.
        sql += " (coalesce("
                + KEY_KEY
                + ", '') != '' OR coalesce("
                + KEY_NAME
                + ", '') != '') "
                + " AND ("
                + LocationDB.KEY_KEY
                + " LIKE "
                + pattern
                + " OR "
                + LocationDB.KEY_NAME
                + " LIKE "
                + pattern
                + ")";
        // Gives one result row per location id, even when several stored rows share that id.
        sql += " GROUP BY " + KEY_ID;
        sql += " ORDER BY " + KEY_KEY + " ASC, " + KEY_NAME + " ASC";

        return db.rawQuery(sql, null);
    } // getLocationNamesCombined

    /**
     * Uses the same filter, grouping and order as getLocationNamesCombined but returns key and
     * name as separate columns, so callers can build the label with locationName in Java.
     */
    public Cursor getLocationNamesSeparate(final String projectID, final String letters) {

        final String lett = (letters == null ? "" : letters);
        final String pattern = DatabaseUtils.sqlEscapeString("%" + lett + "%");
        String sql = "SELECT "
                + KEY_ROWID
                + ", "
                + KEY_ID
                + ", "
                + KEY_KEY
                + ", "
                + KEY_NAME
                + " "
                + " FROM "
                + DATABASE_TABLE
                + " ";

        if (projectID.length() > 0  && !F.isUUID(projectID)) {
            sql += " WHERE  project_id=" + DatabaseUtils.sqlEscapeString(projectID) + " AND ";
        } // if project
        else {
            sql += " WHERE ";
        } // else project

        sql += " (coalesce("
                + KEY_KEY
                + ", '') != '' OR coalesce("
                + KEY_NAME
                + ", '') != '') "
                + " AND ("
                + LocationDB.KEY_KEY
                + " LIKE "
                + pattern
                + " OR "
                + LocationDB.KEY_NAME
                + " LIKE "
                + pattern
                + ")";

        sql += " GROUP BY " + KEY_ID;
        sql += " ORDER BY " + KEY_KEY + " ASC, " + KEY_NAME + " ASC";

        return db.rawQuery(sql, null);
    } // getLocationNamesSeparate

    /**
     * Gives the label of the first row with this id, or "" when there is none.
     */
    public String getLocationName(final String locationID) {
        String naamLocatie = "";
        final String SQL = "SELECT "
                + KEY_ROWID
                + ", "
                + KEY_ID
                + ", "
                + KEY_KEY
                + ", "
                + KEY_NAME
                + " FROM "
                + DATABASE_TABLE
                + " WHERE id=" + DatabaseUtils.sqlEscapeString(String.valueOf(locationID));
        final Cursor cursor = db.rawQuery(SQL, null);
        if ( cursor.moveToFirst() ) {
            naamLocatie = locationName(cursor.getString(cursor.getColumnIndex(KEY_KEY)),
                    cursor.getString(cursor.getColumnIndex(KEY_NAME)));
        }// if cursor
        cursor.close();
        return naamLocatie;
    } // getLocationName

    /**
     * @param keys locations.key
     * @param name locations.name
     * @return key + ": " + name
     */
    private String locationName (final String keys, final String name) {
        // For example, ("A1", "Pond") gives "A1: Pond", ("A1", "A1") gives "A1" and ("", "Pond")
        // gives "Pond".
        final String locationName;
        if (keys.length() == 0){
            locationName = name;
        } // if keys
        else if (name.length() == 0){
            locationName = keys;
        } // else if name
        else if (!keys.equals(name)){
            locationName = keys + ": " + name;
        } // else if keys and name not equal
        else {
            locationName = name;
        }
        return locationName;
    } // locationName

    /**
     * Compares only against the name column, not against the combined key and name label, and
     * takes the first matching row's id; when nothing matches it logs and returns "".
     */
    public String getLocationId(final String locationName) {
        String locationID;
        final String SQL = "SELECT "
                + KEY_ROWID
                + ", "
                + KEY_ID
                + " FROM "
                + DATABASE_TABLE
                + " WHERE name=" + DatabaseUtils.sqlEscapeString(String.valueOf(locationName));
        final Cursor cursor = db.rawQuery(SQL, null);
        if ( cursor.moveToFirst() ) {
            locationID = cursor.getString(cursor.getColumnIndex(KEY_ID));
        }// if cursor
        else {
            locationID = "";
            F.debugLog(ctx, "getLocationId " + locationName + " not found", true);
        }
        cursor.close();
        return locationID;
    } // getLocationId

    /**
     * Chooses the label to show for a record's location. The project, visit and sample labels win
     * when the location id or the exact coordinates equal those stored in the project JSON,
     * checked in that order. After that comes the stored name for a known id, then the coordinates
     * as text, and last the WITHOUT_NAME text.
     */
    public String getLocationName(final String locationID, final Coordinate coordinaat, final JSONObject projectJSON, final String visitID, final String sampleID, final boolean add) {
        double latitude = coordinaat.getLatitude();
        double longitude = coordinaat.getLongitude();
        // projectlocatie - blijft in alle gevallen leidend
        if (locationID.length() == 0) {
            final double latitudeProject = JSONutils.getJSONDouble(projectJSON, Constants.JSON_PROJECT_LATITUDE);
            final double longitudeProject = JSONutils.getJSONDouble(projectJSON, Constants.JSON_PROJECT_LONGITUDE);
            // ongewijzigde coordinaten van project
            if(visitID.isEmpty() && sampleID.isEmpty()){
                final Coordinate projectCoordinate = new Coordinate(latitudeProject, longitudeProject);
                if (projectCoordinate.isValid()){
                    // gebruik de coordinaten van het project
                    return projectCoordinate.toStringForDisplay(ctx, false, false);
                }
            } // if geen visit en sample
            // Doubles are compared with ==, so only coordinates copied unchanged from the project
            // match, not nearby ones. The non-short-circuit & evaluates both sides, but they have
            // no side effects, so the result is the same as with &&.
            if ((latitude == latitudeProject ) & (longitude == longitudeProject)){
                return ctx.getString(R.string.LOCATION_PROJECT);
            } // if coordinates match
        } // if geen locatie bij project
        else {
            final String locationIDProject = JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_LOCATION_ID);
            F.debugLog(ctx, "locationIdProject", locationIDProject);
            // The project's own location counts as the project label only when adding, or when a
            // visit or sample is given.
            if( ( locationIDProject.equals(locationID) ) & ( add | visitID.length() > 0 | sampleID.length() > 0  )  ){
                return ctx.getString(R.string.LOCATION_PROJECT);
            } // if project heeft bijbehorende locatie
        } // bij locatie

        // Samples are checked only inside this block, so a sample id without a visit id is never
        // compared.
        if(visitID.length() > 0){
            final JSONObject visitJSON = JSONutils.getVisit(ctx, projectJSON, visitID);
            if (locationID.length() == 0){
                final double latitudeVisit = JSONutils.getJSONDouble(visitJSON, Constants.JSON_VISIT_LATITUDE);
                final double longitudeVisit = JSONutils.getJSONDouble(visitJSON, Constants.JSON_VISIT_LONGITUDE);
                if ((latitude == latitudeVisit ) & (longitude == longitudeVisit)){
                    return ctx.getString(R.string.LOCATION_VISIT);
                } // if coordinates match
            } // if geen locatie bij visit
            else {
                final String locationIDVisit = JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_LOCATION_ID);
                if( locationIDVisit.equals(locationID) ){
                    return ctx.getString(R.string.LOCATION_VISIT);
                } // if visit heeft bijbehorende locatie
            } // bij locatie
            if(sampleID.length() > 0){
                final JSONObject sampleJSON = JSONutils.getSample(ctx, projectJSON, visitID, sampleID);
                if (locationID.length() == 0){
                    final double latitudeSample = JSONutils.getJSONDouble(sampleJSON, Constants.JSON_SAMPLE_LATITUDE);
                    final double longitudeSample = JSONutils.getJSONDouble(sampleJSON, Constants.JSON_SAMPLE_LONGITUDE);
                    if ((latitude == latitudeSample ) & (longitude == longitudeSample)){
                        return ctx.getString(R.string.LOCATION_SAMPLE);
                    } // if coordinates match
                } // if geen locatie bij sample
                else {
                    final String locationIDSample = JSONutils.getJSONString(sampleJSON, Constants.JSON_SAMPLE_LOCATION_ID);
                    if( locationIDSample.equals(locationID) ){
                        return ctx.getString(R.string.LOCATION_SAMPLE);
                    } // if sample heeft bijbehorende locatie
                } // bij locatie
            } // if sampleID.length > 0
        } // if visit

        // De locatie heeft een bekende locationID
        if (locationID.length() > 0) {
            // Zoek naar naam
            final String nameLocation = getLocationName(locationID);
            if (!nameLocation.isEmpty()) {
                return nameLocation;
            } // if nameLocation
        } // if locationID

        // Coordinates are used as the label only when no location id was given; an id whose name
        // lookup came back empty falls through to WITHOUT_NAME.
        if (locationID.isEmpty() && coordinaat.isValid()) {
            // gebruik de coordinaten als naam
            return coordinaat.toString(ctx, true, false, false);
        }

        // Geen locatie
        return ctx.getString(R.string.WITHOUT_NAME);

    } // getLocationName

    /**
     * Does the reverse of the many-argument getLocationName. The project, visit and sample labels
     * map back to the location id stored in the matching JSON, but only when the matching id
     * argument is non-empty; every other name is looked up among the stored locations.
     */
    public String getLocationId(final String locationName, final JSONObject projectJSON, final String projectID, final String visitID, final String sampleID) {
        String locationID = "";

        // A sample label with an empty sampleID skips this branch and the visit and project
        // checks, and is then searched as an ordinary name.
        if ( (locationName.equals(ctx.getString(R.string.LOCATION_SAMPLE))) & (sampleID.length() > 0)) {
            final JSONObject sampleJSON = JSONutils.getSample(ctx, projectJSON, visitID, sampleID);
            locationID = JSONutils.getJSONString(sampleJSON, Constants.JSON_SAMPLE_LOCATION_ID);
        }
        else if ( (locationName.equals(ctx.getString(R.string.LOCATION_VISIT))) & (visitID.length() > 0)) {
            // eigen locatie van visit
            final JSONObject visit = JSONutils.getVisit(ctx, projectJSON, visitID);
            locationID = JSONutils.getJSONString(visit, Constants.JSON_VISIT_LOCATION_ID);
        }
        else if ( (locationName.equals(ctx.getString(R.string.LOCATION_PROJECT))) & (projectID.length() > 0)) {
            // eigen locatie van project
            locationID = JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_LOCATION_ID);
        }
        else {
            // er wordt een locatie gezocht waarvan de naam gegeven is.
            // Er kunnen meerdere locaties zijn met dezelfde naam;
            // het eerste resultaat wordt teruggegeven.
            final Cursor locaties = getLocationNamesSeparate(projectID, "");
            // The scan runs in key and then name order, so when two locations share a label, the
            // first in that order wins.
            boolean found = false;
            String keuzelocatieNaam;
            // The project filter of getLocationNamesSeparate applies here as well, so a UUID
            // project id searches every project's locations.
            while (locaties.moveToNext()) {
                locationID = locaties.getString(locaties
                        .getColumnIndex(LocationDB.KEY_ID));
                keuzelocatieNaam = locationName(locaties.getString(locaties
                                .getColumnIndex(LocationDB.KEY_KEY)),
                        locaties.getString(locaties
                                .getColumnIndex(LocationDB.KEY_NAME)));
                if (locationName.equals(keuzelocatieNaam)) {
                    found = true;
                    break;
                } // if location found
            } // loop locations
            locaties.close();
            if(!found){
                F.debugLog(ctx, "location not found: " + locationName, true);
                locationID = "";
            } // if not found
        }
        return locationID;
    } // getLocationId

    /**
     * Averages the vertices of the stored GeoJSON geometry; this is not the area-weighted centre.
     * GeoJSON gives longitude first, so the sums of x and y become the longitude and latitude
     * passed to Coordinate as (latitude, longitude).
     */
    public Coordinate centroid(final String locationID) {
        Coordinate coordinaat = new Coordinate();
        try {
            final JSONObject geomJSON = getGeom(locationID);
            // An empty object from getGeom has no type, so getString throws here and the catch
            // returns a default Coordinate.
            final String type = geomJSON.getString("type").toLowerCase(Locale.US);
            int aantal = 0;
            double xcoordinaat = 0;
            double ycoordinaat = 0;
            final JSONArray coordinaten;
            double gemiddeldeY;
            double gemiddeldeX;
            switch (type) {
                case "polygon":
                    coordinaten = geomJSON.getJSONArray("coordinates")
                            .getJSONArray(0);
                    // Only the outer ring (index 0) is used, and its last point is left out
                    // because it repeats the first. For example, the ring
                    // (0,0),(2,0),(2,2),(0,2),(0,0) averages four points to (1,1).
                    for (int i = 0; i < coordinaten.length() - 1; i++) {
                        final JSONArray coordinaat2 = coordinaten.getJSONArray(i);
                        // coordinaat2 bestaat uit x en y
                        xcoordinaat = xcoordinaat + coordinaat2.getDouble(0);
                        ycoordinaat = ycoordinaat + coordinaat2.getDouble(1);
                        aantal = aantal + 1;
                    } // for
                    // A ring with at most one point leaves aantal at 0, and 0.0/0 on doubles gives
                    // NaN instead of throwing, so the catch does not run.
                    gemiddeldeX = xcoordinaat / aantal;
                    gemiddeldeY = ycoordinaat / aantal;
                    return new Coordinate(gemiddeldeY, gemiddeldeX);
                // Takes the outer ring of each polygon, leaves out each ring's repeated closing
                // point and averages all the remaining points together.
                case "multipolygon":
                    coordinaten = geomJSON.getJSONArray("coordinates");
                    for (int i = 0; i < coordinaten.length(); i++) {
                        final JSONArray coordinaat3 = coordinaten.getJSONArray(i)
                                .getJSONArray(0); // coordinaat3 is 1 polygon
                        for (int j = 0; j < coordinaat3.length() - 1; j++) {
                            final JSONArray coordinaat2 = coordinaat3.getJSONArray(j);
                            // coordinaat2 bestaat uit x en y
                            xcoordinaat = xcoordinaat + coordinaat2.getDouble(0);
                            ycoordinaat = ycoordinaat + coordinaat2.getDouble(1);
                            aantal = aantal + 1;
                        } // for j
                    } // for i
                    gemiddeldeX = xcoordinaat / aantal;
                    gemiddeldeY = ycoordinaat / aantal;
                    return new Coordinate(gemiddeldeY, gemiddeldeX);
                case "multilinestring":
                    coordinaten = geomJSON.getJSONArray("coordinates");
                    for (int i = 0; i < coordinaten.length(); i++) {
                        final JSONArray coordinaat3 = coordinaten.getJSONArray(i);
                        // Here too the loop stops one short, so the last point of each line is
                        // left out of the average.
                        for (int j = 0; j < coordinaat3.length() - 1; j++) {
                            final JSONArray coordinaat2 = coordinaat3.getJSONArray(j);
                            // coordinaat2 bestaat uit x en y
                            xcoordinaat = xcoordinaat + coordinaat2.getDouble(0);
                            ycoordinaat = ycoordinaat + coordinaat2.getDouble(1);
                            aantal = aantal + 1;
                        } // for j
                    } // for i
                    gemiddeldeX = xcoordinaat / aantal;
                    gemiddeldeY = ycoordinaat / aantal;
                    return new Coordinate(gemiddeldeY, gemiddeldeX);
                // A single line averages all of its points, the last one included.
                case "linestring":
                    coordinaten = geomJSON.getJSONArray("coordinates");
                    for (int i = 0; i < coordinaten.length(); i++) {
                        final JSONArray coordinaat2 = coordinaten.getJSONArray(i);
                        // coordinaat2 bestaat uit x en y
                        xcoordinaat = xcoordinaat + coordinaat2.getDouble(0);
                        ycoordinaat = ycoordinaat + coordinaat2.getDouble(1);
                        aantal = aantal + 1;
                    } // for
                    gemiddeldeX = xcoordinaat / aantal;
                    gemiddeldeY = ycoordinaat / aantal;
                    return new Coordinate(gemiddeldeY, gemiddeldeX);
                case "point":
                    coordinaten = geomJSON.getJSONArray("coordinates");
                    xcoordinaat = coordinaten.getDouble(0);
                    ycoordinaat = coordinaten.getDouble(1);
                    return new Coordinate(ycoordinaat, xcoordinaat);
            } // switch de verschillende geometrie
        } catch (Exception e) {
            // Any parsing failure, such as a missing coordinates array or a non-numeric value,
            // gives a default Coordinate.
            coordinaat = new Coordinate();
        } // try catch
        // Reached only when the type is none of the five handled ones, so the default Coordinate
        // is returned.
        return coordinaat;
    } // centroid

    /**
     * Stores a single point under a new random UUID and returns that id. insertOrThrow throws an
     * SQLException on failure instead of returning -1, so a failed insert reaches the caller as an
     * exception.
     */
    public String insert(final String key, final String projectID, Coordinate coordinate) {
        // The geom column holds EWKT with SRID 4326 and longitude first, for example
        // "SRID=4326;POINT (5.1 52.0)"; the json column holds the matching GeoJSON Point.
        final StringBuilder geom = new StringBuilder("SRID=4326;POINT (");
        geom.append(coordinate.getLongitude());
        geom.append(" ");
        geom.append(coordinate.getLatitude());
        geom.append(")");
        final StringBuilder json = new StringBuilder("{ \"type\": \"Point\", \"coordinates\": [ ");
        json.append(coordinate.getLongitude());
        json.append(", ");
        json.append(coordinate.getLatitude());
        json.append(" ] }");
        final String locationId = UUID.randomUUID().toString();
        final ContentValues values = new ContentValues();
        // The same key text fills both columns, cut to 50 characters for key and 200 for name.
        values.put(KEY_KEY, F.safeSubstring(key, 0, 50));
        values.put(KEY_NAME, F.safeSubstring(key, 0, 200));
        values.put(KEY_PROJECT_ID, projectID);
        values.put(KEY_ID, locationId);
        values.put(KEY_GEOM, geom.toString());
        values.put(KEY_JSON, json.toString());
        values.put(KEY_PROJECT_ID, projectID);
        values.put(KEY_DESC, "");
        final long result = db.insertOrThrow(LocationDB.DATABASE_TABLE, null, values);
        if (result >= 0) {
            return locationId;
        } // succesfull database action
        else {
            return "";
        } // database action not successfull
    } // insert

    /**
     * Turns markers drawn on the map into a point, line or polygon, stores it under a new UUID and
     * returns the id; a null or empty list returns "" without touching the table.
     */
    public String insert(final String key, final String projectID, ArrayList<Marker> locatie) {
        if ( (locatie == null) || (locatie.size() == 0) ) {
            return "";
        } // if locatie too small
        final StringBuilder geom = new StringBuilder("SRID=4326;");
        final StringBuilder json = new StringBuilder();
        if(locatie.size() == 1) {
            final LatLng coordinates = locatie.get(0).getPosition();
            geom.append("POINT (");
            geom.append(coordinates.longitude);
            geom.append(" ");
            geom.append(coordinates.latitude);
            geom.append(")");
            json.append("{ \"type\": \"Point\", \"coordinates\": [ ");
            json.append(coordinates.longitude);
            json.append(", ");
            json.append(coordinates.latitude);
            json.append(" ] }");
        } // if geom is a point
        else {
            final int aantal = locatie.size();
            // A shape is a polygon only when the first and last marker sit at the same position,
            // so markers A, B, C, A give POLYGON ((A, B, C, A)) and A, B, C give LINESTRING (A, B,
            // C). The ring is never closed automatically, and two markers at one spot also make a
            // polygon.
            final boolean polygoon = locatie.get(0).getPosition().equals( locatie.get(aantal-1).getPosition() );
            if(polygoon){
                geom.append("POLYGON ((");
            } // if geom is polygon
            else {
                geom.append("LINESTRING (");
            } // if geom is linestring
            boolean eerste = true;
            for(int i=0; i < aantal; i++) {
                final LatLng coordinates = locatie.get(i).getPosition();
                if (eerste) {
                    eerste = false;
                } // if eerste
                else {
                    geom.append(", ");
                } // if not eerste
                geom.append(coordinates.longitude);
                geom.append(" ");
                geom.append(coordinates.latitude);
            } // loop coordinaten
            if(polygoon){
                geom.append("))");
            } // if geom is polygon
            else {
                geom.append(")");
            } // if geom is linestring
            json.append("{ \"type\": \"");
            if (polygoon) {
                json.append("Polygon");
            } // if json is polygon
            else {
                json.append("LineString");
            } // if json is linestring
            json.append("\", \"coordinates\": [ ");
            // A GeoJSON polygon needs one more array level around its single ring, which these
            // extra brackets add.
            if (polygoon) {
                json.append(" [");
            } // if json is polygon
            eerste = true;
            for(int i = 0; i < aantal; i++) {
                final LatLng coordinaten = locatie.get(i).getPosition();
                if (eerste) {
                    eerste = false;
                } // if eerste
                else {
                    json.append(", ");
                } // if not eerste
                json.append("[ ");
                json.append(coordinaten.longitude);
                json.append(", ");
                json.append(coordinaten.latitude);
                json.append(" ]");
            } // loop coordinaten
            if (polygoon) {
                json.append(" ] ] }");
            } // if json is polygon
            else {
                json.append(" ] }");
            } // if json is linestring
        } // if geom not a point
        // A random UUID does not collide with the ids of downloaded rows, and getLocationNames*
        // treats UUID project ids differently.
        final String locationId = UUID.randomUUID().toString();
        final ContentValues values = new ContentValues();
        values.put(KEY_KEY, F.safeSubstring(key, 0, 50));
        values.put(KEY_NAME, F.safeSubstring(key, 0, 200));
        values.put(KEY_PROJECT_ID, projectID);
        values.put(KEY_ID, locationId);
        values.put(KEY_GEOM, geom.toString());
        values.put(KEY_JSON, json.toString());
        values.put(KEY_PROJECT_ID, projectID);
        values.put(KEY_DESC, "");
        final long result = db.insertOrThrow(LocationDB.DATABASE_TABLE, null, values);
        if (result >= 0) {
            return locationId;
        } // succesfull database action
        else {
            return "";
        } // database action not successfull
    } // insert

    /**
     * The keys Id, Name, Key, Geom, JSON and ProjectId are filled from the first row with this id;
     * JSON holds the GeoJSON as a string, not as a nested object. When no row matches, the object
     * comes back empty.
     */
    public JSONObject getLocationAsJSON(String locationID){
        final String SQL = "SELECT * FROM " + LocationDB.DATABASE_TABLE + " WHERE id="
                + DatabaseUtils.sqlEscapeString(String.valueOf(locationID));
        final Cursor locationCursor = db.rawQuery(SQL, null);
        final JSONObject locationJSON = new JSONObject();
        if (locationCursor.moveToFirst()) {
            try {
                locationJSON.put("Id", locationCursor.getString(locationCursor.getColumnIndex(LocationDB.KEY_ID)));
                locationJSON.put("Name", locationCursor.getString(locationCursor.getColumnIndex(LocationDB.KEY_NAME)));
                locationJSON.put("Key", locationCursor.getString(locationCursor.getColumnIndex(LocationDB.KEY_KEY)));
                locationJSON.put("Geom", locationCursor.getString(locationCursor.getColumnIndex(LocationDB.KEY_GEOM)));
                locationJSON.put("JSON", locationCursor.getString(locationCursor.getColumnIndex(LocationDB.KEY_JSON)));
                locationJSON.put("ProjectId", locationCursor.getString(locationCursor.getColumnIndex(LocationDB.KEY_PROJECT_ID)));
            } catch (Exception e) {
                F.debugLog(ctx, "getLocationAsJSON: " + e.toString(), true);
            }
        }// if locationCursor
        locationCursor.close();
        return locationJSON;
    } // getLocationAsJSON

    /**
     * Returns every column of the rows tagged with exactly this project id, sorted by name; the
     * caller must close the cursor.
     */
    public Cursor getLocations(final String projectID) {
        final String SQL = "SELECT * FROM " + LocationDB.DATABASE_TABLE +
                " WHERE " + LocationDB.KEY_PROJECT_ID + "=" + DatabaseUtils.sqlEscapeString(projectID) +
                " ORDER BY " + LocationDB.KEY_NAME;
        return db.rawQuery(SQL, null);
    } // getLocations

    /**
     * execSQL runs one statement and returns no rows; reloadTable sends each batched insert
     * through here.
     */
    public void executesql(String sql) {
        db.execSQL(sql);
    } // executesql

    /**
     * Builds the text from string resources, for example LOCATION 20 OF 350 OF PROJECT followed by
     * the project key. It is called only when handler is non-null.
     */
    private void setMessage(final int aantalTevoorschijn, final int aantalItems, final String projectKey) {
        String dialogbericht = this.ctx.getString(R.string.LOCATION) +
                " " +
                aantalTevoorschijn +
                " " +
                this.ctx.getString(R.string.OF) +
                " " +
                aantalItems +
                " " +
                this.ctx.getString(R.string.OF) +
                " " +
                this.ctx.getString(R.string.PROJECT) +
                " " +
                projectKey;
        // What and arg1 carry the two class constants, and obj carries the text for the receiving
        // handler.
        Message bericht = new Message();
        bericht.what = LocationDB.SET_MESSAGE;
        bericht.obj = dialogbericht;
        bericht.arg1 = LocationDB.TEXT_NORMAL;
        handler.sendMessage(bericht);
    } // setMessage

} // class LocationDB
