/*
 * Draws a thin horizontal bar along the bottom edge of the forecast panel that owns it. The bar is
 * created when this container is added to the stage, so update must only be called after that.
 */
package yo.lib.gl.ui.forecastPanel;

import app.render.BitmapSprite;

import rs.lib.mp.display.DisplayObjectContainer;

public class DayOutline extends DisplayObjectContainer {
	private BitmapSprite myBottom;
	private BitmapSprite myLeftDayEdge;
	private BitmapSprite myLeftTimeEdge;
	private BitmapSprite myLeftTimeTop;
	private BitmapSprite myRightDayEdge;
	private BitmapSprite myRightTimeEdge;
	private BitmapSprite myRightTimeTop;
	private BitmapSprite myTimeTop;
	private BitmapSprite myTop;
	private ForecastPanel myHost;
	int mySize;
	
	public DayOutline(ForecastPanel host) {
		myHost = host;
	}
	
	@Override
	protected void doAdded() {
		super.doAdded();
		
		// Bar thickness is twice the UI scale, truncated to an int; a scale of 1.5 gives 3.
		mySize = (int)(2 * getStage().getComponentHost().getScale());
		
		myTimeTop = new BitmapSprite();
		myTimeTop.setHeight(mySize);
		this.addChild(myTimeTop);
		
	}
	
	public void update () {
		myHost.getSelectedTile();
		
		myTimeTop.setX(0);
		myTimeTop.setWidth(myHost.getWidth());
		// Places the bar at the bottom of the host, spanning its full width.
		myTimeTop.setY(myHost.getHeight() - mySize);
	}
}
