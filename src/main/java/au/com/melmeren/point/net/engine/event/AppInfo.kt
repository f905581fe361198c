/*
 * Describes the host app for event payloads. generate reads the package name, version name and SDK
 * levels from the Context, and custom metadata from ServiceManagerWorker. toJson writes it with
 * the shared Moshi adapter, and Parcelize lets it be passed in a Parcel.
 */
package au.com.melmeren.point.net.engine.event

import android.content.Context
import android.os.Build
import android.os.Parcelable
import au.com.melmeren.point.data.DataModule
import au.com.melmeren.point.net.engine.ServiceManagerWorker
import com.squareup.moshi.JsonClass
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.parcelableCreator

@Parcelize
@JsonClass(generateAdapter = true)
data class AppInfo(
    val customerApplicationId: String,
    val appBuildVersion: String,
    val customEventMetaData: Map<String, String>,
    val minSdkVersion: String?,
    val compileSdkVersion: String?,
    val targetSdkVersion: String,
    val sdkVersion: String = "16.1.0"
) :
    Parcelable {

    /**
     * Moshi's generated adapter writes every field, with customEventMetaData as a JSON object.
     */
    fun toJson(): String {
        return DataModule.moshi.adapter(AppInfo::class.java).toJson(this)
    }

    companion object {

        internal fun generate(context: Context): AppInfo {

            // A missing version name is sent as "unknown" rather than null.
            val versionName: String =
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"

            // Without custom metadata set, none is sent.
            val customEventMetaData: Map<String, String> = ServiceManagerWorker.getInstance(context).customEventMetaData ?: emptyMap()

            val packageInfo = context.applicationInfo
            val sdkInt = Build.VERSION.SDK_INT
            val minSdkVersion = packageInfo.minSdkVersion.toString()
            // ApplicationInfo.compileSdkVersion exists only from Android S, so older devices
            // report null.
            val compileSdkVersion = if (sdkInt >= Build.VERSION_CODES.S) {
                packageInfo.compileSdkVersion.toString()
            } else null
            val targetSdkVersion = packageInfo.targetSdkVersion.toString()

            // The arguments are positional, so their order must follow the constructor; sdkVersion
            // keeps its default.
            return AppInfo(
                context.packageName,
                versionName,
                customEventMetaData,
                minSdkVersion,
                compileSdkVersion,
                targetSdkVersion
            )
        }
    }
}

/** The creator the parcelize plugin generates for AppInfo, for readers that build AppInfo inline from a Parcel. */
internal val AppInfo.Companion.CREATOR: Parcelable.Creator<AppInfo>
    get() = parcelableCreator<AppInfo>()
