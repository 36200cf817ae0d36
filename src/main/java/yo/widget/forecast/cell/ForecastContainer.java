/*
 * Assembles a widget's full forecast view from child cells. Day cells, time bar cells and one
 * optional extra cell are collected through the add and set methods. getRemoteViews empties the
 * three target rows before adding each child's RemoteViews in insertion order, so repeated calls
 * do not stack duplicate children. The time bar row is GONE unless enabled, and the extra row is
 * shown only when an extra cell is set.
 */
package yo.widget.forecast.cell;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import app.core.DebugLog;
import app.core.SystemContext;

import yo.app.R;

public class ForecastContainer extends ForecastCell {
	private boolean timeBarVisible;
	/**
	 * Layout for the whole container; the overridden setLayoutId stores it here instead of the
	 * inherited layoutId.
	 */
	private int layoutId2;
	private List<ForecastCell> dayCells = new ArrayList<>();
	private List<ForecastCell> timeBarCells = new ArrayList<>();
	private ForecastCell additionalCell;
	private Context context2 = SystemContext.getInstance().getContext();

	public void addTimeBarCell(ForecastCell value) {
		this.timeBarCells.add(value);
	}

	public void setAdditionalCell(ForecastCell value) {
		this.additionalCell = value;
	}

	/**
	 * The additional cell is left as it is; it stays until setAdditionalCell is called again.
	 */
	public void clearCells() {
		this.dayCells.clear();
		this.timeBarCells.clear();
	}

	@Override
	public RemoteViews getRemoteViews() {
		long t = System.currentTimeMillis();
		RemoteViews views = new RemoteViews(this.context2.getPackageName(), this.layoutId2);
		views.removeAllViews(R.id.forecast_row1);
		views.removeAllViews(R.id.timeBar_row);
		views.removeAllViews(R.id.additional_row);
		DebugLog.logDebugFormat("ForecastContainerView", "getRemoteViews: dayCellCount=%d", new Object[] {Integer.valueOf(this.dayCells.size())});
		for (int i = 0; i < this.dayCells.size(); i++) {
			// Each child builds its own RemoteViews here, so children must have their layouts set
			// first.
			views.addView(R.id.forecast_row1, this.dayCells.get(i).getRemoteViews());
		}
		views.setViewVisibility(R.id.timeBar_row, this.timeBarVisible ? View.VISIBLE : View.GONE);
		for (int i = 0; i < this.timeBarCells.size(); i++) {
			views.addView(R.id.timeBar_row, this.timeBarCells.get(i).getRemoteViews());
		}
		boolean hasAdditional = this.additionalCell != null;
		views.setViewVisibility(R.id.additional_row, hasAdditional ? View.VISIBLE : View.GONE);
		if (hasAdditional) {
			views.addView(R.id.additional_row, this.additionalCell.getRemoteViews());
		}
		// Both timings, logged only when memory logging is on, are measured from the same start t.
		if (DebugLog.memoryLogEnabled)
			DebugLog.logDebugFormat("ForecastContainerView", "getRemoteViews: day cells finished in %d ms", new Object[] {Long.valueOf(System.currentTimeMillis() - t)});
		if (DebugLog.memoryLogEnabled)
			DebugLog.logDebugFormat("ForecastContainerView", "getRemoteViews: finished in %d ms", new Object[] {Long.valueOf(System.currentTimeMillis() - t)});
		return views;
	}

	@Override
	public void setLayoutId(int value) {
		this.layoutId2 = value;
	}

	public void addDayCell(ForecastCell value) {
		this.dayCells.add(value);
	}

	public void setTimeBarVisible(boolean value) {
		this.timeBarVisible = value;
	}
}
