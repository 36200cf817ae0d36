/*
 * Runs BitmapRequestLoadTask on real PNG files under Robolectric's native graphics, pumping the
 * main looper until each task ends. It checks the decoded pixels, the manager's cache, a missing
 * file, and a path that first fails and is then requested again.
 */
package app.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import rs.lib.mp.task.Task2;
import rs.lib.mp.time.TimerTest;

/**
 * A PNG written by the test is decoded off the main thread into a pixel buffer of RGBA bytes with
 * straight alpha, as glTexImage2D takes it, and is cached by BitmapManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapLoadTaskTest {
    @Before
    public void setUp() {
        // Both run before every test, so each request finds BitmapManager initialized with the
        // test application.
        TimerTest.initSystem();
        BitmapManager.init(RuntimeEnvironment.getApplication());
    }

    private static void runUntilFinished(Task2 task) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper so that work
        // posted there runs. The assertion fails the test rather than letting it hang.
        for (int i = 0; i < 500 && !task.isFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("task finished", task.isFinished());
    }

    /**
     * The bytes of the pixel in memory order: R, G, B, A.
     */
    private static int[] rgba(IntBuffer pixels, int index) {
        // On little-endian the first byte in memory is the low byte, so red 255 with alpha 255
        // reads as 0xff0000ff and splits into {255, 0, 0, 255}.
        int v = pixels.get(index);
        int[] b = {v & 0xff, (v >> 8) & 0xff, (v >> 16) & 0xff, v >>> 24};
        if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
            // On big-endian the first byte is the high byte, so the order is reversed.
            b = new int[]{v >>> 24, (v >> 16) & 0xff, (v >> 8) & 0xff, v & 0xff};
        }
        return b;
    }

    @Test
    public void decodesAPngIntoRgbaPixels() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.RED);
        // With straight alpha, blue stays 255 next to alpha 128; a premultiplied buffer would hold
        // about 128 for blue.
        bitmap.setPixel(1, 0, Color.argb(128, 0, 0, 255));
        File file = File.createTempFile("pixels", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        BitmapRequestLoadTask task = new BitmapRequestLoadTask(file.getPath(), false, "test");
        task.start();
        runUntilFinished(task);

        assertNull(task.getError());
        PixelBuffer buffer = task.getBitmap();
        assertNotNull(buffer);
        assertEquals(2, buffer.getWidth());
        assertEquals(1, buffer.getHeight());
        // One int per pixel, which rgba splits back into bytes.
        IntBuffer pixels = (IntBuffer) buffer.getBuffer();
        // Comparing the string forms of the arrays prints both arrays when the test fails.
        assertEquals(java.util.Arrays.toString(new int[]{255, 0, 0, 255}), java.util.Arrays.toString(rgba(pixels, 0)));
        assertEquals(java.util.Arrays.toString(new int[]{0, 0, 255, 128}), java.util.Arrays.toString(rgba(pixels, 1)));
        // The manager keeps the decoded buffer for the next request of the same file.
        assertEquals(buffer, BitmapManager.getInstance().getBitmapByPath(file.getPath(), false));
    }

    @Test
    public void aMissingFileFinishesWithAnError() throws Exception {
        BitmapRequestLoadTask task = new BitmapRequestLoadTask(new File("/nonexistent/none.png").getPath(), false, "test");
        task.start();
        runUntilFinished(task);
        // Failure is reported through getError, and no buffer is left behind.
        assertNotNull(task.getError());
        assertNull(task.getBitmap());
    }

    @Test
    public void aFileThatFailedLoadsOnALaterRequestWhileTheFailedOneIsHeld() throws Exception {
        File file = File.createTempFile("later", ".png");
        // Deleting the temp file leaves a path known to be free, so the first request fails.
        assertTrue(file.delete());
        assertNotNull(request(file).getError());

        // The file arrives, and the same path is requested again before the failed request is released.
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This passes only if the earlier failure was not kept for this path.
        BitmapRequestLoadTask task = request(file);
        assertNull(task.getError());
        assertNotNull(task.getBitmap());
    }

    /**
     * Starts a request for the file and waits until it finishes.
     */
    private static BitmapRequestLoadTask request(File file) throws InterruptedException {
        BitmapRequestLoadTask task = new BitmapRequestLoadTask(file.getPath(), false, "test");
        task.start();
        runUntilFinished(task);
        return task;
    }
}
