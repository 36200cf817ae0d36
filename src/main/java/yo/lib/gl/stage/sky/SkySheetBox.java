/*
 * Paints the sky gradient as up to three quads stacked top to bottom, each blending one gradient
 * stop's color into the next. Model changes arrive only while the box is on stage and call update.
 * update hides the quads when the overcast transition phase is 1. Otherwise it invalidates, so
 * doValidate rebuilds the quads from the current gradient and height.
 */
package yo.lib.gl.stage.sky;

import java.util.ArrayList;

import app.core.color.gradient.GradientStop;
import app.render.BitmapSprite;

import rs.lib.gl.display.SizedObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.stage.sky.model.SkyModel;

/**
 * Draws the sky color gradient with vertex-colored quads.
 * Updated when the sky model changes; hidden once the overcast transition is complete.
 * 
 */
public class SkySheetBox extends SizedObject {
	private final SkyModel mySkyModel;
	private DisplayObjectContainer myContainer;
	private BitmapSprite[] myQuads;
	
	public SkySheetBox(SkyModel skyModel) {
		
		mySkyModel = skyModel;
		
		myContainer = new DisplayObjectContainer();
		addChild(myContainer);

		// This is the box's size at construction; doValidate sets each quad's real size later.
		float w = getWidth();
		float h = getHeight();
		// One quad is needed per pair of neighbouring stops, so three quads cover gradients of up
		// to four stops.
		int count = 3;
		myQuads = new BitmapSprite[count];
		for(int i = 0; i < count; i++) {
			BitmapSprite quad = new BitmapSprite();
			quad.name = "quad_" + i;
			quad.setWidth(w);
			quad.setHeight(h);
			myQuads[i] = quad;
			myContainer.addChild(quad);
		}
		
	}

	private void update() {
		float phase = mySkyModel.momentModel.weather.sky.getOvercastTransitionPhase();
		boolean visible = phase != 1 && isContentVisible();
		myContainer.setVisible(visible);
		if (visible) invalidate();
	}

	@Override
	protected void doContentVisible(boolean value) {
		if (!value) return;
		update();
	}
	
	@Override
	public void doStageAdded() {
		super.doStageAdded();
		// Model changes reach this box only between stage add and stage remove.
		mySkyModel.onChange.add(onSkyChange);
	}
	
	@Override
	public void doStageRemoved() {
		mySkyModel.onChange.remove(onSkyChange);
		super.doStageRemoved();
	}
	
	@Override
	protected void doValidate() {
		float h = getHeight();
		ArrayList<GradientStop> gradient = mySkyModel.getGradient();
		int n = gradient.size();
		// Stop 0 is read without a check, so the gradient needs at least one stop.
		int prevColor = gradient.get(0).color;
		float cy = 0;
		for(int i = 1; i < n; i++) {
			GradientStop stop = gradient.get(i);
			BitmapSprite q = myQuads[i - 1];
			q.setVisible(true);
			
			int color = stop.color;
			// Vertices 0 and 1 take the previous stop's color and vertices 2 and 3 this stop's, so
			// the quad blends between the two stops.
			q.setVertexColor(0, prevColor);
			q.setVertexColor(1, prevColor);
			q.setVertexColor(2, color);
			q.setVertexColor(3, color);
			
			q.setX(0);
			q.setY(cy);
			q.setWidth(Math.round(getWidth()));
			// stop position is in 0..255 range of the sheet height
			q.setHeight(Math.round((int)Math.floor(stop.position * h / 255) - cy));
			// Adding the rounded height means the next quad starts exactly where this one ends.
			cy += q.getHeight();
			
			prevColor = stop.color;
		}
		
		// n stops use only n-1 quads, and the rest are hidden; for example, three stops hide the
		// third quad.
		for(int i = n-1; i < myQuads.length; i++) myQuads[i].setVisible(false);
	}
	
	private Listener onSkyChange =  new Listener<Event>() { @Override
	public void onEvent(Event event) {
		update();
	} };
}
