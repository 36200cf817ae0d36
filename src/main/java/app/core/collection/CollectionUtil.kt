/*
 * Holds ItemFilter, a reusable condition whose item field is set before each condition() call.
 */
package app.core.collection

/**
 * List helpers that take a closure object: the closure reads the current element from item.
 */
object CollectionUtil {
    abstract class ItemFilter<T> {
        @JvmField
        var item: T? = null

        /**
         * True keeps item.
         */
        abstract fun condition(): Boolean
    }
}
