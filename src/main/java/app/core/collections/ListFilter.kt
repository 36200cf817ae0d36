/*
 * Filters a list with a Filter.Condition, setting its item to each element before asking it.
 */
package app.core.collections

import app.core.util.Filter

object ListFilter {
    /**
     * Elements of list that the condition keeps, in order.
     */
    @JvmStatic
    fun <T : Any> filter(list: List<T>, condition: Filter.Condition<T>): MutableList<T> {
        // Always a new list, empty for an empty input; the input is left unchanged and
        // condition.item keeps the last element.
        val result = ArrayList<T>()
        for (element in list) {
            condition.item = element
            if (condition.condition()) result.add(element)
        }
        return result
    }
}
