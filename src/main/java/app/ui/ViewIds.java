/*
 * Gives screens a shared name for the toolbar view id.
 */
package app.ui;

import yo.app.R;

/**
 * Ids of views that screens share across their layouts.
 */
public final class ViewIds {
    public static final int toolbar_actionbar = R.id.toolbar;

    private ViewIds() {
    }
}
