/*
 * Mirrors the server's list of subjects as id and name pairs into the subject table of the
 * "species" database. reloadTable opens the database itself, deletes every row and refills the
 * table from downloaded JSON inside one transaction, then closes it again. readTableContents turns
 * the JSON array into batched INSERT ... SELECT ... UNION statements. getSubjects and getName read
 * the local copy and need open() to have run first.
 */
package nl.selriro.wrnpro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubjectDB {

	// If you change the database schema or the data in the database, you must
	// increment the database version.
	private static final int DATABASE_VERSION = 3;

	public static final String DATABASE_TABLE = "subject";

	public static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " (_id integer primary key autoincrement, " + "id integer, "
			+ "name text)";

	private static final String DATABASE_NAME = "species";

	// Database field names
	public static final String KEY_ROWID = "_id";
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";

	private final DbHelper dbHelper;
	private final Context ctx;
	private SQLiteDatabase db;

	public SubjectDB(Context ctx) {
		this.dbHelper = new DbHelper(ctx, DATABASE_CREATE, DATABASE_NAME, DATABASE_VERSION, DATABASE_TABLE);
		this.ctx = ctx;
	}

	/********************************************
	 * 
	 * Open & close database
	 * 
	 ********************************************/
	public SubjectDB open() {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	public int count() {
		Cursor c = db.rawQuery("select count(*) from " + DATABASE_TABLE, null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/********************************************
	 * 
	 * reloadTable()
	 * 
	 ********************************************/
	public String reloadTable() {
		// Unlike the other methods, reloadTable opens and closes the database itself.
		open();
		db.beginTransaction();
		// The delete runs inside the transaction, so if the download or parsing throws,
		// setTransactionSuccessful is skipped and endTransaction rolls the old rows back.
		db.delete(DATABASE_TABLE, null, null);
		String result = "";
		try {
			readTableContents();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// The exception text is handed back to the caller; an empty string means the reload
			// succeeded.
			result = e.toString();
		}
		db.endTransaction();

		close();
		return result;
	}

	/********************************************
	 * 
	 * readTableContents()
	 * 
	 ********************************************/
	private void readTableContents() throws Exception {

		StringBuilder sb = new StringBuilder(10000);

		// The download URL template gets the table name in place of its entity placeholder.
		String url = Constants.getUrlDownload(ctx).replace("%ENTITYNAME%", DATABASE_TABLE);
		String response = F.download(ctx, url);

		JSONObject json_total = new JSONObject(response);
		// The response must be an object holding an "objects" array; getJSONArray throws if that
		// array is missing, which aborts the reload and rolls it back.
		JSONArray json = json_total.getJSONArray("objects");
		int rowcounter = 0;
		for (int i = 0; i < json.length(); i++) {
			JSONObject object = json.getJSONObject(i);

			// An empty builder starts a new batch with the insert header, and later rows are
			// joined with union; two objects give "insert into subject (id,name)select 1,<name>
			// union select 2,<name> ". Because UNION drops duplicates, two identical objects
			// insert only one row.
			if (sb.length() == 0) {
				sb.append("insert into ");
				sb.append(DATABASE_TABLE);
				sb.append(" (");
				sb.append(KEY_ID);
				sb.append(",");
				sb.append(KEY_NAME);
				sb.append(")");
			} else
				sb.append(" union ");
			sb.append("select ");
			sb.append(object.getLong("id"));
			sb.append(",");
			sb.append(F.sqlFriendly(object.get("name")));
			sb.append(" ");

			// The counter is only incremented in the else branch, so a batch is flushed on its
			// COMMIT_VALUE + 2nd row; with COMMIT_VALUE 3, rows 1 to 4 raise the counter to 4 and
			// row 5 triggers execution. The fresh builder then restarts the header.
			if (rowcounter > Constants.COMMIT_VALUE) {
				executesql(sb.toString());
				sb = new StringBuilder(100000);
				rowcounter = 0;
			} else
				rowcounter += 1;
		}
		// Sends the unfinished last batch; an empty array executes nothing, and the table stays
		// empty after the delete.
		if (sb.length() > 0)
			executesql(sb.toString());
	}

	/********************************************
	 * 
	 * getSubjects()
	 * 
	 ********************************************/

	public Cursor getSubjects() {
		// Rows are sorted by the server id, and the caller owns and must close the cursor.
		String sql = "SELECT " + KEY_ROWID + ", " + KEY_ID + ", " + KEY_NAME + " FROM " + DATABASE_TABLE + " ORDER BY " + KEY_ID;
		return db.rawQuery(sql, null);
	}

	/********************************************
	 * 
	 * getName()
	 * 
	 ********************************************/
	public String getName(int id) {

		String[] columns = new String[] { KEY_ROWID, KEY_ID, KEY_NAME };

		String sql = KEY_ID + "=" + id;

		// If several rows share the id, the first one by name wins; when no row matches, the
		// result stays the empty string.
		Cursor mCursor = db.query(DATABASE_TABLE, columns, sql, null, null, null, KEY_NAME);

		String name = "";
		if (mCursor.moveToFirst()) {
			name = mCursor.getString(mCursor.getColumnIndex(KEY_NAME));
		}

		mCursor.close();
		return name;
	}

	private void executesql(String sql) {

		// execSQL throws SQLException on failure, which reaches the catch in reloadTable and rolls
		// back the whole reload.
		db.execSQL(sql);

	}

}
