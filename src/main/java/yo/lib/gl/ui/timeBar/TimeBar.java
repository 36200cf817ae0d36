/*
 * A horizontal time scrubber that maps moments of the selected day to x positions and back. It
 * hosts time, weather and temperature layers with a cursor, and lets the user move the shared
 * Moment by dragging, tapping or pressing left and right D-pad keys. Input handlers change the
 * Moment's local time, and its change signal repositions the cursor through updateCursor;
 * getXForTime and getTimeForX are the paired mappings that layout and input both rely on.
 * Stage-bound listeners are added in doStageAdded and removed in doStageRemoved, and the three
 * HudAwareSkins must be set before doInit. A sixty-second timer refreshes the cursor and redraws
 * the bar.
 */
package yo.lib.gl.ui.timeBar;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.events.Signal;
import app.events.ValueEvent;
import app.render.BitmapSprite;
import app.render.RsKeyEvent;
import app.render.RsMotionEvent;
import app.render.TextureSprite;

import app.landscape2.Engine;

import rs.lib.gl.control.Button2;
import rs.lib.gl.control.FocusManager;
import rs.lib.gl.control.HudAwareSkin;
import rs.lib.gl.control.UiControl;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.core.Debug2;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.s.host.ComponentHost;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.Timer;
import rs.lib.time.DateChangeMonitor;
import rs.lib.time.Moment;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.moment.MomentModel;

public class TimeBar extends UiControl {

    /**
     * Step for a single key press: 1,800,000 ms is half an hour, used when the key's repeat count
     * is 0.
     */
    private static final long KEY_PRESS_DELTA_MS = 1800000L;
    /**
     * Step while a key is held (repeat count above 0): one hour per repeated event.
     */
    private static final long KEY_SCROLL_DELTA_MS = 3600000L;
    /**
     * Local "now" captured at touch start; any drag or tap target at or before it makes the moment
     * go live instead of being set.
     */
    private long myCurrentTime;
    private DateChangeMonitor myDateChangeMonitor;
    /**
     * Anchor time for the gesture: the time under the finger at touch down, taken again from the
     * current point once a horizontal drag starts.
     */
    private long myDragStartLocalMs;
    /**
     * Null when no gesture is in progress, which makes onMove and onTouchEnd return early.
     */
    private Point2 myDragStartPoint;
    private Button2 myLimitedButton;
    private DisplayObject myMidnightSeparator;
    private HudAwareSkin mySeparatorSkin;
    private DisplayObject mySkin;
    private HudAwareSkin myTodaySkin;
    /**
     * Pixel gap between today's and tomorrow's sections, recomputed at every layout as 12 × UI
     * scale.
     */
    private float myTomorrowGapWidth;
    private HudAwareSkin myTomorrowSkin;
    /**
     * Marks each motion event consumed until a horizontal drag has begun. The check runs before
     * dispatch, so the move that starts the drag is still consumed, and later moves are not.
     */
    private Listener<Event> onMotionSignal = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            RsMotionEvent e = (RsMotionEvent) event;
            if (!myIsDragged) {
                e.consumed = true;
            }
            if (e.isDown()) {
                onTouchBegan(e);
            } else if (e.isMove()) {
                onMove(e);
            } else if (e.isUp()) {
                onTouchEnd(e);
            }
        }
    };
    
    private Listener<Event> onSchemeChange = event -> updateColor();
    /**
     * While time passes, the cursor follows the clock and every layer redraws.
     */
    private Listener<Event> onMinuteTick = event -> {
        updateCursor();
        invalidateAll();
    };

    /**
     * Any change to the moment moves the cursor and redraws the time layer's live mark.
     */
    private Listener<Event> onMomentChange = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            myTimeLayer.invalidateLiveMark();
            updateCursor();
        }
    };
    
    /**
     * Only full, weather, home, switched or info changes of the location trigger a full redraw;
     * other deltas are ignored.
     */
    private Listener<Event> onLocationChange = event -> {
        LocationDelta delta = (LocationDelta)((ValueEvent) event).value;
        if (delta.all || delta.weather != null || delta.home || delta.switched || delta.info) {
            invalidateAll();
        }
    };

    /**
     * Fired by the DateChangeMonitor when the date changes; the moment is updated and every layer
     * is redrawn, because the day mapping shifts.
     */
    private Listener<Event> onDateChange = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            updateCursor();
            myTimeLayer.invalidate();
            myTemperatureLayer.invalidate();
            myWeatherLayer.invalidate();
            myMoment.update();
            invalidateAll();
        }
    };

    /**
     * The update is queued on the thread controller instead of being run inside the signal
     * callback.
     */
    private Listener<Event> onDebugGmtChange = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            getThreadController().queueEvent(() -> {
            myMoment.update();
            updateCursor();
            myTimeLayer.invalidateLiveMark();
            return null;
            });
        }
    };

    /**
     * Registered on the stage only while focus is inside this control (see
     * updateFocusKeyListener).
     */
    private Listener<Event> onKey = event -> {
        RsKeyEvent e = (RsKeyEvent) event;
        int keyCode = e.getKeyEvent().getKeyCode();
        int action = e.getKeyEvent().getAction();
        // 0 = ACTION_DOWN, 2 = ACTION_MULTIPLE
        if (action != 0 && action != 2) return;
        // 21 = KEYCODE_DPAD_LEFT, 22 = KEYCODE_DPAD_RIGHT
        if (keyCode == 21) {
            onLeft(e);
            e.handled = true;
        } else if (keyCode == 22) {
            onRight(e);
            e.handled = true;
        }
    };


    /**
     * Shortest span of hours that today's remaining part is spread over. With the default 15, at
     * 20:00 the four remaining hours still use the scale of 15 hours across the usable width.
     */
    private float myMinimalHoursToFillScreen = 15;
    /**
     * Lower bound for the x where today's section ends, set to 80 × scale in doLayout so a nearly
     * finished day still keeps visible room.
     */
    private float myMinTodayEndX = 0;

    public float gap = 8;
    private float myLight = -1;
    private MomentModel myMomentModel;
    private Moment myMoment;
    /**
     * Inset on both sides; the usable width for hours is getWidth() - 2 × sideMargin throughout
     * the mappings.
     */
    public float sideMargin = 50;
    private Timer myLiveMinuteTimer;
    private DisplayObjectContainer myContentContainer;
    private DisplayObjectContainer myContent;
    private TimeLayer myTimeLayer;
    private WeatherLayer myWeatherLayer;
    private Location myLocation;
    private TemperatureLayer myTemperatureLayer;

    private boolean myIsDragged = false;
    /**
     * Set when vertical movement passes the touch slop before a horizontal drag has begun, and
     * from then on blocks horizontal dragging for the rest of that gesture.
     */
    private boolean myIsVerticalDragged = false;
    /**
     * Pixels per hour, frozen at touch start so the scale stays fixed for the whole gesture.
     */
    private float myDragHourToXFactor = 1;
    /**
     * Number of days ahead from which the forecast counts as limited; -1 turns the limit off.
     */
    private int myLimitedDayCount = -1;
    /**
     * Mirrors whether onKey is currently on the stage's key signal, so adding and removing happen
     * only once each.
     */
    private boolean myIsFocusKeyListened = false;
    private boolean myIsTomorrowVisible = false;
    private TimeBarCursor myCursor;
    /**
     * Dispatched with null at the end of each touch that is not a cancel and has a recorded start
     * point.
     */
    public Signal onDragFinish;

    /**
     * Builds the tree container > content > time, weather and temperature layers, with the cursor
     * added last so it draws on top. Skins are inserted later at index 0, beneath the layers.
     */
    public TimeBar(Location location, MomentModel momentModel) {
        name = "TimeBar";
        supportsRtl = true;
        myLocation = location;
        myMomentModel = momentModel;
        myMoment = new Moment();
        setInteractive(true);
        setFocusable(true);

        // Ticks every 60,000 ms, once per minute.
        myLiveMinuteTimer = new Timer(60000L);
        myLiveMinuteTimer.getOnTick().add(onMinuteTick);
        myContentContainer = new DisplayObjectContainer();
        myContent = new DisplayObjectContainer();
        myContentContainer.addChild(myContent);
        addChild(myContentContainer);
        myTimeLayer = new TimeLayer(this);
        myContent.addChild(myTimeLayer);
        myWeatherLayer = new WeatherLayer(this);
        myContent.addChild(myWeatherLayer);
        myTemperatureLayer = new TemperatureLayer(this);
        myContent.addChild(myTemperatureLayer);
        myCursor = new TimeBarCursor(this);
        myContent.addChild(myCursor);
        startTouchListening();
        validateMinuteTimer();
        onDragFinish = new Signal<>();
    }

    /**
     * Built lazily from doLayout, because it needs the stage's UI scale. The button is disabled,
     * so it only displays a notice with a lock icon at 0.2 alpha beside the label.
     */
    private Button2 createLimitedButton() {
        float scale = getStage().getUiManager().getScale();
        Button2 button = new Button2();
        button.setEnabled(false);
        button.name = "yo-transparent-button";
        button.getLabel().setText(LocaleManager.getString("Weather forecast is limited"));
        TextureAtlas atlas = Engine.getInstance().uiAtlas;
        TextureSprite bitmapImage = new TextureSprite(atlas.getRegion("lock"));
        bitmapImage.setAlpha(0.2f);
        button.setPendingContent(bitmapImage);
        button.setSpacing(5 * scale);
        button.setAlignment(Button2.ALIGN_RIGHT);
        return button;
    }

    /**
     * Draws a dashed vertical line of five white bars over the control's height. For h = 100:
     * segment 20, bar 13, space 6, so bars start at y = 3, 22, 41, 60 and 79. The pivot at (w/2,
     * h) lets callers place it by its bottom centre.
     */
    private DisplayObject createMidnightSeparator() {
        DisplayObjectContainer container = new DisplayObjectContainer();
        float scale = getStage().getUiManager().getScale();

        float w = 2.5f * scale;
        float h = getHeight();

        int N = 5;
        float segment = h / N;
        int size = (int) (segment * 2 / 3);
        int space = (int) (segment * 1 / 3);

        int y = space / 2;
        for (int k = 0; k < N; k++) {
            BitmapSprite bitmapSprite = new BitmapSprite();
            bitmapSprite.setWidth(w);
            bitmapSprite.setHeight(size);
            bitmapSprite.setColor(0xffffff);
            bitmapSprite.setY(y);
            y += size + space;
            container.addChild(bitmapSprite);

        }

        container.setPivotX(w / 2);
        container.setPivotY(h);
        return container;
    }

    /**
     * Returns pixels per hour for the day scale. With a usable width of 900 at 06:00 today, 18
     * hours remain (more than 15), giving 50 px/h; at 20:00 only 4 remain, so 15 is used and the
     * result is 60 px/h. Any other day uses 900/24 = 37.5.
     */
    private float findDayHourToXFactor() {
        if (!myMoment.isToday()) {
            return (getWidth() - sideMargin * 2) / 24;
        }
        float h = DateUtil.getHoursFraction(myMoment.getLocalRealTimeMs());
        float minH = myMinimalHoursToFillScreen;
        float hours = 24 - h > minH ? 24 - h : minH;
        return (getWidth() - sideMargin * 2) / hours;
    }

    /**
     * Tomorrow always spans a full 24 hours across the usable width.
     */
    private float findTomorrowHourToXFactor() {
        return (getWidth() - sideMargin * 2) / 24;
    }
    
    /**
     * Steps the moment back. If the result is still after real now it is set. Otherwise a fresh
     * press on an already live moment moves focus to the control on the left, and any other case
     * snaps the moment to live.
     */
    private void onLeft(RsKeyEvent e) {
        long ct = DateUtil.getLocalNowMs(myMoment.getTimeZone());
        long delta = e.getKeyEvent().getRepeatCount() == 0 ? KEY_PRESS_DELTA_MS : KEY_SCROLL_DELTA_MS;
        long localMs = myMoment.getLocalTimeMs() - delta;
        if (localMs > ct) {
            myMoment.setLocalTimeMs(localMs);
        } else {
            if (myMoment.isLive() && e.getKeyEvent().getRepeatCount() == 0) {
                ((FocusManager) getStage().getUiManager().getController()).moveFocusLeft();
            } else {
                myMoment.goLive();
            }
        }
    }

    /**
     * Converts the pointer to local coordinates, then decides between a vertical gesture and a
     * horizontal drag using the touch slop. A drag moves the moment by dx at the frozen px/h
     * scale.
     */
    private void onMove(RsMotionEvent e) {
        boolean rtl = supportsRtl && LocaleManager.isRtl;
        Point2 point = new Point2(e.getX(), e.getY());
        globalToLocal(point, point);
        if (myDragStartPoint == null) {
            return;
        }
        float dxf = point.getX() - myDragStartPoint.getX();
        float dyf = point.getY() - myDragStartPoint.getY();
        if (!myIsDragged && Math.abs(dyf) > DisplayInfo.touchSlop) {
            myIsVerticalDragged = true;
        }
        float width = getWidth();
        if (!myIsDragged && !myIsVerticalDragged && Math.abs(dxf) > DisplayInfo.touchSlop) {
            myIsDragged = true;
            // The anchor time is taken again at the point where the drag begins.
            myDragStartLocalMs = getTimeForX(point.getX());
        }
        if (!myIsDragged) {
            return;
        }
        float dx = rtl ? -dxf : dxf;
        // 3.6E06 is milliseconds per hour: at 50 px/h, dx = 100 gives 2 h, or 7,200,000 ms. In RTL
        // dx is negated, so dragging left moves forward.
        long deltaMs = (long) ((dx / myDragHourToXFactor) * 3.6E06F);
        long localMs = myDragStartLocalMs + deltaMs;
        DebugLog.logInfo("dx=" + dx + ", localMs, hours=" + (localMs % 86400000L / 3.6E06F));
        // Targets at or before the "now" captured at touch start are clamped to the live moment.
        if (localMs > myCurrentTime) {
            getMoment().setLocalTimeMs(localMs);
        } else {
            getMoment().goLive();
        }
        getMoment().apply();
    }

    /**
     * Steps forward by the same half-hour or one-hour amounts as onLeft, with no upper bound
     * checked here.
     */
    private void onRight(RsKeyEvent e) {
        long delta = e.getKeyEvent().getRepeatCount() == 0 ? KEY_PRESS_DELTA_MS : KEY_SCROLL_DELTA_MS;
        myMoment.setLocalTimeMs(myMoment.getLocalTimeMs() + delta);

    }

    /**
     * Starts a gesture: clears both drag flags, records the local start point, now and the anchor
     * time under the finger, and freezes the px/h factor for onMove.
     */
    private void onTouchBegan(RsMotionEvent e) {
        boolean rtl = supportsRtl && LocaleManager.isRtl;
        myIsDragged = false;
        myIsVerticalDragged = false;
        Point2 point = new Point2(e.getX(), e.getY());
        globalToLocal(point, point);
        myDragStartPoint = point;
        myCurrentTime = DateUtil.getLocalNowMs(getMoment().getTimeZone());
        myDragStartLocalMs = getTimeForX(myDragStartPoint.getX());
        myDragHourToXFactor = findDayHourToXFactor();
    }

    /**
     * A cancel skips everything here, including the flag reset and the onDragFinish dispatch.
     */
    private void onTouchEnd(RsMotionEvent e) {
        boolean rtl = supportsRtl && LocaleManager.isRtl;
        // 3 = MotionEvent.ACTION_CANCEL
        if (e.getMotionEvent().getAction() != 3) {
            if (myDragStartPoint == null) return;
            Point2 point = new Point2(e.getX(), e.getY());
            globalToLocal(point, point);
            // A tap that became neither drag sets the moment to the anchor time under the touch
            // point, shifted by the press-to-release offset as a fraction of a full day.
            if (!myIsDragged && !myIsVerticalDragged) {
                float width = getWidth() - sideMargin * 2;
                long deltaMs;
                int direction = rtl ? -1 : 1;
                // 8.64E07 is milliseconds per day: with a usable width of 900, a 9 px shift adds
                // 1% of a day, which is 864,000 ms (14.4 min).
                deltaMs = (long) (direction * (point.getX() - myDragStartPoint.getX()) / width * 8.64E07F);
                long localMs = myDragStartLocalMs + deltaMs;

                if (localMs > myCurrentTime) {
                    getMoment().setLocalTimeMs(localMs);
                } else {
                    getMoment().goLive();
                }
                getMoment().apply();
            }
            // Gesture state is reset so that later moves are ignored until the next touch down.
            myIsDragged = false;
            myIsVerticalDragged = false;
            myDragStartPoint = null;
            onDragFinish.dispatch(null);
        }

    }

    /**
     * Reads colours from the stage's UI scheme, so it does nothing when the control is off stage.
     * Time labels turn full white at full opacity while focus is inside the control, and otherwise
     * use the minor colour with the scheme alpha.
     */
    private void updateColor() {
        if (getStage() == null) return;
        ComponentHost scheme = getStage().getUiManager();
        int minorColor = scheme.getColor("minorColor");
        float alpha = scheme.getFloat("alpha");
        myTemperatureLayer.setColor(minorColor);
        myTemperatureLayer.setAlpha(alpha);
        myWeatherLayer.setColor(0xffffff);
        myWeatherLayer.setAlpha(alpha);
        DisplayObject tc = myTimeLayer.getTxtContainer();
        tc.setColor(isFocusPartOfMe() ? 0xffffff : minorColor);
        tc.setAlpha(isFocusPartOfMe() ? 1 : alpha);
        if (myMidnightSeparator != null) {
            myMidnightSeparator.setColor(minorColor);
            myMidnightSeparator.setAlpha(alpha);
        }

    }

    /**
     * Puts the cursor at the x of the moment's local time, floored to a whole pixel and then
     * mirrored for RTL. It is vertically centred on the time layer, raised by one scaled pixel. It
     * needs the stage for the scale.
     */
    private void updateCursor() {
        if (getStage() == null) return;
        float scale = getStage().getUiManager().getScale();
        myCursor.setLive(myMoment.isLive());
        myCursor.validate();
        long localMs = myMoment.getLocalTime();
        float x = getXForTime(localMs);
        myCursor.setX(rtl((float) Math.floor(x)));
        myCursor.setY((float) Math.floor(myTimeLayer.getY() + myTimeLayer.getHeight() / 2) - 1 * scale);

    }

    /**
     * Adds or removes onKey only when the focus state differs from myIsFocusKeyListened, so
     * repeated calls never register the listener twice.
     */
    private void updateFocusKeyListener() {
        if (getStage() == null) return;
        boolean focused = isFocusPartOfMe();
        if (myIsFocusKeyListened == focused) return;
        myIsFocusKeyListened = focused;
        if (focused) {
            getStage().getOnKey().add(onKey);
        } else {
            getStage().getOnKey().removeListener(onKey);
        }
    }

    /**
     * The minute timer runs only while the moment is live.
     */
    private void validateMinuteTimer() {
        if (myMoment.isLive()) {
            myLiveMinuteTimer.start();
        } else {
            myLiveMinuteTimer.stop();
        }
    }


    /**
     * Refreshes the key listener, time labels and colours after the cursor's focus changes.
     */
    public void afterCursorFocused(boolean value) {
        updateFocusKeyListener();
        myTimeLayer.invalidate();
        updateColor();
    }

    /**
     * Releases what the control owns: the cursor, the minute timer and its listener, and touch
     * listening. Stage-bound listeners are handled in doStageRemoved.
     */
    @Override
    protected void doDispose() {
        if (!myCursor.isDisposed()) myCursor.dispose();
        myCursor = null;
        myLiveMinuteTimer.getOnTick().removeListener(onMinuteTick);
        myLiveMinuteTimer.stop();
        myLiveMinuteTimer = null;
        stopTouchListening();
        myMoment = null;
        myLocation = null;
    }

    /**
     * Each skin is inserted at index 0, so the final order from the bottom is separator, tomorrow,
     * today, then the layers. All three skins must be set before this runs.
     */
    @Override
    protected void doInit() {
        super.doInit();
        myContent.addChildAt(myTodaySkin, 0);
        myContent.addChildAt(myTomorrowSkin, 0);
        myContent.addChildAt(mySeparatorSkin, 0);
    }

    @Override
    protected void doLayout() {
        super.doLayout();

        float scale = getStage().getUiManager().getScale();

        // Refreshed on every layout, before the invalidation check, because the mappings read it.
        myTomorrowGapWidth = 12 * scale;

        // The remaining layout work runs only when everything or the size is invalid.
        if (!myIsAllInvalid && !myIsSizeInvalid) return;
        if (mySkin != null) {
            DisplayUtil.setSize2(mySkin, getWidth(), getHeight());
        }

        myMinTodayEndX = 80 * scale;

        // Weather sits at the top, offset by barGap; the time layer sits at the bottom;
        // temperature sits just above the time layer and overlaps it by barGap.
        float barGap = 2 * scale;
        myWeatherLayer.setWidth(getWidth());
        myWeatherLayer.validate();
        myWeatherLayer.setX(0);
        myWeatherLayer.setY((float) Math.floor( barGap));
        myTimeLayer.setWidth(getWidth());
        myTimeLayer.validate();
        myTimeLayer.setX(0);
        myTimeLayer.setY((float) Math.floor(getHeight() - myTimeLayer.getHeight()));
        myTemperatureLayer.setWidth(getWidth());
        myTemperatureLayer.apply();
        myTemperatureLayer.setX(0);
        myTemperatureLayer.setY((float) Math.floor(myTimeLayer.getY() - myTemperatureLayer.getHeight() + barGap));
        long localMs = myMoment.getLocalTime();
        long ct = DateUtil.getLocalNowMs(myMoment.getTimeZone());
        // Limited when the selected day is at least myLimitedDayCount days from today; with a
        // count of 3, a moment three days ahead shows the notice.
        boolean isLimitedNow = myLimitedDayCount != -1 && DateUtil.getDayDelta(localMs, ct) >= myLimitedDayCount;

        int todayBarWidth = (int) getWidth();
        mySeparatorSkin.setVisible(false);
        myTomorrowSkin.setVisible(myMoment.isToday() && myIsTomorrowVisible);
        // A split view is used only when the moment is today and tomorrow is enabled; then today's
        // skin ends before the next midnight and tomorrow's skin starts there.
        if (myMoment.isToday() && myIsTomorrowVisible) {
            if (myMidnightSeparator == null) {
                myMidnightSeparator = createMidnightSeparator();
                myContent.addChild(myMidnightSeparator);
            }
            myMidnightSeparator.setVisible(false);

            // Start of the next local day, whose x marks where tomorrow's section begins.
            long tomorrowMs = DateUtil.getDayStartMs(ct) + 86400000L;
            float x = getXForTime(tomorrowMs);
            // Today's skin stops one gap and one margin short of midnight's x, and the separator
            // is centred inside that gap.
            todayBarWidth = (int) (x - sideMargin - myTomorrowGapWidth);
            myMidnightSeparator.setX(x - sideMargin - myTomorrowGapWidth / 2);
            myMidnightSeparator.setY(getHeight());

            mySeparatorSkin.setX(0);
            DisplayUtil.setSize2(mySeparatorSkin, getWidth(), getHeight());
            // The tomorrow skin shows only if its start lies within the control's width. It
            // extends 32 × scale past the right edge.
            myTomorrowSkin.setVisible(x - sideMargin < getWidth());
            int tomorrowX = (int) (x - sideMargin);
            myTomorrowSkin.setX(tomorrowX);
            myTomorrowSkin.setY(4 * scale);
            DisplayUtil.setSize2(myTomorrowSkin, getWidth() - tomorrowX + 32 * scale, getHeight() - 4 * scale);

        } else {
            if (myMidnightSeparator != null) {
                myMidnightSeparator.setVisible(false);
            }
        }
        DisplayUtil.setSize2(myTodaySkin, todayBarWidth, getHeight());
        // The notice button is created on first need, centred horizontally, and centred vertically
        // between the top and the bottom of the temperature layer.
        if (isLimitedNow) {
            if (myLimitedButton == null) {
                myLimitedButton = createLimitedButton();
                addChild(myLimitedButton);
            }
            myLimitedButton.validate();
            myLimitedButton.setX(getWidth() / 2 - myLimitedButton.getWidth() / 2);
            myLimitedButton.setY((myTemperatureLayer.getY() + myTemperatureLayer.getHeight()) / 2 - myLimitedButton.getHeight() / 2);
        }
        if (myLimitedButton != null) {
            myLimitedButton.setVisible(isLimitedNow);
        }
        // Runs last, because the cursor's y depends on the time layer's final position.
        updateCursor();
    }

    /**
     * Attaches the scheme, date-change, moment, location and (debug builds only) GMT listeners. A
     * new DateChangeMonitor is created on each attach, and doStageRemoved disposes it.
     */
    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        getStage().getUiManager().getOnSchemeChange().add(onSchemeChange);
        myDateChangeMonitor = new DateChangeMonitor(myMoment);
        myDateChangeMonitor.changeSignal.add(onDateChange);
        myMoment.changeSignal.add(onMomentChange);
        myLocation.onChange.add(onLocationChange);
        if (Debug2.enabled) DateUtil.changeSignal.add(onDebugGmtChange);
        updateFocusKeyListener();
        updateColor();
    }

    /**
     * Undoes every registration made in doStageAdded, using the same Debug2 condition, and calls
     * super last while getStage() is still available.
     */
    @Override
    protected void doStageRemoved() {
        getStage().getUiManager().getOnSchemeChange().removeListener(onSchemeChange);
        if (myIsFocusKeyListened) {
            getStage().getOnKey().removeListener(onKey);
            myIsFocusKeyListened = false;
        }
        myDateChangeMonitor.changeSignal.removeListener(onDateChange);
        myDateChangeMonitor.dispose();
        myDateChangeMonitor = null;
        myMoment.changeSignal.removeListener(onMomentChange);
        if (Debug2.enabled) DateUtil.changeSignal.removeListener(onDebugGmtChange);
        myLocation.onChange.removeListener(onLocationChange);
        super.doStageRemoved();
    }

    public TimeBarCursor getCursor() {
        return myCursor;
    }

    /**
     * Integer-truncated pixel width of the visible day span. Today at 20:00 with a usable width of
     * 900 and a minimum of 15 hours, it is 900 × 4 / 15 = 240; earlier today, or on another day,
     * it is the full 900.
     */
    public float getDayWidth() {
        Moment moment = getMoment();
        float out;
        if (!moment.isToday()) {
            out = (int) (getWidth() - sideMargin * 2);
        } else {
            float localH = DateUtil.getHoursFraction(DateUtil.getLocalNowMs(moment.getTimeZone()));
            boolean inTheFuture = localH < 24 - myMinimalHoursToFillScreen;
            if (inTheFuture) {
                out = (int) (getWidth() - sideMargin * 2);
            } else {
                float H = 24 - localH;
                out = (int) ((getWidth() - sideMargin * 2) * H / myMinimalHoursToFillScreen);
            }
        }
        return out;
    }

    public int getLimitedDayCount() {
        return myLimitedDayCount;
    }

    public Location getLocation() {
        return myLocation;
    }

    public float getMinimalHoursToFillScreen() {
        return myMinimalHoursToFillScreen;
    }

    public Moment getMoment() {
        return myMoment;
    }

    public MomentModel getMomentModel() {
        return myMomentModel;
    }

    public TemperatureLayer getTemperatureLayer() {
        return myTemperatureLayer;
    }

    /**
     * Inverse of getXForTime. Another day maps linearly from its start. Today with more than the
     * minimum hours left maps from now over the remaining hours. Otherwise it uses the fixed
     * minimum-hour scale, with a gap zone and a tomorrow zone after today's end.
     */
    public long getTimeForX(float x) {
        Moment moment = getMoment();
        long localMs = DateUtil.getLocalNowMs(moment.getTimeZone());
        long currentMs = moment.getLocalDayStartMs();
        float dayWidth = getDayWidth();
        if (!moment.isToday()) {
            return (long) (currentMs + ((x - sideMargin) * 8.64E07F) / dayWidth);
        }

        float hours = DateUtil.getHoursFraction(localMs);

        boolean inTheFuture = hours < 24 - myMinimalHoursToFillScreen;
        if (inTheFuture) {
          return (long) (localMs + ((x - sideMargin) * (24 - hours) / dayWidth * 3.6E06F));
        }

        float hourToXFactor = (getWidth() - sideMargin * 2) / myMinimalHoursToFillScreen;

        // today hours
        float h = 24 - hours;
        // today width
        float todayWidth = h * hourToXFactor;
        float todayEndX = sideMargin + todayWidth;
        todayEndX = todayEndX < myMinTodayEndX ? myMinTodayEndX : todayEndX;
        // x of "now": when tomorrow is shown, today ends at todayEndX; otherwise today is
        // right-aligned to the margin. Example: width 1000, margin 50, 20:00, giving 60 px/h and
        // todayEndX 290, so the origin is 50 and x = 170 gives 22:00.
        float timeOriginX = myIsTomorrowVisible ? todayEndX - todayWidth : getWidth() - sideMargin - todayWidth;
        if (x < todayEndX || !myIsTomorrowVisible) {
            return (long) (localMs + (x - timeOriginX) * 3.6E06F / hourToXFactor);
        }
        float sideMargin2 = sideMargin;

        // Any x in the gap between today's end and tomorrow's start maps to exactly tomorrow's
        // midnight.
        float separateX = todayEndX + sideMargin2 + myTomorrowGapWidth + sideMargin2;
        if (x < separateX) {
            return currentMs + 86400000L;
        }
        float tomorrowToXFactor = findTomorrowHourToXFactor();
        float tomorrowX = x - separateX;
        // Past the gap, x maps at tomorrow's 24-hour scale, counted from today's start plus 24 h.
        return (long) (currentMs + (24 + tomorrowX / tomorrowToXFactor) * 3.6E06F);
    }

    public TimeLayer getTimeLayer() {
        return myTimeLayer;
    }

    public WeatherLayer getWeatherLayer() {
        return myWeatherLayer;
    }

    /**
     * Returns the x for a local time, using the same zones as getTimeForX, so the two stay inverse
     * and need to be changed together.
     */
    public float getXForTime(long time) {
        Moment moment = getMoment();
        if (!moment.isToday()) {
            // Another day: the fraction of that day times the usable width, after the left margin.
            float dayF = (time - moment.getLocalDayStartMs()) / 3.6E06F / 24;
            return sideMargin + (getWidth() - sideMargin * 2) * dayF;
        }

        long localMs = DateUtil.getLocalNowMs(moment.getTimeZone());
        long todayMs = DateUtil.getDayStartMs(localMs);

        float hours = DateUtil.getHoursFraction(localMs);

        float localTimeHours = (time - localMs) / 3.6E06F;

        float outX = sideMargin;

        boolean inTheFuture = hours < 24 - myMinimalHoursToFillScreen;
        if (inTheFuture) {
            long offscreenMs = todayMs + 86400000L;
            // While more than the minimum hours remain today, times from tomorrow on are pushed
            // past the right edge, out of view.
            if (time >= offscreenMs) {
                return getWidth() + sideMargin * 2 + myTomorrowGapWidth;
            }
            return outX + (localTimeHours / (24 - hours)) * (getWidth() - sideMargin * 2);
        }

        float hourToXFactor = (getWidth() - sideMargin * 2) / myMinimalHoursToFillScreen;

        // today hours
        float h = 24 - hours;
        // today width
        float todayWidth = h * hourToXFactor;
        float todayEndX = sideMargin + todayWidth;

        todayEndX = todayEndX < myMinTodayEndX ? myMinTodayEndX : todayEndX;

        // Tomorrow times are placed after today's end, two margins and the gap, at 24-hour scale
        // from midnight.
        if (time >= todayMs + 86400000L && myIsTomorrowVisible) {
            float tomorrowToXFactor = findTomorrowHourToXFactor();
            float separateX = todayEndX + sideMargin * 2 + myTomorrowGapWidth;
            float tomorrowX = (localTimeHours - h) * tomorrowToXFactor;
            return separateX + tomorrowX;
        }

        float timeOriginX = myIsTomorrowVisible ? todayEndX - todayWidth : getWidth() - sideMargin - todayWidth;

        return timeOriginX + localTimeHours * hourToXFactor;
    }

    /**
     * Passes full invalidation to the three layers before invalidating the bar itself; the
     * weather-layer check skips that while the layer does not yet exist.
     */
    @Override
    public void invalidateAll() {
        if (myWeatherLayer != null) {
            myWeatherLayer.invalidateAll();
            myTemperatureLayer.invalidateAll();
            myTimeLayer.invalidateAll();
        }
        super.invalidateAll();
    }

    public boolean isTomorrowVisible() {
        return myIsTomorrowVisible;
    }

    /**
     * Mirrors x around the control's width when the RTL locale is active.
     */
    public float rtl(float x) {
        return (supportsRtl && LocaleManager.isRtl) ? getWidth() - x : x;
    }

    /**
     * Sends a focus change to the cursor, redraws the time labels and updates the key listener.
     */
    @Override
    public void setFocused(boolean value) {
        if (myIsFocused == value) return;
        myCursor.setFocused(value);
        myTimeLayer.invalidate();
        updateFocusKeyListener();
    }

    /**
     * Stores the light value and recolours.
     */
    public void setLight(int value) {
        if (myLight == value) return;
        myLight = value;
        updateColor();
    }

    public void setLimitedDayCount(int value) {
        if (myLimitedDayCount == value) return;
        myLimitedDayCount = value;
        invalidate();
    }

    /**
     * The minimum changes the today scale, so every layer is redrawn.
     */
    public void setMinimalHoursToFillScreen(float value) {
        if (myMinimalHoursToFillScreen == value) return;
        myMinimalHoursToFillScreen = value;
        invalidateAll();
    }

    /**
     * Stored only; doInit inserts it into the tree and doLayout sizes it, so it must be set before
     * init.
     */
    public void setSeparatorSkin(HudAwareSkin skin) {
        mySeparatorSkin = skin;
    }

    /**
     * Replaces the background skin, inserting it under the content; doLayout sizes it to the
     * control.
     */
    public void setSkin(DisplayObject skin) {
        if (mySkin == skin) return;
        if (mySkin != null) {
            myContent.removeChild(mySkin);
        }
        mySkin = skin;
        if (mySkin != null) {
            myContent.addChildAt(mySkin, 0);
        }
    }

    public void setTodaySkin(HudAwareSkin skin) {
        myTodaySkin = skin;
    }

    public void setTomorrowSkin(HudAwareSkin skin) {
        myTomorrowSkin = skin;
    }

    /**
     * Turning the tomorrow section on or off changes the mappings, so everything is invalidated.
     */
    public void setTomrrowVisible(boolean value) {
        if (myIsTomorrowVisible == value) return;
        myIsTomorrowVisible = value;
        invalidateAll();
    }

    /**
     * Called from the constructor; stopTouchListening is called in doDispose.
     */
    public void startTouchListening() {
        getOnMotion().add(onMotionSignal);
    }

    public void stopTouchListening() {
        getOnMotion().removeListener(onMotionSignal);
    }
}
