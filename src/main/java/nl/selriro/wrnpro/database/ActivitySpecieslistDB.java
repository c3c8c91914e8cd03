/*
 * Owns the link table between activities and species lists in the shared "species" database, which
 * ActivityDB.getActivities joins on; here it only creates the table and counts rows.
 */
package nl.selriro.wrnpro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ActivitySpecieslistDB {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_ACTIVITY_ID = "activity_id";
	public static final String KEY_SPECIESLIST_ID = "specieslist_id";

	private static final int DATABASE_VERSION = 3;
	public static final String DATABASE_NAME = "species";
	public static final String DATABASE_TABLE = "activityspecieslist";

	public static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " (" + //
			KEY_ROWID + " integer primary key autoincrement, " + //
			KEY_ACTIVITY_ID + " integer, " + //
			KEY_SPECIESLIST_ID + " integer" + //
			")";

	private final DbHelper dbHelper;
	private SQLiteDatabase db;

	public ActivitySpecieslistDB(Context ctx) {
		this.dbHelper = new DbHelper(ctx, DATABASE_CREATE, DATABASE_NAME, DATABASE_VERSION, DATABASE_TABLE);
	}

	public ActivitySpecieslistDB open() {
		this.db = this.dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		this.dbHelper.close();
	}

	/**
	 * Needs open() to have run first, or db is still null; count(*) always returns exactly one
	 * row.
	 */
	public int count() {
		Cursor c = this.db.rawQuery("select count(*) from " + DATABASE_TABLE, null);
		c.moveToFirst();
		int ret = c.getInt(0);
		c.close();
		return ret;
	}

}
