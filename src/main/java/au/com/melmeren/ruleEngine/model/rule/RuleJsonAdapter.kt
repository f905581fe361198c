/*
 * Reads and writes a Rule as a JSON object. fromJson keeps a bit mask that records which keys with
 * constructor defaults were actually present. If both were present, it calls the constructor
 * directly. Otherwise it calls Kotlin's default-argument constructor through reflection, so the
 * defaults for actions and destination still apply.
 */
package au.com.melmeren.ruleEngine.model.rule

import au.com.melmeren.ruleEngine.model.action.ManageableAction
import au.com.melmeren.ruleEngine.model.filter.Filter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RuleJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Rule>() {
  /**
   * The order here fixes the indices 0 to 3 that the when branches handle, and matches the
   * parameter positions that the mask bits refer to.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "actions", "filter",
      "destination")

  private val nameAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(), "name")

  private val actionsAdapter: JsonAdapter<List<ManageableAction>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ManageableAction::class.java), setOf(),
      "actions")

  private val filterAdapter: JsonAdapter<Filter> = moshi.adapter(Filter::class.java, setOf(),
      "filter")

  private val destinationAdapter: JsonAdapter<Destination> =
      moshi.adapter(Destination::class.java, setOf(), "destination")

  /**
   * Cached after the first reflective lookup, so later reads skip getDeclaredConstructor.
   * Concurrent first calls may each do the lookup and then store the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<Rule>? = null

  override fun toString(): String = "GeneratedJsonAdapter(Rule)"

  override fun fromJson(reader: JsonReader): Rule {
    var name: String? = null
    var filter: Filter? = null
    var actions: List<ManageableAction>? = null
    var destination: Destination? = null
    reader.beginObject()
    // All bits start set, and Kotlin's default-argument constructor uses the default for each
    // defaulted parameter whose bit stays set.
    var mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> name = nameAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        1 -> {
          actions = actionsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("actions",
              "actions", reader)
          // Clears bit 1, the position of actions, because -1 and 0xfffffffd leave every bit set
          // except the one with value 2.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> filter = filterAdapter.fromJson(reader) ?: throw Util.unexpectedNull("filter",
            "filter", reader)
        3 -> {
          destination = destinationAdapter.fromJson(reader)
          // Clears bit 3, the position of destination, which has the value 8.
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The mask equals 0xfffffff5 only when bits 1 and 3 are both cleared, that is, when both
    // actions and destination were read. In that case no default is needed.
    if (mask0 == 0xfffffff5.toInt()) {
      return Rule(
          name = name ?: throw Util.missingProperty("name", "name", reader),
          actions = actions as MutableList<ManageableAction>,
          filter = filter ?: throw Util.missingProperty("filter", "filter", reader),
          destination = destination
      )
    } else {
      // The parameter types mirror Rule's constructor, followed by the int mask and the marker
      // type that Kotlin adds for default arguments.
      val localConstructor = constructorRef ?:
          Rule::class.java.getDeclaredConstructor(String::class.java, List::class.java,
              Filter::class.java, Destination::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).apply {
        constructorRef = this
      }
      // If actions was absent, it is passed as null with its mask bit still set, so the
      // constructor substitutes mutableListOf(). The trailing null fills the marker parameter.
      return localConstructor.newInstance(
          name ?: throw Util.missingProperty("name", "name", reader),
          actions,
          filter ?: throw Util.missingProperty("filter", "filter", reader),
          destination,
          mask0,
          null
      )
    }
  }

  /**
   * A null Rule is rejected here. The four keys are written in the same order as options.
   */
  override fun toJson(writer: JsonWriter, value_: Rule?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    nameAdapter.toJson(writer, value_.name)
    writer.name("actions")
    actionsAdapter.toJson(writer, value_.actions)
    writer.name("filter")
    filterAdapter.toJson(writer, value_.filter)
    writer.name("destination")
    destinationAdapter.toJson(writer, value_.destination)
    writer.endObject()
  }
}
