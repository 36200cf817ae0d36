/*
 * Wraps one UiControl and sizes itself to it: doLayout validates the content, takes its width and
 * height (20 by 20 when there is none) and places it at its pivot. A resize of the content
 * invalidates the wrapper, except while the wrapper's own layout runs, which layingOut marks.
 */
package rs.lib.gl.control;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

public class ContentWrapper extends UiControl {
	 private UiControl content;
	 private boolean layingOut;
	 private Listener<Event> resizeListener;
	 
	 public ContentWrapper(UiControl content){
	 	layingOut = false;
	 	
	 	this.resizeListener = new Listener<Event>() {
			public void onEvent(Event event) {
				if(layingOut) return;
				invalidate();
			}
		};
	 	
	 	if(content != null) setContent(content);	
	 }

	@Override
	protected void doLayout() {
		// Set for the whole layout so that resizes caused by validating the content do not
		// invalidate the wrapper again.
		layingOut = true;
		float contentWidth= 20;
		float contentHeight = 20;
		
		if(content != null){
			content.validate();
			contentWidth = content.getWidth();
			contentHeight = content.getHeight();
		}
		
		setSizeInternal(contentWidth, contentHeight, false);
		if(content != null){
			// Positioning at the pivot puts the content's pivoted origin back at the wrapper's
			// top-left corner.
			content.setX(content.getPivotX());
			content.setY(content.getPivotY());
		}
		layingOut = false;
	}
	 
	public void setContent(UiControl content){
		 if(this.content == content) return;
		 if(this.content != null) {
			 this.content.onResize.add(resizeListener);
			 this.removeChild(this.content);
		 }
		 this.content = content;
		 if(this.content != null) {
			 this.addChild(this.content);
			 this.content.onResize.add(resizeListener);
		 }
		 invalidate();		 
	 }
}
