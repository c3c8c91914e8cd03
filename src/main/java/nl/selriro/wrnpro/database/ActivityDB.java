/*
 * Keeps a local SQLite table of activities, each an id and a name, which reloadTable refills from
 * a download and the other methods query. open() must run before count, getName or getActivities,
 * since they use the db field it sets, while reloadTable opens and closes by itself.
 * readTableContents turns the downloaded JSON "objects" array into batched INSERT ... SELECT ...
 * UNION statements inside reloadTable's transaction. getActivities joins this table with the
 * species-list link tables and returns an open cursor that the caller has to close.
 */
package nl.selriro.wrnpro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityDB {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";

	private static final int DATABASE_VERSION = 3;
	/**
	 * The "species" database file is shared with the other species-side tables at the same
	 * version, each helper passing its own create statement and table.
	 */
	public static final String DATABASE_NAME = "species";
	public static final String DATABASE_TABLE = "activity";

	public static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " (" + //
			KEY_ROWID + " integer primary key autoincrement, " + //
			KEY_ID + " integer, " + //
			KEY_NAME + " text)";

	private final Context ctx;

	private final DbHelper dbHelper;
	private SQLiteDatabase db;

	public ActivityDB(Context ctx) {
		this.dbHelper = new DbHelper(ctx, DATABASE_CREATE, DATABASE_NAME, DATABASE_VERSION, DATABASE_TABLE);
		this.ctx = ctx;
	}

	public ActivityDB open() {
		this.db = this.dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		this.dbHelper.close();
	}

	/**
	 * Assumes open() has set db; count(*) always yields one row, so moveToFirst needs no check.
	 */
	public int count() {
		Cursor c = this.db.rawQuery("select count(*) from " + DATABASE_TABLE, null);
		c.moveToFirst();
		int ret = c.getInt(0);
		c.close();
		return ret;
	}

	/**
	 * Returns an empty string on success or the exception text on failure, so callers test the
	 * result for emptiness rather than catching.
	 */
	public String reloadTable() {
		open();

		this.db.beginTransaction();
		// The delete runs inside the transaction, so when the download or an insert fails,
		// endTransaction without setTransactionSuccessful rolls the delete back and the old rows
		// stay.
		this.db.delete(DATABASE_TABLE, null, null);
		String ret = "";
		try {
			readTableContents();
			this.db.setTransactionSuccessful();
		} catch (Exception e) {
			ret = e.toString();
		}
		this.db.endTransaction();

		close();
		return ret;
	}

	/**
	 * Downloads the activity entity as JSON, expects an "objects" array and throws on any parse or
	 * download error, which reloadTable turns into its return text.
	 */
	private void readTableContents() throws Exception {

		StringBuilder statements = new StringBuilder(10000);
		String queryTable = Constants.getUrlDownload(ctx).replace("%ENTITYNAME%", "activity");
		String sResponse;
		sResponse = F.download(ctx, queryTable);
		JSONObject jsonResponse = new JSONObject(sResponse);
		JSONArray jArray = jsonResponse.getJSONArray("objects");
		int statementsNum = 0;
		for (int i = 0; i < jArray.length(); i++) {
			JSONObject jObject = jArray.getJSONObject(i);
			// An empty builder means a new batch, which starts with the INSERT column list; later
			// rows in the batch are chained as further SELECTs.
			if (statements.length() == 0) {
				statements.append("insert into ");
				statements.append(DATABASE_TABLE);
				statements.append(" (");
				statements.append(KEY_ID);
				statements.append(",");
				statements.append(KEY_NAME);
				statements.append(")");
			} else {
				// UNION drops identical rows within one batch, so two objects with the same id and
				// name in a batch are inserted once.
				statements.append(" union ");
			}

			statements.append(" select ");
			statements.append(sqlNumber(jObject.get("id")));
			statements.append(",");
			statements.append(F.sqlFriendly(jObject.get("name")));
			statements.append(" ");

			// A batch is flushed when statementsNum exceeds COMMIT_VALUE; with COMMIT_VALUE at 3,
			// rows 1 to 4 raise it to 4 and row 5 sees 4 > 3, so each executed statement holds
			// five rows.
			if (statementsNum > Constants.COMMIT_VALUE) {
				executesql(statements.toString());
				statements = new StringBuilder(100000);
				statementsNum = 0;
			} else {
				statementsNum++;
			}
		}
		// Sends the last, partly filled batch; an empty "objects" array leaves the builder empty
		// and inserts nothing.
		if (statements.length() > 0) {
			executesql(statements.toString());
		}

	}

	/**
	 * Returns an empty string when no row has this id, and the first row's name when several share
	 * it.
	 */
	public String getName(int pId) {
		String[] columns = { KEY_ROWID, KEY_ID, KEY_NAME };
		String where = KEY_ID + "=" + pId;
		Cursor cursor = this.db.query(DATABASE_TABLE, columns, where, null, null, null, null);

		String ret = "";
		if (cursor.moveToFirst()) {
			ret = cursor.getString(cursor.getColumnIndex(KEY_NAME));
		}
		cursor.close();
		return ret;
	}

	/**
	 * A positive speciesId gives activities linked to any species list containing that species;
	 * otherwise it gives activities linked to any list that shares at least one species with
	 * specieslistId, DISTINCT removing repeats from the joins.
	 */
	public Cursor getActivities(int speciesId, int specieslistId) {
		String query = "";
		if (speciesId > 0) {
			query = "SELECT DISTINCT a._id, a.id, a.name FROM activity a, activityspecieslist asl, specieslist sl, speciesspecieslist ssl WHERE a.id = asl.activity_id AND asl.specieslist_id=sl.id AND sl.id=ssl.specieslist_id AND ssl.species_id = " + speciesId + " ORDER BY a.id";
		} else {
			query = "SELECT DISTINCT a._id, a.id, a.name FROM activity a, activityspecieslist asl WHERE a.id=asl.activity_id AND asl.specieslist_id IN (" + //
					"   SELECT DISTINCT(ssl2.specieslist_id)" + //
					"   FROM speciesspecieslist ssl2, species s2" + //
					"   WHERE ssl2.species_id=s2.id" + //
					"   AND s2.id IN (" + //
					"     SELECT s3.id" + //
					"     FROM species s3, speciesspecieslist ssl3" + //
					"     WHERE ssl3.species_id=s3.id" + //
					"     AND ssl3.specieslist_id=" + specieslistId + //
					"   )" + //
					" ) ORDER BY a.id";
		}

		return this.db.rawQuery(query, null);
	}

	/**
	 * Only links of the given list are used, without DISTINCT, so duplicate link rows give
	 * duplicate activities.
	 */
	public Cursor getActivities(int specieslistId) {
		String query = "SELECT a._id, a.id, a.name FROM activity a, activityspecieslist asl WHERE a.id=asl.activity_id AND asl.specieslist_id=? ORDER BY a.id";
		String[] args = { String.valueOf(specieslistId) };

		return this.db.rawQuery(query, args);
	}

	// ///////////
	// PRIVATE //
	// ///////////

	private void executesql(String query) {
		this.db.execSQL(query);
	}

	/**
	 * JSON null and missing values become SQL null, numbers are written as is, and anything else
	 * becomes an escaped quoted literal that the integer column then converts by its affinity.
	 */
	private static String sqlNumber(Object value) {
		if (value == null || JSONObject.NULL.equals(value)) {
			return "null";
		}
		if (value instanceof Number) {
			return value.toString();
		}
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
}
