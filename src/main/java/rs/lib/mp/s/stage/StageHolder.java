package rs.lib.mp.s.stage;

import kotlin.x.d.o_2;

import rs.lib.mp.display.Stage;

public class StageHolder {
    private final Stage stage;

    public StageHolder(Stage myStage) {
        // The stage must be non-null; it is checked here and fixed for the holder's lifetime.
        o_2.b(myStage, "myStage");
        stage = myStage;
    }

    protected final Stage getStage() {
        return stage;
    }

    public void init() {
    }
}
