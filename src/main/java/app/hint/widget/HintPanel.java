/*
 * Holds the hint badges in a linear layout that slides in and out of the scene. doInit creates
 * three badges, and start must come after it: start starts each badge, subscribes to its change
 * events and adds only the active ones as children. After that, each badge event adds or removes
 * that badge according to its isActive. doDispose unsubscribes and disposes every badge.
 */
package app.hint.widget;

import java.util.ArrayList;

import app.main.AppController;
import app.stage.screen.StageScreen;

import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.swipe.layout.LinearCellLayout;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.display.SlideController;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

public class HintPanel extends LayoutContainer{
	private final AppController host;
    private SlideController helper;

	public HintPanel(AppController host){
		super(createLayout());
		this.host = host;
        helper = new SlideController(this);
	}

	private static LinearCellLayout createLayout(){
		LinearCellLayout hintsLayout = new LinearCellLayout();
		return hintsLayout;
	}

	/**
	 * Before each slide, x is reset to 0 and the slide bounds are taken again from the scene view.
	 * True slides the panel in and false slides it out.
	 */
	public void setActive(boolean value){
		StageScreen screen = host.getStageHolder().sceneView;

		this.setX(0);
        this.helper.setBounds(screen);
        
        // 1 slides the panel in, 2 slides it out
        this.helper.setMode(value? 1: 2);
        this.helper.slide();
	}

	/**
	 * Turns the badges' input off while something else (a game) owns the screen.
	 */
	public void setEnabled(boolean value) {
		setInteractive(value);
	}

	private ArrayList<BaseBadge> elements = new ArrayList<BaseBadge>();
	
	@Override
	protected void doDispose () {
		
		int n = this.elements.size();
		for (int i = 0; i<n; i++){
			BaseBadge ee = this.elements.get(i);
			ee.eggHuntModelHolder.removeListener(this.childListener);
			if (!ee.isDisposed())ee.dispose();
			}
		this.elements.clear();
		this.elements = null;
		// The helper is stopped and dropped only while a slide is playing; otherwise it is left in
		// place.
		if(this.helper != null && this.helper.isPlaying()){
			this.helper.stop();
			this.helper = null;
		}
		super.doDispose();
	}
	
	@Override
	protected void doInit () {
		super.doInit();
		this.elements.add(new CountdownBadge(this.host));
		this.elements.add(new EggHuntBadge(this.host));
		this.elements.add(new BallWidget(this.host));
		
		
	}

	public void start() {
		int n = this.elements.size();
		for (int i = 0; i<n; i++){
			BaseBadge b = this.elements.get(i);
			b.start();
			b.eggHuntModelHolder.add(this.childListener);
			// Inactive badges are still started and subscribed, so a later event can add them once
			// they become active.
			if (!b.isActive())continue;
			this.addChild(b);
		}
	
	}
	
	// Adds or removes a badge from the panel whenever its active state changes
	private Listener childListener = new Listener<Event>() {
		
		public void onEvent (Event event) {
			BadgeEvent eventMy = (BadgeEvent) event;
			BaseBadge m = eventMy.holder;
			DisplayUtil.nestWithoutIndex(HintPanel.this, m, m.isActive());
		}
	};
}
