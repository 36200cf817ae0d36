package rs.lib.mp.s.host;

import rs.lib.mp.font.FontSpec;

/**
 * Holds optional task slots that a host can fill in before execute() runs. Any slot may be null.
 */
public abstract class Behavior {
    private FontSpec enterTask;
    private FontSpec exitTask;
    private FontSpec updateTask;
    private FontSpec startTask;
    private FontSpec stopTask;
    private FontSpec finishTask;

    public final void setStartTask(FontSpec task) {
        this.startTask = task;
    }

    public final void setExitTask(FontSpec task) {
        this.exitTask = task;
    }

    public final void setEnterTask(FontSpec task) {
        this.enterTask = task;
    }

    public final FontSpec getEnterTask() {
        return enterTask;
    }

    public final FontSpec getStopTask() {
        return stopTask;
    }

    public final void setUpdateTask(FontSpec task) {
        this.updateTask = task;
    }

    public final FontSpec getUpdateTask() {
        return updateTask;
    }

    public final FontSpec getStartTask() {
        return startTask;
    }

    public abstract void execute();

    public final FontSpec getExitTask() {
        return exitTask;
    }

    public final void setStopTask(FontSpec task) {
        this.stopTask = task;
    }

    public final void setFinishTask(FontSpec task) {
        this.finishTask = task;
    }

    public final FontSpec getFinishTask() {
        return finishTask;
    }
}
