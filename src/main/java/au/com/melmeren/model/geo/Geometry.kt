/*
 * Common Parcelable contract that exposes a type name and the runtime class's simple name.
 */
package au.com.melmeren.model.geo

import android.os.Parcelable

interface Geometry : Parcelable {
    val geometryType: String

    val className: String get() = this::class.java.simpleName
}
