/*
 * Draws the angel sprite from the "stage/angel" sprite tree and keeps its tint matched to the
 * stage light. The tint is set once on attach and again whenever a stage model change reports all
 * or light.
 */
package app.landscape.newyear;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import rs.lib.gl.sprite.SpriteTree;

import yo.lib.gl.stage.landscape.parts.SpriteTreePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class AngelPart extends SpriteTreePart {
	public AngelPart(String contentId) {
		super("stage/angel", contentId, null);
	}

	/**
	 * Fills the requested color transform in place with the stage's light color for distance 225,
	 * then applies it to the part's display object.
	 */
	private void updateLight() {
		DisplayObject dob = this.dob;
		float[] m = dob.requestColorTransform();
		stageModel.findColorTransform(m, 225.0f, "light");
		dob.applyColorTransform();
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		updateLight();
	}

	@Override
	protected DisplayObjectContainer doCreateContent(SpriteTree tree) {
		tree.getBaseTexture().setFiltering(2);
		return (DisplayObjectContainer)tree.createDobForKey("Angel");
	}

	@Override
	protected void doDetach() {
		super.doDetach();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// Other deltas, such as a day change alone, leave the tint as it is.
		if (!delta.all && !delta.light) return;
		updateLight();
	}

	@Override
	protected boolean doNeedContent() {
		return true;
	}

	@Override
	protected void doAfterAddContent() {

	}

	@Override
	protected void doBeforeRemoveContent() {

	}
}
