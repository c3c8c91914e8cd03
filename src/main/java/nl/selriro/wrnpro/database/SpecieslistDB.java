/*
 * Reloads species lists and their link tables from a paged JSON download and answers lookups on
 * lists. reloadTable opens the database, starts an Android transaction and empties specieslist,
 * speciesspecieslist, activityspecieslist, lifestagespecieslist and scalespecieslist;
 * readTableContents then follows the "next" links page by page. Each list object feeds five
 * separate batched INSERT ... SELECT ... UNION statements, one per table, each with its own
 * counter and flush. Progress goes to the Handler every ten lists, and the query methods need
 * open() first and leave the Cursors they return for the caller to close.
 */
package nl.selriro.wrnpro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import java.net.URL;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.data.JSONutils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpecieslistDB {

	// DB specific
	public static final String KEY_ROWID = "_id";
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";

	public static final String DATABASE_TABLE = "specieslist";
	public static final String DATABASE_NAME = "species";
	public static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " (" + KEY_ROWID
			+ " integer primary key autoincrement, " + KEY_ID + " integer, " + KEY_NAME + " text)";

	// Database
	private final Context ctx;
	private final DbHelper dbHelper;
	private SQLiteDatabase db;
	/**
	 * Assigned only by reloadTable and read by setMessage while a reload is running.
	 */
	private Handler handler;

	// Other
	private static final int SET_MESSAGE = 96;
	private static final int TEXT_NORMAL = 1;

	public SpecieslistDB(Context ctx) {
		// Uses the same database name and version as SpeciesDB, whose queries join these tables.
		dbHelper = new DbHelper(ctx, DATABASE_CREATE, DATABASE_NAME, 3, DATABASE_TABLE);
		this.ctx = ctx;
	}

	public SpecieslistDB open() {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	public int count() {
		Cursor cursor = db.rawQuery("select count(*) from " + DATABASE_TABLE, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * The deletes and all inserts share one transaction that is marked successful only after
	 * readTableContents returns. Any exception therefore makes endTransaction roll back the
	 * deletes as well, and the old lists stay in place. The exception text is returned; an empty
	 * string means success.
	 */
	public String reloadTable(Handler handler) {
		String message = "";
		open();
		this.handler = handler;
		db.beginTransaction();
		db.delete(SpecieslistDB.DATABASE_TABLE, null, null);
		db.delete(SpeciesSpecieslistDB.DATABASE_TABLE, null, null);
		db.delete("activityspecieslist", null, null);
		db.delete("lifestagespecieslist", null, null);
		db.delete("scalespecieslist", null, null);
		try {
			readTableContents();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			message = e.toString();
		}
		db.endTransaction();
		close();
		return message;
	}

	private void readTableContents() throws Exception {
		StringBuilder sql_specieslist = new StringBuilder(10000);
		StringBuilder sql_speciesspecieslist = new StringBuilder(10000);
		StringBuilder sql_activityspecieslist = new StringBuilder(10000);
		StringBuilder sql_lifestagespecieslist = new StringBuilder(10000);
		StringBuilder sql_scalespecieslist = new StringBuilder(10000);

		// No offset is added here; later pages come from the meta "next" path.
		String readDataURL = Constants.getUrlDownload(ctx).replace("%ENTITYNAME%", SpecieslistDB.DATABASE_TABLE);

		int specieslist_counter = 0;
		int speciesspecieslist_counter = 0;
		int activityspecieslist_counter = 0;
		int lifestagespecieslist_counter = 0;
		int scalespecieslist_counter = 0;
		int loop_counter = 0;

		int total_count;
		int i;
		int j;
		int specieslist_id;
		do {
			String jsonText = F.download(ctx, readDataURL);

			// Format JSON
			JSONObject jsonResponse = new JSONObject(jsonText);
			JSONObject meta = jsonResponse.getJSONObject("meta");

			F.debugLog(ctx, meta.toString(), false);

			// total_count only feeds the progress message; paging ends on the next link, not on
			// this number.
			total_count = JSONutils.getJSONInt(meta, "total_count");
			JSONArray jsonArray = jsonResponse.getJSONArray("objects");

			// Loop over all fields
			for (i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				// The id is parsed with toIntSafe from its string form, and the same value is
				// written as specieslist_id into all four link tables for this object.
				specieslist_id = F.toIntSafe(jsonObject.get(KEY_ID).toString());

				// An empty builder means a new statement: the column header is written once and
				// each later list is appended as " union select id,name", so identical tuples in
				// one batch collapse to one row.
				if (sql_specieslist.length() == 0) {
					// Write field names
					sql_specieslist.append("insert into ");
					sql_specieslist.append(DATABASE_TABLE);
					sql_specieslist.append(" (");
					sql_specieslist.append(KEY_ID);
					sql_specieslist.append(",");
					sql_specieslist.append(KEY_NAME);
					sql_specieslist.append(")");
				} else {
					// Write union to combine select statements
					sql_specieslist.append(" union ");
				}

				// Write values
				sql_specieslist.append("select ");
				sql_specieslist.append(specieslist_id);
				sql_specieslist.append(",");
				sql_specieslist.append(F.sqlFriendly(jsonObject.get("name")));
				sql_specieslist.append(" ");

				// Show progress to user
				loop_counter++;
				if (loop_counter % 10 == 0) {
					setMessage(loop_counter, total_count);
				}

				// Every xxx lines is send to the table
				if (specieslist_counter++ > Constants.COMMIT_VALUE) {
					executesql(sql_specieslist.toString());
					sql_specieslist = new StringBuilder(100000);
					specieslist_counter = 0;
				}

				// species holds plain integer ids, whereas activities, life_stages and scales hold
				// objects whose "id" is read; a missing array throws and rolls back the whole
				// reload.
				JSONArray species = jsonObject.getJSONArray("species");

				for (j = 0; j < species.length(); j++) {
					int species_id = species.getInt(j);

					// Link rows are written as (specieslist_id, species_id); the header order here
					// must match the order of the selected values below.
					if (sql_speciesspecieslist.length() == 0) {
						// Write field names
						sql_speciesspecieslist.append("insert into ");
						sql_speciesspecieslist.append(SpeciesSpecieslistDB.DATABASE_TABLE);
						sql_speciesspecieslist.append(" (");
						sql_speciesspecieslist.append(SpeciesSpecieslistDB.KEY_SPECIESLIST_ID);
						sql_speciesspecieslist.append(",");
						sql_speciesspecieslist.append(SpeciesSpecieslistDB.KEY_SPECIES_ID);
						sql_speciesspecieslist.append(")");
					} else {
						// Write union to combine select statements
						sql_speciesspecieslist.append(" union ");
					}

					// Write values
					sql_speciesspecieslist.append("select ");
					sql_speciesspecieslist.append(specieslist_id);
					sql_speciesspecieslist.append(",");
					sql_speciesspecieslist.append(species_id);
					sql_speciesspecieslist.append(" ");

					// Every xxx lines is send to the table
					if (speciesspecieslist_counter++ > Constants.COMMIT_VALUE) {
						executesql(sql_speciesspecieslist.toString());
						sql_speciesspecieslist = new StringBuilder(100000);
						speciesspecieslist_counter = 0;
					}
				}

				JSONArray activities = jsonObject.getJSONArray("activities");

				for (j = 0; j < activities.length(); j++) {
					// Each activity contributes one (specieslist_id, activity_id) row to
					// activityspecieslist, the table that SpeciesDB and getSpecieslists join on.
					int activity_id = JSONutils.getJSONInt(activities.getJSONObject(j), "id");

					if (sql_activityspecieslist.length() == 0) {
						// Write field names
						sql_activityspecieslist.append("insert into ");
						sql_activityspecieslist.append("activityspecieslist");
						sql_activityspecieslist.append(" (");
						sql_activityspecieslist.append("specieslist_id");
						sql_activityspecieslist.append(",");
						sql_activityspecieslist.append("activity_id");
						sql_activityspecieslist.append(")");
					} else {
						// Write union to combine select statements
						sql_activityspecieslist.append(" union ");
					}

					// Write values
					sql_activityspecieslist.append("select ");
					sql_activityspecieslist.append(specieslist_id);
					sql_activityspecieslist.append(",");
					sql_activityspecieslist.append(activity_id);
					sql_activityspecieslist.append(" ");

					// Every xxx lines is send to the table
					if (activityspecieslist_counter++ > Constants.COMMIT_VALUE) {
						executesql(sql_activityspecieslist.toString());
						sql_activityspecieslist = new StringBuilder(100000);
						activityspecieslist_counter = 0;
					}
				}

				JSONArray life_stages = jsonObject.getJSONArray("life_stages");

				for (j = 0; j < life_stages.length(); j++) {
					int life_stage_id = JSONutils.getJSONInt(life_stages.getJSONObject(j), "id");

					if (sql_lifestagespecieslist.length() == 0) {
						// Write field names
						sql_lifestagespecieslist.append("insert into ");
						sql_lifestagespecieslist.append("lifestagespecieslist");
						sql_lifestagespecieslist.append(" (");
						sql_lifestagespecieslist.append("specieslist_id");
						sql_lifestagespecieslist.append(",");
						sql_lifestagespecieslist.append("lifestage_id");
						sql_lifestagespecieslist.append(")");
					} else {
						// Write union to combine select statements
						sql_lifestagespecieslist.append(" union ");
					}

					// Write values
					sql_lifestagespecieslist.append("select ");
					sql_lifestagespecieslist.append(specieslist_id);
					sql_lifestagespecieslist.append(",");
					sql_lifestagespecieslist.append(life_stage_id);
					sql_lifestagespecieslist.append(" ");

					// Every xxx lines is send to the table
					if (lifestagespecieslist_counter++ > Constants.COMMIT_VALUE) {
						executesql(sql_lifestagespecieslist.toString());
						sql_lifestagespecieslist = new StringBuilder(100000);
						lifestagespecieslist_counter = 0;
					}
				}

				JSONArray scales = jsonObject.getJSONArray("scales");

				for (j = 0; j < scales.length(); j++) {
					int scale_id = JSONutils.getJSONInt(scales.getJSONObject(j), "id");

					if (sql_scalespecieslist.length() == 0) {
						// Write field names
						sql_scalespecieslist.append("insert into ");
						sql_scalespecieslist.append("scalespecieslist");
						sql_scalespecieslist.append(" (");
						sql_scalespecieslist.append("specieslist_id");
						sql_scalespecieslist.append(",");
						sql_scalespecieslist.append("scale_id");
						sql_scalespecieslist.append(")");
					} else {
						// Write union to combine select statements
						sql_scalespecieslist.append(" union ");
					}

					// Write values
					sql_scalespecieslist.append("select ");
					sql_scalespecieslist.append(specieslist_id);
					sql_scalespecieslist.append(",");
					sql_scalespecieslist.append(scale_id);
					sql_scalespecieslist.append(" ");

					// Every xxx lines is send to the table
					if (scalespecieslist_counter++ > Constants.COMMIT_VALUE) {
						executesql(sql_scalespecieslist.toString());
						sql_scalespecieslist = new StringBuilder(100000);
						scalespecieslist_counter = 0;
					}
				}
			}

			// Get next page
			String next_path = jsonResponse.getJSONObject("meta").getString("next");
			// A JSON null next link reads as the string "null" and ends paging.
			if (next_path.equals("null")) {
				break;
			} else {
				URL url = new URL(readDataURL);
				// The next path is appended to the scheme and authority of the current URL, so it
				// must start with "/" and carry its own query.
				readDataURL = url.getProtocol() + "://" + url.getAuthority() + next_path;
			}

		} while (true);

		// In case there are any select statements left over
		if (sql_specieslist.length() > 0) {
			executesql(sql_specieslist.toString());
		}
		if (sql_speciesspecieslist.length() > 0) {
			executesql(sql_speciesspecieslist.toString());
		}
		if (sql_activityspecieslist.length() > 0) {
			executesql(sql_activityspecieslist.toString());
		}
		if (sql_lifestagespecieslist.length() > 0) {
			executesql(sql_lifestagespecieslist.toString());
		}
		if (sql_scalespecieslist.length() > 0) {
			executesql(sql_scalespecieslist.toString());
		}
	}

	/**
	 * Equivalent to an empty name filter, which matches every name through LIKE '%%'.
	 */
	public Cursor getSpecieslists() {
		return getSpecieslists("");
	}

	/**
	 * Returns only lists with at least one activity link, one per name because of the GROUP BY,
	 * ordered by id; the name is matched as a substring with single quotes doubled.
	 */
	public Cursor getSpecieslists(String specieslistname) {
		String sql = "SELECT s." + KEY_ROWID + ", s." + KEY_ID + ", s." + KEY_NAME + " FROM " + DATABASE_TABLE + " s"
				+ " INNER JOIN activityspecieslist asl" + " ON s." + SpecieslistDB.KEY_ID
				+ "=asl.specieslist_id WHERE s." + KEY_NAME + " LIKE '%"
				+ String.valueOf(specieslistname).replace("'", "''")
				+ "%' GROUP BY s." + KEY_NAME + " ORDER BY s." + KEY_ID;
		return db.rawQuery(sql, null);
	}

	/**
	 * Matches the name exactly, passing it as a bound argument; returns the id of the first
	 * matching row, or 0 when none exists.
	 */
	public int getSpecieslistId(String name) {
		int specieslistId = 0;
		String[] columns = { "id" };
		Cursor specieslist = db.query(DATABASE_TABLE, columns, KEY_NAME + "=?", new String[]{name}, null, null, KEY_NAME);

		if (specieslist.moveToFirst()) {
			specieslistId = specieslist.getInt(specieslist.getColumnIndex(KEY_ID));
		}
		specieslist.close();
		return specieslistId;
	}

	private void executesql(String sql) {
		db.execSQL(sql);
	}

	/**
	 * Show progress data to user
	 * 
	 * @param counter
	 *            Current number of species lists
	 * @param total_count
	 *            Total number of species lists
	 */
	private void setMessage(int counter, int total_count) {
		String msg = ctx.getString(R.string.SPECIESLIST) + " " + counter + " " + ctx.getString(R.string.OF) + " " + total_count;

		Message msgObj = new Message();
		msgObj.what = SET_MESSAGE;
		msgObj.obj = msg;
		msgObj.arg1 = TEXT_NORMAL;

		// handler is assigned only in reloadTable, so progress is sent only during a reload.
		handler.sendMessage(msgObj);
	}
}
