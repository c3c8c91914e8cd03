package nl.selriro.wrnpro.locatie;

import android.content.Context;
import android.os.Handler;

// TODO placeholder, being written
public class MapDownload {
  public void download(Context ctx, Handler handler, int modus) {
    handler.sendEmptyMessage(207);
  }
}
