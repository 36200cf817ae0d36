/*
 * Keeps a non-null Stage for subclasses, reachable through getStage, with empty init and dispose
 * hooks that they can override.
 */
package rs.lib.mp.s.stage;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.display.Stage;

public class StageHolder {
    private final Stage stage;

    public StageHolder(Stage myStage) {
        Intrinsics.checkParameterIsNotNull(myStage, "myStage");
        stage = myStage;
    }

    protected final Stage getStage() {
        return stage;
    }

    public void init() {
    }

    public void dispose() {
    }
}
