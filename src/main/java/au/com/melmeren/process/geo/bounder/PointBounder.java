package au.com.melmeren.process.geo.bounder;

import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.process.geo.functions.GeoFunctions;

/**
 * Operator capable of creating a bounding box of a given point that encompasses that point
 * and, to do this, it can use all the  information about the point or other properties
 */

public final class PointBounder extends Bounder {

    public PointBounder(GeoFunctions geoFunctions) {
        super(geoFunctions);
    }

    /**
     * A bounding box that encompasses a point
     *
     * @param p the point
     * @return the bounding box
     */
    public BoundingBox toBoundingBox(Point p) {
        // Both corners are the same point, so the box has zero area.
        return new BoundingBox(p, p);
    }

}
