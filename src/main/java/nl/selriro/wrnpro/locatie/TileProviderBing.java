/*
 * Supplies URLs of 256-pixel map tiles from a Bing tile server. The map type picks the URL
 * pattern, a random server number from 0 to 3 fills one placeholder, and the tile position encoded
 * as a quadkey fills the other.
 */
package nl.selriro.wrnpro.locatie;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

public class TileProviderBing extends UrlTileProvider {
    private final Random random = new Random();
    
    private final int mapType;

    public TileProviderBing(int type) {
        super(256, 256);
        this.mapType = type;
    }
    
    @Override
    public URL getTileUrl(int x, int y, int z) {

        /* Define the URL pattern for the tile images */
        String pattern = "";
        // Only types 5 and 6 select a pattern.
        switch(mapType) {
        case 5: pattern = "https://t{servernumber}.ssl.ak.dynamic.tiles.virtualearth.net/comp/ch/{quad}?mkt=nl-NL&it=G,OBX,RL&shading=hill&n=z&og=399&c4w=1&osm=1"; break;
        case 6: pattern = "https://t{servernumber}.ssl.ak.dynamic.tiles.virtualearth.net/comp/ch/{quad}?mkt=nl-NL&it=A,G,RL&shading=hill&n=z&og=399&c4w=1&osm=1"; break;
        }

        String url = pattern.replace("{servernumber}", Integer.toString(random.nextInt(4)));
        url = url.replace("{quad}", TileXYToQuadKey(x, y, z));

        /* Return URL of the tile */
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

	/**
	 * Builds one base-4 digit per zoom level, starting from the highest bit: a set x bit adds 1
	 * and a set y bit adds 2. For example, x=3, y=5 at level 3 give "213".
	 */
	public String TileXYToQuadKey(int tileX, int tileY, int levelOfDetail)
	{
		StringBuilder quadKey = new StringBuilder();
		for (int i = levelOfDetail; i > 0; i--)
		{
			char digit = '0';
			int mask = 1 << (i - 1);
			if ((tileX & mask) != 0)
			{
				digit++;
			}
			if ((tileY & mask) != 0)
			{
			    digit++;
			    digit++;
			}
			quadKey.append(digit);
		}
		return quadKey.toString();
	}    
}
