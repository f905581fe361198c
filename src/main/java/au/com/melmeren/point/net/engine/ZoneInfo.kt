/*
 * Describes a zone with its optional destination, fences, enabled flag and custom data, and can be
 * sent through a Parcel. writeToParcel and CREATOR.createFromParcel must handle fields in the same
 * order, with each nullable value preceded by a 1 or 0 presence flag. Two zones are equal when
 * their ids match, ignoring case.
 */
package au.com.melmeren.point.net.engine

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.ruleEngine.model.rule.Destination

class ZoneInfo(
    val zoneId: String?,
    val zoneName: String?,
    val isCheckOut: Boolean?,
    val destination: Destination? = null,
    private val fences: HashSet<FenceInfo> = HashSet(),
    private var enabled: Boolean = true,
    customData: Map<String, String>? = null,
    @Deprecated("No longer used") val description: String? = null
): Parcelable {

    /**
     * Anyone can read this, but it changes only through setCustomData.
     */
    var customData: Map<String, String>? = customData
        private set

    internal fun setCustomData(customData: Map<String, String>) {
        this.customData = customData
    }

    /**
     * Returns the backing set itself, typed as read-only.
     */
    fun getFences(): Set<FenceInfo> {
        return fences
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Skips the fence if one with the same id is already held, so the first fence added for an id
     * wins. The check scans every fence.
     */
    internal fun addFence(fenceInfo: FenceInfo) {
        if (fences.isNotEmpty()) {
            for (fence in fences) {
                if (fence.id == fenceInfo.id)
                    return
            }
        }
        fences.add(fenceInfo)
    }

    internal fun disableZone() {
        enabled = false
    }

    internal fun enableZone() {
        enabled = true
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(zoneId)
        parcel.writeString(zoneName)
        // A nullable flag is written as a presence marker followed by the value: true becomes 1,
        // 1, false becomes 1, 0, and null becomes a single 0.
        isCheckOut?.run {
            parcel.writeInt(1)
            parcel.writeInt(if (this) 1 else 0)
        } ?: parcel.writeInt(0)

        destination?.run {
            parcel.writeInt(1)
            this.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)

        // fences
        parcel.writeInt(fences.size)
        // The count written just before this loop tells the reader how many fences follow.
        for (f in fences) {
            f.writeToParcel(parcel, flags)
        }

        parcel.writeInt(if (enabled) 1 else 0)

        // Custom data is written as a presence flag, then the entry count, then each key followed
        // by its value.
        customData?.run {
            parcel.writeInt(1)
            parcel.writeInt(size)
            for ((key, value) in this) {
                parcel.writeString(key)
                parcel.writeString(value)
            }
        } ?: parcel.writeInt(0)

        parcel.writeString(description)
    }

    override fun equals(other: Any?): Boolean {
        return this.zoneId.equals((other as? ZoneInfo)?.zoneId, true)
    }

    /**
     * Lowercasing matches the case-insensitive equals, and a null zoneId hashes to 0.
     */
    override fun hashCode(): Int {
        return this.zoneId?.lowercase().hashCode()
    }

    fun isZoneEnabled(): Boolean {
        return this.enabled
    }

    override fun toString(): String {
        return "ZoneInfo{" +
                "zoneId='" + zoneId + '\'' +
                ", zoneName='" + zoneName + '\''+
                ", description='" + description + '\''+
                ", destination='" + destination?.toString() + '\'' +
                ", customData='" + customData + '\'' +
                ", fences=" + fences.toString() +
                ", enabled=" + enabled.toString() +
                ", checkout=" + isCheckOut.toString() +
                '}'
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ZoneInfo> = object: Parcelable.Creator<ZoneInfo> {
        override fun createFromParcel(parcel: Parcel): ZoneInfo {
            val zoneId: String? = parcel.readString()
            val zoneName: String? = parcel.readString()

            // The presence flag is read before the value, and the value is read only when the flag
            // is non-zero, mirroring writeToParcel.
            val checkout: Boolean? = if (parcel.readInt() == 0) null else parcel.readInt() != 0

            val destination: Destination? = if (parcel.readInt() != 0) Destination.CREATOR.createFromParcel(parcel) else null

            val numFences = parcel.readInt()
            val fences: HashSet<FenceInfo> = HashSet(numFences)
            for (i in 0 until numFences) {
                fences.add(FenceInfo.CREATOR.createFromParcel(parcel))
            }

            val enabled: Boolean = parcel.readInt() != 0

            var customData: LinkedHashMap<String, String>? = null
            if (parcel.readInt() != 0) {
                val customDataSize = parcel.readInt()
                // LinkedHashMap keeps the entries in the order they were written.
                customData = LinkedHashMap(customDataSize)

                for (i in 0 until customDataSize) {
                    val key = parcel.readString()!!
                    val value = parcel.readString()!!
                    customData[key] = value
                }
            }

            val description: String? = parcel.readString()

            return ZoneInfo(zoneId, zoneName, checkout, destination, fences, enabled, customData, description)
        }

        override fun newArray(size: Int): Array<ZoneInfo?> {
            return arrayOfNulls(size)
        }
    }}
}
