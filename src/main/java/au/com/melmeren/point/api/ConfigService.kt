/*
 * Both methods request the same path, with the UUID written into it as its text form. Returning
 * Response or Call leaves HTTP errors to the caller rather than raising them as exceptions.
 */
package au.com.melmeren.point.api

import au.com.melmeren.model.RemoteConfig
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import java.util.UUID

/**
 * Remote config: GET <sdkConfigUrl>/config/<projectId>, in suspend and callback form.
 */
interface ConfigService {
    @GET("config/{projectId}")
    suspend fun fetchConfig(@Path("projectId") projectId: UUID): Response<RemoteConfig>

    @GET("config/{projectId}")
    fun fetchConfigCall(@Path("projectId") projectId: UUID): Call<RemoteConfig>
}
