/*
 * Mirrors a server-side list of units into the local SQLite table unit and looks up unit names by
 * their id. reloadTable opens the database, empties the table and refills it from downloaded JSON
 * inside one transaction, then closes it again. count and getUnit use the db handle set by open,
 * so open must be called before them, and again after any reload.
 */
package nl.selriro.wrnpro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnitDB {

	private static final String DATABASE_NAME = "protocols";
	public static final String DATABASE_TABLE = "unit";
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_ROWID = "_id";

	/**
	 * _id is a local autoincrement key, while id holds the downloaded id and has no unique
	 * constraint.
	 */
	public static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " (" + KEY_ROWID
			+ " integer primary key autoincrement, " + KEY_ID + " integer, " + KEY_NAME + " text)";

	private final DbHelper dbHelper;
	private SQLiteDatabase db;

	private final Context ctx;

	public UnitDB(Context ctx) {
		dbHelper = new DbHelper(ctx, DATABASE_CREATE, DATABASE_NAME, 15, DATABASE_TABLE);
		this.ctx = ctx;
	}

	public UnitDB open() {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	public int count() {
		Cursor cursor = db.rawQuery("select count(*) from " + DATABASE_TABLE, null);
		cursor.moveToFirst();
		int retval = cursor.getInt(0);
		cursor.close();
		return retval;
	}

	/**
	 * Returns an empty string on success, or the exception text on failure. The delete runs inside
	 * the transaction, and setTransactionSuccessful is reached only when every insert succeeds, so
	 * a failed download or bad JSON rolls back to the old rows.
	 */
	public String reloadTable() {
		String errortext = "";
		open();
		db.beginTransaction();
		db.delete(DATABASE_TABLE, null, null);
		try {
			readTableContents();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			errortext = e.toString();
		}
		db.endTransaction();
		close();
		return errortext;
	}

	private void readTableContents() throws Exception {
		StringBuilder sql = new StringBuilder(10000);
		int n = 0;

		String urldownloadtemplate = Constants.getUrlDownload(ctx);
		urldownloadtemplate = urldownloadtemplate.replace("%ENTITYNAME%", "units");
		String units = F.download(ctx, urldownloadtemplate);
		JSONObject res = new JSONObject(units);
		JSONArray objects = res.getJSONArray("objects");

		// rows are batched into one "insert ... select ... union select ..." statement
		for (int i = 0; i < objects.length(); i++) {
			JSONObject unit = objects.getJSONObject(i);
			if (sql.length() == 0) {
				sql.append("insert into ");
				sql.append(DATABASE_TABLE);
				sql.append(" (");
				sql.append(KEY_ID);
				sql.append(",");
				sql.append(KEY_NAME);
				sql.append(")");
			} else {
				sql.append(" union ");
			}
			sql.append("select ");
			sql.append(sqlValue(unit.get("id")));
			sql.append(",");
			sql.append(F.sqlFriendly(unit.get("name")));
			sql.append(" ");
			// n is compared before it is incremented, so a flush happens after COMMIT_VALUE + 2
			// rows have been appended. The fresh builder makes the next row start a new insert
			// statement.
			if (n > Constants.COMMIT_VALUE) {
				n = 0;
				executesql(sql.toString());
				sql = new StringBuilder(100000);
			} else {
				n++;
			}
		}
		// Writes the last partial batch. The builder is empty when the object list is empty or the
		// last row ended exactly on a flush.
		if (sql.length() > 0) {
			executesql(sql.toString());
		}
	}

	/**
	 * Returns the name from the first row whose id matches, or an empty string when no row
	 * matches.
	 */
	public String getUnit(int unit_id) {
		String sql = " SELECT * FROM " + DATABASE_TABLE + " WHERE " + KEY_ID + "=" + unit_id;
		Cursor cursor = db.rawQuery(sql, null);
		String unitname = "";
		if (cursor.moveToFirst())
			unitname = cursor.getString(cursor.getColumnIndex(KEY_NAME));
		cursor.close();
		return unitname;
	}

	private void executesql(String sql) {
		db.execSQL(sql);
	}

	/**
	 * Numbers and JSON null are written unquoted, and null reads as SQL NULL. Anything else
	 * becomes a quoted literal with each ' doubled, so it's becomes 'it''s'.
	 */
	private static String sqlValue(Object value) {
		if (value instanceof Number || value == JSONObject.NULL) {
			return String.valueOf(value);
		}
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

}
