/*
 * Keeps a local SQLite table of projects, each row holding a project id, a numeric status, two
 * display lines and the project's JSON. Callers construct it with a Context, call open() before
 * any query or write, and call close() afterwards, because every instance method goes through the
 * db field that open() sets. reloadTable replaces the whole table with id-only rows taken from the
 * project list download. readProject then fills in or inserts one project's JSON, and putJSON
 * stores locally changed JSON with status 40, the value modifiedProjectsPresent looks for.
 * getProjectsArray turns the rows into Project objects, optionally filtered by date and location.
 */
package nl.selriro.wrnpro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.data.JSONutils;
import nl.selriro.wrnpro.domein.Coordinate;
import nl.selriro.wrnpro.domein.Project;
import nl.selriro.wrnpro.instellingen.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectsDB {

   public static final String KEY_ROWID = "_id";
   public static final String KEY_ID = "id";
   public static final String KEY_STATUS = "status";
   public static final String KEY_JSON = "json";
   public static final String KEY_REGEL1 = "regel1";
   public static final String KEY_REGEL2 = "regel2";
   public static final String DATABASE_TABLE = "project3";


   /**
    * Rows written by readTableContents fill only id and status, so json, regel1 and regel2 stay
    * null until readProject or putJSON writes them; countDownloaded depends on that null. The id
    * column is text, so ids compare and sort as strings.
    */
   public static final String DATABASE_CREATE =
         "create table " +
               DATABASE_TABLE + " (" +
               KEY_ROWID + " integer primary key autoincrement, " +
               KEY_ID + " text, " +
               KEY_STATUS + " integer, " +
               KEY_REGEL1 + " text, " +
               KEY_REGEL2 + " text, " +
               KEY_JSON + " text)";

   private static final int DATABASE_VERSION = 7;
   private final DbHelper dbHelper;
   private final  Context ctx;
   private SQLiteDatabase db;
   /**
    * Rebuilt from ctx at the start of each download, so the user name and password current at that
    * moment are used.
    */
   private Settings settings;

   public ProjectsDB(Context ctx)
   {
       // The file name comes from Constants for this context, and the static delete(Context) uses
       // the same lookup, so it removes this same file.
       String DATABASE_NAME = Constants.getProjectDatabaseNaam( ctx );
       dbHelper = new DbHelper(ctx, DATABASE_CREATE, DATABASE_NAME, DATABASE_VERSION, DATABASE_TABLE );
       this.ctx = ctx;
   }

   public ProjectsDB open()
   {
      // Every other instance method uses db, so calling one before open() fails on a null db.
      db = dbHelper.getWritableDatabase();
      return this;
   }

   public void close()
   {
      dbHelper.close();
   }

   public int count()
   {
      int resultaat;
      // count(*) always yields exactly one row, so reading column 0 after moveToFirst gives 0 for
      // an empty table.
      Cursor werkp = db.rawQuery( "select count(*) from " + DATABASE_TABLE, null );
      werkp.moveToFirst();
      resultaat = werkp.getInt( 0 );
      werkp.close();
      return resultaat;
   }

    public int countDownloaded()
    {
        int resultaat;
        // Counts only rows whose json has been filled in by readProject or putJSON; rows that came
        // from the list download alone are not counted.
        Cursor werkp = db.rawQuery( "SELECT count(*) FROM " + DATABASE_TABLE + " WHERE json IS NOT null", null);
        werkp.moveToFirst();
        resultaat = werkp.getInt( 0 );
        werkp.close();
        return resultaat;
    }

   public String reloadTable()
   {
       String resultaat = "";

       // The delete runs inside the transaction. When readTableContents throws, the transaction is
       // never marked successful, so endTransaction rolls back the delete too and the old rows
       // remain. The result is "" on success or the exception text on failure.
       db.beginTransaction();
       db.delete( DATABASE_TABLE, null, null );
       try
       {
           readTableContents();        //throws Exception
           db.setTransactionSuccessful();
       }
       catch (Exception ex)
       {
           resultaat = ex.toString();
       }
       db.endTransaction();

       return resultaat;
   }

   private void readTableContents() throws Exception {
      StringBuilder insertQuery = new StringBuilder();
      String data;

      settings = new Settings( ctx );

      // %ENTITYNAME% is replaced to select the project list, and limit=1000 is passed as a query
      // parameter.
      String url = Constants.getUrlDownload( ctx ).replace( "%ENTITYNAME%", "project" ) +
              "&username=" + settings.getUserName() +
              "&password=" + F.weakEncode( ctx, settings.getPassword() ) +
              "&limit=1000";
      data = F.download( ctx, url );        // throws Exception

      F.debugLog( ctx, data, true );

      // The response must be a JSON object with an objects array; a missing key throws
      // JSONException, which reloadTable turns into its error string and a rollback.
      JSONObject JSON = new JSONObject( data );

      JSONArray projects = JSON.getJSONArray( "objects" );
      int count = 0;

      for ( int i = 0; i < projects.length(); i++ ) {
         JSONObject project = projects.getJSONObject( i );

         // Rows are collected into one INSERT ... SELECT a UNION SELECT b ... statement. Because
         // UNION drops duplicate rows, an id repeated within one batch is stored once.
         if( insertQuery.length() == 0 ) {
            insertQuery.append( "insert into " ).append( DATABASE_TABLE ).append( " (" ).append( KEY_ID ).append( "," ).append( KEY_STATUS ).append( ")" );
         } else {
            insertQuery.append( " union " );
         }
         // Each listed project gets status 20 and no JSON yet; the id is escaped with
         // sqlEscapeString because it is concatenated into the SQL.
         insertQuery = insertQuery.append( "select " ).append( DatabaseUtils.sqlEscapeString( String.valueOf( project.get( "id" ) ) ) ).append( "," ).append( 20 ).append( " " );
         // The counter is checked before it is incremented, so a batch is flushed after
         // COMMIT_VALUE + 2 rows. With COMMIT_VALUE 2, rows one to three raise count to 3, and row
         // four sees 3 > 2 and executes a four-row statement.
         if( count > Constants.COMMIT_VALUE) {
            count = 0;
            executesql( insertQuery.toString() );
            insertQuery = new StringBuilder();
         } else {
            count++;
         }
      }
      // Writes the last partial batch; with an empty objects array nothing is executed and the
      // table stays empty.
      if( insertQuery.length() > 0 ) executesql( insertQuery.toString() );
   }

   /**
    * Refreshes an existing row by UPDATE, with no visit ids and extended=0. It returns
    * readProject's message, or on failure the message of the exception readProject threw, which
    * already carries its Dutch prefix.
    */
   public String readProjectdata( String project )
   {
      String resultaat = "";

      try
      {
         resultaat = readProject( project, "", false, false );
      }
      catch (Exception ex)
      {
         resultaat = ex.getMessage();
      }

      return resultaat;
   }

   /**
    * Downloads one project's data and writes it. nieuw chooses between an INSERT of a new row and
    * an UPDATE of the rows whose id matches. visitIds and allefotos only become URL parameters.
    * The row is written before the error field is examined, so a project that comes back with an
    * error still has its JSON stored. The return value is "" without error, a resource message for
    * TMO_PROJECT or TMO_VISIT, or a generic message for any other code; failures are thrown.
    */
   public String readProject( String project, String visitIds, boolean nieuw, boolean allefotos ) throws Exception
   {
      StringBuilder query;

      String resultaat = "";
      JSONObject projectObject;
      String error;

      query = new StringBuilder( 1000 );

      try
      {

           settings = new Settings( ctx );

           String url = Constants.getUrlDownload( ctx ).replace( "%ENTITYNAME%", "projectdata" ) +
                   "&id=" + project +
                   "&username=" + settings.getUserName() +
                   "&password=" + F.weakEncode( ctx, settings.getPassword() ) +
                   "&visits=" + visitIds+
                   "&other_users=" + ( settings.getDownloadFromOtherUsers() ? "1" : "0" )+
                   "&extended=" + ( allefotos ? "1" : "0" );
           // wachtwoord niet in de log opnemen
           F.debugLog( ctx, "download url: ", url.replaceAll( "&password=[^&]*", "&password=***" ) );

           String bestandsInhoud = F.download( ctx, url );        // throws Exception

           F.debugLog( ctx, "bestandsInhoud: " + bestandsInhoud , false );

         JSONObject JSON = new JSONObject( bestandsInhoud );

         JSONArray projects = JSON.getJSONArray( "objects" );
         // Only the first entry of objects is used; an empty array throws JSONException, which the
         // last catch rethrows as "Onverwachte fout".
         projectObject = projects.getJSONObject( 0 );

           error = JSONutils.getJSONString( projectObject, Constants.JSON_PROJECT_ERROR );

           String begindatum = JSONutils.getJSONString( projectObject, Constants.JSON_PROJECT_STARTDATE );
           String einddatum = JSONutils.getJSONString( projectObject, Constants.JSON_PROJECT_ENDDATE );

           // status is 10 als het project gedownload is, 20 als het ook actueel is.
           int status = 10;
           // The current time is formatted with Constants.df before it is compared with the start
           // and end strings.
           if( F.inRange( Constants.df.format( F.huidigeTijdstip() ), begindatum, einddatum ) ) status = 20;

         // Values are wrapped by F.sqlFriendly because they are concatenated into the SQL. The
         // UPDATE branch leaves the id unchanged and refreshes regel1 and regel2 from the key and
         // name fields.
         if( nieuw ) {
            query.append( "INSERT INTO " ).append( DATABASE_TABLE ).append( " ( " ).append(
                  KEY_ID ).append(
                  "," ).append(
                  KEY_JSON ).append(
                  "," ).append(
                  KEY_STATUS ).append(
                  "," ).append(
                  KEY_REGEL1 ).append(
                  "," ).append(
                  KEY_REGEL2 ).append(
                  " ) VALUES ( " ).append(
                  F.sqlFriendly( project ) ).append(
                  "," ).append(
                  F.sqlFriendly( projectObject.toString() ) ).append(
                  "," ).append(
                  status ).append(
                  "," ).append(
                  F.sqlFriendly(JSONutils.getJSONString( projectObject, Constants.JSON_PROJECT_KEY )) ).append(
                  "," ).append(
                  F.sqlFriendly(JSONutils.getJSONString( projectObject, Constants.JSON_PROJECT_NAME )) ).append(" )" );
         } else {
            query.append( "UPDATE " ).append( DATABASE_TABLE ).append(
                  " SET " ).append( KEY_JSON ).append(
                  " = " ).append(F.sqlFriendly( projectObject.toString() ) ).append(
                  "," ).append( KEY_STATUS ).append(
                  " = " ).append(status).append(
                  "," ).append( KEY_REGEL1 ).append(
                  " = " ).append(F.sqlFriendly(JSONutils.getJSONString( projectObject, Constants.JSON_PROJECT_KEY )) ).append(
                  "," ).append( KEY_REGEL2 ).append(
                  " = " ).append(F.sqlFriendly(JSONutils.getJSONString( projectObject,
                  Constants.JSON_PROJECT_NAME ))).append(
                  " WHERE " ).append( KEY_ID ).append(
                  "=" ).append( DatabaseUtils.sqlEscapeString( String.valueOf( project ) ) );
         }
         executesql( query.toString() );
      }
      catch( IllegalArgumentException ia )
      {
            // The catch order matters: IllegalArgumentException and android.database.SQLException
            // are both runtime exceptions that the final catch would otherwise take. Each branch
            // rethrows as a plain Exception with a Dutch message.
            throw new Exception( "Foutieve bedrijfsnaam" );
      }
      catch( SQLException se )
      {
          F.debugLog( ctx, "SQLException: " + se.toString(), true );
            throw new Exception( "SQL-fout: " + se.toString() );
      }
      catch( Exception ex )
      {
          F.debugLog(ctx, "Exception: " + ex.toString(), true);
         throw new Exception( "Onverwachte fout: " + ex.toString() );
      }
      // error is only read here, because any exception inside the try has already left the method.
      // For TMO_PROJECT and TMO_VISIT, %1 in the string resource becomes the quoted project name;
      // a name of Heide is inserted as "Heide".
      if( ! error.equals( "" ) && error.equals( "TMO_PROJECT" ) )
      {
          F.debugLog( ctx, "Error: " + error, true );
          resultaat =  ctx.getString(R.string.TOO_MANY_OBSERVATIONS_FOR_PROJECT ).
                  replace("%1", "\""+JSONutils.getJSONString( projectObject, Constants.JSON_PROJECT_NAME)+"\"");
      }
      else if( ! error.equals( "" ) && error.equals( "TMO_VISIT" ) )
      {
          F.debugLog( ctx, "Error: " + error, true );
          resultaat =  ctx.getString(R.string.TOO_MANY_OBSERVATIONS_FOR_VISIT ).
                  replace("%1", "\""+JSONutils.getJSONString( projectObject, Constants.JSON_PROJECT_NAME)+"\"");
      }
      else if( ! error.equals( "" ) )
      {
          F.debugLog( ctx, "Error: " + error, true );
          // Any other non-empty code is reported together with the project id that was requested.
          resultaat =  "Onverwachte fout: \"" + error + "\" voor project " + project;
      }
      return resultaat;
   }

   public Cursor select()
   {
      String[] columns = { KEY_ROWID, KEY_ID, KEY_JSON, KEY_STATUS, KEY_REGEL1, KEY_REGEL2 };
      // Returns all rows ordered by the text id, so "10" sorts before "9"; the caller owns the
      // cursor and must close it.
      return db.query( DATABASE_TABLE, columns, null, null, null, null, KEY_ID);
   }

    /**
     * With alleenGeselecteerdeMetDownload false, every row is returned. With true, a project is
     * kept only when its JSON parses, the current time falls within its start and end dates, and
     * latlong lies in the geometry of its location id. A JSONException, including a missing
     * location id, drops the project; any other exception is logged and drops it as well.
     */
    public ArrayList<Project> getProjectsArray( boolean alleenGeselecteerdeMetDownload, Coordinate latlong ) {
       ArrayList<Project> projectenArray = new ArrayList<Project>();

       Cursor projects = select();

       while( projects.moveToNext()) {
          Project project = new Project(
                projects.getString( projects.getColumnIndex( KEY_ID ) ),
                projects.getString( projects.getColumnIndex( KEY_REGEL1 ) ),
                projects.getString( projects.getColumnIndex( KEY_REGEL2 ) ),
                projects.getInt( projects.getColumnIndex( KEY_STATUS ) ) ,
                projects.getString( projects.getColumnIndex( KEY_JSON ) )
          );

          if( alleenGeselecteerdeMetDownload ) {
            try {
               String nu = Constants.df.format(F.huidigeTijdstip() );
                boolean geldig = true;
                try {

                    // check begindatum, einddatum en locatie
                    LocationDB locdb = new LocationDB( ctx ).open();
                    JSONObject projectJSON = new JSONObject( project.getJSON() );
                    // bereken op basis van begin- en einddatum of project geldig is
                    if( ! F.tijdstipInTijdspanne(
                            nu, "",
                            JSONutils.getJSONString( projectJSON, Constants.JSON_PROJECT_STARTDATE ), "",
                            JSONutils.getJSONString( projectJSON, Constants.JSON_PROJECT_ENDDATE ), ""
                    ) ) {
                        geldig = false;
                    }

                    // bereken op basis van de locatie of het project geschikt is.
                    else if(! F.coordinateInLocation( latlong, locdb.getGeom(projectJSON.getString(Constants.JSON_PROJECT_LOCATION_ID)))) geldig = false;

                    locdb.close();

                } catch ( JSONException e ) {
                    F.debugLog(ctx, "getProjectsArray", e);
                    geldig = false;
                }
               if(geldig) projectenArray.add( project );
            } catch( Exception e ) {
                F.debugLog( ctx, "getProjectsArray", e );
            }
            } else {
               projectenArray.add( project );
            }
       }
       projects.close();
       // Sorted with Project's natural ordering, so callers see that order, not the id order of
       // select().
       Collections.sort(projectenArray);

       return projectenArray;
    }


   /**
    * The cursor is returned positioned on the first match. When the id is absent it is empty, and
    * reading from it throws. It contains only id, json and status, and the caller must close it.
    */
   public Cursor get(String projectId) {
      String where = KEY_ID + " = ?";
      String[] columns = { KEY_ID, KEY_JSON, KEY_STATUS };

      Cursor result = db.query( DATABASE_TABLE, columns, where, new String[]{ String.valueOf( projectId ) }, null, null, null );
      result.moveToFirst();

      return result;
   }

   /**
    * Returns "" when no row matches and null when the row's json is still null; with several rows
    * for one id, the first row the query yields is used.
    */
   public String getData(String projectId) {
      String where = KEY_ID + " = ?";
      String[] columns = { KEY_ID, KEY_JSON, KEY_STATUS };
      String data = "";

      Cursor result = db.query( DATABASE_TABLE, columns, where, new String[]{ String.valueOf( projectId ) }, null, null, null );
      if( result.moveToFirst() ) {
         data = result.getString( result.getColumnIndex( KEY_JSON ));
      }
      result.close();

      return data;
   }

   /**
    * Stores a project's JSON with status 40. opdracht true updates every row carrying the JSON's
    * id and adds nothing when none exists. false always inserts, so calling it for an id already
    * present creates a second row.
    */
   public void putJSON( JSONObject JSON, boolean opdracht ) {
       String projectId = JSONutils.getJSONString( JSON, Constants.JSON_PROJECT_ID );
       String regel1 = JSONutils.getJSONString( JSON, Constants.JSON_PROJECT_KEY );
       String regel2 = JSONutils.getJSONString( JSON, Constants.JSON_PROJECT_NAME );
       ContentValues values = new ContentValues();

       if( opdracht ) {
           values.put( KEY_JSON, JSON.toString() );
           values.put( KEY_REGEL1, regel1 );
           values.put( KEY_REGEL2, regel2 );
           values.put( KEY_STATUS, 40 );
           String where = KEY_ID + " = ?";
           db.update( DATABASE_TABLE, values, where, new String[]{ String.valueOf( projectId ) } );
       } else {
           values.put( KEY_ID, projectId );
           values.put( KEY_JSON, JSON.toString() );
            values.put( KEY_REGEL1, regel1 );
            values.put( KEY_REGEL2, regel2 );
           values.put( KEY_STATUS, 40 );

           db.insert( DATABASE_TABLE, null, values );
       }
   }

    public boolean setStatus( String projectId, int status ) {
        ContentValues values = new ContentValues();
        values.put( KEY_STATUS, status );
        String where = KEY_ID + " = ?";
        long rowsUpdated = db.update( DATABASE_TABLE, values, where, new String[]{ String.valueOf( projectId ) } );
        // update reports the number of affected rows, so an id without a row gives 0 and still
        // returns true.
        if( rowsUpdated == -1 ) return false; else return true;
    }


   /**
    * Expects the id to exist: on an empty cursor, moveToFirst fails and getInt throws.
    */
   public int getStatus( String projectId ) {
      int result;
      String where = KEY_ID + " = ?";
      String[] columns = { KEY_STATUS };

      Cursor cursor = db.query( DATABASE_TABLE, columns, where, new String[]{ String.valueOf( projectId ) }, null, null, null );
      cursor.moveToFirst();
      result = cursor.getInt( cursor.getColumnIndex( KEY_STATUS ));
      cursor.close();

      return result;
   }

    public boolean modifiedProjectsPresent()
    {
        // Status 40 is the value putJSON writes, so this reports whether any project holds locally
        // stored JSON.
        String where = KEY_STATUS + " = 40";
        Cursor gewijzigdeProjecten = db.query( DATABASE_TABLE, new String[]{ KEY_ID }, where,null,null,null,null );
        int aantalGewijzigdeProjecten = gewijzigdeProjecten.getCount();
        gewijzigdeProjecten.close();
        return aantalGewijzigdeProjecten > 0;
    }

    public static boolean delete( Context ctx )
    {
        String DATABASE_NAME = Constants.getProjectDatabaseNaam( ctx );
        // Removes the whole database file, not just the table. It needs no open instance and
        // returns false when the file could not be deleted.
        return ctx.deleteDatabase( DATABASE_NAME );
    }

    /**
     * Removes every row with this id, which can be more than one after repeated inserts, and
     * reports whether any existed.
     */
    public boolean delete(String projectId) {
        String where = KEY_ID + "=?";
        int aantal = db.delete( DATABASE_TABLE, where, new String[]{ String.valueOf( projectId ) } );
        return aantal != 0;
    }

   public void executesql(String query) {
      // Runs the statement as given without bound arguments, so callers escape values themselves,
      // as readTableContents and readProject do.
      db.execSQL( query );
   }

}
