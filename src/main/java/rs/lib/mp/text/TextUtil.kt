/*
 * String helpers that indent multi-line text by four spaces and remove one query parameter from a
 * URL using plain substring search.
 */
package rs.lib.mp.text

object TextUtil {
    fun indent(textIn:String):String{
        val indent = "    "
        // Prefixes the first line and every line after a \n, so "a\nb" becomes "    a\n    b".
        return indent + Regex("\\n").replace(textIn, "\n$indent")
    }

    /**
     * Removes the `no_cache` parameter from the url.
     */
    fun stripNoCache(url:String):String{
        return removeQueryParam(url, "no_cache")
    }

    fun removeQueryParam(inputUrl:String, name:String):String{
        var result = inputUrl
        // Only a parameter preceded by & is matched, so one right after ? stays.
        // "x?a=1&no_cache=5&b=2" becomes "x?a=1&b=2", and with no later parameter the url is cut
        // at that &.
        val token = "&$name="
        val startIndex = inputUrl.indexOf(token)
        if (startIndex != -1) {
            val endIndex = startIndex + token.length
            val restWithNoCache = inputUrl.substring(endIndex)
            val hasMoreParams = restWithNoCache.indexOf("&") != -1
            if (hasMoreParams) {
                val start = inputUrl.substring(0, startIndex)
                val end = restWithNoCache.substring(restWithNoCache.indexOf("&"))
                result = "$start$end"
            }
            else {
                result = inputUrl.substring(0, startIndex)
            }
        }
        return result
    }
}
