/*
 * Drives a debug menu that stages preset scenes and saves PNG screenshots of the rendered stage,
 * and can loop over every locale. loadShot sets a fixed time, weather JSON, city name and
 * inspector state for one of ten configs. applyShotConfig then applies the current locale and,
 * through loadLandscapeThenRun and runWhenSeasonLoaded, waits for the landscape and its season
 * before calling prepareAndRun. For a capture, takeNextShot runs that chain with shootCurrentStep
 * as the callback: it asks for storage permission, draws and reads the frame on the controller
 * thread, writes the file on the main thread, then calls advanceStep to move to the next locale.
 * shotIndex, stepIndex and the flags are shared between the main-thread and controller-thread
 * callbacks.
 */
package app.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.serialization.json.JsonObject;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.core.SystemContext;
import app.bitmap.BitmapUtils;
import app.stage.screen.StageScreen;
import app.ui.StageViewController;
import yo.app.R;
import yo.host.migration2.HostConfig;
import yo.host.ui.ItemArrayAdapter;
import yo.host.ui.ItemArrayAdapter.Item;
import yo.host.skins.WaitScreenController;

import rs.lib.gl.display.SizedObject;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.file.FileUtil;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.DateUtil;

import yo.lib.debug.DebugWeatherUtil;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.monitors.NewYearMonitor;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;

public class ScreenshotController {
	private final AppController host;
	private DialogInterface.OnCancelListener cancelListener = di -> {
	};
	private ArrayList<ShotConfig> configs;
	/**
	 * Index into configs of the loaded shot. It is -1 until loadShot runs, and while it is -1
	 * applyShotConfig skips the city name and the landscape.
	 */
	private int shotIndex = -1;
	/**
	 * Path under the app folder that saveScreenshot writes to. requestShot sets it before asking
	 * for permission.
	 */
	private String shotPath;
	private AlertDialog progressDialog;
	private boolean pendingFlag = false;
	private boolean moonPointEnabled = false;
	private boolean aborted;
	/**
	 * Whether the stage was playing when the menu opened. The menu restores this state on dismiss,
	 * and togglePlay flips it.
	 */
	private boolean playState = false;
	/**
	 * Index into LocaleManager.getLocales() of the locale currently applied.
	 */
	private int stepIndex = 0;
	/**
	 * Set by takeNextShot and cleared by advanceStep or by a denied permission, so a second
	 * capture is refused while one runs.
	 */
	private boolean shotInProgress = false;
	private AlertDialog listDialog;
	/**
	 * True during a startAutoShots loop. advanceStep chains the next shot only while this is set.
	 */
	private boolean autoRunning = false;

	public ScreenshotController(AppController host) {
		this.host = host;
	}

	/**
	 * Only clears the moon point. loadShot calls this so a moon point left from shot 2 does not
	 * carry into the next shot; prepareAndRun enables it again when it is needed.
	 */
	private void refreshMoonPoint() {
		if (moonPointEnabled) {
			disableMoonPoint();
		}
	}

	/**
	 * Returns ten configs in both modes, with the first two depending on NewYearMonitor.DEBUG.
	 * Indices 0..9 therefore match the menu values and the ten city slots in LocaleInfo. loadShot
	 * subtracts the moment's time zone from these times.
	 */
	private ArrayList<ShotConfig> createShotConfigs() {
		ArrayList<ShotConfig> out = new ArrayList<ShotConfig>();
		if (NewYearMonitor.DEBUG) {
			ShotConfig c = new ShotConfig();
			c.currentCondition = "currentWinter";
			c.forecastCondition = "forecastWinter";
			c.startTime = DateUtil.fromComponents(2017, 1, 11, 10, 30, 0);
			c.gmtTime = DateUtil.fromComponents(2017, 1, 11, 18, 30, 0);
			c.dayMode = true;
			c.packageName = "com.yowindow.town";
			out.add(c);

			c = new ShotConfig();
			c.currentCondition = "currentWinter";
			c.forecastCondition = "forecastWinter";
			c.startTime = DateUtil.fromComponents(2017, 1, 11, 10, 30, 0);
			c.dayMode = false;
			c.packageName = "com.yowindow.town";
			out.add(c);
		} else {
			ShotConfig c = new ShotConfig();
			c.currentCondition = "currentSummerDay";
			c.forecastCondition = "forecastSummer";
			c.startTime = DateUtil.fromComponents(2015, 6, 10, 6, 20, 0);
			DateUtil.fromComponents(2015, 1, 10, 9, 30, 0);
			c.dayMode = true;
			c.alternateView = true;
			c.packageName = "com.yowindow.village";
			out.add(c);

			c = new ShotConfig();
			c.currentCondition = "currentSummerDay";
			c.forecastCondition = "forecastSummer";
			c.startTime = DateUtil.fromComponents(2015, 6, 10, 9, 30, 0);
			DateUtil.fromComponents(2015, 1, 10, 9, 30, 0);
			c.gmtTime = DateUtil.fromComponents(2015, 6, 10, 20, 53, 0);
			DateUtil.fromComponents(2015, 1, 10, 19, 58, 0);
			c.alternateView = true;
			c.dayMode = false;
			c.packageName = "com.yowindow.village";
			out.add(c);
		}

		// The entries from here on are shared by both modes. cityName is used when the locale has
		// no name in the matching slot.
		ShotConfig c = new ShotConfig();
		c.currentCondition = "currentSummerNight";
		c.forecastCondition = "forecastSummer";
		c.startTime = DateUtil.fromComponents(2015, 6, 2, 0, 35, 0);
		c.dayMode = false;
		c.packageName = "com.yowindow.airport";
		c.cityName = "New York";
		out.add(c);

		c = new ShotConfig();
		c.currentCondition = "currentThunderstorm";
		c.forecastCondition = "forecastThunderstorm";
		c.startTime = DateUtil.fromComponents(2014, 7, 22, 14, 5, 0);
		DateUtil.fromComponents(2014, 2, 10, 8, 30, 0);
		c.dayMode = true;
		c.packageName = "com.yowindow.seaside";
		c.cityName = "Bali";
		out.add(c);

		c = new ShotConfig();
		c.currentCondition = "currentWinter";
		c.forecastCondition = "forecastWinter";
		c.startTime = DateUtil.fromComponents(2015, 12, 25, 11, 12, 0);
		c.dayMode = true;
		c.packageName = "com.yowindow.oriental";
		c.cityName = "Tokyo";
		out.add(c);

		c = new ShotConfig();
		c.currentCondition = "currentWinter";
		c.forecastCondition = "forecastWinter";
		c.startTime = DateUtil.fromComponents(2015, 1, 1, 11, 12, 0);
		c.alternateView = true;
		c.dayMode = true;
		c.packageName = "com.yowindow.town";
		c.cityName = "Prague";
		out.add(c);

		c = new ShotConfig();
		c.currentCondition = "currentSummerDay";
		c.forecastCondition = "forecastSummer";
		c.startTime = DateUtil.fromComponents(2015, 5, 10, 9, 15, 0);
		c.gmtTime = DateUtil.fromComponents(2015, 5, 11, 18, 54, 0);
		c.packageName = "com.yowindow.americana";
		c.alternateView = true;
		c.dayMode = true;
		c.cityName = "Mansfield";
		out.add(c);

		c = new ShotConfig();
		c.currentCondition = "currentAutumnDay";
		c.forecastCondition = "forecastAutumn";
		c.startTime = DateUtil.fromComponents(2015, 10, 10, 17, 15, 0);
		c.packageName = "com.yowindow.valley";
		c.alternateView = false;
		c.dayMode = true;
		c.cityName = "Innsbruck";
		out.add(c);

		c = new ShotConfig();
		c.currentCondition = "currentFair";
		c.forecastCondition = "forecastThunderstorm";
		c.startTime = DateUtil.fromComponents(2015, 10, 10, 16, 30, 0);
		// This value is not a landscape id. loadLandscapeThenRun replaces it with an address built
		// from the locale's city id.
		c.packageName = "photo_lansdcape";
		c.alternateView = false;
		c.dayMode = true;
		c.cityName = "New York";
		out.add(c);

		c = new ShotConfig();
		c.currentCondition = "currentSummerDay";
		c.forecastCondition = "forecastSummer";
		c.startTime = DateUtil.fromComponents(2015, 5, 10, 9, 15, 0);
		c.gmtTime = DateUtil.fromComponents(2015, 5, 12, 7, 35, 0);
		c.packageName = "com.yowindow.station";
		c.alternateView = false;
		c.dayMode = false;
		c.cityName = "Budapest";
		out.add(c);
		return out;
	}

	/**
	 * Runs on the controller thread. The frame is captured there; the file write and dialog
	 * updates go to the main thread, and advanceStep is posted back to the controller thread after
	 * the write. A null bitmap only closes the dialog, and the step does not advance.
	 */
	private void saveScreenshot() {
		final Bitmap bitmap = captureBitmap();
		if (bitmap == null) {
			SystemContext.getInstance().mainThreadDispatcher.execute(() -> {
				Toast toast = Toast.makeText(host.getFragment().getActivity(), "Cancelled", Toast.LENGTH_SHORT);
				toast.show();
				progressDialog.hide();
				return null;
			});
			return;
		}

		SystemContext.getInstance().mainThreadDispatcher.execute(() -> {
			String rootPath = Environment.getExternalStorageDirectory().getPath();
			// For example, shotPath "store_shots/en/p3.png" gives "<external root>/<app
			// name>/store_shots/en/p3.png". The folder created below is everything before the last
			// slash, ".../store_shots/en".
			String filePath = rootPath + '/' + HostConfig.getAppName() + '/' + shotPath;
			int pos = filePath.lastIndexOf("/");
			if (pos == -1) {
				throw new RuntimeException("Unexpected path, \"/\" missing");
			}
			String folderPath = filePath.substring(0, pos);
		
			File folder = new File(folderPath);
			folder.mkdirs();
			
			// A failed write is only logged. The bitmap is still recycled and the sequence still
			// advances.
			try {
				DebugLog.logInfo("exportBitmap(), path=" + filePath);
				writeBitmap(bitmap, Bitmap.CompressFormat.PNG, 0, filePath);
			} catch (Exception e) {
				DebugLog.logSevere("file save error...\n" + e);		
			}
			bitmap.recycle();
			progressDialog.hide();
			host.getThreadController().execute(() -> {
				advanceStep();
				return null;
			});
			return null;
		});
	}

	/**
	 * Once every locale has been shot, wraps stepIndex to 0 and ends an auto run, so with only the
	 * English locale an auto run takes one shot. Otherwise the next locale is shot only while
	 * autoRunning is set.
	 */
	private void advanceStep() {
		shotInProgress = false;
		stepIndex++;
		if (stepIndex == LocaleManager.getLocales().size()) {
			stepIndex = 0;
			autoRunning = false;
			return;
		}

		if (autoRunning) {
			takeNextShot();
		}
	}

	private void togglePlay() {
		playState = !playState;
		host.getStageHolder().sceneView.yostage.setPlay(playState);
	}

	private void shootCurrentStep() {
		// File numbers are one-based. shotIndex 2 on a tablet in "en" gives
		// "store_shots/en/t3.png", or "t3_ny.png" when NewYearMonitor.DEBUG is on. Desktop
		// overrides tablet and uses "tv".
		int shotIndex = this.shotIndex + 1;
		String localeCode = LocaleManager.getLocales().get(stepIndex).code;
		String key = localeCode + "/";
		String deviceName = DisplayInfo.isTablet ? "t" : "p";
		deviceName = DisplayInfo.isDesktop ? "tv" : deviceName;
		key += deviceName + shotIndex;
		key += NewYearMonitor.DEBUG ? "_ny" : "";
		key += ".png";
		String path = "store_shots/" + key;
		// The permission request is made from the main thread.
		SystemContext.getInstance().mainThreadDispatcher.execute(() -> {
			requestShot(path);
			return null;
		});
	}

	private void showProgressDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(host.getFragment().getActivity());
		builder.setMessage(rs.lib.mp.locale.LocaleManager.getString("Please wait...")).setCancelable(true).setTitle("Taking screenshot");
		builder.setOnCancelListener(cancelListener);
		progressDialog = builder.create();
		progressDialog.show();
	}
	
	/**
	 * Forces one frame to render, then reads pixels at the full scene-root size. Each stage
	 * returns null if aborted is set. Alpha is dropped so the saved PNG is opaque.
	 */
	private Bitmap captureBitmap() {
		StageViewController sc = host.getStageHolder();

		if (aborted) {
			return null;
		}

		sc.getStage().onDrawFrame(null);

		if (aborted) {
			return null;
		}

		Stage root = sc.getSceneRoot();
		Bitmap bitmap = BitmapUtils.readPixels(0, 0, root.getWidth(), root.getHeight());

		if (aborted) {
			return null;
		}

		bitmap.setHasAlpha(false);
		return bitmap;
	}
	
	/**
	 * Reverses loadShot: clears the fixed time, returns the moment to live, drops both debug
	 * weather JSONs and clears the location name, then invalidates and reapplies the model.
	 */
	private void resetYoStage() {
		refreshMoonPoint();
		DateUtil.setFixedTime(0);
		MomentModel model = host.getModel().getMomentModel();
		Location location = model.location;
		model.moment.setLive();
		model.moment.invalidate(); 
		location.weather.current.setDebugJson(null);
		location.weather.forecast.setDebugJson(null);
		location.getInfo().setName(null);
		model.invalidateAll();
		model.apply();
	}
	
	/**
	 * The dialog is shown on the calling thread; the capture itself runs on the controller thread.
	 */
	private void startCapture() { 
		showProgressDialog();
		host.getThreadController().execute(() -> {
			saveScreenshot();
			return null;
		});
	}
	
	/**
	 * The pause runs on the controller thread and stores the previous state in playState. The
	 * dialog is built once and reused, and dismissing it restores that state. Item values "0".."9"
	 * are config indices, so the first two labels switch with NewYearMonitor.DEBUG just as
	 * createShotConfigs does.
	 */
	@SuppressLint("NewApi")
	public void showShotMenu() {
		host.getThreadController().execute(() -> {
			SizedObject yoStage = host.getStageHolder().sceneView.yostage;
			playState = yoStage.isPlay();
			if (yoStage.isPlay()) {
				yoStage.setPlay(false);
			}
			return null;
		});

		if (listDialog == null){
			LayoutInflater inflater = (LayoutInflater)host.getFragment().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.simple_list_layout, null);
			ArrayList<Item> items = new ArrayList<ItemArrayAdapter.Item>();
			if (NewYearMonitor.DEBUG){
				items.add(new ItemArrayAdapter.Item("New Year, night", "0"));
				items.add(new ItemArrayAdapter.Item("New Year, day", "1"));
			} else {
				items.add(new ItemArrayAdapter.Item("Village, Current, Summer, day", "0"));
				items.add(new ItemArrayAdapter.Item("Village, Summer, night", "1"));
			}
			items.add(new ItemArrayAdapter.Item("Airport, Summer, night", "2"));
			items.add(new ItemArrayAdapter.Item("Seaside, Thunderstorm", "3"));
			items.add(new ItemArrayAdapter.Item("Oriental, Winter", "4"));
			items.add(new ItemArrayAdapter.Item("Town, Winter", "5"));
			items.add(new ItemArrayAdapter.Item("Americana, Spring", "6"));
			items.add(new ItemArrayAdapter.Item("Valley, Autumn", "7"));
			items.add(new ItemArrayAdapter.Item("Photo, fair", "8"));
			items.add(new ItemArrayAdapter.Item("Station", "9"));
			items.add(new ItemArrayAdapter.Item("Reset YoStage context", "resetYoStageContext"));
			items.add(new ItemArrayAdapter.Item("Play/Pause", "pause"));
			items.add(new ItemArrayAdapter.Item("Start shots process", "shotsProcess"));
			Item[] itemsArray = new Item[items.size()];
			itemsArray = items.toArray(itemsArray);

			final ListView listView = layout.findViewById(R.id.list);
			ItemArrayAdapter adapter = new ItemArrayAdapter(host.getFragment().getActivity(), R.layout.dummy_list_item, R.id.dummy_list_item, itemsArray);
			listView.setAdapter(adapter);
			// Clicks are passed to the controller thread, where handleMenuItem runs.
			listView.setOnItemClickListener((parent, view, position, id) -> {
				Item item = (Item) listView.getAdapter().getItem(position);
				String v = item.value;
				host.getThreadController().execute(() -> {
					handleMenuItem(v);
					return null;
				});
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(host.getFragment().getActivity());
			builder.setView(layout);
			builder.setOnDismissListener(di -> {
				host.getThreadController().execute(() -> {
					host.getStageHolder().sceneView.yostage.setPlay(playState);
					return null;
				});
			});
			listDialog = builder.create();
		}

		listDialog.show();
	}

	public void enableMoonPoint() {
		moonPointEnabled = true;
		YoStage yoStage = host.getStageHolder().sceneView.yostage;
		SkyModel sky = yoStage.getLandscape().getView().getSkyModel();
		// Places the moon point at 58% of the sky width and 200 vector-scaled units above the
		// bottom. For example, a 1000x800 sky at scale 2 gives (580, 400).
		sky.screenshotMoonPoint = new Point2(sky.getWidth() * 0.58f, sky.getHeight() - yoStage.getLandscape().getView().getVectorScale() * 200);
		sky.requestDelta();
		sky.apply();
	}

	/**
	 * Starts from the first locale using whatever shot is loaded. advanceStep continues through
	 * the other locales.
	 */
	public void startAutoShots() {
		autoRunning = true;
		stepIndex = 0;
		takeNextShot();
	}

	public void takeNextShot() {
		// shotInProgress is cleared in advanceStep or when the permission is denied, so a second
		// request during a capture is refused.
		if (shotInProgress) {
			SystemContext.getInstance().mainThreadDispatcher.post(() -> {
				Toast.makeText(host.getFragment().getActivity(), "take skipped because screenshot is being taken", Toast.LENGTH_SHORT).show();
				return null;
			});
			return;
		}

		// Uses the current shotIndex, so a shot is normally loaded first. With -1, no config or
		// landscape is applied and the file number becomes 0.
		shotInProgress = true;
		applyShotConfig(stepIndex, () -> shootCurrentStep());
	}

	public void disableMoonPoint() {
		moonPointEnabled = false;
		host.getStageHolder().sceneView.yostage.getLandscape().getView().getSkyModel().screenshotMoonPoint = null;
	}

	/**
	 * onResult counts as success only a non-empty result whose first entry is granted. On denial,
	 * shotInProgress is cleared so takeNextShot can run again.
	 */
	public void requestShot(String filePath) {
		this.shotPath = filePath;
		host.requestStoragePermission(new PermissionCallback() {
			@Override
			public void onResult(int[] grantedArray) {
				if (grantedArray.length != 0 && grantedArray[0] == PackageManager.PERMISSION_GRANTED) {
					startCapture();
				} else {
					shotInProgress = false;
					Toast.makeText(host.getFragment().getActivity(), "You need to grant permission before taking screenshots", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Sets the landscape up for the current shot index, and for shot 2 also places the moon point,
	 * before running the optional callback.
	 */
	private void prepareAndRun(Runnable onRun) {
		host.getStageHolder().sceneView.yostage.getLandscape().setupScreenshot("" + shotIndex);
		if (shotIndex == 2) {
			enableMoonPoint();
		}
		if (onRun != null) {
			onRun.run();
		}
	}

	/**
	 * Numeric values load that config and then match none of the commands below. Other values are
	 * commands; parsing them fails and leaves shotIndex at -1.
	 */
	private void handleMenuItem(String v) {
		int shotIndex = -1;
		try {
			shotIndex = Integer.parseInt(v);
		}
		catch (NumberFormatException ignored) {

		}

		if (shotIndex != -1) {
			loadShot(shotIndex, null);
		}

		if (v.equals("resetYoStageContext")) {
			resetYoStage();
		} else if (v.equals("pause")) {
			togglePlay();
		} else if (v.equals("shotsProcess")){
			startAutoShots();
		}
	}

	/**
	 * Applies the locale first, then sets the city name on the main thread, then loads the
	 * config's landscape before onDone. With shotIndex -1, only the locale is applied before
	 * onDone runs.
	 */
	private void applyShotConfig(final int step, Runnable onDone) {
		AppController c = host;
		StageScreen stage_ui = host.getStageHolder().sceneView;
		Location location = host.getModel().getMomentModel().location;
		final LocaleManager.LocaleInfo localeInfo = LocaleManager.getLocales().get(step);
		LocaleManager.applyLocale(localeInfo);

		final ShotConfig config = shotIndex != -1 ? configs.get(shotIndex) : null;
		if (shotIndex != -1) {
			SystemContext.getInstance().mainThreadDispatcher.post(new Function0<Unit>() {
				@Override
				public Unit invoke() {
					// Shot 1 reuses slot 0, so the first two shots share a city. For example, the
					// English locale names shots 0 and 1 "Oxford" and shot 8 "London". An empty
					// slot falls back to the config's cityName.
					int i = shotIndex == 1 ? 0 : shotIndex;
					LocationInfo info = location.getMainInfo();
					String locaName = localeInfo.cityNames[i];
					if (locaName == null) {
						locaName = config.cityName;
					}
					info.setName(locaName);
					LocationManager locationManager = location.getLocationManager();
					locationManager.invalidate();
					locationManager.apply();
					return null;
				}
			});
		}

		loadLandscapeThenRun(config != null ? config.packageName : null, onDone);
	}

	/**
	 * saveScreenshot calls this on the main thread, where the toast can be shown. PNG is lossless,
	 * so the quality of 0 has no effect.
	 */
	protected void writeBitmap(Bitmap bitmap, Bitmap.CompressFormat formate, int quality, String path) throws IOException {
		FileOutputStream outStream = new FileOutputStream(path);
		bitmap.compress(formate, quality, outStream);
	    outStream.flush();
	    outStream.close();
	    Toast toast = Toast.makeText(host.getFragment().getActivity(), "shot taken, path: " + path, Toast.LENGTH_SHORT);
	    toast.show();
	}

	public void loadShot(int shotIndex, Runnable onDone){
		if (configs == null) {
			configs = createShotConfigs();
		}
		this.shotIndex = shotIndex;
		refreshMoonPoint();
		ShotConfig shot = configs.get(shotIndex);
		StageScreen screen = host.getStageHolder().sceneView;
		MomentModel m = host.getModel().getMomentModel();
		Location location = m.location;
		float tz = m.moment.getTimeZone();
		// Both fixed times are shifted by minus the moment's time zone. A gmtTime of 0 leaves the
		// moment live instead of pinning it.
		long startTime = shot.startTime - (int) tz;
		DateUtil.setFixedTime(startTime);
		if (shot.gmtTime != 0) {
			m.moment.setGmt(shot.gmtTime - (int) tz);
		}
		else {
			m.moment.setLive();
		}
		SystemContext.getInstance().mainThreadDispatcher.post(new Function0<Unit>() {
			@Override
			public Unit invoke() {
				LocationInfo info = location.getMainInfo();
				if (shot.cityName != null) {
					info.setName(shot.cityName);
				}
				LocationManager locationManager = location.getLocationManager();
				locationManager.invalidate();
				locationManager.apply();
				return null;
			}
		});

		// now is read after the fixed time is set, so the current-weather JSON is shifted to the
		// staged time.
		long now = DateUtil.now();
		JsonObject json = null;
		String path = "weather/" + shot.currentCondition + ".js";
		try {
			json = FileUtil.readAssetJson(path);
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		// A missing or unreadable current-weather asset throws rather than continuing without
		// weather.
		if (json == null) {
			throw new RuntimeException("json load error, path: " + path);
		} else {
			json = DebugWeatherUtil.adjustCurrentDomStartTime(json, now);
			location.weather.current.setDebugJson(json);
		}

		try {
			json = FileUtil.readAssetJson("weather/" + shot.forecastCondition + ".js");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		if (json == null) {
			throw new RuntimeException("json load error, path: " + path);
		} else {
			// Forecast data is shifted by the time zone instead of by now.
			json = DebugWeatherUtil.adjustForecastDomStartTime(json, tz);
			location.weather.forecast.setDebugJson(json);
		}

		// The model and moment are invalidated before apply so the new time and weather are
		// recomputed.
		m.invalidateAll();
		m.moment.invalidate();
		m.apply();
		m.moment.apply();

		// Net effect: the inspector folder is always open on desktop. On a tablet it follows
		// dayMode and on a phone it follows alternateView; for example, shot 0 in normal mode
		// opens on both.
		boolean opened = true;
		if (shotIndex == 1) {
			opened = DisplayInfo.isDesktop;
		}
		if (!DisplayInfo.isDesktop) {
			opened = DisplayInfo.isTablet ? shot.dayMode : shot.alternateView;
		}

		screen.getInspectorFolderController().getFolder().setOpen(opened);
		// The empty callback loads the locale, city and landscape without taking a shot.
		applyShotConfig(stepIndex, () -> {

		});
	}

	private void loadLandscapeThenRun(String packageName, Runnable onDone) {
		Task2 thread = null; // null means landscape does not need to be loaded and we can proceed immediately
		if (packageName != null) {
			// The photo landscape id comes from the current locale's city-id slot for this shot,
			// with a fixed id when the slot is empty. For example, shot 8 in the English locale
			// uses "1717".
			if ("photo_lansdcape".equals(packageName)) {
				String cityId = LocaleManager.getLocales().get(stepIndex).cityIds[shotIndex];
				if (cityId == null) {
					cityId = "640";
				}

				packageName = "http://landscape.example/l/" + cityId;
			}
			thread = host.selectLandscapeTask(packageName, true);
		}

		if (thread != null) {
			// After the landscape task finishes, a wait overlay that is still running is also
			// awaited before the season check.
			thread.onFinishSignal.once(event -> {
				((TaskEvent)event).getTask();
				WaitScreenController waitController = host.getLandscapeController().getOverlay();
				if (waitController.isRunning()) {
					waitController.finishSignal.once((Listener<Event>) event2 -> runWhenSeasonLoaded(onDone));
				} else {
					runWhenSeasonLoaded(onDone);
				}
			});
		}
		else {
			runWhenSeasonLoaded(onDone);
		}
	}

	/**
	 * Applies the stage model, then calls prepareAndRun either at once or after the season
	 * finishes loading. The listener removes itself so later season loads do not run it again.
	 */
	private void runWhenSeasonLoaded(Runnable onDone) {
		YoStage stage = host.getStageHolder().sceneView.yostage;
		Landscape landscape = stage.getLandscape();
		stage.getStageModel().apply();
		if (landscape.isSeasonLoading()) {
			landscape.onSeasonLoadFinish.add(new Listener<Event>() {
				@Override
				public void onEvent(Event event) {
					landscape.onSeasonLoadFinish.remove(this);
					prepareAndRun(onDone);
				}
			});
			return;
		}
		prepareAndRun(onDone);
	}

	/**
	 * startTime and gmtTime come from DateUtil.fromComponents, and a gmtTime of 0 keeps the moment
	 * live. dayMode and alternateView choose whether the inspector is open on tablets and on
	 * phones.
	 */
	private static class ShotConfig {
		long startTime;
		long gmtTime;
		String packageName;
		String cityName;
		public String currentCondition;
		public String forecastCondition;
		
		boolean alternateView = false;

		boolean dayMode = false;
	}
}
