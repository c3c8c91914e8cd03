/*
 * Keeps a local SQLite copy of scale records and answers lookups on it. reloadTable downloads the
 * scale list as JSON and replaces the table's contents inside one transaction. It batches the rows
 * into multi-row insert statements. The query methods need open() to have run first, because they
 * use the db field it sets. getScales joins this table with the scale/species-list link table and
 * the species list tables, and getInputModus consults ScalecodeDB to decide how a value on a scale
 * is entered.
 */
package nl.selriro.wrnpro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScaleDB{

	// The index (key) column name for use in where clauses.
	public static final String KEY_ROWID = "_id"; 
	
	public static final String KEY_ID = "id";
	public static final String KEY_DESC = "desc";
	public static final String KEY_KEY = "key";
	public static final String KEY_NAME = "name";
	public static final String KEY_USE_INTEGER = "use_integer";

	// Database creation sql statement
	public static final String DATABASE_CREATE =
		"create table scale (_id integer primary key autoincrement, id integer, desc text, key text, name text, use_integer text)";
	
	/**
	 * Same database name as ScaleSpecieslistDB and ScalecodeDB; getScales joins across their
	 * tables in a single query.
	 */
	public static final String DATABASE_NAME = "species";
	public static final String DATABASE_TABLE = "scale";
	private static final int DATABASE_VERSION = 3;
	
	private final Context ctx;
	/**
	 * Null until open() is called; every query method dereferences it.
	 */
	private SQLiteDatabase db;
	private final DbHelper dbHelper;	
	
	public ScaleDB(Context ctx) {    	
    	this.dbHelper = new DbHelper(ctx,DATABASE_CREATE,DATABASE_NAME,DATABASE_VERSION,DATABASE_TABLE);
    	this.ctx = ctx;
    }
	
    public ScaleDB open() {
		this.db = this.dbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		this.dbHelper.close();		
	}
	
	public int count() {
		// count(*) always yields exactly one row, so moveToFirst needs no check; an empty table
		// gives 0.
		Cursor m_cursor = db.rawQuery("select count(*) from "+DATABASE_TABLE, null);
		m_cursor.moveToFirst();
		int count = m_cursor.getInt(0);
		m_cursor.close();
		return count;
	}
	
	/**
	 * Opens and closes the database itself, so the caller need not call open() first. Returns an
	 * empty string on success, otherwise the text of the exception that stopped the reload.
	 */
	public String reloadTable() {
		String errors="";
		open();
		db.beginTransaction();
		// The delete belongs to the transaction, so a failed download or parse rolls it back and
		// the old rows remain.
		db.delete(DATABASE_TABLE, null, null);
		
		try {
			readTableContents();			
			db.setTransactionSuccessful();
		}
		catch (Exception se) {
			// Because setTransactionSuccessful is skipped, endTransaction rolls back both the
			// delete and any batches already executed.
			errors = se.toString();
		}
		db.endTransaction();
		close();
		return errors;
	}

	/**
	 * Turns each element of the downloaded objects array into one SELECT of literals, chained with
	 * UNION under a single INSERT header. n counts rows in the current batch from 0, so a batch
	 * executes once n exceeds Constants.COMMIT_VALUE, that is every COMMIT_VALUE + 2 rows. With a
	 * value of 2, rows 0 to 3 go in one statement and the fifth row starts a new one.
	 */
	private void readTableContents() throws Exception {		
		StringBuilder sql = new StringBuilder(10000);		
		int n=-1;
		
		String url = Constants.getUrlDownload(ctx).replace("%ENTITYNAME%", "scale");
		String jsonText = F.download(ctx,url);

		JSONObject scale = new JSONObject(jsonText);							
		JSONArray objects = scale.getJSONArray("objects");
	
		for (int i=0;i<objects.length();i++) {
			JSONObject o = objects.getJSONObject(i);
			
			n++;

			// An empty builder means a new batch, which needs the INSERT column list before its
			// first SELECT.
			if (sql.length()==0) {
				sql.append("insert into ");
				sql.append(DATABASE_TABLE);
				sql.append(" (");
				sql.append(KEY_ID);			
				sql.append(",");
				sql.append(KEY_DESC);			
				sql.append(",");
				sql.append(KEY_KEY);			
				sql.append(",");
				sql.append(KEY_NAME);			
				sql.append(",");
				sql.append(KEY_USE_INTEGER);			
				sql.append(")");						
			}
			else {
				// UNION drops duplicate rows, so objects identical in all five values within one
				// batch are inserted once.
				sql.append(" union ");
			}
			String desc = F.sqlFriendly(o.get("desc")); 
			String key = F.sqlFriendly(o.get("key")); 
			// The name column is filled from the JSON field name_i18n.
			String name = F.sqlFriendly(o.get("name_i18n")); 
			
			sql.append("select ");
			sql.append(numberLiteral(o.get("id")));			
			sql.append(",");
			sql.append(desc);			
			sql.append(",");
			sql.append(key);			
			sql.append(",");
			sql.append(name);			
			sql.append(",");
			sql.append(textLiteral(o.get("use_integer")));			
			sql.append(" ");						
			
			if (n>Constants.COMMIT_VALUE) {
				executesql(sql.toString());
				// Reset to -1 so the next row's increment makes it 0 again, matching the first
				// batch.
				sql=new StringBuilder(100000);
				n=-1;
			}
		}
		
		// execute last sql-statement
		if (sql.length()>0) {
			executesql(sql.toString());						
		}
	}
	
	/**
	 * Retrieve the scales of a species (or else of a species list), together with scale 0
	 */	
	public Cursor getScales(int speciesId, int specieslistId) {

        String sql = "";
		
		// With a positive species id, the scales come through every species list that contains
		// that species; otherwise specieslistId selects one list directly. Both branches UNION in
		// scale 0, so it appears whenever it exists in the table. UNION also removes the duplicate
		// if a list links scale 0 as well.
		if (speciesId>0) {
	        sql += "SELECT sc."+KEY_ROWID+" AS _id, sc."+KEY_ID+" AS id, sc."+KEY_NAME+" AS name, sc."+KEY_USE_INTEGER+" AS use_integer"+
	              " FROM "+ScaleDB.DATABASE_TABLE+" sc, "+
	              			ScaleSpecieslistDB.DATABASE_TABLE+" scsl, "+		
	              			"specieslist sl, "+		
	              			"speciesspecieslist ssl "+	              			
	              " WHERE sc."+KEY_ID+"=scsl."+ScaleSpecieslistDB.KEY_SCALE_ID+
	              " AND scsl."+ScaleSpecieslistDB.KEY_SPECIESLIST_ID+"=sl.id "+
		              		" AND sl.id=ssl.specieslist_id"+
		              		" AND ssl.species_id="+speciesId+
	              " UNION ";
			sql+= "SELECT sc."+KEY_ROWID+" AS _id, sc."+KEY_ID+" AS id, sc."+KEY_NAME+" AS name, sc."+KEY_USE_INTEGER+" AS use_integer"+
		              " FROM "+ScaleDB.DATABASE_TABLE+" sc "+
		              " WHERE sc."+KEY_ID+"=0 ";
		}
		else {
			sql+= "SELECT sc."+KEY_ROWID+" AS _id, sc."+KEY_ID+" AS id, sc."+KEY_NAME+" AS name, sc."+KEY_USE_INTEGER+" AS use_integer"+
		              " FROM "+ScaleDB.DATABASE_TABLE+" sc, "+
		              			ScaleSpecieslistDB.DATABASE_TABLE+" scsl"+		
		              " WHERE sc."+KEY_ID+"=scsl."+ScaleSpecieslistDB.KEY_SCALE_ID+
		              " AND scsl."+ScaleSpecieslistDB.KEY_SPECIESLIST_ID+"="+specieslistId+
		              " UNION ";
			sql+= "SELECT sc."+KEY_ROWID+" AS _id, sc."+KEY_ID+" AS id, sc."+KEY_NAME+" AS name, sc."+KEY_USE_INTEGER+" AS use_integer"+
		              " FROM "+ScaleDB.DATABASE_TABLE+" sc"+
		              " WHERE id=0 ";						
		}
	    	
		// The caller owns the returned cursor and must close it.
		return db.rawQuery(sql, null);
	}
	
	/**
	 * Returns the name of the scale with this id, or an empty string when none exists; with
	 * several rows for the id, the alphabetically first name is taken.
	 */
	public String getName(int scaleId) {
		String[] columns = new String[]{KEY_ROWID, KEY_ID, KEY_NAME};
		
		String where = KEY_ID+"="+scaleId;
		Cursor m_cursor = db.query(DATABASE_TABLE, columns, 
				where, null, null, null, KEY_NAME);
		String result="";
		if (m_cursor.moveToFirst()) {
			result = m_cursor.getString(m_cursor.getColumnIndex(KEY_NAME));
		}		
		
		m_cursor.close();
		return result;		
	}
    
	/**
	 * Returns 1 when the scale has at least one scale code. Otherwise it returns 2 if the scale's
	 * use_integer text is exactly "true", 3 for any other stored value, and 0 when no scale row
	 * has this id. The scale codes are checked through a separate ScalecodeDB instance that is
	 * opened and closed here.
	 */
	public int getInputModus(int scaleId) {
		// prioritize scale code, then number, then standard decimal
		ScalecodeDB scalecodeDB = new ScalecodeDB(ctx);
		scalecodeDB.open();
		Cursor m_cursor = scalecodeDB.getScaleCodes(scaleId, true);
		
		int count=m_cursor.getCount();
		m_cursor.close();
		scalecodeDB.close();

		if (count>0) {
			return 1;
		}
		else {
			String[] columns = new String[]{KEY_ROWID, KEY_ID, KEY_USE_INTEGER};
			
			String where = KEY_ID+"="+scaleId;
			m_cursor = this.db.query(DATABASE_TABLE, columns, 
					where, null, null, null, KEY_NAME);
			if (m_cursor.moveToFirst()) {
				String useInteger = m_cursor.getString(m_cursor.getColumnIndex(KEY_USE_INTEGER));
				
				m_cursor.close();
				// textLiteral stored the flag as text, so a JSON boolean true arrives as "true";
				// the comparison is case-sensitive.
				if (useInteger.equals("true")) {
					return 2;		// integer
				}
				else {
					return 3;		// decimal
				}
			}
			m_cursor.close();
		}
		return 0;		
	}
        
	/**
	 * Reads the same flag as getInputModus but skips the scale-code check; a missing row yields
	 * false.
	 */
	public boolean getUseInteger(int scaleId) {
		String sql = "SELECT "+KEY_USE_INTEGER+" FROM "+DATABASE_TABLE+" WHERE "+KEY_ID+"="+scaleId;		
	    
	    Cursor m_cursor = db.rawQuery(sql, null);
	    
    	boolean useInteger = m_cursor.moveToFirst() && m_cursor.getString(m_cursor.getColumnIndex(KEY_USE_INTEGER)).equals("true");

    	m_cursor.close();		

		return useInteger;	    
	}	

	private void executesql(String sql) {
		this.db.execSQL(sql);
	}	
	
	/**
	 * Quotes any value as an SQL text literal and doubles embedded single quotes, so it's becomes
	 * 'it''s'. A JSON null becomes the text 'null'.
	 */
	private static String textLiteral(Object value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Numbers and JSON null are written unquoted, so a JSON null becomes SQL NULL. Anything else,
	 * such as the string "12", is quoted as '12' and left to the column's type affinity.
	 */
	private static String numberLiteral(Object value) {
		if (value instanceof Number || value == JSONObject.NULL) {
			return String.valueOf(value);
		}
		return textLiteral(value);
	}
	
}
