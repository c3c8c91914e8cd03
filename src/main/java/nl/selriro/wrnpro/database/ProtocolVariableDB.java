/*
 * Describes the protocolvariable table, which links a protocol id to each of its variable ids, and
 * offers open, close and a row count; ProtocolDB writes and reads this table.
 */
package nl.selriro.wrnpro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ProtocolVariableDB {
   public static final String KEY_ROWID = "_id";
   public static final String KEY_PROTOCOL_ID = "protocol_id";
   public static final String KEY_VARIABLE_ID = "variable_id";
   public static final String DATABASE_TABLE = "protocolvariable";
   /**
    * Same file name as ProtocolDB, so both classes work on one database.
    */
   public static final String DATABASE_NAME = "protocols";


   public static final String DATABASE_CREATE =
         "create table " +
               DATABASE_TABLE + " (" +
                 KEY_ROWID + " integer primary key autoincrement, " +
                 KEY_PROTOCOL_ID + " integer, " +
                 KEY_VARIABLE_ID + " integer)";

   private static final int DATABASE_VERSION = 3;
   private final DbHelper dbHelper;
   private SQLiteDatabase db;

    public ProtocolVariableDB( Context ctx ) {
       dbHelper = new DbHelper( ctx, DATABASE_CREATE, DATABASE_NAME, DATABASE_VERSION, DATABASE_TABLE );
   }

    public ProtocolVariableDB open()
    {
        db = dbHelper.getWritableDatabase();
        return this;
    }

   public void close() {
      dbHelper.close();
   }

    public int count() {
        int resultaat;
        // count(*) always yields one row, so an empty table gives 0.
        Cursor werkp = db.rawQuery( "select count(*) from " + DATABASE_TABLE, null );
        werkp.moveToFirst();
        resultaat = werkp.getInt( 0 );
        werkp.close();
        return resultaat;
    }

}
