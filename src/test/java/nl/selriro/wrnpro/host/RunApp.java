package nl.selriro.wrnpro.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import nl.selriro.wrnpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The host launch, not one of the tests: starts the stand-in server, points the server setting at
 * it and starts the app from its launcher intent, then follows what a first start shows (Start,
 * SplashScreen, the account page), each for a bounded time, saving a PNG of each in target/screens.
 * Run: mvn -q -o test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
  private static final File SCREENS = new File("target/screens");
  private final Context ctx = RuntimeEnvironment.getApplication();

  @Test
  public void run() throws Exception {
    StandInServer server = new StandInServer(new File("stubs/server/data"));
    server.start(0);
    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(
        ctx.getString(R.string.server_url_key), "http://127.0.0.1:" + server.port() + "/%COMPANY%/").commit();
    SCREENS.mkdirs();

    Intent next = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    for (int screen = 1; screen <= 3 && next != null; screen++) {
      Activity activity = show(next, 10000);
      next = shadowOf(activity).getNextStartedActivity();
    }
  }

  /** Creates the activity the intent resolves to, runs it 1 s and on until it starts the next or ms passed, saves it. */
  private Activity show(Intent intent, long ms) throws Exception {
    String name = ctx.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
        .setup().get();
    for (long t = 0; t < ms && (t < 1000 || shadowOf(activity).peekNextStartedActivity() == null); t += 100) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
    }
    View decor = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    File png = new File(SCREENS, name.substring(name.lastIndexOf('.') + 1) + ".png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("scherm: " + png);
    return activity;
  }
}
