/*
 * Wraps a table in the "species" database that pairs lifestage ids with species list ids. A caller
 * constructs it, calls open() to obtain a writable handle, then uses count(), and calls close()
 * when finished. count() relies on the handle that open() sets.
 */
package nl.selriro.wrnpro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class LifestageSpecieslistDB {

    public static final String KEY_ROWID = "_id";
    public static final String KEY_LIFESTAGE_ID = "lifestage_id";
    public static final String KEY_SPECIESLIST_ID = "specieslist_id";

    public static final String DATABASE_TABLE = "lifestagespecieslist";
    public static final String DATABASE_CREATE =
            "create table "+ DATABASE_TABLE +" (_id integer primary key autoincrement, "
                    + KEY_LIFESTAGE_ID + " integer, " + KEY_SPECIESLIST_ID + " integer)";
    public static final String DATABASE_NAME = "species";

    private final DbHelper dbHelper;
    private SQLiteDatabase db;

    public LifestageSpecieslistDB(Context ctx) {
        dbHelper = new DbHelper(ctx, DATABASE_CREATE, DATABASE_NAME, 3, DATABASE_TABLE);
    }

    /**
     * Returns this so construction and opening can be chained in one expression.
     */
    public LifestageSpecieslistDB open() {
        db = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Must follow open(), since db stays null until then. An aggregate count(*) always returns
     * exactly one row, so moveToFirst() lands on it even when the table is empty, yielding 0.
     */
    public int count() {
        Cursor c = db.rawQuery("select count(*) from "+ DATABASE_TABLE, null);
        c.moveToFirst();
        int ret = c.getInt(0);
        c.close();
        return ret;
    }
}
