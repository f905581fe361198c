/*
 * Fetches a project's remote config from a service built on each call for the given base URL. It
 * offers two styles: a suspend function that folds every outcome into a RemoteConfigResult, and a
 * Retrofit enqueue that reports through a callback taking a config and an error.
 */
package au.com.melmeren.point.net.engine

import au.com.melmeren.model.RemoteConfig
import au.com.melmeren.point.BDRemoteConfigError
import au.com.melmeren.point.api.ApiServiceFactory
import java.net.URL
import java.util.UUID
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object RemoteConfigFetcher {

    suspend fun fetchRemoteConfig(url: URL, projectId: UUID): RemoteConfigResult {
        val configService = ApiServiceFactory.createConfigService(url)

        val response = try {
            configService.fetchConfig(projectId)
        } catch (e: Exception) {
            // Exceptions from the call itself become an error result instead of propagating; a
            // null message turns into the text "null".
            return RemoteConfigResult.RemoteConfigError(BDRemoteConfigError(e.message.toString()))
        }

        return try {
            when {
                // A non-2xx status such as 404 yields an error that carries the HTTP status
                // message.
                !response.isSuccessful -> RemoteConfigResult.RemoteConfigError(BDRemoteConfigError(response.message()))
                response.body() == null -> RemoteConfigResult.RemoteConfigError(BDRemoteConfigError("Empty response"))
                else -> RemoteConfigResult.RemoteConfigSuccess(response.body()!!)
            }
        } catch (e: Exception) {
            RemoteConfigResult.RemoteConfigError(BDRemoteConfigError(e.message.toString()))
        }
    }

    /**
     * Fetches the remote config asynchronously and reports either the config
     * or an error through callback(result, error).
     */
    fun enqueueFetch(
        url: URL,
        projectId: UUID,
        callback: (RemoteConfig?, BDRemoteConfigError?) -> Unit
    ) {
        ApiServiceFactory.createConfigService(url)
            .fetchConfigCall(projectId)
            .enqueue(object : Callback<RemoteConfig> {
                override fun onResponse(call: Call<RemoteConfig>, response: Response<RemoteConfig>) {
                    if (!response.isSuccessful) {
                        callback(null, BDRemoteConfigError(response.message()))
                        return
                    }
                    // A successful response with no body passes null for both config and error,
                    // while the suspend version reports "Empty response" instead.
                    callback(response.body(), null)
                }

                override fun onFailure(call: Call<RemoteConfig>, t: Throwable) {
                    callback(null, BDRemoteConfigError(t.message.toString()))
                }
            })
    }
}
