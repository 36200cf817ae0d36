/*
 * Landscape part that builds the New Year tree only while the stage's new-year monitor asks for
 * garlands, and re-runs updateContent when that flag or the day changes. The NewyearTree lives as
 * long as the content: it is created in doCreateContent and disposed before the content is
 * removed.
 */
package yo.lib.gl.effects.newyearTree;

import rs.lib.gl.sprite.SpriteTree;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.stage.landscape.parts.SpriteTreePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class NewyearTreePart extends SpriteTreePart {

	private NewyearTree myTree;
	
	public NewyearTreePart (float distance, String id, String atlasId) {
		super("stage/newyearTree", id, atlasId);
		myDistance = distance;
	}
	
	
	@Override
	protected boolean doNeedContent () {
		return getStageModel().newYearMonitor.toShowGarlands();
	}

	@Override
	protected void doAttach () {
		super.doAttach();
        // Subscribed after the base attach and removed before the base detach, so the listener
        // exists only while attached.
        stageModel.newYearMonitor.onGarlandsVisibleChange.add(onGarlandsVisibleChange);
	}
	
	
	@Override
	protected void doDetach () {
		stageModel.newYearMonitor.onGarlandsVisibleChange.remove(onGarlandsVisibleChange);
		super.doDetach();
	}
	
	@Override
	protected void doBeforeRemoveContent () {
		
		myTree.dispose();
		myTree = null;
	}

	
	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		// Only full or day changes re-run updateContent; light changes are handled by the tree
		// itself.
		if(!delta.all && !delta.day) {
			return;
		}
		updateContent();
	}

	
	@Override
	protected void doPlay (boolean isPlay) {
		if(myTree == null) {
			return;
		}
		myTree.setPlay(isPlay);
	}
	
	@Override
	protected DisplayObjectContainer doCreateContent (SpriteTree spriteTree) {
		spriteTree.getBaseTexture().setFiltering(2);
		DisplayObjectContainer container = (DisplayObjectContainer)spriteTree.createDobForKey("NewyearTreeSymbol");
		// A sprite tree without the tree symbol yields no content and no NewyearTree.
		if(container == null) {
			return null;
		}
		myTree = new NewyearTree(getView(), container);
		container.setScaleX(scale);
		container.setScaleY(scale);
		myTree.distance = myDistance;
		myTree.setPlay(isPlay());
		return container;
	}
	

	@Override
	protected void doAfterAddContent () {
		
	}

	private Listener onGarlandsVisibleChange = new Listener<Event>() {

		@Override
		public void onEvent(Event event) {
			updateContent();
		}
		
	};
	


}
