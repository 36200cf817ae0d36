package app.landscape.edit;

/**
 * Receives step changes with a step number, and onFinish with none.
 */
public interface EraserFlowListener {
    /**
     * Step number will be passed as an argument.
     *
     * @param step new step
     */
    void onStepChanged(int step);

    void onFinish();
}
