/*
 * Holds the choices of protocol variables in a "choice" table of the "protocols" database:
 * reloadTable wipes it and refills it from a download, and the query methods read choices by
 * variable, id or name. open() must come before count, select, getName and getChoiceIdByName,
 * while reloadTable opens and closes itself. Rows are written in batched INSERT ... SELECT ...
 * UNION statements inside one transaction, so a failed download leaves the old rows in place.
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

public class ChoiceDB {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_ID = "id";
	public static final String KEY_KEY = "key";
	public static final String KEY_NAME = "name";
	public static final String KEY_VARIABLE_ID = "variable_id";
	public static final String KEY_SORT_ORDER = "sort_order";

	private static final int DATABASE_VERSION = 15;
	private static final String DATABASE_NAME = "protocols";
	public static final String DATABASE_TABLE = "choice";

	public static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " (" + //
			KEY_ROWID + " integer primary key autoincrement, " + //
			KEY_ID + " integer, " + //
			KEY_KEY + " text, " + //
			KEY_NAME + " text, " + //
			KEY_SORT_ORDER + " integer, " + //
			KEY_VARIABLE_ID + " integer)";

	private final Context ctx;
	private final DbHelper dbHelper;
	private SQLiteDatabase db;

	public ChoiceDB(Context ctx) {
		this.dbHelper = new DbHelper(ctx, DATABASE_CREATE, DATABASE_NAME, DATABASE_VERSION, DATABASE_TABLE);
		this.ctx = ctx;
	}

	public ChoiceDB open() {
		this.db = this.dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		this.dbHelper.close();
	}

	public int count() {
		Cursor c = this.db.rawQuery("select count(*) from " + DATABASE_TABLE, null);
		c.moveToFirst();
		int ret = c.getInt(0);
		c.close();
		return ret;
	}

	/**
	 * Returns an empty string on success or the exception text; the delete is undone with
	 * everything else when readTableContents throws.
	 */
	public String reloadTable() {
		open();

		this.db.beginTransaction();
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
	 * Expects an "objects" array whose entries carry id, key, name, sort_order and variable; a
	 * missing field makes get throw and aborts the whole reload.
	 */
	private void readTableContents() throws Exception {
		StringBuilder statements = new StringBuilder(10000);

		String queryTable = Constants.getUrlDownload(ctx).replace("%ENTITYNAME%", "choice");
		String sResponse;
		sResponse = F.download(ctx, queryTable);

		JSONObject jsonResponse = new JSONObject(sResponse);
		JSONArray jArray = jsonResponse.getJSONArray("objects");
		int statementsNum = 0;

		for (int i = 0; i < jArray.length(); i++) {
			JSONObject jObject = jArray.getJSONObject(i);
			if (statements.length() == 0) {
				statements.append("insert into ");
				statements.append(DATABASE_TABLE);
				statements.append(" (");
				statements.append(KEY_ID);
				statements.append(",");
				statements.append(KEY_KEY);
				statements.append(",");
				statements.append(KEY_NAME);
				statements.append(",");
				statements.append(KEY_SORT_ORDER);
				statements.append(",");
				statements.append(KEY_VARIABLE_ID);
				statements.append(")");
			} else {
				statements.append(" union ");
			}

			statements.append(" select ");
			statements.append(sqlNumber(jObject.get("id")));
			statements.append(",");
			statements.append(F.sqlFriendly(jObject.get("key")));
			statements.append(",");
			statements.append(F.sqlFriendly(jObject.get("name")));
			statements.append(",");
			statements.append(sqlNumber(jObject.get("sort_order")));
			statements.append(",");
			// The JSON field "variable" is stored in the variable_id column.
			statements.append(sqlNumber(jObject.get("variable")));
			statements.append(" ");

			// Flushes once statementsNum exceeds COMMIT_VALUE; with COMMIT_VALUE at 3 each
			// executed statement holds five rows, and UNION drops identical rows inside a batch.
			if (statementsNum > Constants.COMMIT_VALUE) {
				executesql(statements.toString());
				statements = new StringBuilder(100000);
				statementsNum = 0;
			} else {
				statementsNum++;
			}
		}
		// Inserts the last partial batch; an empty array inserts nothing and leaves the table
		// empty.
		if (statements.length() > 0) {
			executesql(statements.toString());
		}
	}

	/**
	 * Returns the row id and name of every choice of one variable in sort_order; the caller closes
	 * the cursor.
	 */
	public Cursor select(int variableId) {
		String[] args = { Integer.toString(variableId) };
		String[] columns = { KEY_ROWID, KEY_NAME };

		return this.db.query(DATABASE_TABLE, columns, KEY_VARIABLE_ID + "=?", args, null, null, KEY_SORT_ORDER);
	}

	/**
	 * With several rows for one id, ordering by name makes the alphabetically first name the
	 * result; no match gives an empty string.
	 */
	public String getName(int pId) {
		String[] columns = { KEY_ROWID, KEY_ID, KEY_NAME };
		String where = KEY_ID + "=" + pId;
		Cursor cursor = this.db.query(DATABASE_TABLE, columns, where, null, null, null, KEY_NAME);

		String ret = "";
		if (cursor.moveToFirst()) {
			ret = cursor.getString(cursor.getColumnIndex(KEY_NAME));
		}
		cursor.close();
		return ret;
	}

	/**
	 * Matches the name exactly through bound arguments and returns the choice id, or 0 when no
	 * choice of that variable has that name.
	 */
	public int getChoiceIdByName(int variableId, String name) {
		String[] columns = { KEY_ROWID, KEY_NAME, KEY_ID };
		String where = KEY_VARIABLE_ID + "=? AND " + KEY_NAME + "=?";
		String[] args = { Integer.toString(variableId), name };
		Cursor cursor = this.db.query(DATABASE_TABLE, columns, where, args, null, null, KEY_NAME);

		int ret = 0;
		if (cursor.moveToFirst()) {
			ret = cursor.getInt(cursor.getColumnIndex(KEY_ID));
		}
		cursor.close();
		return ret;
	}

	// ///////////
	// PRIVATE //
	// ///////////

	private void executesql(String query) {
		this.db.execSQL(query);
	}

	/**
	 * JSON null and missing values become SQL null, numbers pass through, and anything else
	 * becomes an escaped quoted literal.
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
