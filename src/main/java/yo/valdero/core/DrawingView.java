/*
 * Shows a photo with a semi-transparent mask layer and lets the user pan and zoom, draw red or
 * blue pen strokes, and pick a pixel for ColorKiller. Touches are mapped back into photo
 * coordinates through the inverse of photoMatrix. Strokes land in resultMask and photoCopy;
 * buildDrawCache blends the photo with photoCopy at alpha 180 into drawCache, which onDraw paints
 * through photoMatrix. An undo stack holds PNG snapshots of resultMask. undo runs its work on the
 * ColorKiller worker thread and posts the redraw back to the view, with lockBuffer guarding swaps
 * of resultMask. setPhoto must run before drawing or touch does anything, and recycle frees the
 * bitmaps.
 */
package yo.valdero.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.ConditionVariable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Keep;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import app.valdero.render.MaskRenderer;
import app.valdero.utils.AppLog;
import rs.lib.core.ErrorLogger;
import rs.lib.util.CoreUtils;
import yo.app.R;
import yo.valdero.core.image.BitmapAllocationHelper;

public class DrawingView extends View {
	private final int backgroundColor;

	/**
	 * Subtracted from the view size when setPhoto fits the photo; setInsets only replaces this
	 * value, so a change takes effect at the next setPhoto.
	 */
	private Insets2 insets = new Insets2(0, 0, 0, 0);
    /**
     * The constructor does not store its context, so setContext must be called before
     * getPenStrokeWidth, which reads the display density through this field.
     */
    private Context context;

	private OnEditEventListener editListener;
	private ColorKillerUiCallback uiCallback;

	private GestureController gestureController;
	/**
	 * Gates onDraw and handleTouch; set at the end of setPhoto and cleared by recycle and by
	 * setResultMask(null).
	 */
	private boolean photoLoaded = false;

	/**
	 * Maps photo pixels to view pixels: rotation, then the fit scale and centering from setPhoto,
	 * then every pan and zoom post-concatenated by the gesture listeners.
	 */
	private Matrix photoMatrix = new Matrix();

	/**
	 * Kept equal to the inverse of photoMatrix after every change, so handleTouch can turn view
	 * coordinates into photo coordinates.
	 */
	private Matrix invertedDrawMatrix = new Matrix();

	/**
	 * Unrotated photo bounds; getPhotoScale maps it through photoMatrix to measure the on-screen
	 * size.
	 */
	private RectF photoRect;
	private int photoWidth;
	private int photoHeight;

	/**
	 * Offsets between photo coordinates and buffer coordinates; setPhoto sets both to 0, so touch
	 * and buffer coordinates currently coincide.
	 */
	private int paddingX;
	private int paddingY;

	/**
	 * Degrees; an odd multiple of 90 is treated as swapping width and height.
	 */
	private int rotation;

	private Bitmap photo;
	/**
	 * Overlay layer the same size as the photo, holding resultMask plus the ColorKiller mask;
	 * created lazily by buildDrawCache and blended over the photo at alpha 180.
	 */
	private Bitmap photoCopy;
	private Canvas photoCopyCanvas;
	private Paint photoPaint;
	private Paint alphaPaint;
	private Paint srcAtopPaint;
	private Paint dstOverPaint = new Paint();

	/**
	 * Final composite painted by onDraw: the photo with photoCopy blended on top.
	 */
	private Bitmap drawCache;
	private Canvas drawCacheCanvas;
	private Paint drawCachePaint;

	/**
	 * Scratch layer for eraser strokes drawn against the ColorKiller mask; handleTouch clears it
	 * on each ACTION_DOWN, and commitColorKill clears it to use as a blank base.
	 */
	private Bitmap overlayBitmap;
	private Canvas overlayCanvas;
	private Paint overlayPaint;

	/**
	 * DST_OVER draws the ColorKiller mask beneath whatever photoCopy already holds, so red result
	 * pixels stay on top.
	 */
	private Paint maskPaint;

	/**
	 * PNG bytes of resultMask at the last checkpoint; restoreRedBuffer decodes it back, and a null
	 * value means an empty mask.
	 */
	private byte[] savedRedBuffer;
    /**
     * PNG of the mask passed to setPhoto, the state that resetChanges returns to; null when
     * setPhoto got no mask.
     */
    private byte[] initialRedBuffer;

	private BrushType brushType;

	private int colorKillerMode = 2;
	private final PathController penController = new PathController(this);

	private CursorController cursorController;

	/**
	 * Touch enabled state.
	 */
	private boolean touchEnabled = true;

	/**
	 * Undo stack.
	 */
	private List<UndoRecord> undoStack = new LinkedList<UndoRecord>();

	/**
	 * The accumulated mask, the same size as the photo; resultMaskCanvas draws into it. maskCanvas
	 * is instead retargeted at the ColorKiller mask by refreshMaskCanvas.
	 */
	private Bitmap resultMask = null;
	private Canvas resultMaskCanvas = null;
	private Canvas maskCanvas = new Canvas();

	/**
	 * True from undo until the posted part of performUndo has run.
	 */
	private boolean undoInProgress;

	/**
	 * Type 1 is pushed when a kill is accepted, type 2 for a pen path and type 3 by
	 * commitColorKill. penPath is set only for blue paths drawn while no mask exists;
	 * previousRedBuffer is the snapshot to return to; sessionId ties a record to one color kill
	 * session.
	 */
	private static class UndoRecord {
		int type;
		public PathController.PathRecord penPath;
		byte[] previousRedBuffer;
		int sessionId;

		@Override
		public String toString() {
			return super.toString() + String.format(Locale.US, ": type=%d, id=%d", type, sessionId);
		}
	}

	/**
	 * True until a gesture event is handled; the first gesture event after a non-gesture touch
	 * resets the tools once.
	 */
	private boolean touchSessionStart = true;
	/**
	 * Incremented by startColorKillPixel; records carrying the current value are the ones
	 * popColorKillUndoRecords removes.
	 */
	private int colorKillSessionId = 0;
	/**
	 * Starts open. lockBuffer waits for it to open and then closes it, and bufferLock.open
	 * releases it, so only one holder works with resultMask at a time.
	 */
	private ConditionVariable bufferLock = new ConditionVariable(true);
	private final Object bufferMutex = new Object();
	private ColorKiller colorKiller;

	/**
	 * The mutex makes the wait and the close one step, so two callers cannot both see the lock
	 * open and proceed together.
	 */
	private void lockBuffer() {
		synchronized (bufferMutex) {
			bufferLock.block();
			bufferLock.close();
		}
	}

	/**
	 * Defines current state of the drawing view.
	 */
	@Keep
	public enum State {
		/**
		 * The initial state.
		 */
		SIMPLE_EDIT,

		/**
		 * User is selecting sky pixel to start ColorKiller algorithm.
		 */
		SELECT_SKY_PIXEL,

		/**
		 * Paint over area to patch ColorKiller.
		 */
		PAINT_OVER_AREA,

		COLOR_ERASER;
	}

	/**
	 * Brush types that are applied when user touches the drawing view.
	 */
	@Keep
	public enum BrushType {
		/**
		 * Selects the sky pixel for ColorKiller.
		 */
		YELLOW_PEN,

		RED_PEN,

		BLUE_PEN,

		/**
		 * Not implemented.
		 */
		SMART_ERASER;
	}

	private State state = DrawingView.State.SIMPLE_EDIT;

	public DrawingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DrawingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Picks the dark or light background from the night-mode resource; onDraw fills the view
		// with it behind the photo.
		backgroundColor = context.getResources().getBoolean(R.bool.isNightMode) ? 0x202124 : 0xffffff;

		initPaints();

		// On stroke start, maskCanvas is pointed at the current ColorKiller mask; on stroke end,
		// onPathDrawingFinished accepts or rejects the stroke.
		penController.setListener(new PathController.PathListener() {
			@Override
			public void onPathStart() {
				onMaskChanged();
			}

			@Override
			public void onPathEnd() {
				onPathDrawingFinished();
			}
		});

		colorKiller = new ColorKiller(this);
		colorKiller.setListener(new ColorKiller.ColorKillListener() {
			@Override
			public void onKillFinished() {
				// Records a snapshot of resultMask into the newest undo record, under the rules in
				// saveCurrentRedBuffer.
				saveCurrentRedBuffer();
			}

			@Override
			public void onKillAccepted() {
				// The type 1 record lets undo drop this mask through colorKiller.undoLastMask; the
				// UI hears onColorKillSelected and then onColorKillStarted, in that order.
				UndoRecord record = new UndoRecord();
				record.type = 1;
				record.sessionId = colorKillSessionId;
				undoStack.add(record);

				buildDrawCache();
				invalidate();

				if (uiCallback != null) {
					uiCallback.onColorKillSelected();
				}

				if (uiCallback != null) {
					uiCallback.onColorKillStarted();
				}
			}

			@Override
			public void onKillCancelled() {
				if (uiCallback != null) {
					uiCallback.onColorKillCancelled();
				}
			}
		});

		cursorController = new CursorController(this);

		gestureController = new GestureController(context);
		gestureController.onPanListener = new GestureController.OnPanListener() {
			@Override
			public void onPan(Matrix matrix) {
				// Post-concatenation applies the gesture in view space after the fit transform;
				// the inverse is recomputed so later touches map correctly.
				photoMatrix.postConcat(matrix);
				photoMatrix.invert(invertedDrawMatrix);
				invalidate();
			}
		};

		gestureController.onScaleListener = new GestureController.OnScaleListener() {
			@Override
			public void onScale(Matrix matrix) {
				photoMatrix.postConcat(matrix);
				photoMatrix.invert(invertedDrawMatrix);
				invalidate();
			}
		};
	}

	/**
	 * Saves current mask buffer, to be able to restore it back.
	 */
	private void saveCurrentRedBuffer() {
		// Acts only on the newest record, only once per record (while its previousRedBuffer is
		// null) and never on types 1 or 3. The current snapshot moves into the record and a fresh
		// PNG of resultMask replaces it, so undoing that record returns to the state before it.
		AppLog.log("DrawingView", "saveCurrentRedBuffer");

		if (undoStack.isEmpty()) {
			return;
		}

		UndoRecord record = undoStack.get(undoStack.size() - 1);
		if (record.previousRedBuffer != null) return;

		if (record.type != 1 && record.type != 3) {
			record.previousRedBuffer = savedRedBuffer;
			savedRedBuffer = BitmapAllocationHelper.compressToPng(resultMask);
			AppLog.log("DrawingView", "saveCurrentRedBuffer: finished");
		}
	}

	private void initPaints() {
		maskPaint = new Paint();
		// DST_OVER paints new pixels only where the target is still transparent.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

		// penController is initialised at its declaration, so it already exists when the
		// constructor reaches this call.
		setBrushType(DrawingView.BrushType.RED_PEN);

		photoPaint = new Paint(Paint.DITHER_FLAG);
		photoPaint.setAntiAlias(false);

		alphaPaint = new Paint();
		// 180 of 255 gives the mask layer about 70 percent opacity.
		alphaPaint.setAlpha(180);
		alphaPaint.setAntiAlias(false);

		srcAtopPaint = new Paint();
		srcAtopPaint.setAlpha(180);
		srcAtopPaint.setAntiAlias(false);
		srcAtopPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

		dstOverPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

		overlayPaint = new Paint();
		overlayPaint.setAlpha(180);
		overlayPaint.setAntiAlias(false);

		drawCachePaint = new Paint();
		drawCachePaint.setAntiAlias(false);
	}

	/**
	 * Builds draw cache.
	 * Draw cache is the bitmap drawn in onDraw: the photo with the mask over it.
	 */
	private void buildDrawCache() {
		// photoCopy is created even when no photo is loaded, so it must come after setPhoto sets
		// photo. The order is: clear the overlay, draw resultMask, slip the ColorKiller mask under
		// it, then lay photo and overlay into drawCache. The buffer lock is held while resultMask
		// is read, because undo can swap that bitmap from the worker thread.
		AppLog.log("DrawingView", "buildDrawCache");
		if (photoCopy == null) {
			photoCopy = BitmapAllocationHelper.createBlankBitmapLike(photo);
			photoCopyCanvas = new Canvas(photoCopy);
		}

		if (!photoLoaded) {
			AppLog.log("DrawingView", "buildEditorCache: photo recycled or null!!!");
			return;
		}

		photoCopy.eraseColor(Color.TRANSPARENT);
		lockBuffer();
		photoCopyCanvas.drawBitmap(resultMask, 0, 0, null);

		Bitmap mask = colorKiller.getMask();
		if (mask != null) {
			photoCopyCanvas.drawBitmap(mask, 0, 0, maskPaint);
		}

		drawCache.eraseColor(Color.TRANSPARENT);
		drawCacheCanvas.drawBitmap(photo, 0, 0, photoPaint);
		drawCacheCanvas.drawBitmap(photoCopy, 0, 0, overlayPaint);
		bufferLock.open();
	}

	/**
	 * Draws the current pen path into the draw cache.
	 */
	private void drawMaskedPhoto() {
		// A blue stroke (pen type 2) goes straight into both the overlay and resultMask, then the
		// cache is recomposed without clearing. When a ColorKiller mask exists, the stroke is also
		// drawn as an eraser against it in overlayBitmap, and the overlay and cache are rebuilt
		// from cleared buffers.
		if (penController.getPenType() == 2) {
			penController.drawCurrentPath(photoCopyCanvas);
			penController.drawCurrentPath(resultMaskCanvas);

			drawCacheCanvas.drawBitmap(photo, 0, 0, null);
			drawCacheCanvas.drawBitmap(photoCopy, 0, 0, overlayPaint);
		}

		// Reaching here without a blue pen implies a ColorKiller mask exists.
		CoreUtils.assertTrue(penController.getPenType() == 2 || colorKiller.hasMask(), "Mask null");
		if (!colorKiller.hasMask()) {
			return;
		}

		CoreUtils.assertTrue(!colorKiller.getMask().isRecycled(), "Mask recycled");
		if (colorKiller.getMask().isRecycled()) {
			Bitmap mask = colorKiller.getMask();
			// Records the editor state alongside the logged exception.
			ErrorLogger.setKey("photoLoaded", photoLoaded);
			ErrorLogger.setKey("brushType", brushType.name());
			ErrorLogger.setIntKey("penType", penController.getPenType());
			ErrorLogger.setKey("state", state.name());
			ErrorLogger.setKey("mask", mask == null ? "null" : mask.isRecycled() ? "recycled" : mask.toString());
			ErrorLogger.setIntKey("undoStackSize", undoStack.size());
			ErrorLogger.logException(new IllegalStateException("Color kill Mask is NOT available"));
		} else {
			penController.drawEraser(overlayCanvas, colorKiller.getMask());
			photoCopyCanvas.drawBitmap(overlayBitmap, 0, 0, null);

			drawCache.eraseColor(Color.TRANSPARENT);
			drawCacheCanvas.drawBitmap(photo, 0, 0, null);
			drawCacheCanvas.drawBitmap(photoCopy, 0, 0, overlayPaint);
		}
	}

	private void resetTools() {
		// Run when a pan or zoom starts, so any half-drawn stroke and pending pixel selection are
		// dropped before the view moves.
		penController.cancel();
		colorKiller.reset();
		cursorController.hide();
		buildDrawCache();
	}

	/**
	 * @param newState New value for mode
	 */
	private void setState(DrawingView.State newState) {
        AppLog.log("DrawingView", "setState: state=%s, prev=%s", newState, state);
        state = newState;
	}

	public int getPaddingX() {
		return paddingX;
	}

	public int getPaddingY() {
		return paddingY;
	}

	/**
	 * @return True if the current brush is the red or the blue pen.
	 */
	public boolean isPainting() {
		BrushType ty = brushType;
		return ty == BrushType.BLUE_PEN || ty == BrushType.RED_PEN;
	}

	/**
	 * Performs undo operation and reverts changes made last time.
	 */
	public void undo() {
		// With an empty stack only onUndoEmpty fires. Otherwise onUndoStarted fires, and the work
		// runs on the ColorKiller worker handler so the PNG decoding stays off the view thread.
		AppLog.log("DrawingView", "undo: stack %d", undoStack.size());

		if (undoStack.isEmpty()) {
			if (uiCallback != null) {
				uiCallback.onUndoEmpty();
			}
			return;
		}

		CoreUtils.assertFalse(undoInProgress, "Undo is already in progress");
		if (undoInProgress) {
			ErrorLogger.logException(new IllegalStateException("Undo is already in progress"));
		}
		undoInProgress = true;

		if (uiCallback != null) {
			uiCallback.onUndoStarted();
		}

		colorKiller.getWorkerHandler().post(this::performUndo);
	}

	private void performUndo() {
		// Pops the newest record and rebuilds resultMask for the stack that remains.
		UndoRecord record = undoStack.remove(undoStack.size() - 1);

		AppLog.log("DrawingView", "undo: last record %s", record);
		switch (record.type) {
			case 3:
				// color kill record found
				undoColorKillRecord(record);

				// After restoring a committed kill, blue paths that now sit on top of the stack
				// are redrawn.
				if (!undoStack.isEmpty() && undoStack.get(undoStack.size() - 1).penPath != null) {
					// For path changes, drawing pending paths without mask
					drawPendingPaths(resultMaskCanvas);
				}
				break;
			case 2:
				// Path drawn over the mask: revert the path, reapply the mask and redraw all paths
				if (record.penPath == null) {
					// A stroke drawn over a mask: the last stroke is dropped, the ColorKiller mask
					// is rebuilt from the remaining strokes, resultMask is reloaded, and all
					// strokes are drawn over it.
					penController.undo();
					applyMaskToCanvas();

					restoreRedBuffer();
					penController.drawAll(resultMaskCanvas);
					break;
				}

				// A blue path drawn without a mask. Its own snapshot, if any, becomes the
				// checkpoint; the popped path is no longer on the stack, so drawPendingPaths
				// replays only the ones after the checkpoint.
				if (record.previousRedBuffer != null) {
					savedRedBuffer = record.previousRedBuffer;
				}
				restoreRedBuffer();
				drawPendingPaths(resultMaskCanvas);
				break;
			case 1:
				// A kill was accepted: the newest ColorKiller mask is dropped and the result is
				// rebuilt from the checkpoint plus pending blue paths.
				colorKiller.undoLastMask();
				restoreRedBuffer();
				drawPendingPaths(resultMaskCanvas);
				break;
		}

		// Back on the view's thread: rebuild the composite, clear the in-progress flag, then
		// notify and redraw.
		post(() -> {
			buildDrawCache();
			undoInProgress = false;
			if (uiCallback != null) {
				uiCallback.onUndoFinished();
			}

			invalidate();
		});

	}

	private void onPathDrawingFinished() {
		AppLog.log("DrawingView", "onPathDrawingFinished");
		// Outcomes: a red stroke with no mask is rejected. A blue stroke with no mask becomes a
		// type 2 record and goes into resultMask. Any other stroke with no mask is ignored. With a
		// mask, a blue stroke is always accepted, and a red stroke only if its padded bounds cover
		// a non-zero mask pixel.
		if (brushType == BrushType.RED_PEN && !colorKiller.hasMask()) {
			// The path is rejected
			penController.reset();
			if (uiCallback != null) {
				uiCallback.onPathRejected();
			}
			return;
		}

		if (brushType == BrushType.BLUE_PEN && !colorKiller.hasMask()) {
			// The path is accepted but it does not require mask.
			PathController.PathRecord path = penController.getLastRecord();
			penController.reset();

			UndoRecord it = new UndoRecord();
			it.type = 2;
			it.penPath = path;
			undoStack.add(it);
			resultMaskCanvas.drawPath(path.path, path.paint);
			return;
		}

		if (!colorKiller.hasMask()) return;

		PathController.PathRecord it = penController.getLastRecord();
		// An accepted stroke is burned into the ColorKiller mask through maskCanvas, and that mask
		// is laid under the overlay.
		boolean touchesMask = brushType == BrushType.BLUE_PEN || intersectsMask(it.path, it.paint, paddingX, paddingY);
		if (touchesMask) {
			UndoRecord r = new UndoRecord();
			r.type = 2;
			r.sessionId = colorKillSessionId;
			undoStack.add(r);

			penController.drawLastPath(maskCanvas);
			photoCopyCanvas.drawBitmap(colorKiller.getMask(), 0, 0, maskPaint);
			if (uiCallback != null) {
				uiCallback.onPathDrawn();
			}

		} else if (brushType == BrushType.RED_PEN) {
			AppLog.log("DrawingView", "onPathDrawingFinished: skipping because path does NOT intersects with mask");
			penController.popPath();
			if (uiCallback != null) {
				uiCallback.onPathRejected();
			}
		}
	}

	private void onMaskChanged() {
		refreshMaskCanvas();
	}

	private void popColorKillUndoRecords() {
		// Pops from the top while records carry the current session id and stops at the first one
		// that does not. For example, ids [1, 2, 2] with current session 2 leave [1]. Records made
		// before any startColorKillPixel carry id 0 and match while the counter is still 0.
		AppLog.log("DrawingView", "popColorKillUndoRecords: stack size %d", undoStack.size());
		if (undoStack.isEmpty()) return;

		UndoRecord it = undoStack.get(undoStack.size() - 1);
		int count = 0;
		while (it != null && it.sessionId == colorKillSessionId) {
			count++;

			undoStack.remove(undoStack.size() - 1);
			if (undoStack.isEmpty()) it = null;
			else it = undoStack.get(undoStack.size() - 1);
		}
		AppLog.log("DrawingView", "popColorKillUndoRecords: popped %d records", count);
	}

	private void applyMaskToCanvas() {
		// Lets ColorKiller rebuild its mask, then replays every stored stroke into it.
		if (!colorKiller.hasMask()) return;
		colorKiller.prepareMask();

		refreshMaskCanvas();
		penController.drawAll(maskCanvas);
	}

    public int getColorKillRedPathLength() {
		// Returns 0 whenever no ColorKiller mask exists, whatever strokes the pen controller
		// holds.
		return colorKiller.hasMask() ? penController.getRedPathLength() : 0;
	}

	private void refreshMaskCanvas() {
		// Points maskCanvas at whatever bitmap ColorKiller currently returns; does nothing while
		// that is null.
		if (colorKiller.getMask() == null) return;
		maskCanvas.setBitmap(colorKiller.getMask());
	}

	/**
	 * Restores the result mask from the saved red buffer.
	 */
	private void restoreRedBuffer() {
		AppLog.log("DrawingView", "restoreRedBuffer");
		long startTime = System.currentTimeMillis();

		// Clearing first means a null snapshot leaves an empty mask. Otherwise the bitmap is
		// replaced by a decoded copy under the lock and the canvas is retargeted to it.
		resultMask.eraseColor(Color.TRANSPARENT);
		if (savedRedBuffer == null) return;

		lockBuffer();
		BitmapAllocationHelper.recycleBitmap(resultMask);
		resultMask = BitmapAllocationHelper.decodeBitmap(savedRedBuffer);
		resultMaskCanvas.setBitmap(resultMask);
		bufferLock.open();

		AppLog.log("DrawingView", "restoreRedBuffer: finished in %d ms", System.currentTimeMillis() - startTime);
	}

	/**
	 * Begins blue pen painting session.
	 */
	public void startPaintOverArea() {
		setState(DrawingView.State.PAINT_OVER_AREA);
		setBrushType(DrawingView.BrushType.BLUE_PEN);
		buildDrawCache();
	}

	/**
	 * Begins red pen painting session.
	 */
	public void startRedPen() {
        // Only the sky-pixel state switches to painting; any other state is kept.
        if (state == DrawingView.State.SELECT_SKY_PIXEL) {
            setState(DrawingView.State.PAINT_OVER_AREA);
        }
		setBrushType(DrawingView.BrushType.RED_PEN);
        buildDrawCache();
	}

	/**
	 * Begins select pixel mode to choose pixel to be color killed.
	 */
	public void startColorKillPixel() {
        AppLog.log("DrawingView", "startColorKillPixel");
		// A new session id, so records made from here on belong to this color kill session.
		colorKillSessionId++;
		setBrushType(DrawingView.BrushType.YELLOW_PEN);
        buildDrawCache();
	}

	/**
	 * Sets brush type to be applied when user touches the drawing view.
	 *
	 * @param newBrushType Type of the brush. Must not be {@code null}.
	 */
	public void setBrushType(DrawingView.BrushType newBrushType) {
        // A null argument throws at the switch. SMART_ERASER throws before brushType changes.
        // YELLOW_PEN enters SELECT_SKY_PIXEL. A red or blue pen leaves COLOR_ERASER for
        // SIMPLE_EDIT and sets the pen type (1 for red, 2 for blue).
        AppLog.log("DrawingView", "setBrushType: type=%s", newBrushType);
        invalidate();

        if (state == DrawingView.State.COLOR_ERASER) {
            switch (newBrushType) {
                case RED_PEN:
                case BLUE_PEN:
                    setState(State.SIMPLE_EDIT);
                    break;
            }
        }

        switch (newBrushType) {
            case RED_PEN:
                penController.setPenType(1);
				break;
            case BLUE_PEN:
                penController.setPenType(2);
				break;
            case SMART_ERASER:
                throw new Error("NOT implemented");
            case YELLOW_PEN:
                setState(DrawingView.State.SELECT_SKY_PIXEL);
                break;
        }

        brushType = newBrushType;
        invalidate();
    }

	/**
	 * Recycles resources.
	 */
    public void recycle() {
		AppLog.log("DrawingView", "recycle");
		// Touch is disabled first, so no event reaches the controllers while they are released and
		// set to null.
		touchEnabled = false;

		if (colorKiller != null) {
			colorKiller.release();
			colorKiller = null;
		}

		BitmapAllocationHelper.recycleBitmap(photoCopy);
		photoCopy = null;
		if (photoCopyCanvas != null) {
			photoCopyCanvas.setBitmap(null);
			photoCopyCanvas = null;
		}

		BitmapAllocationHelper.recycleBitmap(resultMask);
		resultMask = null;
		if (resultMaskCanvas != null) {
			resultMaskCanvas.setBitmap(null);
			resultMaskCanvas = null;
		}

		if (cursorController != null) {
			cursorController.release();
			cursorController = null;
		}

		if (drawCache != null) {
			drawCacheCanvas.setBitmap(null);
			BitmapAllocationHelper.recycleBitmap(drawCache);
			drawCache = null;
		}

		if (overlayBitmap != null) {
			BitmapAllocationHelper.recycleBitmap(overlayBitmap);
			overlayCanvas.setBitmap(null);
			overlayBitmap = null;
		}

		photoLoaded = false;
    }

	/**
	 * Reverts all changes that has been made to the photo.
	 */
	public void resetChanges() {
		// Clears all history and returns resultMask to the mask given at setPhoto, or to null if
		// none was given. It neither rebuilds the cache nor redraws.
		AppLog.log("DrawingView", "resetChanges");
		colorKiller.clearAll();
		penController.clearHistory();
		undoStack.clear();

		if (initialRedBuffer != null) {
			BitmapAllocationHelper.recycleBitmap(resultMask);
			resultMask = BitmapAllocationHelper.decodeBitmap(initialRedBuffer);
			resultMaskCanvas.setBitmap(resultMask);
		} else {
			BitmapAllocationHelper.recycleBitmap(resultMask);
			resultMask = null;
			resultMaskCanvas.setBitmap(null);
		}
	}

	/**
	 * Completes ColorKill cycle by applying the color kill mask to the result mask and reverting to red pen mode.
	 */
	public void commitColorKill() {
		AppLog.log("DrawingView", "commitColorKill");
		long startTime = System.currentTimeMillis();
		// Starts from the last checkpoint: a decoded snapshot drawn into a cleared resultMask, or
		// the cleared overlay as a blank base.
		resultMask.eraseColor(Color.TRANSPARENT);
		colorKiller.prepareMask();

		Bitmap savedBuffer = null;
		if (savedRedBuffer != null) {
			savedBuffer = BitmapAllocationHelper.decodeBitmap(savedRedBuffer);
			resultMaskCanvas.drawBitmap(savedBuffer, 0, 0, null);
		} else {
			savedBuffer = overlayBitmap;
			savedBuffer.eraseColor(Color.TRANSPARENT);
		}

		// The session's own records are popped first, so the single type 3 record pushed below
		// replaces them. Pending blue paths are then replayed before drawResult merges the
		// ColorKiller mask.
		popColorKillUndoRecords();
		drawPendingPaths(resultMaskCanvas);

		penController.drawResult(resultMaskCanvas, savedBuffer, colorKiller.getMask());
		if (savedRedBuffer != null) {
			// Only the decoded copy is recycled; overlayBitmap is still used as the stroke layer.
			BitmapAllocationHelper.recycleBitmap(savedBuffer);
		}

		colorKiller.finish();
		penController.reset();

		byte[] newRedBuffer = BitmapAllocationHelper.compressToPng(resultMask);

		UndoRecord record = new UndoRecord();
		record.type = 3;
		// The type 3 record keeps the checkpoint from before this commit, and the new PNG becomes
		// the checkpoint that follows it.
		record.previousRedBuffer = savedRedBuffer;
		record.sessionId = colorKillSessionId;
		undoStack.add(record);
		AppLog.log("DrawingView", "commitColorKill: pushed to stack. Stack size %d", undoStack.size());
		savedRedBuffer = newRedBuffer;

		resetToRedPen();
		AppLog.log("DrawingView", "commitColorKill: finished in %d ms", System.currentTimeMillis() - startTime);
	}

	/**
	 * Resets editor state to simple edit with the red pen.
	 */
	public void resetToRedPen() {
		setState(DrawingView.State.SIMPLE_EDIT);
		setBrushType(DrawingView.BrushType.RED_PEN);
	}

	/**
	 * Forces drawing view to display a photo.
	 * @param photoBitmap Photo
	 * @param mask Mask
	 */
	public void setPhoto(Bitmap photoBitmap, Bitmap mask) {
		// Reads the view size at call time, and onSizeChanged does not refit, so it should run
		// after layout. The mask argument is recycled after being drawn into a fresh resultMask.
		AppLog.log("DrawingView", "setPhoto: %s", photoBitmap);
		photoMatrix = new Matrix();
		invertedDrawMatrix = new Matrix();
		gestureController.reset();

		photoHeight = photoBitmap.getHeight();
		photoWidth = photoBitmap.getWidth();

		resultMask = BitmapAllocationHelper.createBlankBitmapLike(photoBitmap);
		resultMaskCanvas = new Canvas(resultMask);

		if (mask != null) {
			// We got initial mask. Preparing canvas to draw it
			Matrix maskMatrix = new Matrix();
			if (photoWidth != mask.getWidth()) {
				// Uniform scale from the width ratio alone; a 500-pixel-wide mask on a 2000-pixel
				// photo is scaled by 4 in both axes.
				float maskS = (float) photoWidth / mask.getWidth();
				maskMatrix.setScale(maskS, maskS);
				AppLog.log("DrawingView", "setPhoto: scaling mask by %f", maskS);
			}

			resultMaskCanvas.drawBitmap(mask, maskMatrix, null);
			mask.recycle();

			// Both fields hold the same array: the starting checkpoint and the reset target.
			initialRedBuffer = savedRedBuffer = BitmapAllocationHelper.compressToPng(resultMask);
		}

		drawCache = BitmapAllocationHelper.createBlankBitmapLike(photoBitmap);
		drawCacheCanvas = new Canvas(drawCache);

		// Rotation is applied first, so the following scale and translate act on the rotated
		// photo.
		MaskRenderer.applyRotation(photoMatrix, rotation, photoWidth, photoHeight);

		int viewHeight = getHeight();
		int viewWidth = getWidth();
		int newWidth = photoBitmap.getWidth();
		int newHeight = photoBitmap.getHeight();

		this.photoRect = new RectF(0, 0, newWidth, newHeight);

		// For example, 270 / 90 % 2 is 1, so the sides are swapped, while 180 gives 0 and keeps
		// them.
		if (this.rotation / 90 % 2 != 0) {
			// Swapping width and height for 90 or 270 degree rotation
			int tmp = newHeight;
			newHeight = newWidth;
			newWidth = tmp;
		}

		// Fits the rotated photo into the view minus insets, and makes that fit the smallest zoom
		// allowed. Centering uses the full view size: with a 1080 by 1920 view, a 1000 by 2000
		// photo and a scale of 0.9, the offset is (90, 60).
		float scale = MaskRenderer.computeScale(viewWidth - (insets.left + insets.right),
				viewHeight - (insets.top + insets.bottom), newWidth, newHeight);
		gestureController.setMinScale(scale);

		photoMatrix.postScale(scale, scale);
		photoMatrix.postTranslate((viewWidth - (int) (scale * newWidth)) / 2, (viewHeight - (int) (scale * newHeight)) / 2);
		photoMatrix.invert(invertedDrawMatrix);

		photo = photoBitmap;
		paddingY = 0;
		paddingX = 0;

		// The largest zoom is the one where the photo fills twice the view in each dimension.
		gestureController.setMaxScale(MaskRenderer.computeScale(viewWidth * 2, viewHeight * 2, newWidth, newHeight));
		colorKiller.setup();
		cursorController.reset();
		AppLog.log("DrawingView", "setPhoto: w=%d, h=%d, rot=%d", newWidth, newHeight, rotation);

		// Must be set before buildDrawCache, which returns early while the photo is unloaded.
		photoLoaded = true;

		// The overlay matches the unrotated photo, like the other buffers.
		overlayBitmap = BitmapAllocationHelper.createBlankBitmap(photoWidth, photoHeight);
		overlayCanvas = new Canvas(overlayBitmap);

		buildDrawCache();
		requestLayout();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		AppLog.log("DrawingView", "onSizeChanged: w=%d, h=%d", w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The cursor is drawn under the same matrix, so it is positioned in photo coordinates and
		// moves with pan and zoom.
		if (!photoLoaded) return;

		canvas.drawColor(backgroundColor);
		canvas.save();

		canvas.concat(photoMatrix);
		canvas.drawBitmap(drawCache, paddingX, paddingY, drawCachePaint);

		cursorController.drawCursor(canvas);
		canvas.restore();
	}

	private float scaleToDisplay(float value) {
		// Density times value, divided by zoom, never below 1. With density 3, value 50 and zoom 2
		// the result is 75.
		return Math.max(1, context.getResources().getDisplayMetrics().density * value / gestureController.getScale());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean b = handleTouch(event);
		return b;
	}

	private boolean handleTouch(MotionEvent event) {
		if (!photoLoaded) return false;
		if (!touchEnabled) return false;

		// Events consumed by the gesture controller never reach the pen or ColorKiller.
		if (gestureController.onTouch(event)) {
			if (touchSessionStart) {
				resetTools();
				touchSessionStart = false;
			}
			invalidate();
			return true;
		}

		touchSessionStart = true;

		float[] coords = new float[]{event.getX(), event.getY()};

		// Turns the view position into photo pixels, undoing pan, zoom, centering and rotation.
		invertedDrawMatrix.mapPoints(coords);

		float x = coords[0];
		float y = coords[1];

		float touchX = x - paddingX;
		float touchY = y - paddingY;

		cursorController.setScale(gestureController.getScale());
		cursorController.updatePosition(event, x, y);

		if (state == DrawingView.State.SELECT_SKY_PIXEL) {
			colorKiller.selectPixel(event, touchX, touchY);
			return true;
		}

		// In paint-over mode a red stroke has nothing to cut until a mask exists, so the touch is
		// refused.
		if (state == DrawingView.State.PAINT_OVER_AREA
				&& colorKiller.getMask() == null
				&& penController.getPenType() == 1) {
			if (uiCallback != null) {
				uiCallback.onPathRejected();
			}

			return false;
		}

		if (editListener != null) {
			editListener.onEdit();
		}

		if (!penController.onTouchEvent(event, x, y)) {
			return false;
		}

		if (!isPainting()) {
			invalidate();
			return true;
		}

		int action = event.getAction();
		// During DOWN and MOVE the stroke is drawn incrementally, with DOWN clearing the eraser
		// layer first. Any other action, such as UP, rebuilds the full composite.
		if (penController.hasCurrentPath() && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
			if (action == MotionEvent.ACTION_DOWN) {
				overlayBitmap.eraseColor(Color.TRANSPARENT);
			}

			drawMaskedPhoto();
		} else {
			buildDrawCache();
		}

		invalidate();
		return true;
	}

	public Bitmap getRotatedPhoto() {
		return rotateBitmap(photo);
	}

	/**
	 * Returns the rotated photo with the mask cut out. resultMask and the ColorKiller result are
	 * drawn first, then the photo with SRC_OUT, which keeps photo pixels only where the mask is
	 * transparent. Each translate moves rotated content back into view; for 90 degrees, (x, y)
	 * becomes (-y, x), so x is shifted by the original height.
	 */
	private Bitmap rotateBitmap(Bitmap originalBitmap) {
		int width = originalBitmap.getWidth();
		int height = originalBitmap.getHeight();
		if (rotation / 90 % 2 != 0) {
			// Swapping width and height for 90 or 270 degree rotation
			int tmp = width;
			width = height;
			height = tmp;
		}

		Bitmap rotatedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		rotatedBitmap.eraseColor(Color.TRANSPARENT);

		Matrix matrix = new Matrix();
		matrix.setRotate(rotation);
		if (rotation == 90) {
			matrix.postTranslate(originalBitmap.getHeight(), 0);
		} else if (rotation == 270) {
			matrix.postTranslate(0, originalBitmap.getWidth());
		} else if (rotation == 180) {
			matrix.postTranslate(originalBitmap.getWidth(), originalBitmap.getHeight());
		}

		Canvas canvas = new Canvas(rotatedBitmap);
		canvas.concat(matrix);

		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

		canvas.drawBitmap(resultMask, 0, 0, null);
		if (colorKiller.getMask() != null) {
			// photoCopy serves as scratch here, so the overlay layer holds other content until
			// buildDrawCache redraws it.
			photoCopy.eraseColor(Color.TRANSPARENT);
			penController.drawResult(canvas, photoCopy, colorKiller.getMask());
		}

		canvas.drawBitmap(originalBitmap, 0, 0, paint);

		return rotatedBitmap;
	}

	public int getColorKillerMode() {
		return colorKillerMode;
	}

	public void setColorKillerMode(int type) {
		colorKillerMode = type;
	}

	public void setResultMask(Bitmap resultMask) {
		// Only the reference changes; resultMaskCanvas still draws into the previous bitmap.
		this.resultMask = resultMask;
		if (resultMask == null) {
			// Mark photo as unloaded
			photoLoaded = false;
		}
	}

	public Bitmap getResultMask() {
		return resultMask;
	}

	public Bitmap getPhoto() {
		return photo;
	}

    public Bitmap getDrawCache() {
        return drawCache;
    }

    public Matrix getInvertedDrawMatrix() {
        return invertedDrawMatrix;
    }

	public interface OnEditEventListener {
		void onEdit();
	}

	/**
	 * @param listener Edit event listener.
	 */
	public void setOnEditEventListener(OnEditEventListener listener) {
		this.editListener = listener;
	}

	public float getPhotoScale() {
		RectF gp = new RectF(photoRect);
		photoMatrix.mapRect(gp);
		// Ratio of photo pixels to on-screen size, always at least 1 when unrotated. A photo 4000
		// wide shown at 1000 gives 4, and shown at 8000 gives 2. When rotated, the photo width
		// lies along the screen height.
		return rotation / 90 % 2 != 0 ? photoWidth / gp.height() : Math.max(photoWidth / gp.width(), gp.width() / photoWidth);
	}

	/**
	 * @return True if mask has been set and photo is loaded.
	 */
	public boolean isPhotoLoaded() {
		return photoLoaded;
	}

	/**
	 * @return Pen stroke width scaled by display density and current zoom.
	 */
	public float getPenStrokeWidth() {
		return scaleToDisplay(50);
	}

	/**
	 * @return True if the undo stack is not empty.
	 */
	public boolean hasUndoRecords() {
		return !undoStack.isEmpty();
	}

	/**
	 * Grows the path bounds by half the stroke width (25 pixels for a 50-pixel stroke) and reports
	 * true for any non-zero mask pixel inside them. The test uses the box, not the stroke, and
	 * copies the whole mask before scanning.
	 */
	private boolean intersectsMask(Path path, Paint paint, int paddingX, int paddingY) {
		Bitmap mask = colorKiller.getMask();
		RectF bounds = new RectF();
		float halfStroke = paint.getStrokeWidth() / 2;
		path.computeBounds(bounds, true);
		bounds.union(bounds.left - halfStroke, bounds.top - halfStroke, bounds.right + halfStroke, bounds.bottom + halfStroke);
		int[] pixels = new int[mask.getWidth() * mask.getHeight()];
		mask.getPixels(pixels, 0, mask.getWidth(), 0, 0, mask.getWidth(), mask.getHeight());

		int left = (int)bounds.left - paddingX;
		int top = (int)bounds.top - paddingY;
		int right = (int)bounds.right - paddingX;
		int bottom = (int)bounds.bottom - paddingY;

		for (int x = left; x <= right; x++) {
			if (x < 0 || x >= mask.getWidth()) continue;
			for (int y = top; y <= bottom; y++) {
				if (y < 0 || y >= mask.getHeight()) continue;
				if (pixels[y * mask.getWidth() + x] != 0) {
					return true;
				}
			}
		}

		return false;
	}

	public void setPhotoRotation(int rotation) {
		// Read at once by rotateBitmap and getPhotoScale, but photoMatrix picks it up only at the
		// next setPhoto.
		this.rotation = rotation;
		cursorController.setRotation(rotation);
	}

	public void setTouchEnabled(boolean touchEnabled) {
		AppLog.log("DrawingView", "setTouchEnabled: %b", touchEnabled);
		this.touchEnabled = touchEnabled;
	}

	public void setColorKillerUiCallback(ColorKillerUiCallback callback) {
		this.uiCallback = callback;
	}

	public int getMaskColor() {
		return 0xb5000000;
	}

	public void undoColorKillRecord(UndoRecord record) {
		AppLog.log("DrawingView", "undoColorKillRecord");
		long startTime = System.currentTimeMillis();
		// Mirrors restoreRedBuffer for the record's own snapshot, and also makes that snapshot the
		// checkpoint, so a null one leaves later restores empty.
		resultMask.eraseColor(Color.TRANSPARENT);
		if (record.previousRedBuffer != null) {
			lockBuffer();
			BitmapAllocationHelper.recycleBitmap(resultMask);
			resultMask = BitmapAllocationHelper.decodeBitmap(record.previousRedBuffer);
			resultMaskCanvas.setBitmap(resultMask);
			bufferLock.open();
		}

		savedRedBuffer = record.previousRedBuffer;
		AppLog.log("DrawingView", "undoRecord: finished in %d ms", System.currentTimeMillis() - startTime);
	}

	/**
	 * Finds the start of the run of penPath records at the top of the stack and replays it oldest
	 * first, so later strokes cover earlier ones. For [type 3, A, B] it draws A then B; if the top
	 * has no penPath, nothing is drawn.
	 */
	private void drawPendingPaths(Canvas canvas) {
		int firstIndex = -1;
		if (!undoStack.isEmpty()) {
			for (int it = undoStack.size() - 1; it >= 0 && undoStack.get(it).penPath != null; it--) {
				firstIndex = it;
			}
		}

		if (firstIndex >= 0) {
			for (int it = firstIndex; it < undoStack.size(); it++) {
				PathController.PathRecord record = undoStack.get(it).penPath;
				canvas.drawPath(record.path, record.paint);
			}
		}
	}

	public boolean hasColorKillMask() {
		// Tests the mask bitmap directly rather than asking colorKiller.hasMask.
		return colorKiller.getMask() != null;
	}

	public State getState() {
		return state;
	}

	public boolean hasPenPath() {
		return penController.hasCurrentPath();
	}

	public void setInsets(int left, int top, int right, int bottom) {
		insets = new Insets2(left, top, right, bottom);
	}

	private class Insets2 {
		int left;
		int top;
		int right;
		int bottom;

		public Insets2(int left, int top, int right, int bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Undo callbacks come in order: onUndoStarted before the work is posted, onUndoFinished after
	 * it returns to the view's thread, and onUndoEmpty alone when there is nothing to undo.
	 */
	public interface ColorKillerUiCallback {
		/**
		 * Called when color killing session starts.
		 * Use this method to update button states or show toasts.
		 */
		void onColorKillStarted();

		/**
		 * Called when color kill pixel has been selected.
		 */
		void onColorKillSelected();

		/**
		 * Called when a path drawn over the color kill mask has been accepted.
		 */
		void onPathDrawn();

		/**
		 * Called when path is sent but rejected because it does not go over mask.
		 */
		void onPathRejected();

		/**
		 * Relayed from ColorKiller when a kill is cancelled.
		 */
		void onColorKillCancelled();

        void onUndoStarted();

		void onUndoEmpty();

        void onUndoFinished();
	}
}
