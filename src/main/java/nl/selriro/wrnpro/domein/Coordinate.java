/*
 * Holds a point as latitude and longitude in degrees, with accuracy, height and time fields, and
 * converts it between three grids chosen by the grid setting: 0 is WGS84 in one of three degree
 * notations, 1 is RD and 2 is Lambert 1972. set(Context, String) parses text in the current grid
 * back into degrees. toString and toStringForDisplay format it, passing RD and Lambert values
 * through toRD or toLambert1972 and their range checks first. The text that toString writes uses
 * the separators and hemisphere words that set splits on, so the two must change together. The
 * public formatting methods check isValid first, and the 0,0 point that failed parses leave behind
 * counts as invalid.
 */
package nl.selriro.wrnpro.domein;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.os.Build;

import java.io.Serializable;
import java.text.DecimalFormat;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.instellingen.Settings;
import nl.selriro.wrnpro.locatie.MyLocationService;

public class Coordinate implements Serializable {

    /**
     * Fixed, so serialized instances keep loading as long as the field layout stays compatible.
     */
    private static final long serialVersionUID = 6965691115825909978L;

    /**
     * Degrees, positive for north and east; WGS84 text shows the hemisphere as a word prefix, not
     * a sign. Height is whatever Location.getAltitude or a constructor supplied.
     */
    private double latitude = 0, longitude = 0, height = 0;
    /**
     * Whole metres, truncated from float wherever a float is given; 0 means no accuracy text is
     * shown.
     */
    private int accuracy = 0;
    /**
     * Filled from Location.getTime only on API 16 and below; set(lat, lon) resets it to 0.
     */
    private long timestamp;
    /**
     * Filled from Location only on API 17 and up; set(Coordinate) does not copy it, while the copy
     * constructor does.
     */
    private long elapsedRealtimeNanos;


    /**
     * Copies all six fields, including elapsedRealtimeNanos; a null argument throws.
     */
    public Coordinate(Coordinate _coord) {

        latitude = _coord.getLatitude();
        longitude = _coord.getLongitude();
        accuracy = _coord.getAccuracy();
        height = _coord.getHeight();
        timestamp = _coord.getTimestamp();
        elapsedRealtimeNanos = _coord.getElapsedRealtimeNanos();
    }

    public Coordinate(String lat, String lon) {

        latitude = F.toDoubleSafe(lat);
        longitude = F.toDoubleSafe(lon);
        accuracy = 0;
    }

    /**
     * Sets timestamp but leaves elapsedRealtimeNanos at 0.
     */
    public Coordinate(double lat, double lon, int accuracy, double height, long timestamp) {

        latitude = lat;
        longitude = lon;
        this.accuracy = accuracy;
        this.height = height;
        setTimestamp(timestamp);
    }

    /**
     * getElapsedRealtimeNanos exists only from API 17, hence the annotation and the SDK check
     * below, which fills exactly one of timestamp and elapsedRealtimeNanos. Accuracy is truncated,
     * so 7.8 m is stored as 7.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public Coordinate(Location location) {

        latitude = location.getLatitude();
        longitude = location.getLongitude();
        height = location.getAltitude();
        accuracy = (int) location.getAccuracy();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            timestamp = location.getTime();
        } else {
            elapsedRealtimeNanos = location.getElapsedRealtimeNanos();
        }
    }

    public Coordinate(double lat, double lon, int accuracy, double height) {

        latitude = lat;
        longitude = lon;
        this.accuracy = accuracy;
        this.height = height;
    }

    public Coordinate(double lat, double lon, int accuracy) {

        latitude = lat;
        longitude = lon;
        this.accuracy = accuracy;
    }

    public Coordinate(double lat, double lon) {

        latitude = lat;
        longitude = lon;
        this.accuracy = 0;
    }

    /**
     * All zero, which isValid rejects, so a default Coordinate displays as invalid or as waiting
     * for a fix.
     */
    public Coordinate() {

        this(0, 0, 0, 0);
    }

    /**
     * Parses text in the grid currently chosen in Settings; a grid value other than 0 to 2 leaves
     * the point at 0,0.
     */
    public Coordinate(Context cx, String location) {
        set(cx, location);

    }

    public long getTimestamp() {

        return timestamp;
    }

    public void setTimestamp(long timestamp) {

        this.timestamp = timestamp;
    }

    public double getLatitude() {

        return latitude;
    }

    public void setLatitude(double lat) {

        latitude = lat;
    }

    public double getLongitude() {

        return longitude;
    }

    public void setLongitude(double lon) {

        longitude = lon;
    }

    public int getAccuracy() {

        return accuracy;
    }

    /**
     * Truncates toward zero: 4.9 becomes 4, and values under 1 m become 0, which hides the
     * accuracy text.
     */
    public void setAccuracy(float acc) {

        accuracy = (int) acc;
    }

    public double getHeight() {

        return height;
    }


    /**
     * Aliases for getTimestamp and setTimestamp; both read and write the same field.
     */
    public long getTime() {

        return timestamp;
    }

    public void setTime(long time) {

        this.timestamp = time;
    }

    public long getElapsedRealtimeNanos() {
        return elapsedRealtimeNanos;
    }

    public void setElapsedRealtimeNanos(long elapsedRealtimeNanos) {

        this.elapsedRealtimeNanos = elapsedRealtimeNanos;
    }


    /**
     * Copies every field except elapsedRealtimeNanos, which keeps its previous value.
     */
    public void set(Coordinate c) {
        latitude = c.latitude;
        longitude = c.longitude;
        accuracy = c.accuracy;
        height = c.height;
        timestamp = c.timestamp;
    }

    /**
     * Also clears accuracy, height and timestamp. The richer overloads below call this first and
     * then overwrite, so that order must be kept.
     */
    public void set(double lat, double lon) {
        latitude = lat;
        longitude = lon;
        accuracy = 0;
        height = 0;
        timestamp = 0;
    }

    public void set(double lat, double lon, int accuracy) {
        set(lat, lon);
        this.accuracy = accuracy;
    }

    public void set(double lat, double lon, int accuracy, double height) {
        set(lat, lon, accuracy);
        this.height = height;
    }

    public void set(Context ctx, String location) {

        // Settings is read on each call, so a changed grid choice takes effect on the next parse.
        Settings settings = new Settings(ctx);
        int gridtype = settings.getGrid();

        String[] loc;
        Coordinate c;
        switch (gridtype) {
            case 0: // WGS84, as toString writes it in each notation: per half the hemisphere, the degrees and any minutes and seconds
                // Splits on runs of spaces, degree signs, apostrophes and quotes. The tokens are
                // then the hemisphere word and the numbers for latitude, followed by the same for
                // longitude.
                loc = location.split("[ \u00b0'\"]+");
                double lat = 0, lon = 0;
                try {
                    // n is the number of tokens per half. The loop runs from the smallest unit up
                    // to the degrees, dividing the running value by 60 at each step. For N 52° 9'
                    // 24.5" E 5° 23' 26.2", n is 4 and latitude goes 24.5, then 9.40833, then
                    // 52.15681; a decimal-degree string gives n 2 and a single step.
                    int n = loc.length / 2;
                    for (int i = n - 1; i > 0; i--) {
                        lat = lat / 60 + Double.parseDouble(loc[i]);
                        lon = lon / 60 + Double.parseDouble(loc[n + i]);
                    }
                    // Compared with the same localized words that latPrefix and lonPrefix write;
                    // any other word leaves the value positive.
                    if (loc[0].equals(ctx.getString(R.string.SOUTH))) lat = -lat;
                    if (loc[n].equals(ctx.getString(R.string.WEST))) lon = -lon;
                } catch (Exception e) {
                    lat = 0;
                    lon = 0;
                }
                set(lat, lon);
                break;
            case 1: // RD
                // Splits on ", ", matching the " , " separator that toString writes. Dots are then
                // removed so kilometres with three decimals become metres, e.g. 155.000 becomes
                // 155000.
                loc = location.split(", ");
                try {
                    // Worked case: 155000, 463000 gives zero offsets in fromRD and ends at about
                    // 52.155173, 5.387203, the reference point that toRD subtracts.
                    c = fromRD(F.toIntSafe(loc[0].replace(".", "")), F.toIntSafe(loc[1].replace(".", "")));
                    set(c.getLatitude(), c.getLongitude());
                } catch (Exception e) {
                    set(0, 0);
                }
                break;
            case 2: // Lambert 1972
                loc = location.split(", ");
                try {
                    // Decimal commas become dots before parsing; unlike the RD case, no range
                    // check runs before fromLambert.
                    c = fromLambert(F.toDoubleSafe(loc[0].replace(",", ".")), F.toDoubleSafe(loc[1].replace(",", ".")));
                    set(c.getLatitude(), c.getLongitude());
                } catch (Exception e) {
                    set(0, 0);
                }
                break;
        }
    }

    public boolean equals(Coordinate c) {
        // Compares only latitude and longitude, with exact double equality; accuracy, height and
        // times are ignored, and a null argument throws.
        return (longitude == c.longitude && latitude == c.latitude);
    }


    /**
     * Reads the grid from Settings and never breaks the line. An invalid point shows the
     * waiting-for-fix text instead of the invalid-coordinate text that toString gives.
     */
    public String toStringForDisplay(Context ctx, boolean incaccuracy, boolean asklocation) {
        Settings settings = new Settings(ctx);
        return toStringForDisplay(ctx, settings.getGrid(), incaccuracy, asklocation);
    }

    private String toStringForDisplay(Context ctx, int gridtype, boolean incaccuracy, boolean asklocation) {

        if (!isValid()) {
            return ctx.getString(R.string.WAIT_FOR_FIX);
        } else {
            return toString(ctx, gridtype, incaccuracy, asklocation, false);
        }
    }


    public String toString(Context ctx, boolean incaccuracy, boolean asklocation, boolean dolinebreak) {

        Settings settings = new Settings(ctx);
        return toString(ctx, settings.getGrid(), incaccuracy, asklocation, dolinebreak);
    }

    private String toString(Context ctx, int gridtype, boolean incaccuracy, boolean asklocation, boolean dolinebreak) {

        // Validity is checked before reliability, so an invalid point reports invalid even when
        // asklocation is set.
        if (!isValid()) {
            return ctx.getString(R.string.INVALID_COORD);
        }
        if (asklocation && !MyLocationService.isLocationReliable(ctx)) {
            return ctx.getString(R.string.LOCATION_UNCERTAIN);
        }
        // Null here means the RD or Lambert value fell outside its range box. The string then
        // stays empty, though accuracy may still be appended.
        String[] loc = this.toString(ctx, gridtype);
        String str = "";
        if (loc != null) {
            switch (gridtype) {
                case 0: // WGS84
                    // WGS84 halves are joined by a space, RD and Lambert halves by " , ", the
                    // separator that set splits on.
                    str = loc[0] + (dolinebreak ? "\n" : " ") + loc[1];
                    break;
                case 1: // RD
                case 2: // Lambert 1972
                    str = loc[0] + ((dolinebreak) ? "\n" : " , ") + loc[1];
                    break;
            }
        }
        // Appended directly after the last coordinate, with no space in between.
        if (incaccuracy) {
            str += accuracy(ctx);
        }
        return str;
    }

    /**
     * Returns "(±12m)" for accuracy 12, but only when MyLocationService reports the location as
     * reliable and accuracy is above 0; otherwise it returns an empty string.
     */
    public String accuracy(Context ctx) {/* toon de accuracy alleen als er een vast is */
        String result = "";
        if (!MyLocationService.isLocationReliable(ctx)) {
            result = "";
        } else if (accuracy > 0) {
            result = "(\u00B1" + accuracy + "m)";
        }
        return result;
    }

    /**
     * Returns the two halves for the grid, or null when an RD or Lambert result fails its isValid
     * box; a grid value other than 0 to 2 gives an array of two nulls.
     */
    private String[] toString(Context ctx, int gridtype) {

        String[] loc = new String[2];
        RD rd;
        Lambert1972 lambert;
        DecimalFormat df;
        switch (gridtype) {
            case 0: // WGS84
                Settings settings = new Settings(ctx);
                // The notation key picks decimal degrees, degrees with decimal minutes, or
                // degrees, minutes and decimal seconds; an unknown key falls through to decimal
                // degrees.
                switch (settings.getLatlongNotatie()) {
                    /* wgs84 is in fact a three-dimensional system using geocentric cartesian coordinates (X, Y, Z) in a right-handed, conventional terrestrial coordinate system .. */
                    /* but normally we use the degrees latitude and longitude (although not that strict in defintion) */
                    case "gdecim":
                    default:
                        F.setDecimalSeperator(Constants.wgsdf_dg);
                        // Magnitude only; the hemisphere word carries the sign, and set parses it
                        // back.
                        loc[0] = latPrefix(ctx, latitude) + " " + Constants.wgsdf_dg.format(Math.abs(latitude));
                        loc[1] = lonPrefix(ctx, longitude) + " " + Constants.wgsdf_dg.format(Math.abs(longitude));
                        break;
                    case "gdm":
                        F.setDecimalSeperator(Constants.wgsdf_gdm);
                        int latdeg = (int) Math.abs(latitude);
                        int londeg = (int) Math.abs(longitude);
                        // Minutes are the fractional degrees times 60: 52.156806 gives 52° and
                        // 9.40836'.
                        loc[0] = latPrefix(ctx, latitude) + " " + Integer.toString(latdeg) + "\u00b0 " + Constants.wgsdf_gdm.format((Math.abs(latitude) - (int) Math.abs(latitude)) * 60) + "'";
                        loc[1] = lonPrefix(ctx, longitude) + " " + Integer.toString(londeg) + "\u00b0 " + Constants.wgsdf_gdm.format((Math.abs(longitude) - (int) Math.abs(longitude)) * 60) + "'";
                        break;
                    case "gms":
                        F.setDecimalSeperator(Constants.wgsdf_gms);
                        int latdeg1 = (int) Math.abs(latitude);
                        // Minutes are truncated and the rest becomes seconds: 52.156806 gives 52°,
                        // 9' and (9.40836 - 9) * 60 = 24.50". Unlike gdm there is no space after
                        // the degree sign; the split in set handles both forms.
                        int latmin1 = (int) ((Math.abs(latitude) - (int) Math.abs(latitude)) * 60);
                        int londeg1 = (int) Math.abs(longitude);
                        int lonmin1 = (int) ((Math.abs(longitude) - (int) Math.abs(longitude)) * 60);
                        loc[0] = latPrefix(ctx, latitude) + " " + Integer.toString(latdeg1) + "\u00b0" + Integer.toString(latmin1) + "'" + Constants.wgsdf_gms.format(((Math.abs(latitude) - (int) Math.abs(latitude)) * 60 - latmin1) * 60) + "\"";
                        loc[1] = lonPrefix(ctx, longitude) + " " + Integer.toString(londeg1) + "\u00b0" + Integer.toString(lonmin1) + "'" + Constants.wgsdf_gms.format(((Math.abs(longitude) - (int) Math.abs(longitude)) * 60 - lonmin1) * 60) + "\"";
                        break;
                }
                break;
            case 1: // RD
                rd = toRD();
                if (!isValid(rd)) {
                    return null;
                }
                df = new DecimalFormat("000.000");/* in meters, afgeronde kilometers */
                // Metres become kilometres with three decimals and at least three integer digits:
                // 155000 gives 155.000 and 85000 gives 085.000. A locale comma is turned into a
                // dot.
                loc[0] = df.format((double) rd.x / 1000).replace(",", ".");
                loc[1] = df.format((double) rd.y / 1000).replace(",", ".");
                break;
            case 2: // Lambert 1972
                lambert = toLambert1972();
                if (!isValid(lambert)) {
                    return null;
                }
                // Lambert metres with three decimals, with commas again turned into dots.
                df = new DecimalFormat("0.000");
                loc[0] = df.format(lambert.x).replace(",", ".");
                loc[1] = df.format(lambert.y).replace(",", ".");
                break;
        }
        return loc;
    }

    /**
     * Same metre box that fromRD checks. toRD maps points outside its own box to 0,0, and the y of
     * 0 fails here.
     */
    public static boolean isValid(RD rd) {
        return (rd.x >= 0 && rd.x <= 290000 && rd.y >= 290000 && rd.y <= 630000);
    }

    /**
     * Both axes must lie in 0 to 300000 metres, inclusive.
     */
    public static boolean isValid(Lambert1972 lam) {
        return (lam.x >= 0 && lam.x <= 300000 && lam.y >= 0 && lam.y <= 300000);
    }

    public boolean isValid() {

        // Requires both ranges and rejects exactly 0,0, which default and failed parses produce.
        // It also rejects points that F.afstandInMeters puts under 5 from 52.1567, 5.39.
        if (isValidLon() && isValidLat() && !(latitude == 0 && longitude == 0)) {
            if (F.afstandInMeters(this, new Coordinate(52.1567, 5.39)) < 5) { /* test om'n lamme GPS te vangen */
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean isValidLon() {

        // Bounds are inclusive, so exactly -180 and 180 pass.
        if (longitude < -180.0 || longitude > 180.0) {
            return false;
        }
        return true;
    }

    public boolean isValidLat() {

        if (latitude < -90.0 || latitude > 90.0) {
            return false;
        }
        return true;
    }

    private String latPrefix(Context ctx, double lat) {
        // Zero counts as north; lonPrefix likewise treats 0 as east.
        return ctx.getString((lat >= 0) ? R.string.NORTH : R.string.SOUTH);
    }

    private String lonPrefix(Context ctx, double lon) {
        return ctx.getString((lon >= 0) ? R.string.EAST : R.string.WEST);
    }

    /**
     * RD grid position in whole metres.
     */
    public static class RD {

        public int x, y;

        public RD(int x, int y) {

            this.x = x;
            this.y = y;
        }
    }

    /**
     * Lambert 1972 position in metres, as doubles.
     */
    public static class Lambert1972 {

        public double x, y;

        public Lambert1972(double x, double y) {

            this.x = x;
            this.y = y;
        }
    }

    public static Coordinate fromRD(int x, int y) {

        // calculates Latitude and Longitude from RD-coordinates (to WGS84)
        // X,Y in meters, Lat,Lon in degrees.

        double dX = 0, dY = 0, Lat = 0, Lng = 0, SomN = 0, SomE = 0, dLatSec = 0, dLngSec = 0;
        Coordinate c;
        try {
            // Out-of-box input returns a default, invalid Coordinate instead of evaluating the
            // polynomial.
            if ( // RD valid?
                    x < 0 || x > 290000 || y < 290000 || y > 630000) {
                return new Coordinate();
            }
            // Offsets from the origin 155000, 463000 in units of 100 km, so an x of 255000 gives
            // dX 1.
            dX = (x - 155000.0) * Math.pow(10, -5);
            dY = (y - 463000.0) * Math.pow(10, -5);

            // Both sums give arc seconds; they are divided by 3600 below and added to the base
            // latitude and longitude.
            SomN = (3236.0331637 * dY) +
                    (-32.5915821 * dX * dX) +
                    (-0.2472814 * dY * dY) +
                    (-0.8501341 * dX * dX * dY) +
                    (-0.0655238 * dY * dY * dY) +
                    (0.0052771 * dX * dX * dX * dX) +
                    (-0.0171137 * dX * dX * dY * dY) +
                    (3.71e-05 * dY * dY * dY * dY) +
                    (0.0003314 * dX * dX * dX * dX * dY) +
                    (-0.0003859 * dX * dX * dY * dY * dY) +
                    (1.43e-05 * dX * dX * dX * dX * dY * dY) +
                    (-9e-06 * dX * dX * dY * dY * dY * dY);
            SomE = (5261.3028966 * dX) +
                    (105.9780241 * dX * dY) +
                    (-0.8192156 * dX * dX * dX) +
                    (2.4576469 * dX * dY * dY) +
                    (-0.0560092 * dX * dX * dX * dY) +
                    (0.0560089 * dX * dY * dY * dY) +
                    (0.0002574 * dX * dX * dX * dX * dX) +
                    (-0.0025614 * dX * dX * dX * dY * dY) +
                    (0.001277 * dX * dY * dY * dY * dY) +
                    (2.93e-05 * dX * dX * dX * dX * dX * dY) +
                    (-9.73e-05 * dX * dX * dX * dY * dY * dY) +
                    (2.91e-05 * dX * dY * dY * dY * dY * dY);

            Lat = 52.156160556 + (SomN / 3600);
            Lng = 5.387638889 + (SomE / 3600);

            // A small correction computed from the first-pass position, scaled by 0.00001 and
            // added. At the origin it moves latitude by about -0.000987 and longitude by about
            // -0.000435.
            dLatSec = -96.862 - (11.714 * (Lat - 52)) - (0.125 * (Lng - 5));
            dLngSec = (0.329 * (Lat - 52)) - 37.902 - (14.667 * (Lng - 5));

            Lat = Lat + (dLatSec * 0.00001);
            Lng = Lng + (dLngSec * 0.00001);
            c = new Coordinate(Lat, Lng);


        } catch (Exception e) {
            c = new Coordinate();
        }
        return (c);
    }

    public static Coordinate fromLambert(double x, double y) {

        // Same ellipsoid and projection constants as toLambert1972; both must change together or
        // round trips drift. The math is the Lambert conformal conic with two standard parallels.
        double eLambert = Math.sqrt(0.006722670022333322); // excentriciteit van de ellipsoide
        double e2Lambert = eLambert * eLambert;
        double eDeel2Lambert = eLambert / 2;
        double aBesselLambert = 6378388; //halve grote as

        double fi0Lambert = 90.0; //breedte cFrom.
        double fiGrns1Lambert = 49.83333367; //breedte grns1.
        double fiGrns2Lambert = 51.166664006; //breedte grns2.
        double lam0Lambert = 4.367158666; //lengte cFrom.
        double Y0Lambert = 150000.013; //x0
        double X0Lambert = 5400088.438; //y0

        fi0Lambert = F.grd2rad(fi0Lambert);
        fiGrns1Lambert = F.grd2rad(fiGrns1Lambert);
        fiGrns2Lambert = F.grd2rad(fiGrns2Lambert);
        lam0Lambert = F.grd2rad(lam0Lambert);

        double m1Lambert = Math.cos(fiGrns1Lambert) / Math.sqrt(1 - e2Lambert * Math.sin(fiGrns1Lambert) * Math.sin(fiGrns1Lambert));
        double m2Lambert = Math.cos(fiGrns2Lambert) / Math.sqrt(1 - e2Lambert * Math.sin(fiGrns2Lambert) * Math.sin(fiGrns2Lambert));
        double t1Lambert = Math.tan(Math.PI / 4 - fiGrns1Lambert / 2) / Math.pow((1 - eLambert * Math.sin(fiGrns1Lambert)) / (1 + eLambert * Math.sin(fiGrns1Lambert)), eDeel2Lambert);
        double t2Lambert = Math.tan(Math.PI / 4 - fiGrns2Lambert / 2) / Math.pow((1 - eLambert * Math.sin(fiGrns2Lambert)) / (1 + eLambert * Math.sin(fiGrns2Lambert)), eDeel2Lambert);
        double t0Lambert = Math.tan(Math.PI / 4 - fi0Lambert / 2) / Math.pow((1 - eLambert * Math.sin(fi0Lambert)) / (1 + eLambert * Math.sin(fi0Lambert)), eDeel2Lambert);
        // n is the cone constant derived from the two standard parallels; F is the scale factor
        // built on it.
        double nLambert = (Math.log(m1Lambert) - Math.log(m2Lambert)) / (Math.log(t1Lambert) - Math.log(t2Lambert));
        double FLambert = m1Lambert / (nLambert * Math.pow(t1Lambert, nLambert));
        // With fi0 at 90°, t0 is tan(0), about 0, so rH is about 0 and the apex sits at the pole;
        // X0 supplies the northing offset.
        double rHLambert = FLambert * Math.pow(t0Lambert, nLambert) * aBesselLambert;
        // r0 is the point's distance from the cone apex in the grid; the angle below is its
        // bearing divided by n, which gives longitude.
        double r0Lambert = Math.sqrt((x - Y0Lambert) * (x - Y0Lambert) + (rHLambert - (y - X0Lambert)) * (rHLambert - (y - X0Lambert)));
        double rLambert = Math.pow(r0Lambert / (aBesselLambert * FLambert), 1 / nLambert);
        double tetaLambert = lam0Lambert + Math.atan((x - Y0Lambert) / (rHLambert - (y - X0Lambert))) / nLambert;
        double fiLambert = (Math.PI / 2) - (2 * Math.atan(rLambert));

        // Latitude has no closed form on the ellipsoid, so ten fixed-point steps refine it from
        // the spherical first guess.
        for (int i = 0; i < 10; i++) {
            fiLambert = (Math.PI / 2) - (2 * Math.atan(rLambert * Math.pow((1 - eLambert * Math.sin(fiLambert)) / (1 + eLambert * Math.sin(fiLambert)), eDeel2Lambert)));
        }

        // No range check: out-of-area input still yields a coordinate, which is left for isValid
        // to judge.
        return new Coordinate(F.rad2grd(fiLambert), F.rad2grd(tetaLambert));
    }

    public Lambert1972 toLambert1972() {

        double eLambert = Math.sqrt(0.006722670022333322); // excentriciteit van de ellipsoide
        double e2Lambert = eLambert * eLambert;
        double eDeel2Lambert = eLambert / 2;
        double aBesselLambert = 6378388; //halve grote as

        double fi0Lambert = 90.0; //breedte cFrom.
        double fiGrns1Lambert = 49.83333367; //breedte grns1.
        double fiGrns2Lambert = 51.166664006; //breedte grns2.
        double lam0Lambert = 4.367158666; //lengte cFrom.
        double Y0Lambert = 150000.013; //x0
        double X0Lambert = 5400088.438; //y0

        fi0Lambert = F.grd2rad(fi0Lambert);
        fiGrns1Lambert = F.grd2rad(fiGrns1Lambert);
        fiGrns2Lambert = F.grd2rad(fiGrns2Lambert);
        lam0Lambert = F.grd2rad(lam0Lambert);

        double m1Lambert = Math.cos(fiGrns1Lambert) / Math.sqrt(1 - e2Lambert * Math.sin(fiGrns1Lambert) * Math.sin(fiGrns1Lambert));
        double m2Lambert = Math.cos(fiGrns2Lambert) / Math.sqrt(1 - e2Lambert * Math.sin(fiGrns2Lambert) * Math.sin(fiGrns2Lambert));
        double t1Lambert = Math.tan(Math.PI / 4 - fiGrns1Lambert / 2) / Math.pow((1 - eLambert * Math.sin(fiGrns1Lambert)) / (1 + eLambert * Math.sin(fiGrns1Lambert)), eDeel2Lambert);
        double t2Lambert = Math.tan(Math.PI / 4 - fiGrns2Lambert / 2) / Math.pow((1 - eLambert * Math.sin(fiGrns2Lambert)) / (1 + eLambert * Math.sin(fiGrns2Lambert)), eDeel2Lambert);
        double t0Lambert = Math.tan(Math.PI / 4 - fi0Lambert / 2) / Math.pow((1 - eLambert * Math.sin(fi0Lambert)) / (1 + eLambert * Math.sin(fi0Lambert)), eDeel2Lambert);
        double nLambert = (Math.log(m1Lambert) - Math.log(m2Lambert)) / (Math.log(t1Lambert) - Math.log(t2Lambert));
        double FLambert = m1Lambert / (nLambert * Math.pow(t1Lambert, nLambert));
        double rHLambert = FLambert * Math.pow(t0Lambert, nLambert) * aBesselLambert;

        // Forward projection of this point: t comes from its latitude, and the radius r and the
        // angle from its longitude offset against lam0.
        double fiGdeg = latitude;
        double lamGdeg = longitude;
        double fiLambert = F.grd2rad(fiGdeg);
        double lamLambert = F.grd2rad(lamGdeg);
        double tLambert = Math.tan(Math.PI / 4 - fiLambert / 2) / Math.pow(((1 - eLambert * Math.sin(fiLambert)) / (1 + eLambert * Math.sin(fiLambert))), eDeel2Lambert);
        double rLambert = aBesselLambert * FLambert * Math.pow(tLambert, nLambert);
        double tetaLambert = nLambert * (lamLambert - lam0Lambert);
        double xLambert = Y0Lambert + rLambert * Math.sin(tetaLambert);
        // No range check here; toString applies isValid(Lambert1972) to the result.
        double yLambert = X0Lambert + rHLambert - rLambert * Math.cos(tetaLambert);

        return new Lambert1972(xLambert, yLambert);
    }

    public RD toRD() {

        double Lat = 0, Lng = 0;
        double RDx = 0, RDy = 0;

        Lat = latitude;
        Lng = longitude;

        // Offsets from the reference point times 0.36, i.e. in units of 10000 arc seconds, since 1
        // degree is 3600 seconds. At the reference point both are 0 and the sums give 155000,
        // 463000.
        Lat = (Lat - 52.15517440) * 0.36;
        Lng = (Lng - 5.38720621) * 0.36;
        RDx = 155000 +
                (190094.945 * Lng) +
                (-11832.228 * Lat * Lng) +
                (-114.221 * Lat * Lat * Lng) +
                (-32.391 * Lng * Lng * Lng) +
                (-0.705 * Lat) +
                (-2.340 * Lat * Lat * Lat * Lng) +
                (-0.608 * Lat * Lng * Lng * Lng) +
                (-0.008 * Lng * Lng) +
                (0.148 * Lat * Lat * Lng * Lng * Lng);
        RDy = 463000 +
                (309056.544 * Lat) +
                (3638.893 * Lng * Lng) +
                (73.077 * Lat * Lat) +
                (-157.984 * Lat * Lng * Lng) +
                (59.788 * Lat * Lat * Lat) +
                (0.433 * Lng) +
                (-6.439 * Lat * Lat * Lng * Lng) +
                (-0.032 * Lat * Lng) +
                (0.092 * Lng * Lng * Lng * Lng) +
                (-0.054 * Lat * Lng * Lng * Lng * Lng);
        // Fractions of a metre are truncated. Results outside 0 to 300000 by 300000 to 629000 come
        // back as 0,0, which fails isValid(RD).
        return (RDx >= 0.0 && RDx <= 300000.0 && RDy >= 300000.0 && RDy <= 629000.0) ? new RD((int) RDx, (int) RDy) : new RD(0, 0);
    }
}
