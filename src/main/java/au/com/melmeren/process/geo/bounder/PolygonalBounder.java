package au.com.melmeren.process.geo.bounder;

import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygonal;
import au.com.melmeren.process.geo.functions.GeoFunctions;

/**
 * Operator capable of creating a bounding box of a given polygon that encompasses that polygon
 * and, to do this, it can use all the  information about the polygon or other properties
 */

public final class PolygonalBounder extends Bounder {

    public PolygonalBounder(GeoFunctions geoFunctions) {
        super(geoFunctions);
    }

    /**
     * A bounding box that encompasses a polygon
     *
     * @param p the polygon
     * @return the bounding box
     */
    public BoundingBox toBoundingBox(Polygonal p) {
        // A box already cached on the polygon is returned as is, and the vertices are not
        // rescanned.
        BoundingBox boundingBox = p.getBoundingBox();
        if(boundingBox == null) {
            boolean first = true;
            double maxLat = 0;
            double maxLng = 0;
            double minLat = 0;
            double minLng = 0;
            for (Point point : p.getVertices()) {
                double lat = point.getLatitude();
                double lng = point.getLongitude();
                // The first vertex seeds all four bounds. With no vertices every bound stays 0.
                if (first) {
                    minLng = maxLng = lng;
                    minLat = maxLat = lat;
                    first = false;
                } else {
                    // Using else-if is enough because min never exceeds max after seeding. A value
                    // cannot be below min and above max at once.
                    if (lat < minLat) {
                        minLat = lat;
                    } else if (lat > maxLat) {
                        maxLat = lat;
                    }
                    if (lng < minLng) {
                        minLng = lng;
                    } else if (lng > maxLng) {
                        maxLng = lng;
                    }
                }
            }
            boundingBox = new BoundingBox(maxLat, maxLng, minLat, minLng);
            // The result is cached so later calls skip the scan. If the vertices change, the
            // cached box does not follow.
            p.setCachedBoundingBox(boundingBox);
        }
        return boundingBox;

    }



}
