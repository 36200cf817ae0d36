/*
 * Serves as the stage's ComponentHost: it holds the style properties that skins read, returns a
 * FocusManager as its event holder and validates controls in batches. scheduleValidation collects
 * invalidated controls without duplicates and schedules one Notifier task. When the task runs it
 * takes the whole batch, finds each pending control's topmost UiControl ancestor and validates
 * that tree depth-first, removing every control it visits from the batch. Passes repeat until the
 * batch is empty, with logging after 20 passes and a stop after 200.
 */
package rs.lib.gl.control;

import java.util.ArrayList;
import java.util.HashMap;

import app.core.DebugLog;
import app.eventloop.Notifier;
import rs.lib.core.ErrorLogger;
import rs.lib.core.DisplayDensity;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.s.host.ComponentHost;
import rs.lib.mp.s.host.EventHolder;

public class UiManager extends ComponentHost {
	private HashMap<String, Object> properties;
	public ArrayList<UiControl> pendingControls;
	public Notifier validationTask;

	private Runnable validator = new Runnable() {
		
		@Override
		public void run() {
			ArrayList<UiControl> all = UiManager.this.pendingControls;
			if (all == null) return;
			
			// The batch is detached before validating, so controls invalidated during validation
			// go into a new list handled by a new scheduled run.
			UiManager.this.pendingControls = null;
			if (all.size() == 0) return;
			
			// validation may invalidate controls again, so the number of passes is limited
			int count = 200;
			boolean isTooMany = false;
			do {
				UiControl lastControl = (UiControl)all.get(0);
				UiControl control = UiManager.this.findRootControl(lastControl);
				UiManager.this.validateControlTree(all, control);
				// Each pass clears the whole tree under one root, so a batch spread over two
				// separate trees takes two passes.
				if (all.size() == 0) break;
				count--;
				// From the 20th pass on, every further pass logs a failure with its stack; at 200
				// passes the loop is stopped and an exception is recorded.
				if (count <= 180) {
					isTooMany = true;	
					DebugLog.failWithStack("WARNING: UiManager.validateAllControls(), too many iterations, count=" + (200 - count));
				}
				if (count == 0) {
					ErrorLogger.recordException(new IllegalStateException("Infinite loop, terminated"));
					break;
				}


			} while (true);
			
			if (isTooMany) {
				DebugLog.logInfo("validateAllControls done");
			}
		}
	};
	
	@Override
	protected EventHolder createEventHolder() {
		return new FocusManager(this);
	}
	
	public UiManager(Stage stage){
		super(stage);
		this.properties = new HashMap<String, Object>();
	}
	
	@Override
	public Object getProperty(String name){
		return this.properties.get(name);
	}
	
	@Override
	public int getIntProperty(String name){
		Object object = this.getProperty(name);
		// -1 stands for a missing or non-Integer property, which is the "not set" value the skins
		// test for.
		if (!(object instanceof Integer)) return -1;
		return (Integer)object;
	}
	
	@Override
	public float getFloatProperty(String name){
		Object object = this.getProperty(name);
		if (object == null) return Float.NaN;
		if (!(object instanceof Float)) return Float.NaN;
		return (Float)object;
	}
	
	@Override
	public void setProperties(HashMap<String, Object> properties){
		if (this.properties == properties) return;
		this.properties = properties;
		
	}

	@Override
	public void setDefaultStyle(int style) {
		setStyle(style);
		dispatchStyle(DisplayDensity.instance.getDensityScale(style));
	}

	@Override
	public void clearFocus() {
		getOnChange().dispatch((Event) null);
	}
	
	public void scheduleValidation(UiControl c) {
		if (this.validationTask == null) {
			String tag = "RsControl.validateAllControls(), thread=" + Thread.currentThread();
			this.validationTask = new Notifier(this.validator, tag);
		}
		if (this.pendingControls == null) this.pendingControls = new ArrayList<UiControl>();
		// A control already pending is not added again, so it is validated once per batch.
		if (this.pendingControls.indexOf(c) != -1) return;
        this.pendingControls.add(c);
		this.validationTask.schedule();
	}
	
	private void validateControlTree(ArrayList<UiControl> all, UiControl c) {
		int i = all.indexOf(c);
		// Removing before validating keeps a control reached through its root from being validated
		// a second time as a pending entry.
		if (i != -1) all.remove(i);

		if (c == null) {
			DebugLog.logSevere("RsControl.validateControlTree(), control is null");
			return;
		}

		// Disposed controls and their children are skipped.
		if (c.isDisposed()) return;

		long t = System.currentTimeMillis();

		c.validate();

		int n = c.getChildren().size();
		for (i = 0; i < n; i++) {
			DisplayObject child = (DisplayObject)c.getChildren().get(i);
			if (!(child instanceof UiControl)) continue;
			UiControl uiChild = (UiControl)child;
			validateControlTree(all, uiChild);
		}
	}

	/**
	 * Climbs parents until one is not a UiControl. Example: a button inside a UiControl panel that
	 * sits in a plain container gives the panel.
	 */
	private UiControl findRootControl(UiControl c) {
		DisplayObjectContainer current = c;
		UiControl root = c;
		while (current != null) {
			current = current.parent;
			if (!(current instanceof UiControl)) return root;
			root = (UiControl)current;
		}

		return root;
	}
	
	@Override
	public void dispose () {
		if (this.validationTask != null) {
			// The task is reset before the pending list is dropped, so no queued run starts on a
			// disposed manager.
			this.validationTask.reset();
			this.validationTask = null;
		}
		if (this.pendingControls != null) {
			this.pendingControls.clear();
			this.pendingControls = null;
		}
		
		super.dispose();
	}

	/**
	 * The atlas that the controls' skins are cut from.
	 */
	public rs.lib.gl.sprite.TextureAtlas uiAtlas;

	public void setUiAtlas(rs.lib.gl.sprite.TextureAtlas atlas) {
		this.uiAtlas = atlas;
	}
}
