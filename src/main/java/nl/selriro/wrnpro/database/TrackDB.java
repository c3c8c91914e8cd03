/*
 * Records timestamped GPS points in the tracks table of a separate "tracks" database and reads
 * them back as JSON segments or KML files. insert stores a point only when Settings enables track
 * saving. trackCursor selects rows in a millisecond window. trackList splits those rows into
 * segments wherever two consecutive points lie farther apart than the configured maximum distance.
 * trackJSONstring serialises the segments for a visit's time window, or for a sample's window when
 * the visit's protocol uses samples. toKml stitches three raw resource templates into a file, and
 * convert2KML writes one such file per calendar day. open() must run before any query.
 */
package nl.selriro.wrnpro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.data.JSONutils;
import nl.selriro.wrnpro.domein.Coordinate;
import nl.selriro.wrnpro.instellingen.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackDB {
	/**
	 * This field is not final; every constructor call sets it back to "tracks" before building the
	 * helper.
	 */
	public static String DATABASE_NAME = "tracks";
	public static final String DATABASE_TABLE = "tracks";
	private static final int DATABASE_VERSION = 13;

	public static final String KEY_ROWID = "_id";
	public final static String KEY_LAT = "latitude";
	public final static String KEY_LON = "longitude";
	public final static String KEY_HEIGHT = "height";
	public final static String KEY_UNIXTIME = "unixtime";

	/**
	 * All four value columns are declared text; readers convert them back with getDouble, getLong
	 * or F.toLongSafe.
	 */
	public static final String TABLE_CREATE = "create table " + DATABASE_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, " + KEY_LAT
			+ " text, " + KEY_LON + " text, " + KEY_HEIGHT + " text, " + KEY_UNIXTIME + " text)";

	private final DbHelper dbHelper;
	private final Context ctx;
	private SQLiteDatabase db;

	/********************************************
	 * 
	 * Constructor
	 * 
	 ********************************************/
	public TrackDB(Context ctx) {
		DATABASE_NAME = "tracks";
		this.dbHelper = new DbHelper(ctx, TABLE_CREATE, DATABASE_NAME, DATABASE_VERSION, DATABASE_TABLE);
		this.ctx = ctx;
	}

	/********************************************
	 * 
	 * Open & close database
	 * 
	 ********************************************/
	public TrackDB open() {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	public int count() {
		// queryNumEntries counts every row, regardless of date.
		return (int) DatabaseUtils.queryNumEntries(db, DATABASE_TABLE);
	}

	/********************************************
	 * 
	 * insert()
	 * 
	 ********************************************/
	public void insert(Coordinate c) {
		// First check if we need to save the track
		Settings settings = new Settings(ctx);
		// Settings are read on every call, so switching track saving takes effect from the next
		// point.
		if (settings.getSaveTrack())
			insert(c.getLatitude(), c.getLongitude(), c.getHeight());
	}

	private void insert(double latitude, double longitude, double height) {
		// The stored time is the moment of insertion in milliseconds since the epoch, not a time
		// taken from the Coordinate.
		long currentUnixTime = System.currentTimeMillis();

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_LAT, latitude);
		initialValues.put(KEY_LON, longitude);
		initialValues.put(KEY_HEIGHT, height);
		initialValues.put(KEY_UNIXTIME, currentUnixTime);

		// insertOrThrow throws SQLException on failure instead of returning -1.
		db.insertOrThrow(DATABASE_TABLE, null, initialValues);
	}

	/********************************************
	 * 
	 * trackCursor
	 * 
	 ********************************************/
	public Cursor trackCursor(long timestamp_from, long timestamp_to) {
		String[] columns = new String[] { KEY_ROWID, KEY_UNIXTIME, KEY_LON, KEY_LAT, KEY_HEIGHT };
		// Both ends of the window are inclusive, and rows come back in ascending unixtime order.
		String sql = KEY_UNIXTIME + ">=" + timestamp_from + " AND " + KEY_UNIXTIME + "<=" + timestamp_to;
		return db.query(DATABASE_TABLE, columns, sql, null, null, null, KEY_UNIXTIME);
	}

	public Cursor trackCursor(Date d) {
		long timestamp_from = d.getTime();
		// The window is a fixed 86,400,000 ms from d's time, not a calendar day.
		long timestamp_to = timestamp_from + (24 * 60 * 60 * 1000);
		return trackCursor(timestamp_from, timestamp_to);
	}

	/**
	 * Counts the points in the same 24-hour window by opening and closing a cursor.
	 */
	public int count(Date d) {
		Cursor c = trackCursor(d);
		int count = c.getCount();
		c.close();
		return count;
	}

	/********************************************
	 * 
	 * trackList
	 * 
	 ********************************************/

	public String trackJSONstring(JSONObject project_json, String visit, String sample) {
		JSONObject visitObject = JSONutils.getVisit(ctx, project_json, visit);
		int visit_protocol_id = JSONutils.getJSONInt(visitObject, Constants.JSON_VISIT_PROTOCOL_ID);

		ProtocolDB protocolDB = new ProtocolDB(ctx);
		protocolDB.open();
		// The protocol's uses-sample flag decides whether the sample's time window or the visit's
		// time window selects the points.
		boolean usesSample = protocolDB.getUsesSample(visit_protocol_id);
		protocolDB.close();

		ArrayList<ArrayList<Coordinate>> coordinates = null;
		if (usesSample)
			coordinates = trackList(project_json, visit, sample);
		else
			coordinates = trackList(project_json, visit);

		JSONArray jsonArrayTotal = new JSONArray();
		try {
			for (ArrayList<Coordinate> list : coordinates) {
				JSONArray jsonArray = new JSONArray();
				for (Coordinate c : list) {
					JSONObject jsonObject = new JSONObject();
					// Locale.US forces a decimal point; latitude and longitude keep 5 decimals and
					// height keeps 1, so 52.123456 becomes "52.12346".
					jsonObject.put(Constants.JSON_TRACK_LAT, String.format(Locale.US, "%.5f", c.getLatitude()));
					jsonObject.put(Constants.JSON_TRACK_LON, String.format(Locale.US, "%.5f", c.getLongitude()));
					jsonObject.put(Constants.JSON_TRACK_ALT, String.format(Locale.US, "%.1f", c.getHeight()));
					jsonObject.put(Constants.JSON_TRACK_TIME, c.getTimestamp());
					jsonArray.put(jsonObject);
				}
				jsonArrayTotal.put(jsonArray);
			}
			// The result is a nested array with one inner array per segment, in the order
			// trackList produced them.
			return jsonArrayTotal.toString();
		} catch (JSONException e) {
			F.debugLog(ctx, "trackJSONstring: " + e.toString(), true);
		}

		// Reached only after a JSONException, so callers get an empty string instead of a partial
		// array.
		return "";
	}

	public ArrayList<ArrayList<Coordinate>> trackList(JSONObject project_json, String visit) {

		JSONObject visitObject = JSONutils.getVisit(ctx, project_json, visit);

		try {
			// Determine timestamp start and end time
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			// getString throws when a key is missing, and the catch below turns that into an empty
			// list.
			String strVisitStartdate = visitObject.getString(Constants.JSON_VISIT_STARTDATE);
			String strVisitEnddate = visitObject.getString(Constants.JSON_VISIT_ENDDATE);
			String strVisitStarttime = visitObject.getString(Constants.JSON_VISIT_STARTTIME);
			String strVisitEndtime = visitObject.getString(Constants.JSON_VISIT_ENDTIME);

			// The start date keeps only its first 10 characters; an empty end date falls back to
			// the start date. An empty start time means midnight, and an empty end time means
			// 23:59:59. An HH:mm time gets ":00" at the start but ":59" at the end, so "14:30" as
			// end time becomes "14:30:59" and covers the whole last minute.
			if (strVisitStartdate.length() > 10)
				strVisitStartdate = strVisitStartdate.substring(0, 10);
			if (strVisitEnddate.isEmpty())
				strVisitEnddate = strVisitStartdate;
			if (strVisitStarttime.isEmpty())
				strVisitStarttime = "00:00:00";
			else if (strVisitStarttime.length() == 5)
				strVisitStarttime = strVisitStarttime + ":00";
			if (strVisitEndtime.isEmpty())
				strVisitEndtime = "23:59:59";
			else if (strVisitEndtime.length() == 5)
				strVisitEndtime = strVisitEndtime + ":59";

			strVisitStartdate = strVisitStartdate + " " + strVisitStarttime;
			strVisitEnddate = strVisitEnddate + " " + strVisitEndtime;
			// SimpleDateFormat parses in the device's default time zone, and the resulting epoch
			// milliseconds are compared with the stored insert times.
			Date dtStartdate = sdf.parse(strVisitStartdate);
			Date dtEnddate = sdf.parse(strVisitEnddate);

			long timestamp_from = dtStartdate.getTime();
			long timestamp_to = dtEnddate.getTime();

			return trackList(timestamp_from, timestamp_to);
		} catch (Exception e) {
			// Any exception, including a missing visit object, yields an empty list rather than an
			// error.
			return new ArrayList<ArrayList<Coordinate>>();
		}
	}

	public ArrayList<ArrayList<Coordinate>> trackList(JSONObject project_json, String visit, String sample) {

		// Same normalisation as the visit variant, but it reads the sample's own start and end
		// fields.
		JSONObject sampleObject = JSONutils.getSample(ctx, project_json, visit, sample);

		try {
			// Determine timestamp start and end time
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			String strSampleStartdate = sampleObject.getString(Constants.JSON_SAMPLE_STARTDATE);
			String strSampleEnddate = sampleObject.getString(Constants.JSON_SAMPLE_ENDDATE);
			String strSampleStarttime = sampleObject.getString(Constants.JSON_SAMPLE_STARTTIME);
			String strSampleEndtime = sampleObject.getString(Constants.JSON_SAMPLE_ENDTIME);

			if (strSampleStartdate.length() > 10)
				strSampleStartdate = strSampleStartdate.substring(0, 10);
			if (strSampleEnddate.isEmpty())
				strSampleEnddate = strSampleStartdate;
			if (strSampleStarttime.isEmpty())
				strSampleStarttime = "00:00:00";
			else if (strSampleStarttime.length() == 5)
				strSampleStarttime = strSampleStarttime + ":00";
			if (strSampleEndtime.isEmpty())
				strSampleEndtime = "23:59:59";
			else if (strSampleEndtime.length() == 5)
				strSampleEndtime = strSampleEndtime + ":59";

			strSampleStartdate = strSampleStartdate + " " + strSampleStarttime;
			strSampleEnddate = strSampleEnddate + " " + strSampleEndtime;
			Date dtStartdate = sdf.parse(strSampleStartdate);
			Date dtEnddate = sdf.parse(strSampleEnddate);

			long timestamp_from = dtStartdate.getTime();
			long timestamp_to = dtEnddate.getTime();

			return trackList(timestamp_from, timestamp_to);
		} catch (Exception e) {
			return new ArrayList<ArrayList<Coordinate>>();
		}
	}

	public ArrayList<ArrayList<Coordinate>> trackList(long timestamp_from, long timestamp_to) {

		Settings settings = new Settings(ctx);
		// The maximum gap in meters between consecutive points is read once per call.
		double trackMaxDistance = settings.getTrackMaxDistance();

		ArrayList<ArrayList<Coordinate>> coordinates = new ArrayList<ArrayList<Coordinate>>();
		ArrayList<Coordinate> track = new ArrayList<Coordinate>();

		Coordinate cPrev = new Coordinate();
		Coordinate cMain = new Coordinate();

		Cursor c = trackCursor(timestamp_from, timestamp_to);
		while (c.moveToNext()) {
			cMain = new Coordinate(c.getDouble(c.getColumnIndex(KEY_LAT)), c.getDouble(c.getColumnIndex(KEY_LON)), 0, c.getDouble(c
					.getColumnIndex(KEY_HEIGHT)), c.getLong(c.getColumnIndex(KEY_UNIXTIME)));

			// Each point is added one iteration late, as cPrev. A jump larger than the maximum
			// closes the current segment with cPrev and keeps the segment only if it has at least
			// two points. For A, B, C with only B to C too far, the step at C stores [A, B] and
			// starts a new segment; C alone is later dropped.
			if (F.afstandInMeters(cPrev, cMain) > trackMaxDistance) {
				if (cPrev.isValid())
					track.add(cPrev);
				if (track.size() > 1)
					coordinates.add(track);
				track = new ArrayList<Coordinate>();
			} else {
				if (cPrev.isValid())
					track.add(cPrev);
			}
			// The copy keeps cPrev independent of the next cMain object.
			cPrev = new Coordinate(cMain);
		}
		// Adds the last row read, which the loop only ever held as cPrev.
		if (cMain.isValid())
			track.add(cMain);

		if (track.size() > 1)
			coordinates.add(track);

		c.close();
		return coordinates;
	}

	/********************************************
	 * 
	 * toKml
	 * 
	 ********************************************/
	public boolean toKml(Context ctx, String fileName, long timestamp_from, long timestamp_to) {
		try {
			// Passing false truncates any existing file. Any exception while building or writing
			// makes the method return false.
			FileWriter fstream = new FileWriter(fileName, false);
			StringBuilder sb_start = kmlStart(ctx, timestamp_from);
			StringBuilder sb_track = kmlTrack(ctx, timestamp_from, timestamp_to);
			StringBuilder sb_end = kmlEnd(ctx);

			fstream.append(sb_start.toString()).append("\n");
			fstream.append(sb_track.toString()).append("\n");
			fstream.append(sb_end.toString()).append("\n");
			fstream.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private String kmlFileName(Context ctx, long timestamp) {
		Date d = new Date(timestamp);
		// convert2KML later takes the first 10 characters of these file names as their date, so it
		// relies on the name layout that Constants.df produces here.
		return F.getDir(ctx, "kml") + Constants.df.format(d) + ".kml";
	}

	private StringBuilder kmlStart(Context ctx, long timestamp_from) {
		StringBuilder content = new StringBuilder();
		Date d = new Date(timestamp_from);
		// Each template line has %DATE% and %TRACKNAME% filled in; an IOException returns an empty
		// builder, and the file is still written without this header part.
		InputStream in = ctx.getResources().openRawResource(R.raw.kml_start);
		BufferedReader r = new BufferedReader(new InputStreamReader(in));
		String line;
		try {
			while ((line = r.readLine()) != null) {
				line = line.replace("%DATE%", Constants.df.format(d));
				line = line.replace("%TRACKNAME%", ctx.getString(R.string.TRACK) + " " + Constants.df.format(d));
				content.append(line);
				content.append("\n");
			}
			r.close();
			in.close();
		} catch (IOException e) {
			content = new StringBuilder();
		}
		return content;
	}

	private StringBuilder kmlTrack(Context ctx, long timestamp_from, long timestamp_to) {

		StringBuilder content = new StringBuilder();

		List<String> allCoordinatesList = new ArrayList<String>();
		StringBuilder coordinatesList = new StringBuilder();
		try {
			// The point template is read once and copied for every accepted point.
			InputStream in = ctx.getResources().openRawResource(R.raw.kml_point);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			StringBuilder pointFile = new StringBuilder();
			while ((strLine = br.readLine()) != null) {
				pointFile.append(strLine);
				pointFile.append("\n");
			}
			br.close();
			in.close();

			Coordinate cPrev = new Coordinate();
			Cursor c = trackCursor(timestamp_from, timestamp_to);
			// metertijd holds the time of the last accepted point; it starts at 0, so on the first
			// point the time gap equals the whole epoch time.
			long metertijd = 0;
			long tijd = 0;
			while (c.moveToNext()) {
				Coordinate cMain = new Coordinate(c.getDouble(c.getColumnIndex(KEY_LAT)), c.getDouble(c.getColumnIndex(KEY_LON)), 0, c.getDouble(c
						.getColumnIndex(KEY_HEIGHT)));
				tijd = F.toLongSafe(c.getString(c.getColumnIndex(KEY_UNIXTIME)));
				String strLat = c.getString(c.getColumnIndex(KEY_LAT));
				String strLon = c.getString(c.getColumnIndex(KEY_LON));
				double dist_in_meters = F.afstandInMeters(cPrev, cMain);

				// The thresholds are re-read from Settings for every row.
				Settings settings = new Settings(ctx);
				double trackMinDistance = settings.getTrackMinDistance();
				double trackMaxDistance = settings.getTrackMaxDistance();
				long trackMaxTime = settings.getTrackMaxTime();

				// Points within the minimum distance of the last accepted point are left out of
				// both the point list and the line. cPrev only moves on accepted points, so
				// distances are measured from the last kept point.
				if (dist_in_meters > trackMinDistance) {
					// No locale or time zone is set, so the timestamp text follows the device
					// defaults.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					Date d = new Date(tijd);
					String point = pointFile.toString();
					point = point.replace("%TIMESTAMP%", sdf.format(d));
					// %X% receives the latitude and %Y% the longitude, while the coordinate lines
					// below are written as longitude,latitude,0.
					point = point.replace("%X%", strLat);
					point = point.replace("%Y%", strLon);
					point = point.replace("%Z%", "0");

					// Start a new coordinates list after a large jump in distance or time
					if (dist_in_meters > trackMaxDistance || ((tijd - metertijd) > trackMaxTime)) {
						// A segment is only closed once a point has been appended to content, so
						// the first accepted point never produces an empty leading segment.
						if (content.length() > 1) {
							allCoordinatesList.add(coordinatesList.toString());
							coordinatesList = new StringBuilder();
						}
					}

					content.append(point);
					coordinatesList.append(strLon);
					coordinatesList.append(",");
					coordinatesList.append(strLat);
					coordinatesList.append(",");
					coordinatesList.append("0");
					coordinatesList.append("\n");
					cPrev = new Coordinate(F.toDoubleSafe(strLat), F.toDoubleSafe(strLon));

					metertijd = tijd;
				}
			}
			// The last segment is always collected; the length filter below decides whether it is
			// written.
			allCoordinatesList.add(coordinatesList.toString());
			c.close();

			in = ctx.getResources().openRawResource(R.raw.kml_track);
			br = new BufferedReader(new InputStreamReader(in));
			StringBuilder trackFile = new StringBuilder();
			while ((strLine = br.readLine()) != null) {
				trackFile.append(strLine);
				trackFile.append("\n");
			}
			br.close();
			in.close();
			for (String coordinates : allCoordinatesList) {
				// Each point adds one newline, so a segment with fewer than two points is skipped;
				// a single point line has one occurrence and produces no track.
				if (F.numberOfOccurences(coordinates, "\n") >= 2) {
					String track = trackFile.toString().replace("%COORDINATESLIST%", coordinates);
					content.append(track);
				}
			}
		} catch (IOException e) {
			// Only IOException is caught, and whatever content was built before the failure is
			// still returned.
			F.debugLog(ctx, "kmlTrack: " + e.toString(), true);
		}
		return content;
	}

	private StringBuilder kmlEnd(Context ctx) {
		StringBuilder content = new StringBuilder();
		// The closing template is copied verbatim.
		InputStream in = ctx.getResources().openRawResource(R.raw.kml_eind);
		BufferedReader r = new BufferedReader(new InputStreamReader(in));
		String line;
		try {
			while ((line = r.readLine()) != null) {
				content.append(line);
				content.append("\n");
			}
			r.close();
			in.close();
		} catch (IOException e) {
			content = new StringBuilder();
		}
		return content;
	}

	public void convert2KML() {

		Date now = new Date();
		Calendar c = Calendar.getInstance();
		// The default start is 100 days back; any existing KML file whose 10-character name prefix
		// compares later moves the start to that day. yyyy-MM-dd strings compare in date order, so
		// the newest existing day is regenerated along with every day after it.
		c.add(Calendar.DATE, -100);
		Date laatsteDatum = c.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String strLaatsteDatum = Constants.df.format(laatsteDatum);

		File dir = new File(F.getDir(ctx, "kml"));
		File[] filelist = dir.listFiles();
		if (filelist != null) {
			for (File f : filelist) {
				String filedate = f.getName().substring(0, 10);
				if (filedate.compareTo(strLaatsteDatum) > 0)
					strLaatsteDatum = filedate;
			}
		}
		try {
			// Parsing yields midnight of that date; if parsing fails, laatsteDatum keeps the time
			// of day from 100 days ago.
			laatsteDatum = sdf.parse(strLaatsteDatum);
		} catch (Exception e) {
			F.debugLog(ctx, "parse", e);
		}

		long timestamp_to;
		for (long timestamp_from = laatsteDatum.getTime(); timestamp_from < now.getTime(); timestamp_from = timestamp_to + 1000) {
			// Voeg 1 kalenderdag toe; het einde ligt 1 seconde daarvoor
			Calendar gc = Calendar.getInstance();
			gc.setTimeInMillis(timestamp_from);
			gc.add(Calendar.DAY_OF_MONTH, 1);
			// The Calendar adds one calendar day, so days that change clocks still end at
			// 23:59:59. Starting at midnight, the end is 23:59:59.000, and adding 1000 ms makes
			// the next start the following midnight.
			timestamp_to = gc.getTimeInMillis() - 1000;
			String fileName = kmlFileName(ctx, timestamp_from);
			// A failed day is only logged, and the loop continues with the next day.
			if (!toKml(ctx, fileName, timestamp_from, timestamp_to))
				F.debugLog(ctx, "toKml", "failed");
		}
	}

}
