/*
 * Builds the single shared Moshi instance used by the data layer's converters. Moshi asks its
 * factories in the order they were added, so the polymorphic and custom adapters are tried before
 * the reflective Kotlin factory, which handles everything else.
 */
package au.com.melmeren.point.data

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.Date

object DataModule {

    /**
     * KotlinJsonAdapterFactory must stay last. If it were added earlier, it would claim the
     * polymorphic base types and custom value types before their own adapters were asked.
     */
    val moshi = Moshi.Builder()

            //BEGIN Polymorphic serialization
            .add(AdapterFactories.triggerEventFactory)
            .add(AdapterFactories.geometryFactory)
            .add(AdapterFactories.filterFactory)
            .add(AdapterFactories.actionFactory)
            .add(AdapterFactories.spatialObjectFactory)
            //END Polymorphic serialization

            //BEGIN custom serialization
            .add(InstantAdapter)
            .add(StopReasonAdapter)
            .add(UuidAdapter)
            .add(UrlAdapter)
            .add(FilterHashSetMoshiAdapter)
            .add(Date::class.java, Rfc3339DateJsonAdapter())
            //END custom serialization

            //BEGIN standard serialization
            .add(KotlinJsonAdapterFactory())
            //END standard serialization

            .build()

}
