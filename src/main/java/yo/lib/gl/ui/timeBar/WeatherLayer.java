/*
 * Lays out a strip of weather icons along the host time bar: for today, a large opaque live icon
 * at the current time, plus small translucent forecast icons, one per forecast interval. doLayout
 * hides every child, resets the icon counter and calls layoutDay once for the selected day, and
 * again for the tomorrow part of the bar when that part is visible. layoutDay maps interval times
 * to x through the host, settles overlaps by importance index, merges neighbours that show the
 * same frame, and passes each gap to fillForecastIcons. Children are reused by name, so the order
 * of icon requests decides which child is reused. Location and live-weather listeners are attached
 * while the layer is on stage.
 */
package yo.lib.gl.ui.timeBar;

import java.util.List;

import app.core.DebugLog;
import app.events.ValueEvent;
import app.render.AnimatedTexture;

import app.landscape2.Engine;

import rs.lib.gl.control.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateUtil;
import rs.lib.time.Moment;

import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;

public class WeatherLayer extends UiControl {
	private TimeBar myHost;
	/**
	 * Only location changes that affect everything, the weather or the info redraw the layer;
	 * other changes are ignored.
	 */
	private Listener<Event> onLocationChange = e->{
		LocationDelta ld = (LocationDelta)((ValueEvent)e).value;
		if (ld.all || ld.weather != null || ld.info) invalidateAll();
	};
	/**
	 * A live-weather change only flags the live part and requests layout; doLayout clears the flag
	 * and rebuilds every icon anyway.
	 */
	private Listener<Object> onMomentWeatherChange = event->{
		invalidateLive();
	};
	private int myDirectionSign = 1;
	/**
	 * Set by invalidateLive and reset at the start of each doLayout.
	 */
	protected boolean myIsLiveInvalid = false;
	private AnimatedTexture mySmallWeatherIconMc;
	private AnimatedTexture myLargeWeatherIconMc;
	/**
	 * Suffix for the next forecast child name; reset to 0 in each doLayout so "icon_0", "icon_1"…
	 * are reused in request order.
	 */
	private int myIconIndex = 0;
	/**
	 * Exists only between doStageAdded and doStageRemoved; layoutDay reads it for today, so layout
	 * must run while on stage.
	 */
	private MomentModel myLiveMomentModel;
	/**
	 * When true, overlap resolution and same-frame merging are skipped, so every interval keeps
	 * its icon.
	 */
	private boolean myDebugShowAllIcons = false;

	public WeatherLayer (TimeBar timeBar) {
		myHost = timeBar;
		name = "weatherLayer";

		mySmallWeatherIconMc = new AnimatedTexture(Engine.current().uiAtlas.getSpriteSheet("weather_icons"));
		myLargeWeatherIconMc = new AnimatedTexture(Engine.current().uiAtlas.getSpriteSheet("weather_icons_large"));
	}

	/**
	 * Overload for a gap that is not the last one in the day.
	 */
	private void fillForecastIcons (WeatherIcon first, float endX) {
		fillForecastIcons(first, endX, false);
	}

    private void layoutDay (long limitStartTime, long limitEndTime) {

    	float density = getStage().getUiManager().getDensity();

    	long now = System.currentTimeMillis();

		Moment momentInDb = myHost.getMoment();
		float tz = momentInDb.getTimeZone();

		// Day bounds come from limitStartTime; gmtDayEnd is the next day start minus 1000 ms, the
		// last whole second.
		long gmtDayStart = DateUtil.startOfDayFor(limitStartTime);
		long gmtNextDayStart = gmtDayStart + 24 * 3600 * 1000;
		long gmtDayEnd = gmtNextDayStart - 1000; // last second of the day
		long gmtNow = DateUtil.nowAtGmtOffset(tz);

    	// True only when the limit's day start equals the moment's day, so the second, tomorrow
    	// call never places a live icon.
    	boolean isToday = momentInDb.isSameDay() && DateUtil.startOfDayFor(limitStartTime) == momentInDb.getUtcFromLocal();
    	float xDayEnd = myHost.getXForTime(gmtDayEnd);

    	WeatherIcon liveIcon = null;
    	float xLiveIconPosition = Float.NaN;
		if (isToday) {
			liveIcon = requestLiveIcon();

			DateUtil.now();
			boolean isNight = myLiveMomentModel.isNight();
			liveIcon.selectWeather(myLiveMomentModel.weather, isNight);

			xLiveIconPosition = myHost.getXForTime(gmtNow);
			// Centres the live icon on the current time, nudged 2 density pixels left.
			liveIcon.setX(xLiveIconPosition - 2 * density - liveIcon.getWidth() / 2);
			liveIcon.setY(0);
		}

		ForecastWeather forecast = myHost.getLocation().weather.forecast;
		List<WeatherInterval> fps = forecast.getForecastIntervals();
		int iis; // setting start index
		// For today the first interval is the one covering now plus 30 minutes; other days start
		// from the interval covering the day start, converted back from local time to GMT.
		if (isToday) {
			long nowPlus30min = DateUtil.now() + 30 * 60 * 1000;
			iis = forecast.findForecastPointIndexForGmt(nowPlus30min);

		} else {
			iis = forecast.findForecastPointIndexForGmt(DateUtil.fromGmtOffset(gmtDayStart, tz));
		}
		int iie = forecast.findForecastPointIndexForGmt(DateUtil.fromGmtOffset(limitEndTime, tz)); // setting end index

		// in case only one boundary belongs to this day
		if (iis == -1 && iie != -1) {
			iis = 0;
		} else if (iis != -1 && iie == -1) {
			iie = fps.size() - 1;
		}

		if (iis == -1) return;

		if (isToday) {
			long nowPlus30min = gmtNow + 30 * 60 * 1000;
			myHost.getXForTime(nowPlus30min);
		}

		WeatherIcon prevIcon = null;
		WeatherIcon firstCandidate = null;
		boolean isFirstMoved = false;
		for (int iwi = iis; iwi <= iie; iwi++) {
			WeatherInterval fp = fps.get(iwi);
			// Interval bounds move to local time by tz hours; for today, times past midnight are
			// clamped to the day's last second.
			long start = fp.getStart() + (long)(1000 * 3600 * tz);
			if (isToday && start >= gmtNextDayStart) {
				start = gmtDayEnd;
			}
			float xStart = myHost.getXForTime(start);

			long end = fp.getEnd() + (long)(1000 * 3600 * tz);
			if (isToday && end >= gmtNextDayStart) {
				end = gmtDayEnd;
			}
			float xEnd = myHost.getXForTime(end);
			float sideMargin = myHost.sideMargin;

			if (xStart < sideMargin) {
				xStart = sideMargin;
			}

			boolean isNight = myHost.getLocation().isNightAtGmt(fp.getStart());
			WeatherIcon icon = requestForecastIcon();
			icon.selectWeather(fp.getWeather(), isNight);

			// Compares with the last drawn icon, not with the pending candidate.
			boolean hasEqualIcons = prevIcon != null ? icon.frameIndex == prevIcon.frameIndex : false;

			// minimumOffset is the centre that just clears the live icon's right edge. A
			// same-frame icon is hidden. Otherwise the icon centres on now plus 30 minutes: an
			// important one (index not 0) pushes the live icon left so it overlaps by 4 density
			// pixels, and an unimportant one sits at minimumOffset.
			if (isToday && !Float.isNaN(xLiveIconPosition)) {
				float minimumOffset = liveIcon.getX() + liveIcon.getWidth() + icon.getWidth() / 2;
				if (xStart < minimumOffset) {
					if (liveIcon.frameIndex == icon.frameIndex) {
						icon.setVisible(false); // skip same icons
					} else {
						long nowPlus30min = gmtNow + 30 * 60 * 1000;
						xStart = myHost.getXForTime(nowPlus30min);

						if (WeatherIcon.getImportanceIndex(icon.frameIndex) != 0) {
							float liveIconPadding = 4 * density;

							// shift live icon to the left to make room for this one
							float newXStart = xStart - icon.getWidth() / 2 + liveIconPadding;
							float liveIconRight = liveIcon.getX() + liveIcon.getWidth();
							if (liveIconRight > newXStart) {
								liveIcon.setX(newXStart - liveIcon.getWidth());
							}
						} else {
							xStart = minimumOffset;
						}
					}
				}
			}

			float xIconPositionLimitedByRightTime = xStart;
			// Hides an icon whose right edge would pass the day end plus the side margin.
			if (xIconPositionLimitedByRightTime + icon.getWidth() > xDayEnd + myHost.sideMargin) {
				icon.setVisible(false);
			}

			// position icon
			icon.setX((int) (xIconPositionLimitedByRightTime - icon.getWidth() / 2));
			icon.setY((int)(2 * density));

			// New icons are tested against the pending candidate if there is one, otherwise
			// against the last drawn icon.
			WeatherIcon candidate1 = (firstCandidate == null) ? prevIcon : firstCandidate;

			float arb = 0; // approach right boundary side
			float c = 0; // collision
			if (candidate1 != null) {
				float xPrevIconLeft = candidate1.getX() + candidate1.getWidth() - arb;
				float xMyIconLeft = icon.getX() + arb;
				// A positive c is the overlap in pixels; a candidate at x=100 with width 20 and an
				// icon at x=110 give c=10.
				c = xPrevIconLeft - xMyIconLeft;
			}

			if (c > 0  && !myDebugShowAllIcons) {
				// resolve collision
				int iniss = WeatherIcon.getImportanceIndex(icon.frameIndex);
				int aniss = WeatherIcon.getImportanceIndex(candidate1.frameIndex);
				// A higher importance index wins, so a less important candidate is hidden and this
				// icon keeps its place.
				if (aniss < iniss) {
					// candidate is less important
					candidate1.setVisible(false);
					isFirstMoved = false;

				} else if (c > (icon.getWidth() - arb) / 2 && isFirstMoved && aniss <= iniss) {
					if (hasEqualIcons) {
						// equal icons
						icon.setVisible(false); // skip same icons
						if (firstCandidate != null) {
							icon = firstCandidate;
						} else {
							// A null icon falls through to the "ask next" branch below, which
							// clears firstCandidate.
							icon = null;
							isFirstMoved = false;
						}
						firstCandidate = null;

					} else {
						// equal icon importance index
						if (firstCandidate != null) {
							firstCandidate.setVisible(false);
							if (icon.getX() + arb < firstCandidate.getX() + arb) {
								icon.setX(firstCandidate.getX() - arb);
							} else {
								isFirstMoved = false;
							}
						} else {
							isFirstMoved = false;
						}
					}

				} else {
					// this icon is moved next to the candidate
					icon.setX(candidate1.getX() + candidate1.getWidth() - arb);
					isFirstMoved = true;
				}

			} else {
				// no collision found
				isFirstMoved = false;
			}

			// repaint
			if (firstCandidate != null && firstCandidate.isVisible()) {
				// draw first candidate and ask next
				fillForecastIcons(prevIcon, firstCandidate.getX() + arb);
				prevIcon = firstCandidate;
			}

			if (prevIcon != null && icon != null && icon.isVisible()) {
				if (prevIcon.frameIndex == icon.frameIndex &&
					!myDebugShowAllIcons) {
					// skip same
					float p1 = prevIcon.getPrecipitationChance();
					float p2 = icon.getPrecipitationChance();
					// Merged neighbours keep the higher precipitation chance; NaN values never
					// replace or get replaced.
					if (!Float.isNaN(p2) && !Float.isNaN(p1) && p2 > p1) {
						// set max precipitation
						prevIcon.setPrecipitationChance(p2);
					}

					icon.setVisible(false);
					firstCandidate = null;
					isFirstMoved = false;
				} else {
					// draw next
					firstCandidate = icon;
				}
			} else {
				// rather then this icon ask next
				firstCandidate = icon;
			}

			// On the last interval, the remaining gaps up to this interval's end x are filled, the
			// final one with isLast.
			if (iwi == iie && prevIcon != null) {
				if (firstCandidate != null && firstCandidate.isVisible()) {
					fillForecastIcons(prevIcon, firstCandidate.getX() + arb);
					fillForecastIcons(firstCandidate, xEnd, true);
				} else {
					fillForecastIcons(prevIcon, xEnd, true);
				}
			}
		}


		// In right-to-left locales each visible icon is mirrored across the layer width.
		boolean isRtl = LocaleManager.isRtl;
		int n = getChildren().size();
		for (int i = 0; i < n; i++) {
			WeatherIcon child = (WeatherIcon) getChildren().get(i);
			if (child.isVisible()) {
				if (isRtl) {
					child.setX(getWidth() - child.getX() - child.getWidth());
				}
			}
		}

		if (DebugLog.profilingEnabled) {
			DebugLog.logInfo("WeatherLayer.doLayout() ms=" + (System.currentTimeMillis() - now));
		}
    }

	/**
	 * Worked case with icon width 24 and density 1: x1=prev.x+22, w1=20, chunk 50; dx=130 gives
	 * count 2 and offset 90, so padding is 30 (icons at x1+30 and x1+80). With isLast, padding is
	 * 45 and the second icon ends exactly at endX. Zero or negative dx gives no icons.
	 */
	private void fillForecastIcons (WeatherIcon prevIcon, float endX, boolean isLast) {
		if (prevIcon == null) {
			return;
		}
		if (Float.isNaN(endX)) {
			DebugLog.logSevere("endX is Float.NaN");
			return;
		}

		float density = getStage().getUiManager().getDensity();
		float tz = myHost.getMoment().getTimeZone();

		float fillSideMargin = 2 * density;
		float x1 = prevIcon.getX() + prevIcon.getWidth() - fillSideMargin;
		float w1 = prevIcon.getWidth() - fillSideMargin * 2;
		float x2 = endX;
		float dx = x2 - x1;
		float padding = 1.5f * w1;

		float iconWidthChunk = w1 + padding;
		int maxCount = 4;
		int count = (int)Math.floor(dx / iconWidthChunk);
		if (count > maxCount) {
			count = maxCount;
		}
		float offset = dx - w1 * count;
		float distributionPadding = offset / (count + 1);
		if (isLast) {
			distributionPadding = offset / count;
		}
		float xStart = x1 + distributionPadding;

		ForecastWeather forecast = myHost.getLocation().weather.forecast;

		for (int ii = 0; ii < count; ii++) {
			float px = ii * (w1 + distributionPadding);
			float x = xStart + px;

			// Converts x back to GMT; x positions with no forecast interval get no icon.
			long gmt = myHost.getTimeForX(x) - (long)(1000 * 3600 * tz);
			WeatherInterval fp = forecast.findForecastIntervalForGmt(gmt);
			if (fp == null) {
				continue;
			}

			boolean isNight = myHost.getLocation().isNightAtGmt(gmt);
			WeatherIcon iconMc = requestForecastIcon();
			iconMc.selectWeather(fp.getWeather(), isNight);
			iconMc.setX(x);
			iconMc.setY(prevIcon.getY());
		}
	}


	/**
	 * Reuses the child named by the counter or creates a small-texture one, then shows it again,
	 * because doLayout hid it.
	 */
	private WeatherIcon requestForecastIcon () {
		String PREFIX = "icon_";

		String childName = PREFIX + myIconIndex;
		name = childName;
		myIconIndex++;

		WeatherIcon icon = (WeatherIcon) getChildByName(childName);
		if (icon == null) {
			icon = new WeatherIcon(mySmallWeatherIconMc.getTextures());
			icon.name = childName;
			addChild(icon);

		}
		icon.setVisible(true);
		icon.setAlpha(0.9f); // slightly transparent forecast icons
		return icon;
	}

	/**
	 * Single shared live child with the large textures, fully opaque.
	 */
	private WeatherIcon requestLiveIcon () {
		String childName = "icon_live";
		name = childName;

		WeatherIcon icon = (WeatherIcon) getChildByName(childName);
		if (icon == null) {
			icon = new WeatherIcon(myLargeWeatherIconMc.getTextures());
			icon.name = childName;
			addChild(icon);

		}
		icon.setVisible(true);
		icon.setAlpha(1);
		return icon;
	}
	
	/**
	 * Textures are released and nulled, so the layer can't lay out afterwards.
	 */
	@Override
	protected void doDispose() {
		mySmallWeatherIconMc.dispose();
		mySmallWeatherIconMc = null;
		
		myLargeWeatherIconMc.dispose();
		myLargeWeatherIconMc = null;
	}

	@Override
	protected void doLayout() {
		Moment momentInDb = myHost.getMoment();
    	boolean isToday = momentInDb.isSameDay();

    	myIsLiveInvalid = false;

    	float density = getStage().getUiManager().getDensity();

		long startTime = momentInDb.getUtcFromLocal();

		int n = getChildren().size();

		for (int i = 0; i < n; i++) {
			WeatherIcon child = (WeatherIcon)getChildren().get(i);
			child.setVisible(false);
		}

		// Fixed strip height of 25 density pixels.
		setHeight(25 * density);

		// layout forecast icons
		myIconIndex = 0;

		// Today's window starts at the current local time, other days at the moment's start; both
		// end 24 hours after the day start.
		long limitStartTime = isToday ? DateUtil.nowAtGmtOffset(momentInDb.getTimeZone()) : startTime;
		long limitEndTime = startTime + 24 * 60 * 60 * 1000;
		layoutDay(limitStartTime, limitEndTime);

		// The tomorrow part runs from the end of today's window to the time at the layer's right
		// edge.
		if (myHost.isTomorrowVisible() && isToday) {
			long t1 = limitEndTime;
			long t2 = myHost.getTimeForX(getWidth());
			layoutDay(t1, t2);
		}
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();

		myHost.getLocation().onChange.add(onLocationChange);

    	// The live model follows the host location and feeds today's live icon.
    	myLiveMomentModel = new MomentModel(myHost.getLocation(), "WeatherLayer");
    	myLiveMomentModel.weather.onChange.add(onMomentWeatherChange);
    	myLiveMomentModel.setEnabled(true);

		invalidateAll();
	}

	@Override
	protected void doStageRemoved() {
		myHost.getLocation().onChange.remove(onLocationChange);

		myLiveMomentModel.weather.onChange.remove(onMomentWeatherChange);
		myLiveMomentModel.dispose();
		myLiveMomentModel = null;

		super.doStageRemoved();
	}

	/**
	 * Flags the live icon and requests a layout.
	 */
	public void invalidateLive () {
		myIsLiveInvalid = true;
		invalidate();
	}

	public boolean isDebugShowAllIcons() {
		return myDebugShowAllIcons;
	}

	/**
	 * Invalidates only on an actual change.
	 */
	public void setDebugShowAllIcons(boolean debugShowAllIcons) {
		if (myDebugShowAllIcons == debugShowAllIcons)
			return;

		myDebugShowAllIcons = debugShowAllIcons;
		invalidate();
	}
}
