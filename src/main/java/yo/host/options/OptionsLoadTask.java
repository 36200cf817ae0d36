/*
 * Loads options.json from the app's files directory into the Options instance being loaded. The
 * constructor creates that instance and picks the source: a bundled test asset when
 * Options.LOAD_TEST_FILE is set, otherwise the file itself, or a sibling ".oldFile" copy when the
 * file is absent. onJsonLoaded hands the parsed object to Options.getToLoad(). doFinish then marks
 * that instance loaded and applies it, whether or not the load succeeded.
 */
package yo.host.options;

import java.io.File;

import org.json.JSONObject;

import app.core.DebugLog;
import app.jsonload.JsonFileLoad;
import rs.lib.mp.task.TaskEvent;
import yo.host.YoHost;
import yo.lib.model.repository.Options;

public class OptionsLoadTask extends JsonFileLoad {

    public OptionsLoadTask() {
        Options options = Options.instantiate(YoHost.getInstance().getContext().getFilesDir().getAbsolutePath() + "/options.json");
        if (Options.LOAD_TEST_FILE) {
            setAssetsPath("test_options.js");
        }
        else {
             String path = options.getPath();
            File file = new File(path);
            // When options.json is missing but path + ".oldFile" exists, that copy is read
            // instead. With neither present the original path is kept, and setRequireExists(true)
            // applies to it.
            if (!file.exists()) {
                File dir = new File(path + ".oldFile");
                if (dir.exists()) {
                    file = dir;
                }
            }
            setFile(file);
            setRequireExists(true);
        }
    }
    @Override
    protected void onJsonLoaded(JSONObject json) {
        Options options = Options.getToLoad();
        // Both checks throw IllegalStateException rather than leaving the Options without JSON.
        if (options == null) throw new IllegalStateException("options is null");
        if (json == null) {
            throw new IllegalStateException("OptionsLoadTask, myJson is null, skipped");
        }
        options.setJson(json);
    }

    @Override
    protected void doFinish(TaskEvent e) {
        Options options = Options.getToLoad();
        // This also runs after a failed load, so the Options are marked loaded and applied even
        // without parsed JSON, and the error is then reported to analytics.
        options.setLoaded(true);
        options.apply();
        if (!this.isSuccess()) {
            DebugLog.analyticsAssertLabeled("Options read, error", "error...\n" + getError().toString());
        }
    }
}
