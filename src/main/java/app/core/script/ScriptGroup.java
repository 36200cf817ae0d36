/*
 * Runs the list through runSubScript with one shared listener, onChildFinish, which moves index on
 * each time a child ends. The group finishes when index passes the end of the list, so an empty
 * group finishes as soon as it starts.
 */
package app.core.script;

import java.util.ArrayList;

/**
 * Runs the added scripts one after another, each as the running sub-script; it finishes after the
 * last one, and is cancelled when one of them is cancelled.
 */
public class ScriptGroup extends Script {
    private final ArrayList<Script> scripts = new ArrayList<Script>();
    private int index = -1;

    private final Callback onChildFinish = new Callback() {
        @Override
        public void onEvent(Script script) {
            if (!myIsRunning) return;
            if (script.isCancelled()) {
                cancel();
                return;
            }
            next();
        }
    };

    public void add(Script script) {
        scripts.add(script);
    }

    public int size() {
        return scripts.size();
    }

    @Override
    protected void doStart() {
        // index is reset on every start, so a group that is started again begins at the first
        // script.
        index = -1;
        next();
    }

    private void next() {
        index++;
        if (index >= scripts.size()) {
            finish();
            return;
        }
        runSubScript(scripts.get(index), onChildFinish);
    }
}
