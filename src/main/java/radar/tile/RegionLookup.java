/*
 * Maps a code string to its LocationCategory by linear scan; an unknown or null code falls back to
 * OTHER.
 */
package radar.tile;

import kotlin.jvm.internal.Intrinsics;

public final class RegionLookup {
    public static final LocationCategory fromCode(String value) {
        for (LocationCategory locationCategory : LocationCategory.values()) {
            if (Intrinsics.areEqual(locationCategory.getCode(), value)) {
                return locationCategory;
            }
        }
        return LocationCategory.OTHER;
    }
}
