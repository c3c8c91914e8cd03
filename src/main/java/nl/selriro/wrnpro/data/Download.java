/*
 * Refreshes local tables on a background thread, in one of two modes chosen by a string resource
 * id: reference data, or project data (the project list, each project's data and its locations). A
 * table is reloaded only when the download is forced or the table is empty. Progress text and, at
 * the end, the collected error list are posted to the caller's Handler as messages. download()
 * fills the shared fields before the worker thread starts and reads them.
 */
package nl.selriro.wrnpro.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.database.ActivityDB;
import nl.selriro.wrnpro.database.CacheDB;
import nl.selriro.wrnpro.database.ChoiceDB;
import nl.selriro.wrnpro.database.LifestageDB;
import nl.selriro.wrnpro.database.LocationDB;
import nl.selriro.wrnpro.database.ProjectsDB;
import nl.selriro.wrnpro.database.ProtocolDB;
import nl.selriro.wrnpro.database.ScaleDB;
import nl.selriro.wrnpro.database.ScalecodeDB;
import nl.selriro.wrnpro.database.SpeciesDB;
import nl.selriro.wrnpro.database.SpecieslistDB;
import nl.selriro.wrnpro.database.SubjectDB;
import nl.selriro.wrnpro.database.UnitDB;
import nl.selriro.wrnpro.database.VariableDB;

public class Download {

    /**
     * Codes the caller's Handler must handle. SET_MESSAGE carries progress text in obj with arg1
     * TEXT_NORMAL, and DOWNLOAD_READY carries the error list.
     */
    private static final int SET_MESSAGE = 96;
    private static final int TEXT_NORMAL = 1;
    private static final int DOWNLOAD_READY = 200;

    /**
     * Gets one text per failing step, prefixed with that step's name. It becomes the obj of the
     * final DOWNLOAD_READY message.
     */
    ArrayList<String> errors = new ArrayList<>();

    private Context ctx;
    private Handler handler;
    /**
     * Holds R.string.BASIC_DATA or R.string.PROJECTS. Any other value runs no step and only
     * reports completion.
     */
    private int modus = 0;
    private boolean forceDownload;
    /**
     * The total shown as "n of aantalItems" in progress text; it is set to the project count
     * before the project data loop.
     */
    private int aantalItems;
    /**
     * Non-empty only while the location loop runs, and reset to empty after it; progressMessage
     * picks its wording from it.
     */
    private String projectId = "";


    /**
     * Returns at once. The caller learns that the work has finished only through the
     * DOWNLOAD_READY message on the handler.
     */
    public void download(Context c, Handler h, int mode, boolean force) {
        ctx = c;
        handler = h;
        modus = mode;
        forceDownload = force;
        new Thread(downloadThread).start();
    }

    private final Runnable downloadThread = new Runnable() {
        @Override
        public void run() {
            // Every reference table follows one pattern: open it, reload when forced or when
            // count() is zero, record a non-empty reloadTable result as an error, then close. A
            // failing table does not stop the tables after it.
            if (modus == R.string.BASIC_DATA) {
                ActivityDB activityDB = new ActivityDB(ctx).open();
                if (forceDownload || activityDB.count() == 0) {
                    F.debugLog(ctx, "download", ctx.getString(R.string.ACTIVITIES));
                    setMessage(ctx.getString(R.string.ACTIVITIES));
                    String retval = activityDB.reloadTable();
                    if (retval.length() > 0) {
                        errors.add(ctx.getString(R.string.ACTIVITIES) + ": " + retval);
                    }
                }
                activityDB.close();

                LifestageDB lifestageDB = new LifestageDB(ctx).open();
                if (forceDownload || lifestageDB.count() == 0) {
                    F.debugLog(ctx, "download", ctx.getString(R.string.LIFESTAGES));
                    setMessage(ctx.getString(R.string.LIFESTAGES));
                    String retval = lifestageDB.reloadTable();
                    if (retval.length() > 0) {
                        errors.add(ctx.getString(R.string.LIFESTAGES) + ": " + retval);
                    }
                }
                lifestageDB.close();

                ProtocolDB protocolDB = new ProtocolDB(ctx).open();
                if (forceDownload || protocolDB.count() == 0) {
                    F.debugLog(ctx, "download", ctx.getString(R.string.PROTOCOLS));
                    setMessage(ctx.getString(R.string.PROTOCOLS));
                    String retval = protocolDB.reloadTable();
                    if (retval.length() > 0) {
                        errors.add(ctx.getString(R.string.PROTOCOLS) + ": " + retval);
                    }
                }
                protocolDB.close();

                ScalecodeDB scalecodeDB = new ScalecodeDB(ctx).open();
                if (forceDownload || scalecodeDB.count() == 0) {
                    F.debugLog(ctx, "download", ctx.getString(R.string.SCALECODES));
                    setMessage(ctx.getString(R.string.SCALECODES));
                    String retval = scalecodeDB.reloadTable();
                    if (retval.length() > 0) {
                        errors.add(ctx.getString(R.string.SCALECODES) + ": " + retval);
                    }
                }
                scalecodeDB.close();

                ScaleDB scaleDB = new ScaleDB(ctx).open();
                if (forceDownload || scaleDB.count() == 0) {
                    F.debugLog(ctx, "download", ctx.getString(R.string.SCALES));
                    setMessage(ctx.getString(R.string.SCALES));
                    String retval = scaleDB.reloadTable();
                    if (retval.length() > 0) {
                        errors.add(ctx.getString(R.string.SCALES) + ": " + retval);
                    }
                }
                scaleDB.close();

                SubjectDB subjectDB = new SubjectDB(ctx).open();
                if (forceDownload || subjectDB.count() == 0) {
                    F.debugLog(ctx, "download", ctx.getString(R.string.SUBJECTS));
                    setMessage(ctx.getString(R.string.SUBJECTS));
                    String retval = subjectDB.reloadTable();
                    if (retval.length() > 0) {
                        errors.add(ctx.getString(R.string.SUBJECTS) + ": " + retval);
                    }
                }
                subjectDB.close();

                // Species and species lists are the only reference tables whose reload receives
                // the handler.
                SpeciesDB speciesDB = new SpeciesDB(ctx).open();
                if (forceDownload || speciesDB.count() == 0) {
                    F.debugLog(ctx, "download", ctx.getString(R.string.SPECIES_M));
                    setMessage(ctx.getString(R.string.SPECIES_M));
                    aantalItems = 0;
                    String retval = speciesDB.reloadTable(handler);
                    if (retval.length() > 0) {
                        errors.add(ctx.getString(R.string.SPECIES_M) + ": " + retval);
                    }
                }
                speciesDB.close();

                SpecieslistDB specieslistDB = new SpecieslistDB(ctx).open();
                if (forceDownload || specieslistDB.count() == 0) {
                    F.debugLog(ctx, "download", ctx.getString(R.string.SPECIESLISTS));
                    setMessage(ctx.getString(R.string.SPECIESLISTS));
                    aantalItems = 0;
                    String retval = specieslistDB.reloadTable(handler);
                    if (retval.length() > 0) {
                        errors.add(ctx.getString(R.string.SPECIESLISTS) + ": " + retval);
                    }
                }
                specieslistDB.close();

                UnitDB unitDB = new UnitDB(ctx).open();
                if (forceDownload || unitDB.count() == 0) {
                    F.debugLog(ctx, "download", ctx.getString(R.string.UNITS));
                    setMessage(ctx.getString(R.string.UNITS));
                    String retval = unitDB.reloadTable();
                    if (retval.length() > 0) {
                        errors.add(ctx.getString(R.string.UNITS) + ": " + retval);
                    }
                }
                unitDB.close();

                ChoiceDB choiceDB = new ChoiceDB(ctx).open();
                if (forceDownload || choiceDB.count() == 0) {
                    F.debugLog(ctx, "download", ctx.getString(R.string.CHOICES));
                    setMessage(ctx.getString(R.string.CHOICES));
                    String retval = choiceDB.reloadTable();
                    if (retval.length() > 0) {
                        errors.add(ctx.getString(R.string.CHOICES) + ": " + retval);
                    }
                }
                choiceDB.close();

                VariableDB variableDB = new VariableDB(ctx).open();
                if (forceDownload || variableDB.count() == 0) {
                    F.debugLog(ctx, "download", ctx.getString(R.string.VARIABLES));
                    setMessage(ctx.getString(R.string.VARIABLES));
                    String retval = variableDB.reloadTable();
                    if (retval.length() > 0) {
                        errors.add(ctx.getString(R.string.VARIABLES) + ": " + retval);
                    }
                }
                variableDB.close();
            }

            if (modus == R.string.PROJECTS) {
                ProjectsDB projectsDB = new ProjectsDB(ctx).open();
                if (forceDownload || projectsDB.count() == 0) {
                    F.debugLog(ctx, "download", ctx.getString(R.string.PROJECTS));
                    setMessage(ctx.getString(R.string.PROJECTS));
                    String retval = projectsDB.reloadTable();
                    if (retval.length() > 0) {
                        errors.add(ctx.getString(R.string.PROJECTS) + ": " + retval);
                    }
                }

                List<String> delList = new ArrayList<>();
                // Runs after the project list reload, so the cursor below walks the refreshed
                // list. The step runs when forced or when countDownloaded reports zero.
                if (forceDownload || projectsDB.countDownloaded() == 0) {
                    F.debugLog(ctx, "download", ctx.getString(R.string.PROJECTDATA));
                    setMessage(ctx.getString(R.string.PROJECTDATA));
                    Cursor cursor = projectsDB.select();
                    aantalItems = cursor.getCount();
                    int nr = 0;
                    int aantalTotaal = 0;
                    while (cursor.moveToNext()) {
                        String projectTakenId = cursor.getString(cursor.getColumnIndex("id"));
                        // projects beyond 5000 observations in total are not downloaded and get removed
                        if (aantalTotaal < 5000) {
                            nr++;
                            setMessage(progressMessage(nr));
                            String retval = projectsDB.readProjectdata(projectTakenId);
                            if (retval.length() > 0) {
                                F.debugLog(ctx, "readProjectdata error", retval);
                                errors.add(ctx.getString(R.string.PROJECTDATA) + ": " + retval);
                                // A project whose data failed to load is queued for deletion, but
                                // its observations are still added to the total below.
                                delList.add(projectTakenId);
                            }
                            // The limit is checked before a project is read, so the total can pass
                            // 5000. With projects of 3000, 2500 and 100 observations, the first
                            // two are read (0 and then 3000 are under 5000, total 5500). The third
                            // is queued for deletion unread.
                            aantalTotaal += JSONutils.getAllObservations(ctx, projectTakenId).length();
                        } else {
                            delList.add(projectTakenId);
                        }
                    }
                    // Added once whenever the total reached 5000, including a total of exactly
                    // 5000 where no project was skipped.
                    if (aantalTotaal >= 5000) {
                        errors.add(ctx.getString(R.string.PROJECTDATA) + ": " + ctx.getString(R.string.TOO_MANY_OBSERVATIONS_OVERALL).replace("%1", Integer.toString(5000)));
                    }
                    // Deletions wait until the cursor is closed, so no rows are removed while the
                    // cursor is still walking the table.
                    cursor.close();
                    for (String s : delList) {
                        projectsDB.delete(s);
                    }
                }

                LocationDB locationDB = new LocationDB(ctx).open();
                // All locations are cleared and then reloaded for every remaining project inside
                // one transaction. setTransactionSuccessful is called only when every project
                // reloaded without an error string.
                if (forceDownload || locationDB.count() == 0) {
                    F.debugLog(ctx, "download", ctx.getString(R.string.LOCATIONS));
                    setMessage(ctx.getString(R.string.LOCATIONS));
                    locationDB.beginTransaction();
                    locationDB.delete();
                    boolean locationsOk = true;
                    // This select runs after the deletions, so removed projects get no locations.
                    Cursor cursor = projectsDB.select();
                    while (cursor.moveToNext()) {
                        projectId = cursor.getString(cursor.getColumnIndex("id"));
                        // The project's regel1 column is passed to the location reload as the
                        // account email.
                        String accountEmail = cursor.getString(cursor.getColumnIndex("regel1"));
                        String retval = locationDB.reloadTable(projectId, accountEmail, handler);
                        if (retval.length() > 0) {
                            errors.add(ctx.getString(R.string.LOCATIONS) + ": " + retval);
                            locationsOk = false;
                        }
                    }
                    cursor.close();
                    if (locationsOk) locationDB.setTransactionSuccessful();
                    locationDB.endTransaction();
                    projectId = "";
                }
                locationDB.close();

                projectsDB.close();

                CacheDB.delete(ctx);
            }

            // Sent in both modes even when steps failed; failures reach the caller only through
            // the list in obj.
            Message message = new Message();
            message.what = DOWNLOAD_READY;
            message.obj = errors;
            handler.sendMessage(message);
        }
    };

    /**
     * Called from the worker thread; the handler passes the text on to the caller.
     */
    private void setMessage(String s) {
        Message message = new Message();
        message.what = SET_MESSAGE;
        message.obj = s;
        message.arg1 = TEXT_NORMAL;
        handler.sendMessage(message);
    }

    /**
     * With projectId empty, as in the project data loop, it joins PROJECT, nr, OF and aantalItems;
     * for example, nr 2 and 7 items give "<PROJECT> 2 <OF> 7". Otherwise it names location nr of
     * aantalItems for the project whose key comes from the project JSON. If that lookup throws,
     * the project id in brackets is used instead.
     */
    private String progressMessage(int nr) {
        String msg;
        if (projectId.length() == 0) {
            msg = ctx.getString(R.string.PROJECT) + " " + nr + " " + ctx.getString(R.string.OF) + " " + aantalItems;
        } else {

            String projectNaam;
            try {
                projectNaam = JSONutils.getJSONString(JSONutils.getProjectJSON(ctx, projectId),
                        Constants.JSON_PROJECT_KEY);
            } catch (Exception e) {
                projectNaam = "[" + projectId + "]";
            }
            msg = ctx.getString(R.string.LOCATION) + " " + nr + " " + ctx.getString(R.string.OF) + " " + aantalItems + " " +
                    ctx.getString(R.string.OF) + " " + ctx.getString(R.string.PROJECT) + " " + projectNaam;
        }

        return msg;
    }

}
