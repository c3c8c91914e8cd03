/*
 * Renders Google Maps tiles with mapsforge from the offline .map file named in the settings and
 * keeps each rendered tile as a PNG on disk under a z/x/y path. The constructor builds the
 * rendering objects and stores them in static fields, so constructing another provider replaces
 * them for every instance. getTile then either returns a cached PNG, or renders the tile, writes
 * it, converts the file to inverted grey under the dark theme, and reads it back as the tile's
 * bytes. Dark and light tiles are kept in separate directories.
 */
package nl.selriro.wrnpro.locatie;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.instellingen.Settings;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.util.IOUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.cache.FileSystemTileCache;
import org.mapsforge.map.layer.queue.JobQueue;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

//TileProvider to get a map from an OSM file
public class TileProviderOSM implements TileProvider
{
    static final String TAG = "TileProviderOSM";
    private final Context ctx;
    private final Settings settings;
    private static DisplayModel displayModel;
    private static MapFile mapFile;
    private static DatabaseRenderer databaseRenderer;
    private static RenderThemeFuture renderThemeFuture;
    private static JobQueue<RendererJob> jobQueue;
    
    public TileProviderOSM(Context ctx)  //constructor
    {
        this.ctx = ctx;
        settings = new Settings(ctx);
        // ctx must be an Activity here; any other Context fails the cast.
        AndroidGraphicFactory.createInstance(((Activity) ctx).getApplication());

        final AndroidGraphicFactory graphicFactory = AndroidGraphicFactory.INSTANCE;

        // Under the dark theme the cache path gets an "inverted" suffix, matching the directory
        // that getTileFilename builds.
        File tileCacheFile = new File(F.getDir(ctx, ".tilecache") + "OSM" +
                (settings.darkThemeSelected() ? "inverted" : "") + "/mapcache.ser");
        final FileSystemTileCache tileCache = new FileSystemTileCache(2000, tileCacheFile, graphicFactory);

        //Initialize render objects
        
        //Build a model
        displayModel = new DisplayModel();
        displayModel.setUserScaleFactor(.5f);
        // 256 matches the tile size used for the mapsforge tile and for the returned Google tile
        // in getTile.
        displayModel.setFixedTileSize(256);
        MapViewPosition mapViewPosition = new MapViewPosition(displayModel);
        
        //Build a queue
        jobQueue = new JobQueue<>(mapViewPosition, displayModel);
        
        //Build a map
        mapFile = new MapFile(new File(settings.getKaartnaam()));

        //Build a datastore
        final MultiMapDataStore mapDataStore = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);
        mapDataStore.addMapDataStore(mapFile, false, false);

        //Build a renderer
        databaseRenderer = new DatabaseRenderer(mapDataStore, graphicFactory, tileCache, null, true, false, null);

        //Build a theme
        InternalRenderTheme renderTheme = InternalRenderTheme.OSMARENDER;
        renderThemeFuture = new RenderThemeFuture(graphicFactory, renderTheme, displayModel);
        // run() rather than start() loads the theme on the calling thread, so the theme future is
        // complete before the constructor returns.
        new Thread(renderThemeFuture).run();
    }

    /**
     * Synchronized on this instance, so one provider renders one tile at a time, while the static
     * render objects are shared by all providers.
     */
    @Override
    public synchronized Tile getTile(int x, int y, int z)
    {
        //Find bounds for this tile
        org.mapsforge.core.model.Tile tile = new org.mapsforge.core.model.Tile (x, y, (byte) z, 256);

        //Add renderJob to the queue
        RendererJob rendererJob = new RendererJob(tile, mapFile, renderThemeFuture, displayModel, 1, false, false);
        // The job is queued first and taken back out with jobQueue.get() on both the cached and
        // the rendering path; the outer finally removes it in every case.
        jobQueue.add(rendererJob);

        try
        {
            //See if the tile is in the cache
            String filename = getTileFilename(x, y, z);
            // On a cache hit the queued job is still taken out, but nothing is rendered and the
            // stored PNG bytes are returned.
            if (new File(filename).exists())
            {
                jobQueue.get();
                byte[] bytes = readFile(filename);
                    
                return new Tile(256, 256, bytes);
            }

            //render the tile
            FileOutputStream fos = null;
            Tile tileResult = null;

            try
            {
                // Opening the stream creates or truncates the cache file before rendering starts.
                fos = new FileOutputStream(filename, false);
                rendererJob = jobQueue.get();

                TileBitmap bitmap = databaseRenderer.executeJob(rendererJob);

                // With no bitmap the file is empty, so it is closed and deleted so that a later
                // request renders this tile again.
                if (bitmap == null)
                {
                    IOUtils.closeQuietly(fos);
                    new File(filename).delete();
                    return null;
                }

                bitmap.compress(fos);
            }
            catch (IOException e)
            {
                F.debugLog(ctx, TAG, "Caching error: " + e.toString());
            }
            finally
            {
                // Runs after success and after an IOException alike; the stream must be closed
                // before the file is decoded and read again.
                IOUtils.closeQuietly(fos);
                
                //Invert if necessary
                if (settings.darkThemeSelected())
                {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // setPixels below needs a mutable bitmap in a 32-bit format.
                    options.inMutable = true;
                    
                    Bitmap bmp = BitmapFactory.decodeFile(filename, options);

                    int[] pixels = new int[256*256];
                    bmp.getPixels(pixels, 0, 256, 0, 0, 256, 256);
                    
                    for (int i = 0; i < 256*256; i++)
                    {
                        int rgb = pixels[i];

                        //keep alpha (transparency)
                        int a = rgb >>> 24;

                        //invert graylevel
                        int r = (rgb >> 16) & 0xFF;
                        int g = (rgb >> 8) & 0xFF;
                        int b = rgb & 0xFF;
                        //get grey value
                        float df = 0.213f * r + 0.715f * g + 0.072f * b;
                        int d = (int) df;
                        d = 255 - d;

                        //write the new pixel into the array
                        pixels[i] = (a << 24) | (d << 16) | (d << 8) | d;
                    }

                    bmp.setPixels(pixels, 0, 256, 0, 0, 256, 256);

                    File f = new File(filename);
                    FileOutputStream fout = new FileOutputStream(f);
                    // The inverted image overwrites the cache file, so later cache hits in the
                    // inverted directory return it without converting again.
                    bmp.compress(Bitmap.CompressFormat.PNG, 95, fout);
                    fout.flush();
                    fout.close();
                }

                // Both paths end here, and the tile's bytes are whatever file is now on disk.
                byte[] bytes = readFile(filename);
                
                tileResult = new Tile(256, 256, bytes);
            }

            return tileResult;
        }
        catch (Throwable t)    //error with the renderer job
        {
            F.debugLog(ctx, TAG, "OSM error: " + t.toString());
            return null;
        }
        finally
        {
            // Removes the job, even when a return or an exception leaves the try.
            jobQueue.remove(rendererJob);
        }
    }

    //Read the.png file on the filesystem into a byte array
    private byte[] readFile(String filename)
    {
        File f = new File(filename);
        // The buffer is sized from the file length; a missing file has length 0, the open fails
        // and is logged, and an empty array is returned.
        byte[] buffer = new byte[(int) f.length()];
        try
        {
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(f));
            inputStream.read(buffer,0,buffer.length);
            inputStream.close();
        }
        catch (Exception e)
        {
            F.debugLog(ctx, TAG, "OSM read error: " + e.toString());
        }
        
        return buffer;
    }

    //construct filename from tile coordinates
    private synchronized String getTileFilename(long x, long y, int z)
    {
        // For z=12, x=2104, y=1345 under the light theme this gives the .tilecache directory
        // followed by OSM/12/2104 and then /1345.png.
        String filenamePart = F.getDir(ctx, ".tilecache") + "OSM" +
                (settings.darkThemeSelected() ? "inverted" : "") + "/" + z + "/" + x;
        
        File f = new File(filenamePart);
        
        //make the directory if it doesn't exist yet
        if (!f.exists()) f.mkdirs();
        
        return filenamePart + "/" + y + ".png";
    }

}
