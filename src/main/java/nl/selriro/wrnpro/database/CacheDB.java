/*
 * Maintains a per-project, per-protocol search cache of species names in its own "cache" database,
 * filled from SpeciesDB and queried while a species is picked. addGroupToTable builds the cache
 * for one project and protocol only when it has no rows yet, posting progress through the static
 * SelectSpeciesActivity.message field and a Handler, then searchAndReplaceDuplicateSpeciesNames
 * adds the scientific name to clashing local names. getSpecies picks a query from the filter text
 * and settings, and updateLastUsed stamps picked species so the recent list can order by them.
 * open() must be called before any instance method that uses db.
 */
package nl.selriro.wrnpro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import java.io.File;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.activities.SelectSpeciesActivity;
import nl.selriro.wrnpro.domein.SpeciesSelectClass;
import nl.selriro.wrnpro.instellingen.Settings;

public class CacheDB {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_SPECIES_ID = "species_id";
	public static final String KEY_LAST_USED = "last_used";

	public static final String KEY_NAME_LOCAL = "name_local";
	public static final String KEY_NAME_SCI = "name_sci";
	public static final String KEY_ALIAS_LOCAL = "alias_local";
	public static final String KEY_ALIAS_SCI = "alias_sci";
	public static final String KEY_PROJECT_ID = "project_id";
	public static final String KEY_PROTOCOL_ID = "protocol_id";

	private static final int DATABASE_VERSION = 9;
	public static final String DATABASE_NAME = "cache";
	public static final String DATABASE_TABLE_CACHE = "cache";

	public static final String TABLE_CREATE = "create table " + DATABASE_TABLE_CACHE + " (" + //
			KEY_ROWID + " integer primary key autoincrement, " + //
			KEY_PROJECT_ID + " text, " + //
			KEY_PROTOCOL_ID + " integer, " + //
			KEY_SPECIES_ID + " integer, " + //
			KEY_LAST_USED + " integer, " + //
			KEY_NAME_LOCAL + " text collate nocase, " + //
			KEY_NAME_SCI + " text collate nocase, " + //
			KEY_ALIAS_LOCAL + " text collate nocase, " + //
			KEY_ALIAS_SCI + " text collate nocase" + //
			")";

	private final Context ctx;

	private final DbHelper dbHelper;
	private SQLiteDatabase db;

	public CacheDB(Context context) {
		this.dbHelper = new DbHelper(context, TABLE_CREATE, DATABASE_NAME, DATABASE_VERSION, DATABASE_TABLE_CACHE);
		ctx = context;
	}

	public CacheDB open() {
		this.db = this.dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		this.dbHelper.close();
	}

	public int count(String projectId, int protocolID) {
		// projectId is quoted and escaped because the column is text; String.valueOf turns a null
		// id into the literal 'null'.
		String statement = "select count(*) from " + DATABASE_TABLE_CACHE + " WHERE project_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(projectId)) + " AND protocol_id=" + protocolID;
		Cursor c = this.db.rawQuery(statement, null);
		c.moveToFirst();
		int ret = c.getInt(0);
		c.close();
		return ret;
	}

	/**
	 * Returns the number of species rows processed, the existing row count when a cache is already
	 * present, or 0 when building fails.
	 */
	public int addGroupToTable(String projectId, int protocolId, Handler handler) {
		int counter = 0;

		int count = count(projectId, protocolId);
		// An existing cache for this project and protocol is reused as it is, without being
		// rebuilt.
		if (count > 0) {
			return count;
		}

		delete(projectId, protocolId);

		StringBuilder statements = new StringBuilder();
		SpeciesDB speciesDb = new SpeciesDB(ctx).open();
		Cursor csr = speciesDb.getSpecies(projectId, protocolId);
		int totalSpecies = csr.getCount();

		String sProjectId = DatabaseUtils.sqlEscapeString(projectId);

		beginTransaction();
		try {
			while (csr.moveToNext()) {

				// A new INSERT header starts whenever counter is a multiple of COMMIT_VALUE,
				// matching the flush below, so each statement holds exactly COMMIT_VALUE rows;
				// with COMMIT_VALUE at 3, rows 1 to 3 go in the first and row 4 starts the second.
				if (counter % Constants.COMMIT_VALUE == 0) {
					statements.append("INSERT INTO ");
					statements.append(DATABASE_TABLE_CACHE);
					statements.append("(");
					statements.append(KEY_PROJECT_ID);
					statements.append(", ");
					statements.append(KEY_PROTOCOL_ID);
					statements.append(", ");
					statements.append(KEY_SPECIES_ID);
					statements.append(", ");
					statements.append(KEY_NAME_LOCAL);
					statements.append(", ");
					statements.append(KEY_NAME_SCI);
					statements.append(", ");
					statements.append(KEY_ALIAS_LOCAL);
					statements.append(", ");
					statements.append(KEY_ALIAS_SCI);
					statements.append(", ");
					statements.append(KEY_LAST_USED);
					statements.append(") ");
				} else {
					statements.append(" UNION ");
				}

				String local_name = csr.getString(csr.getColumnIndex("name"));
				String sLocName = DatabaseUtils.sqlEscapeString(local_name);
				String sci_name = csr.getString(csr.getColumnIndex("name_sci"));
				String sSciName = DatabaseUtils.sqlEscapeString(sci_name);
				int iSpeciesId = csr.getInt(csr.getColumnIndex("id"));
				statements.append(" SELECT ");
				statements.append(sProjectId);
				statements.append(",");
				statements.append(protocolId);
				statements.append(",");
				statements.append(iSpeciesId);
				statements.append(",");
				statements.append(sLocName);
				statements.append(",");
				statements.append(sSciName);
				statements.append(",");
				statements.append(F.removeDiacritics(sLocName));
				statements.append(",");
				statements.append(F.removeDiacritics(sSciName));
				statements.append(",");
				// A null last_used makes getString return null, which StringBuilder appends as the
				// text null, so the SQL inserts a NULL.
				statements.append(csr.getString(csr.getColumnIndex("last_used")));
				statements.append(" ");

				counter++;
				// Progress is posted for each of the first nine rows, then once per flushed batch;
				// the handler reads the static message field, so it is set before each send.
				if (counter < 10) {
					SelectSpeciesActivity.message = counter + " " + ctx.getString(R.string.OF) + " " + totalSpecies;
					handler.sendEmptyMessage(SelectSpeciesActivity.SET_MESSAGE);
				}
				if (counter % Constants.COMMIT_VALUE == 0) {
					SelectSpeciesActivity.message = counter + " " + ctx.getString(R.string.OF) + " " + totalSpecies;
					handler.sendEmptyMessage(SelectSpeciesActivity.SET_MESSAGE);

					executesql(statements.toString());
					statements = new StringBuilder();
				}
			}
			// When the row count is an exact multiple of COMMIT_VALUE the builder is empty here
			// and this final total message is not sent.
			if (statements.length() > 0) {
				SelectSpeciesActivity.message = totalSpecies + " " + ctx.getString(R.string.OF) + " " + totalSpecies;
				handler.sendEmptyMessage(SelectSpeciesActivity.SET_MESSAGE);

				executesql(statements.toString());
			}

			setTransactionSuccessful();
		} catch (Exception e) {
			F.debugLog(ctx, "addGroupToTable", e.toString());
			// On failure the transaction is rolled back and 0 is returned, while the deduplication
			// below still runs.
			counter = 0;
		} finally {
			endTransaction();
		}

		csr.close();
		speciesDb.close();

		// sProjectId is passed already quoted, because the duplicate query splices it straight
		// into the SQL.
		searchAndReplaceDuplicateSpeciesNames(sProjectId, protocolId, handler);

		return counter;
	}

	// Appends the scientific name to local names that occur more than once
	private void searchAndReplaceDuplicateSpeciesNames(String sProjectId, int protocolId, Handler handler) {
		// Counts processed duplicates for the progress message only.
		int zaehler = 1;

		beginTransaction();
		try {
			// Look for duplicate species names
			String query = "SELECT _id,species_id,name_local,name_sci FROM cache c1 " + //
					" WHERE c1.project_id=" + sProjectId + //
					" AND c1.protocol_id=" + protocolId + //
					" AND " + //
					"  (SELECT COUNT(*) " + //
					"FROM cache c2 " + //
					"   WHERE c2.project_id=" + sProjectId + //
					"   AND c2.protocol_id=" + protocolId + //
					"   AND c2.name_local= c1.name_local) >= 2";
			// name_local uses nocase collation, so names differing only in letter case count as
			// duplicates too.
			Cursor c = this.db.rawQuery(query, null);
			// Every row of a clashing group is renamed, not just the extras: two rows named "Wren"
			// with scientific names A and B become "Wren (A)" and "Wren (B)".
			while (c.moveToNext()) {

				SelectSpeciesActivity.message = ctx.getString(R.string.DEDUPLICATE) + " " + zaehler + " " + ctx.getString(R.string.OF) + " " + c.getCount();
				handler.sendEmptyMessage(SelectSpeciesActivity.SET_MESSAGE);

				long rowId = c.getLong(c.getColumnIndex(KEY_ROWID));
				String localName = c.getString(c.getColumnIndex("name_local"));
				String scientificName = c.getString(c.getColumnIndex("name_sci"));

				// Update name to include scientific name
				ContentValues updateValues = new ContentValues();

				String newName = localName + " (" + scientificName + ")";
				updateValues.put(KEY_NAME_LOCAL, newName);
				// The alias is recomputed from the new name so searches on the stripped form still
				// match.
				updateValues.put(KEY_ALIAS_LOCAL, F.removeDiacritics(newName));

				String strFilter = KEY_ROWID + "=?";
				this.db.update(DATABASE_TABLE_CACHE, updateValues, strFilter, new String[] { String.valueOf(rowId) });

				zaehler++;
			}
			c.close();

			setTransactionSuccessful();
		} catch (Exception e) {
			F.debugLog(ctx, "searchAndReplaceDuplicateSpeciesNames: " + e.toString(), true);
		} finally {
			endTransaction();
		}
	}

	/**
	 * Empty filter with the show-last-used setting gives up to 25 recently used species; a filter
	 * shorter than the minimum length gives an empty result; otherwise SpeciesSelectClass builds
	 * the search query.
	 */
	public Cursor getSpecies(String projectId, int protocolId, String textFilter) {

		String search = F.removeDiacritics(textFilter);
		String select;
		Settings st = new Settings(ctx);
		if ((search.length() == 0) && st.showLastUsed()) {
			select = "SELECT * FROM cache WHERE project_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(projectId)) + " AND protocol_id=" + protocolId + " AND last_used IS NOT NULL AND last_used>0 ORDER BY last_used DESC LIMIT 25";
		} else if (search.length() < st.getMinNumCharSpeciesSelect()) {
			// Autoincrement row ids start at 1, so this returns an empty cursor that still has the
			// cache columns.
			select = "SELECT * FROM cache WHERE _id=-123";
		} else {
			select = SpeciesSelectClass.speciesSelectClauseString(ctx, projectId, protocolId, search);
		}

		F.debugLog(ctx, "getSpecies", select);

		return this.db.rawQuery(select, null);
	}

	/**
	 * Stamps every cache row of this species, across all projects and protocols, with the current
	 * time in milliseconds; failures are only logged.
	 */
	public void updateLastUsed(int speciesId) {
		try {
			ContentValues updateValues = new ContentValues();
			updateValues.put(KEY_LAST_USED, System.currentTimeMillis());

			String strFilter = KEY_SPECIES_ID + "=" + speciesId;
			this.db.update(DATABASE_TABLE_CACHE, updateValues, strFilter, null);
		} catch (Exception e) {
			F.debugLog(ctx, "cacheDB updateLastUsed: " + e.toString(), true);
		}
	}

	/**
	 * Deletes the whole cache database file and returns whether the file was removed.
	 */
	public static boolean delete(Context ctx) {
		File database = ctx.getDatabasePath(CacheDB.DATABASE_NAME);
		return database.delete();
	}

	public void delete(String projectId, int protocolId) {
		this.db.delete(DATABASE_TABLE_CACHE, KEY_PROJECT_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(projectId)) + " AND " + KEY_PROTOCOL_ID + "=" + protocolId, null);
	}

	/**
	 * Before open() db is null, so the call throws and the catch reports false.
	 */
	public boolean isOpen() {
		try {
			return this.db.isOpen();
		} catch (Exception e) {
			F.debugLog(ctx, "open cache error", e);
			return false;
		}
	}

	public void executesql(String query) {
		this.db.execSQL(query);
	}

	private void beginTransaction() {
		this.db.beginTransaction();
	}

	private void setTransactionSuccessful() {
		this.db.setTransactionSuccessful();
	}

	private void endTransaction() {
		this.db.endTransaction();
	}

}
