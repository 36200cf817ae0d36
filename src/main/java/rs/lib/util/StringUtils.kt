/*
 * String helpers for hexadecimal text, count abbreviation, boolean text, CJK detection, file-name
 * sanitizing and URL decoding. toHex builds its digits through hexDigit. formatCount picks a
 * NumberScale by scanning its constants from the largest divisor down, then lets that constant
 * format the value.
 */
package rs.lib.util

import app.core.DebugLog
import java.io.UnsupportedEncodingException
import java.math.RoundingMode
import java.net.URLDecoder
import java.text.DecimalFormat
import java.util.Date
import java.util.Locale

object StringUtils {
    @JvmField
    val instance = this

    private var trueText = "true"
    private var falseText = "false"

    /**
     * -1 returns null silently, and other negatives are logged and return null. Digits are
     * prepended by repeated division by 16, 0 yields "0", and ensureLength left-pads with zeros,
     * so 255 with ensureLength 4 gives "00FF".
     */
    fun toHex(n: Long, ensureLength: Int = 0): String? {
        if (n == -1L) return null
        if (n < 0) {
            DebugLog.logSevere("hex(), negative number, n=$n")
            return null
        }
        var hex = ""
        var j = n
        while (j != 0L) {
            val i = j % 16
            hex = hexDigit(i)!! + hex
            j /= 16
        }
        if (hex.isEmpty()) hex = "0"
        return if (ensureLength == 0 || hex.length >= ensureLength) hex else {
            val k = ensureLength - hex.length
            for (l in 0 until k) {
                hex = "0$hex"
            }
            hex
        }
    }

    /**
     * Returns the uppercase hex text from toHex, so 255 gives "FF" rather than an abbreviated
     * count.
     */
    fun formatCountShort(count: Long): String? {
        return toHex(count)
    }

    fun toHexBytes(source: String): String {
        val sb = StringBuilder()
        val data = source.toByteArray(Charsets.UTF_8)
        for (b in data) {
            // Each UTF-8 byte becomes unpadded lowercase hex. Bytes below 16 give one digit, so a
            // newline gives "a", while multi-byte characters give two digits per byte, so 'é'
            // gives "c3a9".
            sb.append(String.format("%x", b))
        }
        return sb.toString()
    }

    fun parseBoolean(b: String?): Boolean {
        if (b == null) return false
        // Only the exact lowercase words are accepted, and null gives false. Any other text,
        // including "TRUE", throws IllegalArgumentException.
        if ("true" == b) return true
        if ("false" == b) return false
        throw IllegalArgumentException("Not a boolean")
    }

    fun capitalize(s: String?): String? {
        if (s.isNullOrEmpty()) return s
        val sb = StringBuilder()
        sb.append(s.substring(0, 1).uppercase(Locale.US)).append(s.substring(1))
        return sb.toString()
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    fun isBlank(s: String?): Boolean = s.isNullOrBlank()

    fun containsCjk(s: String): Boolean {
        for (c in s.toCharArray()) {
            if (isCjk(c)) return true
        }
        return false
    }

    /**
     * A search term of one character means something only in CJK scripts.
     */
    fun allowsSingleCharTerm(s: String): Boolean = containsCjk(s)

    @JvmStatic
    fun formatHash(hash: Int): String = Integer.toHexString(hash)

    /**
     * The text with every character that is not safe in a file name (anything but letters,
     * digits, '.', '_' and '-') replaced by '_'; null gives "".
     */
    fun sanitize(s: String?): String = s?.replace(Regex("[^A-Za-z0-9._-]"), "_") ?: ""

    @JvmStatic
    fun booleanToText(value: Boolean): String {
        return if (value) trueText else falseText
    }

    fun timestampHex(): String {
        return java.lang.Long.toHexString(Date().time)
    }

    fun twoDigits(i: Int): String {
        // Pads only one-character text, so 5 gives "05" while -5 and 123 stay unchanged.
        val s = "" + i
        return if (s.length == 1) "0$i" else "" + i
    }

    fun isKana(c: Char): Boolean {
        val unicodeBlock = Character.UnicodeBlock.of(c)
        return Character.UnicodeBlock.HIRAGANA == unicodeBlock || Character.UnicodeBlock.KATAKANA == unicodeBlock
                || Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS == unicodeBlock
    }

    fun isCjk(c: Char): Boolean {
        val unicodeBlock = Character.UnicodeBlock.of(c)
        // Only the CJK Unified Ideographs and Hangul Syllables blocks count, so kana and the
        // extension blocks give false.
        return if (unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || unicodeBlock === Character.UnicodeBlock.HANGUL_SYLLABLES) {
            true
        } else false
    }

    fun containsString(array: Array<String>, s: String): Boolean {
        for (j in array) {
            if (ObjectUtil.areEqual(s, j)) return true
        }
        return false
    }

    fun urlDecode(str: String): String {
        return try {
            // URLDecoder turns '+' into a space. Only UnsupportedEncodingException is caught, so a
            // malformed % escape still throws IllegalArgumentException.
            URLDecoder.decode(str, "utf-8")
        } catch (e: UnsupportedEncodingException) {
            // fall back to the undecoded input
            str
        }
    }

    fun formatCount(count: Long): String {
        // 1234567 selects MILLIONS and gives "1.23M", and 1500 gives "1.5k". Both 999 and any
        // negative count fall through to SMALL.
        val scale = NumberScale.scaleFor(count)
        return scale.formatValue(count)
    }

    private fun hexDigit(d: Long): String? {
        if (d < 0 || d > 15) {
            DebugLog.logSevere("D.getHexChar(), unexpected digit passed in, d=$d")
            return null
        }
        return when {
            d < 10 -> "" + d
            d == 10L -> "A"
            d == 11L -> "B"
            d == 12L -> "C"
            d == 13L -> "D"
            d == 14L -> "E"
            d == 15L -> "F"
            else -> null
        }
    }

    /**
     * The constants are declared from the largest divisor down, and scaleFor relies on that order
     * to return the first divisor not above the count. MLRDS and SMALL have no formatter and
     * return early in formatValue.
     */
    enum class NumberScale(val divisor: Long, private val formatter: DecimalFormat?) {
        MLRDS(1000000000, null),
        MILLIONS(1000000, DecimalFormat("#.##M")),
        THOUSANDS(1000, DecimalFormat("#.#k")),
        SMALL(0, null);

        fun formatValue(v: Long): String {
            if (this == SMALL) return String.format("%d", v)
            // Counts of 1000000000 and above show a fixed symbol instead of a number.
            if (this == MLRDS) return String.format("\u221e")
            val shortenedDouble = v.toDouble() / divisor.toDouble()
            return formatter!!.format(shortenedDouble)
        }

        companion object {
            fun scaleFor(count: Long): NumberScale {
                for (scale in values()) {
                    if (scale.divisor <= count) return scale
                }
                return SMALL
            }
        }

        init {
            if (formatter != null) {
                // Rounding down keeps a value from reaching the next step, so 1999999 gives
                // "1.99M" rather than "2M".
                formatter.roundingMode = RoundingMode.FLOOR
            }
        }
    }
}
