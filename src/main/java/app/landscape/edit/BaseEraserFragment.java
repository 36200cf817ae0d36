/*
 * Subclasses supply the layout and wire its views in bindViews. onCreateView inflates the layout
 * and binds it before returning it. The host is reached through getFlowListener and the manual
 * eraser through EditorLauncher, and the title is a fixed localized string.
 */
package app.landscape.edit;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui2.EditorLauncher;
import rs.lib.mp.locale.LocaleManager;

/**
 * A screen of the sky eraser's start: it shows its layout, offers the ways to erase the sky and
 * opens the eraser. Ending the session (leaving the screen by back) is reported through
 * onSessionEnd.
 */
public abstract class BaseEraserFragment extends BaseEditorFragment {
    /**
     * The editor activity's side of the eraser flow.
     */
    public interface FlowListener extends EditorNavigator {
    }

    public BaseEraserFragment(String tag) {
        super(tag);
    }

    protected abstract int getLayoutId();

    protected abstract void bindViews(View rootView);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without being attached to container, because the fragment system
        // adds the returned view itself.
        View rootView = inflater.inflate(getLayoutId(), container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    protected String getTitle() {
        return LocaleManager.getString("Erase the sky");
    }

    @Override
    public boolean isUsingPhotoDocument() {
        return false;
    }

    /**
     * @return The hosting activity when it follows the eraser flow, else null.
     */
    protected FlowListener getFlowListener() {
        Activity activity = getActivity();
        // Callers have to handle null, which is what they get from any host that does not
        // implement FlowListener.
        return activity instanceof FlowListener ? (FlowListener) activity : null;
    }

    /**
     * Opens the eraser on the photo as it is, for the user to erase the sky by hand.
     */
    protected void startManualEraser() {
        EditorLauncher.launch(getFragmentManager(), false);
    }

    /**
     * Called when the user leaves this screen by back, before the editor closes it.
     */
    public void onSessionEnd() {
        hideProgress();
    }
}
