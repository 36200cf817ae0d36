/*
 * Abstract source of image bytes. getInputStream just forwards to the subclass's openInputStream,
 * which opens a new stream on each call.
 */
package yo.valdero.core.image;

import java.io.IOException;
import java.io.InputStream;

public abstract class ImageSource {

    public abstract InputStream openInputStream() throws IOException;

    public InputStream getInputStream() throws IOException {
        return openInputStream();
    }
}
