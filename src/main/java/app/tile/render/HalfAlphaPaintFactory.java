/*
 * Zero-argument Kotlin function object that creates a Paint at half opacity. TileRenderer wraps it
 * in Lazy, so the paint is built on first use.
 */
package app.tile.render;

import android.graphics.Paint;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.math.MathKt;

final class HalfAlphaPaintFactory extends Lambda<Paint> implements Function0<Paint> {
    public static final HalfAlphaPaintFactory INSTANCE = new HalfAlphaPaintFactory();

    HalfAlphaPaintFactory() {
        // The 0 passed to Lambda is the function's arity, which matches invoke() taking no
        // arguments.
        super(0);
    }

    @Override
    public final Paint invoke() {
        Paint paint = new Paint();
        // 0.5 × 255 = 127.5, which roundToInt rounds to an alpha of 128.
        paint.setAlpha(MathKt.roundToInt(0.5f * 255.0f));  // 0.5 for half transparency
        return paint;
    }
}
