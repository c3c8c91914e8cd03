/*
 * Reads, changes and stores a project kept as one JSON object, in which visits hold samples and
 * samples hold observations. Lookups walk down that tree by id and give back empty objects, -1, ""
 * or null instead of throwing, so callers must test for those. Saves replace or append at one
 * level and then call the save of the level above, ending in saveVisit, which writes the whole
 * project through ProjectsDB; deletes first clear the lower levels and then rebuild the array
 * without the removed entry. The project object passed in is changed in place by these calls,
 * because lookups return the live nested objects. Other methods build variable input rows in an
 * Activity's table from the protocol, variable and choice databases, read them back into JSON,
 * validate observations and collect referenced locations.
 */
package nl.selriro.wrnpro.data;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.activities.ObservationInsertUpdateActivity;
import nl.selriro.wrnpro.activities.SampleInsertUpdateActivity;
import nl.selriro.wrnpro.activities.VisitInsertUpdateActivity;
import nl.selriro.wrnpro.database.ChoiceDB;
import nl.selriro.wrnpro.database.LocationDB;
import nl.selriro.wrnpro.database.ProjectsDB;
import nl.selriro.wrnpro.database.ProtocolDB;
import nl.selriro.wrnpro.database.ScaleDB;
import nl.selriro.wrnpro.database.UnitDB;
import nl.selriro.wrnpro.database.VariableDB;
import nl.selriro.wrnpro.domein.Coordinate;
import nl.selriro.wrnpro.domein.Position;
import nl.selriro.wrnpro.instellingen.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own: every member is static or a static nested class, and the project JSON
 * is passed into each call.
 */
public class JSONutils {

    /* delete -----------------------------------------------------------------------------------*/

    public static void deleteObservation(Context context, JSONObject jsonproject, String visitId, String sampleId, JSONObject jsonobservation) {
        JSONArray jsonobservations;
        String observationId;
        int observationIndex;
        ArrayList<String> items;
        JSONObject jsonitem;

        F.tLog(context, "deleteObservation: " + jsonobservation.toString());

        try {
            JSONObject jsonsample = getSample(context, jsonproject, visitId, sampleId);
            try {
                // Entries that are not JSON objects are dropped here, so positions in this list
                // match the index from getObservationIndex, which reads through the same filter.
                // For example, [A, null, B] becomes [A, B], and B has index 1 in both.
                jsonobservations = arrayWithoutNulls(context, jsonsample.getJSONArray(Constants.JSON_SAMPLE_OBSERVATIONS));
            } catch (JSONException e) {
                F.debugLog(context, "deleteObservation", "no observations found");
                return;
            }
            observationId = getJSONString(jsonobservation, Constants.JSON_OBSERVATION_ID);
            F.tLog(context, "observationId", observationId);
            // The index comes from a fresh lookup in the project by id, not from the passed
            // object, so a caller may pass a copy of the observation.
            observationIndex = getObservationIndex(context, jsonproject, visitId, sampleId, observationId);
            if (observationIndex < 0) {
                F.tLog(context, "deleteObservation", "observation not found");
                return;
            }
            // Every entry except the one at the found index is copied through its text form, so
            // the rebuilt array holds newly parsed objects rather than the old instances.
            items = new ArrayList<String>();
            for (int i = 0; i < jsonobservations.length(); i++) {
                if (i != observationIndex) items.add(jsonobservations.get(i).toString());
            }
            jsonobservations = new JSONArray();
            for (String item : items) {
                jsonitem = new JSONObject(item);
                jsonobservations.put(jsonitem);
            }
            // Replacing the array on the sample is what makes the removal visible; saveSample then
            // writes it back up to the project.
            jsonsample.put(Constants.JSON_SAMPLE_OBSERVATIONS, jsonobservations);
            saveSample(context, jsonproject, visitId, jsonsample);
        } catch (Exception e) {
            F.tLog(context, "deleteObservation error", e);
        }
    }

    /**
     * Deletes a sample in two phases. First each of its observations goes through
     * deleteObservation, and each call writes the whole project. Then the sample is dropped from
     * the visit's samples and saveVisit stores the result.
     */
    public static void deleteSample(Context context, JSONObject jsonproject, String visitId, JSONObject jsonsample) {
        JSONArray jsonobservations;
        JSONArray jsonsamples;
        JSONObject jsonvisit;
        String sampleId;
        int sampleIndex;
        ArrayList<String> items;
        JSONObject jsonitem;

        F.tLog(context, "deleteSample");

        try {
            jsonvisit = getVisit(context, jsonproject, visitId);
            try {
                // This is the visit's own samples array. Because the observation deletes put the
                // updated sample back into this same array, the copy made later already carries
                // those changes.
                jsonsamples = jsonvisit.getJSONArray(Constants.JSON_VISIT_SAMPLES);
            } catch (JSONException e) {
                F.tLog(context, "deleteSample", "no samples found");
                return;
            }
            sampleId = getJSONString(jsonsample, Constants.JSON_SAMPLE_ID);
            F.tLog(context, "deleteSample", sampleId);
            //first remove the observations
            try {
                // The loop keeps the array it read here, even though each deleteObservation swaps
                // a new observations array into the stored sample, so it does not skip entries.
                // Any failure in this phase is swallowed so that the sample itself is still
                // removed.
                jsonobservations = jsonsample.getJSONArray(Constants.JSON_SAMPLE_OBSERVATIONS);
                if (jsonobservations != null) {
                    for (int i = 0; i < jsonobservations.length(); i++) {
                        JSONObject jsonobservation = jsonobservations.getJSONObject(i);
                        deleteObservation(context, jsonproject, visitId, sampleId, jsonobservation);
                    }
                }
            } catch (Exception e) {
            }
            //than remove the sample
            sampleIndex = getSampleIndex(context, jsonproject, visitId, sampleId);
            // -1 means either that the id is not present or that the visit has no samples, and in
            // both cases nothing is changed.
            if (sampleIndex < 0) {
                F.tLog(context, "deleteSample", "sample not found");
                return;
            }
            // Same rebuild as for observations: every entry except the found index is copied
            // through its text form.
            items = new ArrayList<String>();
            for (int i = 0; i < jsonsamples.length(); i++) {
                if (i != sampleIndex) items.add(jsonsamples.get(i).toString());
            }
            jsonsamples = new JSONArray();
            for (String item : items) {
                jsonitem = new JSONObject(item);
                jsonsamples.put(jsonitem);
            }
            jsonvisit.put(Constants.JSON_VISIT_SAMPLES, jsonsamples);
            saveVisit(context, jsonproject, jsonvisit);
        } catch (Exception e) {
            F.tLog(context, "deleteSample error", e);
        }
    }

    /**
     * Deletes a visit by running deleteSample on each of its samples and then removing the visit
     * from the project's visits. The project is written directly through ProjectsDB with the
     * updated flag set to true, because saveVisit can only replace or append a visit.
     */
    public static void deleteVisit(Context context, JSONObject jsonproject, JSONObject jsonvisit) {
        JSONArray jsonsamples;
        JSONArray jsonvisits;
        String visitId;
        int visitIndex;
        ArrayList<String> items;

        F.tLog(context, "deleteVisit");

        try {
            // If the project has no visits array there is nothing to delete, and the method
            // returns before any cascade starts.
            jsonvisits = jsonproject.getJSONArray(Constants.JSON_PROJECT_VISITS);
        } catch (JSONException e) {
            F.tLog(context, "deleteVisit", "no visits found");
            return;
        }
        try {
            visitId = getJSONString(jsonvisit, Constants.JSON_VISIT_ID);
            F.tLog(context, "deleteVisit", visitId);
            try {
                // The loop walks the array read from the passed visit, so it is not thrown off
                // when deleteSample installs a new samples array on the stored visit. A missing
                // samples key is ignored and the visit is still removed.
                jsonsamples = jsonvisit.getJSONArray(Constants.JSON_VISIT_SAMPLES);
                if (jsonsamples != null) {
                    for (int i = 0; i < jsonsamples.length(); i++) {
                        JSONObject jsonsample = jsonsamples.getJSONObject(i);
                        deleteSample(context, jsonproject, visitId, jsonsample);
                    }
                }
            } catch (JSONException e) {
            }
            // The index is looked up again after the cascade, because the sample deletes save the
            // visit back into the project first.
            visitIndex = getVisitIndex(context, jsonproject, visitId);
            if (visitIndex < 0) {
                F.tLog(context, "deleteVisit", "visit not found");
                return;
            }
            items = new ArrayList<>();
            for (int i = 0; i < jsonvisits.length(); i++) {
                if (i != visitIndex) items.add(jsonvisits.get(i).toString());
            }
            jsonvisits = new JSONArray();
            for (String item : items) {
                JSONObject jsonitem = new JSONObject(item);
                jsonvisits.put(jsonitem);
            }
            // The filtered array replaces the old one on the project before the write, so the
            // stored text no longer contains the visit.
            jsonproject.put(Constants.JSON_PROJECT_VISITS, jsonvisits);
            ProjectsDB db = new ProjectsDB(context).open();
            db.putJSON(jsonproject, true);
            db.close();
        } catch (JSONException e) {
            F.tLog(context, "deleteVisit", e);
        }
    }

    /* get --------------------------------------------------------------------------------------*/

    //getObservation ----------------------------------------------------------------------------//

    public static JSONObject getObservation(Context context, JSONObject jsonproject, String visitId, String sampleId, String observationId) {
        JSONArray jsonobservations;
        JSONObject jsonobservation;
        String id;

        if (observationId != null) {
            try {
                // getObservations can return null, and the length call then throws; the empty
                // catch turns that into the empty result below.
                jsonobservations = getObservations(context, jsonproject, visitId, sampleId, false);
                for (int i = 0; i < jsonobservations.length(); i++) {
                    jsonobservation = jsonobservations.getJSONObject(i);
                    id = getJSONString(jsonobservation, Constants.JSON_OBSERVATION_ID);
                    if (id.equals(observationId))
                        return jsonobservation;
                }
            } catch (Exception e) {
            }
        }
        return new JSONObject();
    }

    /**
     * Returns the position of the observation in the sample's list with non-object entries
     * removed, or -1 for a null id, no match or any failure. saveObservation and deleteObservation
     * depend on that filtered numbering.
     */
    public static int getObservationIndex(Context context, JSONObject jsonproject, String visitId, String sampleId, String observationId) {
        JSONArray jsonobservations;
        String id;

        if (observationId != null) {
            try {
                jsonobservations = getObservations(context, jsonproject, visitId, sampleId, false);
                for (int i = 0; i < jsonobservations.length(); i++) {
                    id = getJSONString(jsonobservations.getJSONObject(i), Constants.JSON_OBSERVATION_ID);
                    if (id.equals(observationId)) return i;
                }
            } catch (Exception e) {
            }
        }
        return -1;
    }

    /**
     * Flattens the observations of all samples of a visit, sample by sample. With sorted set, the
     * samples and each sample's observations are sorted newest first, but the combined array is
     * not sorted again, so its order is grouped by sample. It returns an empty array when the
     * visit has no samples or when anything fails.
     */
    public static JSONArray getObservations(Context context, JSONObject jsonproject, String visitId, boolean sorted) {
        try {
            JSONArray jsonobservations = new JSONArray();
            JSONArray jsonarray = getSamples(context, jsonproject, visitId, sorted);
            if (jsonarray != null) {
                JSONArray sampleobservations;
                for (int i = 0; i < jsonarray.length(); i++) {
                    // If this per-sample call returns null, the length call throws and the catch
                    // replaces the whole visit's result with an empty array.
                    sampleobservations = getObservations(context, jsonproject, visitId, getJSONString(jsonarray.getJSONObject(i), Constants.JSON_SAMPLE_ID), sorted);
                    for (int j = 0; j < sampleobservations.length(); j++) {
                        jsonobservations.put(sampleobservations.getJSONObject(j));
                    }
                }
            }
            return jsonobservations;
        } catch (Exception e) {
            F.debugLog(context, "getObservations1", e);
            return new JSONArray();
        }
    }

    /**
     * Returns the observations of a visit whose position falls inside the given box. Missing
     * latitude or longitude read as 0. When those values do not form a valid Coordinate, the
     * centroid of the observation's location record from LocationDB is used instead. Any failure
     * gives an empty array.
     */
    public static JSONArray getObservationsBB(Context context, JSONObject jsonproject, String visitId, double minlongitude, double minlatitude, double maxlongitude, double maxlatitude) {
        try {
            JSONArray jsonobservations = new JSONArray();
            JSONArray jsonsamples = getSamples(context, jsonproject, visitId, false);
            if (jsonsamples != null) {
                for (int i = 0; i < jsonsamples.length(); i++) {
                    String sampleId = getJSONString(jsonsamples.getJSONObject(i), Constants.JSON_SAMPLE_ID);
                    JSONArray sampleobservations = getObservations(context, jsonproject, visitId, sampleId, false);
                    JSONObject jsonobservation;
                    for (int j = 0; j < sampleobservations.length(); j++) {
                        jsonobservation = sampleobservations.getJSONObject(j);
                        double latitude = getJSONDouble(jsonobservation, Constants.JSON_OBSERVATION_LATITUDE);
                        double longitude = getJSONDouble(jsonobservation, Constants.JSON_OBSERVATION_LONGITUDE);
                        Coordinate c = new Coordinate(latitude, longitude);
                        if (!c.isValid()) {
                            String observationLocationId = getJSONString(jsonobservation, Constants.JSON_OBSERVATION_LOCATION_ID);
                            // A LocationDB is opened and closed for each observation that lacks
                            // valid coordinates, so the cost grows with the number of such
                            // observations.
                            LocationDB db = new LocationDB(context).open();
                            c = db.centroid(observationLocationId);
                            db.close();
                        }
                        // The box bounds are passed in the order minimum longitude, minimum
                        // latitude, maximum longitude, maximum latitude, the same order as this
                        // method's parameters.
                        if (F.inBoundingBox(c, minlongitude, minlatitude, maxlongitude, maxlatitude))
                            jsonobservations.put(jsonobservation);
                    }
                }
            }
            return jsonobservations;
        } catch (Exception e) {
            F.debugLog(context, "getObservations2", e);
            return new JSONArray();
        }
    }

    /**
     * Returns one sample's observations with non-object entries removed, sorted newest first if
     * requested. A null visitId is resolved by scanning all visits for the sample. A missing
     * sample or observations key gives an empty array, because getSample and getJSONArray fall
     * back to empty values. Only an exception gives null. Through getSample this read can also
     * create and save a sample when the visit has none.
     */
    public static JSONArray getObservations(Context context, JSONObject jsonproject, String visitId, String sampleId, boolean sorted) {
        JSONObject jsonsample;
        JSONArray jsonarray = new JSONArray();
        try {
            if (visitId == null) {
                visitId = getVisitIdBySampleId(context, jsonproject, sampleId);
            }
            jsonsample = getSample(context, jsonproject, visitId, sampleId);
            jsonarray = getJSONArray(jsonsample, Constants.JSON_SAMPLE_OBSERVATIONS);
            JSONArray array = arrayWithoutNulls(context, jsonarray);
            if (sorted) {
                // sort returns a new array, but the observation objects in it are the same ones
                // held by the project.
                array = sort(array, new JSONObservationComparator());
            }
            return array;
        } catch (Exception e) {
            F.debugLog(context, "getObservations: " + jsonarray.toString(), e);
            return null;
        }
    }

    /**
     * Collects distinct "speciesId;activityId" pairs over all of a visit's observations, in the
     * order they first appear after a newest-first sort. Missing ids read as 0, so species 12 with
     * no activity gives "12;0". The duplicate test is a linear list search, so the cost grows with
     * the square of the number of observations.
     */
    public static ArrayList<String> getVisitSpeciesActivities(Context context, JSONObject jsonproject, String visitId) {
        ArrayList<String> items = new ArrayList<String>();
        String item;
        try {
            JSONArray jsonobservations = JSONutils.getObservations(context, jsonproject, visitId, false);
            jsonobservations = sort(jsonobservations, new JSONObservationComparator());
            for (int i = 0; i < jsonobservations.length(); i++) {
                JSONObject jsonobservation = jsonobservations.getJSONObject(i);
                int speciesId = JSONutils.getJSONInt(jsonobservation, Constants.JSON_OBSERVATION_SPECIES_ID);
                int activityId = JSONutils.getJSONInt(jsonobservation, Constants.JSON_OBSERVATION_ACTIVITY_ID);
                item = "" + speciesId + ";" + activityId;
                if (!items.contains(item)) items.add(item);
            }
            return items;
        } catch (Exception e) {
            F.debugLog(context, "getVisitSpecies", e);
            return new ArrayList<>();
        }
    }

    //getSample ---------------------------------------------------------------------------------//

    public static JSONObject getSample(Context context, JSONObject jsonproject, String visitId, String sampleId) {
        try {
            JSONObject jsonvisit, jsonsample;

            if (visitId == null) {
                visitId = getVisitIdBySampleId(context, jsonproject, sampleId);
            }
            JSONArray jsonarray = getSamples(context, jsonproject, visitId, false);
            // getSamples also returns null for an unknown visit id, because getVisit then returns
            // an empty object without a samples key.
            if (jsonarray == null) {
                /*
                The visit has no samples.
                When the protocol uses samples, no sample is returned.
                Otherwise a sample is created from the visit information, saved and returned.
                 */
                jsonvisit = getVisit(context, jsonproject, visitId);
                int visitProtocolId = getJSONInt(jsonvisit, Constants.JSON_VISIT_PROTOCOL_ID);
                ProtocolDB protocolDB = new ProtocolDB(context).open();
                boolean useSample = protocolDB.getUsesSample(visitProtocolId);
                protocolDB.close();
                // Protocols that use samples get an empty object back, so no sample is created
                // without the user.
                if (useSample) {
                    F.debugLog(context, "getSample", "Sample " + sampleId + " not found");
                    return new JSONObject();
                }
                jsonsample = new JSONObject();
                // The created sample gets a random UUID. Its location, coordinates, dates and
                // times are copied from the visit as text, so numeric coordinates are stored in
                // their string form.
                jsonsample.put(Constants.JSON_SAMPLE_ID, UUID.randomUUID().toString());
                jsonsample.put(Constants.JSON_SAMPLE_LOCATION_ID, getJSONString(jsonvisit, Constants.JSON_VISIT_LOCATION_ID));
                jsonsample.put(Constants.JSON_SAMPLE_LONGITUDE, getJSONString(jsonvisit, Constants.JSON_VISIT_LONGITUDE));
                jsonsample.put(Constants.JSON_SAMPLE_LATITUDE, getJSONString(jsonvisit, Constants.JSON_VISIT_LATITUDE));
                jsonsample.put(Constants.JSON_SAMPLE_STARTDATE, getJSONString(jsonvisit, Constants.JSON_VISIT_STARTDATE));
                jsonsample.put(Constants.JSON_SAMPLE_ENDDATE, getJSONString(jsonvisit, Constants.JSON_VISIT_ENDDATE));
                jsonsample.put(Constants.JSON_SAMPLE_STARTTIME, getJSONString(jsonvisit, Constants.JSON_VISIT_STARTTIME));
                jsonsample.put(Constants.JSON_SAMPLE_ENDTIME, getJSONString(jsonvisit, Constants.JSON_VISIT_ENDTIME));
                // The new sample is saved before it is returned, which writes the project; a
                // second call therefore finds it instead of creating another.
                saveSample(context, jsonproject, visitId, jsonsample);
                return jsonsample;
            }
            if (sampleId == null) {
                // If the samples array exists but is empty, this throws, and the catch below
                // returns an empty object.
                return jsonarray.getJSONObject(0);
            }
            for (int i = 0; i < jsonarray.length(); i++) {
                jsonsample = jsonarray.getJSONObject(i);
                if (getJSONString(jsonsample, Constants.JSON_SAMPLE_ID).equals(sampleId)) {
                    return jsonsample;
                }
            }
            F.debugLog(context, "getSample", "Sample " + sampleId + " not found");
        } catch (Exception e) {
            F.debugLog(context, "getSample", e);
        }
        return new JSONObject();
    }

    /**
     * Returns the position of the sample in the visit's raw samples array, without null filtering,
     * which is the same array that saveSample and deleteSample index into. It returns -1 for a
     * null id, no match or any failure.
     */
    public static int getSampleIndex(Context context, JSONObject jsonproject, String visitId, String sampleId) {
        JSONArray jsonsamples;

        if (sampleId != null) {
            try {
                if (visitId == null) {
                    visitId = getVisitIdBySampleId(context, jsonproject, sampleId);
                }
                jsonsamples = getSamples(context, jsonproject, visitId, false);
                for (int i = 0; i < jsonsamples.length(); i++) {
                    if (getJSONString(jsonsamples.getJSONObject(i), Constants.JSON_SAMPLE_ID).equals(sampleId))
                        return i;
                }
            } catch (Exception e) {
            }
        }
        return -1;
    }

    /**
     * Without sorting, returns the visit's own samples array, so writes to it change the project.
     * With sorting, returns a new array that holds the same sample objects. Returns null when the
     * visit is not found or has no samples key.
     */
    public static JSONArray getSamples(Context context, JSONObject jsonproject, String visitId, boolean sorted) {
        try {
            JSONObject jsonvisit = JSONutils.getVisit(context, jsonproject, visitId);
            JSONArray array = jsonvisit.getJSONArray(Constants.JSON_VISIT_SAMPLES);
            if (sorted) {
                return sort(array, new JSONSampleComparator());
            } else
                return array;
        } catch (Exception e) {
            return null;
        }
    }

    //getVisit ----------------------------------------------------------------------------------//

    public static JSONObject getVisit(Context context, JSONObject jsonproject, String visitId) {
        JSONObject jsonvisit = new JSONObject();
        JSONArray jsonvisits;
        JSONObject candidate;
        String id;

        if (visitId != null) {
            try {
                jsonvisits = getVisits(context, jsonproject, false);
                if (jsonvisits != null) {
                    for (int i = 0; i < jsonvisits.length(); i++) {
                        candidate = jsonvisits.getJSONObject(i);
                        id = getJSONString(candidate, Constants.JSON_VISIT_ID);
                        if (id.equals(visitId))
                            return candidate;
                    }
                }
            } catch (Exception e) {
                F.debugLog(context, "getVisit", e);
            }
        }
        return jsonvisit;
    }

    /**
     * Both number and start date must equal the given strings exactly; a null date never matches.
     * Unlike getVisit, this returns null when nothing matches, and getOrCreateGenericVisit relies
     * on that null to decide whether to create a visit.
     */
    public static JSONObject getVisitbyNumberAndDate(Context context, JSONObject jsonproject, String visitNumber, String visitDate) {
        JSONArray jsonvisits;
        JSONObject jsonvisit;
        String number;
        String date;

        if (visitNumber != null) {
            try {
                jsonvisits = getVisits(context, jsonproject, false);
                for (int i = 0; i < jsonvisits.length(); i++) {
                    jsonvisit = jsonvisits.getJSONObject(i);
                    number = getJSONString(jsonvisit, Constants.JSON_VISIT_NUMBER);
                    date = getJSONString(jsonvisit, Constants.JSON_VISIT_STARTDATE);
                    if (number.equals(visitNumber) && date.equals(visitDate)) {
                        return jsonvisit;
                    }
                }
            } catch (Exception e) {
                F.debugLog(context, "getVisitByNumber", e);
            }
        }
        return null;
    }

    /**
     * Returns the id of the first visit that holds a sample with this id, or "" when there is none
     * or the project has no visits. optJSONArray lets visits without samples be skipped instead of
     * aborting the scan.
     */
    public static String getVisitIdBySampleId(Context context, JSONObject jsonproject, String sampleId) {
        try {
            JSONArray visits = jsonproject.getJSONArray(Constants.JSON_PROJECT_VISITS);
            for (int i = 0; i < visits.length(); i++) {
                JSONObject jsonvisit = visits.getJSONObject(i);
                String visitId = getJSONString(jsonvisit, Constants.JSON_VISIT_ID);
                JSONArray jsonsamples = jsonvisit.optJSONArray(Constants.JSON_VISIT_SAMPLES);
                for (int j = 0; jsonsamples != null && j < jsonsamples.length(); j++) {
                    JSONObject jsonsample = jsonsamples.getJSONObject(j);
                    String id = getJSONString(jsonsample, Constants.JSON_SAMPLE_ID);
                    if (id.equals(sampleId))
                        return visitId;
                }
            }
        } catch (JSONException e) {
            F.debugLog(context, "getVisitIdBySampleId", e);
        }
        return "";
    }

    /**
     * Returns the position of the visit in the project's visits array, or -1 for a null id, no
     * match or any failure; saveVisit and deleteVisit index into that same array.
     */
    public static int getVisitIndex(Context context, JSONObject jsonproject, String visitId) {
        JSONArray jsonvisits;
        String id;

        if (visitId != null) {
            try {
                jsonvisits = getVisits(context, jsonproject, false);
                for (int i = 0; i < jsonvisits.length(); i++) {
                    id = getJSONString(jsonvisits.getJSONObject(i), Constants.JSON_VISIT_ID);
                    if (id.equals(visitId)) return i;
                }
            } catch (Exception e) {
                F.debugLog(context, "getVisitIndex", e);
            }
        }
        return -1;
    }

    /**
     * Without sorting, returns the project's own visits array; with sorting, returns a new array
     * of the same visit objects. A missing visits key is not logged and gives null, which callers
     * must check.
     */
    public static JSONArray getVisits(Context context, JSONObject jsonproject, boolean sorted) {
        try {
            JSONArray array = jsonproject.getJSONArray(Constants.JSON_PROJECT_VISITS);
            if (sorted) {
                return sort(array, new JSONVisitComparator());
            } else
                return array;
        } catch (JSONException e) {
            //No exception, the project contains no visits
        } catch (Exception e) {
            F.debugLog(context, "getVisits", e);
        }
        return null;
    }

    /**
     * Orders observations newest first by comparing the text date + time + id with its sign
     * reversed. The texts are compared character by character, so times of different length do not
     * sort as clock times: with equal dates, "9:00" compares above "10:00" because '9' > '1', and
     * so it comes first. The id breaks ties between identical date and time.
     */
    private static class JSONObservationComparator implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject query1, JSONObject query2) {
            String date1 = getJSONString(query1, Constants.JSON_OBSERVATION_DATE);
            String date2 = getJSONString(query2, Constants.JSON_OBSERVATION_DATE);
            String time1 = getJSONString(query1, Constants.JSON_OBSERVATION_TIME);
            String time2 = getJSONString(query2, Constants.JSON_OBSERVATION_TIME);
            String id1 = getJSONString(query1, Constants.JSON_OBSERVATION_ID);
            String id2 = getJSONString(query2, Constants.JSON_OBSERVATION_ID);
            String value1 = date1 + time1 + id1;
            String value2 = date2 + time2 + id2;
            int value = value1.compareTo(value2);
            return -value;
        }
    }

    /**
     * Orders samples by start date + sample number + id, reversed. Numbers compare as text, so on
     * the same date sample "9" sorts before sample "10", since "9" is greater than "10" as a
     * string and the order is reversed.
     */
    private static class JSONSampleComparator implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject query1, JSONObject query2) {
            String date1 = getJSONString(query1, Constants.JSON_SAMPLE_STARTDATE);
            String date2 = getJSONString(query2, Constants.JSON_SAMPLE_STARTDATE);
            String number1 = getJSONString(query1, Constants.JSON_SAMPLE_NUMBER);
            String number2 = getJSONString(query2, Constants.JSON_SAMPLE_NUMBER);
            String id1 = getJSONString(query1, Constants.JSON_SAMPLE_ID);
            String id2 = getJSONString(query2, Constants.JSON_SAMPLE_ID);
            String value1 = date1 + number1 + id1;
            String value2 = date2 + number2 + id2;
            int value = value1.compareTo(value2);
            return -value;
        }
    }

    /**
     * Orders visits by start date + visit number + id, reversed. It uses the same text comparison
     * as the sample comparator, so visit numbers are not compared as numbers either.
     */
    private static class JSONVisitComparator implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject query1, JSONObject query2) {
            String date1 = getJSONString(query1, Constants.JSON_VISIT_STARTDATE);
            String date2 = getJSONString(query2, Constants.JSON_VISIT_STARTDATE);
            String number1 = getJSONString(query1, Constants.JSON_VISIT_NUMBER);
            String number2 = getJSONString(query2, Constants.JSON_VISIT_NUMBER);
            String id1 = getJSONString(query1, Constants.JSON_VISIT_ID);
            String id2 = getJSONString(query2, Constants.JSON_VISIT_ID);
            String value1 = date1 + number1 + id1;
            String value2 = date2 + number2 + id2;
            int value = value1.compareTo(value2);
            return -value;
        }
    }

    /**
     * Copies the elements into a list, sorts them with the comparator and returns a new array of
     * the same element objects; the input array is not reordered. opt keeps non-object entries in
     * the list, where the comparator then receives them as well.
     */
    private static JSONArray sort(JSONArray jsonarray, Comparator c) {
        List<Object> jsonValues = new ArrayList<Object>(jsonarray.length());
        for (int i = 0; i < jsonarray.length(); i++) {
            jsonValues.add(jsonarray.opt(i));
        }
        Collections.sort(jsonValues, c);
        JSONArray newjsonarray = new JSONArray();
        for (Object object : jsonValues) newjsonarray.put(object);
        return newjsonarray;
    }

    /* save -------------------------------------------------------------------------------------*/

    public static JSONObject saveObservation(Context context, JSONObject jsonproject, String visitId, String sampleId, JSONObject jsonobservation) {
        JSONObject jsonsample;
        JSONObject savedproject = null;
        JSONArray jsonobservations;
        String observationId;
        int observationIndex;

        F.tLog(context, "saveObservation");

        F.tLog(context, "saveObservation", jsonobservation.toString());

        try {
            jsonsample = getSample(context, jsonproject, visitId, sampleId);
            try {
                // The filtered array is the one written back, so entries that are not objects
                // disappear from the sample on every save, and the index from getObservationIndex
                // lines up with it.
                jsonobservations = arrayWithoutNulls(context, jsonsample.getJSONArray(Constants.JSON_SAMPLE_OBSERVATIONS));
            } catch (JSONException e) {
                // A sample without an observations array starts with an empty one, so the first
                // observation is simply appended.
                jsonobservations = new JSONArray();
            }
            observationId = getJSONString(jsonobservation, Constants.JSON_OBSERVATION_ID);
            F.tLog(context, "saveObservation", observationId);
            observationIndex = getObservationIndex(context, jsonproject, visitId, sampleId, observationId);
            if (observationIndex >= 0) {
                jsonobservations.put(observationIndex, jsonobservation);
            } else {
                jsonobservations.put(jsonobservation);
            }
            jsonsample.put(Constants.JSON_SAMPLE_OBSERVATIONS, jsonobservations);
            savedproject = saveSample(context, jsonproject, visitId, jsonsample);
        } catch (JSONException e) {
            F.tLog(context, "saveObservation error", e);
        }
        return savedproject;
    }

    /**
     * Replace-or-append by sample id in the visit's samples, followed by saveVisit. Indexing uses
     * the raw samples array on both sides, so the position from getSampleIndex matches. It returns
     * the saved project, or null on a JSON error.
     */
    public static JSONObject saveSample(Context context, JSONObject jsonproject, String visitId, JSONObject jsonsample) {
        JSONArray jsonsamples;
        JSONObject jsonvisit, savedproject = null;
        String sampleId;
        int sampleIndex;

        try {
            jsonvisit = getVisit(context, jsonproject, visitId);
            try {
                jsonsamples = jsonvisit.getJSONArray(Constants.JSON_VISIT_SAMPLES);
            } catch (JSONException e) {
                // A visit without a samples key gets a new array, which is attached to the visit
                // below.
                jsonsamples = new JSONArray();
            }
            sampleId = getJSONString(jsonsample, Constants.JSON_SAMPLE_ID);
            F.tLog(context, "saveSample", sampleId);
            sampleIndex = getSampleIndex(context, jsonproject, visitId, sampleId);
            if (sampleIndex >= 0) {
                jsonsamples.put(sampleIndex, jsonsample);
            } else {
                jsonsamples.put(jsonsample);
            }
            jsonvisit.put(Constants.JSON_VISIT_SAMPLES, jsonsamples);
            savedproject = saveVisit(context, jsonproject, jsonvisit);
        } catch (JSONException e) {
            F.tLog(context, "saveSample error", e);
        }
        return savedproject;
    }

    /**
     * Reads the current widget values of every variable at the given level into a JSON array.
     * Protocol variables come first, then project variables of the same level that are not already
     * in the protocol, which is the same order addVariablesToScreenForEdit uses to build the rows.
     * The context must be the Activity that shows those widgets. A level outside 0 to 2 leaves all
     * three keys as "".
     */
    public static JSONArray getVariables(Context context, JSONObject jsonproject, int level, int protocolId) {
        String idkey = "", valuekey = "", choiceidkey = "";
        JSONArray jsonvariables = new JSONArray();

        try {
            // level 0: visit
            // level 1: sample
            // level 2: observation

            switch (level) {
                case 0:
                    idkey = Constants.JSON_VISIT_VARIABLE_ID;
                    valuekey = Constants.JSON_VISIT_VARIABLE_VALUE;
                    choiceidkey = Constants.JSON_VISIT_VARIABLE_CHOICE_ID;
                    break;
                case 1:
                    idkey = Constants.JSON_SAMPLE_VARIABLE_ID;
                    valuekey = Constants.JSON_SAMPLE_VARIABLE_VALUE;
                    choiceidkey = Constants.JSON_SAMPLE_VARIABLE_CHOICE_ID;
                    break;
                case 2:
                    idkey = Constants.JSON_OBSERVATION_VARIABLE_ID;
                    valuekey = Constants.JSON_OBSERVATION_VARIABLE_VALUE;
                    choiceidkey = Constants.JSON_OBSERVATION_VARIABLE_CHOICE_ID;
                    break;
            }
            JSONObject jsonvariable;
            int variableId;
            Cursor variablescursor;
            ProtocolDB protocolDB = new ProtocolDB(context).open();
            VariableDB variableDB = new VariableDB(context).open();
            // first retrieve variables from the protocol for this level
            ArrayList<Integer> ids = new ArrayList<Integer>();
            // Rows come from the protocol for this level; the "id" column is the variable id, and
            // it is also the view id of the widget built by putVariable.
            Cursor cursor = protocolDB.getVariables(protocolId, level);
            while (cursor.moveToNext()) {
                variableId = cursor.getInt(cursor.getColumnIndex("id"));
                jsonvariable = getVariable(context, variableId, idkey, valuekey, choiceidkey);
                jsonvariables.put(jsonvariable);
                ids.add(variableId);
            }
            // then retrieve variables from the project for this level without the already retrieved variables
            JSONArray jsonarray = jsonproject.getJSONArray(Constants.JSON_PROJECT_VARIABLES);
            for (int j = 0; j < jsonarray.length(); j++) {
                variableId = jsonarray.getInt(j);
                // variableDB.get can give null for an unknown id, and such ids are skipped.
                variablescursor = variableDB.get(variableId);
                if (variablescursor != null) {
                    int vlevel = variablescursor.getInt(variablescursor.getColumnIndex("level"));
                    if (vlevel == level) {
                        // The ids list keeps a variable that is both in the protocol and in the
                        // project from appearing twice.
                        if (!ids.contains(variableId)) {
                            jsonvariable = getVariable(context, variableId, idkey, valuekey, choiceidkey);
                            jsonvariables.put(jsonvariable);
                        }
                    }
                }
            }
            variableDB.close();
            protocolDB.close();
        } catch (JSONException e) {
            F.debugLog(context, "getVariables: " + e.toString(), true);
        }
        return jsonvariables;
    }

    /**
     * Builds one entry holding the variable id and its widget value. A variable with choice rows
     * is read from its Spinner: the selected position moves the choice cursor, and that row's
     * "name" becomes the value. Type 3 is read from a CheckBox as a boolean. Any other type is
     * read as EditText text, and the choice id is added as well when ChoiceDB finds a choice above
     * 0 with that exact name.
     */
    private static JSONObject getVariable(Context context, int variableId, String idkey, String valuekey, String choiceidkey) throws JSONException {
        VariableDB variableDB = new VariableDB(context).open();
        ChoiceDB choiceDB = new ChoiceDB(context).open();
        JSONObject jsonvariable = new JSONObject();
        Cursor variablecursor = variableDB.get(variableId);
        Cursor cursor = choiceDB.select(variableId);
        jsonvariable.put(idkey, variableId);
        if (cursor.getCount() > 0) {
            // The lookup works only because putVariable gave the widget the variable id as its
            // view id.
            Spinner spinnerValue = ((Activity) context).findViewById(variableId);
            int position = F.getSpinnerPosition(spinnerValue);
            cursor.moveToPosition(position);
            String textvalue = cursor.getString(cursor.getColumnIndex("name"));
            jsonvariable.put(valuekey, textvalue);
        } else {
            int type = variablecursor.getInt(variablecursor.getColumnIndex("type"));
            // type 3: checkbox
            if (type == 3) {
                CheckBox checkBoxValue = ((Activity) context).findViewById(variableId);
                boolean bvalue = checkBoxValue.isChecked();
                jsonvariable.put(valuekey, bvalue);
            } else {
                EditText editTextValue = ((Activity) context).findViewById(variableId);
                String textvalue = editTextValue.getText().toString();
                jsonvariable.put(valuekey, textvalue);
                int choiceId = choiceDB.getChoiceIdByName(variableId, textvalue);
                if (choiceId > 0) {
                    jsonvariable.put(choiceidkey, choiceId);
                }

            }
        }
        variablecursor.close();
        variableDB.close();
        choiceDB.close();
        return jsonvariable;
    }

    /**
     * Replaces the visit with the same id in the project's visits, or appends it if the id is new.
     * It then writes the whole project through ProjectsDB with the updated flag set to true. It
     * returns the same project object, or null on a JSON error, and every save of a sample or
     * observation ends here.
     */
    public static JSONObject saveVisit(Context context, JSONObject jsonproject, JSONObject jsonvisit) {
        JSONArray jsonvisits;
        String visitId;
        int visitIndex;
        JSONObject savedproject = null;

        try {
            try {
                jsonvisits = jsonproject.getJSONArray(Constants.JSON_PROJECT_VISITS);
            } catch (JSONException e) {
                // A project without visits gets a new array, so the first visit is appended.
                jsonvisits = new JSONArray();
            }
            visitId = getJSONString(jsonvisit, Constants.JSON_VISIT_ID);
            F.tLog(context, "saveVisit", visitId);
            //Retrieve the index of the visit to be saved
            visitIndex = getVisitIndex(context, jsonproject, visitId);
            if (visitIndex >= 0) {
                jsonvisits.put(visitIndex, jsonvisit);
            } else {
                jsonvisits.put(jsonvisit);
            }
            jsonproject.put(Constants.JSON_PROJECT_VISITS, jsonvisits);
            ProjectsDB projectsDB = new ProjectsDB(context).open();
            projectsDB.putJSON(jsonproject, true);
            projectsDB.close();
            savedproject = jsonproject;
        } catch (JSONException e) {
            F.tLog(context, "saveVisit error", e);
        }
        return savedproject;
    }

    /**
     * Writes the project as given and passes the updated flag through; errors are only logged.
     */
    public static void saveProject(Context context, JSONObject jsonproject, boolean updated) {
        F.tLog(context, "saveProject");

        try {
            ProjectsDB projectsDB = new ProjectsDB(context).open();
            projectsDB.putJSON(jsonproject, updated);
            projectsDB.close();
        } catch (Exception e) {
            F.tLog(context, "saveProject error", e);
        }
    }

    /* putVariable ------------------------------------------------------------------------------*/

    public static void addVariablesToScreenForEdit(final Context context, JSONObject jsonproject, JSONObject json, int protocolId, int level, int modus) {
        VariableDB variableDB;
        ProtocolDB protocolDB;
        Cursor cursor, variablecursor;

        try {

            // get settings
            Settings settings = new Settings(context);
            boolean rememberProtocolVariables = false;
            // Remembered values are used only at level 2 and only when the setting is on.
            if (level == 2 && settings.rememberProtocolVariablesOn()) rememberProtocolVariables = true;

            // remove all current variables from the table layout
            TableLayout tl = ((Activity) context).findViewById(R.id.tableLayout);
            int rowcount = tl.getChildCount();
            String tag;
            // Rows are removed from the end backwards, so each removal shifts only rows that were
            // already checked. With five rows, removing the one at position 3 leaves positions 0
            // to 2 unchanged for the next steps.
            for (int i = rowcount - 1; i >= 0; i--) {
                Object rowTag = tl.getChildAt(i).getTag();
                if (rowTag != null) {
                    tag = rowTag.toString();
                    if (tag.startsWith("var_")) {
                        tl.removeViewAt(i);
                    }
                }
            }

            int id;
            protocolDB = new ProtocolDB(context).open();
            variableDB = new VariableDB(context).open();
            // first retrieve variables from the protocol for this level
            ArrayList<Integer> ids = new ArrayList<Integer>();
            cursor = protocolDB.getVariables(protocolId, level);
            while (cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndex("id"));
                ids.add(id);
                putVariable(context, json, id, tl, level, modus, rememberProtocolVariables);
            }
            // then retrieve variables from the project for this level without the already retrieved variables
            JSONArray jsonarray = jsonproject.getJSONArray(Constants.JSON_PROJECT_VARIABLES);
            for (int j = 0; j < jsonarray.length(); j++) {
                id = jsonarray.getInt(j);
                variablecursor = variableDB.get(id);
                if (variablecursor != null) {
                    int vlevel = variablecursor.getInt(variablecursor.getColumnIndex("level"));
                    if (vlevel == level) {
                        if (!ids.contains(id)) {
                            putVariable(context, json, id, tl, level, modus, rememberProtocolVariables);
                        }
                    }
                }
            }
            variableDB.close();
            protocolDB.close();
        } catch (JSONException e) {
            F.debugLog(context, "showVariables", e);
        }
    }

    /**
     * Builds one table row for a variable: a bold, shortened label followed by a Spinner when the
     * variable has choice rows, a CheckBox for type 3, or otherwise an EditText with an optional
     * unit label. Each widget gets the variable id as its view id so getVariable can find it. Each
     * widget's listener sets the static changed flag of the visit, sample or observation activity
     * that matches the level.
     */
    private static void putVariable(final Context context, JSONObject jsonvalues, int id, TableLayout tl, final int level, int modus, boolean rememberProtocolVariables) throws JSONException {
        int type;
        ChoiceDB choiceDB = new ChoiceDB(context).open();
        VariableDB variableDB = new VariableDB(context).open();
        ProtocolDB protocolDB = new ProtocolDB(context).open();
        Cursor cursor = choiceDB.select(id);
        Cursor variablecursor = variableDB.get(id);
        CheckBox checkBoxValue;
        EditText editTextValue;
        TableRow row;
        TextView label;
        Spinner spinnerValue;
        boolean bvalue;
        String textvalue;
        JSONObject jsonsavedvalues = new Settings(context).getSavedValues();
        row = new TableRow(context);
        // The "var_" prefix is what addVariablesToScreenForEdit looks for when it removes old
        // rows.
        row.setTag("var_1_" + id);
        label = new TextView(context);
        label.setText(F.afgekorteNaam(F.Hoofdletter(variableDB.getName(id))));
        label.setTypeface(null, Typeface.BOLD);
        row.addView(label);
        if (cursor.getCount() > 0) {
            spinnerValue = new Spinner(context);
            spinnerValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    switch (level) {
                        case 0:
                            VisitInsertUpdateActivity.visitChanged = true;
                            break;
                        case 1:
                            SampleInsertUpdateActivity.sampleChanged = true;
                            break;
                        case 2:
                            ObservationInsertUpdateActivity.observationChanged = true;
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            spinnerValue.setId(id);
            // The adapter shows the "name" column of the choice cursor, so spinner positions map
            // one to one onto cursor rows; the selection code below and getVariable depend on
            // that.
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, android.R.layout.simple_spinner_item, cursor, new String[]{"name"}, new int[]{android.R.id.text1});
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerValue.setAdapter(adapter);
            // When modus is 2 the value comes from the stored variables array in jsonvalues.
            // Otherwise, at level 2 with remembering on, it comes from the settings' saved values
            // under the key "var_" plus the id.
            if (modus == 2) {
                // set spinner to the saved value of the variable
                JSONArray jsonvariables;
                // If the variables array for the level is missing, this throws JSONException,
                // which ends the whole rebuild in the caller.
                switch (level) {
                    case 0:
                        jsonvariables = jsonvalues.getJSONArray(Constants.JSON_VISIT_VARIABLES);
                        break;
                    case 1:
                        jsonvariables = jsonvalues.getJSONArray(Constants.JSON_SAMPLE_VARIABLES);
                        break;
                    case 2:
                        jsonvariables = jsonvalues.getJSONArray(Constants.JSON_OBSERVATION_VARIABLES);
                        break;
                    default:
                        jsonvariables = null;
                }
                textvalue = "";
                // Ids are compared as integers here, and the loop stops at the first matching
                // entry.
                for (int i = 0; i < jsonvariables.length(); i++) {
                    int itemid = 0;
                    JSONObject jsonvariable = jsonvariables.getJSONObject(i);
                    switch (level) {
                        case 0:
                            itemid = getJSONInt(jsonvariable, Constants.JSON_VISIT_VARIABLE_ID);
                            break;
                        case 1:
                            itemid = getJSONInt(jsonvariable, Constants.JSON_SAMPLE_VARIABLE_ID);
                            break;
                        case 2:
                            itemid = getJSONInt(jsonvariable, Constants.JSON_OBSERVATION_VARIABLE_ID);
                            break;
                    }
                    if (itemid == id) {
                        switch (level) {
                            case 0:
                                textvalue = getJSONString(jsonvariable, Constants.JSON_VISIT_VARIABLE_VALUE);
                                break;
                            case 1:
                                textvalue = getJSONString(jsonvariable, Constants.JSON_SAMPLE_VARIABLE_VALUE);
                                break;
                            case 2:
                                textvalue = getJSONString(jsonvariable, Constants.JSON_OBSERVATION_VARIABLE_VALUE);
                                break;
                        }
                        break;
                    }
                }
                // The stored text is matched against the choice names. The cursor row whose name
                // is equal gives the spinner position. Empty text or no match leaves the spinner's
                // default selection.
                if (textvalue.length() > 0) {
                    for (int j = 0; j < spinnerValue.getCount(); j++) {
                        cursor.moveToPosition(j);
                        String itemtext = cursor.getString(cursor.getColumnIndex("name"));
                        if (itemtext.equals(textvalue)) {
                            spinnerValue.setSelection(j);
                            break;
                        }
                    }
                }
            } else if (level == 2 && rememberProtocolVariables) {
                String name = "var_" + id;
                textvalue = getJSONString(jsonsavedvalues, name, "");
                if (textvalue.length() > 0) {
                    for (int j = 0; j < spinnerValue.getCount(); j++) {
                        cursor.moveToPosition(j);
                        String itemtext = cursor.getString(cursor.getColumnIndex("name"));
                        if (itemtext.equals(textvalue)) {
                            spinnerValue.setSelection(j);
                            break;
                        }
                    }
                }
            }
            row.addView(spinnerValue);
        } else {
            type = variablecursor.getInt(variablecursor.getColumnIndex("type"));
            // type 3: checkbox
            if (type == 3) {
                checkBoxValue = new CheckBox(context);
                checkBoxValue.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    switch (level) {
                        case 0:
                            VisitInsertUpdateActivity.visitChanged = true;
                            break;
                        case 1:
                            SampleInsertUpdateActivity.sampleChanged = true;
                            break;
                        case 2:
                            ObservationInsertUpdateActivity.observationChanged = true;
                            break;
                    }
                });
                checkBoxValue.setId(id);
                if (modus == 2) {
                    // set checkBoxValue to saved value from variable
                    JSONArray jsonvariables;
                    switch (level) {
                        case 0:
                            jsonvariables = jsonvalues.getJSONArray(Constants.JSON_VISIT_VARIABLES);
                            break;
                        case 1:
                            jsonvariables = jsonvalues.getJSONArray(Constants.JSON_SAMPLE_VARIABLES);
                            break;
                        case 2:
                            jsonvariables = jsonvalues.getJSONArray(Constants.JSON_OBSERVATION_VARIABLES);
                            break;
                        default:
                            jsonvariables = null;
                    }
                    String itemid;
                    bvalue = false;
                    // Ids are compared as text against the decimal form of the id, and
                    // getJSONString turns a numeric id such as 17 into "17". There is no break, so
                    // the last matching entry wins, and no match leaves the box unchecked.
                    for (int i = 0; i < jsonvariables.length(); i++) {
                        itemid = "";
                        JSONObject jsonvariable = jsonvariables.getJSONObject(i);
                        switch (level) {
                            case 0:
                                itemid = getJSONString(jsonvariable, Constants.JSON_VISIT_VARIABLE_ID);
                                break;
                            case 1:
                                itemid = getJSONString(jsonvariable, Constants.JSON_SAMPLE_VARIABLE_ID);
                                break;
                            case 2:
                                itemid = getJSONString(jsonvariable, Constants.JSON_OBSERVATION_VARIABLE_ID);
                                break;
                        }
                        if (itemid.equals(Integer.toString(id))) {
                            switch (level) {
                                case 0:
                                    bvalue = getJSONBoolean(jsonvariable, Constants.JSON_VISIT_VARIABLE_VALUE);
                                    break;
                                case 1:
                                    bvalue = getJSONBoolean(jsonvariable, Constants.JSON_SAMPLE_VARIABLE_VALUE);
                                    break;
                                case 2:
                                    bvalue = getJSONBoolean(jsonvariable, Constants.JSON_OBSERVATION_VARIABLE_VALUE);
                                    break;
                            }
                        }
                    }
                    checkBoxValue.setChecked(bvalue);
                } else {
                    if (rememberProtocolVariables) {
                        textvalue = getJSONString(jsonsavedvalues, "var_" + id, "");
                        // Saved values are text, and only the exact string "true" checks the box.
                        checkBoxValue.setChecked(textvalue.equals("true"));
                    }
                }
                row.addView(checkBoxValue);
            } else {
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                LinearLayout ll = new LinearLayout(context);
                ll.setLayoutParams(layoutParams);
                editTextValue = new EditText(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                editTextValue.setLayoutParams(params);
                // Input is limited to 300 characters.
                InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(300);
                editTextValue.setFilters(new InputFilter[]{lengthFilter});
                editTextValue.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    public void afterTextChanged(Editable editable) {
                        switch (level) {
                            case 0:
                                VisitInsertUpdateActivity.visitChanged = true;
                                break;
                            case 1:
                                SampleInsertUpdateActivity.sampleChanged = true;
                                break;
                            case 2:
                                ObservationInsertUpdateActivity.observationChanged = true;
                                break;
                        }
                    }
                });
                editTextValue.setId(id);
                // Types 1 and 2 allow signed integer and signed decimal input, types 4 and 5 the
                // same without a sign; any other type keeps the default text keyboard.
                switch (type) {
                    case 1:
                        editTextValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        break;
                    case 2:
                        editTextValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        break;
                    case 4:
                        editTextValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                        break;
                    case 5:
                        editTextValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        break;
                }
                if (modus == 2) {
                    // set editTextValue to saved value from variable
                    JSONArray jsonvariables;
                    switch (level) {
                        case 0:
                            jsonvariables = jsonvalues.getJSONArray(Constants.JSON_VISIT_VARIABLES);
                            break;
                        case 1:
                            jsonvariables = jsonvalues.getJSONArray(Constants.JSON_SAMPLE_VARIABLES);
                            break;
                        case 2:
                            jsonvariables = jsonvalues.getJSONArray(Constants.JSON_OBSERVATION_VARIABLES);
                            break;
                        default:
                            jsonvariables = null;
                    }
                    String itemid;
                    textvalue = "";
                    // As with checkboxes, ids are compared as text and the last match wins; no
                    // match leaves the field empty.
                    for (int i = 0; i < jsonvariables.length(); i++) {
                        itemid = "";
                        JSONObject jsonvariable = jsonvariables.getJSONObject(i);
                        switch (level) {
                            case 0:
                                itemid = getJSONString(jsonvariable, Constants.JSON_VISIT_VARIABLE_ID);
                                break;
                            case 1:
                                itemid = getJSONString(jsonvariable, Constants.JSON_SAMPLE_VARIABLE_ID);
                                break;
                            case 2:
                                itemid = getJSONString(jsonvariable, Constants.JSON_OBSERVATION_VARIABLE_ID);
                                break;
                        }
                        if (itemid.equals(Integer.toString(id))) {
                            switch (level) {
                                case 0:
                                    textvalue = getJSONString(jsonvariable, Constants.JSON_VISIT_VARIABLE_VALUE);
                                    break;
                                case 1:
                                    textvalue = getJSONString(jsonvariable, Constants.JSON_SAMPLE_VARIABLE_VALUE);
                                    break;
                                case 2:
                                    textvalue = getJSONString(jsonvariable, Constants.JSON_OBSERVATION_VARIABLE_VALUE);
                                    break;
                            }
                        }
                    }
                    editTextValue.setText(textvalue);
                } else {
                    if (rememberProtocolVariables) {
                        textvalue = getJSONString(jsonsavedvalues, "var_" + id, "");
                        editTextValue.setText(textvalue);
                    }
                }
                ll.addView(editTextValue);
                // use existing variablecursor
                int unit = variablecursor.getInt(variablecursor.getColumnIndex("unit"));
                if (unit > 0) {
                    TextView tv = new TextView(context);
                    UnitDB unitDB = new UnitDB(context).open();
                    tv.setText(unitDB.getUnit(unit));
                    unitDB.close();
                    ll.addView(tv);
                }
                row.addView(ll);
            }
        }
        // The row is inserted two positions before the end, so the table's last two rows stay
        // below all variable rows; the table needs at least two rows for this index to be valid. A
        // level outside 0 to 2 adds no row.
        int childcount = tl.getChildCount();
        switch (level) {
            case 0:
            case 1:
                tl.addView(row, childcount - 2);
                break;
            case 2:
                tl.addView(row, childcount - 2);
                break;
        }
        variableDB.close();
        protocolDB.close();
        choiceDB.close();
    }

    /* getJSONvalue -----------------------------------------------------------------------------*/

    public static String getJSONString(JSONObject json, String field) {
        return getJSONString(json, field, "");
    }

    /**
     * Any failure, such as a null object, a missing key or a JSON null, gives the default.
     * JSONObject.getString also turns numbers and booleans into their text.
     */
    public static String getJSONString(JSONObject json, String field, String defaultvalue) {
        String result = defaultvalue;
        try {
            result = json.getString(field);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Shortcut that uses 0 as the default, so a missing coordinate reads as 0.
     */
    public static double getJSONDouble(JSONObject json, String field) {
        return getJSONDouble(json, field, 0);
    }

    /**
     * getDouble also parses numeric strings; a missing key or text that is not numeric gives the
     * default.
     */
    public static double getJSONDouble(JSONObject json, String field, double defaultvalue) {
        double result = defaultvalue;
        try {
            result = json.getDouble(field);
        } catch (Exception e) {
        }
        return result;
    }

    public static int getJSONInt(JSONObject json, String field) {
        return getJSONInt(json, field, 0);
    }

    /**
     * Reads an array element as an int, with 0 when the index is out of range or the value is not
     * numeric.
     */
    public static int getJSONInt(JSONArray json, int item) {
        int result = 0;
        try {
            result = json.getInt(item);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * A missing key, null object or value that is not numeric gives the default; numeric strings
     * are converted.
     */
    public static int getJSONInt(JSONObject json, String field, int defaultvalue) {
        int result = defaultvalue;
        try {
            result = json.getInt(field);
        } catch (Exception e) {
        }
        return result;
    }

    public static boolean getJSONBoolean(JSONObject json, String field) {
        return getJSONBoolean(json, field, false);
    }

    /**
     * getBoolean accepts true booleans and the strings true and false; anything else gives the
     * default.
     */
    public static boolean getJSONBoolean(JSONObject json, String field, boolean defaultvalue) {
        boolean result = defaultvalue;
        try {
            result = json.getBoolean(field);
        } catch (Exception e) {
            return defaultvalue;
        }
        return result;
    }

    /**
     * Returns an empty array instead of null, so callers can loop over the result without a null
     * check.
     */
    public static JSONArray getJSONArray(JSONObject json, String field) {
        try {
            return json.getJSONArray(field);
        } catch (Exception e) {
        }
        return new JSONArray();
    }

    /**
     * A missing or non-object value gives a new empty object rather than null.
     */
    public static JSONObject getJSONObject(JSONObject json, String field) {
        try {
            return json.getJSONObject(field);
        } catch (Exception e) {
        }
        return new JSONObject();
    }

    /**
     * An index out of range or an entry that is not an object gives a new empty object.
     */
    public static JSONObject getJSONObject(JSONArray json, int item) {
        try {
            return json.getJSONObject(item);
        } catch (Exception e) {
        }
        return new JSONObject();
    }

    /**
     * Loads the stored project text and parses it into a new object on each call, so edits to the
     * result affect nothing else until they are saved. Returns null when the text does not parse.
     */
    public static JSONObject getProjectJSON(Context context, String projectId) {
        String s;
        JSONObject jsonobject = null;
        ProjectsDB projectsDB = new ProjectsDB(context).open();
        s = projectsDB.getData(projectId);
        projectsDB.close();
        try {
            jsonobject = new JSONObject(s);
        } catch (JSONException e) {
            F.debugLog(context, "getProjectJSON", e);
        }
        return jsonobject;
    }

    /**
     * Loads the project fresh from the database and returns true as soon as any sample of the
     * visit has at least one observation. No samples, an unknown visit or a JSON error gives
     * false.
     */
    public static boolean VisitHasObservations(Context context, String projectId, String visitId) {
        try {
            JSONObject jsonproject = getProjectJSON(context, projectId);
            JSONArray samples = getSamples(context, jsonproject, visitId, false);
            if (samples != null) {
                for (int i = 0; i < samples.length(); i++) {
                    String sampleId = samples.getJSONObject(i).getString(Constants.JSON_SAMPLE_ID);
                    JSONArray observations = getObservations(context, jsonproject, visitId, sampleId, false);
                    if (observations != null && observations.length() > 0) return true;
                }
            }
        } catch (JSONException e) {
        }
        return false;
    }

    /**
     * Loads the project and flattens every observation of every sample of every visit, in stored
     * order. On an error it logs and returns whatever was collected up to that point.
     */
    public static JSONArray getAllObservations(Context context, String projectId) {
        JSONArray observations = new JSONArray();
        try {
            JSONObject jsonproject = getProjectJSON(context, projectId);
            JSONArray visits = getVisits(context, jsonproject, false);
            if (visits != null) {
                for (int i = 0; i < visits.length(); i++) {
                    JSONObject jv = visits.getJSONObject(i);
                    String visitId = jv.getString(Constants.JSON_VISIT_ID);
                    JSONArray samples = getSamples(context, jsonproject, visitId, false);
                    if (samples != null) {
                        for (int j = 0; j < samples.length(); j++) {
                            JSONObject js = samples.getJSONObject(j);
                            String sampleId = js.getString(Constants.JSON_SAMPLE_ID);
                            JSONArray allObservations = getObservations(context, jsonproject, visitId, sampleId, false);
                            if (allObservations != null) {
                                for (int k = 0; k < allObservations.length(); k++) {
                                    JSONObject jo = allObservations.getJSONObject(k);
                                    observations.put(jo);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            F.debugLog(context, "getAllObservations: " + e.toString(), true);
        }
        return observations;
    }

    /**
     * Builds a display name from the rotated start date, adding " - " and the end date when they
     * differ, then ", " and the visit number when that is not empty. With start A, end B and
     * number 3 it gives "A - B, 3"; with equal dates and no number it gives just "A".
     */
    public static String visitName(JSONObject jv) {
        String startdate = F.rotateDate(getJSONString(jv, Constants.JSON_VISIT_STARTDATE));
        String enddate = F.rotateDate(getJSONString(jv, Constants.JSON_VISIT_ENDDATE));
        if (!startdate.equals(enddate)) startdate += " - " + enddate;
        String visitnumber = getJSONString(jv, Constants.JSON_VISIT_NUMBER);
        if (visitnumber.isEmpty()) return startdate;
        return startdate + ", " + visitnumber;
    }

    /**
     * Returns the id of today's visit whose number equals the incidental-sightings text, creating
     * it if it does not exist. A new visit takes the project's location and coordinates, protocol
     * 0 and today's dates, and gets one sample copied from it. Returns "" if building the visit
     * fails with a JSON error.
     */
    public static String getOrCreateGenericVisit(Context context, JSONObject jsonproject) {
        String todaystring = Constants.df.format(F.today());
        // Today's date is formatted with the same formatter used for the start date below, so the
        // exact string match finds a visit created earlier today.
        JSONObject jsonvisit = JSONutils.getVisitbyNumberAndDate(context, jsonproject, context.getString(R.string.INCIDENTAL_SIGHTINGS), todaystring);
        if (jsonvisit == null) {
            // generic visit does not exist yet for today, create it with one sample
            try {
                // create default visit
                jsonvisit = new JSONObject();
                String visitId = UUID.randomUUID().toString();
                jsonvisit.put(Constants.JSON_VISIT_ID, visitId);
                jsonvisit.put(Constants.JSON_VISIT_LONGITUDE, JSONutils.getJSONString(jsonproject, Constants.JSON_PROJECT_LONGITUDE));
                jsonvisit.put(Constants.JSON_VISIT_LATITUDE, JSONutils.getJSONString(jsonproject, Constants.JSON_PROJECT_LATITUDE));
                jsonvisit.put(Constants.JSON_VISIT_LOCATION_ID, JSONutils.getJSONString(jsonproject, Constants.JSON_PROJECT_LOCATION_ID));
                jsonvisit.put(Constants.JSON_VISIT_PROTOCOL_ID, 0);
                jsonvisit.put(Constants.JSON_VISIT_USE_SAMPLE, F.boolean2string(false));
                jsonvisit.put(Constants.JSON_VISIT_NUMBER, context.getString(R.string.INCIDENTAL_SIGHTINGS));
                jsonvisit.put(Constants.JSON_VISIT_STARTDATE, Constants.df.format(F.today()));
                jsonvisit.put(Constants.JSON_VISIT_ENDDATE, Constants.df.format(F.today()));
                jsonvisit.put(Constants.JSON_VISIT_STARTTIME, "");
                jsonvisit.put(Constants.JSON_VISIT_ENDTIME, "");
                jsonvisit.put(Constants.JSON_VISIT_INFO, "");
                // saveVisit appends the new visit and writes the project; the returned object is
                // the same project, which is then used for the status update and the sample save.
                JSONObject savedproject = JSONutils.saveVisit(context, jsonproject, jsonvisit);
                // update the project status
                ProjectsDB projectsDB = new ProjectsDB(context).open();
                String projectId = JSONutils.getJSONString(savedproject, Constants.JSON_PROJECT_ID);
                projectsDB.setStatus(projectId, 40);
                projectsDB.close();
                // create a new sample for the visit
                JSONObject jsonsample = new JSONObject();
                String sampleId = UUID.randomUUID().toString();
                jsonsample.put(Constants.JSON_SAMPLE_ID, sampleId);
                jsonsample.put(Constants.JSON_SAMPLE_LOCATION_ID, JSONutils.getJSONString(jsonvisit, Constants.JSON_VISIT_LOCATION_ID));
                jsonsample.put(Constants.JSON_SAMPLE_LONGITUDE, getJSONString(jsonvisit, Constants.JSON_VISIT_LONGITUDE));
                jsonsample.put(Constants.JSON_SAMPLE_LATITUDE, getJSONString(jsonvisit, Constants.JSON_VISIT_LATITUDE));
                jsonsample.put(Constants.JSON_SAMPLE_STARTDATE, getJSONString(jsonvisit, Constants.JSON_VISIT_STARTDATE));
                jsonsample.put(Constants.JSON_SAMPLE_ENDDATE, getJSONString(jsonvisit, Constants.JSON_VISIT_ENDDATE));
                jsonsample.put(Constants.JSON_SAMPLE_STARTTIME, getJSONString(jsonvisit, Constants.JSON_VISIT_STARTTIME));
                jsonsample.put(Constants.JSON_SAMPLE_ENDTIME, getJSONString(jsonvisit, Constants.JSON_VISIT_ENDTIME));
                // The sample is saved after the visit, so the visit lookup in saveSample finds the
                // visit that was just appended.
                JSONutils.saveSample(context, savedproject, visitId, jsonsample);
            } catch (JSONException e) {
                F.tLog(context, "getOrCreateGenericVisit error", e);
                return "";
            }
        }
        return getJSONString(jsonvisit, Constants.JSON_VISIT_ID);
    }

    //getAllRemoteLocations --------------------------------------------------------------------//

    public static JSONArray getAllRemoteLocations(Context context, String projectData) {

        JSONArray locations = new JSONArray();
        JSONObject json;

        LocationDB db = new LocationDB(context).open();

        try {

            JSONObject jsonproject = new JSONObject(projectData);

            String locationid = JSONutils.getJSONString(jsonproject, Constants.JSON_PROJECT_LOCATION_ID);
            if (F.isUUID(locationid)) {
                json = db.getLocationAsJSON(locationid);
                // Deduplication by the record's "Id" keeps a location shared by several levels in
                // the list only once.
                if (!JSONutils.contains(locations, json)) locations.put(json);
            }

            JSONArray visits = getVisits(context, jsonproject, false);
            if (visits != null) {
                for (int i = 0; i < visits.length(); i++) {
                    JSONObject jv = visits.getJSONObject(i);
                    String visitId = jv.getString(Constants.JSON_VISIT_ID);
                    locationid = getJSONString(jv, Constants.JSON_VISIT_LOCATION_ID);
                    if (F.isUUID(locationid)) {
                        json = db.getLocationAsJSON(locationid);
                        if (!JSONutils.contains(locations, json)) locations.put(json);
                    }
                    JSONArray samples = getSamples(context, jsonproject, visitId, false);
                    if (samples != null) {
                        for (int j = 0; j < samples.length(); j++) {
                            JSONObject js = samples.getJSONObject(j);
                            String sampleId = js.getString(Constants.JSON_SAMPLE_ID);
                            locationid = getJSONString(js, Constants.JSON_SAMPLE_LOCATION_ID);
                            if (F.isUUID(locationid)) {
                                json = db.getLocationAsJSON(locationid);
                                if (!JSONutils.contains(locations, json)) locations.put(json);
                            }
                            JSONArray observations = getObservations(context, jsonproject, visitId, sampleId, false);
                            if (observations != null) {
                                for (int k = 0; k < observations.length(); k++) {
                                    JSONObject jo = observations.getJSONObject(k);
                                    locationid = getJSONString(jo, Constants.JSON_OBSERVATION_LOCATION_ID);
                                    if (F.isUUID(locationid)) {
                                        json = db.getLocationAsJSON(locationid);
                                        if (!JSONutils.contains(locations, json))
                                            locations.put(json);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            F.debugLog(context, "getAllObservations: " + e.toString(), true);
        }
        db.close();
        return locations;
    }

    /**
     * Returns true when an element's "Id" string equals the object's "Id". It returns false if the
     * object has no "Id", and any element that lacks one throws and ends the search with false,
     * even when a later element would match.
     */
    public static boolean contains(JSONArray a, JSONObject o) {
        String uuido, uuida;
        try {
            uuido = o.getString("Id");
            for (int i = 0; i < a.length(); i++) {
                uuida = a.getJSONObject(i).getString("Id");
                if (uuido.equals(uuida)) return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Stores the value and swallows any failure, so the object is left unchanged on error.
     */
    public static void put(JSONObject jsonobject, String s, String v) {
        try {
            jsonobject.put(s, v);
        } catch (Exception e) {
        }
    }

    /**
     * Same as the string overload but for an int value.
     */
    public static void put(JSONObject jsonobject, String s, int v) {
        try {
            jsonobject.put(s, v);
        } catch (Exception e) {
        }
    }

    /**
     * JSONObject.put rejects NaN and infinite doubles; such a value is silently not stored.
     */
    public static void put(JSONObject jsonobject, String s, double v) {
        try {
            jsonobject.put(s, v);
        } catch (Exception e) {
        }
    }

    /**
     * Removes the key if present and ignores any failure.
     */
    public static void remove(JSONObject jsonobject, String s) {
        try {
            jsonobject.remove(s);
        } catch (Exception e) {
        }
    }

    /**
     * Chooses the source object by level: -1 is the project, 0 the visit, 1 the sample and any
     * other value the observation. A non-empty location id always wins and builds a location-based
     * Position. Otherwise the coordinates are used, with missing ones reading as 0.
     */
    public static Position getPosition(JSONObject jsonproject, JSONObject jsonvisit, JSONObject jsonsample, JSONObject jsonobservation, int level) {
        String locationId;
        double latitude, longitude;
        switch (level) {
            case -1:
                // project
                locationId = JSONutils.getJSONString(jsonproject, Constants.JSON_PROJECT_LOCATION_ID);
                latitude = JSONutils.getJSONDouble(jsonproject, Constants.JSON_PROJECT_LATITUDE);
                longitude = JSONutils.getJSONDouble(jsonproject, Constants.JSON_PROJECT_LONGITUDE);
                break;
            case 0:
                // visit
                locationId = JSONutils.getJSONString(jsonvisit, Constants.JSON_VISIT_LOCATION_ID);
                latitude = JSONutils.getJSONDouble(jsonvisit, Constants.JSON_VISIT_LATITUDE);
                longitude = JSONutils.getJSONDouble(jsonvisit, Constants.JSON_VISIT_LONGITUDE);
                break;
            case 1:
                // sample
                locationId = JSONutils.getJSONString(jsonsample, Constants.JSON_SAMPLE_LOCATION_ID);
                latitude = JSONutils.getJSONDouble(jsonsample, Constants.JSON_SAMPLE_LATITUDE);
                longitude = JSONutils.getJSONDouble(jsonsample, Constants.JSON_SAMPLE_LONGITUDE);
                break;
            default:
                locationId = JSONutils.getJSONString(jsonobservation, Constants.JSON_OBSERVATION_LOCATION_ID);
                latitude = JSONutils.getJSONDouble(jsonobservation, Constants.JSON_OBSERVATION_LATITUDE);
                longitude = JSONutils.getJSONDouble(jsonobservation, Constants.JSON_OBSERVATION_LONGITUDE);
                break;
        }
        if (locationId.length() > 0) return new Position(locationId);
        return new Position(latitude, longitude);
    }

    /**
     * Cuts a visit down to one sample without saving. It keeps the only sample that has
     * observations, or the first sample when none has any. It returns null when the visit has at
     * most one sample, when two or more samples have observations, or on an error. The returned
     * visit is the live object from the project, so the project in memory is already changed when
     * this returns.
     */
    public static JSONObject repairForMultipleSamples(Context context, JSONObject jsonproject, String visitId) {
        JSONObject jsonvisit = null;
        JSONArray samples, keptSamples;
        JSONObject jsonsample;

        samples = getSamples(context, jsonproject, visitId, false);
        if ((samples == null) || (samples.length() <= 1)) return null; // this is not a sample error
        try {
            // Holds the text of the one sample found with observations; "" means none found yet,
            // which lets a second such sample be detected.
            String json = "";
            for (int i = 0; i < samples.length(); i++) {
                jsonsample = samples.getJSONObject(i);
                JSONArray observations = getObservations(context, jsonproject, visitId, getJSONString(jsonsample, Constants.JSON_SAMPLE_ID), false);
                if (observations != null && observations.length() > 0) {
                    if (json.length() != 0) {
                        F.debugLog(context, "repairForMultipleSamples: no repair possible", true);
                        return null;
                    }
                    json = jsonsample.toString();
                }
            }
            if (json.isEmpty()) {
                jsonsample = samples.getJSONObject(0);  // keep only the first sample of the visit
                keptSamples = new JSONArray();
                keptSamples.put(jsonsample);
            } else {
                keptSamples = new JSONArray();
                keptSamples.put(new JSONObject(json));
            }
            jsonvisit = getVisit(context, jsonproject, visitId);
            jsonvisit.put(Constants.JSON_VISIT_SAMPLES, keptSamples);
        } catch (Exception e) {
            F.debugLog(context, "repairForMultipleSamples: " + e.toString(), true);
            return null;
        }
        return jsonvisit;
    }

    /**
     * Accepts a UUID, or text that toIntSafe turns into a value above 0; "12" passes and "0"
     * fails. A missing key, empty text or a JSON error gives false.
     */
    public static boolean validLocationValue(JSONObject json, String name) {
        try {
            if (!json.has(name)) {
                return false;
            }
            String locationValue = json.getString(name);
            if (locationValue.isEmpty()) {
                return false;
            } else if (F.isUUID(locationValue)) {
                return true;
            } else {
                return (F.toIntSafe(locationValue) > 0);
            }
        } catch (JSONException e) {
            return false;
        }
    }

    //gives an error message or an empty string when valid
    public static String observationValidationStatus(Context context, boolean isMarker, JSONObject json) {
        int scaleId;
        ScaleDB scaleDB;
        boolean useinteger;
        int speciesId = 0, lifestageId = 0, activityId = 0, subjectId = 0, abundance = 0;
        String obsDate = null;
        String obsTime = null;
        double obsLatitude = 0, obsLongitude = 0;
        try {
            speciesId = json.getInt(Constants.JSON_OBSERVATION_SPECIES_ID);
        } catch (Exception e) {
            return "SpeciesId: " + e.toString();
        }
        try {
            obsDate = json.getString( Constants.JSON_OBSERVATION_DATE);
        } catch (Exception e) {
            return "Date: " + e.toString();
        }
        try {
            obsTime = json.getString( Constants.JSON_OBSERVATION_TIME);
        } catch (Exception e) {
            return "Time: " + e.toString();
        }
        try {
            boolean validLocation = validLocationValue(json, Constants.JSON_OBSERVATION_LOCATION_ID);
            if (!validLocation) {
                // check if the observation has valid latitude and longitude
                try {
                    obsLatitude = json.getDouble(Constants.JSON_OBSERVATION_LATITUDE);
                } catch (Exception e) {
                    return "Lat: " + e.toString();
                }
                try {
                    obsLongitude = json.getDouble(Constants.JSON_OBSERVATION_LONGITUDE);
                } catch (Exception e) {
                    return "Lon: " + e.toString();
                }
            }
            if (!isMarker) {
                try {
                    scaleId = json.getInt(Constants.JSON_OBSERVATION_SCALE_ID);
                } catch (Exception e) {
                    return "ScaleId: " + e.toString();
                }
                try {
                    lifestageId = json.getInt(Constants.JSON_OBSERVATION_LIFESTAGE_ID);
                } catch (Exception e) {
                    return "LifestageId: " + e.toString();
                }
                try {
                    activityId = json.getInt(Constants.JSON_OBSERVATION_ACTIVITY_ID);
                } catch (Exception e) {
                    return "ActivityId: " + e.toString();
                }
                try {
                    subjectId = json.getInt(Constants.JSON_OBSERVATION_SUBJECT_ID);
                } catch (Exception e) {
                    return "SubjectId: " + e.toString();
                }
                scaleDB = new ScaleDB(context).open();
                useinteger = scaleDB.getUseInteger(scaleId);
                scaleDB.close();
                // Example: with a scale that does not use integers, scale code 5 makes abundance
                // optional, while scale code 0 or a missing code makes it required.
                if (useinteger || !json.has(Constants.JSON_OBSERVATION_SCALECODE_ID) || json.getInt(Constants.JSON_OBSERVATION_SCALECODE_ID) <= 0) {
                    try {
                        abundance = json.getInt(Constants.JSON_OBSERVATION_ABUNDANCE);
                    } catch (Exception e) {
                        return "Abundance: " + e.toString();
                    }
                }
            }
            return "";
        } catch (Exception e) {
            return "observationValidationStatus: " + e.toString();
        }
    }

    /**
     * Returns the numbers of visits whose id is a UUID and whose end date is empty; a visit
     * without a number adds "". No visits gives an empty list.
     */
    public static ArrayList<String> allVisitsWithoutEndDate(Context context, JSONObject jsonproject) {
        String visitId, enddate, number;
        ArrayList<String> unclosedVisits = new ArrayList<>();
        JSONObject jsonvisit;

        JSONArray jsonvisits = getVisits(context, jsonproject, false);
        if (jsonvisits != null) {
            for (int k = 0; k < jsonvisits.length(); k++) {
                jsonvisit = getJSONObject(jsonvisits, k);
                visitId = getJSONString(jsonvisit, Constants.JSON_VISIT_ID);
                enddate = getJSONString(jsonvisit, Constants.JSON_VISIT_ENDDATE);
                if (!visitId.isEmpty() && F.isUUID(visitId) && enddate.isEmpty()) {
                    number = getJSONString(jsonvisit, Constants.JSON_VISIT_NUMBER);
                    unclosedVisits.add(number);
                }
            }
        }
        return unclosedVisits;
    }

    /**
     * Same check at sample level across all visits, returning sample numbers; getJSONArray lets
     * visits without samples add nothing.
     */
    public static ArrayList<String> allSamplesWithoutEndDate(Context context, JSONObject jsonproject) {
        String sampleId, enddate, number;
        JSONObject jsonsample, jsonvisit;
        ArrayList<String> unclosedSamples = new ArrayList<>();
        JSONArray jsonsamples;

        JSONArray jsonvisits = getVisits(context, jsonproject, false);
        if (jsonvisits != null) {
            for (int j = 0; j < jsonvisits.length(); j++) {
                jsonvisit = getJSONObject(jsonvisits, j);
                jsonsamples = getJSONArray(jsonvisit, Constants.JSON_VISIT_SAMPLES);
                for (int k = 0; k < jsonsamples.length(); k++) {
                    jsonsample = getJSONObject(jsonsamples, k);
                    sampleId = getJSONString(jsonsample, Constants.JSON_SAMPLE_ID);
                    enddate = getJSONString(jsonsample, Constants.JSON_SAMPLE_ENDDATE);
                    if (!sampleId.isEmpty() && F.isUUID(sampleId) && enddate.isEmpty()) {
                        number = getJSONString(jsonsample, Constants.JSON_SAMPLE_NUMBER);
                        unclosedSamples.add(number);
                    }
                }
            }
        }
        return unclosedSamples;
    }

    /**
     * Returns a new array holding only the entries that are JSON objects, the same instances as in
     * the input, so [A, null, B] becomes [A, B]. Nulls, strings and numbers are dropped, which is
     * why observation indices are counted on this filtered list.
     */
    public static JSONArray arrayWithoutNulls(Context context, JSONArray jsonarray) {
        JSONArray result = new JSONArray();

        for (int k = 0; k < jsonarray.length(); k++) {
            try {
                result.put(jsonarray.getJSONObject(k));
            } catch (JSONException e) {
                // ignore
            }
        }
        return result;
    }

}
