/*
 * Shows one locally stored project from ProjectsDB and lets the user add or browse visits,
 * download it again, upload it, edit it or delete it. onCreate reads the project JSON and runs
 * tryFixLocationIds, writing the result back only when that reports a change; onResume then sets
 * the buttons and fills the views through setButtons and showData. Download and upload run on a
 * worker thread after a network and password check. They report progress text and results through
 * shared fields that the handler reads on the UI thread. Upload strips the JSON, fixes location
 * ids, can add tracks, writes a backup file and posts the data; the server reply decides which
 * project id is reloaded.
 */
package nl.selriro.wrnpro.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import me.drakeet.support.toast.ToastCompat;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.DialogReturner;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.data.JSONutils;
import nl.selriro.wrnpro.database.LocationDB;
import nl.selriro.wrnpro.database.ProjectsDB;
import nl.selriro.wrnpro.database.ProtocolDB;
import nl.selriro.wrnpro.database.SpeciesDB;
import nl.selriro.wrnpro.database.TrackDB;
import nl.selriro.wrnpro.domein.Coordinate;
import nl.selriro.wrnpro.locatie.Map;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DialogReturner so that confirm dialogs opened with this activity report the chosen
 * button back through onConfirmDialog, keyed by the id passed when the dialog was opened.
 */
public class ProjectInfoActivity extends BasicActivity implements DialogReturner
{
    private TextView tvProjectName;
    private TextView tvProjectKey;
    private TextView tvProjectDesc;
    private TextView tvProjectLocation;
    private TextView tvProjectStartDate;
    private TextView tvProjectEndDate;
    private TextView tvStatus;
    private TextView tvProtocols;
    private TextView tvSpecies;

    /**
     * Holds the string returned by readProject in download(); the download result dialog shows it
     * as its message.
     */
    private String error = "";
    /**
     * Title for the download result dialog, set to DOWNLOAD_OK or DOWNLOAD_FAILED by download() on
     * the worker thread.
     */
    private String downloadResult = "";
    /**
     * Server reply body. It is reset to "" at the start of each upload and replaced by "OK" on
     * success, and the upload result dialog shows it as its message.
     */
    private String responseMessage = "";
    /**
     * Written by the worker thread just before SET_MESSAGE is sent; the handler reads whatever
     * value the field holds when it handles that message.
     */
    private String pdMessageText = "";
    /**
     * Last JSON text read from ProjectsDB. showData refreshes it, download() replaces it, and
     * upload() strips and sends this value.
     */
    private String projectData = "";
    /**
     * String resource id for the upload result title, set to UPLOAD_OK or UPLOAD_FAILED by
     * upload() or postProjectData().
     */
    private int iUploadResult = 0;
    private ProgressDialog progressDialog;
    /**
     * Comes from the "project_id" extra. postProjectData can replace it when the server assigns a new
     * id, so later refreshes and onBackPressed use the new one.
     */
    private String projectId;
    /**
     * Read in showData. Status 40 makes the download buttons ask for confirmation first, and
     * download() sets it to 20.
     */
    private int projectStatus;

    /**
     * Request codes for startActivityForResult. PROJECT_DELETE and the MODIFIED_PROJECT values are
     * dialog ids instead, and PROJECT_DELETE + 1 serves as the second delete confirmation.
     */
    private static final int ADD_VISIT = 80;
    private static final int VISIT_OVERVIEW = 81;
    private static final int UPDATE_PROJECT = 82;
    private static final int PROJECT_DELETE = 83;
    private static final int MODIFIED_PROJECT = 9993;
    private static final int MODIFIED_PROJECT_EXT = 9994;

    /**
     * Message codes for the handler. PROJECT_MAP is a request code and TOON_RESULTAAT is the id
     * given to result dialogs.
     */
    private static final int NO_INTERNET = 91;
    private static final int PASSWORD_CHECK_FAILED = 92;
    private static final int PROJECT_MAP = 93;
    private static final int SHOW_RESULT_DOWNLOAD = 94;
    private static final int SHOW_RESULT_UPLOAD = 95;
    private static final int SET_MESSAGE = 96;
    private static final int SET_TITLE = 97;
    private static final int STOP_THREAD = 98;
    private static final int TOON_RESULTAAT = 99;

    /**
     * Set by whichever download button was pressed and kept through any confirm dialog, so the
     * worker's download() passes the matching flag to readProject.
     */
    private boolean extendedDownload = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_info);

        // Outside production mode the title gets the TESTVERSION prefix.
        if (!settings.getUseProd(ctx))
        {
            setTitle(getString(R.string.TESTVERSION) + " " + getTitle());
        }

        // The view lookups and the location fix only happen when the activity received extras.
        if (bundle != null)
        {
            projectId = bundle.getString("project_id");
            tvProjectName = findViewById(R.id.projectname);
            tvProjectKey = findViewById(R.id.projectkey);
            tvProjectDesc = findViewById(R.id.projectdesc);
            tvProjectLocation = findViewById(R.id.projectlocation);
            tvProjectStartDate = findViewById(R.id.projectstartdate);
            tvProjectEndDate = findViewById(R.id.projectenddate);
            tvStatus = findViewById(R.id.status);
            tvProtocols = findViewById(R.id.protocols);
            tvSpecies = findViewById(R.id.species);

            try
            {
                ProjectsDB pdb = new ProjectsDB(ctx).open();
                // The cursor is read directly without moving it, so pdb.get must return it already
                // positioned on the project row.
                Cursor cur = pdb.get(projectId);

                if (cur != null)
                {
                    projectData = cur.getString(cur.getColumnIndex("json"));

                    // tryFixLocationIds returns a one-character flag followed by the JSON text,
                    // e.g. "1{...}". Only a "1" means a location field was changed, so only then
                    // is the text after the flag kept and saved. A "0" result, or "" on a parse
                    // error, leaves the stored JSON as it was.
                    String data = tryFixLocationIds(ctx, projectData);

                    if (data.startsWith("1"))
                    {
                        projectData = data.substring(1);
                        pdb.putJSON(new JSONObject(projectData), true);
                    }
                    cur.close();
                }
                pdb.close();
            } catch (JSONException e)
            {
                // Reached when the fixed text cannot be parsed back into a JSONObject; the project
                // is then left as stored.
                F.debugLog(ctx, "fout bij corrigeren project: " + projectData, true);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs every time the activity comes back to the front, so the buttons and fields pick up
        // changes made in other screens.
        setButtons();
        showData();
    }

    private void setButtons()
    {
        try
        {
            // Dates are compared as text produced with Constants.df, so the project's start and
            // end date strings must use the same format.
            JSONObject projectJSON = JSONutils.getProjectJSON(ctx, projectId);
            String sdatum = projectJSON.getString(Constants.JSON_PROJECT_STARTDATE);
            String edatum = projectJSON.getString(Constants.JSON_PROJECT_ENDDATE);

            // toevoegen van bezoek mag alleen in datumrange van project
            F.setButtonEnabled(ctx, R.id.btAdd, F.inRange(Constants.df.format(F.huidigeTijdstip()), sdatum, edatum));

            // Browsing visits and both kinds of download are always available once the project
            // JSON could be read.
            F.setButtonEnabled(ctx, R.id.btVisits, true);
            F.setButtonEnabled(ctx, R.id.btDownload, true);
            F.setButtonEnabled(ctx, R.id.btDownloadExt, true);

            // The status is read fresh from the database instead of from projectStatus, because
            // setButtons runs before showData in onResume.
            ProjectsDB pdb = new ProjectsDB(ctx).open();
            int status = pdb.getStatus(projectId);
            pdb.close();

            // Upload and the tracks checkbox are enabled only at status 40, the status showData
            // labels STATUS_AANGEPAST.
            F.setButtonEnabled(ctx, R.id.btUpload, status == 40);
            findViewById(R.id.cbWithTracks).setEnabled(status == 40);

            // Delete and edit are enabled only when projectId passes the isUUID test.
            F.setButtonEnabled(ctx, R.id.btDelete, F.isUUID(projectId));
            F.setButtonEnabled(ctx, R.id.btUpdate, F.isUUID(projectId));

        } catch (Exception e)
        {
            ToastCompat.makeText(ctx, getString(R.string.ERROR) + ": " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    private void showData()
    {
        F.debugLog(ctx, "showdata projectId", projectId);

        ProjectsDB pdb = new ProjectsDB(ctx).open();
        // As in onCreate, the cursor is used as returned, so a project row must exist for
        // projectId here.
        Cursor cur = pdb.get(projectId);

        projectStatus = cur.getInt(cur.getColumnIndex("status"));
        projectData = cur.getString(cur.getColumnIndex("json"));
        cur.close();
        pdb.close();

        F.debugLog(ctx, "showData projectData: " + projectData, false);

        // Unparseable stored JSON falls back to an empty object, so the views are still filled
        // instead of the screen stopping.
        JSONObject project;
        try
        {
            project = new JSONObject(projectData);
        } catch (JSONException e)
        {
            project = new JSONObject();
        }

        tvProjectName.setText(JSONutils.getJSONString(project, Constants.JSON_PROJECT_NAME));
        tvProjectKey.setText(JSONutils.getJSONString(project, Constants.JSON_PROJECT_KEY));
        tvProjectDesc.setText(JSONutils.getJSONString(project, Constants.JSON_PROJECT_DESCRIPTION));

        String locationId = JSONutils.getJSONString(project, Constants.JSON_PROJECT_LOCATION_ID);
        double lon = JSONutils.getJSONDouble(project, Constants.JSON_PROJECT_LONGITUDE);
        double lat = JSONutils.getJSONDouble(project, Constants.JSON_PROJECT_LATITUDE);

        LocationDB ldb = new LocationDB(ctx).open();

        // The location name is looked up from the location id, the project coordinate and the
        // project JSON together.
        tvProjectLocation.setText(ldb.getLocationName(locationId, new Coordinate(lat, lon), project, "", "", false));
        ldb.close();
        tvProjectStartDate.setText(JSONutils.getJSONString(project, Constants.JSON_PROJECT_STARTDATE));
        tvProjectEndDate.setText(JSONutils.getJSONString(project, Constants.JSON_PROJECT_ENDDATE));

        ProtocolDB db = new ProtocolDB(ctx).open();

        try
        {
            StringBuilder sb = new StringBuilder();
            // Protocol ids are turned into names joined by ", "; e.g. ids [3, 7] give "name3,
            // name7". A missing array or a non-integer entry skips setText, so the previous text
            // stays.
            JSONArray ar = project.getJSONArray(Constants.JSON_PROJECT_PROTOCOLS);

            for (int i = 0; i < ar.length(); i++)
            {
                int id = ar.getInt(i);

                String protocolName = db.getProtocolName(id);

                if (sb.length() > 0)
                {
                    sb.append(", ");
                }
                sb.append(protocolName);
            }

            tvProtocols.setText(sb.toString());
        } catch (JSONException e)
        { }
        db.close();

        try
        {
            // getJSONArray throws when the key is missing, and an empty array is turned into an
            // exception here. Both cases therefore end in the catch that hides the species row.
            JSONArray ar = project.getJSONArray(Constants.JSON_PROJECT_SPECIES);

            if (ar == null || ar.length() == 0)
            {
                throw new Exception("dummy");
            }

            StringBuilder sb = new StringBuilder();
            SpeciesDB sdb = new SpeciesDB(ctx).open();
            int shownCount = ar.length();

            // At most 20 names are listed. With 25 species, the first 20 names appear separated by
            // ",\n", followed by a line like "(25 SPECIES_M, FIRST 20 SHOWN)" built from the
            // string resources.
            if (shownCount > 20)
            {
                shownCount = 20;
            }

            for (int i = 0; i < shownCount; i++)
            {
                int id = ar.getInt(i);
                String speciesName = sdb.getName(id);

                if (sb.length() > 0)
                {
                    sb.append(",\n");
                }
                sb.append(speciesName);
            }

            if (ar.length() > 20)
            {
                sb.append(",\n(");
                sb.append(ar.length());
                sb.append(" ");
                sb.append(getString(R.string.SPECIES_M));
                sb.append(", ");
                sb.append(getString(R.string.FIRST));
                sb.append(" ");
                sb.append(20);
                sb.append(" ");
                sb.append(getString(R.string.SHOWN));
                sb.append(")");
            }

            tvSpecies.setText(sb.toString());
            sdb.close();
        } catch (Exception e)
        {
            TableRow tr = findViewById(R.id.tableRowSpecies);
            tr.setVisibility(View.GONE);
        }

        // Only 20, 30 and 40 have labels. Any other status leaves tvStatus with its previous text.
        switch (projectStatus)
        {
            case 20:
                tvStatus.setText(getString(R.string.STATUS_NIET_AANGEPAST));
                break;
            case 40:
            {
                tvStatus.setText(getString(R.string.STATUS_AANGEPAST));
            }
                break;
            case 30:
                tvStatus.setText(getString(R.string.STATUS_GEUPLOAD));
                break;
        }

        F.setTableLayout(ctx, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.project_info, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        if (item.getItemId() == R.id.map)
        {
            // Opens the map for this project with level -1 and modus 3. onActivityResult has no
            // case for PROJECT_MAP, so returning from the map does not trigger a refresh there.
            Intent i = new Intent(this, Map.class);
            i.putExtra("project_id", projectId);
            i.putExtra("level", -1);
            i.putExtra("modus", 3);
            startActivityForResult(i, PROJECT_MAP);

            return true;
        } else
        {
            // Any other menu item shows its title as a toast and then goes to the default
            // handling.
            ToastCompat.makeText(this, item.getTitle(), Toast.LENGTH_SHORT).show();
            return super.onOptionsItemSelected(item);
        }
    }

    // button opdracht
    public void onClick(View view)
    {
        // Each check compares the same view id, so at most one branch runs per click.
        if (view.getId() == R.id.btAdd)
        {
            Intent in = new Intent(this, VisitInsertUpdateActivity.class);
            in.putExtra("project_id", projectId);
            // modus 1 opens the visit screen for adding, while the update button below uses modus
            // 2 on the project screen.
            in.putExtra("modus", 1);
            startActivityForResult(in, ADD_VISIT);
        }

        if (view.getId() == R.id.btVisits)
        {
            Intent in = new Intent(ctx, VisitsSamplesObservationsActivity.class);
            in.putExtra("project_id", projectId);
            startActivityForResult(in, VISIT_OVERVIEW);
        }

        if (view.getId() == R.id.btDownload)
        {
            // The flag is set before the confirm dialog, because both MODIFIED_PROJECT ids end in
            // the same doDownload call. The flag, not the dialog id, therefore decides whether the
            // download is extended.
            extendedDownload = false;

            F.tLog(ctx, "projectscherm", "download klik");

            // Status 40 gets a warning first because download() overwrites the local project and
            // sets the status back to 20.
            if (projectStatus == 40)
            {
                F.tLog(ctx, "projectscherm", "waarschuwing gewijzigde projecten");
                F.confirmDialog(this, MODIFIED_PROJECT, R.drawable.info, R.string.QUESTION,
                        getString(R.string.MODIFIED_PROJECT_WARNING));
            } else
            {
                doDownload();
            }
        }

        if (view.getId() == R.id.btDownloadExt)
        {
            extendedDownload = true;

            F.tLog(ctx, "projectscherm", "download klik ext");

            if (projectStatus == 40)
            {
                F.tLog(ctx, "projectscherm", "waarschuwing gewijzigde projecten");
                F.confirmDialog(this, MODIFIED_PROJECT_EXT, R.drawable.question, R.string.QUESTION,
                        getString(R.string.MODIFIED_PROJECT_WARNING));
            } else
            {
                doDownload();
            }
        }

        if (view.getId() == R.id.btUpload)
        {
            F.tLog(ctx, "projectscherm", "upload klik");
            // doUpload first checks on the UI thread for visits or samples without an end date,
            // and only then starts the worker.
            doUpload();
        }

        if (view.getId() == R.id.btDelete)
        {
            // Deleting needs two confirmations; onConfirmDialog opens the second one with id
            // PROJECT_DELETE + 1.
            F.confirmDialog(this, PROJECT_DELETE, R.drawable.question, R.string.QUESTION,
                    getString(R.string.WARNING_DELETE_PROJECT));
        }

        if (view.getId() == R.id.btUpdate)
        {
            Intent in = new Intent(ctx, ProjectInsertUpdateActivity.class);
            in.putExtra("modus", 2);
            in.putExtra("project_id", projectId);
            startActivityForResult(in, UPDATE_PROJECT);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is ignored, so the screen refreshes after these screens close whether or
        // not anything was saved.
        switch (requestCode)
        {
            case UPDATE_PROJECT:
            case ADD_VISIT:
            case VISIT_OVERVIEW:
                showData();
                break;
        }
    }

    private void doDownload()
    {
        F.tLog(ctx, "projectscherm", "download");

        // The dialog is indeterminate and cannot be cancelled, so it stays up until the handler
        // dismisses it.
        progressDialog = ProgressDialog.show(this, getString(R.string.DOWNLOAD), getString(R.string.CHECKING_PASSWORD), true,
                false);
        new Thread(downloadThread).start();
    }

    final private Runnable downloadThread = new Runnable()
    {
        public void run()
        {
            // Statuses 1 and 2 report no internet and status 3 goes on to the password check. Any
            // other value sends neither message and only STOP_THREAD.
            int networkStatus = F.getNetworkStatus(ctx);

            if (networkStatus == 1 || networkStatus == 2)
            {
                handler.sendEmptyMessage(NO_INTERNET);
            } else if (networkStatus == 3)
            {
                String checkres = F.checkPassword(ctx, null);

                if (checkres.equals("OK"))
                {
                    // download() blocks this worker thread and leaves its outcome in
                    // downloadResult and error, which SHOW_RESULT_DOWNLOAD then shows.
                    download();
                    handler.sendEmptyMessage(SHOW_RESULT_DOWNLOAD);
                } else
                {
                    handler.sendEmptyMessage(PASSWORD_CHECK_FAILED);
                }
            }

            // STOP_THREAD is always sent last, after any result message. The handler then
            // dismisses the dialog again and reloads the view with the status the download left.
            runOnUiThread(() -> handler.sendEmptyMessage(STOP_THREAD));
        }
    };

    /**
     * Same flow as downloadThread, but runs upload() and reports through SHOW_RESULT_UPLOAD, with
     * results in iUploadResult and responseMessage.
     */
    final private Runnable uploadProject = new Runnable()
    {
        public void run()
        {
            int networkStatus = F.getNetworkStatus(ctx);

            if (networkStatus == 1 || networkStatus == 2)
            {
                handler.sendEmptyMessage(NO_INTERNET);
            } else if (networkStatus == 3)
            {
                String checkres = F.checkPassword(ctx, null);

                if (checkres.equals("OK"))
                {
                    upload();
                    handler.sendEmptyMessage(SHOW_RESULT_UPLOAD);
                } else
                {
                    handler.sendEmptyMessage(PASSWORD_CHECK_FAILED);
                }
            }

            runOnUiThread(() -> handler.sendEmptyMessage(STOP_THREAD));
        }
    };

    /**
     * Created while the activity is being constructed on the UI thread, so handleMessage runs
     * there. It is the only place the worker threads' results reach the views and dialogs.
     */
    final private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case SET_MESSAGE:
                    progressDialog.setMessage(pdMessageText);
                    break;
                case SET_TITLE:
                    progressDialog.setTitle(pdMessageText);
                    break;
                case NO_INTERNET:
                    F.dismissProgressDialog(progressDialog);

                    // ctx must be this activity for the cast to work. Result dialogs use
                    // TOON_RESULTAAT, which onConfirmDialog has no case for.
                    F.notifyDialog((DialogReturner) ctx, TOON_RESULTAAT, R.drawable.alert, R.string.NO_INTERNET, "");
                    break;
                case PASSWORD_CHECK_FAILED:
                    F.dismissProgressDialog(progressDialog);

                    F.notifyDialog((DialogReturner) ctx, TOON_RESULTAAT, R.drawable.alert, R.string.CHECK_PASSWORD,
                            getString(R.string.PASSWORD_NOK));
                    break;
                case SHOW_RESULT_DOWNLOAD:
                    F.dismissProgressDialog(progressDialog);

                    // downloadResult is the dialog title and the text returned by readProject is
                    // the message.
                    F.notifyDialog((DialogReturner) ctx, TOON_RESULTAAT,
                            R.drawable.info, downloadResult, error);

                    F.setButtonEnabled(ctx, R.id.btUpload, false); // na download niet uploaden via GUI
                    break;
                case SHOW_RESULT_UPLOAD:
                    F.dismissProgressDialog(progressDialog);

                    F.notifyDialog((DialogReturner) ctx, TOON_RESULTAAT, R.drawable.info, iUploadResult, responseMessage);
                    // Buttons and fields are recomputed because postProjectData may have changed
                    // projectId and set the status to 30.
                    setButtons();
                    showData();
                    break;
                case STOP_THREAD:
                    F.dismissProgressDialog(progressDialog);
                    showData();
                    break;
            }
        }
    };

    private void download()
    {
        try
        {
            // Each phase posts its own progress text before it starts so the dialog shows what the
            // thread is doing.
            pdMessageText = getString(R.string.REDOWNLOAD_PROJECT);
            handler.sendEmptyMessage(SET_MESSAGE);

            F.debugLog(ctx, "extendedDownload", extendedDownload ? "1" : "0");

            // lees data van project uit de database
            ProjectsDB pdb = new ProjectsDB(ctx).open();

            // The returned text is kept for the result dialog. extendedDownload, chosen by the
            // button that was pressed, is passed through to readProject.
            error = pdb.readProject(projectId, "", false, extendedDownload);

            projectData = pdb.getData(projectId);
            // Both the field and the database get status 20, which drops any status 40 that
            // enabled upload.
            projectStatus = 20;
            pdb.setStatus(projectId, 20);
            pdb.close();

            // lees locaties van download project in de database
            pdMessageText = getString(R.string.REDOWNLOAD_LOCATIONS);
            handler.sendEmptyMessage(SET_MESSAGE);

            LocationDB ldb = new LocationDB(ctx).open();

            // Location rows are reloaded for this project after its data, so they match the fresh
            // download.
            ldb.reloadTable(projectId, null, null);
            ldb.close();

            downloadResult = ctx.getString(R.string.DOWNLOAD_OK);
        } catch (Exception e)
        {
            F.debugLog(ctx, "download failed : ", e);
            downloadResult = ctx.getString(R.string.DOWNLOAD_FAILED);
        }
    }

    private void doUpload()
    {
        // zoek naar visits en samples zonder einddatum en geef een melding weer
        JSONObject projectJSON = JSONutils.getProjectJSON(ctx, projectId);

        F.debugLog(ctx, "doUpload projectJSON: " + projectJSON.toString(), true);

        // Each list holds entries from the project that lack an end date. An empty list means
        // nothing blocks the upload.
        ArrayList<String> listVisits = JSONutils.allVisitsWithoutEndDate(ctx, projectJSON);
        ArrayList<String> listSamples = JSONutils.allSamplesWithoutEndDate(ctx, projectJSON);

        if (listVisits.size() > 0 || listSamples.size() > 0)
        {
            // The toast text names each group on its own line, e.g.
            // "VISITS_SAMPLE_WITHOUT_ENDDATE:\nVISITS: a, b". The method then returns without
            // starting the upload thread.
            String text = getString(R.string.VISITS_SAMPLE_WITHOUT_ENDDATE) + ":";

            if (listVisits.size() > 0)
            {
                text += "\n" + getString(R.string.VISITS) + ": " + TextUtils.join(", ", listVisits);
            }

            if (listSamples.size() > 0)
            {
                text += "\n" + getString(R.string.SAMPLES) + ": " + TextUtils.join(", ", listSamples);
            }

            F.debugLog(ctx, "Visits or samples without enddate: " + text, true);

            ToastCompat.makeText(ctx, text, Toast.LENGTH_LONG).show();

            return;
        }

        progressDialog = ProgressDialog.show(this, getString(R.string.UPLOADING), getString(R.string.CHECKING_PASSWORD),
                true, false);
        new Thread(uploadProject).start();
    }

    private void upload()
    {
        F.tLog(ctx, "projectscherm", "upload");

        pdMessageText = getString(R.string.UPLOAD);
        handler.sendEmptyMessage(SET_MESSAGE);

        try
        {
            String dirname;

            responseMessage = "";

            // The backup folder and a date and time taken from today name the local copy written
            // before sending.
            dirname = F.getDir(ctx, "backup");

            String datum = Constants.df.format(F.today());
            String tijd = Constants.tf.format(F.today());

            F.debugLog(ctx, "projectData: " + projectData, true);

            F.debugLog(ctx, "Stripping projectdata", true);
            // stripProject returns "" on a parse error. The fix below then also returns "",
            // substring(1) throws, and the generic catch marks the upload failed.
            String strippedProjectdata = stripProject(ctx, projectData);
            F.debugLog(ctx, "strippedProjectdata: " + strippedProjectdata, true);

            F.debugLog(ctx, "Fixing projectdata locations", true);
            // Location ids are fixed on the stripped copy, so the sent data follows the same
            // fallback rules onCreate applies to the stored project.
            String fixedProjectdata = tryFixLocationIds(ctx, strippedProjectdata);

            // strip leading 0 or 1 from fix locaties command
            fixedProjectdata = fixedProjectdata.substring(1);

            F.debugLog(ctx, "Fixed Projectdata: " + fixedProjectdata, true);

            JSONObject uploadjson = new JSONObject(fixedProjectdata);

            // Tracks are added only when the checkbox is ticked; setButtons enables it only at
            // status 40.
            CheckBox cb = findViewById(R.id.cbWithTracks);

            if (cb.isChecked())
            {
                TrackDB tdb = new TrackDB(ctx).open();

                JSONArray JSONvisits = JSONutils.getVisits(ctx, uploadjson, false);

                if (JSONvisits != null)
                {
                    for (int idxv = 0; idxv < JSONvisits.length(); idxv++)
                    {
                        JSONObject visit = JSONvisits.getJSONObject(idxv);

                        String visitId = JSONutils.getJSONString(visit, Constants.JSON_VISIT_ID);

                        if (!visitId.isEmpty())
                        {
                            // Whether the visit's protocol uses samples decides where tracks go:
                            // on each sample of the visit, or on the visit itself with an empty
                            // sample id.
                            int protocolid = JSONutils.getJSONInt(visit, Constants.JSON_VISIT_PROTOCOL_ID);

                            ProtocolDB pdb = new ProtocolDB(ctx).open();
                            boolean useSample = pdb.getUsesSample(protocolid);
                            pdb.close();

                            if (useSample)
                            {
                                JSONArray JSONsamples = JSONutils.getSamples(ctx, uploadjson, visitId, false);

                                if (JSONsamples != null)
                                {
                                    for (int idxs = 0; idxs < JSONsamples.length(); idxs++)
                                    {
                                        JSONObject sample = JSONsamples.getJSONObject(idxs);

                                        String sampleId = JSONutils.getJSONString(sample, Constants.JSON_SAMPLE_ID);

                                        // Only samples whose id is non-empty and fails the isUUID
                                        // test get a "Track" array.
                                        if (!sampleId.isEmpty() && !F.isUUID(sampleId))
                                        {
                                            String trackJSON = tdb.trackJSONstring(uploadjson, visitId, sampleId);
                                            JSONArray trackArray = new JSONArray(trackJSON);

                                            sample.put("Track", trackArray);
                                        }
                                    }
                                }
                            } else
                            {
                                String trackJSON = tdb.trackJSONstring(uploadjson, visitId, "");
                                JSONArray trackArray = new JSONArray(trackJSON);

                                visit.put("Track", trackArray);
                            }
                        }
                    }
                }
                tdb.close();
            }

            F.debugLog(ctx, "Projectdata with tracks: " + fixedProjectdata, true);

            // voeg eigen locaties toe
            JSONArray locaties = JSONutils.getAllRemoteLocations(ctx, fixedProjectdata);
            uploadjson.put("Locations", locaties);

            String uploadString = uploadjson.toString();

            F.debugLog(ctx, "Projectdata with mobile locations: " + uploadString, true);

            // schrijf naar schijf
            File file = new File(dirname, "upload_" + datum + "_" + tijd.replace(':', '-') + ".json");
            FileOutputStream outputStream = new FileOutputStream(file);
            // The exact text that is sent is written first, so a copy stays on disk even when the
            // upload fails.
            outputStream.write(uploadString.getBytes());
            outputStream.close();

            if (uploadString.length() > 0)
            {
                postProjectData(uploadString);
            } else
            {
                F.debugLog(ctx, "Upload failed 4a: " + projectData, true);
                iUploadResult = R.string.UPLOAD_FAILED;
            }
        } catch (IllegalArgumentException e)
        {
            F.debugLog(ctx, "upload", e.getLocalizedMessage());
            F.debugLog(ctx, "Upload failed 2a: " + projectData, true);
            F.debugLog(ctx, "Upload failed 2b: " + e.getLocalizedMessage(), true);
            iUploadResult = R.string.UPLOAD_FAILED;
        } catch (Exception e)
        {
            F.debugLog(ctx, "upload", e.getLocalizedMessage());
            F.debugLog(ctx, "Upload failed 3a: " + projectData, true);
            F.debugLog(ctx, "Upload failed 3b: " + e.getLocalizedMessage(), true);
            iUploadResult = R.string.UPLOAD_FAILED;
        }
    }

    private void postProjectData(String projectdata) throws Exception
    {
        PackageManager manager = getPackageManager();
        // The app's version name is sent with the upload as the "version" field.
        PackageInfo info = manager.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);

        // Long write and read timeouts (590 and 580 seconds) give the server time to receive and
        // process a large project in one request, and the connect timeout is 60 seconds.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(590, TimeUnit.SECONDS).readTimeout(580, TimeUnit.SECONDS)
                   .build();

        // A multipart form carries the account fields, app and device details, and the project
        // text passed through text2zippedBase64.
        MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("grant_type", "password")
                .addFormDataPart("username", settings.getUserName())
                .addFormDataPart("password", F.weakEncode(ctx, settings.getPassword()))
                .addFormDataPart("version", info.versionName)
                .addFormDataPart("android_version", Build.VERSION.RELEASE)
                .addFormDataPart("resolution", F.screenWidth(ctx) + "x" + F.screenHeight(ctx))
                .addFormDataPart("instance_id", settings.getInstanceId())
                .addFormDataPart("projectdata", F.text2zippedBase64(projectdata))
                .build();

        Request request = new Request.Builder().url(Constants.getUrlUpload(ctx)).post(formBody)
                .addHeader("Accept-Language", "nl").build();

        // try-with-resources closes the response on every path, including exceptions while reading
        // the body.
        try (Response response = client.newCall(request).execute())
        {
            if (response.body() != null)
            {
                responseMessage = response.body().string();

                // A reply starting with "OK" is a success, and the text after those two characters
                // decides which project is reloaded; responseMessage is then cut down to "OK" for
                // the dialog.
                if (responseMessage.startsWith("OK"))
                {
                    String resultMessage = responseMessage.substring(2);
                    responseMessage = "OK";

                    // ";P" marks a new project id. "OK;Pabc;xyz" gives id "abc" with data "xyz",
                    // and "OK;Pabc" gives id "abc" with empty data. Any other rest, e.g.
                    // "OK{...}", is passed as data for the current id.
                    if (resultMessage.startsWith(";P"))
                    {
                        pdMessageText = getString(R.string.REDOWNLOAD_PROJECT);
                        handler.sendEmptyMessage(SET_MESSAGE);

                        String oldId = projectId;

                        // bij een nieuw project id van de server: wis oude project uit
                        // database en insert project met nieuwe projectId
                        ProjectsDB pdb = new ProjectsDB(ctx).open();

                        // The old row is removed before the project is read under the new id, and
                        // the field is updated, so setButtons, showData and onBackPressed all use
                        // the new id afterwards.
                        pdb.delete(oldId);

                        projectId = resultMessage.substring(2);
                        int pos = projectId.indexOf(';');
                        String project;
                        if (pos >= 0)
                        {
                            project = projectId.substring(pos + 1);
                            projectId = projectId.substring(0, pos);
                        } else
                        {
                            project = "";
                        }

                        pdb.readProject(projectId, project, true, false);
                        // Status 30 is the one showData labels STATUS_GEUPLOAD, and it disables
                        // upload again in setButtons.
                        pdb.setStatus(projectId, 30);
                        pdb.close();
                    } else
                    {
                        pdMessageText = getString(R.string.REDOWNLOAD_PROJECT);
                        handler.sendEmptyMessage(SET_MESSAGE);

                        ProjectsDB pdb = new ProjectsDB(ctx).open();

                        pdb.readProject(projectId, resultMessage, false, false);
                        pdb.setStatus(projectId, 30);
                        pdb.close();
                    }

                    // lees locaties van upload project in de database
                    pdMessageText = getString(R.string.REDOWNLOAD_LOCATIONS);
                    handler.sendEmptyMessage(SET_MESSAGE);

                    LocationDB ldb = new LocationDB(ctx).open();

                    // Locations are reloaded for projectId, which is the new id when the server
                    // assigned one.
                    ldb.reloadTable(projectId, null, null);
                    ldb.close();

                    iUploadResult = R.string.UPLOAD_OK;
                } else
                {
                    // Without a leading "OK", the whole reply stays in responseMessage and becomes
                    // the message of the failure dialog.
                    F.debugLog(ctx, "Upload failed 1a: " + projectdata, true);
                    F.debugLog(ctx, "Upload failed 1b: " + responseMessage, true);
                    iUploadResult = R.string.UPLOAD_FAILED;
                }

                response.body().close();
            }
        } catch (Exception e)
        {
            // A network or processing failure marks the upload failed. responseMessage keeps "" or
            // whatever body text was already read.
            F.debugLog(ctx, "postProjectData: " + e.toString(), true);
            iUploadResult = R.string.UPLOAD_FAILED;
        }
    }

    /**
     * Keeps an observation only when its id passes isUUID. A sample is kept when its own id passes
     * or it kept an observation, and a visit likewise. Kept items are copies with their child
     * array replaced by the kept children. If neither the project id passes nor any visit is kept,
     * the result is "{}", and on a parse error it is "".
     */
    public static String stripProject(Context ctx, String projectdata)
    {
        try
        {
            // verwijder waarnemingen zonder een UUID van monsters en bezoeken
            // verwijder monsters zonder een UUID (helemaal geen waarnemingen) van bezoeken

            JSONObject projectJSON = new JSONObject(projectdata);
            String projectId = JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_ID);
            JSONObject strippedProjectJSON = new JSONObject();

            JSONArray visitsArray = JSONutils.getVisits(ctx, projectJSON, false);
            JSONArray visitsStrippedArray = new JSONArray();

            if (visitsArray != null)
            {
                for (int idxv = 0; idxv < visitsArray.length(); idxv++)
                {
                    JSONObject visitJSON = JSONutils.getJSONObject(visitsArray, idxv);

                    String visitId = JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_ID);
                    // Samples and observations are looked up from the whole project by visit and
                    // sample id, not read from the visit object itself.
                    JSONArray samplesArray = JSONutils.getSamples(ctx, projectJSON, visitId, false);
                    JSONArray samplesStrippedArray = new JSONArray();

                    if (samplesArray != null)
                    {
                        for (int idxs = 0; idxs < samplesArray.length(); idxs++)
                        {
                            JSONObject sampleJSON = JSONutils.getJSONObject(samplesArray, idxs);

                            String sampleId = JSONutils.getJSONString(sampleJSON, Constants.JSON_SAMPLE_ID);

                            JSONArray observationsArray = JSONutils.getObservations(ctx, projectJSON, visitId, sampleId, false);
                            JSONArray observationsStrippedArray = new JSONArray();

                            if (observationsArray != null)
                            {
                                for (int idxo = 0; idxo < observationsArray.length(); idxo++)
                                {
                                    JSONObject observationJSON = JSONutils.getJSONObject(observationsArray, idxo);

                                    String observationId = JSONutils.getJSONString(observationJSON, Constants.JSON_OBSERVATION_ID);

                                    if (F.isUUID(observationId))
                                    {
                                        observationsStrippedArray.put(observationJSON);
                                    }
                                }
                            }

                            // E.g. a sample with a non-UUID id and two observations, one with a
                            // UUID id, is kept with only that one observation. A sample whose own
                            // id passes is kept even with no observations.
                            if (F.isUUID(sampleId) || observationsStrippedArray.length() > 0)
                            {
                                JSONObject strippedSampleJSON = new JSONObject(sampleJSON.toString());

                                strippedSampleJSON.put(Constants.JSON_SAMPLE_OBSERVATIONS, observationsStrippedArray);

                                samplesStrippedArray.put(strippedSampleJSON);
                            }
                        }
                    }

                    if (F.isUUID(visitId) || samplesStrippedArray.length() > 0)
                    {
                        JSONObject strippedVisitJSON = new JSONObject(visitJSON.toString());

                        strippedVisitJSON.put(Constants.JSON_VISIT_SAMPLES, samplesStrippedArray);

                        visitsStrippedArray.put(strippedVisitJSON);
                    }
                }
            }

            if (F.isUUID(projectId) || visitsStrippedArray.length() > 0)
            {
                // The project is copied through its text so the original projectJSON is not
                // changed when the visits array is replaced.
                strippedProjectJSON = new JSONObject(projectJSON.toString());
                strippedProjectJSON.put(Constants.JSON_PROJECT_VISITS, visitsStrippedArray);
            }

            return strippedProjectJSON.toString();
        } catch (JSONException e)
        {
            F.debugLog(ctx, "stripProject: " + e.toString(), true);
            return "";
        }
    }

    @Override
    public void onConfirmDialog(int id, int resultaat)
    {
        switch (id)
        {
            case PROJECT_DELETE:
                if (resultaat == DialogInterface.BUTTON_POSITIVE)
                {
                    // The first yes opens a second confirmation. Only a yes to that one deletes
                    // the project and closes the screen.
                    F.confirmDialog(this, PROJECT_DELETE + 1, R.drawable.question, R.string.QUESTION,
                            getString(R.string.WARNING_DELETE_VISIT_SURE));
                }
                break;
            case PROJECT_DELETE + 1:
                if (resultaat == DialogInterface.BUTTON_POSITIVE)
                {
                    ProjectsDB pdb = new ProjectsDB(ctx).open();

                    pdb.delete(projectId);
                    pdb.close();
                    finish();
                }
                break;
            // Both ids lead to the same download; extendedDownload, already set by the clicked
            // button, chooses the variant.
            case MODIFIED_PROJECT:
            case MODIFIED_PROJECT_EXT:
                if (resultaat == DialogInterface.BUTTON_POSITIVE)
                {
                    doDownload();
                }
                break;
        }
    }

    /**
     * Fills in missing location ids from visit down to sample and observation. An item with an
     * empty location id and a valid own coordinate has its location id key removed. Otherwise it
     * takes its parent's location id, or the parent's coordinate when the parent has no id. Any
     * such change sets the "1" flag in front of the returned JSON, and a parse error returns "".
     */
    public static String tryFixLocationIds(Context ctx, String projectdata )
    {
        F.debugLog(ctx, "fixLocationIds 1: " + projectdata, false);

        boolean fixNeeded = false;

        try
        {
            JSONObject projectJSON = new JSONObject(projectdata);

            String projectLocationId = JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_LOCATION_ID);

            JSONArray visitsArray = JSONutils.getVisits(ctx, projectJSON, false);

            if (visitsArray != null)
            {
                for (int idxv = 0; idxv < visitsArray.length(); idxv++)
                {
                    JSONObject visitJSON = visitsArray.getJSONObject(idxv);

                    String visitId = JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_ID);

                    double visitLon = JSONutils.getJSONDouble(visitJSON, Constants.JSON_VISIT_LONGITUDE);
                    double visitLat = JSONutils.getJSONDouble(visitJSON, Constants.JSON_VISIT_LATITUDE);

                    String visitLocationId = JSONutils.getJSONString(visitJSON, Constants.JSON_VISIT_LOCATION_ID);

                    // visitLocationId is updated in the fallback branch so the samples below
                    // inherit it. E.g. a visit with no id and an invalid coordinate under project
                    // location "L1" gets "L1", and so do its samples and observations that lack
                    // both.
                    if (visitLocationId.length() == 0)
                    {
                        Coordinate visitCoordinate = new Coordinate(visitLat, visitLon );
                        if ( visitCoordinate.isValid() )
                        {
                            visitJSON.remove( Constants.JSON_VISIT_LOCATION_ID );
                        }
                        else
                        {
                            visitLocationId = projectLocationId;

                            visitJSON.put( Constants.JSON_VISIT_LOCATION_ID, visitLocationId );
                        }

                        fixNeeded = true;
                    }

                    JSONArray samplesArray = JSONutils.getSamples(ctx, projectJSON, visitId, false);

                    if (samplesArray != null)
                    {
                        for (int idxs = 0; idxs < samplesArray.length(); idxs++)
                        {
                            JSONObject sampleJSON = samplesArray.getJSONObject(idxs);

                            String sampleId = JSONutils.getJSONString(sampleJSON, Constants.JSON_SAMPLE_ID);
                            String sampleLocationId = JSONutils.getJSONString(sampleJSON, Constants.JSON_SAMPLE_LOCATION_ID);
                            double sampleLon = JSONutils.getJSONDouble(sampleJSON, Constants.JSON_SAMPLE_LONGITUDE);
                            double sampleLat = JSONutils.getJSONDouble(sampleJSON, Constants.JSON_SAMPLE_LATITUDE);

                            if (sampleLocationId.length() == 0)
                            {
                                Coordinate sampleCoordinate = new Coordinate(sampleLat, sampleLon );
                                if ( sampleCoordinate.isValid() )
                                {
                                    sampleJSON.remove( Constants.JSON_SAMPLE_LOCATION_ID );
                                }
                                else
                                {
                                    // The visit id is still empty when the visit relies on its own
                                    // valid coordinate, or when the project has no location id
                                    // either. The sample then copies the visit's latitude and
                                    // longitude.
                                    if (visitLocationId.length() == 0)
                                    {
                                        // The local sample coordinates are updated too, so
                                        // observations further down that fall back to the sample
                                        // get these values.
                                        sampleLat = visitLat;
                                        sampleLon = visitLon;

                                        sampleJSON.remove( Constants.JSON_SAMPLE_LOCATION_ID );
                                        sampleJSON.put( Constants.JSON_SAMPLE_LATITUDE, sampleLat );
                                        sampleJSON.put( Constants.JSON_SAMPLE_LONGITUDE, sampleLon );
                                    }
                                    else
                                    {
                                        sampleLocationId = visitLocationId;

                                        sampleJSON.put( Constants.JSON_SAMPLE_LOCATION_ID, sampleLocationId );
                                    }
                                }

                                fixNeeded = true;
                            }

                            JSONArray observationsArray = JSONutils.getObservations(ctx, projectJSON, visitId, sampleId, false);

                            if (observationsArray != null)
                            {
                                for (int idxo = 0; idxo < observationsArray.length(); idxo++)
                                {
                                    JSONObject observationJSON = observationsArray.getJSONObject(idxo);

                                    String observationLocationId = JSONutils.getJSONString(observationJSON, Constants.JSON_OBSERVATION_LOCATION_ID);

                                    if (observationLocationId.length() == 0)
                                    {
                                        double observationLon = JSONutils.getJSONDouble(observationJSON, Constants.JSON_OBSERVATION_LONGITUDE);
                                        double observationLat = JSONutils.getJSONDouble(observationJSON, Constants.JSON_OBSERVATION_LATITUDE);

                                        Coordinate observationCoordinate = new Coordinate(observationLat, observationLon );
                                        if ( observationCoordinate.isValid() )
                                        {
                                            observationJSON.remove( Constants.JSON_OBSERVATION_LOCATION_ID );
                                        }
                                        else // gebruik locatie van monster
                                        {
                                            // Same fallback one level down: the sample's location
                                            // id if it has one, otherwise the sample's coordinates
                                            // as read or inherited above.
                                            if (sampleLocationId.length() == 0)
                                            {
                                                observationJSON.remove(Constants.JSON_OBSERVATION_LOCATION_ID);

                                                observationJSON.put(Constants.JSON_OBSERVATION_LONGITUDE, sampleLon);
                                                observationJSON.put(Constants.JSON_OBSERVATION_LATITUDE, sampleLat);
                                            }
                                            else
                                            {
                                                observationJSON.put( Constants.JSON_OBSERVATION_LOCATION_ID, sampleLocationId );
                                            }
                                        }

                                        fixNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            F.debugLog(ctx, "fixNeeded: " + (fixNeeded ? "1" : "0"), false);
            F.debugLog(ctx, "fixLocationIds 2: " + projectJSON.toString(), false);

            // The flag is the first character, e.g. "0{...}" when nothing changed. Callers cut it
            // off with substring(1).
            return (fixNeeded ? "1" : "0") + projectJSON.toString();
        }
        catch (JSONException e )
        {
            F.debugLog( ctx, "tryFixLocationIds", e );

            return "";
        }
    }

    @Override
    public void onBackPressed()
    {
        // The caller gets the current projectId with RESULT_OK, which after an upload may be the
        // id the server assigned.
        Intent i = getIntent();
        i.putExtra("project_id", projectId);
        setResult(RESULT_OK, i);

        finish();
    }
}
