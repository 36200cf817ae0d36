/*
 * Abstract base for the app's fragments: it keeps the root view and disposed and enabled state,
 * and leaves refreshing, intent handling, activation and back handling to subclasses.
 */
package yo.activity;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class AppFragment extends Fragment {
    protected View view;
    protected boolean disposed = false;
    protected boolean enabled = true;

    public boolean isDisposed()
    {
        return this.disposed;
    }


    public abstract void refresh();

    public abstract void handleIntent(Intent intent);

    public abstract void setActive(boolean active);

    public abstract boolean onBackPressed();
}
