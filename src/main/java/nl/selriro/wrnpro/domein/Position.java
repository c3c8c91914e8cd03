/*
 * Describes a place either by location id, paired with a no-argument Coordinate, or by latitude
 * and longitude with a blank location id. Both fields are final, so the form chosen at
 * construction never changes.
 */
package nl.selriro.wrnpro.domein;

public class Position {

    private final String locationId;
    private final Coordinate coordinate;

    public Position(String locationId) {

        this.locationId = locationId;
        coordinate = new Coordinate(); // ongeldig: de positie is een locatie
    }

    public Position(double latitude, double longitude) {

        locationId = "";
        coordinate = new Coordinate(latitude, longitude);
    }

    public String getLocationId() {
        return locationId;
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }
}
