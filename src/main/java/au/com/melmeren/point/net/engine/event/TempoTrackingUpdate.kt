/*
 * A Parcelable tracking update whose JSON form comes from the TempoTrackingUpdateJsonAdapter that
 * DataModule.moshi finds for this @JsonClass type.
 */
package au.com.melmeren.point.net.engine.event

import android.os.Parcelable
import au.com.melmeren.point.data.DataModule
import au.com.melmeren.ruleEngine.model.rule.Destination
import com.squareup.moshi.JsonClass
import kotlinx.parcelize.Parcelize

@Parcelize
@JsonClass(generateAdapter = true)
data class TempoTrackingUpdate(
        val triggerChainId: String?,
        val eta: Int?,
        val etaDirection: String?,
        val destination: Destination?
) : Parcelable {

    fun toJson(): String = DataModule.moshi.adapter(TempoTrackingUpdate::class.java).toJson(this)

    /**
     * String conversion, including logging and string templates, yields the JSON text.
     */
    override fun toString() = this.toJson()
}
