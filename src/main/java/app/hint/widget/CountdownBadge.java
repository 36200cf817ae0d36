/*
 * Shows an icon with a day counter around a fixed date each year, and reports through isActive
 * whether the icon is showing. The constructor sizes the icon to the label and subscribes to the
 * moment model. Each day change, or each moment change that covers everything, reruns update.
 * update recomputes the day difference and visibility, then invalidates so that doLayout
 * repositions the parts. doDispose removes both listeners.
 */
package app.hint.widget;

import app.events.ValueEvent;
import app.render.TextureSprite;
import app.text.layout.StyledTextField;

import app.landscape2.Engine;
import app.main.AppController;

import rs.lib.gl.display.ScaleParams;
import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.s.host.Behavior;
import rs.lib.mp.time.DateFormat2;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.NativeCalendar;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;

public class CountdownBadge extends BaseBadge {

	private AppController context;

	private TextureSprite holySprite;

	private StyledTextField label;
	private float labelSize;
	
	/**
	 * Static, so it affects every instance; it forces the icon and the number visible on the next
	 * update.
	 */
	public static boolean debugForceVisible;

	public CountdownBadge(AppController context) {
		super();
		this.context = context;

		TextureAtlas atlas = Engine.current().uiAtlas;
		holySprite = new TextureSprite(atlas.getRegion("holy"));
		addChild(holySprite);

		Behavior b = context.getStageHolder().sceneView.getStage().getUiManager().getBehavior();
		StyledTextField label = new StyledTextField(b.getTextFont());
		label.setText("?");
		label.alignment = 0;
		ScaleParams shadow = new ScaleParams(0x888888, 0.8f);
		shadow.scaleX = shadow.scaleY = 2f;
		label.setShadow(shadow);
		addChild(label);
		this.label = label;

		labelSize = this.label.getHeight() * 0.89f;

		// Scales the icon so that 80% of its height matches 89% of the label height. For example,
		// a label 20 px high gives 17.8, and a 50 px icon gets scale 17.8 / 40 = 0.445.
		float scale = labelSize / (holySprite.getHeight() * 0.8f);
		holySprite.setScaleX(scale);
		holySprite.setScaleY(scale);

		MomentModel model = context.getModel().getMomentModel();
		model.onChange.add(momentListener);
		model.day.onChange.add(dayListener);
		// Runs once now, so visibility is right before the first model event arrives.
		update();
	}

	private Listener<Event> dayListener = (e) -> update();

	private Listener<Event> momentListener = (e) -> {
		MomentModelDelta delta = (MomentModelDelta) ((ValueEvent) e).value;
		// Only deltas flagged as covering everything trigger a recount; partial moment changes are
		// ignored.
		if (!delta.all) {
			return;
		}
		update();
	};

	private void update() {
		MomentModel model = context.getModel().getMomentModel();
		
		float timezone = model.moment.getTimeZone();
		long now = DateUtil.nowAtGmtOffset(timezone);
		
		// debug: count from the moment's own time
		if (debugForceVisible)
		{
			now=model.moment.getTime();
		}

		NativeCalendar calendar = DateFormat2.getCalendar();
		calendar.clear();

		// The year and time of day come from the current time at the location's offset; only the
		// month and the day are overwritten below.
		calendar.setTimeInMillis(DateUtil.nowAtGmtOffset(timezone));
		// month and day of month: December 24
		calendar.setValue(2, 11);
		calendar.setValue(5, 24);

		// CIS countries count down to December 31
		if (model.location.getInfo().isCis()) {
			calendar.setValue(2, 11);
			calendar.setValue(5, 31);
		}

		long d = DateUtil.diffDays(calendar.getTimeInMillis(), now);

		// d is DateUtil.diffDays of the target and now. The icon shows for d from -1 to 7, the
		// number only for 1 to 7. For example, d = 3 shows the icon and "3", d = 0 or -1 shows the
		// icon alone, and d = 8 hides both.
		visible = (d >= -1 && d <= 7) || debugForceVisible;

		holySprite.setVisible(visible);

		boolean textVisible = (d > 0 && d <= 7) || debugForceVisible;
		label.setVisible(textVisible);
		if (textVisible) {
			label.setText("" + d);
		}

		invalidate();
	}

	@Override
	protected void doDispose() {
			// Unsubscribes both model listeners before the parent disposal, so the model stops
			// calling update on a disposed control.
			MomentModel model = context.getModel().getMomentModel();
			model.day.onChange.remove(dayListener);
			model.onChange.remove(momentListener);

		super.doDispose();
	}

	@Override
	protected void doLayout() {
		holySprite.setX(0);
		holySprite.setY(0);

		// Centres the label at 45% of the icon's width and lifts it by 20% of the icon's height;
		// the control takes the icon's size alone.
		label.setX(holySprite.getWidth() * 0.45f - label.getWidth() / 2);
		label.setY(-holySprite.getHeight() * 0.20f);

		setSize(holySprite.getWidth(), holySprite.getHeight());

	}

	/**
	 * Last visibility computed by update; isActive returns it.
	 */
	private boolean visible = false;

	@Override
	public boolean isActive() {
		return visible;
	}
}
