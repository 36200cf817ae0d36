/*
 * Produces tinted drawables from a drawable, a drawable resource, or a drawable resource plus a
 * color resource. Each entry point resolves its input and passes it down to tintDrawable.
 */
package app.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class DrawableUtils {
    public static final Drawable tintDrawable(Drawable drawable, int color) {
        // mutate gives this wrapper its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        Drawable clonedIcon = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(clonedIcon, color);
        // A new drawable is built from the tinted constant state, so the caller gets a fresh
        // instance that carries the tint.
        drawable = clonedIcon.getConstantState().newDrawable();
        return drawable;
    }

    public static final Drawable getTintedDrawable(Context context, int drawableRes, int colorInt) {
        final Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        return tintDrawable(drawable, colorInt);
    }

    public static Drawable getTintedDrawableByColorRes(Context context, int drawableRes, int colorRes) {
        int color = ContextCompat.getColor(context, colorRes);
        return getTintedDrawable(context, drawableRes, color);
    }
}
