package rs.lib.mp;

import rs.lib.core.GlRunnable;

/**
 * A GlRunnable under the name that callers adding a one-shot task to a thread controller hand over.
 */
public interface Ticker extends GlRunnable {
}
