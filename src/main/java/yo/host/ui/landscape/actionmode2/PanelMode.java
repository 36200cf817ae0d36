/*
 * Panel display mode stored as an integer code and created only through the shared factory, where
 * 0 is hidden, 1 collapsed and 2 expanded.
 */
package yo.host.ui.landscape.actionmode2;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PanelMode {
    public static final PanelMode.Factory factory = new PanelMode.Factory((DefaultConstructorMarker) null);
    private int mode;

    private PanelMode(int mode) {
        this.mode = mode;
    }

    public final boolean isExpanded() {
        // No hidden query exists, so a mode of 0 answers false to both isExpanded and isCollapsed.
        return this.mode == 2;
    }

    public final boolean isCollapsed() {
        return this.mode == 1;
    }

    /**
     * Every instance the factory builds passes through this constructor, which forwards to the
     * private one.
     */
    public PanelMode(int mode, DefaultConstructorMarker marker) {
        this(mode);
    }

    public static final class Factory {
        private Factory() {
        }

        public final PanelMode createExpanded() {
            return new PanelMode(2, (DefaultConstructorMarker) null);
        }

        public final PanelMode createHidden() {
            return new PanelMode(0, (DefaultConstructorMarker) null);
        }

        public final PanelMode createCollapsed() {
            return new PanelMode(1, (DefaultConstructorMarker) null);
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }
    }
}
