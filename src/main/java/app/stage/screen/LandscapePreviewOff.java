/*
 * A GL task that ends landscape preview: unless the widget is already disposed, it clears the
 * stage's preview flag and calls update, which hides the widget.
 */
package app.stage.screen;

import rs.lib.core.GlRunnable;

import yo.lib.gl.stage.YoStage;

class LandscapePreviewOff implements GlRunnable {
    private final LandscapePreviewWidget widget;
    private final YoStage stage;

    LandscapePreviewOff(LandscapePreviewWidget widget, YoStage stage) {
        this.widget = widget;
        this.stage = stage;
    }

    @Override
    public void run() {
        if ( widget.isDisposed() ) return;
        stage.landscapePreview = false;
        widget.update();
    }
}
