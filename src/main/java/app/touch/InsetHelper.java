/*
 * Reads the status bar height from the platform's dimension resource.
 */
package app.touch;

import android.content.Context;

/**
 * System insets a full-screen surface has to keep its content out of.
 */
public class InsetHelper {

    /**
     * Height of the status bar in px, 0 when the system does not define one.
     */
    public static int getTopInset(Context context) {
        // getIdentifier returns 0 when the resource does not exist, which is why 0 is returned
        // then.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }
}
