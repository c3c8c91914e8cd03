/*
 * Holds an integer x,y point in the Rijksdriehoek (RD) grid and tests it against a fixed
 * rectangle. It formats the point in thousands with three decimals, and converts it to latitude
 * and longitude by a polynomial in the offset from a reference point. The String constructor and
 * toLatLong both rely on the bounds that isValid checks; toLatLong repeats them inline instead of
 * calling isValid.
 */
package nl.selriro.wrnpro.domein;

import java.io.Serializable;
import java.text.DecimalFormat;

import nl.selriro.wrnpro.F;

public class RDCoordinaat implements Serializable {
    private static final long serialVersionUID = 990686008539985307L;
    private int x;
    private int y;

    public RDCoordinaat(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * De coördinaten als gescheiden strings worden als argument meegegeven.
     */
    public RDCoordinaat(String x, String y) {
        // The int constructor runs first and the range is checked only afterwards; an out-of-range
        // pair is reset to (0, 0) as a whole, not per axis.
        this(F.toIntSafe(x), F.toIntSafe(y));
        if (!this.isValid()) {
            this.x = 0;
            this.y = 0;
        }
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    /**
     * Geeft de RDCoördinaat in een opgemaakte notatie.
     */
    @Override
    public String toString() {
        // The pattern forces at least three integer digits and exactly three decimals, so x = 5000
        // prints 005.000. Replacing a comma keeps a dot separator in locales that write decimals
        // with a comma; (155000, 463000) gives "155.000 , 463.000".
        DecimalFormat df = new DecimalFormat("000.000");
        String xs = df.format(this.x / 1000.0).replace(",", ".");
        String ys = df.format(this.y / 1000.0).replace(",", ".");
        return xs + " , " + ys;
    }

    /**
     * Checkt of RD coordinaat binnen grenzen valt.
     */
    public boolean isValid() {
        return this.isValidX() && this.isValidY();
    }

    private boolean isValidX() {
        // Both bounds are inclusive: x runs from 0 to 290000 and, below, y from 290000 to 630000.
        return this.x >= 0 && this.x <= 290000;
    }

    private boolean isValidY() {
        return this.y >= 290000 && this.y <= 630000;
    }

    /**
     * Berekent bij Rijks-driehoekscoordinaten (RD) de overeenkomstige
     * breedte- en lengtegraden.
     */
    public Coordinate toLatLong() {
        try {
            if (this.x < 0 || this.x > 290000 || this.y < 290000
                    || this.y > 630000) {
                // valse coördinaten
                return new Coordinate();
            }

            // nn. x0=155000, y0=463000
            double dX = (this.x - 155000) * Math.pow(10, -5);
            // Offsets are scaled by 1e-5, so x = 255000 gives dX = 1.0. The polynomials below give
            // arc-seconds, which are divided by 3600 and added to base degrees.
            double dY = (this.y - 463000) * Math.pow(10, -5);

            double phi =
                    ((3236.0331637 * dY)
                    + (-32.5915821 * dX * dX)
                    + (-0.2472814 * dY * dY)
                    + (-0.8501341 * dX * dX * dY)
                    + (-0.0655238 * dY * dY * dY)
                    + (0.0052771 * dX * dX * dX * dX)
                    + (-0.0171137 * dX * dX * dY * dY)
                    + (3.71e-05 * dY * dY * dY * dY)
                    + (0.0003314 * dX * dX * dX * dX * dY)
                    + (-0.0003859 * dX * dX * dY * dY * dY)
                    + (1.43e-05 * dX * dX * dX * dX * dY * dY)
                    + (-9e-06 * dX * dX * dY * dY * dY * dY)) / 3600
                    + 52.156160556;

            double lambda =
                    ((dX * 5261.3028966)
                    + (105.9780241 * dX * dY)
                    + (-0.8192156 * dX * dX * dX)
                    + (2.4576469 * dX * dY * dY)
                    + (-0.0560092 * dX * dX * dX * dY)
                    + (0.0560089 * dX * dY * dY * dY)
                    + (0.0002574 * dX * dX * dX * dX * dX)
                    + (-0.0025614 * dX * dX * dX * dY * dY)
                    + (0.001277 * dX * dY * dY * dY * dY)
                    + (2.93e-05 * dX * dX * dX * dX * dX * dY)
                    + (-9.73e-05 * dX * dX * dX * dY * dY * dY)
                    + (dX * 2.91e-05 * dY * dY * dY * dY * dY)) / 3600
                    + 5.387638889;

            // A small linear correction, in units of 1e-5 degree, shifts both results. At the
            // reference point dX = dY = 0, phi drops from 52.156160556 by about 0.000987 to
            // 52.155173, and lambda drops from 5.387638889 by about 0.000435 to 5.387204.
            double latCor = (-96.862 - 11.714 * (phi - 52) - 0.125
                    * (lambda - 5)) * (1e-5);
            double lngCor = ((phi - 52) * 0.329 - 37.902 - (lambda - 5) * 14.667)
                    * (1e-5);
            phi = phi + latCor;
            lambda = lambda + lngCor;

            return new Coordinate(phi, lambda, 0);

        } catch (Exception e) {
            // valse coördinaten
            return new Coordinate();
        }
    }
}
