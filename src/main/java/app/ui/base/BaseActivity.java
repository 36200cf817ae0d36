/*
 * Base activity for screens whose content waits on an optional StartupCondition and which may host
 * one main fragment in a container view. onCreate checks whether the condition is already done. If
 * it is not, onCreate removes any fragment the framework restored into the container and registers
 * a callback, so loadContent runs either at once or when the condition completes. loadContent
 * calls the subclass's setUpContent with the saved state, then keeps a fragment already in the
 * container or asks createFragment for a new one. The destroyed and dataReady flags stop a late
 * callback from touching a torn-down activity and decide whether the destroy hooks run.
 */
package app.ui.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.core.DebugLog;
import app.core.SystemContext;
import app.ui.Anims;
import app.ui.StoreInfo;
import app.ui.ViewIds;

import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;
import rs.lib.mp.ReadyCallback;
import rs.lib.mp.StartupCondition;
import rs.lib.mp.locale.LocaleManager;

public abstract class BaseActivity<F extends Fragment> extends AppCompatActivity {
    /**
     * Static, so it switches lifecycle logging for every subclass at once; onDestroy, onPause,
     * onResume, onStart and onStop log only while it is true.
     */
    public static boolean logEnabled = false;
    private Toolbar toolbar;
    /**
     * Saved instance state kept from onCreate until restoreFragment passes it to createFragment;
     * it is then set to null so it is used once.
     */
    private Bundle savedState;
    private StartupCondition startupCondition;
    /**
     * -1 means there is no fragment container, and every fragment lookup and back-press delegation
     * is skipped.
     */
    private int containerId = -1;
    /**
     * Set from the container in onCreate or loadContent, by restoreFragment, setFragment or
     * replaceFragment, and cleared in onDestroy.
     */
    private F currentFragment;
    /**
     * Set only when the ready callback runs; onDestroy calls onPreDestroy and onPostDestroy only
     * when it is true, so subclasses never tear down content they never set up.
     */
    private boolean dataReady;
    /**
     * Guards the ready callback and loadContent against running after onDestroy, and lets
     * onDestroy detect a second call.
     */
    private boolean destroyed;

    public BaseActivity(StartupCondition startupCondition) {
        this.startupCondition = startupCondition;
    }

    static {
        // Runs once when the class loads, before any subclass instance exists, enabling
        // AppCompat's support for vector drawables referenced from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public BaseActivity(StartupCondition startupCondition, int containerId) {
        this(startupCondition);
        this.containerId = containerId;
    }

    /**
     * Takes the parent from the activity's manifest declaration first and falls back to
     * parentClass; if neither gives an Intent, it behaves as a back press.
     */
    public static void
    navigateUp(Activity activity, Class<? extends Activity> parentClass) {
        Intent upIntent = NavUtils.getParentActivityIntent(activity);
        if (upIntent == null && parentClass != null) {
            try {
                upIntent = NavUtils.getParentActivityIntent(activity, parentClass);
            } catch (PackageManager.NameNotFoundException e) {
                // A parentClass with no manifest entry only prints the trace; upIntent stays null,
                // so the back-press branch below runs.
                e.printStackTrace();
            }
        }
        if (upIntent != null) {
            if (NavUtils.shouldUpRecreateTask(activity, upIntent)) {
                // This activity is NOT part of this app's task, so create a new task
                // when navigating up, with a synthesized back stack.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);

                // Add all of this activity's parents to the back stack
                stackBuilder.addNextIntentWithParentStack(upIntent);

                // Navigate up to the closest parent
                stackBuilder.startActivities();
            } else {
                // This activity is part of this app's task, so simply
                // navigate up to the logical parent activity.
                NavUtils.navigateUpTo(activity, upIntent);
            }
        } else {
            activity.onBackPressed();
        }
    }

    private void handleBackPressInternal() {

        // Only on API level 29, a task-root activity with an empty fragment back stack is closed
        // with finishAfterTransition; every other case goes to the platform's default back
        // handling.
        if (Build.VERSION.SDK_INT == 29 && isTaskRoot() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finishAfterTransition();
        } else {
            super.onBackPressed();
        }

    }

    private void loadContent() {
        // The ready callback can fire after the activity is gone; returning here keeps
        // setUpContent from running on a destroyed activity.
        if (destroyed) return;
        // A non-null SystemContext.versionName replaces content setup with the incompatibility
        // dialog, and nothing after this check runs.
        if (SystemContext.versionName != null) {
            showUnsupportedDialog();
            return;
        }
        setUpContent(this.savedState);

        // Fragment work is skipped when there is no container or when the activity is already
        // finishing.
        if (this.containerId != -1 && !isFinishing()) {

            // A fragment that the framework kept across recreation, and that onCreate did not
            // remove, is adopted as it is; only an empty container gets a new fragment.
            this.currentFragment = (F) getSupportFragmentManager().findFragmentById(this.containerId);
            if (this.currentFragment == null) {
                restoreFragment();
            }
        }
    }

    /**
     * Choosing the store button and dismissing the dialog both finish the activity, so the screen
     * never gets past this dialog; each showing is also reported through ErrorLogger.
     */
    private void showUnsupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = ":( " + SystemContext.versionName;
        builder.setMessage(LocaleManager.getString("This version of the app is not compatible with your device.") + " " + LocaleManager.getString("Please, install YoWindow from Google Play."));
        builder.setTitle(title);
        builder.setPositiveButton(LocaleManager.getString("Open Google Play"), (dialog, which) -> {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK opens the store page in its own task, apart from this
            // activity.
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            marketIntent.setData(Uri.parse(StoreInfo.getInstance().marketUrl));
            startActivity(marketIntent);
            finish();
        });
        ErrorLogger.report(new RuntimeException("Resource NOT found dialog shown"));
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener((d) -> {
            finish();
        });
        dialog.show();
    }

    /**
     * createFragment may return null; then nothing is committed and currentFragment becomes null.
     * savedState is cleared in either case.
     */
    private void restoreFragment() {
        F fragment = createFragment(this.savedState);
        this.currentFragment = fragment;
        if (fragment != null) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(this.containerId, fragment);
            t.commit();
        }
        this.savedState = null;
    }

    protected void setFragment(Fragment fragment) {
        this.currentFragment = (F) fragment;
        if (fragment != null) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(this.containerId, fragment);
            t.commit();
        }
    }

    /**
     * Same as setFragment, but with fade animations for both the forward and the pop transitions;
     * a null argument only clears currentFragment.
     */
    public void replaceFragment(Fragment f) {
        this.currentFragment = (F) f;
        if (f != null) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.setCustomAnimations(Anims.fade_in, Anims.fade_out, Anims.fade_out, Anims.fade_in);
            t.replace(this.containerId, f);
            t.commit();
        }
    }

    @Override
    public void finish() {
        DebugLog.logInfo(getClass().getSimpleName() + ".finish()");
        super.finish();
    }

    /**
     * Hook called right after super.onCreate, before the saved state is stored or readiness is
     * checked.
     */
    protected void onPreCreate(Bundle savedInstanceState) {
    }

    /**
     * Called once, when content loads; this can be well after onCreate if the startup condition
     * was still pending.
     */
    protected abstract void setUpContent(Bundle savedInstanceState);

    protected F createFragment(Bundle savedInstanceState) {
        return null;
    }

    protected void handleBack() {
        handleBackPressInternal();
    }

    /**
     * Before the activity is ready, no fragment is consulted. After that, a BaseFragment in the
     * container can claim the press through consumesBackPress; otherwise handleBack runs, which
     * subclasses may override.
     */
    @Override
    public void onBackPressed() {
        if (!isReady()) {
            handleBack();
            return;
        }
        BaseFragment f = null;
        if (containerId != -1 && getSupportFragmentManager().findFragmentById(containerId) instanceof BaseFragment) {
            f = (BaseFragment) getSupportFragmentManager().findFragmentById(containerId);
        }
        if (f == null || !f.consumesBackPress()) {
            handleBack();
        }
    }

    /**
     * Final, so subclasses hook in through onPreCreate, setUpContent and createFragment instead.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onPreCreate(savedInstanceState);
        this.savedState = savedInstanceState;
        DebugLog.sendAnalytics(getClass().getSimpleName() + ".onCreate()");
        Fragment fragment = null;
        // A null condition counts as ready. For example, with a pending condition ready is false,
        // the restored fragment is removed below, and the callback is registered.
        boolean ready = startupCondition == null || startupCondition.isDone();

        if (containerId != -1) {
            fragment = getSupportFragmentManager().findFragmentById(containerId);
        }
        // A fragment that is not a BaseFragment counts as reusable; a BaseFragment decides for
        // itself through isReusable.
        boolean reuseFragment = !(fragment instanceof BaseFragment) || ((BaseFragment) fragment).isReusable();
        if (fragment != null && (!ready || !reuseFragment)) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.remove(fragment);
            // The removal is committed synchronously, allowing state loss, so the container is
            // already empty when loadContent later looks it up.
            t.commitNowAllowingStateLoss();
        }

        // Only a fragment that was kept is recorded; a removed one is never adopted.
        if (ready && fragment != null) currentFragment = (F) fragment;

        ReadyCallback readyCallback = () -> {
            if (destroyed) return;
            dataReady = true;
            loadContent();
        };

        if (ready) {
            // When already ready, content loads synchronously inside onCreate.
            readyCallback.run();
        } else startupCondition.whenDone(readyCallback);
    }

    protected void onPreDestroy() {

    }

    /**
     * Final, and guarded by destroyed: a second call throws in debug builds and is otherwise
     * ignored. The two hooks wrap the platform call only if content was loaded.
     */
    @Override
    protected final void onDestroy() {
        if (logEnabled) {
            DebugLog.logInfo(getClass().getSimpleName() + ".onDestroy()");
        }
        if (destroyed) {
            if (Debug2.isDebug) {
                throw new RuntimeException("Already destroyed");
            }
            return;
        }
        destroyed = true;
        if (dataReady) onPreDestroy();
        super.onDestroy();
        if (dataReady) onPostDestroy();
        currentFragment = null;
    }

    protected void onPostDestroy() {

    }

    @Override
    protected void onPause() {
        if (logEnabled) {
            DebugLog.logInfo(getClass().getSimpleName() + ".onPause()");
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (logEnabled) {
            DebugLog.logInfo(getClass().getSimpleName() + ".onResume()");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (logEnabled) {
            DebugLog.logInfo(getClass().getSimpleName() + ".onStart()");
        }
    }

    @Override
    protected void onStop() {
        if (logEnabled) {
            DebugLog.logInfo(getClass().getSimpleName() + ".onStop()");
        }
        super.onStop();
    }

    /**
     * Looks up the toolbar lazily and installs it as the support action bar the first time it is
     * found; while the view is missing, this returns null and tries again on the next call.
     */
    protected Toolbar getToolbar() {
        if (this.toolbar == null) {
            this.toolbar = findViewById(ViewIds.toolbar_actionbar);
            if (this.toolbar != null) {
                setSupportActionBar(this.toolbar);
            }
        }
        return this.toolbar;
    }

    public StartupCondition getStartupCondition() {
        return this.startupCondition;
    }

    public F getCurrentFragment() {
        return this.currentFragment;
    }

    /**
     * Same test as in onCreate, but it is evaluated again on every call.
     */
    public boolean isReady() {
        return this.startupCondition == null || this.startupCondition.isDone();
    }
}
