package nl.selriro.wrnpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import nl.selriro.wrnpro.activities.DownloadActivity;
import nl.selriro.wrnpro.activities.MultiResultActivity;
import nl.selriro.wrnpro.database.ActivityDB;
import nl.selriro.wrnpro.database.ScaleDB;
import nl.selriro.wrnpro.database.SpeciesDB;
import nl.selriro.wrnpro.database.SpecieslistDB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends ServerTest {

  private DownloadActivity clickAndWait(int row) {
    DownloadActivity act = Robolectric.buildActivity(DownloadActivity.class).setup().get();
    act.onClick(act.findViewById(row));
    waitFor(() -> ctx.getString(R.string.DOWNLOAD_READY).equals(ShadowToast.getTextOfLatestToast()), 60000);
    return act;
  }

  @Test
  public void basicDataFillsTheTables() {
    login();
    clickAndWait(R.id.llBasicData);
    SpeciesDB species = new SpeciesDB(ctx).open();
    assertEquals("Grutto", species.getName(4));
    species.close();
    SpecieslistDB lists = new SpecieslistDB(ctx).open();
    assertEquals(3, lists.count());
    lists.close();
    ActivityDB activities = new ActivityDB(ctx).open();
    assertEquals("zingend", activities.getName(3));
    activities.close();
  }
}
