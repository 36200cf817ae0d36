/*
 * Callbacks that ShowcaseView calls right after adding itself and after removing itself.
 */
package lib.ui.showcase.view;

/**
 * Told when a showcase appears and when it goes away.
 */
public interface ShowcaseListener {
    void onShowcaseDisplayed(ShowcaseView view);

    void onShowcaseDismissed(ShowcaseView view);
}
