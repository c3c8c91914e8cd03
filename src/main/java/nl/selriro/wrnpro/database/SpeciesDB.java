/*
 * Keeps a local SQLite table of species, fills it from a paged JSON download, and answers lookups
 * against it and against the species-list link tables. reloadTable opens the database, empties the
 * table and calls readTableContents. That method requests pages by offset and turns every object
 * into a "select", joined with "union" into multi-row inserts that run in batches inside one raw
 * transaction, while progress messages go to the Handler. The query methods use the db field set
 * by open(), so callers open before them and close afterwards. Name display and sort order follow
 * the Settings read on each call.
 */
package nl.selriro.wrnpro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.data.JSONutils;
import nl.selriro.wrnpro.instellingen.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeciesDB {

	// DB specific
	public static final String KEY_ROWID = "_id";
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_NAME_SCI = "name_sci";
	public static final String KEY_TYPE = "type";
	/**
	 * Epoch milliseconds written by updateLastUsed; the create statement gives it no default, so
	 * it stays null for species never stamped.
	 */
	public static final String KEY_LAST_USED = "last_used";

	public static final String DATABASE_TABLE = "species";
	public static final String DATABASE_NAME = "species";
	public static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " (" + KEY_ROWID
			+ " integer primary key autoincrement, " + KEY_ID + " integer, " + KEY_NAME + " text, " + KEY_NAME_SCI
			+ " text, " + KEY_TYPE + " text, " + KEY_LAST_USED + " integer)";

	// Database
	private final Context ctx;
	private final DbHelper dbHelper;
	/**
	 * Null until open() runs; every query method dereferences it.
	 */
	private SQLiteDatabase db;
	/**
	 * Assigned only by reloadTable and read by setMessage while a reload is running.
	 */
	private Handler handler;
	private final Settings settings;

	// Other
	private static final int SET_MESSAGE = 96;
	private static final int TEXT_NORMAL = 1;

	public SpeciesDB(Context ctx) {
		// The database name "species" and version 3 are the same values SpeciesSpecieslistDB and
		// SpecieslistDB pass to their DbHelper.
		dbHelper = new DbHelper(ctx, DATABASE_CREATE, DATABASE_NAME, 3, DATABASE_TABLE);
		this.ctx = ctx;
		settings = new Settings(ctx);
	}

	public SpeciesDB open() {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	public int count() {
		Cursor cursor = db.rawQuery("select count(*) from " + DATABASE_TABLE, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * Runs the whole reload synchronously and returns an empty string on success or the
	 * exception's toString() text on failure; it opens and closes the database itself, so the
	 * instance is closed when it returns.
	 */
	public String reloadTable(Handler handler) {
		String message = "";
		open();
		this.handler = handler;
		// All rows are removed before the first page is requested.
		db.delete(DATABASE_TABLE, null, null);
		try {
			readTableContents();
		} catch (Exception e) {
			message = e.toString();
		}
		close();
		return message;
	}

	private void readTableContents() throws Exception {
		StringBuilder sql;
		sql = new StringBuilder(10000);
		// The matching END TRANSACTION at the end of this method is reached only when every page
		// has been parsed and inserted.
		executesql("BEGIN TRANSACTION");
		int commit_counter = 0; // to prevent long SQL statements
		int offset = 0;
		int i;
		int counter = 0; // to count rows processed

		int total_count;
		String totalCountText;
		do {
			// The download URL template gets the table name in place of %ENTITYNAME%, and the
			// start of the page is added as an offset parameter.
			String resourceURL = Constants.getUrlDownload(ctx).replace("%ENTITYNAME%", DATABASE_TABLE);
			resourceURL += "&offset=" + offset;
			String jsonText = F.download(ctx, resourceURL);

			// Format JSON
			JSONObject jsonResponse = new JSONObject(jsonText);
			// total_count is read again on every page, so the progress total follows the latest
			// page.
			total_count = JSONutils.getJSONInt(jsonResponse.getJSONObject("meta"), "total_count");
			JSONArray jsonArray = jsonResponse.getJSONArray("objects");

			// Loop over all fields
			for (i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				// An empty builder means a new statement: the column list is written once, then
				// each later row is appended as " union select ...", so one INSERT ... SELECT
				// carries many rows; because UNION drops duplicates, identical value tuples in one
				// batch are inserted once.
				if (sql.length() == 0) {
					// Write field names
					sql.append("insert into ");
					sql.append(DATABASE_TABLE);
					sql.append(" (");
					sql.append(KEY_ID);
					sql.append(",");
					sql.append(KEY_NAME);
					sql.append(",");
					sql.append(KEY_NAME_SCI);
					sql.append(",");
					sql.append(KEY_TYPE);
					sql.append(")");
				} else {
					// Write union to combine select statements
					sql.append(" union ");
				}

				// Write values
				sql.append("select ");
				sql.append(jsonObject.getLong("id"));
				sql.append(",");
				sql.append(F.sqlFriendly(jsonObject.get("name_nl")));
				sql.append(",");
				sql.append(F.sqlFriendly(jsonObject.get("scientific_name")));
				sql.append(",");
				// The type is quoted and escaped by sqlEscapeString, so a JSON null ends up as the
				// text 'null'.
				sql.append(DatabaseUtils.sqlEscapeString(String.valueOf(jsonObject.get("type"))));
				sql.append(" ");

				// Show progress to user
				counter++;
				// Progress is posted on rows 10, 20, 30 and so on, counted across all pages.
				if (counter % 10 == 0) {
					setMessage(counter, total_count);
				}

				// Every xxx lines is send to the table
				if (++commit_counter >= Constants.COMMIT_VALUE) {
					executesql(sql.toString());
					// Emptying the builder makes the next row write a fresh insert header.
					sql = new StringBuilder(100000);
					commit_counter = 0;
				}
			}

			// Get next page
			totalCountText = jsonResponse.getJSONObject("meta").getString("total_count");
			// Pages advance by a fixed 1000 regardless of how many objects came back; with
			// total_count 2500 the offsets 0, 1000 and 2000 are fetched and 3000 ends the loop.
			offset += 1000;

		} while (offset < F.toIntSafe(totalCountText));

		// In case there are any select statements left over
		if (sql.length() > 0) {
			executesql(sql.toString());
		}

		executesql("END TRANSACTION");
	}

	/**
	 * Returns the local or scientific name of the first row with this id, depending on the
	 * primary-name setting, or an empty string when no row matches.
	 */
	public String getName(int id) {
		String[] datafields = { KEY_ROWID, KEY_ID, KEY_NAME, KEY_NAME_SCI };
		String where = KEY_ID + "=" + id;
		Cursor c = db.query(DATABASE_TABLE, datafields, where, null, null, null, null);

		String result = "";
		if (c.moveToFirst()) {
			result = c.getString(c.getColumnIndex(settings.getPrimaireSoortnaam().equals("local") ? KEY_NAME
					: KEY_NAME_SCI));
		}
		c.close();
		return result;
	}

	/**
	 * Runs getSpeciesIds with no filter text and scans the rows one by one for the id; false when
	 * the query returns nothing.
	 */
	public boolean isSpeciesAllowed(int id, JSONObject project_JSON, int specieslist_id, boolean isIncidentalGroup) {
		boolean allowed = false;
		Cursor cursor = getSpeciesIds(project_JSON, specieslist_id, "", isIncidentalGroup);

		while (cursor.moveToNext()) {
			if (cursor.getInt(cursor.getColumnIndex(KEY_ID)) == id) {
				allowed = true;
				break;
			}
		}
		cursor.close();
		return allowed;
	}

	/**
	 * Builds the query step by step from the optional species-list join, the project's own species
	 * ids and the typed filter; wherealreadyexists makes the first condition start with WHERE and
	 * later ones with AND.
	 */
	public Cursor getSpeciesIds(JSONObject project_json, int specieslist_id, String filtertext, boolean isIncidentalGroup) {
		F.debugLog(ctx, "specieslistId", Integer.toString(specieslist_id));

		String speciesname;
		if (settings.getPrimaireSoortnaam().equals("local")) {
			speciesname = KEY_NAME;
		} else {
			speciesname = KEY_NAME_SCI;
		}

		StringBuilder sql = new StringBuilder("SELECT s." + KEY_ROWID + ", s." + KEY_ID + ", s." + KEY_NAME + ", s."
				+ KEY_NAME_SCI + " FROM " + DATABASE_TABLE + " s");
		String where = " WHERE ";
		boolean wherealreadyexists = false;

		JSONArray species;

		// A list id of 0 or below skips the join and leaves all species eligible.
		if (specieslist_id > 0) {
			sql.append(", speciesspecieslist ssl WHERE s." + KEY_ID + "=ssl.species_id AND ssl.specieslist_id="
					+ specieslist_id);
			wherealreadyexists = true;
		}

		try {
			species = project_json.getJSONArray(Constants.JSON_PROJECT_SPECIES);
			// A project species array limits results to its ids unless the group is incidental or
			// the array is empty; a project without that key throws JSONException, which is
			// swallowed so no id filter applies.
			if (!isIncidentalGroup && species.length() > 0) {
				sql.append(wherealreadyexists ? " AND " : where);
				sql.append(" s." + KEY_ID + " IN (");
				wherealreadyexists = true;
				for (int i = 0; i < species.length(); i++) {
					if (i > 0) {
						sql.append(",");
					}
					sql.append(species.getInt(i));
				}
				sql.append(")");
			}
		} catch (JSONException e) {
			// No species filter
		}

		if (filtertext.length() > 0) {
			sql.append(wherealreadyexists ? " AND " : where);
			// Words match in order with anything between them: "great  tit" collapses to "great
			// tit", spaces become "% " giving "great% tit", and the pattern is '%great% tit%';
			// single quotes are doubled to keep the literal intact.
			sql.append(" s." + speciesname + " LIKE '%"
					+ filtertext.trim().replace("  ", " ").replace(" ", "% ").replace("'", "''") + "%'");
		}

		sql.append(" ORDER BY ");

		// With the "recent" setting, the most recently used species come first; SQLite treats null
		// as lowest, so never-used species follow, ordered by name.
		if (settings.getSorteerSoorten().equals("recent")) {
			sql.append(KEY_LAST_USED + " DESC, ");
		}

		sql.append("s." + speciesname + ", s." + KEY_ID);

		// The caller owns the Cursor and must close it.
		return db.rawQuery(sql.toString(), null);
	}

	/**
	 * Stamps every row with this id with the current time, which drives the "recent" ordering in
	 * getSpeciesIds.
	 */
	public void updateLastUsed(int id) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_LAST_USED, System.currentTimeMillis());
		String where = KEY_ID + "=" + id;
		db.update(SpeciesDB.DATABASE_TABLE, initialValues, where, null);
	}

	/**
	 * Finds a species list that contains the species and also has a row in activityspecieslist;
	 * grouping by species id yields at most one row, whose second column is the list id, and 0 is
	 * returned when no such list exists.
	 */
	public int getSpeciesgroupId(int id) {
		int specieslistId = 0;

		String sql = "SELECT sl." + KEY_ROWID + ", sl." + KEY_ID + "  FROM " + SpecieslistDB.DATABASE_TABLE
				+ " sl INNER JOIN activityspecieslist asl ON sl."
				+ SpecieslistDB.KEY_ID + "=asl.specieslist_id INNER JOIN "
				+ SpeciesSpecieslistDB.DATABASE_TABLE + " ssl ON ssl." + SpeciesSpecieslistDB.KEY_SPECIESLIST_ID + "=sl."
				+ SpecieslistDB.KEY_ID + " INNER JOIN " + DATABASE_TABLE + " s ON s." + KEY_ID + "=ssl."
				+ SpeciesSpecieslistDB.KEY_SPECIES_ID + " WHERE s." + KEY_ID + "=" + id + " GROUP BY s." + KEY_ID;

		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			specieslistId = cursor.getInt(1);
		}

		cursor.close();

		return specieslistId;
	}

	/**
	 * Uses the same join as getSpeciesgroupId but groups by list id, so each linked list comes
	 * back once, and the contains check also keeps duplicates out; the result is empty when the
	 * species is in no list with an activity.
	 */
	public ArrayList<Integer> getSpeciesgroupIds(int id) {

		String sql = "SELECT sl." + KEY_ROWID + ", sl." + KEY_ID + "  FROM " + SpecieslistDB.DATABASE_TABLE
				+ " sl INNER JOIN activityspecieslist asl ON sl."
				+ SpecieslistDB.KEY_ID + "=asl.specieslist_id INNER JOIN "
				+ SpeciesSpecieslistDB.DATABASE_TABLE + " ssl ON ssl." + SpeciesSpecieslistDB.KEY_SPECIESLIST_ID + "=sl."
				+ SpecieslistDB.KEY_ID + " INNER JOIN " + DATABASE_TABLE + " s ON s." + KEY_ID + "=ssl."
				+ SpeciesSpecieslistDB.KEY_SPECIES_ID + " WHERE s." + KEY_ID + "=" + id + " GROUP BY sl." + SpecieslistDB.KEY_ID;

		ArrayList<Integer> specieslistIds = new ArrayList<>();

		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			int specieslistId = cursor.getInt(1);
			if (!specieslistIds.contains(specieslistId)) {
				specieslistIds.add(specieslistId);
			}
		}

		cursor.close();

		return specieslistIds;
	}

	private void executesql(String sql) {
		db.execSQL(sql);
	}

	/**
	 * Show progress data to user
	 * 
	 * @param counter
	 *            Current number
	 * @param total_count
	 *            Total number
	 */
	private void setMessage(int counter, int total_count) {
		String msg = ctx.getString(R.string.SPECIES_S) + " " + counter + " " + ctx.getString(R.string.OF) + " " + total_count;

		Message msgObj = new Message();
		msgObj.what = SET_MESSAGE;
		msgObj.obj = msg;
		msgObj.arg1 = TEXT_NORMAL;

		// handler is assigned only in reloadTable, so this runs only during a reload.
		handler.sendMessage(msgObj);
	}

	public Cursor getSpecies(List<Integer> species) {
		// Spaces are stripped from the joined ids, so [3, 5, 8] becomes IN (3,5,8); an empty list
		// gives IN (), which SQLite accepts and which returns no rows.
		String sql = "SELECT * FROM " + SpeciesDB.DATABASE_TABLE + " WHERE " + SpeciesDB.KEY_ID + " IN ("
				+ TextUtils.join(",", species).replace(" ", "");
		sql += ")";
		return db.rawQuery(sql, null);
	}

	/**
	 * A protocol id of -999 returns every species. Otherwise a non-empty project species array
	 * returns just those ids, or the protocol's species list narrows the table through
	 * speciesspecieslist, and a protocol without a list returns every species.
	 */
	public Cursor getSpecies(String project_id, int protocol_id) {
		String sql = "SELECT *";
		sql += " FROM " + SpeciesDB.DATABASE_TABLE;

		if (protocol_id == -999) {
			return db.rawQuery(sql, null);
		}

		JSONObject project_json = JSONutils.getProjectJSON(ctx, project_id);
		JSONArray species = JSONutils.getJSONArray(project_json, Constants.JSON_PROJECT_SPECIES);

		if (species.length() > 0) {
			List<Integer> species_ids = new ArrayList<>();
			for (int i = 0; i < species.length(); i++) {
				species_ids.add(JSONutils.getJSONInt(species, i));
			}
			return getSpecies(species_ids);
		} else {
			// A separate ProtocolDB is opened and closed just for this lookup; a list id of 0 or
			// below leaves the query unfiltered.
			ProtocolDB protocolDB = new ProtocolDB(ctx).open();
			int specieslist_id = protocolDB.getSpecieslistId(protocol_id);
			protocolDB.close();
			if (specieslist_id > 0) {
				sql += ", " + SpeciesSpecieslistDB.DATABASE_TABLE + " ssl ";
				sql += " WHERE " + DATABASE_TABLE + "." + KEY_ID + "=ssl." + SpeciesSpecieslistDB.KEY_SPECIES_ID;
				sql += " AND ssl." + SpeciesSpecieslistDB.KEY_SPECIESLIST_ID + "=" + specieslist_id;
			}
			return db.rawQuery(sql, null);
		}
	}
}
