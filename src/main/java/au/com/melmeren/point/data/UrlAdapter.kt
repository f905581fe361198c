/*
 * The URL constructor throws MalformedURLException for text without a known protocol, which fails
 * the parse.
 */
package au.com.melmeren.point.data

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.net.URL

/** URLs as their text form. */
object UrlAdapter {

    @FromJson
    fun fromJson(url: String): URL = URL(url)

    @ToJson
    fun toJson(url: URL): String = url.toString()
}
