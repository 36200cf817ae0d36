/*
 * Declares an asset provider: text, existence and length lookups by path, bitmap loads returned as
 * Task2 tasks, and clearCache and setEnabled switches.
 */
package app.core;

import android.content.Context;

import rs.lib.mp.task.Task2;

public interface AssetSource {

    String readText(String assetPath);
    boolean exists(String assetPath);
    void clearCache();
    void setEnabled(boolean value);
    Task2 loadBitmap(Context context, int flags);
    long getLength(String assetPath);
    Task2 getBitmapById(long id);

}
