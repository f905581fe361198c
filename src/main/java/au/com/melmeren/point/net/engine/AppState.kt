/*
 * Captures a snapshot of permission, battery, rule-update time, run state and
 * foreground-notification status, and moves that snapshot out as JSON or across a Parcel. The two
 * suspend loaders build it from helper objects: the full one reads every source, and the quick one
 * skips two of them. toJson borrows an adapter from the shared DataModule Moshi instance.
 * writeToParcel and ParcelCreator must read and write fields in the same order and with the same
 * encodings, or unparcelling yields the wrong values or throws.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.point.PointUtils
import au.com.melmeren.point.data.DataModule
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import org.threeten.bp.Instant

/**
 * The state of the SDK.
 */
@JsonClass(generateAdapter = true)
data class AppState (
    val locationPermission: LocationPermission,
    val notificationPermission: PermissionStatus,
    val batteryLevel: Int,
    val lastRuleUpdate: Instant?,
    val viewState: AppRunState,
    val foregroundServiceEnabled: Boolean,
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AppState> = ParcelCreator()

        /**
         * Loads the full state of the SDK.
         * Note this uses coroutines, so should be executed in a coroutine.
         */
        suspend fun loadState(context: Context): AppState {
            val locationPermission = PointUtils.locationPermissionStatus(context)
            val notificationPermission = PointUtils.notificationPermissionStatus(context)
            val batteryLevel = PointUtils.batteryLevel(context)
            val lastRuleUpdate = RuleUpdateRepository.getInstance(context).rulesTime
            val viewState = ViewStateLoader.attachObserver(context)
            // The foreground service counts as enabled only when the worker already holds a
            // notification, so a null notification gives false.
            val foregroundServiceEnabled = ServiceManagerWorker.getInstance(context).notification != null
            return AppState(locationPermission, notificationPermission, batteryLevel, lastRuleUpdate, viewState, foregroundServiceEnabled)
        }

        /**
         * Loads a quick version of the state. This does not read the rules update time
         * (left null) or the foreground notification (reported as enabled).
         * Note this uses coroutines, so should be executed in a coroutine.
         */
        suspend fun loadQuickState(context: Context): AppState {
            val locationPermission = PointUtils.locationPermissionStatus(context)
            val notificationPermission = PointUtils.notificationPermissionStatus(context)
            val batteryLevel = PointUtils.batteryLevel(context)
            val viewState = ViewStateLoader.attachObserver(context)
            // foregroundServiceEnabled is always true here, so a caller cannot tell a missing
            // notification from a quick snapshot.
            return AppState(locationPermission, notificationPermission, batteryLevel, null, viewState, true)
        }
    }

    fun toJson(): String {
        // The adapter is looked up on every call. With generateAdapter set, Moshi resolves it to
        // AppStateJsonAdapter.
        val jsonAdapter: JsonAdapter<AppState> = DataModule.moshi.adapter(AppState::class.java)
        return jsonAdapter.toJson(this)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Enums travel by name and come back through valueOf, so renaming a constant makes reading
        // a parcel written with the old name throw.
        out.writeString(locationPermission.name)
        out.writeString(notificationPermission.name)
        out.writeInt(batteryLevel)
        // The nullable Instant goes through writeSerializable, so a null lastRuleUpdate survives
        // the round trip as null.
        out.writeSerializable(lastRuleUpdate)
        out.writeString(viewState.name)
        // The Boolean is encoded as 1 or 0, and createFromParcel decodes any non-zero value as
        // true.
        out.writeInt(if (foregroundServiceEnabled) 1 else 0)
    }

    class ParcelCreator: Parcelable.Creator<AppState> {
        override fun createFromParcel(parcel: Parcel): AppState {
           // Reads follow exactly the order of writeToParcel. The !! on each string throws if an
           // enum name is missing.
           return AppState(
                   LocationPermission.valueOf(parcel.readString()!!),
                   PermissionStatus.valueOf(parcel.readString()!!),
                   parcel.readInt(),
                   parcel.readSerializable() as Instant?,
                   AppRunState.valueOf(parcel.readString()!!),
                   parcel.readInt() != 0
           )
        }

        override fun newArray(size: Int): Array<AppState?> {
            return arrayOfNulls(size)
        }
    }
}
