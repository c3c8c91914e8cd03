/*
 * Keeps default activity, lifestage and subject ids for each species list in the
 * specieslistdefaults table of the shared "species" database, which DbHelper creates. open() must
 * run before count, get or insert_or_update, because db stays null until then. insert_or_update
 * tries a plain insert first and falls back to updating the rows that match the species list id.
 */
package nl.selriro.wrnpro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SpecieslistDefaultsDB {

	// If you change the database schema, you must increment the database version.
	private static final int DATABASE_VERSION = 3;

	public static final String DATABASE_TABLE = "specieslistdefaults";
	public static final String DATABASE_CREATE = "create table "
			+ DATABASE_TABLE + " (_id integer primary key autoincrement, "
			+ "specieslist_id integer, "
			+ "activity_id integer, "
			+ "lifestage_id integer, "
			+ "subject_id integer)";
	public static final String DATABASE_NAME = "species";

	// Database field names
	public static final String KEY_ROWID = "_id";
	public static final String KEY_SPECIESLIST_ID = "specieslist_id";
	public static final String KEY_ACTIVITY_ID = "activity_id";
	public static final String KEY_LIFESTAGE_ID = "lifestage_id";
	public static final String KEY_SUBJECT_ID = "subject_id";

	private final DbHelper dbHelper;
	private SQLiteDatabase db;

	/********************************************
	 * 
	 * Constructor
	 * 
	 ********************************************/
	public SpecieslistDefaultsDB(Context ctx) {
		// The helper gets the create statement, database name, version and table name; SubjectDB
		// passes the same "species" name with its own table.
		dbHelper = new DbHelper(ctx, DATABASE_CREATE, DATABASE_NAME, DATABASE_VERSION, DATABASE_TABLE);
	}

	/********************************************
	 * 
	 * Open & close database
	 * 
	 ********************************************/
	public SpecieslistDefaultsDB open() {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	public int count() {
		// A count(*) query always returns exactly one row, so moveToFirst followed by getInt(0)
		// reads the total even when the table is empty.
		Cursor c = db.rawQuery("select count(*) from " + DATABASE_TABLE, null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/********************************************
	 * 
	 * get()
	 * 
	 ********************************************/

	public Cursor get(int specieslist_id) {
		// The int id is concatenated into the SQL, so only digits can reach the where clause; the
		// caller must close the returned cursor.
		String sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE " + KEY_SPECIESLIST_ID + "=" + specieslist_id;
		return db.rawQuery(sql, null);
	}

	/********************************************
	 * 
	 * insert() and update()
	 * 
	 ********************************************/

	public boolean insert_or_update(int specieslist_id, int activity_id, int lifestage_id, int subject_id) {

		long result = 0;

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SPECIESLIST_ID, specieslist_id);
		initialValues.put(KEY_ACTIVITY_ID, activity_id);
		initialValues.put(KEY_LIFESTAGE_ID, lifestage_id);
		initialValues.put(KEY_SUBJECT_ID, subject_id);

		// SQLiteDatabase.insert reports failure by returning -1 instead of throwing, which is what
		// triggers the update branch.
		result = db.insert(DATABASE_TABLE, null, initialValues);
		if (result == -1) { // the insert failed, so try an update

			// The update values leave out specieslist_id, because that column is the match key in
			// the where clause.
			initialValues = new ContentValues();
			initialValues.put(KEY_ACTIVITY_ID, activity_id);
			initialValues.put(KEY_LIFESTAGE_ID, lifestage_id);
			initialValues.put(KEY_SUBJECT_ID, subject_id);

			String sql = KEY_SPECIESLIST_ID + "=" + specieslist_id;

			int affected = db.update(DATABASE_TABLE, initialValues, sql, null);
			// Any count other than one gives false; for example, two rows with the same species
			// list id are both updated but still report false.
			if (affected != 1)
				return false;
		}
		return true;
	}

}
