/*
 * Shows a single tappable day in the forecast panel. A "Today" tile shows a localized date line.
 * Other days show a weather icon and a temperature, or a lock stub when limitedDay is set. Content
 * is rebuilt lazily: location changes, activation and invalidateContent set myIsContentInvalid,
 * and the next doLayout calls updateContent before laying out. The tile subscribes to location and
 * touch signals only while it has a parent and is visible, through validateActivity. It recolours
 * itself when the stage's component scheme changes. A completed tap moves the host panel's moment
 * to this day and reports the tile to the host through onTileTap.
 */
package yo.lib.gl.ui.forecastPanel;

import android.view.MotionEvent;

import app.core.DisplayInfo;
import app.core.color.HslConverter;
import app.events.ValueEvent;
import app.render.BitmapSprite;
import app.render.RsMotionEvent;
import app.render.TextureRegion;
import app.render.TextureSprite;
import app.text.layout.StyledTextField;
import app.units.UnitManager;

import app.landscape2.Engine;

import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.SkinnedComponent;
import rs.lib.gl.control.UiControl;
import rs.lib.gl.swipe.layout.FrameLayout2;
import rs.lib.gl.swipe.layout.LinearCellLayout;
import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.font.SignalHolder;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.DateNames;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.s.host.ComponentHost;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormatter;

import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.yodata.YoNumber;

public class DayTile extends SkinnedComponent {
	public static int HOLIDAY_RED_DARK = 0xa71b00;
	private boolean myIsActive;
	private boolean myIsSelected;
	private Moment myMoment;
	private StyledTextField myTemperatureTxt;
	private StyledTextField myTitleTxt;
	private WeatherIcon myWeatherIcon;
	private MomentWeather myWeather;
	private boolean myIsContentInvalid;
	private BitmapSprite mySelectionUnderline;
	private LinearCellLayout myHackContentLayout;
	private DisplayObject myLimitedWeatherStub;
	private Point2 myDragStartPoint;
	private DisplayObject mySelectedSkin;
	private DisplayObjectContainer mySelectedSkinRoundTop;
	public boolean limitedDay;
	public boolean isTomorrow;
	public FontSpec mediumFontStyle;
	public FontSpec smallFontStyle;
	public boolean isToday;
	public boolean firstTile;
	public boolean lastTile;
	private ForecastPanel myHost;
	private YoNumber myTempYoNumber;
	
	/**
	 * Registered in doStageAdded and removed in doStageRemoved, so colours follow scheme changes
	 * only while the tile is on stage.
	 */
	private Listener<Event> onSchemeChange = event -> {
			updateColor();
	};
	private Listener<Event> onLocationChange = new Listener<Event> () {
		@Override
		public void onEvent(Event event) {
			ValueEvent e = (ValueEvent)event;
			LocationDelta delta = (LocationDelta)e.value;
			// Only whole-location or weather changes trigger a content rebuild; other location
			// deltas are ignored.
			if (delta.all || delta.weather != null) {
				myIsContentInvalid = true;
				invalidateAll();
			}
		}
	};
	
	private Listener<Event> onMotionSignal = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			RsMotionEvent motionEvent = (RsMotionEvent)e;
			// The event is marked consumed before the interactivity check, so touches are
			// swallowed even while the host is not interactive.
			motionEvent.consumed = true;
			if(!DayTile.this.myHost.isInteractive()) return;
			if(motionEvent.isDown()) {
				onTouchBegan(motionEvent);
			}
			else if (motionEvent.isMove()) {
				onTouchMove(motionEvent);
			}
			else if (motionEvent.isUp()) {
				onTouchEnd(motionEvent);
			}
			
		}
	};
	
	public DayTile(ForecastPanel host) {
		// doInit relies on the content being this LayoutContainer with the FrameLayout2 from
		// createLayout; it casts both.
		super(new LayoutContainer(createLayout()));
		myTempYoNumber = new YoNumber();
		myHost = host;
		myMoment = new Moment();
		name = "dayTile";
		setInteractive(true);this.buttonMode = true;
	}
	
	/**
	 * Today's tile resets the host moment to the current time. Any other tile moves it to this
	 * tile's local day. apply() runs before the host is told of the tap.
	 */
	private void action() {
		if(this.isToday) {
			myHost.getMoment().setToNow();
			myHost.getMoment().apply();
		}
		else {
			long t = getMoment().getLocalTime();
			myHost.getMoment().setLocalDay(t);
			myHost.getMoment().apply();
		}
		myHost.onTileTap(this);
	}
	
	private static FrameLayout2 createLayout() {
		FrameLayout2 result = new FrameLayout2();
		result.setOverflowMode(5);
		result.setAlignment(2);
		return result;
	}

	private DisplayObject createLimitedWeatherStub() {
		TextureRegion lockTexture = Engine.getInstance().uiAtlas.getRegion("lock");
		DisplayObject result = new TextureSprite(lockTexture);
		// Uses the stage's shared colour transform buffer, so this needs the tile to be on stage;
		// doInit is its only caller.
		float[] colorTransform = getStage().getTempColorTransform();
		ColorMath.instance.setIdentity(colorTransform, 0.2f);
		result.setColorTransform(colorTransform);
		return result;
	}

	private float findForecastTemperature(WeatherInterval interval) {
		// NaN means "no temperature" to updateTemperatureLabel, which then hides the label.
		if (this.limitedDay) return Float.NaN;
		if (interval == null || interval.getWeather() == null) return Float.NaN;
		myTempYoNumber.setNumber(interval.getWeather().temperature);
		if (interval.next != null) {
			// The ratio is how far this tile's moment lies into the interval. With a start of 0,
			// an end of 3 h and a moment at 1 h, it is 1/3, and that ratio is passed to blend
			// towards the next interval's temperature.
			float ratio = (float)(myMoment.getGmt() - interval.getStart()) / (interval.getEnd() - interval.getStart());
			myTempYoNumber.interpolate(interval.next.getWeather().temperature, ratio);
		}
		return myTempYoNumber.getValue();
	}
	
	private String formatTitle(long time) {
		return DateNames.formatDate(time, LocaleManager.getLanguageCode(LocaleManager.getLocale()));
	}

	private void onTouchBegan(RsMotionEvent e) {
		// The start point is only checked for null in onTouchMove.
		myDragStartPoint = new Point2(e.getX(), e.getY());
		this.setPressed(true);
	}
	
	private void onTouchEnd (RsMotionEvent e) {
		// A press cleared earlier, for example by dragged(), ends here without triggering an
		// action.
		if(!this.myIsPressed) return;
		this.setPressed(false);
		// The host is told to update visibility on every release, even when the finger left the
		// tile or the gesture was cancelled.
		this.myHost.updateTileVisibility(this);
		if(!this.isHit() ) return;
		if (e.getMotionEvent().getAction() == MotionEvent.ACTION_CANCEL) {
         return;
      }

		this.action();
	}

	private void onTouchMove(RsMotionEvent motionEvent) {
		if(myDragStartPoint == null ) return;
	}

	/**
	 * Without a stage there is no scheme to read colours from.
	 */
	private void updateColor() {
		if (getStage() == null) return;
		ComponentHost scheme = getStage().getComponentHost();
		long dayOfWeek = myMoment.getLocalTime();

		int c = scheme.getColor("minorColor");
		int c2 = scheme.getColor("backgroundColor");
		float a = scheme.getFloat("alpha");
		// On a weekend day the title colour becomes a fixed warm colour instead of the scheme's
		// minorColor; the temperature label below is unaffected.
		if(myHost.getLocation().getInfo().isWeekend(dayOfWeek)) {
			HslConverter.fromRgb(c2, myHost.tempHsl);
			myHost.tempHsl.reset();
			HslConverter.fromRgb(c, myHost.tempHsl);
			myHost.tempHsl.shiftLightness(0.02f);
			c = 0xfedc8a;
			myHost.tempHsl.setSaturation(0.6f);
			myHost.tempHsl.setLightness(0.9f);
		}
		// Focus overrides both colour and alpha, so a focused tile is fully opaque in
		// focusedColor.
		if(myIsFocused) {
			c = focusedColor;
			a = 1;
		}

		StyledTextField label = myTitleTxt;
		
		label.setColor(c);
		label.setAlpha(a);
		label = myTemperatureTxt;

		 c = scheme.getColor("minorColor");
		 a = scheme.getFloat("alpha");
		if(myIsFocused) {
			c = focusedColor;
			a =1;
		}
		label.setColor(c);
		label.setAlpha(a);
		c = 0xffffff;
		// The weather icon is always white, at 90% of the scheme alpha; an alpha of 0.8 gives
		// 0.72.
		a = scheme.getFloat("alpha") * 0.9f;
		myWeatherIcon.setColor(c);
		myWeatherIcon.setAlpha(a);
	}
	
	private void updateContent () {
		// Only non-today tiles get a lock stub in doInit, and updateForecastTile needs that stub,
		// so today tiles must take the other branch.
		if(this.isToday) {
			this.updateTodayTile();
		} else {
			this.updateForecastTile();
		}
	}
	
	private void updateForecastTile () {
		ForecastWeather forecast = myHost.getLocation().weather.forecast;
		myWeather = null;
		// myWeather stays null when no forecast interval covers this moment, and updateSkyImage
		// then hides the icon.
		WeatherInterval interval = forecast.findForecastIntervalForGmt(myMoment.getGmt());
		if (interval != null) {
			myWeather = interval.getWeather();
		}
		long t = myMoment.getLocalTime();
		StyledTextField label = myTitleTxt;
		label.setText(this.formatTitle(t));
		
		this.updateTemperatureLabel(interval);
		
		updateSkyImage();
		
		myLimitedWeatherStub.setVisible(this.limitedDay);
		
		getContent().invalidate();
		
		((LayoutContainer)myLimitedWeatherStub.parent).invalidate();
		
	}

	private void updateSkyImage() {
		// The icon is hidden for limited days or when there is no forecast weather.
		boolean skyVisible = !limitedDay && myWeather != null;
		if (!skyVisible) {
			myWeatherIcon.setVisible(false);
			return;
		}
		myWeatherIcon.setVisible(true);
		myWeatherIcon.selectWeather(myWeather, false);
		
		myWeatherIcon.setPrecipitationChance(1.0f);
		((UiControl)myWeatherIcon.parent).invalidate();
	}

	private void updateTemperatureLabel(WeatherInterval interval) {
		StyledTextField label = myTemperatureTxt;
		float value = findForecastTemperature(interval);
		// The label is hidden whenever no temperature is available.
		boolean visible = !Float.isNaN(value) && !limitedDay;
		label.setVisible(visible);
		if (!visible) return;
		String text = UnitManager.getInstance().formatValue("temperature", value, false);
		// The degree sign is appended unless the current unit system omits it.
		if(!UnitManager.getInstance().getCurrentSystem().omitsDegreeSign()) text += "°";
		label.setText(text);
		((UiControl)label.parent).invalidate();
	}
	
	private void updateTodayTile () {
		float s = getStage().getComponentHost().getScale();
		StyledTextField textField = this.myTitleTxt;
		
		textField.setText(LocaleManager.getString("Today"));
		long time = myMoment.getLocalTime();
		StyledTextField label = this.myTemperatureTxt;
		int month = DateUtil.getMonth(time);
		// The day-of-week value is shifted down by one to index the two-letter name list, while
		// the month value indexes the short month list directly.
		String dow = DateNames.getTwoLetterDayNames().get(DateUtil.getDayOfWeek(time) - 1);
		String d = "" + DateUtil.getDayOfMonth(time);

		if (DateNames.getShortMonthNames().size() == 0) {
			throw new RuntimeException("TimeLocale.getShortMonthNames is 0, locale=" + LocaleManager.getLocale());
		}

		String m = DateNames.getShortMonthNames().get(month);
		String languageCode = LocaleManager.getLanguageCode(LocaleManager.getLocale());
		String str = TimeFormatter.formatDate(dow, m, d, languageCode);
		// For the Persian and Arabic language codes the formatted date is replaced by just the
		// weekday and day number.
		if ("fa".equals(languageCode) || "ar".equals(languageCode)) {
			str = dow + " " + d;
		}
		myHackContentLayout.setLeadingPadding(2.5f * s);
		label.setX(0);
		label.setText(str);
		myWeatherIcon.setVisible(false);
		((UiControl)label.parent).invalidate();
		getContent().invalidate();
	}
	
	private void validateActivity() {
		// A tile counts as active only when it has a parent and is visible; the work below runs on
		// transitions only.
		boolean a = parent != null && isVisible();
		if (myIsActive == a) return;
		myIsActive = a;
		if (myIsActive) {
			myHost.getLocation().onChange.add(onLocationChange);
			startTouchListening();
			// Updates may have been missed while the tile was inactive, so content is rebuilt on
			// every activation.
			myIsContentInvalid = true;
			invalidateAll();
		} 
		else {
			myHost.getLocation().onChange.remove(onLocationChange);
			stopTouchListening();
		}
	}

	@Override
	protected void doDispose() {
		// The location listener was only added while the tile was active, so it is removed only in
		// that case.
		if (myIsActive) {
			myHost.getLocation().onChange.remove(onLocationChange);
		}
		stopTouchListening();
		myWeather = null;
		myHost = null;
		myMoment = null;
	}

	@Override
	protected void doInit () {
		// Needs the stage for scale and signal holder, so initialisation runs only after the tile
		// is on stage.
		float s = getStage().getComponentHost().getScale();
		
		FrameLayout2 layout = (FrameLayout2)((LayoutContainer)getContent()).getLayoutAlgorithm();
		float topPadding = myHost.topMargin;
		layout.setLeadingOffset(topPadding);
		
		FontSpec fs = smallFontStyle;
		// The title uses the medium font for today or on desktop, while the temperature below uses
		// it for non-today tiles or on desktop.
		if (isToday || DisplayInfo.isDesktop) {
			fs = mediumFontStyle;
		}
		SignalHolder signalHolder = getStage().getSignalHolder();
		myTitleTxt = new StyledTextField(signalHolder, fs);
		StyledTextField textField = myTitleTxt;
		textField.name = "title";
		getContent().addChild(textField);
		
		LinearCellLayout cellLayout = new LinearCellLayout();
		LayoutContainer hackContent = new LayoutContainer(cellLayout);
		hackContent.name = "hc";
		cellLayout.setLeadingPadding(0);
		cellLayout.setTrailingPadding(0);
		cellLayout.setAlignment(2);
		myHackContentLayout = cellLayout;
		getContent().addChild(hackContent);
		myWeatherIcon = new WeatherIcon(myHost.smallWeatherIconMc.createInstance());
		WeatherIcon weatherIcon = myWeatherIcon;
		weatherIcon.name = "sky_icon";
		hackContent.addChild(weatherIcon);
		
		fs = smallFontStyle;
		if (!isToday || DisplayInfo.isDesktop) {
			fs = mediumFontStyle;
		}
		myTemperatureTxt = new StyledTextField(signalHolder, fs);
		StyledTextField label = this.myTemperatureTxt;
		label.name = "temperature";
		if(isToday && !DisplayInfo.dpiScalingEnabled) {
			// Raises today's second line on screens without DPI scaling; a scale of 1.5 gives
			// floor(-7.5) = -8.
			label.setPivotY((float)Math.floor(-5 * s));
		}
		
		hackContent.addChild(label);
		
		mySelectionUnderline = new BitmapSprite();
		BitmapSprite bitmapSprite = mySelectionUnderline;
		bitmapSprite.setColor(0xffffff);
		bitmapSprite.setAlpha(0.5f);
		bitmapSprite.setHeight(3 * s);

		if (!isToday) {
			myLimitedWeatherStub = createLimitedWeatherStub();
			hackContent.addChild(myLimitedWeatherStub);
		}
		myIsContentInvalid = true;
		invalidateAll();
	}

	@Override
	protected void doLayout() {
		// Content is refreshed before layout so the parent layout measures the current text and
		// icon.
		if (myIsContentInvalid) {
			myIsContentInvalid = false;
			updateContent();
		}

		float s = getStage().getComponentHost().getScale();
		// Spacing is 7*s only on tablets without DPI scaling, and 4*s otherwise.
		float spacing = DisplayInfo.dpiScalingEnabled || !DisplayInfo.isTablet ? 4 * s : 7 * s;
		myHackContentLayout.setSpacing(spacing);

		mySelectionUnderline.setY(getHeight() - mySelectionUnderline.getHeight());
		mySelectionUnderline.setWidth(getWidth());
		updateColor();
		
		super.doLayout();
	}
	
	@Override
	protected DisplayObject doPickSkin() {
		// Skin priority is the focused skin, then the round-top selected skin when the host is
		// round-top, then the selected skin, then the default skin. A pressed tile counts as
		// selected.
		boolean isSelected = myIsPressed || myIsSelected;
		
		if (myIsFocused && myFocusedSkin != null) {
			return myFocusedSkin;
		}

		if (isSelected && mySelectedSkinRoundTop != null && myHost.isRoundTop()) {
			return mySelectedSkinRoundTop;
		}
		
		if (isSelected && mySelectedSkin != null) {
			return mySelectedSkin;
		}
		return myDefaultSkin;
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		validateActivity();
		ComponentHost scheme = getStage().getComponentHost();
		scheme.getOnChange().add(onSchemeChange);
	}
	
	@Override
	protected void doStageRemoved() {
		ComponentHost scheme = getStage().getComponentHost();
		scheme.getOnChange().remove(onSchemeChange);
		validateActivity();
		super.doStageRemoved();
	}

	/**
	 * Clearing the pressed state makes the following touch-up return early, so a drag never
	 * triggers a tap action.
	 */
	@Override
	public void dragged() {
		super.dragged();
		this.setPressed(false);
	}
	
	public Moment getMoment() {
		return myMoment;
	}

	public boolean getSelected () {
		return myIsSelected;
	}

	public StyledTextField getTemperatureLabel () {
		return myTemperatureTxt;
	}
	
	public StyledTextField getTitleLabel () {
		return myTitleTxt;
	}
	
	public void invalidateContent () {
		myIsContentInvalid = true;
		invalidate();
	}

	@Override
	public void setFocused (boolean value) {
		super.setFocused(value);
		// The host is told of every focus change after the base class has applied it.
		myHost.afterTileFocused(value);
	}
	
	public void setSelected (boolean value) {
		if (myIsSelected == value) return;
		myIsSelected = value;
		boolean seenSelected = !myIsSelected;
		// The underline is shown when the tile is not selected and hidden when it is.
		mySelectionUnderline.setVisible(seenSelected);
		invalidateAll();
	}
	
	public void setSelectedSkin (DisplayObject value) {
		if (mySelectedSkin == value) return;
		mySelectedSkin = value;
		invalidateSkin();
	}

	public void setSelectedSkinRoundTop (DisplayObjectContainer value) {
		if (mySelectedSkinRoundTop == value) return;
		mySelectedSkinRoundTop = value;
		invalidateSkin();
	}

	@Override
	public void setVisible(boolean value) {
		// The early return skips redundant activity checks; any real change may subscribe or
		// unsubscribe the tile.
		if (isVisible() == value) return;
		super.setVisible(value);
		this.validateActivity();
	}

	public void startTouchListening() {
		this.getOnMotion().add(onMotionSignal);
	}
	
	public void stopTouchListening() {
		this.getOnMotion().remove(onMotionSignal);
	}

	@Override
	public void validate () {
		// Hidden tiles skip validation entirely, so pending content and layout wait until the tile
		// is shown.
		if(!isVisible()) return;
		super.validate();
	}

}
