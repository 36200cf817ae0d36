/*
 * Routes a UI control to a handler picked by the control's runtime class name and, optionally, by
 * the control's own name. addHandler files each handler under a per-class entry, either as that
 * class's default handler or in a map keyed by name. dispatchEvent looks up the entry for the
 * control's class, tries the named map first, then falls back to the default, and does nothing
 * when neither is found. dispose empties the map and then hands over to the subclass's onDispose.
 */
package rs.lib.gl.control;

import java.util.HashMap;

import rs.lib.mp.s.host.Behavior;

public abstract class HandlerRegistry extends Behavior {
    private HashMap<String, HandlerEntry> handlers = new HashMap();

    public final void dispatchEvent(UiControl c) {
        // Lookup uses the exact runtime class name, so a handler registered for a superclass does
        // not match an instance of a subclass.
        String className = c.getClass().getName();
        Handler2 handler = null;
        HandlerEntry entry = (HandlerEntry)this.handlers.get(className);
        if (entry != null) {
            // A handler registered for the control's name wins over the class-wide one
            if (c.name != null) {
                HashMap namedHandlers = entry.getNamedHandlers();
                if (namedHandlers != null) {
                    handler = (Handler2)namedHandlers.get(c.name);
                }
            }

            // The fallback also covers a named control whose name has no handler of its own.
            if (handler == null) {
                handler = entry.getHandler();
            }
        }

        if (handler != null) {
            handler.handle(c);
        }
    }

    protected abstract void onDispose();

    /**
     * The map is cleared and dropped before onDispose runs, so subclass cleanup sees no handlers.
     */
    public void dispose() {
        this.handlers.clear();
        this.handlers = null;
        this.onDispose();
    }

    /**
     * Registering again with the same class and name replaces the earlier handler. A null name
     * sets the class's default handler.
     */
    public final void addHandler(Handler2 handler, Class<?> class1, String name) {
        String className = class1.getName();
        HandlerEntry entry = (HandlerEntry)this.handlers.get(className);
        if (entry == null) {
            entry = new HandlerEntry();
            this.handlers.put(className, entry);
        }

        if (name != null) {
            HashMap namedHandlers = ((HandlerEntry)entry).getNamedHandlers();
            // The named map is created only on the first named registration for a class, so
            // dispatchEvent must allow for it to be null.
            if (namedHandlers == null) {
                namedHandlers = new HashMap();
                ((HandlerEntry)entry).setNamedHandlers(namedHandlers);
            }

            namedHandlers.put(name, handler);
        } else {
            ((HandlerEntry)entry).setHandler(handler);
        }

    }

    public abstract static class Handler2 {
        public Handler2() {
        }

        public abstract void handle(UiControl control);
    }

    /**
     * Holds one class's default handler and its name-keyed handlers.
     */
    private final class HandlerEntry {
        private Handler2 handler;
        private HashMap<String, Handler2> namedHandlers;

        public HandlerEntry() {
        }

        public final Handler2 getHandler() {
            return this.handler;
        }

        public final HashMap<String, Handler2> getNamedHandlers() {
            return this.namedHandlers;
        }

        public final void setHandler(Handler2 handler) {
            this.handler = handler;
        }

        public final void setNamedHandlers(HashMap<String, Handler2> namedHandlers) {
            this.namedHandlers = namedHandlers;
        }
    }

    /**
     * The handler type that skins extend.
     */
    public abstract static class Handler extends Handler2 {
    }
}
