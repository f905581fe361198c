package au.com.melmeren.point.net.engine

import android.os.Parcelable

/**
 * A specialised error object to contain error information from the SDK.
 */
abstract class BDError : Parcelable {

    /**
     * Reason to failure.
     *
     * @return the error message.
     */
    abstract val reason: String

    /**
     * Indicates if this error is fatal.
     *
     * @return true if it is not possible to continue.
     */
    abstract val isFatal: Boolean

    /**
     * Get the error code for this error. Check constants from this class.
     *
     * @return An integer value representing the error code.
     */
    abstract val errorCode: Int

    /**
     * Codes are listed out of numeric order, and 5 and 6 are not defined. Match on these constants
     * rather than on ranges, and keep values stable because receivers compare the raw int.
     */
    companion object {
        const val ERROR_CODE_GENERIC = 0
        const val ERROR_CODE_LOCATION_SERVICE_NOT_ENABLED = 2
        const val ERROR_CODE_LOCATION_SERVICE_PERMISSIONS = 7
        const val ERROR_CODE_FOREGROUND_NOTIFICATION_NOT_SET = 8
        const val ERROR_CODE_CUSTOM_METADATA_NOT_SET = 9
        const val ERROR_CODE_TEMPO_ERROR = 15
        const val ERROR_CODE_FORBIDDEN_ERROR = 16
        const val ERROR_CODE_PERSISTENCE_ERROR = 17
        const val ERROR_CODE_TEMPO_ALREADY_RUNNING = 12
        const val ERROR_CODE_DISK_FULL = 10
        const val ERROR_CODE_NETWORK = 1
        const val ERROR_CODE_AUTHENTICATION_ERROR = 3
        const val ERROR_CODE_RULE_DOWNLOAD_ERROR = 4
        const val ERROR_CODE_REMOTE_CONFIG_ERROR = 13
        const val ERROR_CODE_INVALID_DESTINATION_ID = 11
        const val ERROR_CODE_GEO_TRIGGER_ERROR = 14
    }

}
