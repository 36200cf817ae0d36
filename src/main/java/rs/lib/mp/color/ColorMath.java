/*
 * Builds and combines colour transforms held in eight-float arrays. Slots 0 to 2 multiply red,
 * green and blue, and slot 3 is the alpha multiplier. Slots 4 to 6 add red, green and blue offsets
 * on a 0..1 scale, and slot 7 is combined with slot 3 as an offset. The set methods overwrite an
 * array the caller supplies, while multiply and scale compose or adjust transforms. Methods ending
 * in $default take a mask whose set bits replace a parameter with its default before the plain
 * method runs.
 */
package rs.lib.mp.color;

import kotlin.jvm.internal.Intrinsics;

public final class ColorMath {
    public static final ColorMath instance = new ColorMath();
    /**
     * INSTANCE and Companion refer to the same object as instance.
     */
    public static final ColorMath INSTANCE = instance;
    public static final ColorMath Companion = instance;

    private ColorMath() {
    }

    public static void setAddColor$default(float[] v, int rgb, float alpha, int mask, Object marker) {
        if ((mask & 4) != 0) {
            alpha = 1.0f;
        }
        setAddColor(v, rgb, alpha);
    }

    public static final void setAddColor(float[] v, int rgb, float alpha) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        // Zero multipliers drop the source colour, so the result is exactly rgb, applied as
        // offsets.
        v[0] = 0.0f;
        v[1] = 0.0f;
        v[2] = 0.0f;
        v[3] = alpha;
        v[4] = ((float) ((rgb >> 16) & 255)) / 255.0f;
        v[5] = ((float) ((rgb >> 8) & 255)) / 255.0f;
        v[6] = ((float) (rgb & 255)) / 255.0f;
        v[7] = 0.0f;
    }

    public static final void setBlend(float[] v, int bgColor, int fgColor, float alpha) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        // Multipliers are the background channels weighted by one minus the foreground alpha a,
        // and offsets are the foreground channels weighted by a. A pixel byte therefore becomes
        // pixel × background/255 × (1 − a) + foreground × a. Example: fgColor 0x80FF0000 gives a =
        // 128/255, so the red offset is about 0.5.
        float fgAlpha = ((float) ((fgColor >> 24) & 255)) / 255.0f;
        float bgFactor = (1.0f - fgAlpha) / 255.0f;
        v[0] = ((float) ((bgColor >> 16) & 255)) * bgFactor;
        v[1] = ((float) ((bgColor >> 8) & 255)) * bgFactor;
        v[2] = ((float) (bgColor & 255)) * bgFactor;
        v[3] = alpha;
        float fgFactor = fgAlpha / 255.0f;
        v[4] = ((float) ((fgColor >> 16) & 255)) * fgFactor;
        v[5] = ((float) ((fgColor >> 8) & 255)) * fgFactor;
        v[6] = ((float) (fgColor & 255)) * fgFactor;
        v[7] = 0.0f;
    }

    public static final void setMultiplyColor(float[] v, int rgb, float alpha) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        v[0] = (((float) ((rgb >> 16) & 255)) / 255.0f) * 1.0f;
        v[1] = (((float) ((rgb >> 8) & 255)) / 255.0f) * 1.0f;
        v[2] = (((float) (rgb & 255)) / 255.0f) * 1.0f;
        v[3] = alpha;
        v[4] = 0.0f;
        v[5] = 0.0f;
        v[6] = 0.0f;
        v[7] = 0.0f;
    }

    public static void setMultiplyColor$default(float[] v, int rgb, float alpha, int mask, Object marker) {
        if ((mask & 4) != 0) {
            alpha = 1.0f;
        }
        setMultiplyColor(v, rgb, alpha);
    }

    public static final float[] multiply(float[] v1, float[] v2, float[] vResult) {
        // A null argument returns the other array itself, not a copy; when both arguments are null
        // the result is null.
        if (v1 == null) {
            return v2;
        }
        if (v2 == null) {
            return v1;
        }
        if (vResult == null) {
            vResult = v1;
        }
        // The result applies v1 first and then v2: (c·m1 + o1)·m2 + o2 gives multiplier m1·m2 and
        // offset o1·m2 + o2. Writing into v1 works because each offset line reads v1's offset,
        // never its already overwritten multiplier.
        vResult[0] = v1[0] * v2[0];
        vResult[1] = v1[1] * v2[1];
        vResult[2] = v1[2] * v2[2];
        vResult[3] = v1[3] * v2[3];
        vResult[4] = (v1[4] * v2[0]) + v2[4];
        vResult[5] = (v1[5] * v2[1]) + v2[5];
        vResult[6] = (v1[6] * v2[2]) + v2[6];
        vResult[7] = (v1[7] * v2[3]) + v2[7];
        return vResult;
    }

    public static float[] multiply$default(float[] v1, float[] v2, float[] vResult, int mask, Object marker) {
        if ((mask & 4) != 0) {
            vResult = null;
        }
        return multiply(v1, v2, vResult);
    }

    /**
     * The alpha multiplier is set to alpha rather than multiplied by it. When scaleColor is
     * false, the colour terms are copied unchanged.
     */
    public static final float[] scale(float[] vSource, float alpha, boolean scaleColor, float[] vTarget) {
        Intrinsics.checkParameterIsNotNull(vSource, "vSource");
        // With no target, the source array is changed in place.
        if (vTarget == null) {
            vTarget = vSource;
        }
        vTarget[0] = vSource[0] * (scaleColor ? alpha : 1.0f);
        vTarget[1] = vSource[1] * (scaleColor ? alpha : 1.0f);
        vTarget[2] = vSource[2] * (scaleColor ? alpha : 1.0f);
        vTarget[3] = alpha;
        vTarget[4] = vSource[4] * (scaleColor ? alpha : 1.0f);
        vTarget[5] = vSource[5] * (scaleColor ? alpha : 1.0f);
        vTarget[6] = vSource[6] * (scaleColor ? alpha : 1.0f);
        // Slot 7 is always scaled by alpha, even when the colour terms are not.
        vTarget[7] = alpha * vSource[7];
        return vTarget;
    }

    public static float[] scale$default(float[] vSource, float alpha, boolean scaleColor, float[] vTarget, int mask, Object marker) {
        if ((mask & 4) != 0) {
            scaleColor = false;
        }
        if ((mask & 8) != 0) {
            vTarget = null;
        }
        return scale(vSource, alpha, scaleColor, vTarget);
    }

    public static float[] copy(float[] vSource, float[] vTarget) {
        Intrinsics.checkParameterIsNotNull(vSource, "vSource");
        if (vTarget == null) {
            // With no target a fresh array is made, and all of its identity values are overwritten
            // below.
            vTarget = createIdentity();
        }
        vTarget[0] = vSource[0];
        vTarget[1] = vSource[1];
        vTarget[2] = vSource[2];
        vTarget[3] = vSource[3];
        vTarget[4] = vSource[4];
        vTarget[5] = vSource[5];
        vTarget[6] = vSource[6];
        vTarget[7] = vSource[7];
        return vTarget;
    }

    public static void setBlend$default(float[] v, int bgColor, int fgColor, float alpha, int mask, Object marker) {
        if ((mask & 4) != 0) {
            // The default foreground 16777215 is 0x00FFFFFF, whose alpha byte is zero, so the
            // offsets are zero and the background multipliers keep full weight.
            fgColor = 16777215;
        }
        if ((mask & 8) != 0) {
            alpha = 1.0f;
        }
        setBlend(v, bgColor, fgColor, alpha);
    }

    public final void setRgb(float[] v, int rgb) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        // Sets only the colour multipliers; alpha and the offsets keep their values.
        v[0] = ((float) ((rgb >> 16) & 255)) / 255.0f;
        v[1] = ((float) ((rgb >> 8) & 255)) / 255.0f;
        v[2] = ((float) (rgb & 255)) / 255.0f;
    }

    public static void setColorRgba(float[] v, int rgb, float a) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        v[0] = ((float) ((rgb >> 16) & 255)) / 255.0f;
        v[1] = ((float) ((rgb >> 8) & 255)) / 255.0f;
        v[2] = ((float) (rgb & 255)) / 255.0f;
        v[3] = a;
    }

    /**
     * The alpha byte of color is dropped and only rgb is returned. Offsets are scaled back to
     * 0..255 and each channel is rounded.
     */
    public final int applyToColor(int color, float[] ctv) {
        Intrinsics.checkParameterIsNotNull(ctv, "ctv");
        // Example: color 0xFF8040 with multipliers of 0.5 and no offsets gives red 127.5, which
        // rint rounds to 128 because ties go to even. Green becomes 64 and blue 32, so the result
        // is 0x804020.
        float red = ((float) ((color >> 16) & 255)) * ctv[0];
        return (Math.min(255, Math.round((float) Math.rint(red + (ctv[4] * 255)))) << 16)
                + (Math.min(255, Math.round((float) Math.rint((((float) ((color >> 8) & 255)) * ctv[1]) + (ctv[5] * 255)))) << 8)
                + Math.min(255, Math.round((float) Math.rint((((float) (color & 255)) * ctv[2]) + (ctv[6] * 255))));
    }

    public static void setTint(float[] v, int color) {
        setTint(v, color, 1.0f);
    }

    public static void setColorRgba(float[] v, int rgb) {
        setColorRgba(v, rgb, 1.0f);
    }

    public static void setTint(float[] v, int color, float amount) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        // amount is clamped to 0..1. Example: color 0xFF0000 at 0.25 keeps 0.75 of each channel
        // and adds 0.25 red, so the pixel moves a quarter of the way toward the tint.
        float weight = Math.max(0, Math.min(1, amount));
        float red = ((float) ((color >> 16) & 255)) / 255;
        float green = ((float) ((color >> 8) & 255)) / 255;
        float blue = ((float) (color & 255)) / 255;
        float keep = 1 - weight;
        v[0] = keep;
        v[1] = keep;
        v[2] = keep;
        v[3] = 1.0f;
        v[4] = red * weight;
        v[5] = green * weight;
        v[6] = blue * weight;
        v[7] = 0.0f;
    }

    public final void setIdentity(float[] v, float a) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        v[0] = 1.0f;
        v[1] = 1.0f;
        v[2] = 1.0f;
        v[3] = a;
        v[4] = 0.0f;
        v[5] = 0.0f;
        v[6] = 0.0f;
        v[7] = 0.0f;
    }

    public static float[] createIdentity() {
        // Each call returns a new array with multipliers of 1, alpha 1 and no offsets.
        return new float[]{1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    }

    public static final void setAddColorOpaque(float[] v, int rgb) {
        // Mask bit 4 turns the passed alpha of 0 into 1.
        setAddColor$default(v, rgb, 0.0f, 4, null);
    }

    public static final void setMultiplyColorOpaque(float[] v, int rgb) {
        setMultiplyColor$default(v, rgb, 0.0f, 4, null);
    }

    public static final void setBlendDefaultAlpha(float[] v, int bgColor, int fgColor) {
        // Mask 8 makes alpha 1 while fgColor is kept.
        setBlend$default(v, bgColor, fgColor, 0.0f, 8, null);
    }

    public static final float[] multiplyInPlace(float[] v1, float[] v2) {
        // Mask 4 sets vResult to null, so the product is written into v1 unless either argument is
        // null.
        return multiply$default(v1, v2, null, 4, null);
    }

    public static final float[] copyWithAlpha(float[] vSource, float alpha) {
        // Mask 12 sets bits 4 and 8, so scaleColor is false and vTarget is null. vSource itself
        // gets alpha in slot 3 and a scaled slot 7, and vSource is returned.
        return scale$default(vSource, alpha, false, null, 12, null);
    }
}
