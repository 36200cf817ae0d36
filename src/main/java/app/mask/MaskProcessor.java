/*
 * MaskProcessor leaves bitmaps unchanged: apply only null-checks its argument and returns that
 * same bitmap, and the constructor only null-checks the context. The shared Options instance, also
 * published as interpreter, reports availability through isEnabled, which always returns false.
 */
package app.mask;

import android.content.Context;
import android.graphics.Bitmap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MaskProcessor {
    public static final Options Options = new Options(null);
    /** The on-device sky detection, as the photo editor asks for it. */
    public static final Options interpreter = Options;

    public MaskProcessor(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    public final Bitmap apply(Bitmap bitmap) {
        Intrinsics.checkParameterIsNotNull(bitmap, "bitmap");
        return bitmap;
    }

    public static final class Options {
        private Options() {}

        public Options(DefaultConstructorMarker marker) {
            this();
        }

        public final boolean isEnabled() {
            return false;
        }

        /** Whether the on-device sky detection can run. */
        public final boolean isAvailable() {
            return isEnabled();
        }
    }
}
