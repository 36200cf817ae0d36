/*
 * filter sets the filter's item to each element in turn and keeps, in a new list, the elements for
 * which condition() is true. It sets item back to null afterwards.
 */
package app.core.util

import app.core.collection.CollectionUtil

/**
 * Closures for ListFilter: condition() tells whether item is kept.
 */
object Filter {
    abstract class Condition<T : Any> {
        lateinit var item: T

        abstract fun condition(): Boolean
    }
}

/**
 * Elements of list that the filter keeps, in order.
 */
fun <T> filter(list: List<T>, filter: CollectionUtil.ItemFilter<T>): MutableList<T> {
    val result = ArrayList<T>()
    for (element in list) {
        filter.item = element
        if (filter.condition()) result.add(element)
    }
    filter.item = null
    return result
}
