/*
 * Base for a value produced by load(): a subclass implements load() and records the outcome with
 * setData, setSuccess and setFinished, and readers query it with getData, isSuccess and
 * isFinished. The three public Signal fields all refer to one Boolean signal that starts as false.
 */
package app.tile.base;

import rs.lib.mp.event.Signal;

public abstract class TileHolder<T> {
  private boolean success;
  private T data;
  public Signal<Boolean> loadingFlag = new Signal<>(false);
  /**
   * The same signal as loadingFlag, dispatched once load() has set data, success and finished.
   */
  public final Signal<Boolean> onFinishSignal = loadingFlag;
  /**
   * onFinish and onFinishSignal are bound when the object is constructed, so assigning a new
   * signal to loadingFlag later would leave both of them on the original signal.
   */
  public final Signal<Boolean> onFinish = loadingFlag;
  private boolean finished;
  public abstract void load();

  public final T getData() {
    return data;
  }

  public final boolean isSuccess() {
    return success;
  }

  /**
   * The body is empty, so calling this changes no state.
   */
  public final void onLoadingChanged(boolean isLoading) {

  }

  public final void setData(T data) {
    this.data = data;
  }

  public final void setSuccess(boolean success) {
    this.success = success;
  }

  public final boolean isFinished() {
    return finished;
  }

  public final void setFinished(boolean finished) {
    this.finished = finished;
  }
}
