package au.com.melmeren.process.geo.bounder;

import au.com.melmeren.process.geo.functions.GeoFunctions;

/**
 * Operator capable of creating a bounding box around a geometry and to do this
 * it can use all shape/geometry information or other properties as it requires.
 */
public abstract class Bounder {

    /**
     * The geo functions are shared by subclasses for geodesic calculations such as destination
     * points.
     */
    protected final GeoFunctions geoFunctions;

    protected Bounder(GeoFunctions geoFunctions) {
        this.geoFunctions = geoFunctions;
    }
}
