/*
 * Routes a view click to the activity's back press, so any back handling the activity has also
 * applies to the click.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.view.View;

/**
 * The toolbar's up button: goes back as the back key does.
 */
public final class NavigationClickListener implements View.OnClickListener {
    private final Activity activity;

    public NavigationClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
