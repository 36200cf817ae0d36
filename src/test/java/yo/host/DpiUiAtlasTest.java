/*
 * Loads each density's UI atlas description and image from raw resources, pairing them by index
 * across the two arrays. It checks that every region stays within the decoded image and that a
 * tooltip-pointer region exists for each density.
 */
package yo.host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.gl.atlas.fb.FbAtlas;
import rs.lib.gl.atlas.fb.FbAtlasRegion;
import yo.app.R;

/**
 * The UI atlas that DpiUiLayer loads exists for every density bucket, and its regions (as
 * TextureAtlasLoadTask reads them) lie inside the atlas image.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DpiUiAtlasTest {

    @Test
    public void everyDensityHasTheRegionsInsideItsImage() throws Exception {
        // Both arrays must keep the same density order, since index i pairs a description with its
        // image.
        int[] bins = {R.raw.ldpi_ui_bin, R.raw.mdpi_ui_bin, R.raw.hdpi_ui_bin, R.raw.xhdpi_ui_bin, R.raw.xxhdpi_ui_bin};
        int[] pngs = {R.raw.ldpi_ui_png, R.raw.mdpi_ui_png, R.raw.hdpi_ui_png, R.raw.xhdpi_ui_png, R.raw.xxhdpi_ui_png};
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (int i = 0; i < bins.length; i++) {
            // The whole file is read into memory and wrapped as a ByteBuffer for parsing.
            FbAtlas atlas = FbAtlas.parse(ByteBuffer.wrap(read(res.openRawResource(bins[i]))));
            Bitmap image = BitmapFactory.decodeStream(res.openRawResource(pngs[i]));
            // A null bitmap means the resource did not decode as an image.
            assertNotNull(image);
            boolean pointer = false;
            for (int j = 0; j < atlas.regionsCount(); j++) {
                FbAtlasRegion r = atlas.regions(j);
                pointer |= "tooltip-pointer".equals(r.name());
                // Coordinates are stored as strings and parsed. A region ending exactly at the
                // edge, where x + width equals the image width, passes. The region name is the
                // failure message.
                assertTrue(r.name(), Integer.parseInt(r.x()) + Integer.parseInt(r.width()) <= image.getWidth());
                assertTrue(r.name(), Integer.parseInt(r.y()) + Integer.parseInt(r.height()) <= image.getHeight());
            }
            // Each density needs its own tooltip-pointer region.
            assertTrue(pointer);
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies 4096-byte chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
