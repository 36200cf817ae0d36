/*
 * Abstract callback type; subclasses implement it to handle a delivered Intent.
 */
package app.platform;

import android.content.Intent;

public abstract class IntentReceiver {
    abstract public void onIntent(Intent intent);
}
