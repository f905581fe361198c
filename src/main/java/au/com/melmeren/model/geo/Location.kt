/*
 * A serialisable point whose longitude is reduced once, in the constructor. Every instance,
 * whether built in code or parsed by its JSON adapter, therefore holds the reduced value; latitude
 * is stored unchanged.
 */
package au.com.melmeren.model.geo

import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
class Location(val latitude : Double = 0.0, longitude : Double = 0.0, val geometryType: String = GeometryType.POINT.typeName) : Serializable {

    /**
     * Keeps the sign and reduces modulo 360, except for exactly 360: 370 gives 10, -370 gives -10,
     * 720 gives 0.
     */
    val longitude : Double = if (longitude != 360.0) (longitude % 360) else 360.0

}
