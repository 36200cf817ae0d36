/*
 * Shows a spinning ball badge whose visibility and day count follow a fixed event window, and
 * starts the football game when tapped. The constructor sizes the ball to the font and fixes the
 * window bounds. doStageAdded subscribes to day changes, the frame timer and scene layouts, and
 * doStageRemoved undoes those subscriptions. update recomputes visibility and sets isNear, which
 * isActive reports to the panel. A one-time tooltip hint is scheduled through nextHintTime, shown
 * from the tick listener and kept aimed at the ball after each layout; dismissing it or tapping
 * the ball marks it as seen.
 */
package app.hint.widget;

import java.util.Calendar;

import app.main.AppController;
import football.game.FootballGame;
import app.landscape2.Engine;
import app.core.DisplayInfo;
import app.core.SystemContext;
import app.render.TextureSprite;
import app.text.layout.StyledTextField;

import rs.lib.gl.control.Tooltip;
import rs.lib.gl.display.ScaleParams;
import rs.lib.gl.display.TapDetector;
import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.core.Debug2;
import rs.lib.core.TimeUtils;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.NativeCalendar;
import rs.lib.mp.time.Timer;
import rs.lib.mp.s.host.Behavior;
import rs.lib.mp.s.host.ComponentHost;

import yo.host.options.GeneralOptions;
import yo.host.options.GeneralOptions;
import yo.host.skins.SkinConfigurator;
import yo.lib.model.location.moment.MomentModel;

public class BallWidget extends BaseBadge{
	private MomentModel momentModel;
	public BallWidget(AppController host) {
		this.host = host;
		TextureAtlas atlas = Engine.current().uiAtlas;
		this.momentModel = this.host.getModel().getMomentModel();
		ComponentHost componentHost = this.host.getStageHolder().getRenderer().getComponentHost();
		
		float density = componentHost.getDensity();

		this.ball = new TextureSprite(atlas.getRegion("soccer-ball"));
		((DisplayObject) this.ball).name = "ball";
		this.ball.setPivotX(this.ball.getWidth() / 2);
		this.ball.setPivotY(this.ball.getHeight() / 2);
		
		this.setInteractive(true);
		this.dragHandler.addListener(this, actionListener);
		
		// The touch area is at least 50 density-scaled units each way, so a small ball is still
		// easy to tap.
		this.minTouchWidth = this.minTouchHeight = 50 * density;
		
		this.addChild(this.ball);
		
		FontSpec spec = componentHost.getBehavior().getFontSpec();
	
		StyledTextField label = new StyledTextField(spec);
		label.setText("?");
		label.alignment = 0;
		ScaleParams shadow = new ScaleParams(0x888888, 0.8f );
		shadow.scaleY = 2;
		shadow.scaleX = 2;
		label.setShadow(shadow);
		this.addChild(label);
		this.label = label;
		
		this.addChild(this.label);
		// This scale makes the ball's height equal the font size. ballSize is read only after
		// scaling, so layout uses the scaled size.
		float scale = spec.getSize() * 1.0f/this.ball.getHeight();
		this.ball.setScaleX(scale);
		this.ball.setScaleY(scale);
		this.ballSize = this.ball.getWidth(); 
		// 1000/60 is integer division, so the tick period is 16.
		this.ticker = new Timer(1000/60);

		// Only year, month and day are set on this GMT calendar, so the other fields keep what
		// gmtCalendar() gave them. The end bound is one calendar month after the start.
		NativeCalendar c = TimeUtils.gmtCalendar();
		
		c.setValue(Calendar.YEAR, 2018);
		c.setValue(Calendar.MONTH, 5);
		c.setValue(Calendar.DAY_OF_MONTH, 14);
		this.eventStart = c.getTimeInMillis();
		c.setValue(Calendar.YEAR, 2018);
		c.setValue(Calendar.MONTH, 6);
		c.setValue(Calendar.DAY_OF_MONTH, 14);
		this.eventEnd = c.getTimeInMillis();
		boolean isDebug = Debug2.isEnabled;
	}
	
	/**
	 * Holds the result of the last update(): true while the event is near or running. isActive
	 * returns it.
	 */
	private boolean isNear;
	/**
	 * The hint tooltip, or null when none is shown. It is added to sceneView, not to this widget.
	 */
	private Tooltip hintPopup;
	
	
	/**
	 * Runs after each scene layout. It drops the popup when the parent holding this widget is
	 * hidden; otherwise it re-aims the popup at the ball's current position.
	 */
	private Listener<rs.lib.mp.event.Event> visibilityListener = new Listener<rs.lib.mp.event.Event>() {
		public void onEvent(rs.lib.mp.event.Event e) {
			if(BallWidget.this.hintPopup == null){
				return;
			}
			
			if(!BallWidget.this.parent.isVisible() && BallWidget.this.hintPopup != null){
				BallWidget.this.hintPopup.dispose();
				BallWidget.this.hintPopup = null;
			}else{
				BallWidget.this.positionPopup();
			}
			
			
		}
		
	};
	
	/**
	 * Runs on every timer tick, spinning the ball and firing the pending hint once its time has
	 * passed. nextHintTime is reset before the visibility check, so a hint that falls due while
	 * the widget is hidden is dropped, not retried.
	 */
	private Listener tickListener = new Listener<Event>() {
		
		@Override
		public void onEvent (Event event) {

			BallWidget.this.ball.setRotation(BallWidget.this.ball.getRotation() + rotationSpeed);
			
			if(BallWidget.this.nextHintTime != -1 && System.currentTimeMillis() > BallWidget.this.nextHintTime){
				BallWidget.this.nextHintTime = -1L;
				if(BallWidget.this.isVisible()){
					BallWidget.this.showHint();
				}
			}
			
		}
	};
	private Listener dayListener = (event) -> {
		update();
	};

	// 0.25 degrees per tick, in radians
	private float rotationSpeed = 0.004363323f;
	private Timer ticker;
	private TextureSprite ball;
	private StyledTextField label;
	private float ballSize;
	private long eventStart;
	private long eventEnd;
	
	/**
	 * -1 means no hint is pending; otherwise it is the wall-clock millisecond time after which the
	 * tick listener shows the hint.
	 */
	private long nextHintTime = -1L;
	
	private final TapDetector.TapHandler actionListener = (e) -> {
		action();
	};
	private TapDetector dragHandler = new TapDetector();
	private Point2 tmpPoint = new Point2();

	private AppController host;


	/**
	 * Tap handler, and it does nothing on desktop. Otherwise it cancels any pending hint and fades
	 * out a shown one. It starts a FootballGame only when the landscape controller has none, then
	 * records the hint as seen on the main thread so doStageAdded won't schedule it again.
	 */
	private void action(){
		
		if(DisplayInfo.isDesktop){
			return;
		}
		
		if(this.nextHintTime != -1){
			this.nextHintTime = -1;
		}
		
		if(hintPopup != null){
			hintPopup.fadeTo(false);
		}


		if (host.getLandscapeController().getGame() == null) {
			host.getLandscapeController().startGame(new FootballGame(host));
		}

		SystemContext.getInstance().mainThreadDispatcher.post(()->{

			GeneralOptions.markSeen("footballGame");

			return null;
		});

	}

	private void update(){
		
		// Both differences are taken against now at the moment model's time zone offset.
		long moment = DateUtil.nowAtGmtOffset(this.momentModel.moment.getTimeZone());
		
		long startDifferenceInMilliseconds = DateUtil.diffDays(this.eventStart, moment);
		
		long endDifferenceInMilliseconds = DateUtil.diffDays(this.eventEnd, moment);

		// The values come from DateUtil.diffDays. For example, a start difference of 2 gives near,
		// so the label shows 2 and the ball is opaque. A start difference of −5 with an end
		// difference of 20 gives during, so the ball is at 0.6 alpha and the label is hidden.
		// Outside both cases the ball is hidden.
		boolean during = startDifferenceInMilliseconds <= 0 && endDifferenceInMilliseconds >= 0;
		
		
		boolean near = startDifferenceInMilliseconds > 0 && startDifferenceInMilliseconds <= 3;
		this.isNear = during || near;
		
		boolean visible = near || during;
		
		this.ball.setVisible(visible);
		
		String text = startDifferenceInMilliseconds + " days left to World Cup in Russia";
		
		// Full opacity while the event is near, 0.6 while it is running.
		if(visible){
			this.ball.setAlpha(1);
			if(during){
				this.ball.setAlpha(0.6f);
			}
		}
		
		// The label shows the remaining day count only in the near phase.
		this.label.setVisible(near);
		if(near){
			this.label.setText("" + startDifferenceInMilliseconds);
		}
		
		// Label text and visibility feed the width computed in doLayout, so layout must run again.
		this.invalidate();
	}

	
	
	
	
	@Override
	protected void doDispose () {
		this.dragHandler.removeListener();
		if(this.hintPopup != null){
			this.hintPopup.dispose();
			this.hintPopup = null;
		}

		super.doDispose();
	}
	
	@Override
	protected void doLayout () {
		ComponentHost componentHost = this.host.getStageHolder().getRenderer().getComponentHost();
		float density = componentHost.getDensity();
		float padding = 4 * density;
		this.ball.setX((int)(8 * density + this.ballSize / 2));
		this.ball.setY((int)(this.ballSize / 2));
		
		this.label.setX((int)(this.ball.getX() + this.ballSize / 2 + padding));
		this.label.setY((int)(this.ball.getY() - this.label.getHeight() / 2));
		
		
		this.setSize(this.ballSize + padding * 2 +this.label.getWidth(), this.ballSize + padding);
	}

	@Override
	protected void doStageAdded () {
		
		this.momentModel.day.onChange.add(this.dayListener);
		this.ticker.getTickEvent().add(this.tickListener);
		
		this.ticker.start();
		this.update();
	
		
		if(!GeneralOptions.isSeen("footballGame") && GeneralOptions.isOnboardingComplete()){
			this.nextHintTime = System.currentTimeMillis() + 1000L;
		}
		
		this.host.getStageHolder().sceneView.getOnAfterLayout().add(visibilityListener);

	}
	
	@Override
	protected void doStageRemoved () {
		this.host.getStageHolder().sceneView.getOnAfterLayout().removeListener(this.visibilityListener);
		
		this.momentModel.day.onChange.removeListener(this.dayListener);
		this.ticker.getTickEvent().removeListener(this.tickListener);
		this.ticker.stop();
	}
	
	@Override
	public void start(){
		this.update();
	}

	/**
	 * Requires hintPopup to be non-null. Because the ball's pivot is its center, subtracting half
	 * its size gives its top-left corner. That point goes from this widget's space to global space
	 * and then into sceneView's space, where the tooltip lives, and the ball's bounds are passed
	 * to pointAt. tmpPoint is reused for each step.
	 */
	private void positionPopup(){
		DisplayObject stage = this.host.getStageHolder().sceneView;
		this.tmpPoint.setXY(this.ball.getX() - this.ball.getWidth() / 2, this.ball.getY() - this.ball.getHeight() / 2);
		Point2 globalPos = this.localToGlobal(this.tmpPoint, this.tmpPoint);
		Point2 pos = stage.globalToLocal(globalPos, globalPos);
		Rectangle rect = new Rectangle(pos.getX(), pos.getY(), this.ball.getWidth(), this.ball.getHeight());
		this.hintPopup.pointAt(rect);
	}
	
	
	/**
	 * Replaces any earlier tooltip. The component host's behavior must be a SkinConfigurator for
	 * the cast to succeed. The tooltip must be in sceneView before positionPopup converts
	 * coordinates into it. The dismiss listener is added with addOnce, so it runs a single time.
	 */
	private void showHint(){
		if(this.hintPopup != null){
			this.hintPopup.dispose();
		}
		this.hintPopup = new Tooltip();
		
		this.hintPopup.setAlign(Tooltip.ALIGN_BOTTOM);
		this.hintPopup.setEdgeMargin(0);
		this.hintPopup.setText(LocaleManager.getString("Tap the ball to play"));
		this.hintPopup.setDelay(5000);
		this.hintPopup.init();
		DisplayObjectContainer parent = this.host.getStageHolder().sceneView;

		SkinConfigurator skinConfigurator = (SkinConfigurator)this.host.getStageHolder().getRenderer().getComponentHost().getBehavior();
		this.hintPopup.setSkin(skinConfigurator.getTooltipSkin());
		
		parent.addChild(this.hintPopup);
		this.positionPopup();		   
		this.hintPopup.fadeTo(true);
		this.hintPopup.listeners.addOnce(this.popupDismissListener);
		
	}
	
	
	/**
	 * Marks the hint as seen only when the user dismissed the tooltip, then always forgets the
	 * tooltip reference. The tooltip is not disposed here.
	 */
	private Listener popupDismissListener = new Listener<Event>() {
		
		@Override
		public void onEvent (Event event) {
			
			if(BallWidget.this.hintPopup.dismissed){

				SystemContext.getInstance().mainThreadDispatcher.post(()->{

					GeneralOptions.markSeen("footballGame");

					return null;
				});


			}

			
			
			BallWidget.this.hintPopup = null;
			
		}
	};
	
	@Override
	public boolean isActive(){
		return this.isNear;
	}
	

}
