/*
 * Builds the intent for the system folder picker.
 */
package app.core.platform.intent;

import android.content.Intent;

/**
 * Intents for system screens that the app starts for a result.
 */
public final class IntentFactory {

    private IntentFactory() {
    }

    /**
     * The system folder picker; the folder the user picks is granted to the app for reading and
     * writing, also after restarts.
     */
    public static Intent createStorageAccessIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The result intent's data is a tree Uri; the persistable flag lets the caller keep its
        // grant by calling takePersistableUriPermission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        return intent;
    }
}
