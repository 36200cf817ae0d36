package yo.widget.forecast.cell;

import android.content.Context;
import android.widget.RemoteViews;

import app.core.SystemContext;

public abstract class ForecastCell {
	/**
	 * The context is taken when the object is built, so the SystemContext must already be set up
	 * by then.
	 */
	protected Context context = SystemContext.getInstance().getContext();
	protected int layoutId;
	public int weatherIconRes;
	public float alpha;
	public int backgroundColor;
	public int textColor;

	public ForecastCell() {
		// Alpha counts as 0 to 1 in DayCell, which multiplies it by 255; this default of 255 is
		// far above that range.
		this.alpha = 255.0F;
		this.backgroundColor = 0;
		// -1 is 0xFFFFFFFF, which is opaque white.
		this.textColor = -1;
	}

	/**
	 * Returns the RemoteViews to be shown by the app widget.
	 * <p/>
	 * Make sure to set the layoutId to use the right XML layout.
	 *
	 * @return RemoteViews
	 */
	public abstract RemoteViews getRemoteViews();

	public void setLayoutId(int value) {
		this.layoutId = value;
	}
}
