/*
 * Shows a debug text view with frame rate, draw and quad counts, and memory figures. attach()
 * finds the view, subscribes to option changes and sets the initial state. Each option change is
 * queued on the current controller and re-runs updateVisibility(). That method shows or hides the
 * view and adds or removes the per-frame listener on the renderer, so stats are only gathered
 * while they are shown. The frame listener copies the renderer's counters into fields and posts
 * updateTextTask to the SystemContext handler, which formats them into the view.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import app.render.FrameRenderer;
import app.core.SystemContext;
import app.view.StageSurfaceView;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.dispatch.ControllerRegistry;
import rs.lib.util.ByteBufferUtil;

import yo.activity.MainFragment;
import yo.app.R;
import yo.host.options.LocationIdStore;
import yo.lib.model.repository.Options;

public class FpsOverlay {
	private MainFragment activity;
	private TextView textView;
	/**
	 * Set by dispose() and checked inside the queued option callback, so a callback that was
	 * queued before disposal does nothing.
	 */
	private boolean disposed;
	private Listener<Event> optionsListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			// The handler does not run inside the listener; it is posted to the current
			// controller, and the lambda returns null to satisfy the posted task's return type.
			ControllerRegistry.getCurrentController().post(() -> {
                if (disposed) return null;
                updateVisibility();
                return null;
            });
		}
	};
	private Listener frameListener = new Listener() {
		@Override
		public void onEvent(Object e) {
			// Runs for every rendered frame while subscribed and posts one text update per frame;
			// the counters are kept in fields so the posted task can read them later.
			StageSurfaceView ss = activity.getViewController().getStageHolder().surfaceView;
			fps = ss.renderer.getFps();
			drawCount = ss.renderer.getDrawCount();
			quadCount = ss.renderer.getQuadCount();
			if (textView != null) {
				SystemContext.getInstance().getHandler().post(updateTextTask);
			}
		}
	};

	Runnable updateTextTask = new Runnable() {
		@Override
		public void run() {
			// The view controller or surface may be gone by the time the posted task runs, so it
			// stops quietly instead of failing.
			if (activity == null || activity.getViewController() == null || activity.getViewController().getStageHolder().surfaceView == null) return;
			StageSurfaceView ss = activity.getViewController().getStageHolder().surfaceView;
			if (ss.renderer == null) return;

			// One builder and one char array are reused for every update, and setLength(0) drops
			// the previous text first.
			textBuilder.setLength(0);
			textBuilder.append("FPS: ");
			textBuilder.append(fps);
			textBuilder.append("\n");
			textBuilder.append("Draw count: ");
			textBuilder.append(drawCount);
			textBuilder.append("\n");
			textBuilder.append("Quad count: ");
			textBuilder.append(quadCount);
			textBuilder.append("\n");
			// Figures are in megabytes, and used heap is total minus free; for example, total 64
			// and free 16 shows 48.0, cut to two decimals by the floor of the value times 100.
			double m = Runtime.getRuntime().totalMemory() / (1024 * 1024);
			double f = Runtime.getRuntime().freeMemory() / (1024 * 1024);
			double mm = Runtime.getRuntime().maxMemory() / (1024 * 1024);
			textBuilder.append("Memory: ");
			textBuilder.append(Math.floor((m - f) * 100d) / 100d);
			textBuilder.append("/");
			textBuilder.append(Math.floor(mm * 100d) / 100d);
			textBuilder.append(" MB");
			textBuilder.append("\n");
			textBuilder.append("Native: ");
			textBuilder.append(ByteBufferUtil.getUsedMemory() / (1024 * 1024));
			textBuilder.append(" MB");
			textBuilder.append("\n");
			textBuilder.append("App Texture Manager: ");
			textBuilder.append(""+ss.renderer.getTextureMemory());
			textBuilder.append(" MB");
			textBuilder.append("\n");
			textBuilder.append("Total: ");
			double textureMb = ss.renderer.getTextureMemory();
			double nativeMb = ByteBufferUtil.getUsedMemory() / (1024 * 1024);
			double dm = Math.floor(Runtime.getRuntime().totalMemory() / (1024 * 1024));
			// The total adds texture, native and total heap megabytes and floors the sum.
			double total = Math.floor(textureMb + nativeMb + dm);
			textBuilder.append(total * 100d / 100d);
			textBuilder.append(" MB");
			textBuilder.getChars(0, textBuilder.length(), textChars, 0);
			// Passing a char range to setText avoids building a String on each frame.
			if (textView != null) textView.setText(textChars, 0, textBuilder.length());
		}
	};

	private int fps = 0;
	private int drawCount = 0;
	private int quadCount = 0;
	private StringBuilder textBuilder = new StringBuilder();
	private char[] textChars = new char[128];

	public FpsOverlay(MainFragment activity) {
		this.activity = activity;
	}

	/**
	 * The hasListener check keeps the frame listener from being added twice or removed when it is
	 * absent; if there is no renderer yet, only the visibility is changed.
	 */
	private void updateVisibility() {
		final StageSurfaceView ssv = activity.getViewController().getStageHolder().surfaceView;
		boolean showFps = LocationIdStore.isFpsVisible();
		FrameRenderer fr = ssv.renderer;

		if (fr != null) {
			boolean fpsEnabled = showFps;
			boolean isFpsListeningFrames = fr.onFrame.hasListener(this.frameListener);
			if (fpsEnabled != isFpsListeningFrames) {
				if (fpsEnabled) {
					ssv.renderer.onFrame.add(this.frameListener);
				} else {
					ssv.renderer.onFrame.remove(this.frameListener);
				}
			}
		}

		SystemContext.getInstance().getHandler().post(() -> {
            // INVISIBLE hides the text but keeps its layout space.
            textView.setVisibility(showFps ? View.VISIBLE : View.INVISIBLE);
        });
	}

	public void dispose() {
		disposed = true;
		// Only the options listener is removed here.
		Options.getRead().onChange.remove(this.optionsListener);
	}

	public void attach () {
		View root = activity.getView();
		// The view must be found before the listener is added and before updateVisibility(),
		// because both paths use textView.
		textView = root.findViewById(R.id.fpsTextView);

		Options.getRead().onChange.add(this.optionsListener);

		updateVisibility();
	}
}
