/*
 * A mutable GeoJSON feature with getters and setters for the id, creation time, geometry and a
 * free-form property map. The interface itself sets no rules on nulls or on the map's contents.
 */
package au.com.melmeren.model.geo.json;

import java.util.Date;
import java.util.Map;

public interface IGeoJSONFeature {
    Date getCreationTime();

    IGeoJSONGeometry getGeoJSONGeometry();

    Map<String, Object> getGeoJSONProperties();

    String getID();

    void setCreationTime(Date creationTime);

    void setGeoJSONGeometry(IGeoJSONGeometry geometry);

    void setGeoJSONProperties(Map<String, Object> properties);

    void setID(String id);
}
