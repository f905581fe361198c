/*
 * Builds GeoJSON Feature text by string concatenation for circles, bounding boxes, polygons and
 * line strings. toGeoJson picks a converter by runtime type; each converter ends its text with an
 * empty properties object, which toGeoJson then replaces with the zone name and id. Circles, boxes
 * and polygons are drawn as a closed MultiLineString ring rather than a Polygon.
 */
package au.com.melmeren.point.net.engine.util;

import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.LineString;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygon;

public abstract class GeoJsonConverter {

    /**
     * Convert a Geometry object to GeoJson
     * @param geometry the geometry to convert
     * @param fenceId the fence id
     * @param zoneName the fence name
     * @return the GeoJson, or null for a point or any other type not converted here
     */
    public static String toGeoJson(Geometry geometry, String fenceId, String zoneName) {
        String json = null;

        // Types are tested in this order, so a geometry matching more than one branch takes the
        // first; any other type leaves json null.
        if (geometry instanceof Circle) {
            json = circleToGeoJson((Circle) geometry);
        } else if (geometry instanceof BoundingBox) {
            json = boxToGeoJson((BoundingBox) geometry);
        } else if (geometry instanceof Polygon) {
            json = polygonToGeoJson((Polygon) geometry);
        } else if (geometry instanceof LineString) {
            json = lineStringToGeoJson((LineString) geometry);
        }

        // Replace the empty properties with the zone name and id
        String GEOJSON_DUMMY_PROPERTIES = "\"properties\" : {}}";
        String GEOJSON_ACTUAL_PROPERTIES = "\"properties\" : {\"zoneName\":\"" + zoneName + "\",\"zoneId\":\"" + fenceId + "\"}}";

        // The search text must match exactly the closing each converter writes, spaces included,
        // or the properties stay empty.
        return json == null ? null : json.replace(GEOJSON_DUMMY_PROPERTIES, GEOJSON_ACTUAL_PROPERTIES);
    }

    private static String circleToGeoJson(Circle circle) {
        double lat = circle.getCenter().getLatitude();
        double lon = circle.getCenter().getLongitude();
        double inLat, inLon, x, y;
        double radius = circle.getRadius();
        double firstCoordLat = 0;
        double firstCoordLon = 0;

        // Destination point from the center for each bearing, on a spherical earth
        String circleGeoJson = "{ \"type\": \"Feature\", \"geometry\" : {\"type\" : \"MultiLineString\",\"coordinates\" : [[ ";
        // Bearings run from 22.5° to 360° in 22.5° steps, giving 16 points.
        for (int i = 1; i <= 16; i++) {
            // Bearings are measured clockwise from north, so i = 4 is due east and i = 16 is
            // north.
            double brng = Math.toRadians(22.5 * i);
            inLat = Math.toRadians(lat);
            inLon = Math.toRadians(lon);
            // Radius is divided by an earth radius of 6,371,000, so it is taken in metres; a 6371
            // m circle gives 0.001 radians.
            double angularDistance = radius / 6.371E06;
            y = Math.asin(Math.sin(inLat)*Math.cos(angularDistance) +
                    Math.cos(inLat)*Math.sin(angularDistance)*Math.cos(brng));

            x = inLon + Math.atan2(Math.sin(brng)*Math.sin(angularDistance)*Math.cos(inLat),
                    Math.cos(angularDistance)-Math.sin(inLat)*Math.sin(y));
            double tempLat = Math.toDegrees(y);
            double tempLon = Math.toDegrees(x);
            if (i == 1) {
                firstCoordLat = tempLat;
                firstCoordLon = tempLon;
            }
            circleGeoJson+= "["+tempLon+", "+tempLat+"],";
        }

        // Repeating the first point closes the ring, giving 17 coordinates.
        circleGeoJson += "["+firstCoordLon+", "+firstCoordLat+"]";

        // Center and radius are kept under a %metadata key inside the geometry, and the Feature
        // ends with the empty properties that toGeoJson replaces.
        circleGeoJson += "]],\"%metadata\" : {\"center\" : [ "+lon+", "+lat+"],\"radius\" : "+radius+"}},\"properties\" : {}}";
        return circleGeoJson;
    }

    private static String boxToGeoJson(BoundingBox box) {
        String boxGeoJson = "{ \"type\": \"Feature\", \"geometry\" : {\"type\" : \"MultiLineString\",\"coordinates\" : [[ [";

        // Corners run bottom-right, bottom-left, top-left, top-right and back to bottom-right, so
        // the ring is closed with five coordinates.
        boxGeoJson += box.getNorthEast().getLongitude() + ", " + box.getSouthWest().getLatitude()+"], ["; // BottomRight
        boxGeoJson += box.getSouthWest().getLongitude() + ", " + box.getSouthWest().getLatitude()+"], ["; // BottomLeft
        boxGeoJson += box.getSouthWest().getLongitude() + ", " + box.getNorthEast().getLatitude()+"], ["; // TopLeft
        boxGeoJson += box.getNorthEast().getLongitude() + ", " + box.getNorthEast().getLatitude()+"], ["; // TopRight
        boxGeoJson += box.getNorthEast().getLongitude() + ", " + box.getSouthWest().getLatitude()+"] ";
        boxGeoJson += "]]},\"properties\" : {}}";
        return boxGeoJson;
    }

    private static String polygonToGeoJson(Polygon polygon) {
        String firstCoord= "";

        // now draw polygon with MultiLineString
        String polygonGeoJson = "{ \"type\": \"Feature\", \"geometry\" : {\"type\" : \"MultiLineString\",\"coordinates\" : [[ ";

        for (int i = 0; i < polygon.getVertices().size(); i++) {
            if (i == 0) {
                firstCoord = "["+ polygon.getVertices().get(i).getLongitude() + ", " + polygon.getVertices().get(i).getLatitude()+"]";
            }
            // Every vertex is followed by a comma, and the first vertex is appended after the loop
            // to close the ring; with no vertices the coordinates are left as an empty nested
            // array.
            polygonGeoJson += "["+ polygon.getVertices().get(i).getLongitude() + ", " + polygon.getVertices().get(i).getLatitude()+"],";
        }
        polygonGeoJson += firstCoord+"]]},\"properties\" : {}}";
        return polygonGeoJson;
    }

    private static String lineStringToGeoJson(LineString lineString) {
        String lineStringJson = "{ \"type\": \"Feature\", \"geometry\" : {\"type\" : \"LineString\",\"coordinates\" : [";
        for (int i = 0; i < lineString.getVertices().size(); i++) {
            lineStringJson += "["+ lineString.getVertices().get(i).getLongitude() + ", " + lineString.getVertices().get(i).getLatitude()+"]";
            // Commas go only between points; the line is not closed, and no vertices give an empty
            // array.
            if (i != lineString.getVertices().size() - 1) {
                lineStringJson += ",";
            }
        }
        lineStringJson += "]},\"properties\" : {}}";
        return lineStringJson;
    }
}
