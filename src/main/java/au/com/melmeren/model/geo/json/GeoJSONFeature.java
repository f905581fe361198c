/*
 * Mutable holder for one feature: an id, a properties map, a geometry and a creation time. Each
 * value is stored by reference when set and returned as is when read, with no checks.
 */
package au.com.melmeren.model.geo.json;

import java.util.Date;
import java.util.Map;

public class GeoJSONFeature implements IGeoJSONFeature {


    private String id;
    /**
     * Declared as a raw Map, so the getter hands it back as Map<String, Object> through an
     * unchecked conversion. The returned map is the same object the setter received.
     */
    private Map properties;
    private IGeoJSONGeometry geometry;
    private Date creationTime;

    @Override
    public Date getCreationTime()
    {
        return creationTime;
    }

    @Override
    public IGeoJSONGeometry getGeoJSONGeometry() {
        return geometry;
    }

    @Override
    public Map<String, Object> getGeoJSONProperties() {
        return properties;
    }

    @Override
    public String getID() {
        // Returns null until setID is called. GeoJSONFeatureCollection only indexes features whose
        // id fails StringUtils.isEmpty.
        return id;
    }

    @Override
    public void setCreationTime( final Date creationTime) {
        this.creationTime = creationTime;
    }

    @Override
    public void setGeoJSONGeometry( final IGeoJSONGeometry geometry) {
        this.geometry = geometry;
    }

    @Override
    public void setGeoJSONProperties( final Map<String, Object> properties) {
        this.properties = properties;
    }

    @Override
    public void setID( final String id) {
        this.id = id;
    }
}
