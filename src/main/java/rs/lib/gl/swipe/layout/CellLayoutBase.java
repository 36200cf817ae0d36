/*
 * Interface that only inherits the layoutCells contract from LayoutAlgorithm.
 */
package rs.lib.gl.swipe.layout;

public interface CellLayoutBase extends LayoutAlgorithm {
}
