/*
 * Stores the downloaded protocols, one row per protocol with its name, its use_sample and
 * allow_zero flags and its species list id. It also fills the protocolvariable table, which links
 * protocols to variable ids in the same database file. reloadTable opens the database itself,
 * empties both tables, downloads the protocol list and writes both tables in one transaction, then
 * closes. The query methods need open() to have been called first. All of them look a protocol up
 * by id, except getUsesSample(String), which matches on name.
 */
package nl.selriro.wrnpro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.data.JSONutils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProtocolDB {
   public static final String KEY_ROWID = "_id";
   public static final String KEY_ID = "id";
   public static final String KEY_NAME = "name";
   public static final String KEY_USE_SAMPLE = "use_sample";
   public static final String KEY_ALLOW_ZERO_COUNT = "allow_zero";
   public static final String KEY_SPECIESLIST_ID = "specieslistid";
   public static final String DATABASE_TABLE = "protocol";
   /**
    * ProtocolVariableDB uses the same name, so both tables live in one file and this connection
    * can clear and fill protocolvariable.
    */
   public static final String DATABASE_NAME = "protocols";


   public static final String DATABASE_CREATE =
         "create table " +
               DATABASE_TABLE + " (" +
                 KEY_ROWID + " integer primary key autoincrement, " +
                 KEY_ID + " integer, " +
                 KEY_NAME + " text, " +
                 KEY_USE_SAMPLE + " text, " +
                 KEY_ALLOW_ZERO_COUNT +" text, " +
                 KEY_SPECIESLIST_ID + " integer)";

   private static final int DATABASE_VERSION = 15;
   private final DbHelper dbHelper;
   private final Context ctx;
   private SQLiteDatabase db;

    public ProtocolDB(Context ctx) {
       dbHelper = new DbHelper( ctx, DATABASE_CREATE, DATABASE_NAME, DATABASE_VERSION, DATABASE_TABLE );
       this.ctx = ctx;
   }

    public ProtocolDB open()
    {
        db = dbHelper.getWritableDatabase();
        return this;
    }

   public void close() {
      dbHelper.close();
   }

    public int count() {
        int resultaat;
        Cursor werkp = db.rawQuery( "select count(*) from " + DATABASE_TABLE, null );
        werkp.moveToFirst();
        resultaat = werkp.getInt( 0 );
        werkp.close();
        return resultaat;
    }


   public String reloadTable() {
      String resultaat;

      // Opens and closes on its own, so this instance's connection is closed again when the method
      // returns.
      open();
      // Both deletes are inside the transaction, so a failed download restores protocols and their
      // variable links together.
      db.beginTransaction();
      db.delete( DATABASE_TABLE, null, null );
      db.delete( ProtocolVariableDB.DATABASE_TABLE, null, null );
      try {
         readTableContents();	//throws Exception
         resultaat = "";
         db.setTransactionSuccessful();
      } catch( Exception ex ) {
         resultaat = ex.toString();
      }
      db.endTransaction();
      close();

      return resultaat;
   }

   private void readTableContents() throws Exception {
      StringBuilder insertProtocolQuery = new StringBuilder( 10000 );
      StringBuilder insertVariablesQuery = new StringBuilder( 10000 );

      String data;

      // No user name or password is appended; the protocol list uses only the base download URL.
      String url = Constants.getUrlDownload( ctx ).replace( "%ENTITYNAME%", "protocol" );
      data = F.download( ctx, url );        // throws Exception

      JSONObject JSON = new JSONObject( data );

      JSONArray protocols = JSON.getJSONArray( "objects" );
      int count = 0;
      int varCount = 0;
      for ( int i = 0; i < protocols.length(); i++ ) {
         JSONObject protocol = protocols.getJSONObject( i );

          int protocol_id = F.toIntSafe(protocol.get("id").toString());
         if( insertProtocolQuery.length() == 0 ) {
            insertProtocolQuery.append( "insert into " ).append( DATABASE_TABLE ).append(
                  " (" ).append( KEY_ID ).append(
                  "," ).append( KEY_NAME ).append(
                  "," ).append( KEY_USE_SAMPLE ).append(
                  "," ).append( KEY_ALLOW_ZERO_COUNT ).append(
                  "," ).append( KEY_SPECIESLIST_ID ).append(
                  ")" );
         } else {
            insertProtocolQuery.append( " union " );
         }
          int specieslistId = JSONutils.getJSONInt( protocol, "specieslist");
         // use_sample and allow_zero_count are stored as the text form of the JSON value, which is
         // why the getters compare against "true".
         insertProtocolQuery = insertProtocolQuery.append( "select " ).append( protocol_id ).append( "," ).append(F.sqlFriendly(protocol.get( "name" ) )).append( "," ).append( DatabaseUtils.sqlEscapeString( String.valueOf( protocol.get( "use_sample" ) ) ) ).append( "," ).append( DatabaseUtils.sqlEscapeString( String.valueOf( protocol.get( "allow_zero_count" ) ) ) ).append( "," ).append(specieslistId).append( " " );
         // Same batching as the project list: a flush happens after COMMIT_VALUE + 2 protocols,
         // and UNION drops identical rows within a batch.
         if( count > Constants.COMMIT_VALUE ) {
            count = 0;
            executesql( insertProtocolQuery.toString() );
            insertProtocolQuery = new StringBuilder( 100000 );
         } else {
            count++;
         }
         // downloaden van variabelen bij protocol
         JSONArray variables = protocol.getJSONArray( "variables" );
         for ( int j = 0; j < variables.length(); j++ ) {
            int variable = variables.getInt( j );
            if( insertVariablesQuery.length() == 0 ) {
               insertVariablesQuery.append( "insert into " ).append( ProtocolVariableDB.DATABASE_TABLE ).append(
                     " (" ).append( ProtocolVariableDB.KEY_PROTOCOL_ID ).append(
                     "," ).append( ProtocolVariableDB.KEY_VARIABLE_ID ).append(
                     ")" );
            } else {
               insertVariablesQuery.append( " union " );
            }
            insertVariablesQuery = insertVariablesQuery.append( "select " ).append( protocol_id ).append( "," ).append( variable ).append( " " );
            if( varCount > Constants.COMMIT_VALUE) {
               varCount = 0;
               executesql( insertVariablesQuery.toString() );
               insertVariablesQuery = new StringBuilder( 100000 );
            } else {
               varCount++;
            }
         }
      }
      // Writes the remaining partial batches; a builder that is still empty runs no statement.
      if( insertProtocolQuery.length() > 0 ) executesql( insertProtocolQuery.toString() );
      if( insertVariablesQuery.length() > 0 ) executesql( insertVariablesQuery.toString() );
   }

    /**
     * Returns "" when no protocol has this id.
     */
    public String getProtocolName( int protocol ) {
       String resultaat = "";

        String[] sqlArray = { Integer.toString( protocol )};

        Cursor werkp = db.rawQuery("SELECT name FROM protocol WHERE id=?", sqlArray );

        if( werkp.moveToFirst() ) {
            resultaat = werkp.getString(0);
        }
        werkp.close();
        return resultaat;
   }

    /**
     * Returns 0 when no protocol has this id.
     */
    public int getSpecieslistId( int protocol ) {
        int resultaat = 0;

        String[] sqlArray = { Integer.toString( protocol )};

        Cursor werkp = db.rawQuery("SELECT specieslistid FROM protocol WHERE id=?", sqlArray );

        if( werkp.moveToFirst() ) {
            resultaat = werkp.getInt(0);
        }
        werkp.close();
        return resultaat;
    }


   /**
    * Matches on name, so with repeated names the first row returned decides; an unknown name gives
    * false.
    */
   public boolean getUsesSample(String protocol) {
      boolean resultaat = false;

      String[] sqlArray = { protocol };

      Cursor werkp = db.rawQuery("SELECT use_sample FROM protocol WHERE name=?", sqlArray );

      if( werkp.moveToFirst() ) {
          resultaat = werkp.getString(0).equals("true");
      }
       werkp.close();
       return resultaat;
   }


    public boolean getUsesSample(int protocol) {
        boolean resultaat = false;

        String[] sqlArray = { Integer.toString( protocol) };

        Cursor werkp = db.rawQuery("SELECT use_sample FROM protocol WHERE id=?", sqlArray );

        if( werkp.moveToFirst() ) {
            resultaat = werkp.getString(0).equals("true");
        }
        werkp.close();
        return resultaat;
    }

    /**
     * Reads the text stored from allow_zero_count, so only the exact value "true" counts as true,
     * and an unknown id gives false.
     */
    public boolean getAllowZeroCount(int protocol) {
        boolean resultaat = false;

        String[] sqlArray = { Integer.toString( protocol) };

        Cursor werkp = db.rawQuery("SELECT allow_zero FROM protocol WHERE id=?", sqlArray );

        if( werkp.moveToFirst() ) {
            resultaat = werkp.getString(0).equals("true");
        }
        werkp.close();
        return resultaat;
    }

    /**
     * Builds the IN list from the given ids and always includes protocol 0. For {3, 5} the list is
     * 3,5,0; for {0, 4} it is 0,4; an empty array gives just 0. The caller closes the cursor.
     */
    public Cursor getProtocols( int[] projectProtocols ) {
        StringBuilder sBuilder = new StringBuilder();

        boolean protocolVoorStandaardVragenMee = false;
        for (int projectProtocol : projectProtocols) {
            // Two statements share this line: the comma is added only after the first id, and the
            // id is appended every time.
            if( sBuilder.length() > 0 ) sBuilder.append(","); sBuilder.append( projectProtocol );
            if ( projectProtocol == 0 ) protocolVoorStandaardVragenMee = true;
        }
        if( protocolVoorStandaardVragenMee == false ) {
            if( sBuilder.length() > 0 ) sBuilder.append(",");
            sBuilder.append(0); // protocol 0 altijd meenemen
        }
        String query = "SELECT p._id, p.id, p.name FROM " + ProtocolDB.DATABASE_TABLE + " p" +
                " WHERE p.id IN (" + sBuilder.toString() + ")" +
                " ORDER BY id";
        return db.rawQuery(query, null);
    }

    public int[] getAllProtocolIds() {
        int[] protocolIds;
        Cursor protocollen = db.rawQuery("SELECT id FROM " + ProtocolDB.DATABASE_TABLE + " ORDER BY id", null);
        // The array is sized by the row count and filled in ascending id order, so it is empty
        // when the table is.
        protocolIds = new int[protocollen.getCount()];

        int index=0;
        while( protocollen.moveToNext() ) {
            protocolIds[index] = protocollen.getInt(0);
            index++;
        }
        protocollen.close();
        return protocolIds;
    }




   /**
    * Returns the distinct variable ids of the given level that are linked to the protocol. The
    * protocol table p has no join condition, so each match repeats once per protocol row, and
    * DISTINCT folds these back to one row per id.
    */
   public Cursor getVariables( int protocol, int target_level ) {
      String query = "SELECT DISTINCT v.id" +
            " FROM variable v," +
            " " + ProtocolVariableDB.DATABASE_TABLE + " pv," +
            " " + ProtocolDB.DATABASE_TABLE + " p" +
            " WHERE v.id=pv." + ProtocolVariableDB.KEY_VARIABLE_ID +
            " AND pv." + ProtocolVariableDB.KEY_PROTOCOL_ID + "=" + protocol +
            " AND v.level=" + target_level +
            " ORDER BY v.id";
       return db.rawQuery(query, null );
   }

   private void executesql(String query)
   {
      db.execSQL( query );
   }


}
