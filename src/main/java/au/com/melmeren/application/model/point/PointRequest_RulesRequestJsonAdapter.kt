/*
 * Converts PointRequest.RulesRequest to and from a JSON object with eight keys, with each value
 * read and written by a Moshi adapter fetched at construction. fromJson gathers values by key. A
 * bitmask tracks two fields with defaults, radius and requestType, and only when both were read is
 * the plain constructor called. Otherwise it calls a default-arguments constructor looked up by
 * reflection and cached in constructorRef. reason is optional and never affects the mask. toJson
 * writes every key, including radius and reason, in the order of options.
 */
package au.com.melmeren.application.model.point

import au.com.melmeren.application.model.credentials.DeviceCredentials
import au.com.melmeren.model.geo.Point
import au.com.melmeren.util.Version
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PointRequest_RulesRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PointRequest.RulesRequest>() {
  /**
   * selectName maps each key to its index in this list, so these eight strings must stay in the
   * same order as the when branches; unlisted keys give -1 and are skipped.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("clientData",
      "currentDevicePosition", "maxNumberOfFencesToReturn", "radius", "version", "credentials",
      "requestType", "reason")

  private val clientDataAdapter: JsonAdapter<ClientData> = moshi.adapter(ClientData::class.java,
      emptySet(), "clientData")

  private val pointAdapter: JsonAdapter<Point> = moshi.adapter(Point::class.java, emptySet(),
      "currentDevicePosition")

  /**
   * Shared by maxNumberOfFencesToReturn and radius; it reads a primitive int, so a JSON null for
   * either reaches the unexpectedNull checks.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "maxNumberOfFencesToReturn")

  private val versionAdapter: JsonAdapter<Version> = moshi.adapter(Version::class.java, emptySet(),
      "version")

  private val deviceCredentialsAdapter: JsonAdapter<DeviceCredentials> =
      moshi.adapter(DeviceCredentials::class.java, emptySet(), "credentials")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "requestType")

  /**
   * Separate from stringAdapter because reason may be null, both in JSON and on the object.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "reason")

  /**
   * Filled on the first read that lacks radius or requestType and reused afterwards; concurrent
   * first reads may repeat the lookup, and each stores the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<PointRequest.RulesRequest>? = null

  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("PointRequest.RulesRequest").append(')') }

  override fun fromJson(reader: JsonReader): PointRequest.RulesRequest {
    reader.beginObject()
    var clientData: ClientData? = null
    var currentDevicePosition: Point? = null
    var maxNumberOfFencesToReturn: Int? = null
    // Starts at 0, not null, because it is passed to an int constructor parameter even when the
    // key is absent, and reflection cannot unbox null into int.
    var radius: Int? = 0
    var version: Version? = null
    var credentials: DeviceCredentials? = null
    var requestType: String? = null
    var reason: String? = null
    // Bit 3 (0x08) stands for radius and bit 6 (0x40) for requestType, matching their parameter
    // positions; a set bit means that parameter takes its default.
    var mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          clientData = clientDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("clientData",
              "clientData", reader)
        }
        1 -> {
          currentDevicePosition = pointAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("currentDevicePosition", "currentDevicePosition", reader)
        }
        2 -> {
          maxNumberOfFencesToReturn = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("maxNumberOfFencesToReturn", "maxNumberOfFencesToReturn", reader)
        }
        3 -> {
          radius = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("radius", "radius",
              reader)
          // radius was given, so its default must not be used.
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          version = versionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
              "version", reader)
        }
        5 -> {
          credentials = deviceCredentialsAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("credentials", "credentials", reader)
        }
        6 -> {
          requestType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("requestType",
              "requestType", reader)
          // requestType was given; clearing bit 6 means 0xffffffbf alone, or 0xffffffb7 together
          // with radius.
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          // A null or absent reason simply leaves null; it has no default, so no mask bit is
          // touched.
          reason = nullableStringAdapter.fromJson(reader)
        }
      }
    }
    reader.endObject()
    // 0xffffffb7 is -1 with bits 3 and 6 cleared, reached only when both radius and requestType
    // were read, so their !! cannot fail.
    if (mask0 == 0xffffffb7.toInt()) {
      return PointRequest.RulesRequest(clientData ?: throw Util.missingProperty("clientData", "clientData", reader), currentDevicePosition ?: throw Util.missingProperty("currentDevicePosition", "currentDevicePosition", reader), maxNumberOfFencesToReturn ?: throw Util.missingProperty("maxNumberOfFencesToReturn", "maxNumberOfFencesToReturn", reader), radius!!, version ?: throw Util.missingProperty("version", "version", reader), credentials ?: throw Util.missingProperty("credentials", "credentials", reader), requestType!!, reason)
    } else {
      // Reached when either field with a default is missing. For example, if radius is present but
      // requestType is not, mask0 is 0xfffffff7, bit 6 stays set, and requestType takes its
      // default. The six other non-null fields still throw missingProperty when absent.
      val localConstructor: Constructor<PointRequest.RulesRequest> =
          this.constructorRef ?: PointRequest.RulesRequest::class.java.getDeclaredConstructor(ClientData::class.java, Point::class.java, Integer.TYPE, Integer.TYPE, Version::class.java, DeviceCredentials::class.java, String::class.java, String::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          clientData ?: throw Util.missingProperty("clientData", "clientData", reader),
          currentDevicePosition ?: throw Util.missingProperty("currentDevicePosition", "currentDevicePosition", reader),
          maxNumberOfFencesToReturn ?: throw Util.missingProperty("maxNumberOfFencesToReturn", "maxNumberOfFencesToReturn", reader),
          radius,
          version ?: throw Util.missingProperty("version", "version", reader),
          credentials ?: throw Util.missingProperty("credentials", "credentials", reader),
          requestType,
          reason,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, `value_`: PointRequest.RulesRequest?) {
    // Rejects null because an object is always written; use nullSafe() for nullable output.
    if (`value_` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("clientData")
    clientDataAdapter.toJson(writer, `value_`.clientData)
    writer.name("currentDevicePosition")
    pointAdapter.toJson(writer, `value_`.currentDevicePosition)
    writer.name("maxNumberOfFencesToReturn")
    intAdapter.toJson(writer, `value_`.maxNumberOfFencesToReturn)
    writer.name("radius")
    // radius is written even when it equals its default, so a round trip always carries it
    // explicitly.
    intAdapter.toJson(writer, `value_`.radius)
    writer.name("version")
    versionAdapter.toJson(writer, `value_`.version)
    writer.name("credentials")
    deviceCredentialsAdapter.toJson(writer, `value_`.credentials)
    writer.name("requestType")
    stringAdapter.toJson(writer, `value_`.requestType)
    writer.name("reason")
    // Written through the nullable adapter, so a null reason does not throw.
    nullableStringAdapter.toJson(writer, `value_`.reason)
    writer.endObject()
  }
}
