/*
 * Lays out the time bar's hour labels, background stripe and live mark at x positions that the
 * host TimeBar maps from times. Listeners for location, date, time-format and scheme changes mark
 * state invalid, and doLayout rebuilds the labels when everything or the size is invalid and
 * places the live mark. Labels are pooled by name in a container: each pass resets the counter,
 * requests fields in order and hides the surplus. The minute timer is started in the constructor
 * only if the moment is live, and doDispose detaches the listeners and stops it.
 */
package yo.lib.gl.ui.timeBar;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.core.SystemContext;
import app.events.ValueEvent;
import app.render.BitmapSprite;
import app.text.layout.StyledTextField;

import rs.lib.gl.control.UiControl;
import rs.lib.gl.display.SizeableImage;
import rs.lib.core.Debug2;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.s.host.ComponentHost;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.TimeFormat;
import rs.lib.mp.time.Timer;
import rs.lib.time.MomentTicker;

import yo.lib.model.location.LocationDelta;

/**
 * 
 * Manages time bar elements like: marks, ticks, live mark, stripe.
 *
 */
public class TimeLayer extends UiControl {
	/**
	 * Unscaled width assumed for any time label when checking for room; it is multiplied by the
	 * host scale before use.
	 */
	public static final int MAX_TIME_WIDTH = 30;
	/**
	 * Unscaled minimum gap between labels; in layoutTodayMarks it becomes 100 scaled pixels when
	 * DPI scaling is disabled.
	 */
	public static final int MIN_TIME_GAP = 12;
	private TimeBar myHost;
	private SizeableImage myStripe;
	
	private DisplayObjectContainer myTxtContainer;
	private DisplayObjectContainer myTickContainer;
	private BitmapSprite myLiveMark;
	
	public FontSpec fontStyle;
	private Timer myMinuteTimer;
	
	 // how many text marks were accessed/requested by layout; others should be hidden
	private int myTxtCount = 0;

	 // how many tick marks were accessed/requested by layout; others should be hidden
	private int myTickCount = 0;
	
	/**
	 * 1 for left-to-right and -1 for right-to-left, refreshed in each doLayout; it flips the
	 * half-width offset applied before rtl() mirrors x.
	 */
	private int myDirectionSign = 1;
	/**
	 * Watches the host's moment, and its secondSignal triggers a full invalidation through
	 * onDateChange.
	 */
	private MomentTicker myDateChangeMonitor;
	
	private Listener<Event> onTimeFormatChange = new Listener<Event>() {
		public void onEvent (Event e) {
			invalidateAll();
		}
	};
	
	private Listener<Event> onSchemeChange = new Listener<Event>() {
		public void onEvent (Event e) {
			updateColor();
		}
	};
	
	private Listener<Event> onLocationChange = new Listener<Event>() {
		public void onEvent (Event e) {
			ValueEvent ve = (ValueEvent)e;
			LocationDelta delta = (LocationDelta)ve.value;
			// Only a delta flagged as all forces a relayout; partial location changes leave the
			// marks as they are.
			if (delta.all) invalidateAll();
		}
	};
	
	private Listener<Event> onMinuteTick = new Listener<Event>() {
		public void onEvent (Event e) {
			invalidateLiveMark();
		}
	};
	
	private Listener<Event> onDateChange = new Listener<Event>() {
		public void onEvent (Event e) {
			invalidateAll();
		}
	};
	
	/**
	 * Raised by invalidateLiveMark so doLayout repositions the live mark without rebuilding the
	 * labels.
	 */
	private boolean myIsLiveMarkInvalid = false;
	
	public TimeLayer (TimeBar host) 
	{
		super();
		myHost = host;
		name = "timeLayer";
		myLiveMark = new BitmapSprite();
		addChild(myLiveMark);
		
		myTxtContainer = new DisplayObjectContainer();
		addChild(myTxtContainer);
		
		myTickContainer = new DisplayObjectContainer();
		addChild(myTickContainer);
		
		// Each subscription made here is removed in doDispose.
		myHost.getLocation().onChange.add(onLocationChange);
		myDateChangeMonitor = new MomentTicker(host.getMoment());
		myDateChangeMonitor.secondSignal.add(onDateChange);
		
		// Registration and removal in doDispose are guarded by the same flag, so they stay paired.
		if (Debug2.isEnabled) {
			SystemContext.getInstance().changeListeners.add(onTimeFormatChange);	
		}
		
		// 60 * 1000 ms gives one tick per minute to keep the live mark current.
		myMinuteTimer = new Timer(60 * 1000);
		myMinuteTimer.getTickEvent().add(onMinuteTick);
		validateMinuteTimer();
		invalidateLiveMark();
	}
	
	/**
	 * Children from index myTxtCount onward were not requested in this pass; index i matches name
	 * txt_i because requestTxt appends fields in request order.
	 */
	private void hideExtraMarks ()
	{
		for (int i = myTxtCount, n = myTxtContainer.getChildren().size(); i < n; i++) {
			DisplayObject child = myTxtContainer.getChildAt(i);
			if (child.isVisible()) child.setVisible(false);
		}
		
		for (int i = myTickCount, n = myTickContainer.getChildren().size(); i < n; i++) {
			DisplayObject child = myTickContainer.getChildAt(i);
			if (child.isVisible()) child.setVisible(false);
		}
	}
	
	/**
	 * Places five labels at 0, 6, 12, 18 and 24 hours after the moment's start, since (i * 24) / 4
	 * gives 0, 6, 12, 18, 24. The last x is pulled back one second so it falls inside the day. Its
	 * text was already formatted for the full 24 hours, and 24-hour clocks replace it with
	 * "24:00".
	 */
	private void layoutDayMarks ()
	{
		ComponentHost host = getStage().getHost();
		float scale = host.getScale();
		
		TimeFormat fmt = SystemContext.getInstance().getClock();
		long start = myHost.getMoment().getStartTime();
		for (int i = 0; i < 5; i++) {
			long moment = start + (i * 24) / 4 * 3600 * 1000;
			String timeTxt = fmt.formatHoursMinutes(moment);

			if (i == 4) {
				moment -= 1000;
				if (fmt.isTwentyFourHour()) timeTxt = "24:00";
			}
			
			float x = myHost.getXForTime(moment);
			StyledTextField txt = requestTxt();
			txt.setText(timeTxt);
			txt.setX(myHost.rtl(x - myDirectionSign * txt.getWidth() / 2));
			txt.setY(0);
		}
		
	}
	
	private void layoutMarks ()
	{
		boolean showToday = myHost.getMoment().isToday();
		
		// Resetting both counters makes the request methods reuse pooled children from index 0.
		myTxtCount= 0;
		myTickCount = 0;
		
		if (showToday) {
			layoutTodayMarks();
			if (myHost.isTomorrowVisible()) layoutTomorrowMarks();			
		}
		else {
			layoutDayMarks();
		}
		
		hideExtraMarks();
	}
	
	/**
	 * Shows an end-of-day label, then walks hours backward from 23 to 0. Each hour gets a label
	 * only if it fits left of the previously reserved slot and far enough from the current time's
	 * x.
	 */
	private void layoutTodayMarks ()
	{
		ComponentHost host = getStage().getHost();
		float scale = host.getScale();

		TimeFormat fmt = SystemContext.getInstance().getClock();
		long now = DateUtil.nowInZone(myHost.getMoment().getTimeZone());
		
		long todayStart = DateUtil.startOfDayFor(now);
		// The stripe reaches 40 scaled pixels past each side margin.
		float extraWidth = 40 * scale;
		
		if (myStripe != null) {
			myStripe.setX(myHost.sideMargin - extraWidth);
			myStripe.setY(0);

			float stripeWidth = getWidth() - myHost.sideMargin * 2 + extraWidth * 2;
			myStripe.setSize(stripeWidth, getHeight() - 0.5f * scale);
		}
				
		// get minimal gap (in pixels)
		float minGap = MIN_TIME_GAP * scale;
		float maxWidth = MAX_TIME_WIDTH * scale;
		if (!DisplayInfo.dpiScalingEnabled) minGap = 100 * scale;
		
		float halfMinGap = minGap / 2;
		
		float x = myHost.getXForTime(now);
		StyledTextField txt = requestTxt();
		long tomorrowStart = todayStart + 24 * 3600 * 1000;
		float tomorrowX = myHost.getXForTime(tomorrowStart - 1000);
		// The end-of-day label appears only when the current time's x is more than maxWidth away,
		// so the two do not overlap.
		boolean showTomorrowTxt = Math.abs(x - tomorrowX) > maxWidth;
		txt.setVisible(showTomorrowTxt);
		if (showTomorrowTxt) {
			txt.setText(fmt.isTwentyFourHour() ? "24:00" : "12 am");
			txt.setX(myHost.rtl(tomorrowX - myDirectionSign * maxWidth / 2));
		}
		float halfMaxWidth = maxWidth / 2;
		// prevX holds the left edge of the last slot reserved, right to left.
		float prevX = tomorrowX - halfMaxWidth;
		
		float minTxtHeight = 18 * scale;
		
		// go through hour marks and add text if there is room
		for (int i = 1; i < 25; i++) {
			int hour = 24 - i;
			long hourTime = todayStart + hour * 3600 * 1000;
			float hourX = myHost.getXForTime(hourTime);
			
			// can i even fit a text here?
			float curX = hourX - halfMaxWidth;
			// The loop stops at the first hour whose slot would start within half the minimum gap
			// of x = 0.
			if (curX < halfMinGap) break;
			
			// A skipped hour leaves prevX unchanged, so the next earlier hour is tested against
			// the same reserved slot.
			if (hourX + halfMaxWidth + minGap >= prevX) continue;
			
			// can i fit this text?
			txt = requestTxt();
			String hourTxt = fmt.formatHoursMinutes(hourTime);
			if (hourTime == tomorrowStart && fmt.isTwentyFourHour()) hourTxt = "24:00";
			txt.setText(hourTxt);
			float gap = Math.abs(x - hourX);
			// At scale 1 the gap must exceed half the text width plus 9 px. For a 30 px label that
			// is 24 px. If the gap is too small, the label falls back to the following hour's text
			// and x, and it must also end before prevX.
			boolean showTxt = gap > txt.getWidth() / 2 + minTxtHeight / 2;
			if (!showTxt) {
				hourTxt = fmt.formatHoursMinutes(hourTime + 3600 * 1000);
				txt.setText(hourTxt);
				hourX = myHost.getXForTime(hourTime + 3600 * 1000);
				gap = Math.abs(x - hourX);
				showTxt = gap > txt.getWidth() / 2 + minTxtHeight / 2 && hourX + halfMaxWidth < prevX;
			}				
			
			txt.setVisible(showTxt);
			if (showTxt) {
				txt.setX(myHost.rtl(hourX - myDirectionSign * txt.getWidth() / 2));
				txt.setY(0);
			}				
			
			// prevX moves even when the label stays hidden, so a crowded hour still reserves its
			// space.
			prevX = curX;
		}		
	}

	/**
	 * Runs only once the current hour fraction reaches 24 minus the host's minimal hours to fill
	 * the screen, for example from 18:00 when that value is 6. It then adds a localized "Tomorrow"
	 * label and tomorrow's hour labels until x passes the layer width.
	 */
	private void layoutTomorrowMarks ()
	{
		ComponentHost host = getStage().getHost();
		float scale = host.getScale();

		TimeFormat fmt = SystemContext.getInstance().getClock();
		long now = DateUtil.nowInZone(myHost.getMoment().getTimeZone());
		float h = DateUtil.getHoursFraction(now);
		long todayStart = DateUtil.startOfDayFor(now);
		
		// get minimal gap (in pixels)
		float minGap = MIN_TIME_GAP * scale;
		float maxWidth = MAX_TIME_WIDTH * scale;
		if (h < 24 - myHost.getMinimalHoursToFillScreen()) return; // do not show tomorrow marks
		
		long tomorrowStart = todayStart + 24 * 3600 * 1000;
		float tomorrowX = myHost.getXForTime(tomorrowStart);
		float width = getWidth();
		
		// add Tomorrow txt
		float txtX = myHost.getXForTime(tomorrowStart) - myHost.sideMargin +  minGap / 4;
		StyledTextField txt = requestTxt();
		txt.setText(LocaleManager.getString("Tomorrow"));
		txt.setX(myHost.rtl(txtX + (1 - myDirectionSign) * txt.getWidth() / 2));
		// Labels must start after this right edge; each label placed later moves it to its start
		// plus maxWidth plus minGap.
		float prevLabelEnd = txtX + txt.getWidth();

		// go through hour marks and add text if there is room
		for (int i = 0; i < 24; i++) {
			long hourTime = tomorrowStart + i * 3600 * 1000;
			float hourX = myHost.getXForTime(hourTime);
			
			// can i even fit a text here?
			if (hourX > width) break;
			
			// can i fit this text?
			if (hourX - maxWidth / 2 <= prevLabelEnd) continue;
			
			txt = requestTxt();
			txt.setText(fmt.formatHoursMinutes(hourTime));
			txt.setX(myHost.rtl(hourX - myDirectionSign * txt.getWidth() / 2));
			float labelStart = hourX - txt.getWidth() / 2;
			txt.setY(0);
			prevLabelEnd = labelStart + maxWidth + minGap;				
		}
		
	}

	/**
	 * Same name-keyed pooling as requestTxt; a new tick is a 2-by-2 scaled-pixel sprite, and every
	 * request resets alpha to 0.5 and shows it.
	 */
	private BitmapSprite requestTick ()
	{
		String tickName = "tick_" + myTickCount;
		BitmapSprite tick = (BitmapSprite)myTickContainer.getChildByName(tickName);
		if (tick == null) {
			tick = new BitmapSprite();
			tick.name = tickName;
			ComponentHost host = getStage().getHost();
			float scale = host.getScale();
			
			float size = 2 * scale;
			tick.setSize(size, size);
			myTickContainer.addChild(tick);
		}
		tick.setAlpha(0.5f);
		tick.setVisible(true);
		myTickCount++;
		return tick;
	}

	/**
	 * Returns the pooled field named txt_<n> for the n-th request of a pass, creating it with
	 * fontStyle on first use. Call order within a pass therefore decides which field shows which
	 * label.
	 */
	private StyledTextField requestTxt ()
	{
		String txtName = "txt_" + myTxtCount;
		StyledTextField txt = (StyledTextField)myTxtContainer.getChildByName(txtName);
		if (txt == null) {
			txt = new StyledTextField(fontStyle);
			txt.name = txtName;
			myTxtContainer.addChild(txt);
		}
		txt.setAlpha(0.9f);
		txt.setVisible(true);
		myTxtCount++;
		return txt;
	}

	/**
	 * The stripe is fully transparent white unless focus is inside the host, in which case it
	 * becomes opaque in the scheme's focusColor. It needs myStripe set, which is why doLayout
	 * returns before calling it when there is no stripe.
	 */
	private void updateColor ()
	{
		float alpha = 0;
		int color = 0xffffff;
		
		if (myHost.isFocusPartOfMe()) {
			ComponentHost host = getStage().getHost();
			color = host.getColor("focusColor");
			alpha = 1;
		}
		
		myStripe.setColor(color);
		myStripe.setAlpha(alpha);
	}
	
	/**
	 * Shows a mark at the real current time only when the displayed moment is on today's date in
	 * its zone and is not live. The mark height is taken from the stripe.
	 */
	private void updateLiveMark ()
	{
		long now = myHost.getMoment().getTime();
		long tzNow = DateUtil.nowInZone(myHost.getMoment().getTimeZone());
		
		boolean isToday = DateUtil.diffDays(tzNow, now) == 0;
		boolean show = isToday && !myHost.getMoment().isLive();
		myLiveMark.setVisible(show);
		if (show) {
			ComponentHost host = getStage().getHost();
			float scale = host.getScale();
			int color = host.getColor("minorColor");
			float alpha = host.getFloat("alpha");
			myLiveMark.setColor(color);
			myLiveMark.setAlpha(alpha);
			
			float x = myHost.getXForTime(tzNow);
			myLiveMark.setX(myHost.rtl(x - myDirectionSign * myLiveMark.getWidth() / 2));
			myLiveMark.setY(0);
			myLiveMark.setWidth(6 * scale);
			myLiveMark.setHeight(myStripe.getHeight() - 1 * scale);
		}		
	}

	
	private void validateMinuteTimer ()
	{
		// Decided once, in the constructor.
		if (myHost.getMoment().isLive()) myMinuteTimer.start();
		else myMinuteTimer.stop();
	}
	
	@Override
	protected void doDispose ()
	{
		myHost.getLocation().onChange.remove(onLocationChange);
		myDateChangeMonitor.secondSignal.remove(onDateChange);
		myDateChangeMonitor.dispose();
		if (Debug2.isEnabled) {
			SystemContext.getInstance().changeListeners.remove(onTimeFormatChange);	
		}
		
		// The listener is removed before the timer is stopped and released.
		myMinuteTimer.getTickEvent().remove(onMinuteTick);
		myMinuteTimer.stop();
		myMinuteTimer = null;
	}
	
	@Override
	protected void doLayout ()
	{
		myDirectionSign = LocaleManager.isRtl ? -1 : 1;
		
		// Labels are rebuilt only for a full or size invalidation; a minute tick alone moves only
		// the live mark.
		if (myIsAllInvalid || myIsSizeInvalid) {
			layoutMarks();
		}
		
		if (myIsAllInvalid || myIsSizeInvalid || myIsLiveMarkInvalid) {
			updateLiveMark();
		}
		
		if (myStripe == null) return;
		
		updateColor();
	}
	
	@Override
	protected void doStageAdded ()
	{
		super.doStageAdded();
		// The scheme listener is tied to stage attachment because the host is reached through the
		// stage.
		getStage().getHost().getSchemeSignal().add(onSchemeChange);
	}
	
	@Override
	protected void doStageRemoved ()
	{
		getStage().getHost().getSchemeSignal().remove(onSchemeChange);
		super.doStageRemoved();
	}
	
	public DisplayObjectContainer getTxtContainer ()
	{
		return myTxtContainer;
	}
	
	public void invalidateLiveMark ()
	{
		myIsLiveMarkInvalid = true;
		invalidate();
	}
	
	/**
	 * Accepts one stripe only and logs any later call. Index 0 puts the stripe beneath the live
	 * mark and labels, and a full invalidation applies its size and color.
	 */
	public void setStripe (SizeableImage stripe)
	{
		if (myStripe != null) {
			DebugLog.logSevere("stripe already set");
			return;
		}
		
		addChildAt(stripe, 0);
		myStripe = stripe;
		invalidateAll();
	}
}
