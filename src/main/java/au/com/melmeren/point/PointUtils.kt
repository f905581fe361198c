/*
 * Collects device helpers: the library version, notification and location permission states,
 * battery level, network constraints for WorkManager, error broadcasts and PendingIntent flags.
 * Several of them branch on the Android API level. Both broadcast helpers share one local action
 * and extra key, so a single receiver gets them.
 */
package au.com.melmeren.point

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.location.LocationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Constraints
import androidx.work.NetworkType

import au.com.melmeren.point.net.engine.BDError
import au.com.melmeren.point.net.engine.LocationPermission
import au.com.melmeren.point.net.engine.PermissionStatus
import au.com.melmeren.util.Version

object PointUtils {

/**
 * Needs three numeric dot-separated parts; "16.1.0" gives Version(16, 1, 0).
 */
val version: Version = "16.1.0".split('.').map {
    it.toInt()
}.let {
    Version(it[0], it[1], it[2])
}

/**
 * Notification permission is a runtime permission only from API 33, so earlier releases report
 * AUTHORIZED without checking.
 */
fun notificationPermissionStatus(context: Context): PermissionStatus =
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (ActivityCompat.checkSelfPermission(
                context,
                "android.permission.POST_NOTIFICATIONS"
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            PermissionStatus.AUTHORIZED
        } else {
            PermissionStatus.DENIED
        }
    } else {
        PermissionStatus.AUTHORIZED
    }

@JvmStatic
fun batteryLevel(context: Context): Int {
    // A null receiver returns the last sticky battery intent without registering anything.
    val batteryStatus: Intent? = context.registerReceiver(
        null,
        IntentFilter(Intent.ACTION_BATTERY_CHANGED)
    )

    // Scales the level to a percentage and truncates it; for example, level 45 of scale 50 gives
    // 90. With no sticky intent the result is -1.
    return batteryStatus?.let { intent ->
        val level: Int = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale: Int = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        (level / scale.toFloat()).times(100).toInt()
    } ?: -1
}

internal fun locationPermissionStatus(context: Context): LocationPermission {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Disabled location services win over any granted permission and yield RESTRICTED.
    if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
        return LocationPermission.RESTRICTED
    }

    val sdkVersion = android.os.Build.VERSION.SDK_INT
    // Only fine location counts; coarse location alone is reported as DENIED.
    if (ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        return LocationPermission.DENIED
    }
    // Background location is a separate grant from Q on; before Q, fine location alone means
    // ALWAYS.
    if (sdkVersion >= Build.VERSION_CODES.Q) {
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return LocationPermission.ALWAYS
        }
        return LocationPermission.WHILE_USING
    }
    return LocationPermission.ALWAYS
}

internal fun networkConstraints(): Constraints = Constraints.Builder()
    .setRequiredNetworkType(NetworkType.CONNECTED)
    .build()

/**
 * Wraps the message in a fatal BDAuthenticationError, broadcasts it and returns it; for example,
 * item "projectId" gives "Error - No projectId found".
 */
internal fun broadcastErrorMessage(item: String, context: Context) : String {
    val errorMessage = "Error - No $item found"
    Intent("bluedot_point_service_error").apply {
        putExtra("bluedot_error", BDAuthenticationError(errorMessage))
    }.also {
        LocalBroadcastManager.getInstance(context).sendBroadcast(it)
    }
    return errorMessage
}

@JvmStatic
fun broadcastError(error: BDError, context: Context) {
    Intent("bluedot_point_service_error").apply {
        putExtra("bluedot_error", error)
    }.also {
        LocalBroadcastManager.getInstance(context).sendBroadcast(it)
    }
}

@JvmStatic
fun pendingIntentFlags(mutable : Boolean): Int {
    // From S a PendingIntent must declare its mutability, so the result is that one flag alone.
    // Earlier releases ignore the argument and get FLAG_UPDATE_CURRENT.
    return when {
        android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            if (mutable) {
                PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_IMMUTABLE
            }
        }
        else -> PendingIntent.FLAG_UPDATE_CURRENT
    }
}
}
