/*
 * Image source backed by an Android URI. It refuses to open when no URI is set, and turns a null
 * stream from InputStreamHelper into an IOException naming the URI. Callers of openInputStream
 * therefore get either a stream or an exception, never null.
 */
package yo.valdero.core.image;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class UriImageSource extends ImageSource {
    private final Context context;
    private Uri uri;

    public UriImageSource(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }
    @Override
    public InputStream openInputStream() throws IOException {
        if (uri == null) {
            throw new IOException("No image has been loaded yet.");
        }
        InputStream inputStream = InputStreamHelper.openInputStream(context, uri);

        if (inputStream == null)
        {
            throw new IOException("Problem opening input stream for " + uri.toString());
        }
        return inputStream;
    }
}
