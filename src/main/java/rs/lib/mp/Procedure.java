/*
 * Single-method interface, so a lambda or method reference can stand in for it.
 */
package rs.lib.mp;

/**
 * A block of work with no argument and no result.
 */
public interface Procedure {
	void run();
}
