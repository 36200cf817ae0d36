package o.a.a.a.anchor;

import android.graphics.Point;
import android.graphics.Rect;

public interface Anchor {
    /**
     * Evaluated once at interface initialisation and always true.
     */
    boolean PROBE_READY = createProbe();

    // Builds a throwaway anchor at a fixed far-off point; only the returned flag is kept.
    static boolean createProbe() {
        new Anchor() {
            @Override
            public Point center() {
                return new Point(1000000, 1000000);
            }

            @Override
            public Rect getBounds() {
                // A 380-pixel square centred on center().
                Point point = center();
                int x = point.x;
                int y = point.y;
                return new Rect(x - 190, y - 190, x + 190, y + 190);
            }
        };
        return true;
    }

    Point center();

    Rect getBounds();
}
