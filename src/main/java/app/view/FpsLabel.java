/*
 * Shows a non-interactive two-line text label with the current frames per second and the stage
 * debug model's men counter. While the label is on stage it listens to the renderer's fpsChanged
 * event, the debug model's onChange event and its own onResize event. All three are registered in
 * doStageAdded and removed again in doStageRemoved. The text is rebuilt from the stored fps value
 * and the debug model's current counter. A resize asks a UiControl parent to lay itself out again.
 */
package app.view;

import app.render.FrameRenderer;

import rs.lib.gl.control.Button2;
import rs.lib.gl.control.UiControl;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.stage.model.YoStageDebugModel;
import yo.lib.gl.stage.model.YoStageModel;

public class FpsLabel extends Button2 {
    /**
     * Last fps value received; 0 means no reading has arrived yet and is shown as "?".
     */
    private int fps = 0;

    private Listener frameRendererListener = new Listener() {
        public void onEvent(Object __event) {
            int fps = ((FrameRenderer)getStage().getRenderer()).getFps();
            // The text is reset only when the reported value differs, so repeated equal readings
            // cost nothing.
            if (FpsLabel.this.fps != fps) {
                FpsLabel.this.fps = fps;
                updateSize();
            }
        }
    };

    private YoStageModel stageModel;
    private Listener debugChangeListener = new Listener() {
        public void onEvent(Object __event) {
            updateSize();
        }
    };
    private Listener<Event> resizeListener = new Listener<Event>() {
        public void onEvent(Event event) {
            DisplayObjectContainer parent = FpsLabel.this.parent;
            // Only a UiControl parent can be invalidated, so the label's new size is taken into
            // the parent's layout only in that case.
            if (parent == null || !(parent instanceof UiControl)) return;
            UiControl parentUi = (UiControl)parent;
            parentUi.invalidate();
        }
    };
    private void updateSize() {
        YoStageDebugModel debugModel = stageModel.debugModel;
        // For example, 60 fps with a counter of 3 gives "FPS 60\nmen 3", and 0 fps gives "FPS
        // ?\nmen 3".
        String fpsText = fps != 0 ? ("" + fps) : "?";
        String menCountText = "" + debugModel.getMenCounter();
        setText("FPS " + fpsText + "\nmen " + menCountText);
    }

    public FpsLabel(YoStageModel model) {
        super();
        this.stageModel = model;
        // The label only displays values and takes no input.
        setInteractive(false);
    }

    protected void doDispose() {
        super.doDispose();
    }

    public void doStageAdded() {
        super.doStageAdded();
        onResize.addListener(resizeListener);
        ((FrameRenderer)getStage().getRenderer()).fpsChanged.addListener(frameRendererListener);
        stageModel.debugModel.onChange.addListener(debugChangeListener);
        // Fills in the text at once instead of waiting for the first fps or debug event.
        updateSize();
    }

    public void doStageRemoved() {
        // Mirrors doStageAdded, so each listener is removed from the same source it was added to.
        onResize.removeListener(resizeListener);
        ((FrameRenderer)getStage().getRenderer()).fpsChanged.removeListener(frameRendererListener);
        stageModel.debugModel.onChange.removeListener(debugChangeListener);
        super.doStageRemoved();
    }
}
