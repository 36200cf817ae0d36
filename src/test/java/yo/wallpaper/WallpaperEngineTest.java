package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static yo.lib.model.ModelTestEnv.readOn;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.WeatherModel;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import yo.host.ExternalStorageDocuments;
import yo.host.StandInSetting;
import yo.host.job.WeatherJobService;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.YoHost;
import yo.lib.model.ModelTestEnv;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.weather.CurrentWeather;
import yo.wallpaper.model.settings.InspectorSettings;
import yo.wallpaper.model.settings.WallpaperLandscape;

/**
 * The live wallpaper as the system runs it: the service makes an engine, Android creates the
 * engine's surface, sizes it and shows it, and the engine's own GL thread builds the stage over the
 * home location and loads the landscape chosen in the wallpaper settings; a change made in the
 * wallpaper settings is stored and reaches the running engine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperEngineTest {
    private static final String LANDSCAPE = "com.yowindow.village";
    private static final String OTHER_LANDSCAPE = "com.yowindow.valley";
    @Rule
    public final StandInSetting standIn = new StandInSetting();
    private Wallpaper.WallpaperEngine engine;

    @Before
    public void setUp() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json");
        JSONObject options = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        Files.write(file.toPath(), options.put("wallpaper", new JSONObject().put("selectedLandscapeId", LANDSCAPE)).toString().getBytes());
    }

    /** The system ends the engine as WallpaperService.Engine.detach() does: hidden, its surface gone, then destroyed. */
    @After
    public void tearDown() {
        if (engine == null) return;
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        engine.onDestroy();
    }

    private String home;

    /** The system starts the wallpaper: its engine, then the engine's surface, sized and shown. */
    private void startEngine() {
        YoHost host = YoHost.geti();
        ModelTestEnv.waitFor(host::isLoadFinished);
        LocationManager manager = host.getModel().getLocationManager();
        LocationInfoDownloadTask infoTask = new LocationInfoDownloadTask(new ServerLocationInfoRequest("2640729"), manager);
        infoTask.start();
        ModelTestEnv.waitFor(infoTask::isFinished);
        manager.selectHomeLocation(infoTask.getInfo());
        manager.apply();
        home = infoTask.getInfo().getId();

        Wallpaper service = Robolectric.setupService(Wallpaper.class);
        engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
        engine.onVisibilityChanged(true);
        // the landscape loads and the wait screen fades out
        waitWithClock(() -> engine.getView().view != null && readOn(engine.getStage(), () -> landscapeId() != null && !engine.getView().waitScreen.isVisible()));
    }

    private String landscapeId() {
        Landscape landscape = engine.getView().view.stage.getLandscape();
        return landscape == null ? null : landscape.info.getId();
    }

    private static boolean showsInspector(DisplayObject object) {
        if (!object.isVisible()) return false;
        if (object instanceof Inspector) return true;
        if (object instanceof DisplayObjectContainer) {
            for (DisplayObject child : ((DisplayObjectContainer) object).getChildren()) {
                if (showsInspector(child)) return true;
            }
        }
        return false;
    }

    @Test
    public void engineShowsTheChosenLandscapeOverHome() {
        startEngine();
        assertEquals(LANDSCAPE, readOn(engine.getStage(), this::landscapeId));
        assertEquals(home, readOn(engine.getStage(), engine.getModel().getLocation()::getResolvedId));
    }

    /**
     * The user opens the wallpaper settings, picks another landscape in the organizer and switches
     * the weather; leaving the screen stores both, and the running engine shows them, with the home's
     * weather that the host's weather job brings.
     */
    @Test
    public void aChangeInTheSettingsReachesTheRunningEngine() {
        startEngine();
        boolean showWeather = InspectorSettings.isVisible();
        ActivityController<WallpaperSettingsActivity> controller = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup();
        WallpaperSettingsActivity activity = controller.get();
        waitWithClock(() -> activity.getCurrentFragment() != null && activity.getCurrentFragment().getListView() != null
                && row(activity.getCurrentFragment().getListView(), "Show weather") != null);
        RecyclerView list = activity.getCurrentFragment().getListView();
        assertNotNull(row(list, "Sound"));
        row(list, "Landscape").performClick();
        Intent organizer = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LandscapeOrganizerActivity.class.getName(), organizer.getComponent().getClassName());
        Shadows.shadowOf(activity).receiveResult(organizer, Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", OTHER_LANDSCAPE));
        row(list, "Show weather").performClick();
        controller.pause().stop().destroy();

        assertEquals(!showWeather, InspectorSettings.isVisible());
        assertEquals(OTHER_LANDSCAPE, WallpaperLandscape.getLandscapeId());
        waitWithClock(() -> readOn(engine.getStage(), () -> OTHER_LANDSCAPE.equals(landscapeId()) && showsInspector(engine.getView().view) == !showWeather));

        // the host's weather job, as the system runs it, brings the home's weather from the stand-in
        JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        for (JobInfo job : jobs.getAllPendingJobs()) {
            if (!job.getService().getClassName().equals(WeatherJobService.class.getName())) continue;
            Robolectric.setupService(WeatherJobService.class).onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                    job.getTransientExtras(), null, 0, false, false, false, null, null, null));
        }
        CurrentWeather current = engine.getModel().getLocation().weather.current;
        waitWithClock(() -> readOn(engine.getStage(), current::have));
        WeatherModel expected = new WeatherModel(standIn.server.getGazetteer().byId("2640729"), readOn(engine.getStage(), current::getUpdateTime));
        assertEquals(expected.temperature, readOn(engine.getStage(), () -> current.weather.temperature.getValue()), 0.01);
    }

    /**
     * The user picks, in the organizer, a landscape file that can't be imported: the wait dialog
     * goes away and the settings screen can be used again.
     */
    @Test
    public void aFailedImportClosesTheWaitDialog() {
        ModelTestEnv.waitFor(YoHost.geti()::isLoadFinished);
        WallpaperSettingsActivity activity = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup().get();
        waitWithClock(() -> activity.getCurrentFragment() != null && activity.getCurrentFragment().getListView() != null
                && row(activity.getCurrentFragment().getListView(), "Landscape") != null);
        row(activity.getCurrentFragment().getListView(), "Landscape").performClick();
        Intent organizer = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri missing = DocumentsContract.buildDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:missing.yla");
        Shadows.shadowOf(activity).receiveResult(organizer, Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", missing.toString()));
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        waitWithClock(() -> !wait.isShowing());
    }

    /** The list row with this title, once laid out. */
    private static View row(RecyclerView list, String title) {
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(android.R.id.title);
            if (text != null && title.contentEquals(text.getText())) return list.getChildAt(i);
        }
        return null;
    }
}
