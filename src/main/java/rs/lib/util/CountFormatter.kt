/*
 * Below 1000 gives the plain number. Below a million gives thousands with one decimal: 1234 gives
 * "1.2K", and 1000 gives "1.0K", trimmed to "1K".
 */
package rs.lib.util

/**
 * Short count text for likes and downloads: 999, 1.2K, 3.4M.
 */
object CountFormatter {
    fun format(count: Long): String = when {
        count < 1000 -> count.toString()
        count < 1000000 -> String.format("%.1fK", count / 1000.0).replace(".0K", "K")
        else -> String.format("%.1fM", count / 1000000.0).replace(".0M", "M")
    }
}
