/*
 * Mutable list entry with active, hidden, position, title and category fields, plus a shared
 * companion that builds entries from a position alone.
 */
package yo.host.ui.landscape.actionmode.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LandscapeFactory {
    public static final LandscapeFactory.Companion companion = new LandscapeFactory.Companion((DefaultConstructorMarker)null);
    public boolean active;
    public boolean hidden;
    public int position;
    public String title;
    public String categoryId;

    public static final class Companion {
        private Companion() {
        }

        /**
         * Returns a new entry at the given position marked active, with hidden false and title and
         * categoryId left null.
         */
        public final LandscapeFactory create(int position) {
            LandscapeFactory item = new LandscapeFactory();
            item.position = position;
            item.active = true;
            return item;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
