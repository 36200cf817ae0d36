package rs.lib.mp;

import rs.lib.core.GlRunnable;

/**
 * A GlRunnable under the name the task and thread code posts.
 */
public interface RsRunnable extends GlRunnable {
}
