package nl.selriro.wrnpro.domein;

import android.content.Context;

import java.io.Serializable;

public class TempMarker implements Serializable {

    private static final long serialVersionUID = 1L;

    private final double lat, lon;

    // de Context wordt niet bewaard: de markers gaan geserialiseerd in de instance state van de kaart
    public TempMarker(Context ctx, double lat, double lon, String descr) {

        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
