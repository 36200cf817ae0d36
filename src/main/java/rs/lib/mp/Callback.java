package rs.lib.mp;

import rs.lib.core.GlRunnable;

/**
 * A GlRunnable under the name that callers of a deferred action (a location select, a host load)
 * hand over.
 */
public interface Callback extends GlRunnable {
}
