/*
 * download stores the context, handler and mode in fields and starts a thread. The thread streams
 * the server response into a temporary file, posts progress text to the handler after every chunk,
 * and renames the file to its final name only when bytes arrived. The thread ends by sending the
 * handler one empty message whose what is the ready code for the mode or the failed code. On
 * failure, an error text is sent just before it.
 */
package nl.selriro.wrnpro.locatie;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// Haalt de OSM-kaart (modus 1) of de Top25-kaart (modus 2) van de server in een eigen thread
public class MapDownload {

    private static final int SET_MESSAGE = 96;
    private static final int TEXT_NORMAL = 1;
    private static final int TEXT_ERROR = 2;
    private static final int DOWNLOAD_OSM_READY = 205;
    private static final int DOWNLOAD_TOP25_READY = 206;
    private static final int DOWNLOAD_MAP_FAILED = 207;

    private Context ctx;
    private Handler handler;
    private int modus;

    public void download(Context c, Handler h, int mode) {
        ctx = c;
        handler = h;
        modus = mode;
        // The thread reads the three fields set just above, so they must be assigned before
        // start().
        new Thread(downloadThread).start();
    }

    private final Runnable downloadThread = new Runnable() {
        @Override
        public void run() {
            String name = ctx.getString(modus == 1 ? R.string.DOWNLOAD_OSM : R.string.DOWNLOAD_TOP25);
            // Mode 1 targets osm.map in the osm folder; every other mode value targets
            // top25.sqlitedb in the maps folder.
            File file = new File(modus == 1 ? F.getDir(ctx, "osm") + "osm.map" : F.getDir(ctx, "maps") + "top25.sqlitedb");
            // Bytes go to a .tmp file next to the target first, so the final name only ever
            // appears through the rename below.
            File temp = new File(file.getPath() + ".tmp");
            // Starts as failed; only a non-empty body that was renamed into place changes it.
            int result = DOWNLOAD_MAP_FAILED;
            try {
                OkHttpClient client = new OkHttpClient.Builder().
                        connectTimeout(60L, TimeUnit.SECONDS).
                        readTimeout(60L, TimeUnit.SECONDS).
                        build();
                // The entity placeholder in the download URL becomes map, and the name parameter
                // picks the map that belongs to the mode.
                String url = Constants.getUrlDownload(ctx).replace("%ENTITYNAME%", "map") + "&name=" + (modus == 1 ? "osm" : "top25");
                try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                    if (response.code() == 200 && response.body() != null) {
                        InputStream in = response.body().byteStream();
                        FileOutputStream out = new FileOutputStream(temp);
                        byte[] buffer = new byte[65536];
                        long total = 0;
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            total += n;
                            // Whole kB after each chunk. After 150000 bytes the text ends in 146
                            // kB, because 150000 / 1024 = 146.48 is cut down by integer division.
                            setMessage(name + ": " + (total / 1024) + " kB", TEXT_NORMAL);
                        }
                        out.close();
                        // An empty body counts as failure, and so does a rename that returns
                        // false.
                        if (total > 0 && temp.renameTo(file)) {
                            result = modus == 1 ? DOWNLOAD_OSM_READY : DOWNLOAD_TOP25_READY;
                        }
                    }
                }
            } catch (Exception e) {
                F.debugLog(ctx, "MapDownload", e);
            }
            // Runs on every path. After a successful rename the temporary file no longer exists,
            // so this only removes what a failed attempt left.
            temp.delete();
            if (result == DOWNLOAD_MAP_FAILED) {
                setMessage(ctx.getString(R.string.DOWNLOAD_FAILED), TEXT_ERROR);
            }
            // Sent last, after all progress and error texts, so the receiver gets the outcome
            // after them.
            handler.sendEmptyMessage(result);
        }
    };

    /**
     * Progress and error texts share SET_MESSAGE; arg1 carries TEXT_NORMAL or TEXT_ERROR to tell
     * them apart.
     */
    private void setMessage(String s, int type) {
        Message message = new Message();
        message.what = SET_MESSAGE;
        message.obj = s;
        message.arg1 = type;
        handler.sendMessage(message);
    }
}
