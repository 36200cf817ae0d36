/*
 * Keeps localized lists of month and day names, built on first use from LocaleManager translations
 * of English keys and cached until reset is called. Every getter calls ensureInitialized, which
 * builds all five lists in one pass in dependency order: short month names come from long month
 * names, short day names come from long day names, and two-letter day names are read after the
 * short day names. formatDate joins the day of month with a two-letter weekday name.
 */
package rs.lib.mp.locale

import rs.lib.core.Debug2
import rs.lib.mp.time.DateFormat2

object DateNames {
    private lateinit var ourShortMonthNames: MutableList<String>
    /**
     * Starts at Sunday, so a list index is the weekday value minus one.
     */
    private val dayKeys = arrayOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
    private lateinit var ourLongMonthNames: MutableList<String>
    private val monthKeys = arrayOf("January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December")
    private lateinit var ourShortDayNames: MutableList<String>
    private lateinit var ourLongDayNames: MutableList<String>
    private val twoLetterDayKeys = arrayOf("Su", "Mo", "Tu", "We", "Th", "Fr", "Sa")
    private lateinit var ourTwoLetterDayNames: MutableList<String>
    /**
     * True until the lists are built, and again after reset.
     */
    private var needsInit = true

    @JvmStatic
    fun formatDate(timeline: Long, locale: String?): String {
        val cal = DateFormat2.getCalendar()
        cal.setTimeInMillis(timeline)
        // field 5 is the day of month, field 7 the day of week
        val day = "" + cal.getValue(5)

        // The weekday value minus one indexes the two-letter list, so a value of 2 picks the entry
        // for "Mo"; with "ja" the day number comes first, as in "5 Mo", and otherwise last, as in
        // "Mo 5".
        if (locale == "ja") return day + " " + getTwoLetterDayNames()[cal.getValue(7) - 1]
        return getTwoLetterDayNames()[cal.getValue(7) - 1] + " " + day
    }

    @JvmStatic
    fun getLongMonthNames(): List<String> {
        ensureInitialized()
        return ourLongMonthNames
    }

    @JvmStatic
    fun getShortDayNames(): List<String> {
        ensureInitialized()
        return ourShortDayNames
    }

    @JvmStatic
    fun getShortMonthNames() : List<String> {
        ensureInitialized()
        return ourShortMonthNames
    }

    @JvmStatic
    fun getTwoLetterDayNames() : List<String> {
        // In debug builds this throws until LocaleManager.setLocale has changed the locale at
        // least once.
        if (Debug2.DEBUG && !LocaleManager.isLocaleChanged) throw RuntimeException("RsLocale is not set")
        ensureInitialized()
        return ourTwoLetterDayNames
    }

    @JvmStatic
    fun reset() {
        // Only marks the cache stale; the lists are rebuilt from the current translations on the
        // next getter call.
        needsInit = true
    }

    private fun initLongDayNames() {
        ourLongDayNames = ArrayList<String>()
        for(i in dayKeys.indices) {
            val name = LocaleManager.getString(dayKeys[i])
            ourLongDayNames.add(name)
        }
    }

    private fun initLongMonthNames() {
        ourLongMonthNames = ArrayList()
        for(i in monthKeys.indices) {
            val name = LocaleManager.getString(monthKeys[i])
            ourLongMonthNames.add(name)
        }
    }

    private fun initShortDayNames() {
        ourShortDayNames = ArrayList()
        for (name in ourLongDayNames) {
            // Each short day name is the first three characters of the long name, e.g. "Monday"
            // gives "Mon" when the key has no translation.
            val shortName = name.substring(0, 3)
            ourShortDayNames.add(shortName)
        }
    }

    private fun initShortMonthNames() {
        ourShortMonthNames = ArrayList()
        // This calls ensureInitialized again, which returns at once because needsInit was already
        // cleared.
        val list = getLongMonthNames()
        for (name in list) {
            var shortName = name
            // Names of three characters or fewer are kept whole.
            if (shortName.length > 3) {
                shortName = shortName.substring(0, 3)
            }
            ourShortMonthNames.add(shortName)
        }

        // check if something went wrong
        if (ourShortMonthNames.size == 0) {
            throw RuntimeException("ourShortMonthNames.size() is 0, ourLongMonthNames.size()=" + list.size + ", locale=" + LocaleManager.getLocale())
        }
    }

    private fun initTwoLetterDayNames() {
        ourTwoLetterDayNames = ArrayList<String>()
        // Two-letter names are looked up under their own keys rather than cut from the long names.
        for (i in 0..twoLetterDayKeys.size - 1) {
            val name = LocaleManager.getString(twoLetterDayKeys[i])
            ourTwoLetterDayNames.add(name)
        }
        val fakeNamesCount = ourShortDayNames.size
        for (i in 0..fakeNamesCount - 1) {
            val fakeName = ourShortDayNames.get(i)
            var fakeName2 = ourTwoLetterDayNames[i]
            if (fakeName2 == "") fakeName2 = fakeName.substring(0, 2)
            ourTwoLetterDayNames[i] = fakeName2
        }
    }

    private fun ensureInitialized() {
        if (!needsInit) {
            return
        }

        // needsInit is cleared before building so that the getLongMonthNames call inside
        // initShortMonthNames does not start a second build. The init calls must keep this order
        // because later lists read the earlier ones.
        needsInit = false
        initLongMonthNames()
        initShortMonthNames()
        initLongDayNames()
        initShortDayNames()
        initTwoLetterDayNames()
    }

    @JvmStatic
    fun getLongDayNames(): List<String> {
        ensureInitialized()
        return ourLongDayNames
    }
}
