package rs.lib.mp.color;

import kotlin.jvm.internal.Intrinsics;

public final class ColorMath {
    public static final ColorMath instance = new ColorMath();
    public static final ColorMath INSTANCE = instance;
    public static final ColorMath Companion = instance;

    private ColorMath() {
    }

    public static void setAddColor$default(float[] fArr, int i, float f, int i2, Object obj) {
        if ((i2 & 4) != 0) {
            f = 1.0f;
        }
        setAddColor(fArr, i, f);
    }

    /**
     * The arrays hold eight floats: [0..3] multiply r, g, b and a, and [4..7] are offsets in the
     * 0..1 range. Here the colour multipliers are zero, so the result is only the added colour.
     */
    public static final void setAddColor(float[] v, int i, float f) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        v[0] = 0.0f;
        v[1] = 0.0f;
        v[2] = 0.0f;
        v[3] = f;
        v[4] = ((float) ((i >> 16) & 255)) / 255.0f;
        v[5] = ((float) ((i >> 8) & 255)) / 255.0f;
        v[6] = ((float) (i & 255)) / 255.0f;
        v[7] = 0.0f;
    }

    public static final void setBlend(float[] fArr, int i, int i2, float f) {
        Intrinsics.checkParameterIsNotNull(fArr, "v");
        // The foreground alpha weights the foreground and the background gets 1 minus that alpha.
        // The division by 255 is folded into the same factor.
        float f2 = ((float) ((i2 >> 24) & 255)) / 255.0f;
        float f3 = (1.0f - f2) / 255.0f;
        fArr[0] = ((float) ((i >> 16) & 255)) * f3;
        fArr[1] = ((float) ((i >> 8) & 255)) * f3;
        fArr[2] = ((float) (i & 255)) * f3;
        fArr[3] = f;
        float f4 = f2 / 255.0f;
        fArr[4] = ((float) ((i2 >> 16) & 255)) * f4;
        fArr[5] = ((float) ((i2 >> 8) & 255)) * f4;
        fArr[6] = ((float) (i2 & 255)) * f4;
        fArr[7] = 0.0f;
    }

    public static final void setMultiplyColor(float[] fArr, int i, float f) {
        Intrinsics.checkParameterIsNotNull(fArr, "v");
        fArr[0] = (((float) ((i >> 16) & 255)) / 255.0f) * 1.0f;
        fArr[1] = (((float) ((i >> 8) & 255)) / 255.0f) * 1.0f;
        fArr[2] = (((float) (i & 255)) / 255.0f) * 1.0f;
        fArr[3] = f;
        fArr[4] = 0.0f;
        fArr[5] = 0.0f;
        fArr[6] = 0.0f;
        fArr[7] = 0.0f;
    }

    public static void setMultiplyColor$default(float[] fArr, int i, float f, int i2, Object obj) {
        if ((i2 & 4) != 0) {
            f = 1.0f;
        }
        setMultiplyColor(fArr, i, f);
    }

    /**
     * Combines the effect of the first array followed by the second. A null argument returns the
     * other array itself, not a copy. With no output array, the first array is overwritten.
     */
    public static final float[] multiply(float[] fArr, float[] fArr2, float[] fArr3) {
        if (fArr == null) {
            return fArr2;
        }
        if (fArr2 == null) {
            return fArr;
        }
        if (fArr3 == null) {
            fArr3 = fArr;
        }
        fArr3[0] = fArr[0] * fArr2[0];
        fArr3[1] = fArr[1] * fArr2[1];
        fArr3[2] = fArr[2] * fArr2[2];
        fArr3[3] = fArr[3] * fArr2[3];
        // The first offset passes through the second multiplier before the second offset is added,
        // which matches applying the first transform and then the second.
        fArr3[4] = (fArr[4] * fArr2[0]) + fArr2[4];
        fArr3[5] = (fArr[5] * fArr2[1]) + fArr2[5];
        fArr3[6] = (fArr[6] * fArr2[2]) + fArr2[6];
        fArr3[7] = (fArr[7] * fArr2[3]) + fArr2[7];
        return fArr3;
    }

    public static float[] multiply$default(float[] fArr, float[] fArr2, float[] fArr3, int i, Object obj) {
        if ((i & 4) != 0) {
            fArr3 = null;
        }
        return multiply(fArr, fArr2, fArr3);
    }

    /**
     * The alpha multiplier is set to f rather than multiplied by it. When z is false, the colour
     * terms are copied unchanged.
     */
    public static final float[] scale(float[] fArr, float f, boolean z, float[] fArr2) {
        Intrinsics.checkParameterIsNotNull(fArr, "vSource");
        if (fArr2 == null) {
            fArr2 = fArr;
        }
        fArr2[0] = fArr[0] * (z ? f : 1.0f);
        fArr2[1] = fArr[1] * (z ? f : 1.0f);
        fArr2[2] = fArr[2] * (z ? f : 1.0f);
        fArr2[3] = f;
        fArr2[4] = fArr[4] * (z ? f : 1.0f);
        fArr2[5] = fArr[5] * (z ? f : 1.0f);
        fArr2[6] = fArr[6] * (z ? f : 1.0f);
        fArr2[7] = f * fArr[7];
        return fArr2;
    }

    public static float[] scale$default(float[] fArr, float f, boolean z, float[] fArr2, int i, Object obj) {
        if ((i & 4) != 0) {
            z = false;
        }
        if ((i & 8) != 0) {
            fArr2 = null;
        }
        return scale(fArr, f, z, fArr2);
    }

    public static float[] copy(float[] fArr, float[] fArr2) {
        Intrinsics.checkParameterIsNotNull(fArr, "vSource");
        if (fArr2 == null) {
            fArr2 = createIdentity();
        }
        fArr2[0] = fArr[0];
        fArr2[1] = fArr[1];
        fArr2[2] = fArr[2];
        fArr2[3] = fArr[3];
        fArr2[4] = fArr[4];
        fArr2[5] = fArr[5];
        fArr2[6] = fArr[6];
        fArr2[7] = fArr[7];
        return fArr2;
    }

    public static void setBlend$default(float[] fArr, int i, int i2, float f, int i3, Object obj) {
        if ((i3 & 4) != 0) {
            // The default foreground 0xFFFFFF has an alpha byte of 0, so the whole weight goes to
            // the background.
            i2 = 16777215;
        }
        if ((i3 & 8) != 0) {
            f = 1.0f;
        }
        setBlend(fArr, i, i2, f);
    }

    public final void setRgb(float[] v, int rgb) {
        Intrinsics.checkParameterIsNotNull(v, "v");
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
     * The alpha byte of i is dropped and only rgb is returned. Offsets are scaled back to 0..255
     * and each channel is rounded.
     */
    public final int applyToColor(int i, float[] fArr) {
        Intrinsics.checkParameterIsNotNull(fArr, "ctv");
        float f = ((float) ((i >> 16) & 255)) * fArr[0];
        float f2 = fArr[4];
        float f3 = (float) 255;
        return (Math.min(255, Math.round((float) Math.rint(f + (f2 * f3)))) << 16)
                + (Math.min(255, Math.round((float) Math.rint((((float) ((i >> 8) & 255)) * fArr[1]) + (fArr[5] * f3)))) << 8)
                + Math.min(255, Math.round((float) Math.rint((((float) (i & 255)) * fArr[2]) + (fArr[6] * f3))));
    }

    public static void setTint(float[] v, int color) {
        setTint(v, color, 1.0f);
    }

    public static void setColorRgba(float[] v, int rgb) {
        setColorRgba(v, rgb, 1.0f);
    }

    public static void setTint(float[] fArr, int i, float f) {
        Intrinsics.checkParameterIsNotNull(fArr, "v");
        // The amount is clamped to 0..1 and mixes the pixel toward the tint colour linearly. For
        // example, 0.25 keeps 75% of the pixel.
        float max = (float) Math.max(0, Math.min(1, f));
        float f2 = (float) ((i >> 16) & 255);
        float f3 = f2 / ((float) 255);
        float f4 = ((float) ((i >> 8) & 255)) / ((float) 255);
        float f5 = ((float) (i & 255)) / ((float) 255);
        float f6 = 1 - max;
        fArr[0] = f6;
        fArr[1] = f6;
        fArr[2] = f6;
        fArr[3] = 1.0f;
        fArr[4] = f3 * max;
        fArr[5] = f4 * max;
        fArr[6] = f5 * max;
        fArr[7] = 0.0f;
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
        return new float[]{1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    }

    public static final void setAddColorOpaque(float[] v, int rgb) {
        // Mask bit 4 selects the default alpha multiplier of 1.
        setAddColor$default(v, rgb, 0.0f, 4, null);
    }

    public static final void setMultiplyColorOpaque(float[] v, int rgb) {
        setMultiplyColor$default(v, rgb, 0.0f, 4, null);
    }

    public static final void setBlendDefaultAlpha(float[] v, int bgColor, int fgColor) {
        setBlend$default(v, bgColor, fgColor, 0.0f, 8, null);
    }

    public static final float[] multiplyInPlace(float[] v1, float[] v2) {
        return multiply$default(v1, v2, null, 4, null);
    }

    public static final float[] copyWithAlpha(float[] vSource, float alpha) {
        return scale$default(vSource, alpha, false, null, 12, null);
    }
}
