/*
 * Converts PointRequest.DataLogRequest to and from a JSON object with four keys, handing each
 * value to a Moshi adapter fetched once when this adapter is built. fromJson collects values by
 * key and records in a bitmask whether requestType was seen. If it was, the object is built
 * through the ordinary constructor. If not, it is built through a default-arguments constructor
 * found by reflection and cached in constructorRef. toJson writes all four keys in a fixed order.
 */
package au.com.melmeren.application.model.point

import au.com.melmeren.application.model.credentials.DeviceCredentials
import au.com.melmeren.util.Version
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PointRequest_DataLogRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PointRequest.DataLogRequest>() {
  /**
   * selectName returns a name's index in this list, so the order of these strings must match the
   * numbered when branches in fromJson; any other key yields -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("remoteDeviceDataLogEntry",
      "version", "credentials", "requestType")

  private val remoteDeviceDataLogEntryAdapter: JsonAdapter<RemoteDeviceDataLogEntry> =
      moshi.adapter(RemoteDeviceDataLogEntry::class.java, emptySet(), "remoteDeviceDataLogEntry")

  private val versionAdapter: JsonAdapter<Version> = moshi.adapter(Version::class.java, emptySet(),
      "version")

  private val deviceCredentialsAdapter: JsonAdapter<DeviceCredentials> =
      moshi.adapter(DeviceCredentials::class.java, emptySet(), "credentials")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "requestType")

  /**
   * Holds the default-arguments constructor once a read without requestType has looked it up, so
   * later reads reuse it. Volatile so a stored value is visible to other threads; concurrent first
   * reads may each do the same lookup.
   */
  @Volatile
  private var constructorRef: Constructor<PointRequest.DataLogRequest>? = null

  override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("PointRequest.DataLogRequest").append(')') }

  override fun fromJson(reader: JsonReader): PointRequest.DataLogRequest {
    reader.beginObject()
    var remoteDeviceDataLogEntry: RemoteDeviceDataLogEntry? = null
    var version: Version? = null
    var credentials: DeviceCredentials? = null
    var requestType: String? = null
    // Every bit set means no field with a default has been read; reading requestType clears bit 3
    // (its parameter position), so a fully populated object leaves 0xfffffff7.
    var mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown keys are skipped together with their values rather than failing the read.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null for a required field fails here at once, while a key that is
          // absent entirely fails only after the loop, through missingProperty.
          remoteDeviceDataLogEntry = remoteDeviceDataLogEntryAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("remoteDeviceDataLogEntry", "remoteDeviceDataLogEntry", reader)
        }
        1 -> {
          version = versionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
              "version", reader)
        }
        2 -> {
          credentials = deviceCredentialsAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("credentials", "credentials", reader)
        }
        3 -> {
          requestType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("requestType",
              "requestType", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
      }
    }
    reader.endObject()
    // Equal only when requestType was read, so all values are known and the plain constructor is
    // used; requestType!! cannot fail because the branch that cleared bit 3 also assigned it.
    if (mask0 == 0xfffffff7.toInt()) {
      return PointRequest.DataLogRequest(remoteDeviceDataLogEntry ?: throw
          Util.missingProperty("remoteDeviceDataLogEntry", "remoteDeviceDataLogEntry", reader),
          version ?: throw Util.missingProperty("version", "version", reader), credentials ?: throw
          Util.missingProperty("credentials", "credentials", reader), requestType!!)
    } else {
      // requestType was absent, so mask0 is still -1 and bit 3 tells this constructor to use
      // requestType's default; the trailing null fills the marker parameter, and the other three
      // fields remain required.
      val localConstructor: Constructor<PointRequest.DataLogRequest> =
          this.constructorRef ?: PointRequest.DataLogRequest::class.java.getDeclaredConstructor(
              RemoteDeviceDataLogEntry::class.java, Version::class.java,
              DeviceCredentials::class.java, String::class.java, Integer.TYPE,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(remoteDeviceDataLogEntry ?: throw
          Util.missingProperty("remoteDeviceDataLogEntry", "remoteDeviceDataLogEntry", reader),
          version ?: throw Util.missingProperty("version", "version", reader), credentials ?: throw
          Util.missingProperty("credentials", "credentials", reader), requestType, mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, `value_`: PointRequest.DataLogRequest?) {
    // Rejects null because this adapter always writes an object; callers who need null output wrap
    // it with nullSafe().
    if (`value_` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All four keys are always written, in the same order as options, through the same delegate
    // adapters used for reading.
    writer.beginObject()
    writer.name("remoteDeviceDataLogEntry")
    remoteDeviceDataLogEntryAdapter.toJson(writer, `value_`.remoteDeviceDataLogEntry)
    writer.name("version")
    versionAdapter.toJson(writer, `value_`.version)
    writer.name("credentials")
    deviceCredentialsAdapter.toJson(writer, `value_`.credentials)
    writer.name("requestType")
    stringAdapter.toJson(writer, `value_`.requestType)
    writer.endObject()
  }
}
