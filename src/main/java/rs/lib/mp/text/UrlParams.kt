/*
 * Searches only the text after the first '?', split on '&', and compares keys exactly and
 * case-sensitively.
 */
package rs.lib.mp.text

/**
 * Query parameters of a url, read without decoding.
 */
object UrlParams {
    /**
     * Value of the first parameter called name, "" for a parameter without a value, null when absent.
     */
    @JvmStatic
    fun getParameter(url: String, name: String): String? {
        val q = url.indexOf('?')
        if (q == -1) return null
        for (pair in url.substring(q + 1).split('&')) {
            val eq = pair.indexOf('=')
            val key = if (eq == -1) pair else pair.substring(0, eq)
            // For "x?a=1&b", name "b" gives "" and name "c" gives null.
            if (key == name) return if (eq == -1) "" else pair.substring(eq + 1)
        }
        return null
    }
}
