/*
 * A Retrofit interface whose call suspends. Returning Response lets callers check the HTTP status
 * instead of getting an exception for a non-2xx reply.
 */
package au.com.melmeren.point.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * Global config: GET <globalConfigUrl>/globalconfig/<projectId>.
 */
interface ConfigApi {
    @GET("globalconfig/{projectId}")
    suspend fun getGlobalConfig(@Path("projectId") projectId: String): Response<GlobalConfigResponse>
}
