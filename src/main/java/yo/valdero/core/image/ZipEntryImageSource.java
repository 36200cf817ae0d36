/*
 * Reads one entry of a ZipFile supplied by the caller, and each call returns a new stream over
 * that entry. Streams from a ZipFile stop working once the ZipFile is closed, so it must outlive
 * them.
 */
package yo.valdero.core.image;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipEntryImageSource extends ImageSource {
    private final ZipEntry entry;
    private final ZipFile zipFile;

    public ZipEntryImageSource(ZipEntry entry, ZipFile zipFile) {
        this.entry = entry;
        this.zipFile = zipFile;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        InputStream myStream = zipFile.getInputStream(entry);
        return myStream;
    }
}
