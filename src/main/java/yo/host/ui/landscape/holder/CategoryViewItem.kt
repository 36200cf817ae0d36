/*
 * Holds one category row of the landscape organizer: its id, title, display flags and the
 * LandscapeViewItem list it shows. copy() gives an independent category whose item list holds
 * fresh item copies. The Parcel constructor and writeToParcel carry the state across a Parcel in
 * one fixed field order, and CREATOR is the entry point Android uses to rebuild it.
 */
package yo.host.ui.landscape.holder

import android.os.Parcel
import android.os.Parcelable

class CategoryViewItem(var id: String, var title: String) : Parcelable, Cloneable {
    var enabled = true

    @JvmField var sortable = false

    @JvmField var searchable = false

    @JvmField var expanded = false

    @JvmField var hasNewItems = false

    // shows new badge on the category
    var showNewBadge = false

    var collapsed = false
    var layoutType = 1

    var locked = false

    var updatedAt: Long = 0

    var itemCount = 0
    var iconUrl: String? = null
    var items: List<LandscapeViewItem> = emptyList()

    @JvmField var visibleOnly = true

    @JvmField var visible = true
    @JvmField var orientation = 0
    @JvmField var showSelected = false
    @JvmField var dirty = false

    // Clones the category and every item in it
    fun copy(): CategoryViewItem {
        // Object.clone copies every field by reference, so without the next step the copy and the
        // original would share one items list and the same item objects.
        val result = this.clone() as CategoryViewItem
        result.items = mutableListOf<LandscapeViewItem>().apply {
            this@CategoryViewItem.items.forEach { this.add(it.copy()) }
        }
        return result
    }

    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Fixed ordering rank derived from id: "native" is 0, "near" is 1, "author" is 2 and "recent"
     * is 3, while any other id, such as "foo", is 4.
     */
    val categoryIndex: Int
        get() {
            return when (id) {
                "native" -> 0
                "near" -> 1
                "author" -> 2
                "recent" -> 3
                else -> 4
            }
        }

    override fun toString(): String {
        return "CategoryViewItem: $id"
    }

    // --------------------------------------------------------------------------------------------------------------
    //region --------------------------------------- PARCELABLE ---------------------------------------
    constructor(parcel: Parcel) : this(
            checkNotNull(parcel.readString()),
            checkNotNull(parcel.readString())

    ) {
        // Reads must follow the exact order of writeToParcel; each Boolean travels as one byte, 1
        // or 0, and any nonzero byte reads back as true.
        enabled = parcel.readByte() != 0.toByte()
        sortable = parcel.readByte() != 0.toByte()
        searchable = parcel.readByte() != 0.toByte()
        expanded = parcel.readByte() != 0.toByte()
        hasNewItems = parcel.readByte() != 0.toByte()
        showNewBadge = parcel.readByte() != 0.toByte()
        collapsed = parcel.readByte() != 0.toByte()
        layoutType = parcel.readInt()
        locked = parcel.readByte() != 0.toByte()
        updatedAt = parcel.readLong()
        itemCount = parcel.readInt()
        iconUrl = parcel.readString()
        items = mutableListOf<LandscapeViewItem>().apply {
            // A null array fails checkNotNull with IllegalStateException; the LandscapeViewItem
            // class loader is what lets each element be resolved and rebuilt.
            checkNotNull(parcel.readParcelableArray(LandscapeViewItem::class.java.classLoader)).forEach {
                add(it as LandscapeViewItem)
            }
        }
        visibleOnly = parcel.readByte() != 0.toByte()
    }

    /**
     * visible, orientation, showSelected and dirty are not written, so an item rebuilt from a
     * parcel has their initial values: true, 0, false and false.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeByte(if (enabled) 1 else 0)
        parcel.writeByte(if (sortable) 1 else 0)
        parcel.writeByte(if (searchable) 1 else 0)
        parcel.writeByte(if (expanded) 1 else 0)
        parcel.writeByte(if (hasNewItems) 1 else 0)
        parcel.writeByte(if (showNewBadge) 1 else 0)
        parcel.writeByte(if (collapsed) 1 else 0)
        parcel.writeInt(layoutType)
        parcel.writeByte(if (locked) 1 else 0)
        parcel.writeLong(updatedAt)
        parcel.writeInt(itemCount)
        parcel.writeString(iconUrl)
        parcel.writeParcelableArray(items.toTypedArray(), 0)
        parcel.writeByte(if (visibleOnly) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CategoryViewItem> {
        override fun createFromParcel(parcel: Parcel): CategoryViewItem {
            return CategoryViewItem(parcel)
        }

        override fun newArray(size: Int): Array<CategoryViewItem?> {
            return arrayOfNulls(size)
        }
    }
//endregion PARCELABLE
}
