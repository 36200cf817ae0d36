/*
 * Kotlin lambda, shared as one INSTANCE, that returns the host's document directory for the MY
 * landscape source; DocumentSaver uses it to fill its lazy target directory.
 */
package yo.valdero.core.storage;

import androidx.documentfile.provider.DocumentFile;

import java.io.IOException;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import yo.host.Host;
import yo.host.YoHost;
import yo.host.model.HostModel;
import yo.host.ui.landscape.LandscapeEditor.LandscapeSourceType;

final class MyDirectoryProvider extends Lambda<DocumentFile> implements Function0<DocumentFile> {

    public static final MyDirectoryProvider INSTANCE = new MyDirectoryProvider();

    MyDirectoryProvider() {
        super(0);
    }

    @Override
    public final DocumentFile invoke() {
        try {
            YoHost host = Host.geti();
            HostModel model = host.getModel();
            // A null directory becomes an IOException, which rethrow passes on unwrapped so
            // callers see the checked exception itself.
            DocumentFile mySource = model.getLandscapeController().getSourceDirectory(LandscapeSourceType.MY);
            if (mySource != null) {
                return mySource;
            }
            throw new IOException("Unable to open my directory");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Lets checked exceptions escape from the lazy initializer unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast throws the original Throwable unchanged; this method never returns
        // normally.
        throw (T) thrown;
    }
}
