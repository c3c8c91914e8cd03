package nl.selriro.wrnpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void launcherIntentStartsStartAndOpensSplashScreen() {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("nl.selriro.wrnpro");
    assertNotNull(launch);
    assertEquals(Start.class.getName(), launch.getComponent().getClassName());
    Start start = Robolectric.buildActivity(Start.class, launch).setup().get();
    Intent next = shadowOf(start).getNextStartedActivity();
    assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
  }
}
