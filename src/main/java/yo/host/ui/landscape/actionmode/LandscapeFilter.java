package yo.host.ui.landscape.actionmode;

import java.util.function.Predicate;

import kotlin.jvm.internal.Intrinsics;

import yo.host.ui.landscape.holder.LandscapeViewItem;

final class LandscapeFilter<T> implements Predicate<LandscapeViewItem> {
    final String landscapeId;
    final boolean premium;

    LandscapeFilter(String landscapeId, boolean premium) {
        this.landscapeId = landscapeId;
        this.premium = premium;
    }

    // Matches the landscape with the given id whose premium flag is the opposite of the given one
    @Override
    public final boolean test(LandscapeViewItem landscapeViewItem) {
        // For example, with premium true here, only items whose premium is false and whose id
        // matches pass.
        return Intrinsics.areEqual(landscapeViewItem.landscapeId, this.landscapeId) && landscapeViewItem.premium == !this.premium;
    }
}
