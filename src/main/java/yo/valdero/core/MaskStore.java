/*
 * Process-wide store that keeps named masks as PNG files in a valdero_masks folder under the app's
 * files directory. save, load and delete each map a name to name.png in that folder.
 */
package yo.valdero.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.valdero.utils.AppLog;

/**
 * Keeps editor masks as PNG files in the app's private files, so a mask survives the editor being
 * killed in the background and can be restored when it is recreated.
 */
public class MaskStore {
    private static MaskStore instance;
    private final File dir;

    private MaskStore(Context context) {
        dir = new File(context.getFilesDir(), "valdero_masks");
    }

    public static synchronized MaskStore get(Context context) {
        if (instance == null) {
            // The application context is stored so the singleton holds on to no activity.
            instance = new MaskStore(context.getApplicationContext());
        }
        return instance;
    }

    private File fileOf(String name) {
        return new File(dir, name + ".png");
    }

    /**
     * @return True when the mask was written.
     */
    public boolean save(String name, Bitmap mask) {
        // The folder is created on the first save. If it can't be created, nothing is written.
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(fileOf(name))) {
            // Saving under the same name overwrites the earlier file. PNG is lossless and keeps
            // the alpha channel.
            return mask.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            AppLog.logWarning("MaskStore", "save: %s", e.toString());
            return false;
        }
    }

    /**
     * @return The stored mask, or null when there is none or it can't be read.
     */
    public Bitmap load(String name) {
        File file = fileOf(name);
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoded as mutable so the loaded mask can be written into again, as ColorKiller does
        // with setPixels.
        options.inMutable = true;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    public void delete(String name) {
        File file = fileOf(name);
        if (file.exists() && !file.delete()) {
            AppLog.logWarning("MaskStore", "delete: failed for %s", name);
        }
    }
}
