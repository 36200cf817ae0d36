/*
 * Turns taps on the photo into a growing colour selection that is kept as a mask bitmap.
 * selectPixel waits for a down followed by an up, reads the photo, the mode and the newest
 * selection on the main thread, and then posts select to a worker HandlerThread that is created on
 * first use. The result comes back through the main-thread handler to onSelected. onSelected
 * pushes it onto the selections stack, copies it into the mask and fires the listener callbacks.
 * Each stored selection already holds every earlier one, so undo only pops the stack and repaints
 * the new top. The busy flag lets only one computation run at a time.
 */
package yo.valdero.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.MotionEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import app.valdero.utils.AppLog;

/**
 * The yellow marker of the sky eraser: a tap on the photo selects the pixels whose colour is close
 * to the tapped one, either all over the photo (mode 2) or only the area connected to the tap
 * (mode 1, the magic wand). Each tap adds to the selection; the selection is the mask that the red
 * pen then erases inside. Selections are computed on a worker thread, which the drawing view also
 * uses for its undo.
 */
public class ColorKiller {
    /** Largest difference of any colour channel that still counts as the same colour. */
    private static final int TOLERANCE = 40;
    /**
     * Opaque yellow is written into selected pixels. Pixels left unselected stay 0, that is fully
     * transparent, because a fresh result array is zero-filled.
     */
    private static final int SELECTION_COLOR = 0xFFFFD600;

    public interface ColorKillListener {
        /** The selection was computed; called before onKillAccepted. */
        void onKillFinished();

        /** The new selection is in the mask. */
        void onKillAccepted();

        /** The kill is over: after an accepted selection, or a tap outside the photo that selects nothing. */
        void onKillCancelled();
    }

    private final DrawingView drawingView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each entry is a complete width times height ARGB array holding the whole selection so far.
     * The last entry is the current one, and undo pops from the end.
     */
    private final List<int[]> selections = new ArrayList<>();
    private ColorKillListener listener;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private Bitmap mask;
    /**
     * Set on ACTION_DOWN and cleared on the up that starts a selection, or by reset and clearAll.
     * An up is only acted on when this flag is set.
     */
    private boolean touchDown;
    /**
     * True from the moment a selection is posted until onSelected runs on the main thread. Taps
     * that arrive in between are dropped.
     */
    private boolean busy;

    public ColorKiller(DrawingView drawingView) {
        this.drawingView = drawingView;
    }

    public void setListener(ColorKillListener listener) {
        this.listener = listener;
    }

    /**
     * Synchronized together with release, so the thread and its handler are made once and are only
     * replaced after release has cleared them.
     */
    public synchronized Handler getWorkerHandler() {
        if (workerHandler == null) {
            workerThread = new HandlerThread("ColorKiller");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
        return workerHandler;
    }

    /**
     * Called when the drawing view gets a new photo: earlier selections no longer apply.
     */
    public void setup() {
        clearAll();
        getWorkerHandler();
    }

    /**
     * A tap (down and up without a gesture in between) inside the photo starts a selection.
     *
     * @param x Tap point in photo pixels.
     * @param y Tap point in photo pixels.
     */
    public void selectPixel(MotionEvent event, float x, float y) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchDown = true;
            return;
        }
        // Ignores moves, any up without an earlier down, and taps made while a selection is still
        // being computed.
        if (action != MotionEvent.ACTION_UP || !touchDown || busy) {
            return;
        }
        touchDown = false;
        final Bitmap photo = drawingView.getPhoto();
        // The cast truncates toward zero. For example, x = -0.5 becomes 0, so such a point counts
        // as inside the photo.
        final int px = (int) x;
        final int py = (int) y;
        if (photo == null || px < 0 || py < 0 || px >= photo.getWidth() || py >= photo.getHeight()) {
            if (listener != null) {
                listener.onKillCancelled();
            }
            return;
        }
        // busy is set only after the bounds check. A tap outside the photo therefore cancels at
        // once and never blocks later taps.
        busy = true;
        final int mode = drawingView.getColorKillerMode();
        // The previous selection is read here, on the main thread, so the worker never touches the
        // list. select clones it before adding to it.
        final int[] previous = selections.isEmpty() ? null : selections.get(selections.size() - 1);
        getWorkerHandler().post(() -> {
            long t = System.currentTimeMillis();
            final int[] selection = select(photo, px, py, mode, previous);
            AppLog.log("ColorKiller", "selectPixel: mode=%d, finished in %d ms", mode, System.currentTimeMillis() - t);
            // The result is posted back to the main thread because selections, mask and busy are
            // only changed there.
            mainHandler.post(() -> onSelected(photo.getWidth(), photo.getHeight(), selection));
        });
    }

    private void onSelected(int width, int height, int[] selection) {
        // busy is cleared before the photo check, so a result that is dropped still frees the next
        // tap.
        busy = false;
        if (drawingView.getPhoto() == null) {
            return;
        }
        selections.add(selection);
        // The mask bitmap is reused while the photo size is unchanged. It is recreated only when
        // the size differs, for example after a new photo.
        if (mask == null || mask.getWidth() != width || mask.getHeight() != height) {
            mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        mask.setPixels(selection, 0, width, 0, 0, width, height);
        if (listener != null) {
            // Listeners always get finished, then accepted, then cancelled, one right after the
            // other on the main thread.
            listener.onKillFinished();
            listener.onKillAccepted();
            listener.onKillCancelled();
        }
    }

    /**
     * The previous selection plus the pixels matching the colour at (px, py).
     */
    private static int[] select(Bitmap photo, int px, int py, int mode, int[] previous) {
        int w = photo.getWidth();
        int h = photo.getHeight();
        int[] pixels = new int[w * h];
        photo.getPixels(pixels, 0, w, 0, 0, w, h);
        // The clone keeps the stack entry that came before unchanged, which undoLastMask relies
        // on.
        int[] result = previous != null ? previous.clone() : new int[w * h];
        int reference = pixels[py * w + px];
        // Mode 1 is a breadth-first flood fill over the four direct neighbours. Any other mode
        // value selects every matching pixel of the photo.
        if (mode == 1) {
            boolean[] visited = new boolean[w * h];
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(py * w + px);
            // A pixel is marked visited when it is queued, so each index enters the queue at most
            // once. The tapped pixel is always selected without a match test, even when it is
            // transparent.
            visited[py * w + px] = true;
            while (!queue.isEmpty()) {
                int i = queue.poll();
                result[i] = SELECTION_COLOR;
                // The flat index is split back into coordinates. For example, with w = 100 and i =
                // 250 this gives x = 50 and y = 2, and the edge tests keep neighbours from
                // wrapping to the next row.
                int x = i % w;
                int y = i / w;
                if (x > 0) visit(pixels, visited, queue, i - 1, reference);
                if (x < w - 1) visit(pixels, visited, queue, i + 1, reference);
                if (y > 0) visit(pixels, visited, queue, i - w, reference);
                if (y < h - 1) visit(pixels, visited, queue, i + w, reference);
            }
        } else {
            for (int i = 0; i < pixels.length; i++) {
                if (matches(pixels[i], reference)) {
                    result[i] = SELECTION_COLOR;
                }
            }
        }
        return result;
    }

    private static void visit(int[] pixels, boolean[] visited, ArrayDeque<Integer> queue, int i, int reference) {
        if (!visited[i] && matches(pixels[i], reference)) {
            visited[i] = true;
            queue.add(i);
        }
    }

    /**
     * A pixel with alpha 0 never matches. Otherwise alpha is ignored and each of red, green and
     * blue must be within TOLERANCE. For example, red 0x80 against 0xA8 differs by 40 and matches,
     * while 0xA9 would not.
     */
    private static boolean matches(int color, int reference) {
        if ((color >>> 24) == 0) {
            return false;
        }
        return Math.abs(((color >> 16) & 0xff) - ((reference >> 16) & 0xff)) <= TOLERANCE
                && Math.abs(((color >> 8) & 0xff) - ((reference >> 8) & 0xff)) <= TOLERANCE
                && Math.abs((color & 0xff) - (reference & 0xff)) <= TOLERANCE;
    }

    public Bitmap getMask() {
        return mask;
    }

    public boolean hasMask() {
        // A recycled bitmap counts as no mask.
        return mask != null && !mask.isRecycled();
    }

    /**
     * Brings the mask back to the selection itself, dropping what pens painted into it.
     */
    public void prepareMask() {
        if (!hasMask() || selections.isEmpty()) return;
        // The whole mask is overwritten with the top selection, which discards anything drawn into
        // it since.
        mask.setPixels(selections.get(selections.size() - 1), 0, mask.getWidth(), 0, 0, mask.getWidth(), mask.getHeight());
    }

    /**
     * Takes back the newest selection; with none left there is no mask.
     */
    public void undoLastMask() {
        if (selections.isEmpty()) return;
        selections.remove(selections.size() - 1);
        if (selections.isEmpty()) {
            // With the stack empty the mask is dropped, so hasMask reports false.
            mask = null;
        } else {
            prepareMask();
        }
    }

    /** Forgets a tap that has not been lifted yet, as when a pan or zoom starts. */
    public void reset() {
        touchDown = false;
    }

    /** The selection session is committed into the result: it starts over empty. */
    public void finish() {
        clearAll();
    }

    /**
     * Only the selection state is cleared here. The worker thread keeps running, so setup and
     * finish can call this for every photo.
     */
    public void clearAll() {
        selections.clear();
        touchDown = false;
        mask = null;
    }

    public synchronized void release() {
        clearAll();
        if (workerThread != null) {
            // quitSafely lets tasks already queued finish first. A later getWorkerHandler then
            // starts a new thread.
            workerThread.quitSafely();
            workerThread = null;
            workerHandler = null;
        }
    }
}
