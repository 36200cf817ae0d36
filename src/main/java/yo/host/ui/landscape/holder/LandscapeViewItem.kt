/*
 * Describes one landscape entry in an organizer list: its category and landscape id plus the
 * flags, URLs and timestamp that drive its row. Items are copied with a shallow clone and compared
 * by landscape id or, when both sides have one, by info id. They pass across a Parcel in a fixed
 * order that the Parcel constructor reads back. CategoryViewItem holds lists of these and
 * deep-copies them through copy().
 */
package yo.host.ui.landscape.holder

import android.os.Parcel
import android.os.Parcelable
import yo.lib.gl.stage.landscape.LandscapeInfo

open class LandscapeViewItem(
        @JvmField var category: String,
        @JvmField var landscapeId: String
) : Parcelable, Cloneable {
    /**
     * Delegation runs the primary constructor and all property initializers first, so key briefly
     * equals landscapeId before the last read overwrites it; a null category, id or key fails
     * checkNotNull.
     */
    constructor(parcel: Parcel) : this(
            checkNotNull(parcel.readString()),
            checkNotNull(parcel.readString())
    ) {
        newLabel = parcel.readByte() != 0.toByte()
        downloaded = parcel.readByte() != 0.toByte()
        timestamp = parcel.readLong()
        premium = parcel.readByte() != 0.toByte()
        hasUpdate = parcel.readByte() != 0.toByte()
        pinned = parcel.readByte() != 0.toByte()
        previewUrl = parcel.readString()
        favorite = parcel.readByte() != 0.toByte()
        hidden = parcel.readByte() != 0.toByte()
        unlocked = parcel.readByte() != 0.toByte()
        thumbnailUrl = parcel.readString()
        adFree = parcel.readByte() != 0.toByte()
        watched = parcel.readByte() != 0.toByte()
        seen = parcel.readByte() != 0.toByte()
        live = parcel.readByte() != 0.toByte()
        key = checkNotNull(parcel.readString())
    }

    /**
     * Starts as the landscape id; the Parcel constructor replaces it with the value that was
     * written.
     */
    @JvmField var key: String = landscapeId
    @JvmField var selected = false
    @JvmField var newLabel = false
    @JvmField var downloaded = false
    @JvmField var timestamp: Long = 0
    @JvmField var premium = false
    var info: LandscapeInfo? = null
    @JvmField var hasUpdate = false
    @JvmField var pinned = false
    @JvmField var previewUrl: String? = null
    @JvmField var favorite = false
    @JvmField var hidden = false
    @JvmField var unlocked = false
    @JvmField var thumbnailUrl: String? = null

    @JvmField var adFree = false

    @JvmField var watched = false

    @JvmField var seen = false

    @JvmField var live = false

    @JvmField var visibleInList = false

    @JvmField var title: String? = null
    @JvmField var isDefault = false
    @JvmField var highlight = false
    @JvmField var changed = false

    /** The user's own landscapes (author and recent categories) can be selected in action mode. */
    val isSelectable: Boolean
        get() = category == "author" || category == "recent"

    fun getLandscapeId(): String = landscapeId

    // --------------------------------------------------------------------------------------------------------------
    //region ------------------------------------ CLONEABLE PARCELABLE -------------------------------------
    fun copy(): LandscapeViewItem {
        // Shallow: the copy shares info and all strings with the original, while the primitive
        // flags are independent.
        return clone() as LandscapeViewItem
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any = super.clone()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LandscapeViewItem) return false
        // Hash codes come from landscapeId, so different landscapeIds return false here even when
        // both info ids match; only when the landscapeIds are equal does the info id comparison
        // decide.
        if (this.hashCode() != other.hashCode()) return false
        if (info != null && other.info != null) {
            return checkNotNull(info).id == checkNotNull(other.info).id
        }
        return landscapeId == other.landscapeId
    }

    override fun hashCode(): Int {
        return landscapeId.hashCode()
    }

    override fun toString(): String {
        return "LandscapeViewItem: cat=${category} id=${landscapeId}, unlocked=${unlocked}"
    }

    /**
     * Field order here must match the Parcel constructor read for read. info, selected,
     * visibleInList, title, isDefault, highlight and changed are not written, so they return to
     * their initial values after unparceling.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(category)
        parcel.writeString(landscapeId)
        parcel.writeByte(if (newLabel) 1 else 0)
        parcel.writeByte(if (downloaded) 1 else 0)
        parcel.writeLong(timestamp)
        parcel.writeByte(if (premium) 1 else 0)
        parcel.writeByte(if (hasUpdate) 1 else 0)
        parcel.writeByte(if (pinned) 1 else 0)
        parcel.writeString(previewUrl)
        parcel.writeByte(if (favorite) 1 else 0)
        parcel.writeByte(if (hidden) 1 else 0)
        parcel.writeByte(if (unlocked) 1 else 0)
        parcel.writeString(thumbnailUrl)
        parcel.writeByte(if (adFree) 1 else 0)
        parcel.writeByte(if (watched) 1 else 0)
        parcel.writeByte(if (seen) 1 else 0)
        parcel.writeByte(if (live) 1 else 0)
        parcel.writeString(key)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this object through the CREATOR name to rebuild items, for example inside
     * readParcelableArray in CategoryViewItem.
     */
    companion object CREATOR : Parcelable.Creator<LandscapeViewItem> {
        override fun createFromParcel(parcel: Parcel): LandscapeViewItem {
            return LandscapeViewItem(parcel)
        }

        override fun newArray(size: Int): Array<LandscapeViewItem?> {
            return arrayOfNulls(size)
        }
    }
//endOf ------------- CLONEABLE PARCELABLE -------------

}
