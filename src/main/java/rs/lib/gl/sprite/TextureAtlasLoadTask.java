/*
 * Loads a texture atlas in two parts, a PNG texture and a FlatBuffers .bin region table, and
 * combines them into a TextureAtlas. doInit puts both loads into one inner TaskGroup, mainTask.
 * When mainTask finishes successfully, finishListener adds a SubTask to this group, builds the
 * atlas on the GL thread and then completes that SubTask. loadAtlas instead builds and delivers
 * the atlas synchronously from loads that have already finished. The inputs are either a base path
 * given the .png and .bin suffixes, or a pair of Android resource ids.
 */
package rs.lib.gl.sprite;

import android.content.Context;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import app.core.DebugLog;
import app.render.AsyncTask2;
import app.render.BaseTexture;
import app.render.FrameRenderer;
import app.render.SimpleTextureLoadTask;
import app.core.thread.SubTask;

import rs.lib.gl.atlas.fb.FbAtlas;
import rs.lib.gl.atlas.fb.FbAtlasRegion;
import rs.lib.gl.atlas.fb.FbObjectLoadTask;
import rs.lib.mp.display.Rectangle;
import rs.lib.core.DisplayDensity;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskGroup;
import rs.lib.util.CoreUtils;

public class TextureAtlasLoadTask extends TaskGroup {
    private FrameRenderer glContext;
    private Context context;
    private TextureAtlas atlas;
    private AsyncTask2 textureTask;
    private FbObjectLoadTask<FbAtlas> binTask;
    private String path;
    private TaskGroup mainTask;
    private boolean fromAssets;
    private String pngPath;
    /**
     * These public fields are read in doInit and createAtlas, so they need to be set before the
     * task runs. filtering, dpiId and hackScale are copied onto the texture.
     */
    public int filtering = 0;
    /**
     * -1 leaves the path unchanged. Any other value indexes the density name list to choose a
     * subfolder.
     */
    public int dpiId = -1;
    public float hackScale = 1;
    public int dpi = -1;
    /**
     * Only the value png adds a texture load. Any other value leaves just the .bin load in the
     * path branch.
     */
    public String extension = "png";
    private int binResourceId = -1;
    private int pngResourceId = -1;

    public TextureAtlasLoadTask(FrameRenderer glContext, String path) {
        // This constructor always loads from assets.
        this(glContext, path, true);
        setName("TextureAtlasLoadTask, path=" + path);
    }

    /**
     * Android resource load
     */
    public TextureAtlasLoadTask(FrameRenderer glContext, Context context, int pngResourceId, int binResourceId) {
        // The resource form leaves path null and fromAssets false, which sends doInit to the
        // resource branch.
        this.glContext = glContext;
        this.context = context;
        this.pngResourceId = pngResourceId;
        this.binResourceId = binResourceId;
        setName("TextureAtlasLoadTask, pngResourceId=" + pngResourceId);
    }

    @Override
    protected void doDispose() {
        // Once the atlas is built it holds the texture and disposes it. Before that, any texture
        // is taken from the pending texture task and disposed directly.
        if (atlas != null) {
            if (atlas.getTexture() != null) atlas.dispose();
            atlas = null;
        }
        else {
            if (textureTask != null) {
                if (!textureTask.isFinished()) textureTask.cancel();
                BaseTexture texture = textureTask.getTexture();
                if (texture != null) texture.dispose();
                textureTask = null;
            }
        }
        if (binTask != null) {
            if (!binTask.isFinished()) binTask.cancel();
            binTask = null;
        }
    }

    @Override
    protected void doFinish(TaskEvent event) {
        super.doFinish(event);
        if (DebugLog.touchLogEnabled) {
            DebugLog.logInfo("TextureAtlasLoadTask.doFinish(), path=" + this.path + ", name=" + this.getName());
        }

    }

    @Override
    protected void doInit() {
        this.pngPath = null;
        // With neither a path nor a context and PNG resource pair, no subtasks are added and
        // nothing loads.
        if (path == null && (context == null || pngResourceId == -1)) {
            return;
        }
        // A disposed renderer cannot receive the texture, so the whole load is cancelled before
        // any work starts.
        if (glContext.isDisposed()) {
            cancel();
            return;
        }
        mainTask = new TaskGroup();
        mainTask.setName("TextureAtlasLoadTask.myMainTask");
        String path = this.path;
        // Inserts the density folder before the file name. With path a/b/sky and density name D
        // the result is a/b/D/sky, and with no slash it is D/sky.
        if ( dpiId != -1 && path != null) {
            int i = path.lastIndexOf("/");
            String folder = null;
            if (i != -1)  {
                folder = path.substring(0, i);
                path = path.substring(i + 1);
            }
            path = DisplayDensity.instance.getDensityNames()[dpiId] + "/" + path;
            if (folder!=null) path = folder + "/" + path;
        }
        if (path!=null) {
            if("png".equals(extension)) {
                pngPath = path + ".png";
            }
            if (pngPath != null) {
                textureTask = new SimpleTextureLoadTask(glContext, pngPath, fromAssets);
                mainTask.add((SimpleTextureLoadTask)textureTask);
            }

            // The .bin file shares the texture's base name and density folder.
            String binPath = path + ".bin";
            binTask = new FbObjectLoadTask<FbAtlas>(
                    binPath,
                    fromAssets,
                    new FbObjectLoadTask.Parser<FbAtlas>() {

                        @Override
                        public FbAtlas parse(ByteBuffer bb) {
                            return FbAtlas.parse(bb);
                        }
                    });
            mainTask.add(binTask);
        }
        else {
            if (context != null && pngResourceId != -1) {
                // Resource loads pass dpi to the texture loader and the bin resource id to the
                // binary loader.
                textureTask = new SimpleTextureLoadTask(glContext, context, pngResourceId, dpi);
                mainTask.add((SimpleTextureLoadTask)textureTask);
                binTask = new FbObjectLoadTask<FbAtlas>(
                        context,
                        binResourceId, new FbObjectLoadTask.Parser<FbAtlas>() {

                    @Override
                    public FbAtlas parse(ByteBuffer bb) {
                        return FbAtlas.parse(bb);
                    }
                });
                mainTask.add(binTask);
            }
        }
        // finishListener runs when mainTask ends, which is after both subtasks have finished.
        mainTask.onFinishCallback = finishListener;
        this.add(mainTask);
    }

    public TextureAtlasLoadTask(FrameRenderer glContext, String path, boolean fromAssets) {
        this.glContext = glContext;
        setPath(path);
        this.fromAssets = fromAssets;
    }

    private FinishCallback finishListener = new FinishCallback() {

        @Override
        public void onFinish(TaskEvent event) {
            // On cancellation or error the listener only returns, or logs and returns, so no atlas
            // is built and atlas stays null.
            if (mainTask.isCancelled()) return;

            if (mainTask.getError() != null) {
                DebugLog.logInfo("TextureAtlasLoadTask error=" + mainTask.getError() + ", path=" + path);
                return;
            }

            // This SubTask joins the group and is completed only after the atlas exists on the GL
            // thread, so the group's progress waits for that step.
            SubTask myGlTask = new SubTask();
            myGlTask.setName("TextureAtlasLoadTask, glTask");
            add(myGlTask);
            // the atlas is built on the GL thread
            glContext.getThreadController().post(() -> {
                // The task may be cancelled or disposed while the post is queued. In that case the
                // build is skipped and the SubTask is never completed.
                if (isCancelled()) {
                    return null;
                }
                if (isDisposed()) {
                    return null;
                }
                FbAtlas faTextureAtlas = binTask.getResult();
                atlas = createAtlas(faTextureAtlas);
                // The parsed data now lives in Rectangle objects, so the bin task and its buffer
                // are released from mainTask.
                mainTask.remove(binTask);
                binTask = null;
                myGlTask.done();
                // Clearing glContext after the build drops this task's reference to the renderer.
                glContext = null;
                return null;
            });
        }
    };


    public void setPath(String path) {
        this.path = path;
        setName("TextureAtlasLoadTask, path=" + path);
    }

    /**
     * Each region's strings go through CoreUtils.parseIntSafe into a Rectangle keyed by name. A
     * later region with the same name replaces an earlier one.
     */
    private void addRegions(FbAtlas fba, Map<String,Rectangle> regions) {
        int n = fba.regionsCount();
        for (int i = 0; i < n; i++) {
            FbAtlasRegion r = fba.regions(i);
            String name = r.name();
            Rectangle rect = new Rectangle(CoreUtils.parseIntSafe(r.x()), CoreUtils.parseIntSafe(r.y()), CoreUtils.parseIntSafe(r.width()), CoreUtils.parseIntSafe(r.height()));
            // TextUtils.isEmpty treats null and empty strings alike. Spacing is applied only when
            // both offsets are present, so a lone offsetX is ignored.
            String offsetX = TextUtils.isEmpty(r.offsetX()) ? null : r.offsetX();
            String offsetY = TextUtils.isEmpty(r.offsetY()) ? null : r.offsetY();
            if (offsetX != null && offsetY != null) {
                rect.setSpacingX(CoreUtils.parseIntSafe(offsetX));
                rect.setSpacingY(CoreUtils.parseIntSafe(offsetY));
            }
            regions.put(name, rect);
        }
    }

    private TextureAtlas createAtlas(FbAtlas fbAtlas) {
        // createAtlas consumes textureTask by clearing the field after taking the texture, so a
        // second call logs and returns null.
        if (textureTask == null) {
            DebugLog.logSevere("textureTask is null");
            return null;
        }
        BaseTexture texture = textureTask.getTexture();
        textureTask = null;
        if (texture == null) {
            DebugLog.logSevere("baseTexture is null");
        }
        texture.setFiltering(this.filtering);
        texture.setDpiId(this.dpiId);
        texture.setHackScale(this.hackScale);
        // The texture is named after the path, which is null for resource loads.
        texture.setName(this.path);
        Map<String, Rectangle> regions = new HashMap<String, Rectangle>();
        addRegions(fbAtlas, regions);
        TextureAtlas textureAtlas = new TextureAtlas(texture, regions);
        return textureAtlas;
    }


    /**
     * Delivers the atlas on the calling thread, building it from finished loads when
     * finishListener has not already done so.
     */
    public void loadAtlas(Callback2 callback) {
        notifyCallback(callback);
    }

    public TextureAtlas getAtlas() {
        return atlas;
    }

    public interface Callback2 {
        void onAtlasLoaded(TextureAtlas atlas);
    }

    private void notifyCallback(Callback2 callback) {
        if (atlas != null) {
            callback.onAtlasLoaded(atlas);
            return;
        }
        // A failed bin or texture load delivers a null atlas. This relies on both task fields
        // still being set, which holds while no atlas has been built.
        if (!binTask.isSuccess()) {
            callback.onAtlasLoaded(null);
            return;
        }
        if (!textureTask.isSuccess()) {
            callback.onAtlasLoaded(null);
            return;
        }
        atlas = createAtlas(binTask.getResult());
        // Once its data is in the atlas, the bin task is removed from this group and dropped.
        this.remove(binTask);
        binTask = null;

        textureTask = null;
        callback.onAtlasLoaded(atlas);
    }

    /**
     * Priority that the requester gives this load; 0 is normal.
     */
    public int priority = 0;
}
