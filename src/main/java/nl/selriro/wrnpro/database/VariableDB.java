/*
 * Mirrors a server-side list of variables into the local SQLite table variable, and serves name,
 * description or whole-row lookups by variable id. reloadTable opens the database, empties the
 * table and rebuilds it from the downloaded JSON in one transaction, then closes it. The lookup
 * methods use the db handle set by open, so open must be called first, and again after a reload.
 */
package nl.selriro.wrnpro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VariableDB {

	private static final String DATABASE_NAME = "protocols";
	public static final String DATABASE_TABLE = "variable";
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_DESC = "desc";
	public static final String KEY_LEVEL = "level";
	public static final String KEY_UNIT = "unit";
	public static final String KEY_TYPE = "type";
	public static final String KEY_ROWID = "_id";

	public static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " (" + KEY_ROWID
			+ " integer primary key autoincrement, " + KEY_ID + " integer, " + KEY_NAME + " text, " + KEY_DESC
			+ " text, " + KEY_LEVEL + " integer, " + KEY_UNIT + " integer, " + KEY_TYPE + " integer)";

	private final DbHelper dbHelper;
	private SQLiteDatabase db;

	Context ctx;

	public VariableDB(Context ctx) {
		dbHelper = new DbHelper(ctx, DATABASE_CREATE, DATABASE_NAME, 15, DATABASE_TABLE);
		this.ctx = ctx;
	}

	public VariableDB open() {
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
	 * Returns an empty string on success, or the exception text on failure. The delete is inside
	 * the transaction and only a complete rebuild marks it successful, so any failure restores the
	 * previous rows.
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

	/**
	 * Each object must carry id, name, level, type and desc, or JSONObject.get throws. That aborts
	 * the whole reload, while a missing unit is tolerated.
	 */
	private void readTableContents() throws Exception {
		StringBuilder sql_translation = new StringBuilder(10000);
		StringBuilder sql = new StringBuilder(10000);
		int n = 0;

		String urldownloadtemplate = Constants.getUrlDownload(ctx);
		urldownloadtemplate = urldownloadtemplate.replace("%ENTITYNAME%", "variable");
		String variables = F.download(ctx, urldownloadtemplate);
		JSONObject res = new JSONObject(variables);
		JSONArray objects = res.getJSONArray("objects");
		// rows are batched into one "insert ... select ... union select ..." statement
		for (int i = 0; i < objects.length(); i++) {
			JSONObject variable = objects.getJSONObject(i);
			if (sql.length() == 0) {
				sql.append("insert into ");
				sql.append(DATABASE_TABLE);
				sql.append(" (");
				sql.append(KEY_ID);
				sql.append(",");
				sql.append(KEY_NAME);
				sql.append(",");
				sql.append(KEY_LEVEL);
				sql.append(",");
				sql.append(KEY_TYPE);
				sql.append(",");
				sql.append(KEY_DESC);
				sql.append(",");
				sql.append(KEY_UNIT);
				sql.append(")");
			} else {
				sql.append(" union ");
			}
			// unit falls back to 0 when the key is absent or its value cannot be read as an int,
			// for example "unit": null.
			int unit = 0;
			try {
				unit = variable.getInt("unit");
			} catch (JSONException e) {
			}
			sql.append("select ");
			sql.append(sqlValue(variable.get("id")));
			sql.append(",");
			sql.append(F.sqlFriendly(variable.get("name")));
			// level, type and desc are written as quoted text. The INTEGER affinity of the level
			// and type columns still stores numeric text such as '3' as the integer 3.
			sql.append(",'");
			sql.append(String.valueOf(variable.get("level")).replace("'", "''"));
			sql.append("','");
			sql.append(String.valueOf(variable.get("type")).replace("'", "''"));
			sql.append("','");
			sql.append(String.valueOf(variable.get("desc")).replace("'", "''"));
			sql.append("',");
			sql.append(unit);
			sql.append(" ");
			// The flush condition is checked before n is incremented, so each executed statement
			// holds COMMIT_VALUE + 2 rows. The new builder makes the next row open a fresh insert
			// statement.
			if (n > Constants.COMMIT_VALUE) {
				n = 0;
				executesql(sql.toString());
				sql = new StringBuilder(100000);
			} else {
				n++;
			}
		}
		// Writes the remaining rows. The builder is empty when there were no objects or the last
		// row fell exactly on a flush.
		if (sql.length() > 0) {
			executesql(sql.toString());
		}
		if (sql_translation.length() > 0) {
			executesql(sql_translation.toString());
		}
	}

	public String getName(int id) {
		// The id is quoted, but SQLite applies the column's INTEGER affinity to the text operand,
		// so '7' still matches the stored 7. Returns an empty string when nothing matches.
		String where = KEY_ID + " = '" + id + "'";
		String[] projection = { KEY_NAME };
		Cursor cursor = db.query(DATABASE_TABLE, projection, where, null, null, null, null);
		String name = "";
		if (cursor.moveToFirst()) {
			name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
		}
		cursor.close();
		return name;
	}

	public String getDesc(int id) {
		String where = KEY_ID + " = '" + id + "'";
		String[] projection = { KEY_DESC };
		Cursor cursor = db.query(DATABASE_TABLE, projection, where, null, null, null, null);
		String desc = "";
		if (cursor.moveToFirst()) {
			desc = cursor.getString(cursor.getColumnIndex(KEY_DESC));
		}
		cursor.close();
		return desc;
	}

	/**
	 * On a match, returns an open cursor already positioned on the first matching row, and the
	 * caller must close it. Returns null when no row has this id.
	 */
	public Cursor get(int id) {
		String sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE " + KEY_ID + "=" + id;
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			return cursor;
		}
		cursor.close();
		return null;
	}

	private void executesql(String sql) {
		db.execSQL(sql);
	}

	/**
	 * Numbers and JSON null are written unquoted, and null reads as SQL NULL. Other values become
	 * quoted literals with each ' doubled, so it's becomes 'it''s'.
	 */
	private static String sqlValue(Object value) {
		if (value instanceof Number || value == JSONObject.NULL) {
			return String.valueOf(value);
		}
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

}
