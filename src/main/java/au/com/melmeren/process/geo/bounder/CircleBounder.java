package au.com.melmeren.process.geo.bounder;

import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.process.geo.functions.GeoFunctions;

/**
 * Operator capable of creating a bounding box of a given circle that encompasses that circle
 * and, to do this, it can use all the  information about the circle or other properties
 */

public class CircleBounder extends Bounder {

    public CircleBounder(GeoFunctions geoFunctions) {
        super(geoFunctions);
    }

    /**
     * A bounding box that encompasses a circle
     *
     * @param c the circle
     * @return the bounding box
     */
    public BoundingBox toBoundingBox(Circle c) {
        // bearings in radians: north, east, south, west
        Point north = geoFunctions.destinationPoint(c.getCenter(), 0.0, c.getRadius());
        Point east = geoFunctions.destinationPoint(c.getCenter(), Math.PI / 2, c.getRadius());
        Point south = geoFunctions.destinationPoint(c.getCenter(), Math.PI, c.getRadius());
        Point west = geoFunctions.destinationPoint(c.getCenter(), 3 * Math.PI / 2, c.getRadius());

        double latitudeNorth = north.getLatitude();
        double longitudeEast = east.getLongitude();
        double latitudeSouth = south.getLatitude();
        double longitudeWest = west.getLongitude();

        // Each edge takes only the coordinate that lies along its own axis: latitude from the
        // north and south points, longitude from the east and west points. The arguments follow
        // the local names' order: north, east, south, west.
        return new BoundingBox(latitudeNorth, longitudeEast, latitudeSouth, longitudeWest);
    }
}
