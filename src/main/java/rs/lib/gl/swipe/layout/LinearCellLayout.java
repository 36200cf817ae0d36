/*
 * Places display objects in a row along x, separated by spacing, then sets each one's y by the
 * alignment mode and reports the row size in a LayoutResult. In reversed RTL the row runs leftward
 * from the start point. Setters dispatch changed only when a value really changes, so owners can
 * lay out again on that signal. With cullHidden set, null entries are not placed but still advance
 * the row by a cached or default width, and only placed cells are aligned.
 */
package rs.lib.gl.swipe.layout;

import android.util.SparseArray;

import app.events.Signal;

import java.util.ArrayList;

import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleManager;

public class LinearCellLayout implements CellLayout {
	/**
	 * Widths keyed by cell index, recorded the first time each cell is placed while useCachedSizes
	 * is on.
	 */
	SparseArray<Float> cachedSizes = new SparseArray<>();

	float spacing = 0;
	private ArrayList<DisplayObject> visibleCells = new ArrayList<>();
	public boolean reversed = false;
	private float leadingPadding = 0;
	private float trailingPadding = 0;
	private float leadingOffset = 0;
	private float trailingOffset = 0;
	// 1 = top, 2 = center, 3 = bottom, 4 = stretch
	private int alignment = 1;
	// 5 = none, 6 = center, 7 = end
	private int overflowMode = 5;
	private boolean cullHidden = true;
	private boolean useCachedSizes = false;
	/**
	 * A negative defaultCellSize means widths are not forced; maxCellExtent seeds the height when
	 * culling.
	 */
	private float defaultCellSize = -1;
	private float maxCellExtent = -1;
	public Signal changed = new Signal();

	public void setSpacing(float value) {
		if (spacing == value) return;

		spacing = value;
		changed.dispatch(null);
	}

	/**
	 * One value goes to all four edge fields, so up to four changed dispatches can follow.
	 */
	public void setPadding(float value) {
		setLeadingOffset(value);
		setTrailingOffset(value);
		setLeadingPadding(value);
		setTrailingPadding(value);
	}

	public void setTrailingPadding(float value) {
		if (trailingPadding == value) return;

		trailingPadding = value;
		changed.dispatch(null);
	}

	public void setLeadingOffset(float value) {
		if (leadingOffset == value) return;

		leadingOffset = value;
		changed.dispatch(null);
	}

	public void setTrailingOffset(float value) {
		if (trailingOffset == value) return;

		trailingOffset = value;
		changed.dispatch(null);
	}

	public void setLeadingPadding(float value) {
		if (leadingPadding == value) return;

		leadingPadding = value;
		changed.dispatch(null);
	}

	public void setOverflowMode(int value) {
		if (overflowMode == value) return;

		overflowMode = value;
		changed.dispatch(null);
	}

	public void setAlignment(int value) {
		if (alignment == value) return;

		alignment = value;
		changed.dispatch(null);
	}

	/**
	 * LayoutAlgorithm interface implementation
	 */
	@Override
	public LayoutResult layoutCells(ArrayList<DisplayObject> displayObjects, LayoutConstraints atContent, LayoutResult out) {

		boolean rtl = reversed && LocaleManager.isRtl;
		float dir = rtl ? -1 : 1;
		// Null constraints mean origin 0,0, no minimum, an unbounded maximum and no explicit size
		// (NaN).
		float x = atContent != null ? atContent.x : 0;
		float y = atContent != null ? atContent.y : 0;
		float minSize = atContent != null ? atContent.minWidth : 0;
		float minExtent = atContent != null ? atContent.minHeight : 0;
		float maxSize = atContent != null ? atContent.maxWidth : Float.POSITIVE_INFINITY;
		float maxExtent = atContent != null ? atContent.maxHeight : Float.POSITIVE_INFINITY;
		float explicitSize = atContent != null ? atContent.width : Float.NaN;
		float explicitExtent = atContent != null ? atContent.height : Float.NaN;

		visibleCells.clear();

		// With culling the height starts at maxCellExtent, whose default of -1 loses to any real
		// height.
		float extent = cullHidden ? maxCellExtent : 0;

		// p is the running edge, starting leadingOffset past x in the row's direction.
		float p = x + dir*leadingOffset;

		int n = displayObjects.size();
		for (int i = 0; i < n; i++) {

			DisplayObject child = displayObjects.get(i);
			float w = DisplayUtil.getObjectWidth(child);
			// A null slot still takes room; e.g. default width 100 and spacing 10 move p by 110.
			if (cullHidden && child == null) {
				float cellSize = 0;
				if (useCachedSizes && !Float.isNaN(cachedSizes.get(i))) {
					cellSize = cachedSizes.get(i);
				} else {
					cellSize = defaultCellSize;
				}
				p += dir*(cellSize + spacing);
				continue;
			}
			float c = (float) Math.floor(p);
			if (cullHidden) {
				if (useCachedSizes) {
					// The first time a cell is placed, its width is recorded and changed is
					// announced.
					if (Float.isNaN(cachedSizes.get(i))) {
						cachedSizes.put(i, w);
						changed.dispatch(null);
					}
				}
				else if (defaultCellSize >= 0) {
					DisplayUtil.setWidth2(child, defaultCellSize);
					w = DisplayUtil.getObjectWidth(child);
				}
			}
			// In RTL, p is the cell's right edge, so the cell starts one width to its left.
			if (rtl) c -= w;
			child.setX(c);
			p += dir*(w + spacing);

			extent = Math.max(extent, DisplayUtil.getObjectHeight(child));
			if (cullHidden) visibleCells.add(child);
		}

		// With culling only placed cells are aligned, otherwise every entry in the list.
		ArrayList<DisplayObject> alignedCells = cullHidden ? visibleCells : displayObjects;
		extent = extent + leadingPadding + trailingPadding;
		// An explicit height wins; otherwise the height is the content plus paddings, clamped.
		// E.g. tallest 50 with 5 and 5 padding gives 60, raised to 80 by a minimum of 80.
		float ah = Float.isNaN(explicitExtent) ? Math.min(maxExtent, Math.max(minExtent, extent)) : explicitExtent;

		n = alignedCells.size();
		for (int i = 0; i < n; i++) {
			DisplayObject child = alignedCells.get(i);
			// 3 aligns to the bottom, 2 centres within the padded band, 4 stretches to fill it,
			// and anything else aligns to the top.
			switch (alignment) {
				case 3:
					child.setY((float)Math.floor(y + ah - trailingPadding - DisplayUtil.getObjectHeight(child)));
					break;
				case 2:
					child.setY((float)Math.floor(y + leadingPadding + (ah - leadingPadding - trailingPadding - DisplayUtil.getObjectHeight(child))/2));
					break;
				case 4:
					child.setY((float)Math.floor(y + leadingPadding));
					DisplayUtil.setHeight2(child, (ah - leadingPadding - trailingPadding));
					break;
				default:
					child.setY((float)Math.floor(y + leadingPadding));
			}
		}

		// p ends one spacing past the last cell, so that spacing is removed and trailingOffset
		// added; e.g. two 100 px cells with spacing 10 from 0 give 220 - 10 = 210.
		float rw = Math.abs(p - dir*spacing + dir*trailingOffset - x);
		float rw2 = Float.isNaN(explicitSize) ? Math.min(maxSize, Math.max(minSize, rw)) : explicitSize;

		// Shift the cells when they don't fill the available width
		if (rw < rw2) {
			float delta = 0;
			// Mode 7 pushes the cells to the end of the extra room, mode 6 centres them, and other
			// modes leave them in place.
			if (overflowMode == 7) {
				delta = rw2 - rw;
			} else if (overflowMode == 6) {
				delta = (rw2 - rw) / 2;
			}

			if (delta != 0) {
				for (int i = 0; i < n; i++) {
					DisplayObject child = alignedCells.get(i);
					child.setX((float) Math.floor(child.getX() + delta));
				}
			}
		}

		// Clearing the list again means it keeps no children between calls.
		visibleCells.clear();

		LayoutResult outValue = out;
		// A new result is created only when the caller passes none.
		if (outValue == null) outValue = new LayoutResult();

		outValue.contentWidth = rw;
		// Under stretch the content height is the final height; otherwise it is the tallest cell
		// plus paddings.
		outValue.contentHeight = alignment == 4 ? ah : extent;
		outValue.width = rw2;
		outValue.height = ah;

		return outValue;
	}

	/**
	 * setGap, setCellSpacing and setVerticalAlign forward to setSpacing and setAlignment.
	 */
	public void setGap(float value) {
		setSpacing(value);
	}

	public void setCellSpacing(float value) {
		setSpacing(value);
	}

	public void setVerticalAlign(int value) {
		setAlignment(value);
	}
}
