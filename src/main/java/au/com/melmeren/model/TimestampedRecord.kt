/*
 * Base for records with an id and creation and update times that default to now.
 */
package au.com.melmeren.model

import java.util.Date

abstract class TimestampedRecord(
    recordId :String,
    open val creationTime:Date=Date(),
    open val lastUpdateTime:Date=Date()
) {
    open val id: String = recordId

    /**
     * A no-op hook that subclasses may override.
     */
    open fun update(source: Any?) {
    }

}
