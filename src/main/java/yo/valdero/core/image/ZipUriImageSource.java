/*
 * Streams a single named entry from a zip archive that is read through a content URI. It scans the
 * entries in order until one name matches exactly.
 */
package yo.valdero.core.image;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUriImageSource extends ImageSource {
    private final Context context;
    private final Uri uri;
    private final String entryName;

    public ZipUriImageSource(Context context, Uri uri, String entryName) {
        this.context = context;
        this.uri = uri;
        this.entryName = entryName;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        InputStream input = context.getContentResolver().openInputStream(uri);

        ZipInputStream zis = new ZipInputStream(input);

        ZipEntry zipEntry;
        while ((zipEntry = zis.getNextEntry()) != null) {
            // The ZipInputStream itself is returned, positioned at the match. Reading it yields
            // only that entry's bytes, and closing it also closes the underlying URI stream.
            if(zipEntry.getName().equals(entryName))
                return zis;
        }

        // When no entry matches, the stream is closed and null is returned rather than an
        // exception.
        zis.close();

        return null;
    }

}
