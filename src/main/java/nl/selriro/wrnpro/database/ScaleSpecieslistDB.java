/*
 * Wraps the link table that pairs scales with species lists, which ScaleDB.getScales joins on. It
 * covers only table setup via DbHelper, opening, closing and a row count, and open() must run
 * before count().
 */
package nl.selriro.wrnpro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ScaleSpecieslistDB{

	// The index (key) column name for use in where clauses.
	public static final String KEY_ROWID = "_id"; 
	public static final String KEY_SCALE_ID = "scale_id";
	public static final String KEY_SPECIESLIST_ID = "specieslist_id";

	// Database creation sql statement
	public static final String DATABASE_CREATE =
		"create table scalespecieslist (_id integer primary key autoincrement, scale_id integer, specieslist_id integer)";
	
	public static final String DATABASE_NAME = "species";
	public static final String DATABASE_TABLE = "scalespecieslist";
	private static final int DATABASE_VERSION = 3;
	
	/**
	 * Set by open(); until then count() has no database to query.
	 */
	private SQLiteDatabase db;
	private final DbHelper dbHelper;	
	
	public ScaleSpecieslistDB(Context ctx) {    	
    	this.dbHelper = new DbHelper(ctx,DATABASE_CREATE,DATABASE_NAME,DATABASE_VERSION,DATABASE_TABLE);	
    }
	
    public ScaleSpecieslistDB open() {
		this.db = this.dbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		this.dbHelper.close();		
	}
	
	public int count() {
		// count(*) always returns one row, so moveToFirst needs no check; an empty table gives 0.
		Cursor m_cursor = db.rawQuery("select count(*) from "+DATABASE_TABLE, null);
		m_cursor.moveToFirst();
		int count = m_cursor.getInt(0);
		m_cursor.close();
		return count;
	}
	
}
