/*
 * Keeps features in insertion order in a list and indexes the ones that have an id in a hash map,
 * so getById is a single lookup while iteration follows the list. The two structures must stay in
 * step. add updates the map first and then the list. Removal goes through the custom iterator,
 * which deletes from the list and then from the map. Inherited AbstractCollection methods such as
 * contains and remove work by walking that iterator.
 */
package au.com.melmeren.model.geo.json;

import au.com.melmeren.util.StringUtils;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class GeoJSONFeatureCollection< TF extends IGeoJSONFeature > extends
                                                                                  AbstractCollection< TF >
                                                                                  implements
                                                                                  IGeoJSONFeatureCollection< TF >
{
    /**
     * Holds at most one feature per id, and only ids that passed the isEmpty check. Every entry
     * here is also in the features list.
     */
    private final Map< String, TF > featuresById = new HashMap< >();
    /**
     * Kept in insertion order. When a feature is replaced, its old slot is dropped and the new
     * feature is appended at the end.
     */
    private final List< TF >        features     = new ArrayList< >();

    public TF getById( final String id )
    {
        return featuresById.get( id );
    }

    /**
     * Removing through the iterator, as the inherited remove and clear do, also drops the id.
     */
    @Override
    public Iterator< TF > iterator()
    {
        final Iterator< TF > theIterator = features.iterator();
        return new Iterator< TF >()
        {
            // The last element returned by next, kept so that remove can find its id in the map.
            private TF theCurrent;

            @Override
            public boolean hasNext()
            {
                return theIterator.hasNext();
            }

            @Override
            public TF next()
            {
                return theCurrent = theIterator.next();
            }

            @Override
            public void remove()
            {
                theIterator.remove();
                // A feature that was never indexed has an id that no map key can equal, so this
                // lookup then removes nothing.
                featuresById.remove( theCurrent.getID() );
            }
        };
    }

    @Override
    public int size()
    {
        return features.size();
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public boolean add( final TF feature )
    {
        boolean theResult = true;

        final String theId = feature.getID();
        // Features without an id are not indexed and are always added
        if( StringUtils.isEmpty(theId))
        {
            features.add( feature );
        }
        else
        {
            // put both indexes the new feature and returns the one it displaced, if any, so the
            // replace decision needs only one map access.
            final TF theFeatureWithTheSameId = featuresById.put( theId, feature );

            if( theFeatureWithTheSameId == null )
            {
                features.add( feature );
            }
            else
            {
                if( theFeatureWithTheSameId == feature )
                {
                    // The same instance is already present. The map and list are unchanged, and
                    // false tells the caller that nothing changed.
                    theResult = false;
                }
                else
                {
                    // A different feature with the same id replaces the old one. For example,
                    // adding A with id x, then B with no id, then C with id x leaves the list as
                    // B, C with size 2, and getById("x") returns C.
                    features.remove( theFeatureWithTheSameId );
                    features.add( feature );
                }
            }
        }

        return theResult;
    }
}
