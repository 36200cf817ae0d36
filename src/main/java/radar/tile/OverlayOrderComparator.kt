/*
 * Sorts by TimeMoment time ascending; non-TimeMoment items throw ClassCastException.
 */
package radar.tile

import java.util.Comparator

class OverlayOrderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as TimeMoment).time, (b as TimeMoment).time)
    }
}
