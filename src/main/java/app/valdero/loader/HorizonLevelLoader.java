/*
 * Background loader that finds the horizon in the preview mask and writes it into the default view
 * of the photo's landscape manifest. It reads the mask's pixels, scans sampled rows or columns for
 * the outermost non-zero pixel in the direction set by the view's rotation, and scales the result
 * by sampleSize. setPhotoData must be called before the loader starts. If no pixel is found and no
 * level is set yet, loadInBackground falls back to half the result bitmap's height. The loader
 * returns null; its only effect is the change to the manifest.
 */
package app.valdero.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import androidx.loader.content.AsyncTaskLoader;

import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.valdero.core.PhotoData;

import app.valdero.utils.AppLog;

public class HorizonLevelLoader extends AsyncTaskLoader {
    private final static String TAG = "HorizonLevelFromMaskLoader";
    private PhotoData photoData;

    public HorizonLevelLoader(Context context) {
        super(context);
    }

    /**
     * Returns false when there is no preview bitmap or no non-zero pixel, leaving the level
     * unchanged.
     */
    private boolean detectHorizonLevel() {
        if (photoData.previewBitmap == null) return false;

        AppLog.logInfo(TAG, "detectHorizonLevel:");

        LandscapeViewManifest view = photoData.landscapeInfo.getManifest().getDefaultView();
        int rotation = view.getRotation();

        Bitmap bitmap = photoData.previewBitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int pixels[] = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        boolean horizonDetected = false;
        Point horizon = new Point();
        int i, j, iterations = 0;
        // Rotations 0 and 180 sample every tenth of the width in columns, so a width of 640 gives
        // columns 0, 64, …, 576.
        int xInc = width / 10, yInc = 0;

        // True only for odd quarter turns (90 and 270), which sample rows every tenth of the
        // height instead.
        if ((rotation / 90) % 2 != 0) {
            yInc = height / 10;
            xInc = 1;
        }

        // For each sampled row, scan from the right edge leftward. A hit raises maxX, so later
        // rows only search to the right of it, and the result is the rightmost masked column.
        if (rotation == 90) {
            int maxX = 0;
            for (i = 0; i < height; i= i + yInc) {
                for (j = width - 1; j > maxX; j--) {
                    iterations++;
                    if (pixels[i * width + j] != 0) {
                        maxX = j;
                        horizonDetected = true;
                        horizon.y = i;
                        horizon.x = j;
                        break;
                    } else if (horizon.x != 0 && horizon.x == j) {
                        break;
                    }
                }
            }
        } else if (rotation == 180) {
            // Scans each sampled column from the top. Each hit lowers minY, so the final hit is
            // the topmost masked row.
            int minY = height;
            for (i = 0; i < width; i = i + xInc) {
                for (j = 0; j < minY; j++) {
                    iterations++;
                    if (pixels[j * width + i] != 0) {
                        minY = j;
                        horizonDetected = true;
                        horizon.y = j;
                        horizon.x = i;
                        break;
                    } else if (horizon.y != 0 && horizon.y == j) {
                        break;
                    }
                }
            }
        } else if (rotation == 270) {
            // Scans each sampled row from the left. Each hit lowers minX, so the final hit is the
            // leftmost masked column.
            int minX = width;
            for (i = 0; i < height; i= i + yInc) {
                for (j = 0; j < minX; j++) {
                    iterations++;
                    if (pixels[i * width + j] != 0) {
                        minX = j;
                        horizonDetected = true;
                        horizon.y = i;
                        horizon.x = j;
                        break;
                    } else if (horizon.x != 0 && horizon.x == j) {
                        break;
                    }
                }
            }
        } else {
            // Rotation 0 and any other value scan each sampled column upward from the bottom,
            // keeping the lowest masked row.
            int maxY = 0;
            for (i = 0; i < width; i = i + xInc) {
                for (j = height - 1; j > maxY; j--) {
                    iterations++;
                    if (pixels[j * width + i] != 0) {
                        maxY = j;
                        horizonDetected = true;
                        horizon.y = j;
                        horizon.x = i;
                        break;
                    } else if (horizon.y != 0 && horizon.y == j) {
                        break;
                    }
                }
            }
        }

        // Compares the pixels visited with a full scan, which shows how much the shrinking bounds
        // and sampling save.
        AppLog.logInfo(TAG, "detectHorizonLevel: horizonDetected=%b, iterations=%d instead of %d", horizonDetected, iterations, width*height);

        if (!horizonDetected) return false;

        // Default for rotation 0, overwritten below for the other rotations. For example, y 300
        // with sampleSize 4 gives 1200.
        view.setHorizonLevel(horizon.y * photoData.sampleSize);
        if (rotation == 90) {
            // Takes the column just right of the hit, clamped to the last column. For example, x
            // 639 in width 640 stays 639.
            view.setHorizonLevel(Math.min(horizon.x + 1, width - 1) * photoData.sampleSize);
        } else if (rotation == 180) {
            // Measured from the bottom edge. For example, height 480 and y 100 give 480 - 99 =
            // 381, times sampleSize.
            view.setHorizonLevel((height - Math.max(0, horizon.y - 1)) * photoData.sampleSize);
        } else if (rotation == 270) {
            view.setHorizonLevel((width - Math.max(0, horizon.x - 1)) * photoData.sampleSize);
        }

        return true;
    }

    /**
     * Stores the reference without copying, so detection writes into the caller's manifest.
     */
    public void setPhotoData(PhotoData eraserState) {
        this.photoData = eraserState;
    }

    @Override
    protected void onStartLoading() {
        // Forces a fresh load on every start; no earlier result is delivered.
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        boolean detected = detectHorizonLevel();
        AppLog.logInfo(TAG, "loadInBackground: detected=%b", detected);
        if (!detected) {
            LandscapeViewManifest view = photoData.landscapeInfo.getManifest().getDefaultView();
            // Integer division happens before scaling, so a height of 481 with sampleSize 2 gives
            // 240 * 2 = 480.
            if (!view.isHorizonLevelSet()) view.setHorizonLevel(photoData.resultBitmap.getHeight() / 2 * photoData.sampleSize);
        }
        return null;
    }
}
