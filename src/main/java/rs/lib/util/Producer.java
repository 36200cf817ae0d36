/*
 * Callback whose result weightedPick returns for the chosen entry.
 */
package rs.lib.util;

public interface Producer {
    public Object run();
}
