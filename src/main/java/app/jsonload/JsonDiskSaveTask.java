/*
 * The group holds a single TextFileSaveTask, which writes the string made from json in the
 * constructor.
 */
package app.jsonload;

import org.json.JSONObject;

import rs.lib.mp.file.TextFileSaveTask;
import rs.lib.mp.task.TaskGroup;

/**
 * Saves a JSON object to a file; the text is taken when the task is created.
 */
public class JsonDiskSaveTask extends TaskGroup {
    public JsonDiskSaveTask(String path, JSONObject json) {
        add(new TextFileSaveTask(path, JsonUtil.toJsonString(json)));
    }
}
