/*
 * Kotlin no-argument callback that starts a share of its stored value, doing nothing once the
 * owner is destroyed; always returns null.
 */
package yo.activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

class SetOnceCallback implements Function0<Unit> {

    final String value;
    final ShareController owner;

    SetOnceCallback(ShareController shareController, String str) {
        owner = shareController;
        value = str;
    }

    @Override
    public Unit invoke() {
        if (owner.destroyed) {
            return null;
        }
        owner.startShare(value);
        return null;
    }
}
