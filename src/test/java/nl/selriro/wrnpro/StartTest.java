/*
 * Robolectric tests of the start flow, run against the local server that ServerTest prepares
 * before each test. They cover launching Start, the SplashScreen that either asks for an account
 * or finishes, the permission dialog and the location service, the tiles on the start screen, and
 * the backup written at start. Tests that need an account call login to write it into preferences,
 * and downloadAll to fetch basic data and projects, before Start is launched. Screens are built
 * one at a time from the intent the previous screen recorded, and results are handed back by hand
 * with receiveResult.
 */
package nl.selriro.wrnpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.zip.ZipFile;

import nl.selriro.wrnpro.data.JSONutils;
import nl.selriro.wrnpro.database.ProjectsDB;
import nl.selriro.wrnpro.instellingen.Instellingenscherm;
import nl.selriro.wrnpro.instellingen.Settings;
import nl.selriro.wrnpro.locatie.MyLocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends ServerTest {

  // J1: an empty app goes Start -> SplashScreen (folders) -> the account page
  @Test
  public void firstStartOfEmptyAppOpensAccountPage() throws Exception {
    // launch goes through the package's launcher intent rather than naming the class directly.
    Start start = launch().get();
    // The test tile stays hidden here; the backup test shows that it appears once awk.tst exists.
    assertEquals(View.GONE, start.findViewById(R.id.btTest).getVisibility());
    // An empty app starts SplashScreen for a result.
    Intent splashIntent = shadowOf(start).getNextStartedActivityForResult().intent;
    assertEquals(SplashScreen.class.getName(), splashIntent.getComponent().getClassName());

    SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, splashIntent).setup().get();
    // The folders already exist once setup returns, before the background checks have run.
    assertTrue(new File(F.getWrnProDir(ctx), ".tilecache/OSMinverted").isDirectory());
    // peek leaves the entry in place, so the next line can still take it.
    waitFor(() -> shadowOf(splash).peekNextStartedActivityForResult() != null, 10000);
    Intent account = shadowOf(splash).getNextStartedActivityForResult().intent;
    assertEquals("nl.selriro.wrnpro.ACCOUNT", account.getAction());
    assertEquals(Instellingenscherm.class.getName(),
        ctx.getPackageManager().resolveActivity(account, 0).activityInfo.name);

    // the account page checks no domain for the blank company (issue 10 item 7)
    Instellingenscherm page = Robolectric.buildActivity(Instellingenscherm.class, new Intent(account)).setup().get();
    // The real sleep gives the page's background check time to post any toast before the looper
    // runs it.
    Thread.sleep(1000);
    idle(100);
    assertFalse(ShadowToast.showedToast(ctx.getString(R.string.DOMAIN_NOK)));

    // backing out without a login starts no downloads: the splash screen returns to Start
    page.onBackPressed();
    // A cancelled result stands in for the back press; with no login the splash screen must start
    // nothing more and finish.
    shadowOf(splash).receiveResult(account, Activity.RESULT_CANCELED, null);
    assertNull(shadowOf(splash).getNextStartedActivityForResult());
    assertTrue(splash.isFinishing());
  }

  // a splash screen left before its checks are done starts no screen afterwards
  @Test
  public void aSplashScreenLeftEarlyStartsNothing() throws Exception {
    // The splash screen is left through pause, stop and destroy before its background checks are
    // done.
    ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
    splash.pause().stop().destroy();
    Thread.sleep(1000);
    // Gives the checks time to finish and post back; any screen they started after destroy would
    // show up here.
    idle(5000);
    assertNull(shadowOf(splash.get()).getNextStartedActivity());
  }

  // J1: with login and data SplashScreen returns to Start, which asks for the permissions
  @Test
  public void startWithDataAsksPermissionsThenStartsLocationService() {
    login();
    downloadAll();
    Start start = launch().get();
    Intent splashIntent = shadowOf(start).getNextStartedActivity();
    SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, splashIntent).setup().get();
    // The splash screen must finish by itself, without opening the account page.
    waitFor(splash::isFinishing, 10000);
    assertNull(shadowOf(splash).getNextStartedActivity());
    // Handing its result to Start makes Start show the permission explanation dialog.
    shadowOf(start).receiveResult(splashIntent, Activity.RESULT_CANCELED, null);

    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(ctx.getString(F.getPermissionExplainResource()), shadowOf(ask).getMessage().toString());
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(100);
    PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
    String[] permissions = request.requestedPermissions;
    // Empty arrays model a request the user cancelled, which must start no service.
    start.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]); // cancelled
    assertNull(shadowOf((Application) ctx).getNextStartedService());
    int[] results = new int[permissions.length];
    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
    // With every permission denied, a dialog ending in PERMISSION_DENIED appears and still no
    // service starts.
    start.onRequestPermissionsResult(request.requestCode, permissions, results);
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
        .endsWith(ctx.getString(R.string.PERMISSION_DENIED)));
    assertNull(shadowOf((Application) ctx).getNextStartedService());

    // The shadow grants the permissions too, so permission checks agree with the granted results
    // before MyLocationService is expected to start.
    shadowOf((Application) ctx).grantPermissions(permissions);
    Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
    start.onRequestPermissionsResult(request.requestCode, permissions, results);
    assertEquals(MyLocationService.class.getName(),
        shadowOf((Application) ctx).getNextStartedService().getComponent().getClassName());
  }

  // a blank company and user are no login, even with a password and data (issue 10 item 7)
  @Test
  public void blankAccountWithDataAsksForAccount() {
    login();
    downloadAll();
    // Company and user are blanked after the download, while the password and the data stay in
    // place.
    new Settings(ctx).setCompanyName("");
    new Settings(ctx).setUserName("");
    Intent splashIntent = shadowOf(launch().get()).getNextStartedActivity();
    SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, splashIntent).setup().get();
    waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000);
    assertEquals("nl.selriro.wrnpro.ACCOUNT", shadowOf(splash).getNextStartedActivity().getAction());
  }

  // J1: the projects tile shows whether unsent (UUID) data exists
  @Test
  public void projectsTileShowsUnsentData() {
    login();
    downloadAll();
    ActivityController<Start> start = launch();
    // leeg stands for no unsent data; the id comes from the resource the button's drawable was
    // created from.
    assertEquals(R.drawable.leeg, projectsTile(start.get()));
    ProjectsDB pdb = new ProjectsDB(ctx).open();
    // The database is opened only to take the id of a downloaded project, then closed again.
    String projectId = pdb.getProjectsArray(false, null).get(0).getProjectId();
    pdb.close();
    // Creating a visit for that project produces the unsent data the tile reacts to.
    JSONutils.getOrCreateGenericVisit(ctx, JSONutils.getProjectJSON(ctx, projectId));
    // Pausing and resuming makes Start check again and switch the tile to edit.
    start.pause().resume();
    assertEquals(R.drawable.edit, projectsTile(start.get()));
  }

  // J2: the logo tile opens the about screen, whose menu opens WhatsNew and Contributes
  @Test
  public void logoTileOpensAboutScreenWithWhatsNewAndContributes() throws Exception {
    login();
    Start start = launch().get();
    start.findViewById(R.id.btLogo).performClick();
    Intent aboutIntent = shadowOf(start).getNextStartedActivity();
    assertEquals("nl.selriro.wrnpro.ABOUTINFO", aboutIntent.getAction());

    SplashScreen about = Robolectric.buildActivity(SplashScreen.class, aboutIntent).setup().get();
    // The version text must end with the version name; the account fields show login's company and
    // user.
    assertTrue(text(about, R.id.tvVersion).endsWith("3.1.0"));
    assertEquals(COMPANY, text(about, R.id.tvAccount2));
    assertEquals(USER, text(about, R.id.tvUser2));
    assertTrue(text(about, R.id.tvCopyright)
        .contains(Integer.toString(Calendar.getInstance().get(Calendar.YEAR))));

    shadowOf(about).clickMenuItem(R.id.whatsnew);
    Intent whatsNewIntent = shadowOf(about).getNextStartedActivity();
    WhatsNew whatsNew = Robolectric.buildActivity(WhatsNew.class, whatsNewIntent).setup().get();
    LinearLayout info = whatsNew.findViewById(R.id.info);
    // The first two lines of the raw whatsnew text give the expected content: the first, minus its
    // leading mark, as a bold heading, and the second, prefixed with "- ", as an item.
    BufferedReader raw = new BufferedReader(new InputStreamReader(
        ctx.getResources().openRawResource(R.raw.whatsnew)));
    TextView heading = (TextView) info.getChildAt(0);
    assertEquals(raw.readLine().substring(1), heading.getText().toString());
    assertEquals(Typeface.BOLD, heading.getTypeface().getStyle());
    assertEquals("- " + raw.readLine(), ((TextView) info.getChildAt(1)).getText().toString());

    // The about menu item opens Contributes.
    shadowOf(about).clickMenuItem(R.id.about);
    assertEquals(Contributes.class.getName(),
        shadowOf(about).getNextStartedActivity().getComponent().getClassName());
  }

  // J12: Start zips the project data into backup; the test tile, shown with awk.tst, copies the databases
  @Test
  public void startBacksUpProjectDataAndTestTileCopiesDatabases() throws Exception {
    login();
    downloadAll();
    // The awk.tst file is what makes Start show btTest.
    assertTrue(new File(F.getWrnProDir(ctx), "awk.tst").createNewFile());
    Start start = launch().get();
    File backup = new File(F.getDir(ctx, "backup"));
    // the locations zip is written after the projects zip
    waitFor(() -> backup.list((d, n) -> n.startsWith("wrnpro_locations_")).length == 1, 10000);
    // Exactly one projects zip is expected, so a second backup made at the same start would fail
    // here.
    String[] projects = backup.list((d, n) -> n.startsWith("wrnpro_projects_") && n.endsWith(".zip"));
    assertEquals(1, projects.length);
    // The zip must hold the project database under its own file name.
    try (ZipFile zip = new ZipFile(new File(backup, projects[0]))) {
      assertNotNull(zip.getEntry(Constants.getProjectDatabaseNaam(ctx)));
    }

    View btTest = start.findViewById(R.id.btTest);
    assertEquals(View.VISIBLE, btTest.getVisibility());
    // The click copies at least the location database into the temp folder.
    btTest.performClick();
    assertTrue(new File(F.getDir(ctx, "temp"), Constants.getLocatieDatabaseNaam(ctx)).isFile());
  }

  private ActivityController<Start> launch() {
    Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    // The package must declare a launcher entry; Start is then built with that intent.
    assertNotNull(launch);
    return Robolectric.buildActivity(Start.class, launch).setup();
  }

  private static int projectsTile(Start start) {
    // getCreatedFromResId gives the resource the button's drawable came from, so it can be
    // compared with R.drawable ids.
    return shadowOf(((ImageButton) start.findViewById(R.id.btProjects)).getDrawable()).getCreatedFromResId();
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }
}
