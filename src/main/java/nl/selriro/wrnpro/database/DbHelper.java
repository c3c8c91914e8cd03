/*
 * Creates and migrates the app's SQLite databases, choosing the schema from the database name
 * given to the constructor. onCreate builds the full table set for "species" or "protocols" and a
 * single table for names ending in location, location3, project3, tracks or cache. For location3
 * and project3 it also copies rows out of the older location and project database files. onUpgrade
 * either runs column- and data-level migration steps chained by oldVersion thresholds, or drops
 * tables and rebuilds them empty through the same createTable helpers that onCreate uses. Most
 * steps catch their SQL errors and log them through F.debugLog instead of throwing.
 */
package nl.selriro.wrnpro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.data.JSONutils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one database file, and DATABASE_NAME picks both the schema in onCreate and
 * the migration path in onUpgrade, so a file must always be opened with the same name.
 */
public class DbHelper extends SQLiteOpenHelper {

	/**
	 * Log tag that the upgrade steps pass to F.debugLog.
	 */
	private static final String TAG = "DBA";
	/**
	 * Used for logging and for getDatabasePath when the old location and project files are read
	 * during creation.
	 */
	private final Context ctx;
	private final String DATABASE_NAME;

	/**
	 * Passes a null cursor factory, so queries return the default cursor type. SQLiteOpenHelper
	 * opens the file lazily, on the first getReadableDatabase or getWritableDatabase call.
	 */
	public DbHelper(Context con, String createSQL, String databaseName, int version, String databaseTabel) {
		super(con, databaseName, null, version);
		this.ctx = con;
		DATABASE_NAME = databaseName;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls this only when the file has no schema yet. The catch takes any
		// exception, logs it and returns normally, so a failed statement keeps the tables already
		// made and the caller sees no error.
		try {
			F.debugLog(ctx, "db creating", DATABASE_NAME);
	
			// The two full schemas need an exact name, while the single-table branches below test
			// endsWith. A longer name that ends in one of those words still gets that table.
			if (DATABASE_NAME.equals("species")) {
				createTableSpecies(db);
				createTableSpecieslist(db);
				createTableSpecieslistDefaults(db);
				createTableActivityspecieslist(db);
				createTableLifestagespecieslist(db);
				createTableScalespecieslist(db);
				createTableSpeciesspecieslist(db);
				createTableActivity(db);
				createTableLifestage(db);
				createTableScale(db);
				createTableScalecode(db);
				createTableSubject(db);
			} else if (DATABASE_NAME.equals("protocols")) {
				createTableProtocol(db);
				createTableVariable(db);
				createTableProtocolVariable(db);
				createTableUnit(db);
				createTableChoice(db);
			} else if (DATABASE_NAME.endsWith("location")) {
				// The unique index on (id, project_id) makes a second insert of the same pair
				// fail.
				db.execSQL("create table location (_id integer primary key autoincrement, id text, project_id text, desc " + "text, key text, name text, geom text, json text)");
				db.execSQL("CREATE UNIQUE INDEX location_id_key ON location(id ASC, project_id ASC)");
	
			} else if (DATABASE_NAME.endsWith("location3")) {
				db.execSQL("create table location3 (_id integer primary key autoincrement, id text, project_id text, desc " + "text, key text, name text, geom text, json text)");
				db.execSQL("CREATE UNIQUE INDEX location_id_key ON location3(id ASC, project_id ASC)");
	
				// kopieer de oude data
				SQLiteDatabase oldpathdb = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("location"), null);
				Cursor oldCursor = oldpathdb.rawQuery("SELECT * FROM location", null);
	
				// Copies each old row column by column. _id is not copied, so rows get fresh
				// autoincrement keys. Duplicate (id, project_id) pairs in the old data make
				// insertOrThrow throw, which ends the copy at that row through the outer catch.
				while (oldCursor.moveToNext()) {
					ContentValues values = new ContentValues();
					values.put("id", oldCursor.getString(oldCursor.getColumnIndex("id")));
					values.put("project_id", oldCursor.getString(oldCursor.getColumnIndex("project_id")));
					values.put("desc", oldCursor.getString(oldCursor.getColumnIndex("desc")));
					values.put("key", oldCursor.getString(oldCursor.getColumnIndex("key")));
					values.put("name", oldCursor.getString(oldCursor.getColumnIndex("name")));
					values.put("geom", oldCursor.getString(oldCursor.getColumnIndex("geom")));
					values.put("json", oldCursor.getString(oldCursor.getColumnIndex("json")));
	
					db.insertOrThrow("location3", null, values);
				}
	
				oldCursor.close();
				oldpathdb.close();
			} else if (DATABASE_NAME.endsWith("project3")) {
				// Unlike location3, project3 has no index, so duplicate ids are accepted.
				db.execSQL("create table project3 (_id integer primary key autoincrement, id text, status integer, regel1 " + "text, regel2 text, json text)");
	
				// kopieer de oude data
				SQLiteDatabase oldpathdb = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("project"), null);
				Cursor oldCursor = oldpathdb.rawQuery("SELECT * FROM project", null);
	
				while (oldCursor.moveToNext()) {
					ContentValues values = new ContentValues();
					values.put("id", oldCursor.getString(oldCursor.getColumnIndex("id")));
					// status is the only column copied as an integer, which matches its integer
					// type in project3.
					values.put("status", oldCursor.getInt(oldCursor.getColumnIndex("status")));
					values.put("regel1", oldCursor.getString(oldCursor.getColumnIndex("regel1")));
					values.put("regel2", oldCursor.getString(oldCursor.getColumnIndex("regel2")));
					values.put("json", oldCursor.getString(oldCursor.getColumnIndex("json")));
	
					db.insertOrThrow("project3", null, values);
				}
				oldCursor.close();
				oldpathdb.close();
			} else if (DATABASE_NAME.endsWith("tracks")) {
	
				// Coordinates, height and time are all stored as text, so numeric ordering needs a
				// cast in queries.
				db.execSQL("create table tracks (_id integer primary key autoincrement, latitude text, longitude text, " + "height text, unixtime text)");
			} else if (DATABASE_NAME.endsWith("cache")) {
				// The name columns use collate nocase, so comparisons and the indexes built on
				// them ignore letter case.
				db.execSQL("create table cache (_id integer primary key autoincrement, project_id text, protocol_id " + "integer, species_id integer, last_used integer, name_local text collate nocase, name_sci text " + "collate nocase, alias_local text collate nocase, alias_sci text collate nocase)");
				// Two of the indexes order by last_used descending before the name, and two order
				// by name alone, each for local and scientific names within a project and
				// protocol.
				db.execSQL("CREATE INDEX project_protocol_last_used_name_local_key ON cache(project_id ASC, protocol_id " + "ASC, last_used DESC, name_local ASC)");
				db.execSQL("CREATE INDEX project_protocol_last_used_name_sci_key ON cache(project_id ASC, protocol_id " + "ASC, last_used DESC, name_sci ASC)");
				db.execSQL("CREATE INDEX project_protocol_name_local_key ON cache(project_id ASC, protocol_id ASC, " + "name_local ASC)");
				db.execSQL("CREATE INDEX project_protocol_name_sci_key ON cache(project_id ASC, protocol_id ASC, " + "name_sci ASC)");
			} else {
				// An unmatched name creates nothing, and only this log line records it.
				F.debugLog(ctx, "onCreate", "Onbekende database voor creatie: " + DATABASE_NAME);
			}
		} catch (Exception e) {
			F.debugLog(ctx, "db create", e.toString());
		}
	}

	private void createTableSpecies(SQLiteDatabase db) {
		// `id` is indexed but not unique and is separate from the _id row key. last_used is the
		// column that upgrade_species_1_2 adds to older files.
		db.execSQL("create table species (_id integer primary key autoincrement, id integer, name text, name_sci text, type text, last_used integer)");
		db.execSQL("CREATE INDEX species_id_key ON species(id ASC)");
		db.execSQL("CREATE INDEX species_name_key ON species(name ASC)");
		db.execSQL("CREATE INDEX species_name_sci_key ON species(name_sci ASC)");
	}

	private void createTableSpecieslist(SQLiteDatabase db) {
		db.execSQL("create table specieslist (_id integer primary key autoincrement, id integer, name text)");
		db.execSQL("CREATE INDEX specieslist_id_key ON specieslist(id ASC)");
		db.execSQL("CREATE INDEX specieslist_name_key ON specieslist(name ASC)");
	}

	private void createTableSpecieslistDefaults(SQLiteDatabase db) {
		db.execSQL("create table specieslistdefaults (_id integer primary key autoincrement, specieslist_id integer, " + "activity_id integer, lifestage_id integer, subject_id integer)");
		// The unique index allows at most one defaults row per specieslist_id.
		db.execSQL("CREATE UNIQUE INDEX specieslistdefaults_id_key ON specieslistdefaults(specieslist_id ASC)");

	}

	private void createTableActivityspecieslist(SQLiteDatabase db) {
		// Link table pairing activities with species lists, indexed on both columns so lookups
		// work from either side. The lifestage, scale and species link tables below have the same
		// shape.
		db.execSQL("create table activityspecieslist (_id integer primary key autoincrement, activity_id integer, " + "specieslist_id integer)");
		db.execSQL("CREATE INDEX activityspecieslist_specieslist_id_key ON activityspecieslist(specieslist_id ASC)");
		db.execSQL("CREATE INDEX activityspecieslist_activity_id_key ON activityspecieslist(activity_id ASC)");
	}

	private void createTableLifestagespecieslist(SQLiteDatabase db) {
		db.execSQL("create table lifestagespecieslist (_id integer primary key autoincrement, lifestage_id integer, " + "specieslist_id integer)");
		db.execSQL("CREATE INDEX lifestagespecieslist_specieslist_id_key ON lifestagespecieslist(specieslist_id ASC)");
		db.execSQL("CREATE INDEX lifestagespecieslist_lifestage_id_key ON lifestagespecieslist(lifestage_id ASC)");
	}

	private void createTableScalespecieslist(SQLiteDatabase db) {
		db.execSQL("create table scalespecieslist (_id integer primary key autoincrement, scale_id integer, " + "specieslist_id integer)");
		db.execSQL("CREATE INDEX scalespecieslist_specieslist_key ON scalespecieslist(specieslist_id ASC)");
		db.execSQL("CREATE INDEX scalespecieslist_scale_key ON scalespecieslist(scale_id ASC)");
	}

	private void createTableSpeciesspecieslist(SQLiteDatabase db) {
		db.execSQL("create table speciesspecieslist (_id integer primary key autoincrement, species_id integer, " + "specieslist_id integer)");
		db.execSQL("CREATE INDEX speciesspecieslist_specieslist_id_key ON speciesspecieslist(specieslist_id ASC)");
		db.execSQL("CREATE INDEX speciesspecieslist_species_id_key ON speciesspecieslist(species_id ASC)");
	}

	private void createTableActivity(SQLiteDatabase db) {
		db.execSQL("create table activity (_id integer primary key autoincrement, id integer, name text)");
		db.execSQL("CREATE INDEX activity_id_key ON activity(id ASC)");
	}

	private void createTableLifestage(SQLiteDatabase db) {
		db.execSQL("create table lifestage (_id integer primary key autoincrement, id integer, name text)");
		db.execSQL("CREATE INDEX lifestage_id_key ON lifestage(id ASC)");
	}

	private void createTableScale(SQLiteDatabase db) {
		db.execSQL("create table scale (_id integer primary key autoincrement, id integer, desc text, key text, name " + "text, use_integer text)");
		db.execSQL("CREATE INDEX scale_id_key ON scale(id ASC)");
	}

	private void createTableScalecode(SQLiteDatabase db) {
		// min, max and sort_order are text, so they compare as strings unless cast.
		db.execSQL("create table scalecode (_id integer primary key autoincrement, id integer, desc text, code text, " + "min text, max text, scale_id integer, sort_order text)");
		db.execSQL("CREATE INDEX scalecode_id_key ON scalecode(id ASC)");
	}

	private void createTableSubject(SQLiteDatabase db) {
		db.execSQL("create table subject (_id integer primary key autoincrement, id integer, name text)");
		db.execSQL("CREATE INDEX subject_id_key ON subject(id ASC)");
	}

	private void createTableProtocol(SQLiteDatabase db) {
		// No index is created for protocol, so lookups by id scan the table.
		db.execSQL("create table protocol (_id integer primary key autoincrement, id integer, name text, use_sample " + "text, allow_zero text, specieslistid integer)");
	}

	private void createTableVariable(SQLiteDatabase db) {
		// A fresh table already has desc and unit, the two columns that upgrade_variable_12_13 and
		// upgrade_variable_14_15 add to older files.
		db.execSQL("create table variable (_id integer primary key autoincrement, id integer, name text, desc text, " + "level integer, unit integer, type integer)");
		db.execSQL("CREATE INDEX id_key ON variable(id ASC)");
	}

	private void createTableProtocolVariable(SQLiteDatabase db) {
		db.execSQL("create table protocolvariable (_id integer primary key autoincrement, protocol_id integer, " + "variable_id integer)");
		db.execSQL("CREATE INDEX protocol_id_key ON protocolvariable(protocol_id ASC)");
	}

	private void createTableUnit(SQLiteDatabase db) {
		db.execSQL("create table unit (_id integer primary key autoincrement, id integer, name text)");
	}

	private void createTableChoice(SQLiteDatabase db) {
		// Choices are indexed by variable_id, which suits fetching all choices of one variable.
		db.execSQL("create table choice (_id integer primary key autoincrement, id integer, key text, name text, " + "sort_order integer, variable_id integer)");
		db.execSQL("CREATE INDEX variable_id_key ON choice(variable_id ASC)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		F.debugLog(ctx, "db updating", DATABASE_NAME);

		// Only the last branch reads this flag. The two full schemas track one flag per table
		// instead.
		boolean upgraded = false;
		if (DATABASE_NAME.equals("protocols")) {
			boolean protocol = false;
			boolean variable = false;
			boolean protocolvariable = false;
			boolean choice = false;
			boolean unit = false;

			// These checks ignore newVersion. For example, oldVersion 12 runs both steps, adding
			// desc and then unit; 13 or 14 runs only the unit step; 15 or higher runs neither, so
			// every flag stays false and all five tables are dropped and rebuilt empty.
			if ((oldVersion <= 12)) {
				upgrade_variable_12_13(db, oldVersion, newVersion);
				protocol = variable = protocolvariable = choice = unit = true;
			}
			if ((oldVersion <= 14)) {
				upgrade_variable_14_15(db, oldVersion, newVersion);
				protocol = variable = protocolvariable = choice = unit = true;
			}
			// tabellen die niet gemigreerd zijn worden opnieuw aangemaakt
			if (!protocol || !variable || !protocolvariable || !choice || !unit) {
				if (!protocol) {
					F.debugLog(ctx, TAG, "Upgrading protocol from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
					db.execSQL("DROP TABLE IF EXISTS protocol");
					createTableProtocol(db);
				}
				if (!variable) {
					F.debugLog(ctx, TAG, "Upgrading variable from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
					db.execSQL("DROP TABLE IF EXISTS variable");
					createTableVariable(db);
				}
				if (!protocolvariable) {
					F.debugLog(ctx, TAG, "Upgrading protocolvariable from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
					db.execSQL("DROP TABLE IF EXISTS protocolvariable");
					createTableProtocolVariable(db);
				}
				if (!choice) {
					F.debugLog(ctx, TAG, "Upgrading choice from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
					db.execSQL("DROP TABLE IF EXISTS choice");
					createTableChoice(db);
				}
				if (!unit) {
					F.debugLog(ctx, TAG, "Upgrading unit from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
					db.execSQL("DROP TABLE IF EXISTS unit");
					createTableUnit(db);
				}
			}
		} else if (DATABASE_NAME.equals("species")) {
			boolean species = false;
			boolean specieslist = false;
			boolean specieslistdefaults = false;
			boolean activityspecieslist = false;
			boolean lifestagespecieslist = false;
			boolean scalespecieslist = false;
			boolean speciesspecieslist = false;
			boolean activity = false;
			boolean lifestage = false;
			boolean scale = false;
			boolean scalecode = false;
			boolean subject = false;

			// Unlike the protocols branch, these checks also test newVersion. For example, old 1
			// with new 3 runs both steps, while old 3 runs none and all twelve tables are rebuilt
			// empty.
			if ((oldVersion <= 1) && (newVersion >= 2)) {
				upgrade_species_1_2(db, oldVersion, newVersion);
				species = specieslist = specieslistdefaults = activityspecieslist = lifestagespecieslist = scalespecieslist = speciesspecieslist = activity = lifestage = scale = scalecode = subject = true;
			}

			if ((oldVersion <= 2) && (newVersion >= 3)) {
				upgrade_species_2_3(db, oldVersion, newVersion);
				species = specieslist = specieslistdefaults = activityspecieslist = lifestagespecieslist = scalespecieslist = speciesspecieslist = activity = lifestage = scale = scalecode = subject = true;
			}

			// Any table whose flag stays false is dropped and recreated through its createTable
			// helper, losing its rows.
			if (!species || !specieslist || !specieslistdefaults || !activityspecieslist || !lifestagespecieslist || !scalespecieslist || !speciesspecieslist || !activity || !lifestage || !scale || !scalecode || !subject) {

				if (!species) {
					F.debugLog(ctx, TAG, "Upgrading species from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
					db.execSQL("DROP TABLE IF EXISTS species");
					createTableSpecies(db);
				}
				if (!specieslist) {
					F.debugLog(ctx, TAG, "Upgrading specieslist from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
					db.execSQL("DROP TABLE IF EXISTS specieslist");
					createTableSpecieslist(db);
				}
				if (!specieslistdefaults) {
					F.debugLog(ctx, TAG, "Upgrading specieslistdefaults from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
					db.execSQL("DROP TABLE IF EXISTS specieslistdefaults");
					createTableSpecieslistDefaults(db);
				}
				if (!activityspecieslist) {
					F.debugLog(ctx, TAG, "Upgrading activityspecieslist from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
					db.execSQL("DROP TABLE IF EXISTS activityspecieslist");
					createTableActivityspecieslist(db);
				}
				if (!lifestagespecieslist) {
					F.debugLog(ctx, TAG, "Upgrading lifestagespecieslist from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
					db.execSQL("DROP TABLE IF EXISTS lifestagespecieslist");
					createTableLifestagespecieslist(db);
				}
				if (!scalespecieslist) {
					F.debugLog(ctx, TAG, "Upgrading scalespecieslist from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
					db.execSQL("DROP TABLE IF EXISTS scalespecieslist");
					createTableScalespecieslist(db);
				}
				if (!speciesspecieslist) {
					F.debugLog(ctx, TAG, "Upgrading speciesspecieslist from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
					db.execSQL("DROP TABLE IF EXISTS speciesspecieslist");
					createTableSpeciesspecieslist(db);
				}
				if (!activity) {
					F.debugLog(ctx, TAG, "Upgrading activity from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
					db.execSQL("DROP TABLE IF EXISTS activity");
					createTableActivity(db);
				}
				if (!lifestage) {
					F.debugLog(ctx, TAG, "Upgrading lifestage from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
					db.execSQL("DROP TABLE IF EXISTS lifestage");
					createTableLifestage(db);
				}
				if (!scale) {
					F.debugLog(ctx, TAG, "Upgrading scale from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
					db.execSQL("DROP TABLE IF EXISTS scale");
					createTableScale(db);
				}
				if (!scalecode) {
					F.debugLog(ctx, TAG, "Upgrading scalecode from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
					db.execSQL("DROP TABLE IF EXISTS scalecode");
					createTableScalecode(db);
				}
				if (!subject) {
					F.debugLog(ctx, TAG, "Upgrading subject from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
					db.execSQL("DROP TABLE IF EXISTS subject");
					createTableSubject(db);
				}
			}
		} else {

			// The thresholds build on each other: a project file at version 2 gets its text lines
			// filled and then its statuses remapped. endsWith("project") does not match
			// "project3", so only project3 files reach the 6_7 swap, and a location file at
			// version 2 runs both location steps.
			if (DATABASE_NAME.endsWith("project") && (oldVersion <= 2)) {
				upgrade_project_2_3(db, oldVersion, newVersion);
				upgraded = true;
			}
			if (DATABASE_NAME.endsWith("project") && (oldVersion <= 3)) {
				upgrade_project_3_5(db, oldVersion, newVersion);
				upgraded = true;
			}
			if (DATABASE_NAME.endsWith("project3") && (oldVersion <= 6)) {
				upgrade_project_6_7(db, oldVersion, newVersion);
				upgraded = true;
			}
			if (DATABASE_NAME.endsWith("location") && (oldVersion <= 2)) {
				upgrade_location_2_3(db, oldVersion, newVersion);
				upgraded = true;
			}
			if (DATABASE_NAME.endsWith("location") && (oldVersion <= 3)) {
				upgrade_location_3_4(db, oldVersion, newVersion);
				upgraded = true;
			}
			// Any other case, such as tracks, cache, location3 or a file past its thresholds,
			// drops the table named exactly DATABASE_NAME and reruns onCreate. For location3 and
			// project3 that repeats the copy from the old file.
			if (!upgraded) {
				F.debugLog(ctx, TAG, "Upgrading " + DATABASE_NAME + " from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_NAME);
				this.onCreate(db);
			}
		}
	}

	private void upgrade_project_2_3(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			F.debugLog(ctx, TAG, "Upgrading project from version " + oldVersion + " to " + newVersion);

			// upgrade naar nieuwe versie
			db.execSQL("ALTER TABLE project ADD COLUMN regel1 text");
			// Both columns must exist before the loop below writes them.
			db.execSQL("ALTER TABLE project ADD COLUMN regel2 text");

			// vul de nieuwe velden met de tekstregels
			Cursor projectCursor = db.query("project", new String[] { "id", "json" }, null, null, null, null, null);

			// Parses each row's json and stores its key and name in regel1 and regel2. A row whose
			// json fails to parse is logged and keeps null lines.
			while (projectCursor.moveToNext()) {
				try {
					int projectID = projectCursor.getInt(projectCursor.getColumnIndex("id"));
					JSONObject projectJSON = new JSONObject(projectCursor.getString(projectCursor.getColumnIndex("json")));

					String key = JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_KEY);
					String naam = JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_NAME);

					ContentValues cv = new ContentValues();
					cv.put("regel1", key);
					cv.put("regel2", naam);
					// The row is matched on id read as an int.
					db.update("project", cv, "id=" + projectID, null);
				} catch (JSONException e) {
					F.debugLog(ctx, "vulRegels", e);
				}

			}
			projectCursor.close();
		} catch (android.database.SQLException e) {
			F.debugLog(ctx, "project conversie 2 3 ERROR: ", e.toString());
		}
	}

	private void upgrade_project_3_5(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			F.debugLog(ctx, TAG, "Upgrading project from version " + oldVersion + " to " + newVersion);

			// upgrade naar nieuwe versie
			// statussen zijn gewijzigd
			db.execSQL("UPDATE project SET status=20 WHERE status=1");
			// The remap runs before the loop so the status test below sees the new codes. Neither
			// 20 nor 30 is matched again by these two statements.
			db.execSQL("UPDATE project SET status=30 WHERE status=2");

			Cursor projectCursor = db.query("project", new String[] { "id", "json", "status" }, null, null, null, null, null);

			while (projectCursor.moveToNext()) {
				try {
					// Rows at 40 keep their status. Any other row whose start..stop range, per
					// F.inRange, does not hold the current time formatted by Constants.df is set
					// to 10. For example, a row at 1 becomes 20, and if today lies outside its
					// dates it ends at 10.
					if (!(projectCursor.getInt(projectCursor.getColumnIndex("status")) == 40)) {
						int projectID = projectCursor.getInt(projectCursor.getColumnIndex("id"));
						JSONObject projectJSON = new JSONObject(projectCursor.getString(projectCursor.getColumnIndex("json")));
						String start = JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_STARTDATE);
						String stop = JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_ENDDATE);

						if (!F.inRange(Constants.df.format(F.huidigeTijdstip()), start, stop)) {
							ContentValues cv = new ContentValues();
							cv.put("status", 10);
							db.update("project", cv, "id=" + projectID, null);
						}
					}
				} catch (JSONException e) {
					F.debugLog(ctx, "vulRegels", e);
				}
			}
			projectCursor.close();
		} catch (android.database.SQLException e) {
			F.debugLog(ctx, "project conversie 2 3 ERROR: ", e.toString());
		}
	}

	private void upgrade_project_6_7(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			F.debugLog(ctx, TAG, "Upgrading project from version " + oldVersion + " to " + newVersion);

			// upgrade naar nieuwe versie
			// statussen zijn gewijzigd: 30 en 40 worden omgewisseld via 999
			int oldstatus = 30;
			int newstatus = 40;
			// Swaps 30 and 40 through a holding value. Rows at 30 and 40 end at 40 and 30, which
			// works only in this statement order. A row already at 999 also ends at 30.
			db.execSQL("UPDATE project3 SET status=999 WHERE status=" + newstatus);
			db.execSQL("UPDATE project3 SET status=" + newstatus + " WHERE status=" + oldstatus);
			db.execSQL("UPDATE project3 SET status=" + oldstatus + " WHERE status=999");
		} catch (android.database.SQLException e) {
			F.debugLog(ctx, "project conversie 6 7 ERROR: ", e.toString());
		}
	}

	private void upgrade_species_1_2(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			F.debugLog(ctx, TAG, "Upgrading species from version " + oldVersion + " to " + newVersion);
			// Existing rows get NULL in the new column.
			db.execSQL("ALTER TABLE species ADD COLUMN last_used integer");
		} catch (android.database.SQLException e) {
			F.debugLog(ctx, "species conversie 1 2 ERROR: ", e.toString());
		}
	}

	private void upgrade_species_2_3(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			F.debugLog(ctx, TAG, "Upgrading species from version " + oldVersion + " to " + newVersion);
			// Files older than version 3 lack this table, so it is created here with its unique
			// index.
			createTableSpecieslistDefaults(db);
		} catch (android.database.SQLException e) {
			F.debugLog(ctx, "species conversie 1 2 ERROR: ", e.toString());
		}
	}

	private void upgrade_location_2_3(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			F.debugLog(ctx, TAG, "Upgrading location from version " + oldVersion + " to " + newVersion);
			createTableSpecieslistDefaults(db);
		} catch (android.database.SQLException e) {
			F.debugLog(ctx, "Upgrading location 2 3 ERROR: ", e.toString());
		}
	}

	private void upgrade_location_3_4(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			F.debugLog(ctx, TAG, "Upgrading location from version " + oldVersion + " to " + newVersion);
			// verwijder dubbele locaties zodat de unieke index aangemaakt kan worden
			db.execSQL("DELETE FROM location WHERE rowid IN (SELECT rowid FROM location AS Duplicates WHERE rowid > " + "(SELECT min(rowid) FROM location AS First WHERE First.id = Duplicates.id AND First.project_id = " + "Duplicates.project_id));");
			// The unique index can only be created once the duplicates above are gone. SQLite's
			// unique index still admits several NULL pairs.
			db.execSQL("CREATE UNIQUE INDEX location_id_key ON location(id ASC, project_id ASC)");
		} catch (android.database.SQLException e) {
			F.debugLog(ctx, "Upgrading location 2 3 ERROR: ", e.toString());
		}
	}

	private void upgrade_variable_12_13(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			F.debugLog(ctx, TAG, "Upgrading variable from version " + oldVersion + " to " + newVersion);
			// Existing rows get NULL in the new column.
			db.execSQL("ALTER TABLE variable ADD COLUMN desc text");
		} catch (android.database.SQLException e) {
			F.debugLog(ctx, "variable conversie 12 13", e.toString());
		}
	}

	private void upgrade_variable_14_15(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			F.debugLog(ctx, TAG, "Upgrading variable from version " + oldVersion + " to " + newVersion);
			// Existing rows get NULL in the new column. The threshold check in onUpgrade makes
			// files at version 12 or lower run this step after upgrade_variable_12_13.
			db.execSQL("ALTER TABLE variable ADD COLUMN unit integer");
		} catch (android.database.SQLException e) {
			F.debugLog(ctx, "variable conversie 14 15", e.toString());
		}
	}
}
