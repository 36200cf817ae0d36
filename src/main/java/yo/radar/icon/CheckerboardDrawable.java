/*
 * Draws a translucent dark-and-light checker pattern. It also renders that pattern into a
 * map-tile-sized PNG byte array, optionally with a tinted refresh icon inset over it.
 */
package yo.radar.icon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.ByteArrayOutputStream;

import app.map.MapDimensions;

import yo.app.R;

public class CheckerboardDrawable extends Drawable {
    private int cellSize;
    private int darkColor = 0x70000000;
    private int lightColor = 0x30000000;
    private Paint darkPaint = new Paint();
    private Paint lightPaint = new Paint();

    public CheckerboardDrawable(int cellSize) {
        this.cellSize = cellSize;
        darkPaint.setColor(darkColor);
        lightPaint.setColor(lightColor);
    }

    /**
     * Fills with dark paint, then draws light squares in every other row of each column,
     * alternating the start between columns; with cellSize 32 the first column gets squares at top
     * 0, 64, 128 and the next at 32, 96.
     */
    @Override
    public void draw(Canvas canvas) {
        canvas.drawPaint(darkPaint);

        boolean offset = true;

        Rect bounds = getBounds();
        int left;
        int doubleCellSize = cellSize << 1;
        // Every other column is shifted down by one cell to form the checker pattern
        for (left = bounds.left; left < bounds.right; left += cellSize) {
            int offsetX = offset ? 0 : cellSize;
            int top;
            for (top = bounds.top; top < bounds.bottom; top += doubleCellSize) {
                int y = top + offsetX;
                canvas.drawRect(left, y, left + cellSize, y + cellSize, lightPaint);
            }
            offset = !offset;
        }
    }

    /**
     * Alpha and color filter requests are ignored, so the set colors always draw as given.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }


    public static byte[] renderIcon(Activity activity, boolean withProgress) {
        CheckerboardDrawable drawable = new CheckerboardDrawable(32);
        // The bitmap matches the map tile size, while the checker cell size is fixed at 32 px.
        int size = MapDimensions.tileSize;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        if (withProgress) {
            VectorDrawableCompat icon = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_autorenew_v, activity.getTheme());
            DrawableCompat.setTint(icon, 0x70FFFFFF);
            if (icon != null) {
                // The icon is inset by the small tile size on every side.
                int inset = MapDimensions.smallTileSize;
                icon.setBounds(inset, inset, canvas.getWidth() - inset, canvas.getHeight() - inset);
                icon.draw(canvas);
            }
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 70, os);
        return os.toByteArray();
    }
}
