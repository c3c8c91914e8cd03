package nl.selriro.wrnpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import nl.selriro.wrnpro.data.Download;
import nl.selriro.wrnpro.locatie.MyLocationService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Base for tests that need the organisation's server: the stand-in in stubs/server, once per JVM. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
  protected static final String COMPANY = "demo";
  protected static final String USER = "tester";
  protected static final String PASSWORD = "geheim";

  protected static StandInServer server;
  protected Context ctx;

  @Before
  public void pointAtServer() throws IOException {
    if (server == null) {
      server = new StandInServer(new File("stubs/server/data"));
      server.start(0);
    }
    server.reset();
    ctx = RuntimeEnvironment.getApplication();
    prefs(R.string.server_url_key, "http://127.0.0.1:" + server.port() + "/%COMPANY%/");
    prefs(R.string.drive_url_key, "http://127.0.0.1:" + server.port() + "/");
  }

  /** The stand-in's account in the preferences, as the account page writes them. */
  protected void login() {
    prefs(R.string.login_company_key, COMPANY);
    prefs(R.string.login_user_key, USER);
    prefs(R.string.login_password_key, PASSWORD);
  }

  /** The app's own download of basic data, then projects (as DownloadActivity runs it); fails on errors. */
  protected void downloadAll() {
    download(R.string.BASIC_DATA);
    download(R.string.PROJECTS);
  }

  private void download(int modus) {
    AtomicReference<Object> errors = new AtomicReference<>();
    Handler handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        if (msg.what == 200) errors.set(msg.obj);
      }
    };
    new Download().download(ctx, handler, modus, true);
    waitFor(() -> errors.get() != null, 60000);
    assertEquals(new ArrayList<String>(), errors.get());
  }

  /** A fresh GPS fix at lat/lon, through the location service as on a device. */
  protected void gps(double lat, double lon) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    Robolectric.buildService(MyLocationService.class).create();
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(lat);
    fix.setLongitude(lon);
    fix.setAccuracy(5);
    fix.setTime(System.currentTimeMillis());
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    idle(1500);
  }

  /** Advances the main looper by ms, in steps of 100 ms. */
  protected void idle(long ms) {
    for (long t = 0; t < ms; t += 100) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - t)));
    }
  }

  /** Idles the main looper in steps of 10 ms, while the app's threads run, until done or maxMs passed. */
  protected void waitFor(BooleanSupplier done, long maxMs) {
    for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 10) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    assertTrue("niet op tijd klaar", done.getAsBoolean());
  }

  protected void prefs(int key, String value) {
    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(ctx.getString(key), value).commit();
  }
}
