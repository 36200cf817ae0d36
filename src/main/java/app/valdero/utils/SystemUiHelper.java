/*
 * Switches an activity between normal and fullscreen display according to the API level. KitKat
 * and later set immersive system UI flags on root, and Jelly Bean uses fullscreen and
 * hide-navigation flags. Earlier versions toggle window flags instead.
 */
package app.valdero.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class SystemUiHelper {
    public static void setImmersive(Activity activity, ViewGroup root, boolean immersive, boolean sticky) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setSystemUiFlags(root, immersive, sticky);
            return;
        }

        // Stays 0 when not immersive, so on Jelly Bean the call below clears earlier flags and
        // brings the bars back.
        int flag = 0;
        if (immersive) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                flag = View.SYSTEM_UI_FLAG_FULLSCREEN;
                if (sticky) {
                    // On Jelly Bean, sticky only adds hiding the navigation bar.
                    flag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                }
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            root.setSystemUiVisibility(flag);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setSystemUiFlags(ViewGroup root, boolean immersive, boolean sticky) {
        int flag = 0;
        if (immersive) {
            // Sticky immersion is always requested when immersive, and the sticky parameter only
            // adds hiding the navigation bar; the layout flags let content extend under the bars
            // so it does not shift when they appear.
            flag = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (sticky) {
                flag |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
        }
        root.setSystemUiVisibility(flag);
    }
}
