/*
 * Maps the sun and moon positions from the moment model's astronomy data into sky-area
 * coordinates, and supplies the sky gradient colours. Changes from the stage model and from the
 * setters collect in one pending SkyModelDelta through requestDelta, which also schedules the
 * Notifier. validate later dispatches that delta on onChange and clears it, and apply runs this at
 * once. getGradient rebuilds the gradient lazily from the sun altitude and the mist cover and
 * caches it in myGradient. Stage changes touching astro, weather, air or everything drop that
 * cache. The noon sun altitude sets the vertical angle range that scales the sun's elevation to Y.
 */
package yo.lib.gl.stage.sky.model;

import java.util.ArrayList;
import java.util.Calendar;

import app.core.DebugLog;
import app.core.color.AlphaColor;
import app.core.color.ColorUtils;
import app.core.color.gradient.GradientStop;
import app.core.color.gradient.GradientUtils;
import app.eventloop.Notifier;
import app.events.Signal;
import app.events.ValueEvent;

import rs.lib.core.Debug2;
import rs.lib.mp.astro.AzimuthAltitude;
import rs.lib.mp.astro.SunMoonCalculator;
import rs.lib.mp.display.Point2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.DateFormat2;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.NativeCalendar;
import rs.lib.time.Moment;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;

public final class SkyModel {
	public static final float HORIZON_DISTANCE = 7000;
	public static final float TOP_DISTANCE = 2000;
	public static int TOP_OVERCAST_COLOR = 0xACC3D6;
	public static int BOTTOM_OVERCAST_COLOR = 0x9DAAB2;
	public static final int OVERCAST_FOREGROUND = 0xE0E0E0;
	/**
	 * Copies BOTTOM_OVERCAST_COLOR's value when the class initialises, so a later assignment to
	 * that non-final field does not change this constant.
	 */
	public static final int OVERCAST_BACKGROUND = BOTTOM_OVERCAST_COLOR;
	public static final int DARK_OVERCAST_FOREGROUND = 0x7F96A4;
	public static final int DARK_OVERCAST_BACKGROUND = 0x4A5A65;
	public static float DEFAULT_MOON_DIAMETER = 40;
	public static float DEFAULT_SUN_DIAMETER = 60;
	public static float DEFAULT_WIDTH = 1024;
	private static float DEFAULT_VERTICAL_ANGLE = 40;
	private static float SUN_INVISIBLE_ELEVATION = -2;
	/**
	 * Built once by initStatic from the two overcast colours at positions 0 and 255; changing
	 * those colours after the first build leaves it as it was.
	 */
	private static ArrayList<GradientStop> OVERCAST_GRADIENT;
	/**
	 * Cached sky gradient with positions 0 (top, y = 0) to 255 (bottom, y = height); null means
	 * getGradient must rebuild it.
	 */
	private ArrayList<GradientStop> myGradient;
	public Signal onChange;
	public YoStageModel stageModel;
	public MomentModel momentModel;
	/**
	 * Pending change set shared by every requestDelta caller; null when nothing is waiting to be
	 * dispatched.
	 */
	private SkyModelDelta myDelta;
	public Point2 screenshotMoonPoint;
	private Notifier myValidateAction;
	private AlphaColor myTempAlphaColor = new AlphaColor();
	public String name;
	/**
	 * Degrees of elevation that span the usable sky height; updateMaxSunElevation sets it from the
	 * noon sun altitude, with a floor of 10.
	 */
	private float mySunVerticalAngleRange;
	private float myMoonVerticalAngleRange;
	private float myX = 0;
	private float myY = 0;
	private float myWidth = 400;
	private float myHeight = 400;
	/**
	 * NaN means the sun's azimuth spans the full sky width.
	 */
	private float mySunAzimuthWidth = Float.NaN;
	private float myDistance = Float.NaN;
	private float myScale = 1;
	private double myMaxSunElevation = 0;
	private float myMinimalOvercastSheetLight = 0;
	private SunLevelToSkyGradientInterpolator mySunLevelToSkyGradientInterpolator = new SunLevelToSkyGradientInterpolator();
	private boolean myIsSunVisible = true;
	private boolean myIsMoonVisible = true;
	private boolean myIsCloudsVisible = true;
	private int myOvercastForeground = OVERCAST_FOREGROUND;
	private int myOvercastBackground = OVERCAST_BACKGROUND;
	private SkyMistCover myMistCover;
	public boolean useHackScreenGap = true;

	public SkyModel(YoStageModel model) {
		stageModel = model;
		momentModel = model.momentModel;
		onChange = new Signal();
		myValidateAction = new Notifier(validate, "SkyModel.validate()");
		mySunVerticalAngleRange = DEFAULT_VERTICAL_ANGLE;
		myMoonVerticalAngleRange = 20;
		myMistCover = new SkyMistCover(this);
		// Must follow the momentModel assignment, because the noon computation reads
		// momentModel.moment.
		updateMaxSunElevation();
		model.onChange.add(onStageModelChange);
	}


	/**
	 * making space for rendered sun on the top.
	 */
	private double adaptPlanetElevationForScreen(double e, float verticalAngleRange) {
		if (e > 90) {
			DebugLog.logSevere("elevation > 90, value=" + e);
			e = 90;
		}
		float breakPointElevation = verticalAngleRange * 3 / 4;
		float delta = verticalAngleRange * 1 / 4;
		if(e > breakPointElevation){
			return breakPointElevation + delta * (e - breakPointElevation)/(90 - breakPointElevation);
		}
		return e;
	}

	/**
	 * Every stage change requests a delta, so onChange fires with stageDelta attached. The max sun
	 * elevation is recomputed only for a full stage change, a full moment change, a day change, or
	 * a location that fully changed or was switched.
	 */
	private Listener onStageModelChange = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta stageDelta = (YoStageModelDelta)((ValueEvent)e).value;
			SkyModelDelta delta = requestDelta();
			delta.stageDelta = stageDelta;
			boolean all = stageDelta.all;
			if(!all){
				MomentModelDelta momentModelDelta = stageDelta.momentModelDelta;
				if(momentModelDelta != null && momentModelDelta.astro){
					myGradient = null;
				}
			}
			else {
				myGradient = null;
			}
			if(stageDelta.weather || stageDelta.air){
				delta.mist = true;
				myGradient = null;			
			}
			if(!all){
				MomentModelDelta momentModelDelta = stageDelta.momentModelDelta;
				if((momentModelDelta == null || !momentModelDelta.all) && !stageDelta.day){
					momentModelDelta = stageDelta.momentModelDelta;
					if(momentModelDelta == null){
						return;
					}
					LocationDelta locationDelta = momentModelDelta.location;
					if(locationDelta == null || (!locationDelta.all && !locationDelta.switched)){
						return;
					}
				}
			}
			updateMaxSunElevation();
		}
	};

	private Runnable validate = new Runnable() {
		@Override
		public void run() {
			if(myDelta == null){
				return;
			}
			// Clearing myDelta before dispatch means a listener that calls requestDelta gets a
			// fresh delta and a new scheduled run, not the one being sent.
			ValueEvent e = new ValueEvent(Event.Companion.getChange(), myDelta);
			myDelta = null;
			onChange.dispatch(e);
		}
	};
	/**
	 * In the northern hemisphere azimuth 0..360 spans the width. Otherwise it is shifted by 180
	 * first, and latitude exactly 0 takes this shifted branch. Example: width 400 and azimuth 90
	 * give 100 in the north and 300 in the south.
	 */
	private float getMoonXForAsimuth(double azimuth) {
		double x;
		LocationInfo info = momentModel.location.getInfo();
		if (info.getEarthPosition().getLatitude() > 0) {
			x = myWidth*azimuth/360;
		}
		else {
			azimuth = (azimuth + 180)%360;
			x = myWidth * azimuth/360;
		}
		return (float)x;
	}

	public static ArrayList<GradientStop> getOvercastGradient() {
		initStatic();
		return OVERCAST_GRADIENT;
	}

	/**
	 * Exponential curve clamped to 0..1: transition 0 gives about exp(-0.2) * 0.0455 ≈ 0.037, and
	 * transition 1 gives about 21.96 * 0.0455 ≈ 1.
	 */
	public static float getSunCoverAlpha(float transition) {
		double e = transition;
		double result = Math.exp(e * 3.2894 - 0.2);
		return Math.min(1, Math.max(0, (float)result * 0.045529f));
	}

	/**
	 * Same hemisphere rule as the moon, but x falls inside a band of mySunAzimuthWidth centred in
	 * the width. Example: width 1000, band 600 and angle 180 give 200 + 300 = 500. Returns NaN
	 * when the width or the location info is missing.
	 */
	private float getSunXForAsimuth(float azimuth) {
		float width = myWidth;
		if(Float.isNaN(width)){
			DebugLog.logSevere("getSunXForAsimuth(), getWidth() is undefined");
			return Float.NaN;
		}

		LocationInfo info = momentModel.location.getInfo();
		if(info == null){
			DebugLog.logSevere("getSunXForAsimuth(), Location.info missing");
			return Float.NaN;
		}
		float angle;
		if ((info.getEarthPosition().getLatitude() > 0)) {
			angle = azimuth;
		}
		else {
			angle = (azimuth + 180)%360;
		}
		float sunWidth = width;
		if(!Float.isNaN(mySunAzimuthWidth)){
			sunWidth = mySunAzimuthWidth;
		}
		float x = (myWidth - sunWidth)/2 + sunWidth * (angle/360);

		return x;
	}

	private static ArrayList<GradientStop> initStatic() {
		if(OVERCAST_GRADIENT == null){
			ArrayList<GradientStop> gradient = new ArrayList();
			gradient.add(new GradientStop(TOP_OVERCAST_COLOR, 0));
			gradient.add(new GradientStop(BOTTOM_OVERCAST_COLOR, 255));
			OVERCAST_GRADIENT = gradient;
		}
		return OVERCAST_GRADIENT;
	}


	/**
	 * The usable height is the sky height minus the stage's top gap, but at least 2 *
	 * DEFAULT_SUN_DIAMETER = 120. Example: height 600, gap 100, range 40 and elevation 20 give 600
	 * - 20 / 40 * 500 = 350.
	 */
	private float sunElevationToY(double sunElevation) {
		// Screen top is in stage units; dividing by scale converts it to sky units.
		float topGap = this.stageModel.getScreenTopY() / getScale();

		double elevation = sunElevation;

		double halfDiameter = DEFAULT_SUN_DIAMETER * 2;
		double adaptedElevation = Math.max(halfDiameter, myHeight - topGap);

		elevation = adaptPlanetElevationForScreen(elevation, mySunVerticalAngleRange);
		return myHeight - (float)(elevation/mySunVerticalAngleRange * adaptedElevation);
	}


	/**
	 * Takes the moment's day at hour 12, shifts it by the location's time zone, and asks the
	 * calculator for the sun altitude then. A negative or small altitude, such as in polar night,
	 * is floored to a range of 10. This requests no delta itself, and when location info is
	 * missing the previous range stays.
	 */
	private void updateMaxSunElevation() {
		Location location = this.stageModel.getLocation();
		SunMoonCalculator calculator = location.getSunMoonStateComputer();
		Moment location1 = this.momentModel.moment;
		long localMillis = location1.getUtcFromLocal();
		NativeCalendar cal = DateFormat2.getCalendar();
		cal.setTimeInMillis(localMillis);
		int noon = 12;
		cal.setValue(Calendar.HOUR_OF_DAY, noon);
		long noonMidday = DateUtil.fromGmtOffset(cal.getTimeInMillis(), location1.getTimeZone());
		calculator.setTime(noonMidday);
		LocationInfo info = location.getInfo();
		if(info == null){
			return;
		}
		AzimuthAltitude moonPointAltitude = calculator.sunPositionAt(info.getEarthPosition());
		myMaxSunElevation = moonPointAltitude.altitude;
		float length = myMaxSunElevation < 10 ? 10 : (float)myMaxSunElevation;
		setSunVerticalAngleRange(length);
	}

	/**
	 * Dispatches the pending delta synchronously; the scheduled run that follows then finds
	 * myDelta null and does nothing.
	 */
	public void apply() {
		validate.run();
	}

	public int createMoonDarkColor() {
		float moonElevation = getMoonScreenElevation();
		float y = moonElevationToY(moonElevation);
		int moonSkyColor = getSkyColorForY(y);
		return moonSkyColor;
	}

	public void dispose() {
		this.stageModel.onChange.removeListener(this.onStageModelChange);
		myMistCover.dispose();
	}

	/**
	 * Walks the stops in order to the first whose position is at least v and blends it with the
	 * previous stop. A v at or below the first stop returns that stop's colour, a v past the last
	 * stop returns -1, and a v outside 0..255 throws.
	 */
	public int findGradientColorForRatio(int v) {
		if(v < 0 || v > 255){
			throw new RuntimeException("ratio is out of range, ratio=" + v);
		}
		ArrayList<GradientStop> gradient = this.getGradient();
		GradientStop prevStop = gradient.get(0);
		GradientStop previous = null;
		int count = gradient.size();
		for (int i = 0; i < count; i++) {
			GradientStop stop = gradient.get(i);
			if(v <= stop.position){
				if(previous == null){
					return stop.color;
				}
				float k = (v - previous.position)/(stop.position - previous.position);
				return ColorUtils.blend(previous.color, stop.color, k);
			}
			previous = stop;
		}
		return -1;
	}

	/**
	 * Gets a gradient for the current sun altitude from the interpolator. When a mist gradient
	 * exists, it samples the mist at each stop's position and blends that colour and alpha into
	 * the stop. The result stays cached until a stage change or another path sets myGradient to
	 * null.
	 */
	public ArrayList<GradientStop> getGradient() {
		if(myGradient != null){
			return myGradient;
		}

		double sunElevation = this.momentModel.astro.sunMoonState.sun.altitude;
		myGradient = (ArrayList)mySunLevelToSkyGradientInterpolator.getCopy((float)sunElevation);
		ArrayList<GradientStop> mistGradient = myMistCover.getAlphaGradient();
		if(mistGradient != null){
			for( GradientStop s : myGradient) {
				GradientUtils.getColorAt(mistGradient, s.position, myTempAlphaColor);
				s.color = ColorUtils.blend(s.color, myTempAlphaColor.alpha, myTempAlphaColor.color);
			}
		}
		return myGradient;
	}

	public float getHeight() {
		return myHeight;
	}

	public float getMinimalOvercastSheetLight() {
		return myMinimalOvercastSheetLight;
	}

	public SkyMistCover getMistCover() {
		return myMistCover;
	}

	public float getMoonDiameter() {
		double moonElevation = getMoonScreenElevation();
		return (Float) MoonDiameterInterpolator.instance.get((float)moonElevation);
	}

	/**
	 * A non-null screenshotMoonPoint overrides the astronomy. The caller's point is filled and
	 * returned, or null comes back when the moon state is absent.
	 */
	public Point2 getMoonPointInsideSky(Point2 point) {
		if (this.screenshotMoonPoint != null){
			point.setX(screenshotMoonPoint.getX());
			point.setY(screenshotMoonPoint.getY());
			return point;
		}

		AzimuthAltitude moonPointAltitude = this.momentModel.astro.sunMoonState.moon;
		if(moonPointAltitude == null){
			return null;
		}
		double azimuth = moonPointAltitude.azimuth;
		float elevation = getMoonScreenElevation();
		point.setX(getMoonXForAsimuth(azimuth));
		point.setY(moonElevationToY(elevation));
		return point;
	}

	/**
	 * Applies only the scale; the myX and myY offsets are not added.
	 */
	public Point2 getMoonPointInsideStage(Point2 point) {
		this.getMoonPointInsideSky(point);
		point.setX(point.getX() * myScale);
		point.setY(point.getY() * myScale);
		return point;
	}

	public float getMoonScreenElevation() {
		double moonElevation = this.momentModel.astro.sunMoonState.moon.altitude;
		moonElevation = adaptPlanetElevationForScreen(moonElevation, myMoonVerticalAngleRange);
		return (float)moonElevation;
	}

	public int getOvercastBackground() {
		return myOvercastBackground;
	}

	public int getOvercastForeground() {
		return myOvercastForeground;
	}

	public float getScale() {
		return myScale;
	}

	/**
	 * Clamps y / height to 0..1 and maps it to gradient position 0..255. Example: height 400 and y
	 * 100 give position 63.75. Zero height returns white so the division is never reached.
	 */
	public int getSkyColorForY(float y) {
		final float MAX_RATIO = 1;
		float ratio = 0;
		if(myHeight == 0){
			return 0xFFFFFF;
		}
		ratio = y/myHeight;
		if(ratio < 0){
			ratio = 0;
		}
		else if(ratio > MAX_RATIO){
			ratio = MAX_RATIO;
		}
		float gradientPosition = ratio * 255;
		AlphaColor color = GradientUtils.getColorAt(this.getGradient(), gradientPosition, myTempAlphaColor);
		if(color == null){
			DebugLog.logSevere("alphaColor is null");
			return 0xFFFFFF;
		}
		return color.color;
	}

	/**
	 * The sun's colour and diameter are keyed on the raw altitude, without the screen compression
	 * that sun Y positions get.
	 */
	public int getSunColor() {
		float screenElevation = getSunScreenElevation();
		return (Integer) SunColorInterpolator.instance.get(screenElevation);
	}

	public float getSunDiameter() {
		float elevation = getSunScreenElevation();
		return (Float) SunDiameterInterpolator.instance.get(elevation);
	}

	/**
	 * The Y goes through sunElevationToY, which applies adaptPlanetElevationForScreen, so only the
	 * vertical position is compressed near the zenith.
	 */
	public Point2 getSunPointInsideSky(Point2 point) {
		float width = myWidth;
		if(Float.isNaN(width)){
			DebugLog.logSevere("getSunLocation(), this.width instanceof NaN");
			return null;
		}
		
		AzimuthAltitude sunp = this.momentModel.astro.sunMoonState.sun;
		if(sunp == null){
			DebugLog.logSevere("SkyModel.get-sunPoint(), sunp missing");
			return null;
		}
		double azimuth = sunp.azimuth;
		double elevation = getSunScreenElevation();
		point.setX(getSunXForAsimuth((float)azimuth));
		point.setY(sunElevationToY(elevation));
		return point;
	}

	public Point2 getSunPointInsideStage(Point2 point) {
		getSunPointInsideSky(point);
		point.setX(point.getX() * myScale);
		point.setY(point.getY() * myScale);
		return point;
	}

	public float getSunScreenElevation() {
		return (float)this.momentModel.astro.sunMoonState.sun.altitude;
	}


	public float getWidth() {
		return myWidth;
	}

	public float getX() {
		return myX;
	}

	public float getY() {
		return myY;
	}

	/**
	 * Flags mist in the pending delta so listeners learn of a mist change.
	 */
	void invalidateMist() {
		SkyModelDelta delta = requestDelta();
		delta.mist = true;
	}

	public boolean isCloudsVisible() {
		return myIsCloudsVisible;
	}

	/**
	 * Fully covered only when the overcast transition phase is exactly 1.
	 */
	public boolean isCoveredWithClouds() {
		return this.momentModel.weather.sky.getOvercastTransitionPhase() == 1;
	}

	public boolean isMoonVisible() {
		return myIsMoonVisible;
	}

	/**
	 * Under full overcast the sun is never observed; otherwise it counts from altitude -2 upward.
	 */
	public boolean isSunObserved() {
		if(isCoveredWithClouds()){
			return false;
		}
		float elevation = getSunScreenElevation();
		return elevation >= SUN_INVISIBLE_ELEVATION;
	}

	public boolean isSunVisible() {
		return myIsSunVisible;
	}

	/**
	 * The usable height subtracts the top gap plus half the sun diameter (30), with a floor of
	 * 120, and no compression is applied here. Example: height 600, gap 100, range 20 and
	 * elevation 10 give 600 - 10 / 20 * 470 = 365.
	 */
	public float moonElevationToY(double elevation) {
		float topGap = this.stageModel.getScreenTopY() / getScale();
		float sunDiameter = DEFAULT_SUN_DIAMETER;
		double adaptedElevation = Math.max(sunDiameter * 2, myHeight - (topGap + sunDiameter / 2));
		return myHeight - (float)(elevation/myMoonVerticalAngleRange * adaptedElevation);
	}


	/**
	 * Each call schedules validation again; callers then set their flags on the shared delta.
	 */
	public SkyModelDelta requestDelta() {
		if(myDelta == null){
			myDelta = new SkyModelDelta();
		}
		myValidateAction.schedule();
		return myDelta;
	}

	/**
	 * This and the setters below return early when the value is unchanged, so no delta is
	 * requested. Visibility, light and overcast colour changes flag all.
	 */
	public void setCloudsVisible(boolean value) {
		if(myIsCloudsVisible == value){
			return;
		}
		myIsCloudsVisible = value;
		SkyModelDelta delta = requestDelta();
		delta.all = true;
	}

	/**
	 * Flags location only; these offsets do not enter the sun or moon point computations.
	 */
	public void setLocation(float x, float y) {
		if(myX == x && myY == y){
			return;
		}
		myX = x;
		myY = y;
		SkyModelDelta delta = requestDelta();
		delta.location = true;
	}

	public void setMinimalOvercastSheetLight(float value) {
		if(myMinimalOvercastSheetLight == value){
			return;
		}
		myMinimalOvercastSheetLight = value;
		SkyModelDelta delta = requestDelta();
		delta.all = true;
	}

	public void setMoonVisible(boolean visible) {
		if(myIsMoonVisible == visible){
			return;
		}
		myIsMoonVisible = visible;
		SkyModelDelta delta = requestDelta();
		delta.all = true;
	}

	public void setOvercastBackground(int color) {
		if(myOvercastBackground == color){
			return;
		}
		myOvercastBackground = color;
		SkyModelDelta delta = requestDelta();
		delta.all = true;
	}

	public void setOvercastForeground(int color) {
		if(myOvercastForeground == color){
			return;
		}
		myOvercastForeground = color;
		SkyModelDelta delta = requestDelta();
		delta.all = true;
	}

	public void setScale(float scale) {
		if(myScale == scale){
			return;
		}
		myScale = scale;
		SkyModelDelta delta = requestDelta();
		delta.size = true;
	}

	/**
	 * A bad width is always rejected. A bad height is rejected only while Debug2.isTracing and is
	 * stored otherwise. A real change flags size and invalidates the mist cover.
	 */
	public void setSize(float width, float height) {
		if(Float.isNaN(width) || width <= 0){
			DebugLog.analyticsAssertLabeled("SkyModel.setSize(), unexpected width", "width=" + width);
			return;
		}
		if((Float.isNaN(height) || height <= 0) && Debug2.isTracing){
			DebugLog.analyticsAssertLabeled("SkyModel.setSize(), unexpected height", "height=" + height);
			return;
		}
		if(myWidth == width && myHeight == height){
			return;
		}
		myWidth = width;
		myHeight = height;
		SkyModelDelta delta = requestDelta();
		delta.size = true;
		myMistCover.invalidate();
	}

	/**
	 * Requests no delta; the band takes effect on the next sun X computation.
	 */
	public void setSunAzimuthWidth(float value) {
		if(mySunAzimuthWidth == value){
			return;
		}
		mySunAzimuthWidth = value;
	}

	/**
	 * Values outside 1..90 are logged and the old range kept; no delta is requested.
	 */
	public void setSunVerticalAngleRange(float degrees) {
		if(degrees < 1 || degrees > 90){
			DebugLog.logSevere("ClassicSkyPart, setSunVerticalAngleRange(), the angle is invalid, angle=" + degrees);
			return;
		}
		mySunVerticalAngleRange = degrees;
	}

	public void setSunVisible(boolean visible) {
		if(myIsSunVisible == visible){
			return;
		}
		myIsSunVisible = visible;
		SkyModelDelta delta = requestDelta();
		delta.all = true;
	}

}
