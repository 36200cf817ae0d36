/*
 * Supplies image bytes from a local file. Each openInputStream call opens a new stream that the
 * caller must close, and a missing file fails with FileNotFoundException.
 */
package yo.valdero.core.image;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public final class FileImageSource extends ImageSource {
    private final File file;

    public FileImageSource(File file) {
        super();
        this.file = file;
    }
    @Override
    public InputStream openInputStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }

}
