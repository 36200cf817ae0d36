package rs.lib.mp;

import rs.lib.core.GlRunnable;

/**
 * A GlRunnable under the name the screens and the host's deferred work post.
 */
public interface MpRunnable extends GlRunnable {
}
