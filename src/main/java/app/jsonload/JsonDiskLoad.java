/*
 * Loads a JSON file as a task group. A path-load task, created lazily from the path by
 * ResourceLoader, is added as the group's child during init. Its finish callback treats the
 * child's getPath() value as the JSON text and hands it to parseJson. A successful parse calls the
 * onJsonParsed hook and then stores the object for getJson; a parse failure is logged and finishes
 * the group with an error instead. setEnabled passes its flag to the child's ignore-missing
 * setting.
 */
package app.jsonload;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import rs.lib.core.ErrorLogger;
import rs.lib.core.RsError;
import rs.lib.mp.file.PathLoadTask;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskGroup;

public class JsonDiskLoad extends TaskGroup {
    /**
     * @param path path of the json file to load
     */
    public JsonDiskLoad(String path) {
        super();
        resourceLazy = LazyKt.lazy(new ResourceLoader(path));
    }

    @Override
    protected void doInit() {
        getResourceHolder().onFinishCallback = new Task2.FinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                // When missing input is ignored and the child produced no value, the callback
                // returns without parsing; otherwise a null value throws IllegalStateException.
                if ((resourceOf(JsonDiskLoad.this).isIgnoreMissing()) && (resourceOf(JsonDiskLoad.this).getPath() == null)) return;

                String text = resourceOf(JsonDiskLoad.this).getPath();
                if (text == null)  throw new IllegalStateException("Required value was null.".toString());

                deliverJsonText(JsonDiskLoad.this, text);
            }
        };
        add(getResourceHolder());
    }

    private void parseJson(String text) {
        JsonObject mpJson = null;

        Json parser = Json.Default;

        try {
            // Malformed text, or a root that is not a JSON object, throws one of the caught
            // exceptions, so only an object root reaches onJsonParsed.
            mpJson = JsonElementKt.getJsonObject(parser.parseToJsonElement(text));
        } catch (IllegalStateException | IllegalArgumentException t) {
            ErrorLogger.ErrorLog.logException(t);
            errorFinish(new RsError("error", LocaleManager.getString("Error"), t.getMessage()));
            return;
        }

        // The hook runs before json is assigned, so getJson inside onJsonParsed still returns the
        // previous value, which is null on the first load.
        onJsonParsed(mpJson);
        this.json = mpJson;
    }

    public static final void deliverJsonText(JsonDiskLoad _this, String text) {
        _this.parseJson(text);
    }

    public final void setEnabled(boolean value) {
        getResourceHolder().setIgnoreMissing(value);
    }

    public final JsonObject getJson() {
        return json;
    }

    public static final PathLoadTask resourceOf(JsonDiskLoad _this) {
        return _this.getResourceHolder();
    }

    protected void onJsonParsed(JsonObject mpJson) {
    }

    @Override
    public String toString() {
        return "JsonDiskLoad";
    }

    private final PathLoadTask getResourceHolder() {
        return (PathLoadTask)resourceLazy.getValue();
    }

    private JsonObject json;
    private final Lazy resourceLazy;

    static {
        new Companion(null);
    }


    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
