package nl.selriro.wrnpro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Calendar;

import nl.selriro.wrnpro.instellingen.Instellingenscherm;
import nl.selriro.wrnpro.instellingen.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  private final Application app = RuntimeEnvironment.getApplication();

  // J1: an empty app goes Start -> SplashScreen (folders) -> the account page
  @Test
  public void firstStartOfEmptyAppOpensAccountPage() {
    Start start = launch();
    assertEquals(View.GONE, start.findViewById(R.id.btTest).getVisibility());
    Intent splashIntent = shadowOf(start).getNextStartedActivityForResult().intent;
    assertEquals(SplashScreen.class.getName(), splashIntent.getComponent().getClassName());

    SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, splashIntent).setup().get();
    assertTrue(new File(F.getWrnProDir(app), ".tilecache/OSMinverted").isDirectory());
    IntentForResult account = nextStartedForResult(splash, 10);
    assertEquals("nl.selriro.wrnpro.ACCOUNT", account.intent.getAction());
    assertEquals(Instellingenscherm.class.getName(),
        app.getPackageManager().resolveActivity(account.intent, 0).activityInfo.name);

    // the account page checks no domain for the blank company (issue 10 item 7)
    app.getSharedPreferences("nl.selriro.wrnpro_preferences", 0).edit()
        .putString(app.getString(R.string.server_url_key), "http://127.0.0.1:9/%COMPANY%/").commit();
    Robolectric.buildActivity(Instellingenscherm.class, account.intent).setup();
    idle(2000);
    assertFalse(ShadowToast.showedToast(app.getString(R.string.DOMAIN_NOK)));
  }

  // J2: the logo tile opens the about screen, whose menu opens WhatsNew and Contributes
  @Test
  public void logoTileOpensAboutScreenWithWhatsNewAndContributes() throws Exception {
    new Settings(app).setCompanyName("natuurpunt");
    new Settings(app).setUserName("jan");
    Start start = launch();
    shadowOf(start).getNextStartedActivity();
    start.findViewById(R.id.btLogo).performClick();
    Intent aboutIntent = shadowOf(start).getNextStartedActivity();
    assertEquals("nl.selriro.wrnpro.ABOUTINFO", aboutIntent.getAction());

    SplashScreen about = Robolectric.buildActivity(SplashScreen.class, aboutIntent).setup().get();
    assertTrue(text(about, R.id.tvVersion).endsWith("3.1.0"));
    assertEquals("natuurpunt", text(about, R.id.tvAccount2));
    assertEquals("jan", text(about, R.id.tvUser2));
    assertTrue(text(about, R.id.tvCopyright)
        .contains(Integer.toString(Calendar.getInstance().get(Calendar.YEAR))));

    shadowOf(about).clickMenuItem(R.id.whatsnew);
    Intent whatsNewIntent = shadowOf(about).getNextStartedActivity();
    WhatsNew whatsNew = Robolectric.buildActivity(WhatsNew.class, whatsNewIntent).setup().get();
    LinearLayout info = whatsNew.findViewById(R.id.info);
    BufferedReader raw = new BufferedReader(new InputStreamReader(
        app.getResources().openRawResource(R.raw.whatsnew)));
    TextView heading = (TextView) info.getChildAt(0);
    assertEquals(raw.readLine().substring(1), heading.getText().toString());
    assertEquals(Typeface.BOLD, heading.getTypeface().getStyle());
    assertEquals("- " + raw.readLine(), ((TextView) info.getChildAt(1)).getText().toString());

    shadowOf(about).clickMenuItem(R.id.about);
    assertEquals(Contributes.class.getName(),
        shadowOf(about).getNextStartedActivity().getComponent().getClassName());
  }

  // J12: the test tile, shown only with awk.tst, copies the databases to temp
  @Test
  public void testTileCopiesDatabasesToTemp() throws Exception {
    assertTrue(new File(F.getWrnProDir(app), "awk.tst").createNewFile());
    Start start = launch();
    View btTest = start.findViewById(R.id.btTest);
    assertEquals(View.VISIBLE, btTest.getVisibility());
    btTest.performClick();
    assertTrue(new File(F.getDir(app, "temp"), Constants.getProjectDatabaseNaam(app)).isFile());
  }

  private Start launch() {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertNotNull(launch);
    return Robolectric.buildActivity(Start.class, launch).setup().get();
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  // advances the main looper in 1 s steps, giving the app's threads real time as well
  private static IntentForResult nextStartedForResult(Activity a, int seconds) {
    for (int i = 0; i < seconds; i++) {
      idle(1000);
      IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
      if (next != null) return next;
    }
    throw new AssertionError("no screen started within " + seconds + " s");
  }

  private static void idle(long ms) {
    for (long t = 0; t < ms; t += 100) {
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }
  }
}
