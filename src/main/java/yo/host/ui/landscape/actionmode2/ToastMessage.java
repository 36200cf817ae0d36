/*
 * Text and duration for a toast, where the message must not be null and the duration is stored
 * without any check.
 */
package yo.host.ui.landscape.actionmode2;

import kotlin.jvm.internal.Intrinsics;

public final class ToastMessage {
    public int duration;
    public String message;

    public ToastMessage(String message, int duration) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        this.message = message;
        this.duration = duration;
    }
}
