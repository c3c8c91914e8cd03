/*
 * Keeps a local SQLite copy of scale code records keyed by scale_id and serves them as ordered
 * lists, single lookups and previous/next steps. reloadTable downloads the scale_code entity as
 * JSON and rebuilds the table in one transaction, using the same batched INSERT ... SELECT ...
 * UNION approach as ScaleDB. The read methods rely on open() having set db. getScaleCodes defines
 * the order that nextScaleCode steps through, and ScaleDB.getInputModus uses it to see whether a
 * scale has any codes.
 */
package nl.selriro.wrnpro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScalecodeDB{

	// The index (key) column name for use in where clauses.
	public static final String KEY_ROWID = "_id"; 
	
	public static final String KEY_ID = "id";
	public static final String KEY_DESC = "desc";
	public static final String KEY_CODE = "code";
	public static final String KEY_CODE_DESC = "code_desc";
	public static final String KEY_MIN = "min";
	public static final String KEY_MAX = "max";
	public static final String KEY_SCALE_ID = "scale_id";
	/**
	 * sort_order, min and max are text columns; the ordering casts min to an integer but compares
	 * sort_order as text, so "10" sorts before "9".
	 */
	public static final String KEY_SORT_ORDER = "sort_order";	

	// Database creation sql statement
	public static final String DATABASE_CREATE =
		"create table scalecode (_id integer primary key autoincrement, id integer, desc text, code text, min text, max text, scale_id integer, sort_order text)";
	
	private static final String DATABASE_NAME = "species";
	public static final String DATABASE_TABLE = "scalecode";
	private static final int DATABASE_VERSION = 3;
	
	private final Context ctx;
	private SQLiteDatabase db;
	private final DbHelper dbHelper;	
	
	public ScalecodeDB(Context ctx) {    	
    	this.dbHelper = new DbHelper(ctx,DATABASE_CREATE,DATABASE_NAME,DATABASE_VERSION,DATABASE_TABLE);
    	this.ctx = ctx;
    }
	
    public ScalecodeDB open() {
		this.db = this.dbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		this.dbHelper.close();		
	}
	
	public int count() {
		Cursor m_cursor = db.rawQuery("select count(*) from "+DATABASE_TABLE, null);
		m_cursor.moveToFirst();
		int count = m_cursor.getInt(0);
		m_cursor.close();
		return count;
	}
	
	/**
	 * Same transactional reload as ScaleDB.reloadTable: it returns an empty string on success,
	 * otherwise the exception text, with the delete and all batches rolled back.
	 */
	public String reloadTable() {
		open();
		db.beginTransaction();
		db.delete(DATABASE_TABLE, null, null);
		String errors="";
		
		try {
			readTableContents();			
			db.setTransactionSuccessful();
		}
		catch (Exception se) {
			errors = se.toString();
		}
		db.endTransaction();
		close();
		
		return errors;
	}

	/**
	 * Batches work as in ScaleDB: a statement runs every Constants.COMMIT_VALUE + 2 rows and the
	 * remainder runs at the end. UNION folds rows that are identical within a batch.
	 */
	private void readTableContents() throws Exception {		
		StringBuilder sql = new StringBuilder(10000);		
		int n=-1;
		
		String url = Constants.getUrlDownload(ctx).replace("%ENTITYNAME%", "scale_code");
		String jsonText = F.download(ctx,url);

		JSONObject scalecode = new JSONObject(jsonText);							
		JSONArray objects = scalecode.getJSONArray("objects");
	
		for (int i=0;i<objects.length();i++) {
			JSONObject o = objects.getJSONObject(i);
			
			n++;

			if (sql.length()==0) {
				sql.append("insert into ");
				sql.append(DATABASE_TABLE);
				sql.append(" (");
				sql.append(KEY_ID);			
				sql.append(",");
				sql.append(KEY_DESC);			
				sql.append(",");
				sql.append(KEY_CODE);			
				sql.append(",");
				sql.append(KEY_MIN);			
				sql.append(",");
				sql.append(KEY_MAX);			
				sql.append(",");
				sql.append(KEY_SCALE_ID);			
				sql.append(",");
				sql.append(KEY_SORT_ORDER);			
				sql.append(")");						
			}
			else {
				sql.append(" union ");
			}
			// F.descriptor2number reduces the scale reference to an id, which is written as quoted
			// text; SQLite's INTEGER affinity on scale_id stores numeric-looking text as an
			// integer.
			String scale_id = F.descriptor2number(o.get("scale").toString()); 
			
			sql.append("select ");
			sql.append(numberLiteral(o.get("id")));			
			sql.append(",");
			sql.append(F.sqlFriendly(o.get("desc")));			
			sql.append(",");
			// code, min, max and sort_order are stored as quoted text even when the JSON holds
			// numbers.
			sql.append(textLiteral(o.get("code")));			
			sql.append(",");
			sql.append(textLiteral(o.get("min")));			
			sql.append(",");
			sql.append(textLiteral(o.get("max")));			
			sql.append(",");
			sql.append(textLiteral(scale_id));			
			sql.append(",");
			sql.append(textLiteral(o.get("sort_order")));			
			sql.append(" ");						
			
			if (n>Constants.COMMIT_VALUE) {
				executesql(sql.toString());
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
	 * Retrieve the scale codes of one scale
	 */	
	public Cursor getScaleCodes(int scaleId, boolean orderAscending) {
		// The direction applies to all three sort keys: sort_order as text, then min cast to an
		// integer (non-numeric text casts to 0), then code. DESC reverses the whole sequence,
		// which lets nextScaleCode step backwards.
		String ordering = orderAscending? "ASC" : "DESC";
		String sql = "SELECT sc."+KEY_ROWID+", sc."+KEY_ID+", sc."+KEY_CODE+
					" FROM "+DATABASE_TABLE+" sc "+
					" WHERE sc."+KEY_SCALE_ID+"="+scaleId+
					" ORDER BY sc."+KEY_SORT_ORDER+" "+ordering+
								", CAST(sc."+KEY_MIN+" AS INTEGER) "+ordering+
								", sc."+KEY_CODE+" "+ordering;
		
		// The caller must close the returned cursor.
		return db.rawQuery(sql, null);
	}
	
	/**
	 * Same rows and ordering as getScaleCodes, plus a code_desc column. If a scale's descriptions
	 * are "", "wet" and "dry", countDescriptions gives 3, and a row shows "A, wet" or just "A"
	 * where desc is empty. If all rows share one description, every row shows only its code.
	 */
	public Cursor getScaleCodesExtended(int scaleId, boolean orderAscending) {
		String ordering = orderAscending? "ASC" : "DESC";
			
		String sql = "SELECT sc."+KEY_ROWID+", sc."+KEY_ID;

		// only show the description when the scale has more than one distinct description
		if (countDescriptions(scaleId)>1) {
			// A NULL desc makes the test unknown, so the ELSE branch shows the code alone.
			sql+= ", CASE WHEN desc!='' THEN code|| ', ' ||desc ELSE code END AS "+KEY_CODE_DESC;
		}
		else {
			sql+= ", code AS "+KEY_CODE_DESC;			
		}
					
		sql+=" FROM "+DATABASE_TABLE+" sc "+					
					" WHERE scale_id="+scaleId+
					" ORDER BY sc."+KEY_SORT_ORDER+" "+ordering+
								", CAST(sc."+KEY_MIN+" AS INTEGER) "+ordering+
								", sc."+KEY_CODE+" "+ordering;

		return db.rawQuery(sql, null);
	}
    
	/**
	 * DISTINCT groups NULL values together and counts the empty string as its own value, so
	 * getCount is the number of different descriptions.
	 */
	private int countDescriptions(int scaleId) {
		String sql = "SELECT DISTINCT desc AS num FROM scalecode WHERE scale_id="+scaleId;
		Cursor m_cursor = db.rawQuery(sql, null);
		int cnt = m_cursor.getCount();
		m_cursor.close();
		return cnt;
	}	
	
	/**
	 * Always joins code and description, however many descriptions the scale has, or returns an
	 * empty string when the pair of ids matches no row.
	 */
	public String getScaleCodeExtended(int scaleId, int scalecodeId) {
		String result="";

		String sql = "SELECT sc."+KEY_ROWID+", sc."+KEY_ID+", "+"CASE WHEN desc!='' THEN code|| ', ' ||desc ELSE code END AS "+KEY_CODE_DESC+
					" FROM "+DATABASE_TABLE+" sc "+					
					" WHERE sc."+KEY_SCALE_ID+"="+scaleId+
					" AND sc."+KEY_ID+"="+scalecodeId
					;
		
		Cursor m_cursor = db.rawQuery(sql, null);

		if (m_cursor.moveToFirst()) {
			result = m_cursor.getString(m_cursor.getColumnIndex(KEY_CODE_DESC));
		}
		m_cursor.close();

    	return result;
	}	
	
	/**
	 * Returns the code of the row with this id, or an empty string. The scale is not part of the
	 * filter, so an id present on several scales resolves to the lowest code.
	 */
	public String getName(int scaleCodeId) {
		
		String[] columns = new String[]{KEY_ROWID, KEY_ID, KEY_CODE};
		
		String where = KEY_ID+"="+scaleCodeId;
		
		Cursor m_cursor = db.query(DATABASE_TABLE, columns, where, 
				null, null, null, KEY_CODE);
		
		String result="";
		if (m_cursor.moveToFirst()) {
			result = m_cursor.getString(m_cursor.getColumnIndex(KEY_CODE));
		}		
		
		m_cursor.close();
		return result;		
	}

	/**
	 * The code is passed as a bound argument; returns 0 when this scale has no such code.
	 */
	public int getId(int scaleId, String scaleCode) {		
		String[] columns = new String[]{KEY_ROWID, KEY_ID};
		
		String where = KEY_CODE+"=? AND "+KEY_SCALE_ID+"="+scaleId;
		
		Cursor m_cursor = db.query(DATABASE_TABLE, columns, where, 
				new String[]{String.valueOf(scaleCode)}, null, null, KEY_CODE);
		
		int result=0;
		if (m_cursor.moveToFirst()) {
			result = m_cursor.getInt(m_cursor.getColumnIndex(KEY_ID));
		}		
		
		m_cursor.close();
		return result;		
	}
	
	/**
	 * Walks the list from getScaleCodes and returns the id that follows currentScaleCodeId. With
	 * ascending ids 5, 7, 9 and a current id of 7, increase true yields 9 and false yields 5. The
	 * last entry, or an id not on the scale, yields 0.
	 */
	public int nextScaleCode(int scaleId, int currentScaleCodeId, boolean increase) {
		Cursor c = getScaleCodes(scaleId, increase);
		
		boolean next=false;
		while (c.moveToNext()) {
			int id = c.getInt(c.getColumnIndex(KEY_ID));
			if (next) {
				c.close();
				return id;
			}
			else {
				if (id==currentScaleCodeId) {
					next=true;
				}
			}
		}
		c.close();
		return 0;
	}
    
	private void executesql(String sql) {
		this.db.execSQL(sql);
	}	

	/**
	 * Same quoting as ScaleDB.textLiteral: embedded single quotes are doubled and JSON null
	 * becomes 'null'.
	 */
	private static String textLiteral(Object value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	private static String numberLiteral(Object value) {
		if (value instanceof Number || value == JSONObject.NULL) {
			return String.valueOf(value);
		}
		return textLiteral(value);
	}
}
