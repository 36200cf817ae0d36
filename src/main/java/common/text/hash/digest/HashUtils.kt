/*
 * Each of the 16 digest bytes becomes two hex digits, giving 32 characters.
 */
package common.text.hash.digest

import java.security.MessageDigest

object HashUtils {
    /** Lower-case hex MD5 of the text's UTF-8 bytes. */
    fun hash(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
