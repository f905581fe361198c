/*
 * Builds Retrofit clients for the config and notification APIs. All three decode JSON through one
 * shared Moshi converter and send through one shared OkHttp client that gives up after five
 * seconds to connect or to read. The clients and converter are created once, when the object is
 * first used, and every service built here reuses them.
 */
package au.com.melmeren.point.api

import au.com.melmeren.point.data.DataModule
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.net.URL
import java.util.concurrent.TimeUnit

object ApiServiceFactory {

    private val timeoutClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * This client sets no timeouts, so OkHttp's defaults apply; none of the services below use it,
     * and it is only handed out through getPlainClient.
     */
    private val plainClient = OkHttpClient()

    private val moshiConverterFactory = MoshiConverterFactory.create(DataModule.moshi)

    fun getTimeoutClient() = timeoutClient

    fun getPlainClient() = plainClient

    fun createGlobalConfigService(url: String): ConfigApi {
        return Retrofit.Builder()
            .baseUrl(url)
            .client(timeoutClient)
            .addConverterFactory(moshiConverterFactory)
            .build()
            .create(ConfigApi::class.java)
    }

    fun createNotificationService(url: String): NotificationService {
        return Retrofit.Builder()
            .baseUrl(url)
            .client(timeoutClient)
            .addConverterFactory(moshiConverterFactory)
            .build()
            .create(NotificationService::class.java)
    }

    /**
     * Retrofit rejects a base URL whose path does not end in a slash, so the text of this URL must
     * end with one.
     */
    fun createConfigService(url: URL): ConfigService {
        return Retrofit.Builder()
            .baseUrl(url.toString())
            .client(timeoutClient)
            .addConverterFactory(moshiConverterFactory)
            .build()
            .create(ConfigService::class.java)
    }
}
