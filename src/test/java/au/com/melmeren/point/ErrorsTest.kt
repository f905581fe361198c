/*
 * Checks under Robolectric that every error class keeps its code, reason and fatal flag through a
 * Parcel round trip. It also checks which send results are retried.
 */
package au.com.melmeren.point

import android.os.Parcel
import au.com.melmeren.point.background.shouldRetry
import au.com.melmeren.point.data.SendResult
import au.com.melmeren.point.net.engine.BDError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorsTest {

    @Test
    fun everyErrorKeepsItsCodeReasonAndFatalityAcrossAParcel() {
        val errors = listOf(BDNetworkError("offline", false), LocationServiceNotEnabledError("gps off", true),
            BDAuthenticationError("bad key"), InvalidProjectIdError(), RuleDownloadError("Server Error"),
            LocationPermissionNotGrantedError(), ForegroundNotificationNotSetError(), CustomEventMetaDataSetError(),
            DiskFullError(), TempoInvalidDestinationIdError(), TempoAlreadyInProgressError(),
            BDRemoteConfigError("timeout"), BDGeoTriggerError("no service"), BDTempoError("Tempo Expired"),
            BDPersistenceError("no db"))
        // Codes follow list order. BDAuthenticationError and InvalidProjectIdError both carry 3.
        assertEquals(listOf(1, 2, 3, 3, 4, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17), errors.map { it.errorCode })
        for (error in errors) {
            val parcel = Parcel.obtain()
            parcel.writeParcelable(error, 0)
            // Rewinds the parcel so that reading starts at the written data.
            parcel.setDataPosition(0)
            @Suppress("DEPRECATION")
            val back = parcel.readParcelable<BDError>(BDError::class.java.classLoader)!!
            parcel.recycle()
            // The class name is the assertion message, so a failure names the error that broke.
            assertEquals(error.javaClass.simpleName, listOf(error.errorCode, error.reason, error.isFatal),
                listOf(back.errorCode, back.reason, back.isFatal))
        }
    }

    @Test
    fun onlyServerErrorsTooManyRequestsAndNetworkErrorsAreRetried() {
        assertFalse(SendResult.Success.shouldRetry())
        assertFalse(SendResult.Error("400").shouldRetry())
        assertFalse(SendResult.Error("404").shouldRetry())
        // 429 is retried even though it is a 4xx code.
        assertTrue(SendResult.Error("429").shouldRetry())
        assertTrue(SendResult.Error("500").shouldRetry())
        assertTrue(SendResult.Error("503").shouldRetry())
        assertTrue(SendResult.NetworkError.shouldRetry())
    }
}
