/*
 * Uploads a local file as a zip into the root folder of the user's Google Drive, running the
 * blocking REST call on a private single-thread executor so that createFile returns at once.
 * createFile builds Drive metadata and a FileContent from the path, then calls files().create
 * inside Tasks.call. The returned Task is thrown away; an IO error other than a consent error sets
 * the static ExportFileActivity.uploadFailed flag, which the export screen reports. When Drive needs
 * user consent, the recovery intent is started from the stored Context, which therefore must be an
 * Activity. The static ExportFileActivity.isUploading flag is cleared when the upload ends.
 */
package nl.selriro.wrnpro;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import nl.selriro.wrnpro.activities.ExportFileActivity;

/**
 * A utility for uploading files to Drive via the REST API.
 */
public class DriveServiceHelper {
    /**
     * There is one worker thread, so uploads from repeated createFile calls run one after another
     * in the order they were submitted.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;
    private final Context ctx;

    public DriveServiceHelper(Context ctx, Drive driveService) {
        this.ctx = ctx;
        mDriveService = driveService;
    }

    /**
     * Uploads a zip file to the root folder of the user's My Drive.
     */
    public void createFile(String filename) {
        F.debugLog(this.ctx,"createFile: filename=" + filename, true);
        File file = new File(filename);
        // Tasks.call returns immediately, and an exception thrown inside this callable only marks
        // the discarded Task as failed.
        Tasks.call(mExecutor, () -> {
                    F.debugLog(this.ctx,"start createFile",true);
                    com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                            .setParents(Collections.singletonList("root"))
                            .setMimeType("application/zip")
                            .setName(file.getName());

                    FileContent fileContent = new FileContent("application/zip", file);
                    F.debugLog(this.ctx,"filesize: "+F.sizeFormatted(fileContent.getLength()),true);
                    com.google.api.services.drive.model.File googleFile;
                    try {
                        // execute() blocks until Drive answers, which is acceptable here because
                        // this runs on the executor thread, not the caller's.
                        googleFile = mDriveService.files().create(metadata, fileContent).execute();
                        if (googleFile == null) {
                            throw new IOException("Null result when requesting file creation.");
                        }
                    } catch (UserRecoverableAuthIOException ex) {
                        F.debugLog(this.ctx,"createFile: "+ex.toString(),true);
                        ((Activity) ctx).startActivityForResult(ex.getIntent(), ExportFileActivity.REQUEST_AUTHORIZATION);
                    } catch (IOException ex) {
                        F.debugLog(this.ctx,"createFile: "+ex.toString(),true);
                        ExportFileActivity.uploadFailed = true;
                    }

                    F.debugLog(this.ctx,"end createFile",true);
                    // This line is reached after a successful create, a caught consent exception or
                    // a failed upload.
                    ExportFileActivity.isUploading = false;
                    return null;
                });

    }


}
