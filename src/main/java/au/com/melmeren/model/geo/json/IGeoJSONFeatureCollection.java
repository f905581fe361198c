/*
 * A typed collection of features that adds nothing to Collection itself.
 */
package au.com.melmeren.model.geo.json;

import java.util.Collection;

public interface IGeoJSONFeatureCollection<TF extends IGeoJSONFeature> extends Collection<TF> {
}
