/*
 * Loads a sprite tree from two files that share one path: a texture from path.png and a parsed
 * FbDob description from path.bin. Both load as children of this task group. Once they finish,
 * doFinish combines them into a SpriteTree, or, if the group failed, disposes any texture that did
 * load.
 */
package rs.lib.gl.sprite;

import app.render.AsyncTask2;
import app.render.BaseTexture;
import app.render.FrameRenderer;
import app.render.SimpleTextureLoadTask;

import rs.lib.gl.atlas.fb.FbDob;
import rs.lib.gl.atlas.fb.FbObjectLoadTask;
import rs.lib.mp.task.TaskEvent;

public class SpriteTreeDiskLoadTask extends SpriteTreeBaseTask {
    private String path;
    private AsyncTask2 textureTask;
    private FbObjectLoadTask<FbDob> dobTreeTask;
    private FbDob dobTree;
    private boolean useCache;

    public SpriteTreeDiskLoadTask(FrameRenderer renderer, String path) {
        this(renderer, path, true);
    }

    /**
     * On failure the loaded texture is disposed here and spriteTree stays null.
     */
    @Override
    public void doFinish(TaskEvent event) {
        super.doFinish(event);
        if (!isSuccess()) {
            AsyncTask2 textureTask = this.textureTask;
            if (textureTask != null) {
                BaseTexture texture = textureTask.getTexture();
                if (texture != null) {
                    texture.dispose();
                }
            }
            return;
        }
        if (this.dobTreeTask == null) return;
        this.dobTree = this.dobTreeTask.getResult();
        if (this.dobTree == null) throw new IllegalStateException("dob tree missing");

        // The texture goes to the new SpriteTree, and the reference to its loader task is then
        // cleared.
        BaseTexture texture = this.textureTask.getTexture();
        texture.setFiltering(2);
        this.spriteTree = new SpriteTree(texture, this.dobTree);
        this.textureTask = null;
    }

    @Override
    protected void doInit() {
        // A disposed renderer cancels the task before any child is added, so nothing is loaded.
        if (this.renderer.isDisposed()) {
            cancel();
            return;
        }
        String tex = this.path + ".png";
        String desc = this.path + ".bin";
        this.textureTask = new SimpleTextureLoadTask(this.renderer, tex, this.useCache);
        add(this.textureTask);

        this.dobTreeTask = new FbObjectLoadTask(desc, this.useCache, FbDob::parse);
        add(this.dobTreeTask);
    }

    @Override
    public SpriteTree getSpriteTree() {
        return spriteTree;
    }

    @Override
    public String toString() {
        return super.toString() + ", path=" + this.path;
    }

    /**
     * useCache is passed to both child loaders; the two-argument constructor sets it to true.
     */
    public SpriteTreeDiskLoadTask(FrameRenderer renderer, String path, boolean useCache) {
        super(renderer);
        if (renderer == null) throw new RuntimeException("renderer missing");
        this.path = path;
        this.useCache = useCache;
        this.setName("SpriteTreeDiskLoadTask(), path=" + path);
    }
}
