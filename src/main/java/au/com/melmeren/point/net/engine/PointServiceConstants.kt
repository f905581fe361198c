/*
 * Builds the device model once, as manufacturer and model joined by an underscore.
 */
package au.com.melmeren.point.net.engine

import android.os.Build

internal object PointServiceConstants {
    /** The device type reported in every notification's deviceInfo, as the rules request names it. */
    val DEVICE_MODEL: String = "${Build.MANUFACTURER}_${Build.MODEL}"
}
