package nl.selriro.wrnpro.locatie;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.instellingen.Settings;

public class TileProviderLocus implements TileProvider {
	private static final int TILE_WIDTH = 256;
	private static final int TILE_HEIGHT = 256;
    /**
     * Chunk size for copying a tile blob into the output array.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    public static final String TABLE_TILES = "tiles";
    public static final String COL_TILES_TILE_DATA = "image";

    private final SQLiteDatabase mDatabase; 
 
    private final Context ctx;
    private final Settings settings;

    public TileProviderLocus(Context ctx) {
        this.ctx = ctx;
        settings = new Settings(ctx);
        mDatabase = SQLiteDatabase.openDatabase(settings.getKaartnaam(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
    }

    @Override
	public Tile getTile(int x, int y, int zoom) {
    	F.debugLog(ctx, "get locus tile", x + " " + y  + " " + zoom );
    
		// getNativeMaxZoom queries the info table on every call, so each over-zoomed tile runs
		// that query several times.
		if (zoom > getNativeMaxZoom()) {

			// For example, zoom 18 with a native maximum of 16 gives divideBy 4. Tile x 65 maps to
			// parent 16 at offset (65-64)/4*256 = 64, and a 64-pixel square is cut out and scaled
			// back up to 256.
			double divideBy = Math.pow(2, zoom - getNativeMaxZoom());

			int xParent = (int)(x/divideBy);
			int yParent = (int)(y/divideBy);

			byte[] image = readTileImage(xParent, yParent, getNativeMaxZoom());
			if (image == null) return null;

            Bitmap src = BitmapFactory.decodeByteArray(image, 0, image.length);

			int xFragment = (int)((x - xParent * divideBy)/divideBy * TILE_WIDTH);
			int yFragment = (int)((y - yParent * divideBy)/divideBy * TILE_HEIGHT);

			int sWidth = (int) (TILE_WIDTH / divideBy);
			int sHeight = (int) (TILE_HEIGHT / divideBy);

			Bitmap clip = Bitmap.createBitmap(src, xFragment, yFragment, sWidth, sHeight);
			Bitmap newTile = Bitmap.createScaledBitmap(clip, TILE_WIDTH, TILE_HEIGHT, false);
			
			ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
			// Encoded again as PNG because Tile holds encoded image bytes, not a Bitmap.
			newTile.compress(Bitmap.CompressFormat.PNG, 100,dataBuffer);

			byte[] tileData = dataBuffer.toByteArray();
	        return new Tile(TILE_WIDTH, TILE_HEIGHT, tileData);
		} else {
			byte[] image = readTileImage(x, y, zoom);
			return image == null ? null :  new Tile(TILE_WIDTH, TILE_HEIGHT, image);
		}
	}
		
	/**
	 * Returns the stored blob for one tile, or a PNG of the placeholder drawable when no row
	 * matches; null is returned only after an exception.
	 */
	private byte[] readTileImage(int x, int y, int zoom) {
		InputStream in = null;
		try {
			String[] columns = { COL_TILES_TILE_DATA };
			String[] selectionParams = new String[] {
					Integer.toString(x), Integer.toString(y), Integer.toString(17 - zoom) };
			
			Cursor cursor = mDatabase.query(
					TABLE_TILES, columns,  "x=? AND y=? AND z=?", selectionParams,
					null, null, null);
			
			if (cursor.getCount() == 0) {
				cursor.close();
				Bitmap b = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.no_tile)).getBitmap();
				ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
				b.compress(Bitmap.CompressFormat.PNG, 100,dataBuffer);
				return dataBuffer.toByteArray();
			} else {
				cursor.moveToFirst();
				in = new ByteArrayInputStream(cursor.getBlob(0));
				cursor.close();

              	ByteArrayOutputStream baos = new ByteArrayOutputStream();
              	byte[] buffer = new byte[BUFFER_SIZE];
              	int len = 0;
              	while ((len = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
              		baos.write(buffer, 0, len);
              	}
              	baos.flush();
              	return baos.toByteArray();
			}
		} catch (Exception e) {
			F.debugLog(ctx, "getInputStream Locus", e);
			return null;
		}
	}
    
    /**
     * Converts both info values with 17 minus each, keeps the higher one and adds the extra zoom
     * from settings. It returns 20 when the table has no row or the query fails.
     */
    public int getMaxZoom() {
    	int maxZoom = 20;
		try {
			String[] columns = { "minzoom", "maxzoom" };
			Cursor cursor = mDatabase.query( "info", columns, null, null,null, null, null);
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				maxZoom = Math.max(17 - cursor.getInt(0), 17 - cursor.getInt(1));
				maxZoom += settings.getLocusExtraZoom();
			}
	    	cursor.close();
		} catch (Exception e) {
			F.debugLog(ctx, "getMaxZoom", e);
		}

    	return maxZoom;
    }
    
    /**
     * Same conversion as getMaxZoom but keeps the lower value, without extra zoom; it returns 20
     * when there is no row or the query fails.
     */
    public int getMinZoom() {
    	int minZoom = 20;
		try {
			String[] columns = { "minzoom", "maxzoom" };
			Cursor cursor = mDatabase.query( "info", columns, null, null,null, null, null);


			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				minZoom = Math.min(17 - cursor.getInt(0), 17 - cursor.getInt(1));
			}
	    	cursor.close();
		} catch (Exception e) {
			F.debugLog(ctx, "getMinZoom", e);
		}

    	return minZoom;
    }
    
    /**
     * Removes the extra zoom again to get the deepest level the file stores; above it, getTile
     * scales up parent tiles.
     */
    private int getNativeMaxZoom() {
    	return getMaxZoom() - settings.getLocusExtraZoom();
    }
    
    public String getCopyright() {
    	String copyright = "";
		try {
			String[] columns = { "copyright" };
			Cursor cursor = mDatabase.query( "info", columns, null, null,null, null, null);
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				copyright = cursor.getString(0);
			}
	    	cursor.close();
		} catch (Exception e) {
			F.debugLog(ctx, "getCopyright", e);
		}
    	return copyright;
    }
}
