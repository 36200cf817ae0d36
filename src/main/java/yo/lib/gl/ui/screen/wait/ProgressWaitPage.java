/*
 * Shows a wait page with a location title, the current temperature and a weather icon, a label for
 * the running task and a progress bar for it. The page owns its own Location and MomentModel, and
 * selectLocation points them at a location. Listeners added in doAttach and removed in doDetach
 * call updateTitle, reflectWeather, reflectTaskProgress and reflectTaskLabel as the models and
 * task change. doLayout places the title and weather block around the upper middle, and stacks the
 * progress bar, task label and caption upward from the bottom edge. doTaskChange moves the
 * progress listener from the old task to the new one.
 */
package yo.lib.gl.ui.screen.wait;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.render.TextureRegion;
import app.text.layout.StyledTextField;

import app.landscape2.Engine;

import rs.lib.gl.control.ProgressIndicator;
import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.mp.Callback;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.task.Task2;

import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

public class ProgressWaitPage extends WaitScreenPage  {
	/**
	 * Redraws temperature and icon whenever the moment model changes; it is only subscribed while
	 * the page is attached.
	 */
	private Listener onMomentModelChange = new Listener<Event>(){
		public void onEvent(Event event) {
			reflectWeather();
		}
	};
	private Listener onLocationChange = new Listener<Event>(){
		public void onEvent(Event event) {
			updateTitle();
		}
	};
	private Listener onTaskProgress = new Listener<Event>(){
		public void onEvent(Event event) {
			reflectTaskProgress();
		}
	};	
	/**
	 * A new label changes the text width, so the label is re-centred at once instead of waiting
	 * for a full doLayout pass.
	 */
	private Listener onTaskLabelChange = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			reflectTaskLabel();
			layoutTaskLabel();
		}
		
	};
	private Location myLocation;
	private MomentModel myMomentModel;
	private StyledTextField myTitleTxt;
	private DisplayObjectContainer myWeatherContainer;
	private StyledTextField myTemperatureTxt;
	private WeatherIcon myWeatherIcon;
	private StyledTextField myYoWindowTxt;
	private StyledTextField myTaskLabelTxt;
	private ProgressIndicator myProgressIndicator;

	/**
	 * A key passed to LocaleManager.getString for the title while the location has no info; empty
	 * unless a caller sets it.
	 */
	public String defaultMessage = "";

	/**
	 * Builds every child once; the Location and MomentModel created here belong to this page and
	 * are released in doDispose.
	 */
	public ProgressWaitPage(WaitScreen owner, LocationManager locationManager) {
		super(owner);
		myLocation = new Location(locationManager, "progressWaitPage");
		myMomentModel = new MomentModel(myLocation, "WaitScreen");
		StyledTextField title = new StyledTextField(owner.mediumFontStyle);
		// Caps the title width at 250 density-scaled units.
		title.setMaxWidth(250 * DisplayInfo.densityScale);
		myTitleTxt = title;
		addChild(myTitleTxt);
		
		myWeatherContainer = new DisplayObjectContainer();
		addChild(myWeatherContainer);
		
		StyledTextField tempTxt = new StyledTextField(owner.temperatureFontStyle);
		tempTxt.setText("?");
		myTemperatureTxt = tempTxt;
		myWeatherContainer.addChild(myTemperatureTxt);
		TextureAtlas atlas = Engine.getInstance().uiAtlas;
		
		myYoWindowTxt = new StyledTextField(owner.mediumFontStyle);
		myYoWindowTxt.setText(LocaleManager.getString("YoWindow Weather"));
		myYoWindowTxt.setAlpha(0.7f);
		addChild(myYoWindowTxt);
		
		myTaskLabelTxt = new StyledTextField(owner.mediumFontStyle);
		myTaskLabelTxt.setAlpha(0.7f);
		addChild(myTaskLabelTxt);
		
		myProgressIndicator = new ProgressIndicator();
		myProgressIndicator.setFillColor(0x498CC9);
		myProgressIndicator.setTrackColor(0x1F5D94);
		myProgressIndicator.setInset(0);
		addChild(myProgressIndicator);
		
		setInteractive(true);
		
		// Sets the initial label text, which calls getLabel on the owner's current task, so the
		// owner must already hold a task here.
		reflectTaskLabel();
		
	}
	/**
	 * Centres the task label horizontally and puts its bottom edge 8 scaled units above the
	 * progress bar, so the bar must already be placed; for example, a 400-wide page and a 100-wide
	 * label give x = 150.
	 */
	private void layoutTaskLabel () {
		float densityScale = getStage().getUiManager().getScale();
		
		StyledTextField slider = myTaskLabelTxt;
		
		float x = (float) Math.floor(getWidth() / 2 - slider.getWidth() / 2);
		float y = (float) Math.floor(myProgressIndicator.getY() - 8 * densityScale - slider.getHeight());
		slider.setX(x);
		slider.setY(y);
	}
	private void reflectTaskLabel() {
		StyledTextField titleTxt = myTaskLabelTxt;
		// Used whenever the task reports a null label: the localized "Loading" followed by "...".
		String defaultMessage = LocaleManager.getString("Loading") + "...";
		Task2 task = myScreen.getTask();
		titleTxt.setText(task.getLabel() != null ? task.getLabel(): defaultMessage);
	}
	/**
	 * Hides the bar when there is no task or its total is zero, which also keeps the division
	 * below from dividing by zero.
	 */
	private void reflectTaskProgress() {
		Task2 task = myScreen.getTask();
		boolean visible = task != null && task.getTotalUnits() != 0;
		myProgressIndicator.setVisible(visible);
		if (!visible) {
			return;
		}
		float units = task.getUnits();
		// Units above the total are logged and clamped, except when the total is -1, where no
		// clamping is done.
		if (units > task.getTotalUnits() && task.getTotalUnits() != -1) {
			DebugLog.logSevere("units > totalUnits, units=" + units + ", totalUnits=" + task.getTotalUnits() + ", task=" + task);
			units = task.getTotalUnits();
		}
		// The fraction is turned into a percentage; for example, 3 of 12 units gives 0.25, so the
		// progress is 25.
		float value = units / task.getTotalUnits();
		myProgressIndicator.setProgress(value * 100);
	}
	private void reflectWeather() {
		Location location = myLocation;
		// With no selected location, the temperature is cleared and the icon hidden, and
		// invalidate makes layout drop the empty block.
		if (location.getId() == null) {
			myTemperatureTxt.setText("");
			if (myWeatherIcon != null) {
				myWeatherIcon.setVisible(false);
			}
			invalidate();
			return;
		}
		// Weather is shown only when the temperature is a real number and the weather data has not
		// expired.
		boolean visible = !Float.isNaN(myMomentModel.weather.temperature.getValue()) && !myMomentModel.weather.isExpired();
		myTemperatureTxt.setVisible(visible);
		if (visible) {
			String t = WeatherUtil.formatTemperature(myMomentModel.weather, false);
			// Puts a leading space before the formatted temperature.
			t = " " + t;
			myTemperatureTxt.setText(t);
		}
		
		// The icon is created lazily, the first time a selected location is reflected, and is
		// reused afterward.
		if (myWeatherIcon == null) {
			TextureAtlas atlas = Engine.getInstance().uiAtlas;
			TextureRegion[] regions = atlas.getRegions("weather_icons_large");
			myWeatherIcon = new WeatherIcon(regions);
			myWeatherContainer.addChild(myWeatherIcon);
		}
		
		myWeatherIcon.setVisible(visible);
		if (visible) {
			myWeatherIcon.selectWeather(myMomentModel.weather, myMomentModel.isNight());
		}
		invalidate();
	}
	
	/**
	 * Uses the localized defaultMessage when the location has no info, the formatted title with
	 * subtitle otherwise, and an empty title for a stub location.
	 */
	private void updateTitle() {
		String title;
		LocationInfo info = myLocation.getInfo();
		if (info == null) {
			title = LocaleManager.getString(defaultMessage);
		} else {
			 title = info.formatTitleWithSubtitle();
			 LocationManager lm = myLocation.getLocationManager();
			 if (myLocation.isStubLocation()) {
				 title = "";
			 }
		}
		
		myTitleTxt.setText(title);
	}
	
	/**
	 * Goes up on each attach and down on each detach, and only appears in log lines.
	 */
	private int counter = 0;

	/**
	 * Called at attaching this component to parent
	 */
	@Override
	protected void doAttach() {
		DebugLog.logInfo("ProgressWaitPage.doAttach(), " + counter++);
		invalidate();
		// Turns the moment model on only while the page is shown; doDetach turns it off again.
		myMomentModel.setEnabled(true);
		myMomentModel.onChange.add(onMomentModelChange);
		myLocation.onChange.add(onLocationChange);
		if (myScreen.getTask() != null) {
			myScreen.getTask().onProgressSignal.add(onTaskProgress);
			myScreen.getTask().onLabelChangeSignal.add(onTaskLabelChange);
		}
		// Changes that happened while detached were never heard, so the current state is pulled
		// right after subscribing.
		reflectTaskProgress();
		updateTitle();
		reflectWeather();
	}

	@Override
	protected void doDetach() {
		DebugLog.logInfo("ProgressWaitPage.doDetach(), " + counter--);
		// Removes exactly the listeners doAttach added, so an attach/detach pair leaves no
		// subscriptions behind.
		myMomentModel.onChange.removeListener(onMomentModelChange);
		myLocation.onChange.removeListener(onLocationChange);
		myMomentModel.setEnabled(false);
		if (myScreen.getTask() != null) {
			myScreen.getTask().onProgressSignal.removeListener(onTaskProgress);
			myScreen.getTask().onLabelChangeSignal.removeListener(onTaskLabelChange);
		}
	}
	
	@Override
	protected void doDispose() {
		// The owned models are disposed and their fields nulled before the base disposal runs.
		myMomentModel.dispose();
		myMomentModel = null;
		myLocation.dispose();
		myLocation = null;
		super.doDispose();
	}
	
	/**
	 * Spacing is 8 density-scaled units; the title is centred, and its bottom sits vSpace + 64
	 * scaled units above the vertical middle but never closer than vSpace to the top.
	 */
	@Override
	protected void doLayout() {
		float densityScale = getStage().getUiManager().getScale();
		float vSpace /*vertical space */ = 8 * densityScale;
		float y = vSpace;
		
		StyledTextField title = myTitleTxt;

		float x = (float) Math.floor(getWidth() / 2 - title.getWidth() / 2);
		title.setX(x);

	    // For example, height 800, scale 1 and a 30-high title give 400 - 30 - 8 - 64 = 298.
	    y = Math.max(vSpace, getHeight() / 2 - title.getHeight() - vSpace - 64 * densityScale);
		title.setY((float) Math.floor(y));
	    y += title.getHeight();
	    
	    boolean isSmallScreen = DisplayInfo.dpiScalingEnabled && !DisplayInfo.isTablet;
		// After the negation the flag is true when DPI scaling is off or the device is not a
		// tablet, and the weather block shows only then.
		isSmallScreen = !isSmallScreen;
	    
		myWeatherContainer.setVisible(isSmallScreen);
	    if (myWeatherContainer.isVisible()) {
	    	 // temperature
			StyledTextField tempTxt = myTemperatureTxt;
			// The temperature only takes vertical space when it has text, so an empty value leaves
			// no gap.
			if (tempTxt.getText() != null && !tempTxt.getText().equals("")) {
				x = (float) Math.floor(getWidth() / 2 - tempTxt.getWidth() / 2);
			    tempTxt.setX(x);
			    y += vSpace;
			    tempTxt.setY((float) Math.floor(y));
				y += tempTxt.getHeight();
			}
			if (myWeatherIcon != null && myWeatherIcon.isVisible()) {
		    	// The icon is drawn at 1.2 scale, so it is centred using its scaled width.
		    	float s = 1.2f;
			    x = (float) Math.floor(getWidth() / 2 - myWeatherIcon.getWidth() * s / 2);
			    myWeatherIcon.setX(x);
			    y += vSpace;
			    myWeatherIcon.setY((float) Math.floor(y));
			    myWeatherIcon.setScaleX(s);
			    myWeatherIcon.setScaleY(s);
			    y += myWeatherIcon.getHeight();
			}
	    }
	    ProgressIndicator sprite = myProgressIndicator;
	
	    // The bar spans the middle half of the width, 15 scaled units above the bottom, and is
	    // vSpace high; a 400-wide page gives x = 100 and width 200.
	    x = getWidth() / 4;
	    y = getHeight() - 15 * densityScale;
	    sprite.setX(x);
	    sprite.setY(y);
	    sprite.setSize(getWidth() / 2, vSpace);
	    
	    StyledTextField txt = myTaskLabelTxt;
	    // The task label and then the caption are stacked upward from the bar, each vSpace above
	    // the one below.
	    y = y - txt.getHeight() - vSpace;
	    x = (float) Math.floor(getWidth() / 2 - txt.getWidth() / 2);
	    txt.setX(x);
	    txt.setY((float) Math.floor(y));
	    
	    txt = myYoWindowTxt;
	    y = y - txt.getHeight() - vSpace;
	    x = (float) Math.floor(getWidth() / 2 - txt.getWidth() / 2);
	    txt.setX(x);
	    txt.setY((float) Math.floor(y));
	    
	}
	/**
	 * Moves the progress listener from the old task to the new one, then refreshes the bar and
	 * asks for a layout pass.
	 */
	@Override
	protected void doTaskChange(Task2 newTask, Task2 oldTask) {
		if (oldTask != null) {
			oldTask.onProgressSignal.removeListener(onTaskProgress);
			
		}
		if (newTask != null) {
			newTask.onProgressSignal.add(onTaskProgress);
		}
		reflectTaskProgress();
		invalidate();
		
	}
	/**
	 * Selects the location by id and passes a callback that refreshes the title and weather when
	 * it runs.
	 */
	public void selectLocation(String id) {
		myLocation.select(id, new Callback() {
			
			@SuppressWarnings("synthetic-access")
			@Override
			public void run() {
				
				ProgressWaitPage.this.updateTitle();
				ProgressWaitPage.this.reflectWeather();
			}
		});
		
	}
	

}
