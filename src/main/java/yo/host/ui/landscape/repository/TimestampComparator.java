/*
 * Orders timestamped items newest first, by descending last-modified time.
 */
package yo.host.ui.landscape.repository;

import java.util.Comparator;

final class TimestampComparator<T> implements Comparator<CategoryLandscapeLoader.TimestampedItem> {
    public static final TimestampComparator<?> INSTANCE = new TimestampComparator<>();

    @Override
    public int compare(CategoryLandscapeLoader.TimestampedItem o1, CategoryLandscapeLoader.TimestampedItem o2) {
        long timestamp1 = o1.getTimestamp();
        long timestamp2 = o2.getTimestamp();
        // Example: 200 against 100 gives -1, so 200 sorts first; equal times give 0.
        if (timestamp1 < timestamp2) {
            return 1;
        }
        return timestamp1 == timestamp2 ? 0 : -1;
    }
}
