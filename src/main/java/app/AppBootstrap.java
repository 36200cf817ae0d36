/*
 * Creates the SystemContext and then the BitmapManager singletons, each only when getInstance()
 * returns null, so repeated init calls keep the existing instances.
 */
package app;

import android.app.Activity;
import android.content.Context;

import app.bitmap.BitmapManager;
import app.core.SystemContext;

/**
 * Sets up the process-wide engine services that the main screen needs before it builds its
 * stage. They are set up lazily, so the screen also works when it is the first user in the
 * process.
 */
public class AppBootstrap {
    public void init(Activity activity) {
        // Both singletons get the application context, which outlives this activity.
        Context context = activity.getApplicationContext();
        if (SystemContext.getInstance() == null) {
            SystemContext.init(context);
        }
        if (BitmapManager.getInstance() == null) {
            BitmapManager.init(context);
        }
    }
}
