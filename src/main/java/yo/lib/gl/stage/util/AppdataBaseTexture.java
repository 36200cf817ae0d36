/*
 * A texture whose pixels come from a server appdata file, loaded through download tasks that the
 * builder creates for this texture and path. On construction, and again on every idle signal of
 * the stage, it posts a call to the main thread. That call marks the file as used in the appdata
 * repository with the texture expiration age, which drops to one hour when debugging is enabled.
 * Disposal detaches the idle listener and drops the stage reference.
 */
package yo.lib.gl.stage.util;

import app.core.SystemContext;
import app.render.BaseTexture;
import app.render.FrameRenderer;

import rs.lib.core.Debug2;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Listener;

import yo.lib.model.appdata.AppdataRepository;
import yo.lib.model.repository.YoRepository;

public class AppdataBaseTexture extends BaseTexture {

    private final String myServerPath;
    private final Listener onHalfDayTick = (e) -> {
        markFileUsage();
    };
    private Stage myStage;

    public AppdataBaseTexture(Stage stage, String serverPath) {
        super(((FrameRenderer) stage.getRenderer()).getTextureManager());
        myStage = stage;
        myServerPath = serverPath;
        // The builder holds this texture and the server path, so every task it creates loads into
        // this same texture.
        setLoadTaskBuilder(new AppdataTextureDownloadTask.Builder(this, serverPath));
        markFileUsage();
        stage.getOnIdle().add(onHalfDayTick);
    }

    private void markFileUsage() {
        SystemContext.getInstance().mainThreadDispatcher.post(() -> {
                String path = myServerPath;
                long age = AppdataRepository.TEXTURE_EXPIRATION_AGE_MS;
                // shorter expiration while debugging
                if (Debug2.enabled) {
                    age = 3600 * 1000;
                }
                YoRepository.geti().getAppDataRepository().markFileUsage(path, age);
                return null;
        });
    }

    @Override
    protected void doDispose() {
        // Uses the stored stage, because the listener was attached to that stage's idle signal in
        // the constructor.
        myStage.getOnIdle().removeListener(onHalfDayTick);
        myStage = null;
    }

    public String getServerPath() {
        return myServerPath;
    }
}
