/*
 * Task group that holds the renderer and the sprite tree a subclass produces; disposing the task
 * disposes that tree and drops it before the group's own disposal runs.
 */
package rs.lib.gl.sprite;

import app.render.FrameRenderer;

import rs.lib.mp.task.TaskGroup;

public class SpriteTreeBaseTask extends TaskGroup {
    protected SpriteTree spriteTree;
    protected FrameRenderer renderer;

    public SpriteTreeBaseTask(FrameRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    protected void doDispose() {
        if (this.spriteTree != null) {
            this.spriteTree.dispose();
            this.spriteTree = null;
        }
        super.doDispose();
    }

    public SpriteTree getSpriteTree() {
        return spriteTree;
    }
}
