/*
 * Filter over location id strings: condition is true for every id except an exact match of
 * locationId.
 */
package yo.lib.model.location

import app.core.collection.CollectionUtil

class LocationManagerRemoveRecentClosure(private val locationId: String) : CollectionUtil.ItemFilter<String>() {
    override fun condition(): Boolean {
        val id = item
        return id != locationId
    }
}
