package au.com.melmeren.model

import java.util.Date

abstract class TimestampedRecord(
    private val id :String,
    private val creationTime:Date=Date(),
    private val lastUpdateTime:Date=Date()
) {

    /**
     * Does nothing here; subclasses override it to apply the argument.
     */
    open fun update(entfence: Any?) {
    }

}
