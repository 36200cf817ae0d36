/*
 * Singleton that works on tile images as PNG bytes. It crops and enlarges part of a tile, draws a
 * half-transparent copy, renders a labelled debug tile, and stitches a square grid of tiles into
 * one image. Each method decodes its inputs to Bitmaps, draws on a Canvas, encodes the result with
 * PNG compression and recycles the intermediate bitmaps before returning. The half-alpha Paint is
 * built once through Kotlin's lazy and shared by all calls.
 */
package app.tile.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import app.map.MapDimensions;

import app.tile.model.TileData;

public final class TileRenderer {
  public static final TileRenderer INSTANCE = new TileRenderer();
  private static final Lazy halfAlphaPaint;

  static {
    halfAlphaPaint = LazyKt.lazy((Function0<? extends Paint>) HalfAlphaPaintFactory.INSTANCE);
  }

  private TileRenderer() {
  }

  private final Paint getHalfAlphaPaint() {
    return (Paint) halfAlphaPaint.getValue();
  }

  private final Bitmap drawWithPaint(Bitmap bitmap) {
    // The copy has the source's size and ARGB_8888, so the alpha that the paint applies is kept.
    Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(newBitmap);
    canvas.drawBitmap(bitmap, 0.0f, 0.0f, getHalfAlphaPaint());
    return newBitmap;
  }

  public final byte[] cropTile(byte[] tileImage, int tileX, int tileY, int tileSizeOnScaledImage) {
    // Undecodable bytes make decodeByteArray return null, which becomes an IllegalStateException
    // here.
    Bitmap tileBitmap = BitmapFactory.decodeByteArray(tileImage, 0, tileImage.length, null);
    if (tileBitmap == null) {
      throw new IllegalStateException("Required value was null.");
    }
    // tileX and tileY are offsets within the source image, measured in crop-sized cells. For
    // example, a size of 64 with offset (1, 2) takes pixels x 64–128 and y 128–192, which are then
    // scaled 4× to the tile size.
    Bitmap cropped = Bitmap.createBitmap(tileBitmap, tileX * tileSizeOnScaledImage, tileY * tileSizeOnScaledImage, tileSizeOnScaledImage, tileSizeOnScaledImage);
    Bitmap resultBitmap = Bitmap.createScaledBitmap(cropped, TileData.tileSize, TileData.tileSize, true);
    // createScaledBitmap may return its input when no scaling is needed, so the crop is recycled
    // only when a separate bitmap was made.
    if (cropped != resultBitmap) {
      cropped.recycle();
    }
    byte[] pngBytes = PngEncoder.toPng(resultBitmap);
    resultBitmap.recycle();
    tileBitmap.recycle();
    return pngBytes;
  }

  public final byte[] redrawTile(byte[] bitmapBytes) {
    Bitmap sourceBitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
    Bitmap resultWithPaint = drawWithPaint(sourceBitmap);
    sourceBitmap.recycle();
    byte[] pngBytes = PngEncoder.toPng(resultWithPaint);
    resultWithPaint.recycle();
    return pngBytes;
  }

  public final byte[] renderDebugTile(int xTile, int yTile, int zoom) {
    // This uses MapDimensions.tileSize, unlike the crop and stitch paths, which use
    // TileData.tileSize.
    int tileSize = MapDimensions.tileSize;
    Bitmap bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    bitmap.eraseColor(Color.WHITE);

    Paint paint = new Paint();
    paint.setColor(Color.RED);
    paint.setAlpha(0xFF);
    paint.setTextSize(20);
    // The tile's "x, y, zoom" label is drawn in red 20px text with its baseline at (100, 100).
    canvas.drawText(xTile + ", " + yTile + ", " + zoom, 100, 100, paint);

    paint.setColor(Color.BLACK);
    paint.setAlpha(0xFF);
    paint.setStrokeWidth(2);
    paint.setStyle(Paint.Style.STROKE);
    tileSize = MapDimensions.tileSize;
    // The 2px black outline marks the tile's edges when tiles are viewed side by side.
    canvas.drawRect(0, 0, tileSize, tileSize, paint);

    byte[] result;

    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 70, outputStream);
    result = outputStream.toByteArray();
    bitmap.recycle();

    return result;
  }

  public final byte[] stitchTiles(List<TileData> tileDataList) {
    // The first pass keeps the tile with the smallest x. Ties keep the earliest tile because only
    // a strictly smaller x replaces the current one.
    TileData left = null;

    Iterator<TileData> leftIterator = tileDataList.iterator();
    if (leftIterator.hasNext()) {
      left = leftIterator.next();
      if (leftIterator.hasNext()) {
        int minX = left.params.getX();
        do {
          TileData newLeftCandidate = leftIterator.next();
          int x2 = newLeftCandidate.params.getX();
          if (minX > x2) {
            left = newLeftCandidate;
            minX = x2;
          }
        } while (leftIterator.hasNext());
      }
    }

    TileData leftTile = left;

    if (leftTile == null) {
      // Only an empty list reaches this throw.
      throw new IllegalStateException("Required value was null.");
    }

    Iterator<TileData> topIterator = tileDataList.iterator();
    // The second pass picks the tile with the smallest y. Together with the first pass it gives
    // the grid's top-left origin.
    TileData top = null;
    if (topIterator.hasNext()) {
      top = topIterator.next();
      if (topIterator.hasNext()) {
        int minY = top.params.getY();
        do {
          TileData newTopCandidate = topIterator.next();
          int y2 = newTopCandidate.params.getY();
          if (minY > y2) {
            top = newTopCandidate;
            minY = y2;
          }
        } while (topIterator.hasNext());
      }
    }

    TileData topTile = top;

    if (topTile == null) {
      throw new IllegalStateException("Required value was null.");
    }

    int tileLeft = leftTile.params.getX();
    int tileTop = topTile.params.getY();
    // The list is treated as a square grid. For example, 4 tiles give 2 per side, while 5 tiles
    // also give 2 because of the truncation.
    int tileScaleSize = (int) Math.sqrt(tileDataList.size());

    Bitmap resultImage = Bitmap.createBitmap(TileData.tileSize, TileData.tileSize, Bitmap.Config.ARGB_8888);
    Canvas resultCanvas = new Canvas(resultImage);

    BitmapFactory.Options options = new BitmapFactory.Options();
    // Each decode reuses this bitmap's memory, so every tile is drawn before the next decode
    // overwrites the buffer.
    options.inBitmap = Bitmap.createBitmap(TileData.tileSize, TileData.tileSize, Bitmap.Config.ARGB_8888);
    options.inSampleSize = 1;
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

    Paint paint = new Paint();

    Matrix matrix = new Matrix();
    float scale = 1f / tileScaleSize;

    for (TileData tileData : tileDataList) {
      int currentX = tileData.params.getX();
      int currentY = tileData.params.getY();

      Bitmap tile = BitmapFactory.decodeByteArray(tileData.data, 0, tileData.data.length, options);

      matrix.reset();
      // The tile is placed at full size by its grid offset and then the whole transform is shrunk.
      // For example, in a 2×2 grid a tile at offset (1, 0) lands at (128, 0) at half size.
      matrix.setTranslate((float) (currentX - tileLeft) * TileData.tileSize, (float) (currentY - tileTop) * TileData.tileSize);
      matrix.postScale(scale, scale);

      resultCanvas.drawBitmap(tile, matrix, paint);

      // A decoded tile that reused the shared buffer is that same bitmap. It must not be recycled
      // inside the loop because later decodes still write into it.
      if (!tile.equals(options.inBitmap)) {
        tile.recycle();
      }
    }

    options.inBitmap.recycle();

    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    boolean isSuccess = resultImage.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
    if (!isSuccess) {
      throw new IllegalStateException("Check failed.");
    }
    // The encoded bytes are already in the stream, so the result bitmap can be recycled before
    // they are returned.
    resultImage.recycle();

    return outputStream.toByteArray();
  }
}
