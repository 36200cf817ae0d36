/*
 * Interface adding nothing to CellLayoutBase; LinearCellLayout implements it.
 */
package rs.lib.gl.swipe.layout;

public interface CellLayout extends CellLayoutBase {
}
