/*
 * Hosts UI components with a scale, one change signal, a Behavior that supplies fonts and an
 * EventHolder created at construction. Most public methods are aliases that funnel into a few
 * primitives. Every signal getter returns the same events signal, the density getters return scale
 * and the behavior getters return delegate. The property getters end in getInt, getFloat and
 * getObject, which in this class return 0 or null for any key. dispose disposes the EventHolder
 * and clears it, so it may run only once.
 */
package rs.lib.mp.s.host;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.util.ScaleUtil;

public class ComponentHost {
	private EventHolder controller;
	private float scale;
	private Signal<Event> events;
	private Behavior delegate;

	/**
	 * The stage is null-checked but not stored.
	 */
	public ComponentHost(Stage stage) {
		Intrinsics.checkParameterIsNotNull(stage, "stage");
		this.scale = 1.0f;
		this.events = new Signal<Event>(false, 1, null);
		// createEventHolder is overridable and runs inside this constructor, so an override sees
		// the subclass's fields before their initialisers have run.
		this.controller = this.createEventHolder();
	}

	public final void setScale(float value) {
		this.scale = value;
	}

	protected EventHolder createEventHolder() {
		return new EventHolder(this);
	}

	public final float getScale() {
		return this.scale;
	}

	public final EventHolder getController() {
		return this.controller;
	}

	public final Signal<Event> getEvents() {
		return this.events;
	}

	public final Behavior getDelegate() {
		return this.delegate;
	}

	/**
	 * Fires a null event; because every signal alias returns this one object, all of their
	 * listeners are called together.
	 */
	public void dispatchEvents() {
		this.events.dispatch(null);
	}

	public final void setDelegate(Behavior behavior) {
		this.delegate = behavior;
	}

	public void dispose() {
		EventHolder eventHolder = this.controller;
		if (eventHolder == null) {
			Intrinsics.throwNpe();
			// A second dispose finds controller null and throws NullPointerException.
			throw null;
		}
		eventHolder.dispose();
		this.controller = null;
	}

	public void setScale(int value) {
		// Converts an integer style value to a float scale with ScaleUtil.toScale; setStyle and
		// setDefaultStyle end up here.
		this.scale = ScaleUtil.toScale(value);
	}

	public float getFloat(String key) {
		Intrinsics.checkParameterIsNotNull(key, "key");
		// Base default for any key, for subclasses to override; getFloatProperty, getAlpha and
		// getNumber all reach here.
		return 0;
	}

	/**
	 * Does nothing here; setProperties and setScheme forward to it.
	 */
	public void applyScheme(HashMap<String, Object> scheme) {
		Intrinsics.checkParameterIsNotNull(scheme, "scheme");
	}

	public int getInt(String key) {
		Intrinsics.checkParameterIsNotNull(key, "key");
		return 0;
	}

	public final void setMode(int mode) {
	}

	public Object getObject(String key) {
		Intrinsics.checkParameterIsNotNull(key, "key");
		return null;
	}


	public Object getProperty(String name) {
		return getObject(name);
	}

	public int getIntProperty(String name) {
		return getInt(name);
	}

	public float getFloatProperty(String name) {
		return getFloat(name);
	}

	public void setProperties(HashMap<String, Object> properties) {
		applyScheme(properties);
	}

	public void setDefaultStyle(int style) {
		setStyle(style);
	}

	public void setStyle(int style) {
		setScale(style);
	}

	/**
	 * Takes the scale of a new style and tells the listeners.
	 */
	public void dispatchStyle(float scale) {
		// The scale is set before the dispatch, so listeners read the new value.
		setScale(scale);
		dispatchEvents();
	}

	public void clearFocus() {
		// Only notifies listeners; this class holds no focus state.
		dispatchEvents();
	}

	public final Signal<Event> getOnChange() {
		return getEvents();
	}

	public int getColor(String name) {
		return getIntProperty(name);
	}

	public float getAlpha(String name) {
		return getFloatProperty(name);
	}

	/**
	 * Pixels per density unit of the UI: the host's scale.
	 */
	public float getDensity() {
		return getScale();
	}

	public float getDpiScale() {
		return getScale();
	}

	public float getUiScale() {
		return getScale();
	}

	/**
	 * The skin behavior the host was given: it holds the fonts and skins of the controls.
	 */
	public Behavior getBehavior() {
		return getDelegate();
	}

	public void addBehavior(Behavior behavior) {
		setDelegate(behavior);
	}

	public Behavior getFontStyles() {
		return getDelegate();
	}

	/**
	 * Dispatched when the style or colour scheme changes.
	 */
	public final Signal<Event> getOnSchemeChange() {
		return getEvents();
	}

	public final Signal<Event> getSchemeSignal() {
		return getEvents();
	}

	public final Signal<Event> getOnStyleChange() {
		return getEvents();
	}

	public float getNumber(String name) {
		return getFloatProperty(name);
	}

	public void setScheme(HashMap<String, Object> scheme) {
		setProperties(scheme);
	}

	public final EventHolder getEventHolder() {
		return getController();
	}

	public final Signal<Event> getStageSignal() {
		return getEvents();
	}

	public Behavior getTheme() {
		return getDelegate();
	}
}
