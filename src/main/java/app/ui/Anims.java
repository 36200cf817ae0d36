/*
 * Gives screens short names for the fade in and fade out animation resources.
 */
package app.ui;

import yo.app.R;

/**
 * The animations that screens cross-fade their fragments with.
 */
public final class Anims {
    public static final int fade_in = R.anim.fade_in;
    public static final int fade_out = R.anim.fade_out;

    private Anims() {
    }
}
