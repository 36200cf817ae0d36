/*
 * Shows a location's forecast as a strip of day tiles that the user can swipe sideways. The first
 * tile is the forecast's today date and each later tile is one day on. Layout works out a cell
 * width from the control width and a minimum cell width. It reuses or creates DayTile instances in
 * a reversed linear layout and passes the cell geometry to a SwipeController, whose position
 * scrolls the strip and shows or hides tiles. The panel's own Moment picks the selected tile, and
 * D-pad left/right keys move it while the panel or a tile has focus. Changes to the location,
 * units, locale or colour scheme, and a timer that fires just after local midnight, all end in
 * update or dropTiles followed by invalidateAll, which rebuilds the strip in doLayout.
 */
package yo.lib.gl.ui.forecastPanel;

import java.util.ArrayList;

import android.view.KeyEvent;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.core.color.HslColor;
import app.events.ValueEvent;
import app.render.BitmapSprite;
import app.render.RsKeyEvent;
import yo.lib.gl.ui.weather.WeatherIcon;
import app.units.UnitManager;
import app.landscape2.Engine;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.SwipeController;
import rs.lib.gl.control.UiControl;
import rs.lib.gl.swipe.layout.LinearCellLayout;
import rs.lib.core.Debug2;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.Timer;
import rs.lib.mp.s.host.ComponentHost;
import rs.lib.time.Moment;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.weather.LocationWeatherDelta;

/**
 * Container control for weather forecast day tiles.
 */
public class ForecastPanel extends UiControl  {

	/**
	 * Source of the forecast day count and the today date. It is set to null on dispose, so update
	 * must not run after that.
	 */
	private Location myLocation;

	public static float SIDE_GAP = 120;

	public static float STRIPE_VECTOR_HEIGHT = 5f;
	public static float BUTTON_HOVER_BACKGROUND_ALPHA = 0.4f;
	public static float BUTTON_PRESSED_BACKGROUND_ALPHA = 0.5f;
	public static int BUTTON_SELECTED_BACKGROUND = 0xffffff;
	public static float BUTTON_SELECTED_BACKGROUND_ALPHA = 0.8f;
	public static Rectangle sHelperRect = new Rectangle();

	/**
	 * Moment owned by the panel. Its local day decides which tile is selected, and the arrow keys
	 * change it.
	 */
	private Moment myMoment;

	/**
	 * Every DayTile ever created, indexed by its position in the strip. dropTiles only detaches
	 * tiles from the container, so updateContent takes them back from here instead of creating new
	 * ones.
	 */
	private ArrayList<UiControl> myDayTilesCache;

	
	/**
	 * Builds the display nesting: this, then the content container, then the scrolled container
	 * that the swipe moves, then the content, then the tile container. The side fields are later
	 * added to the content, so they scroll together with the tiles.
	 */
	public ForecastPanel(Location location) {
		super();
		myLocation = location;
		this.name = "ForecastPanel";
		this.setInteractive(true);
		this.setFocusable(true);
		myMoment = new Moment();
		myDayTilesCache = new ArrayList<UiControl>();
		myContentContainer = new DisplayObjectContainer();
		this.addChild(myContentContainer);
		myScrolledContainer = new DisplayObjectContainer();
		myContentContainer.addChild(myScrolledContainer);
		myContent = new DisplayObjectContainer();
		myContent.name = "content";
		myScrolledContainer.addChild(myContent);
		LinearCellLayout forecastLinearLayout = new LinearCellLayout();
		forecastLinearLayout.reversed = true;
		forecastLinearLayout.setSpacing(0);
		LayoutContainer forecastLinearLayoutLayout = new LayoutContainer(forecastLinearLayout);
		forecastLinearLayoutLayout.setVisibleOnly(false);
		myTileContainer = forecastLinearLayoutLayout;
		myTileContainer.name = "tileContainer";
		myContent.addChild(myTileContainer);
		smallWeatherIconMc = new WeatherIcon(Engine.current().uiAtlas.getSpriteSheet("weather_icons"));
	}


	/**
	 * The 40 px height is only a starting value; updateContent sets it to the tile container
	 * height right after creation.
	 */
	private BitmapSprite createMargin() {
		ComponentHost host = getStage().getComponentHost();
		float scale = host.getScale();
		BitmapSprite marginSprite = new BitmapSprite();
		
		marginSprite.setSize(sideMargin, 40);
		
		return marginSprite;
	}
	
	/**
	 * Detaches children from last to first. The tiles stay in the cache and get their width, day
	 * and content applied again when updateContent next re-adds them.
	 */
	private void dropTiles()
	{
		UiControl container = myTileContainer;
		while(container.getChildren().size() != 0)
		{
			container.removeChild(container.getChildAt(container.getChildren().size() - 1));
		}
	}

	private int findForecastDayCount() {
		return myLocation.weather.forecast.findForecastDayCount();
	}

	/**
	 * Delay until one second past the next day start.
	 */
	private long findNextDateDelayMs(long timeMs) {
		// Example: at 10:00 the start of day is 00:00 and the end is 00:00:01 the next day, so the
		// delay is 14 h 0 min 1 s. The extra second makes the tick land after the date has
		// changed.
		long start = DateUtil.startOfDay(timeMs);
		long end = start + 86400000L + 1000;
		long delay = end - timeMs;
		return delay;
	}

	/**
	 * Counts whole days from the today date to the moment's local day. For example, two days ahead
	 * gives index 2. Days before today, or past myDayCount - 1, give -1, which means no tile is
	 * selected.
	 */
	private int findSelectedDayIndex()
	{
		long diffDays = DateUtil.diffDays(myMoment.getLocalDay(), myTodayDate);
		if (diffDays < 0 || diffDays > myDayCount - 1) return -1;
		return (int)diffDays;
	}

	/**
	 * Places the side fields next to the tiles, mirrored for RTL.
	 */
	private void layoutMargins() {
		// In LTR the left field sits at minus its width, just before the first tile, and the right
		// field starts at the summed tile width. In RTL the tile container's x is the panel width,
		// so the fields are placed relative to it. Only the left field is checked because both
		// fields are always created together.
		boolean isRtl = LocaleManager.isRtl;
		if (myLeftField != null) {
			float x = (float) Math.floor(-myLeftField.getWidth());
			if (isRtl) x = myTileContainer.getX() - myTileContainer.getWidth() - (float) Math.floor(myLeftField.getWidth());
			myLeftField.setX(x);
			
			x = (float) Math.floor(myTilesWidth);
			if (isRtl) x = myTileContainer.getX();
			myRightField.setX(x);
		}
	}
	
	/**
	 * Updates the selection underline, the side fields and the focus outline.
	 */
	private void layoutSelection()
	{
		// While the panel or a tile has focus, focus is passed to the selected tile. If no tile is
		// selected but a tile had focus, focus goes back to the panel.
		DayTile tile = mySelectedTile;
		
		ComponentHost host = getStage().getComponentHost();
		float scale = host.getScale();

		if (mySelectionUnderline != null)
		{
			mySelectionUnderline.setVisible(tile != null);
			if (tile != null) {
				mySelectionUnderline.setX(tile.getX() - tile.paddingLeft);
				mySelectionUnderline.setY(getHeight() - (int)(2 * scale));
				mySelectionUnderline.setSize(tile.getWidth() + tile.paddingLeft + tile.paddingRight, (int)(2 * scale));
			}
		}
		
		layoutMargins();
		
		if (myIsFocused || myIsTileFocused) {
			if (mySelectedTile != null) mySelectedTile.setFocused(true);
			else if (myIsTileFocused) setFocused(true);
			if (myDayOutline != null) myDayOutline.update();
		}
			
	}
	
	/**
	 * limitedDate is the start of tomorrow. For example, from noon the day after tomorrow, one
	 * step back lands on tomorrow noon, which is later than limitedDate, so that day is set. From
	 * tomorrow noon the next step lands on today, so the moment goes live instead. If it is
	 * already live, a first (non-repeated) press hands a back action to the host controller, so
	 * holding the key down does not exit.
	 */
	private void onLeft(RsKeyEvent event) {
		long dayStart = DateUtil.startOfDay(DateUtil.nowAtGmtOffset(myMoment.getTimeZone()));
		long delta = 86400000L;
		long limitedDate = dayStart + 86400000L;
		long date = myMoment.getLocalTimeMs() - delta;
		// stepping back to tomorrow or earlier returns to the live time
		if (date <= limitedDate ) {
			if (myMoment.isLive() && event.getKeyEvent().getRepeatCount() == 0) {
				getStage().getComponentHost().getController().onBackPressed();
			}
			else
			{
				myMoment.goLive();
			}
		}
		else
		{
			myMoment.setLocalDay(date);
			myMoment.apply();
		}
	}
	
	/**
	 * Has no upper limit. Once the day is beyond the strip, findSelectedDayIndex returns -1 and
	 * the selection is cleared.
	 */
	private void onRight() {
		myMoment.setLocalDay(myMoment.getLocalTimeMs() + 86400000L);
		myMoment.apply();
	}

	/**
	 * Rounds down to whole pixels, then recomputes tile visibility because every tile's position
	 * on screen has moved.
	 */
	private void reflectScrollX(float x)
	{
		myScrolledContainer.setX((float)Math.floor(x));
		updateTilesVisibility();
	}

	/**
	 * A cell visibility of 0 leaves the strip where it is. Otherwise the target moves by
	 * (myPageCellCount - 1) times that value, truncated, and is clamped to the cells that exist.
	 * Example: with 5 cells per page, index 3 and a visibility of 1, the target is 7, clamped to
	 * myDayCount - 1.
	 */
	private void revealSelectionFar() {
		if (mySwipeController == null) return;
		int index = mySelectedDayIndex;
		if (index == -1) return;
		float stepLeft = mySwipeController.getCellVisibility((float)mySelectedDayIndex);

		if (mySelectedDayIndex == -1) {
			mySwipeController.snapToCurrentCell();
			return;
		}

		if (stepLeft == 0)
		return;
		
		index = (int)(index + (myPageCellCount - 1) * stepLeft);
		if (index < 0) index = 0;
		if (index > myDayCount - 1) index = myDayCount - 1;

		mySwipeController.scrollToCell(index);
	}
	
	/**
	 * Throws when the location has no id. It returns quietly when there is no info, because
	 * updateContent needs the info time zone. This uses the timer created in doInit, so doInit
	 * must run first.
	 */
	private void update() {
		if (myLocation.getId() == null) throw new RuntimeException("locationId is null");
		
		if (myLocation.getInfo() == null) return;
		
		updateLiveDateChangeTimer();
		
		myTodayDate = myLocation.weather.forecast.createTodayDate();
		myForecastDayCount = findForecastDayCount();
		invalidateAll();
	}
	
	/**
	 * We need to update the looks for skins changes, etc.
	 */
	private void updateColor() {
		// Colours come from the stage's host, so nothing happens before the panel is staged.
		// updateContent calls this again once the side fields exist.
		if (getStage() == null) return;
		
		ComponentHost host = getStage().getComponentHost();
		
		if (myLeftField != null) {
			myLeftField.setColor(host.getColor("darkBackgroundColor"));
			myLeftField.setAlpha(host.getAlpha("darkBackgroundAlpha"));
		}

		if (myRightField != null) {
			myRightField.setColor(host.getColor("darkBackgroundColor"));
			myRightField.setAlpha(host.getAlpha("darkBackgroundAlpha"));
		}
		
		if (myDayOutline != null) {
			myDayOutline.setColor(host.getColor("focusColor"));
		}
	}

	/**
	 * For each day position it reuses the current child, then a cached tile, and only then creates
	 * a new one. Widths are floor(x + cellWidth) - floor(x), so the integer widths add up without
	 * drift. For example, with a cell width of 100.5 the tiles get 100, 101, 100, and so on.
	 */
	private void updateContent()
	{
		float timeZone = myLocation.getInfo().getTimeZone();

		long date = myTodayDate;
		int dayCount = myDayCount;
		UiControl container = myTileContainer;

		// A day count of 0 or -1 leaves any existing children in place.
		if (dayCount != -1 && dayCount != 0) // remove tiles beyond the day count
		while(container.getChildren().size() > dayCount) container.removeChild(container.getChildAt(container.getChildren().size() - 1));

		// The side fields are created once, on the first layout. Setting showSideFields later has
		// no effect.
		if (myLeftField == null) {
			if (showSideFields) {
				myLeftField = createMargin();
				myLeftField.name = "leftMargin";
				myLeftField.setHeight(myTileContainer.getHeight());
				myContent.addChild(myLeftField);
				myRightField = createMargin();
				myRightField.name = "rightMargin";
				myRightField.setHeight(myTileContainer.getHeight());
				myContent.addChild(myRightField);

				updateColor();
			}
		}

		float x = 0;

		for (int i = 0; i< dayCount; i++)
		{
			DayTile tile = null;
			if (i < container.getChildren().size())
			{
				tile = (DayTile)container.getChildAt(i);
			}
			else {
				if(i < myDayTilesCache.size()) {
					
					tile = (DayTile) myDayTilesCache.get(i);
					
				}
				else {
					
					tile = new DayTile(this);
					// Only a newly created tile gets isToday. A cached tile keeps its own index,
					// so index 0 stays the today tile.
					tile.isToday = (i == 0);
					tile.setVisible(false);
					myDayTilesCache.add(tile);
				
				}
				container.addChild(tile);
			}
			
			if (tile == null) {
				DebugLog.logSevere("ForecastPanel.updateContent(), tile is null, i=" + i + ", this.update skipped, date=" + date);
				return;
			}

			int w = (int)(Math.floor(x + myCellWidth) - Math.floor(x));
			tile.firstTile = i == 0;
			tile.lastTile = i == dayCount - 1;
			tile.setWidth(w);
			x += myCellWidth;
			tile.setHeight(myTileContainer.getHeight());
			// Example: with a limited count of 3 and 10 forecast days, tiles 3 to 9 are limited.
			// Extra tiles beyond the forecast, added to fill a page, are never marked limited.
			tile.limitedDay = myLimitedDayCount != -1 && i >= myLimitedDayCount && i < myForecastDayCount;
			Moment moment = tile.getMoment();
			moment.setTimeZone(timeZone);
			moment.setLocalDay(date);
			// Locks each tile's moment to its own day in the location's time zone, so it stays
			// separate from the panel's moment.
			moment.setLocalLock(true);
			moment.apply();
			tile.invalidateContent();
			tile.validate();

			date += 86400000L;
		}

		myTilesWidth = x;
		layoutMargins();

		myTileContainer.invalidate();
		myTileContainer.validate();

		updateTilesVisibility();
	}
	
	/**
	 * The flag stops the same key listener from being added twice. The outline's visibility
	 * follows whether keys are being listened for.
	 */
	private void updateFocusKeyListener() {
		if (getStage() == null) return;
		boolean needListen = myIsFocused || myIsTileFocused;
		if (myIsFocusKeyListened == needListen) return;
		myIsFocusKeyListened = needListen;
		
		if (myDayOutline != null) myDayOutline.setVisible(myIsFocusKeyListened);
		
		if (myIsFocusKeyListened)
			getStage().getKeyDispatcher().addListener(onKey);
		else
			getStage().getKeyDispatcher().removeListener(onKey);
	}

	/**
	 * Sets the delay to just past the next local midnight in the moment's time zone. Each tick
	 * calls update, which comes back here to set up the next day.
	 */
	private void updateLiveDateChangeTimer() {
		myLiveDateChangeTimer.stop();
		
		long timeMs = DateUtil.nowAtGmtOffset(myMoment.getTimeZone());
		long delay = findNextDateDelayMs(timeMs);
		myLiveDateChangeTimer.setDelay(delay);
		myLiveDateChangeTimer.start();
	}

	/**
	 * Returns early when the same valid index is already selected. Otherwise it moves the selected
	 * flag from the old tile to the new one, with an empty strip or index -1 giving no selection.
	 */
	private void updateSelection()
	{
		int index = findSelectedDayIndex();
		
		if (mySelectedDayIndex != -1 && mySelectedDayIndex == index) return;
		
		if (index != -1) ; else index = -1;
		DayTile tile = (index == -1) || myTileContainer.getChildren().size() == 0 ? null : (DayTile)myTileContainer.getChildAt(index);
		if (mySelectedTile == tile) return;

		if (mySelectedTile != null) {
			mySelectedTile.setSelected(false);
		}
		
		if (tile != null) {
			tile.setSelected(true);
		}
		else index = -1;
		
		mySelectedTile = tile;
		mySelectedDayIndex = index;

		// Scrolls to the new selection only when auto-swipe has been turned on.
		if (mySelectedTile != null && myIsAutoSwipeToSelection)
			revealSelectionFar();
		
		layoutSelection();
	}

	/**
	 * Pressed tiles keep the visibility they have now, and a missing child is logged instead of
	 * failing.
	 */
	private void updateTilesVisibility() {
		DisplayObjectContainer container = myTileContainer;

		for (int i = 0 ; i < myDayCount; i++) {
			DayTile tile = (DayTile)container.getChildAt(i);
			if (tile == null) {
				DebugLog.logSevere("ForecastPanel, tile missing, i=" + i);			
			}
			else if (!tile.isPressed())
				updateTileVisibility(tile);
		}
	}
	
	/**
	 * The key listener stays attached while either the panel or one of its tiles has focus.
	 */
	public void afterTileFocused(boolean value) {
		myIsTileFocused = value;
		updateFocusKeyListener();
	}

	/**
	 * Removes the global listeners that doInit added, checking Debug2.enabled the same way. It
	 * also stops the live-date timer.
	 */
	@Override
	protected void doDispose() {
		if (mySwipeController != null) {
			mySwipeController.cellChanged.removeListener(onSwipeIndexChange);
			mySwipeController.positionChanged.removeListener(onSwipeScrollX);
			mySwipeController.unbindMotion();
			mySwipeController.dispose();
			mySwipeController = null;
		}
		
		UnitManager.getInstance().dispatcher.removeListener(onUnitSystemChange);
		LocaleManager.onChanged.removeListener(onLocaleChange);
		if (Debug2.enabled)
			DateUtil.changeSignal.removeListener(onDebugGmtChange);

		if (myLiveDateChangeTimer != null) {
			myLiveDateChangeTimer.getEvent().removeListener(onLiveDateChangeTick);
			myLiveDateChangeTimer.stop();
		}	

		myLocation = null;
	}

	/**
	 * The swipe resistance uses sideMargin as it is at init time. The height is floor(scale * 70),
	 * or 48 with DPI scaling. For example, a scale of 2 gives 140.
	 */
	@Override
	protected void doInit()
	{
		mySwipeController = new SwipeController();
		mySwipeController.positionChanged.addListener(onSwipeScrollX);
		mySwipeController.cellChanged.addListener(onSwipeIndexChange);
		mySwipeController.allowMotionDrag = true;
		mySwipeController.consumed = true;
		mySwipeController.reversed = true;
		// Changing sideMargin after init does not update the resistance.
		mySwipeController.setResistance(sideMargin);
		mySwipeController.bindMotion(this);

		UnitManager.getInstance().dispatcher.addListener(onUnitSystemChange);
		LocaleManager.onChanged.addListener(onLocaleChange);
		if (Debug2.enabled)
			DateUtil.changeSignal.addListener(onDebugGmtChange);

		myLiveDateChangeTimer = new Timer(1000);
		myLiveDateChangeTimer.getEvent().addListener(onLiveDateChangeTick);

		ComponentHost host = getStage().getComponentHost();
		
		float scale = host.getScale();

		float N = 70;
		if (DisplayInfo.dpiScalingEnabled) N = 48;
		setHeight((float)Math.floor(scale * N));
	}

	/**
	 * The minimum cell is 74 * scale with DPI scaling, otherwise 94 on tablets and 114 elsewhere.
	 * Example: width 1080, scale 1, minimum 114 gives floor((1080 - 57) / 114) = 8 cells per page.
	 * The cell width is then 1080 / 8.5 ≈ 127, leaving half a cell showing at the edge, and the
	 * edge offset is about 63.5. With a fixed width, or 8 forecast days or fewer, the strip shows
	 * exactly 8 cells of 135 with no offset, even if there are fewer forecast days.
	 */
	@Override
	protected void doLayout() {
		if (!isVisible()) return;
		if (this.getStage() == null) return;
		ComponentHost host = this.getStage().getComponentHost();
		float scale = host.getScale();

		if (myIsAllInvalid || myIsSizeInvalid)
		{
			
			// Overwrites the public minCellWidth, so any value set from outside is replaced on
			// each rebuild.
			float min = minCellWidth = (float)Math.floor(74 * scale);
			if (DisplayInfo.dpiScalingEnabled) ; else {
				if (DisplayInfo.isTablet)
				min = minCellWidth = (float)Math.floor(94 * scale);
				else min = minCellWidth = (float)Math.floor(114 * scale);
				
			}
			int pageCellCount = (int) Math.floor((getWidth() - min / 2) / min);
			myDayCount = myForecastDayCount;
			float pageWidth = getWidth();
			float cellWidth = myCellWidth = pageWidth / (pageCellCount + (float) 0.5);
			float edgeOffset = cellWidth / 2;
			boolean fixedWidth = isFixedWidth;
			if (fixedWidth || myDayCount <= pageCellCount)
			{
				myDayCount = pageCellCount;
				pageWidth = getWidth();
				myCellWidth = pageWidth / pageCellCount;
				edgeOffset = 0;
			}

			if (myPageCellCount != pageCellCount)
			{
				myPageCellCount = pageCellCount;
			}

			myTileContainer.setHeight(getHeight());
			updateContent();
			myTileContainer.validate();
			
			float containerX = 0;
			// In RTL the container is anchored at the right edge. layoutMargins and
			// updateTileVisibility both depend on this.
			if (LocaleManager.isRtl) containerX = getWidth();
			myTileContainer.setX(containerX);
			
			mySwipeController.setCellCount(myDayCount);
			mySwipeController.setCellSize(myCellWidth);
			mySwipeController.setCellsPerPage(myPageCellCount);
			mySwipeController.setEdgeOffset(edgeOffset);
			mySwipeController.setCellSizeOverride(getWidth());

			updateSelection();
			revealSelectionFar();
		}
		// Runs on every layout, so the selection and focus update even when nothing was rebuilt.
		layoutSelection();
		
		// The hit area covers the whole panel, so drags that start outside a tile still reach the
		// swipe controller.
		if (getHitRect() == null)
			setHitRect(new Rectangle(0, 0, getWidth(), getHeight()));
		else {
			getHitRect().setWidth(getWidth());
			getHitRect().setHeight(getHeight());
		}
	}

	/**
	 * Only desktop builds that are not web builds get the focus outline. The listeners added here
	 * are removed in doStageRemoved. update then rebuilds the strip for the current location.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		
		if (DisplayInfo.isDesktop && !DebugLog.isWebBuild) {
			
			if (myDayOutline == null) {
				myDayOutline = new DayOutline(this);
				myDayOutline.setVisible(false);
				addChild(myDayOutline);
			}
		}
		
		getStage().getComponentHost().getEvents().addListener(onSchemeChange);
		myMoment.onChange.addListener(onMomentChange);
		myLocation.onChange.addListener(onLocationChange);
		update();
		updateFocusKeyListener();
	}

	/**
	 * Resets the key-listener flag, so updateFocusKeyListener attaches the listener again on the
	 * next stage add.
	 */
	@Override
	protected void doStageRemoved() {
		getStage().getComponentHost().getEvents().removeListener(onSchemeChange);
		myMoment.onChange.removeListener(onMomentChange);
		myLocation.onChange.removeListener(onLocationChange);
		if (myIsFocusKeyListened) {
			getStage().getKeyDispatcher().removeListener(onKey);
			myIsFocusKeyListened = false;
		}
		super.doStageRemoved();
	}

	public Location getLocation() {
		return myLocation;
	}

	public Moment getMoment() {
		return myMoment;
	}

	public DayTile getSelectedTile() {
		return mySelectedTile;
	}
	
	public UiControl getTileContainer() {
		return myTileContainer;
	}

	/**
	 * setTimeBar must have been called first.
	 */
	public int getTimeBarHeight() {
		return (int)myTimeBar.getHeight();
	}
	
	public boolean isRoundTop() {
		return myIsRoundTop;
	}

	/**
	 * Only scrolls; changing the selection is left to the moment's listener.
	 */
	public void onTileTap(DayTile tile) {
		revealSelectionFar();
	}

	public void resetPage() {
		if (mySwipeController == null) {
			DebugLog.logSevere("ForecastPanel.resetPage(), mySwipeController missing, skipped");
			return;
		}
		mySwipeController.setCurrentCell(0);
	}

	/**
	 * Reacts only to key-down and multiple-key actions. Keys other than left and right are not
	 * marked handled.
	 */
	private Listener onKey = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			RsKeyEvent event = (RsKeyEvent)e;
			int keyCode = event.getKeyEvent().getKeyCode();
			int action = event.getKeyEvent().getAction();
			
			if (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_MULTIPLE)
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
			{
				onLeft(event);
				event.handled = true;
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
			{
				onRight();
				event.handled = true;
			}
			
		}};

		private Listener onSwipeScrollX = new Listener<Event>() {
			@Override
			public void onEvent(Event event) {
				reflectScrollX(mySwipeController.getPosition());
			}};

			private Listener onSwipeIndexChange = new Listener<Event>() {
				@Override
				public void onEvent(Event event) {
				}};

				/**
				 * Every tile is detached so that all of them are re-added and reconfigured under
				 * the new unit system. The work runs through the control's thread controller.
				 */
				private Listener onUnitSystemChange = new Listener<Event>() {
					@Override
					public void onEvent(Event event) {
						getThreadController().runOnThread(() -> { dropTiles();
							invalidateAll();
							return null; });
					}};

					private Listener onLocaleChange = new Listener<Event>() {
						@Override
						public void onEvent(Event event) {
							getThreadController().runOnThread(() -> { dropTiles();
								invalidateAll();
								return null; });
						}};

						/**
						 * The debug clock can change what today is, so the today date is
						 * recomputed before the rebuild.
						 */
						private Listener onDebugGmtChange = new Listener<Event>() {
							@Override
							public void onEvent(Event event) {
								getThreadController().runOnThread(() -> {
										myTodayDate =  myLocation.weather.forecast.createTodayDate();
										dropTiles();
										invalidateAll();
										return null; });
							}};

							/**
							 * Ignores location changes unless the whole location, its info, or the
							 * weather forecast (or all weather) changed.
							 */
							private Listener onLocationChange = new Listener<Event>() {
								@Override
								public void onEvent(Event event) {
									LocationDelta d = (LocationDelta) ((ValueEvent) event).value;
									LocationWeatherDelta weather = d.weather;
									boolean need = d.all || d.info ||
											(weather != null && (weather.all || weather.forecast));
									if (!need) return;
									update();
								}};

								private Listener onMomentChange = new Listener<Event>() {
									@Override
									public void onEvent(Event event) {
										updateSelection();
									}};

									private Listener onLiveDateChangeTick = new Listener<Event>() {
										@Override
										public void onEvent(Event event) {
											update();
										}};

										private Listener onSchemeChange = new Listener<Event>() {
											@Override
											public void onEvent(Event event) {
												updateColor();
											}};

											/**
											 * When true, the strip always shows exactly one page
											 * of equal cells that fill the width.
											 */
											public boolean isFixedWidth = false;

											public int topMargin = 0;

											/**
											 * Width of each side field, also used as the swipe
											 * resistance.
											 */
											public int sideMargin = 0;
											
											public boolean showSideFields = true;

											public float minCellWidth = 150;

											private float myCellWidth;

											private float myTilesWidth;

											private BitmapSprite myLeftField;

											private BitmapSprite myRightField;

											public int background = 0xffffff;

											public float backgroundAlpha = 0.5f;

											/**
											 * Number of full cells that fit in one page width.
											 */
											private int myPageCellCount;

											public HslColor tempHsl = new HslColor();

											/**
											 * Day of the first tile; each following tile adds
											 * 86400000 ms.
											 */
											private long myTodayDate;

											private boolean myIsAutoSwipeToSelection = false;

											/**
											 * Forecast days available, whereas myDayCount is the
											 * number of tiles laid out. It can be larger when one
											 * page is padded with extra tiles.
											 */
											private int myForecastDayCount = 0;

											private int myDayCount = 0;

											/**
											 * -1 means no tile is selected.
											 */
											private int mySelectedDayIndex = -1;

											private DayTile mySelectedTile;

											/**
											 * -1 turns off limited-day marking.
											 */
											private int myLimitedDayCount = -1;

											private SwipeController mySwipeController;

											private DisplayObjectContainer myContentContainer;

											private DisplayObjectContainer myScrolledContainer;

											private boolean myIsRoundTop = false;

											private UiControl myTimeBar;

											private DisplayObjectContainer myContent;

											private BitmapSprite mySelectionUnderline;

											public WeatherIcon smallWeatherIconMc;

											private DayOutline myDayOutline;

											private UiControl myTileContainer;

											private boolean myIsTileFocused = false;

											private Timer myLiveDateChangeTimer;

											private boolean myIsFocusKeyListened = false;

											/**
											 * Turning it on scrolls to the current selection
											 * straight away.
											 */
											public void setAutoSwipeToSelection(boolean value)
											{
												if (myIsAutoSwipeToSelection == value) return;
												myIsAutoSwipeToSelection = value;
												if (value)
													revealSelectionFar();
											}

											/**
											 * When the panel gains focus with a tile selected,
											 * focus goes to that tile instead of the panel.
											 */
											@Override
											public void setFocused(boolean value) {
												if (myIsFocused == value) return;
												if (!value)
													super.setFocused(false);
												else {
													if (mySelectedTile == null)
														super.setFocused(true);
													else mySelectedTile.setFocused(true);
												}
												updateFocusKeyListener();
												invalidate();
											}

											/**
											 * Tiles are detached so that updateContent re-adds
											 * them and applies the new limited flags.
											 */
											public void setLimitedDayCount(int value)
											{
												if (myLimitedDayCount == value) return;
												myLimitedDayCount = value;
												invalidate();
												dropTiles();
											}

											public void setRoundTop(boolean roundTop) {
												
												if (myIsRoundTop == roundTop) return;
												myIsRoundTop = roundTop;
												invalidateAll();
												dropTiles();
											}

											public void setTimeBar(UiControl timeBar) {
												myTimeBar = timeBar;
											}

											/**
											 * doLayout does nothing while the panel is hidden, so
											 * showing it calls update to rebuild, but only once it
											 * has a parent.
											 */
											@Override
											public void setVisible(boolean value)
											{
												if (isVisible() == value) return;
												super.setVisible(value);
												if (parent == null) return;
												if (value) update();
											}

											/**
											 * Converts the tile's x to panel coordinates; in RTL
											 * the panel width is used in place of the container x,
											 * which has that value. A tile is visible if any part
											 * of it lies within 0 to the panel width. Example:
											 * width 1000, a tile at -50 that is 127 wide has its
											 * right edge at 77, so it is visible. A tile that
											 * becomes visible is validated.
											 */
											public void updateTileVisibility(DayTile tile)
											{
												float x = myScrolledContainer.getX() + myTileContainer.getX() + tile.getX();
												if (LocaleManager.isRtl) x = myScrolledContainer.getX()  + getWidth() + tile.getX();
												float right = x + tile.getWidth();

												float leftGap = 0;

												boolean v = false;
												if (!(right < -leftGap || x > getWidth() - leftGap))
													v = true;

												if (tile.isVisible() != v) {
													tile.setVisible(v);
													if (v) tile.validate();
												}
											}}
