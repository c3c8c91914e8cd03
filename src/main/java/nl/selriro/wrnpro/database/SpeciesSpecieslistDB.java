/*
 * Describes the link table that pairs species ids with species-list ids; SpecieslistDB.reloadTable
 * empties and fills it and SpeciesDB joins against it, while this class only opens the database
 * and counts rows.
 */
package nl.selriro.wrnpro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SpeciesSpecieslistDB {

	// DB specific
	public static final String KEY_ROWID = "_id";
	public static final String KEY_SPECIES_ID = "species_id";
	public static final String KEY_SPECIESLIST_ID = "specieslist_id";

	public static final String DATABASE_TABLE = "speciesspecieslist";
	public static final String DATABASE_NAME = "species";
	public static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " (" + KEY_ROWID
			+ " integer primary key autoincrement, " + KEY_SPECIES_ID + " integer, " + KEY_SPECIESLIST_ID + " integer)";

	// Database
	private final DbHelper dbHelper;
	private SQLiteDatabase db;

	public SpeciesSpecieslistDB(Context ctx) {
		// Uses the same database name "species" and version 3 as SpeciesDB and SpecieslistDB.
		dbHelper = new DbHelper(ctx, DATABASE_CREATE, DATABASE_NAME, 3, DATABASE_TABLE);
	}

	public SpeciesSpecieslistDB open() {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Needs open() first, since db is null until then; count(*) always yields one row, so
	 * moveToFirst needs no check.
	 */
	public int count() {
		Cursor cursor = db.rawQuery("select count(*) from " + DATABASE_TABLE, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}
}
