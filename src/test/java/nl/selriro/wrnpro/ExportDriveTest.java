/*
 * Robolectric tests of saving a file to Drive from the export screen. The helper writes a small
 * KML file, opens the export screen for it, taps save, and answers the account sign-in with an
 * account name. The tests then wait for the success or failure toast and check what the test
 * server received.
 */
package nl.selriro.wrnpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import nl.selriro.wrnpro.activities.ExportFileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class ExportDriveTest extends ServerTest {

  /** Saves a KML file to Drive from the export screen, signing in as tester@example.org; returns its content. */
  private byte[] saveToDrive() throws Exception {
    byte[] kml = "<kml>spoor</kml>".getBytes(StandardCharsets.UTF_8);
    File file = new File(F.getDir(ctx, "kml"), "2024-06-10.kml");
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(kml);
    }
    shadowOf((Application) ctx).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    Intent intent = new Intent(ctx, ExportFileActivity.class).putExtra("filename", file.getPath()).putExtra("options", 2);
    ExportFileActivity act = Robolectric.buildActivity(ExportFileActivity.class, intent).setup().get();

    act.findViewById(R.id.ibSave).performClick();
    // The save tap starts the account sign-in for a result. The test replies as if an account had
    // been chosen, which lets the upload go on.
    Intent signIn = shadowOf(act).getNextStartedActivityForResult().intent;
    shadowOf(act).receiveResult(signIn, Activity.RESULT_OK,
        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "tester@example.org"));
    return kml;
  }

  @Test
  public void saveToDriveSendsTheFile() throws Exception {
    byte[] kml = saveToDrive();
    waitFor(() -> ctx.getString(R.string.FILES_ARE_ON_DRIVE).equals(ShadowToast.getTextOfLatestToast()), 90000);

    assertEquals(1, server.driveFiles().size());
    StandInServer.DriveFile sent = server.driveFiles().get(0);
    assertEquals("2024-06-10.kml", sent.name);
    // The server records the token sent with the upload; for this account it is token- followed by
    // the account name.
    assertEquals("token-tester@example.org", sent.token);
    // The server received exactly the bytes that saveToDrive wrote.
    assertArrayEquals(kml, sent.content);
  }

  @Test
  public void aFailedUploadIsReportedAndEnds() throws Exception {
    prefs(R.string.drive_url_key, "http://127.0.0.1:1/"); // no Drive answers there
    saveToDrive();
    waitFor(() -> ctx.getString(R.string.UPLOAD_FAILED).equals(ShadowToast.getTextOfLatestToast()), 30000);
    // The static uploading flag must be back to false once the failure has been reported.
    assertFalse(ExportFileActivity.isUploading);
  }
}
