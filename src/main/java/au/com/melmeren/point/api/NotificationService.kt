/*
 * Declares suspending Retrofit calls that POST notification bodies. Tempo events go to /v2/tempo/
 * and the rest go to /. Both tempo calls send the same body, but only the second decodes a
 * TempoTrackingUpdate from the reply.
 */
package au.com.melmeren.point.api

import au.com.melmeren.point.net.engine.event.LifecycleNotification
import au.com.melmeren.point.net.engine.event.TempoEventNotification
import au.com.melmeren.point.net.engine.event.TempoTrackingUpdate
import au.com.melmeren.point.net.engine.event.TriggerEventNotification
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface NotificationService {
    /**
     * The leading slash resolves from the host root and drops any path in the base URL.
     */
    @POST("/")
    suspend fun sendLifecycleNotification(@Body notification: LifecycleNotification): Response<Unit>

    @POST("/")
    suspend fun sendTriggerEvent(@Body notification: TriggerEventNotification): Response<Unit>

    @POST("/v2/tempo/")
    suspend fun sendTempoEvent(@Body notification: TempoEventNotification): Response<Unit>

    @POST("/v2/tempo/")
    suspend fun sendTempoEventForTracking(@Body notification: TempoEventNotification): Response<TempoTrackingUpdate>
}
