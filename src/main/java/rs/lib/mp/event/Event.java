/*
 * Holds a type string, an optional target and a dispatched flag for values sent through a signal.
 * When a signal finishes a dispatch it calls dispatchComplete, which sets the flag and then runs
 * the doDispatchComplete hook that subclasses may override. Static accessors expose the fixed type
 * strings.
 */
package rs.lib.mp.event;

public class Event {
	private String type;
	private boolean myIsDispatched;
	private Object target;

	public Event(String type) {
		this.type = type;
	}

	protected final boolean getMyIsDispatched() {
		return this.myIsDispatched;
	}

	protected final void setMyIsDispatched(boolean isDispatched) {
		this.myIsDispatched = isDispatched;
	}
	
	public Object getTarget() {
		return this.target;
	}
	
	public void setTarget(Object target) {
		this.target = target;
	}
	
	public final String getType() {
		return this.type;
	}

	final protected void setType(String type) {
		this.type = type;
	}
	
	/**
	 * The flag is set before the hook runs, so an override of doDispatchComplete already sees
	 * getMyIsDispatched() return true.
	 */
	final public void dispatchComplete() {
		this.myIsDispatched = true;
		this.doDispatchComplete();
	}

	protected void doDispatchComplete() {
	}

	public static final EventTypes Companion = new EventTypes();
	
	public final static class EventTypes {
		private EventTypes() {
		}

		public final String getAdded() {
			return Event.ADDED;
		
		}public final String getChange() {
			return Event.CHANGE;
		}

		public final String defaultType() {
			return "default";
		}
	}

	/**
	 * Type names shared by all events; only CHANGE is public, and the others are read through the
	 * accessor methods.
	 */
	private static String ADDED = "added";
	public static String CHANGE = "change";
	private static String RENDER = "render";
	private static String RESIZE = "resize";

	public static final String changeEvent() {
		return CHANGE;
	}

	public static final String changeType() {
		return CHANGE;
	}

	public static final String access$getRENDER$cp() {
		return RENDER;
	}

	public static final String access$getRESIZE$cp() {
		return RESIZE;
	}
}
