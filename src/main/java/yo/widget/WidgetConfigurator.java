/*
 * Runs a widget configuration screen: it binds the screen's controls, edits a clone of the model's
 * widget settings and shows a live preview drawn by a widget controller in the preview holder.
 * Mode, widget id, new-widget flag, section config and global flag must be set before initView,
 * which reads them and ends by creating the controller and drawing the first preview. Control
 * changes write to the clone and redraw. buildResultIntent copies the choices into the model's
 * settings and passes an intent to the widget host. New widgets reach it through the create button
 * and then finish; existing ones reach it through save.
 */
package yo.widget;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import app.core.DebugLog;
import app.util.DensityUtils;

import app.main.PermissionUiController;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.host.LocationPermissionHelper;
import yo.host.YoHost;
import yo.host.ui.location.LocationPickerActivity;
import yo.lib.android.view.YoSwitch;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.weather.LocationWeather;
import yo.widget.forecast.ForecastWidgetController;

public class WidgetConfigurator {
    private final Activity activity;
    /**
     * Pending background-location request. startLocationCreation sets it, and creationListener
     * clears it when the result arrives.
     */
    private LocationPermissionHelper creationTask;
    private boolean newWidget;
    private int widgetId;
    private String selectedLocationId;
    private int mode;
    /**
     * The model's settings as read in initView. The controls edit widgetSettings, a clone of them,
     * and only buildResultIntent writes back to the model.
     */
    private WidgetSettings originalSettings;
    private WidgetSettings widgetSettings;
    private WidgetController controller;
    private TextView locationNameView;
    private YoSwitch showLocationSwitch;
    /**
     * Set through setGlobal. It hides the location title and controls, and makes buildResultIntent
     * return null after it has saved the settings.
     */
    private boolean noLocation;
    private SeekBar alphaSeekBar;
    private YoSwitch showControlsSwitch;
    private YoSwitch boldFontSwitch;
    private PermissionUiController permissionRequester;
    private final ThemePickerController previewHelper;
    private YoSwitch roundedCornersSwitch;
    /**
     * Decides which optional sections initView shows; setConfig must replace it before initView
     * for a change to take effect.
     */
    private WidgetConfig sectionVisibility = new WidgetConfig();

    public WidgetConfigurator(Activity activity) {
        this.activity = activity;
        permissionRequester = new PermissionUiController(activity);
        previewHelper = new ThemePickerController(activity);
    }

    private void onCreateClicked() {
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        // On API 29 and later, a widget on the home placeholder with geolocation enabled first
        // asks for background location; every other case finishes immediately.
        if (Build.VERSION.SDK_INT >= 29 && "#home".equals(selectedLocationId) && locationManager.isGeoLocationEnabled()) {
            startLocationCreation();
        }
        else {
            finishWithResult();
        }
    }

    private void refreshController() {
        // Only forecast controllers have their remote views rebuilt; for any other controller type
        // this does nothing.
        if (controller instanceof ForecastWidgetController) {
            ((ForecastWidgetController) controller).updateRemoteViews();
        }
    }

    /**
     * Acts on the live widget registered with the host under widgetId, whereas refreshController
     * acts on the preview controller.
     */
    private void refreshWidgetForecast() {
        WidgetHost widgetHost = YoHost.getInstance().getWidgetUpdater();
        WidgetController widgetController = widgetHost.getController(widgetId);
        if (widgetController instanceof ForecastWidgetController) {
            ((ForecastWidgetController)widgetController).updateRemoteViews();
        }
    }

    private Drawable getWallpaperDrawable() {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
        Drawable drawable;
        try {
            // Any exception while reading the wallpaper yields null, and initController then
            // leaves the preview background as it is.
            drawable = wallpaperManager.getDrawable();
        }
        catch (Exception e) {
            drawable = null;
        }
        return drawable;
    }

    private void openLocationPicker() {
        Intent intent = new Intent(activity, LocationPickerActivity.class);
        // Request code 2 is the only one onActivityResult accepts. The 0, 0 transition removes the
        // switch animation.
        activity.startActivityForResult(intent, 2);
        activity.overridePendingTransition(0, 0);
    }

    private void startLocationCreation() {
        // The helper reports once through resultSignal, which creationListener handles.
        creationTask = new LocationPermissionHelper(permissionRequester, 2);
        creationTask.setMessage(LocaleManager.getString("YoWindow widgets are not able to display your current location."));
        creationTask.resultSignal.once(creationListener);
        creationTask.requestBackgroundLocation();
    }

    private void updateLocationTitle() {
        if (noLocation) return;
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        String tmp = "";
        // Starts from the stored location's title and stays empty if the id is unknown.
        LocationInfo info = LocationInfoCollection.geti().getOrNull(selectedLocationId);
        if (info != null) {
            tmp = info.formatTitle();
        }
        // The home placeholder shows as the localized word plus the resolved home title in
        // parentheses, for example Home (Paris). When no home resolves, only the word is shown.
        if (selectedLocationId.equalsIgnoreCase("#home")) {
            tmp = LocaleManager.getString("Home");
            String homeTitle = null;
            String homeId = locationManager.resolveHomeId();
            if (homeId != null) {
                LocationInfo homeInfo = LocationInfoCollection.geti().getOrNull(homeId);
                if (homeInfo != null) {
                    homeTitle = homeInfo.formatTitle();
                }
            }
            if (homeTitle != null) {
                tmp += " (" + homeTitle + ")";
            }
        }
        locationNameView.setText(tmp);
    }

    private void refreshPreview() {
        ViewGroup parent = (ViewGroup) activity.findViewById(R.id.preview);
        ViewGroup holder = (ViewGroup) activity.findViewById(R.id.preview_holder);
        RemoteViews remoteViews = controller.createRemoteViews();
        // A null result stops the preview with an exception instead of leaving the holder stale.
        if (remoteViews == null) {
            throw new IllegalStateException("remoteViews is null");
        }
        WidgetHost widgetHost = YoHost.getInstance().getWidgetUpdater();
        WidgetOptions options = null;
        // Real widget options are read when the API level allows it and the manager returns a
        // bundle for this id.
        if (Build.VERSION.SDK_INT > 15) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);
            Bundle bundle;
            bundle = appWidgetManager.getAppWidgetOptions(widgetId);
            if (bundle != null) {
                options = new WidgetOptions(bundle);
            }
        }
        // Falls back to the host's default size for this mode when there are no options or no
        // minimum width.
        if (options == null || !options.hasMinWidth()) {
            options = widgetHost.getWidgetSize(activity, mode);
        }
        controller.setWidgetSize(options);
        View view = remoteViews.apply(activity.getApplicationContext(), holder);
        int orientation = activity.getResources().getConfiguration().orientation;
        boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;

        // Portrait uses the minimum width and the maximum height, landscape the reverse. For
        // example, a minWidth of 250 dp at density 2 becomes 500 px.
        int width = DensityUtils.dpToPx(activity, portrait ? options.minWidth : options.maxWidth);
        int height = DensityUtils.dpToPx(activity, portrait ? options.maxHeight : options.minHeight);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.getLayoutParams();
        params.width = width;
        params.height = height;
        holder.setLayoutParams(params);

        RelativeLayout.LayoutParams parentParams = (RelativeLayout.LayoutParams) parent.getLayoutParams();
        // The outer preview area is the widget height plus a base margin above and below.
        parentParams.height = height + activity.getResources().getDimensionPixelSize(R.dimen.base_content_margin) * 2;
        parent.setLayoutParams(parentParams);

        // Clears the previous preview so that repeated refreshes do not stack views.
        holder.removeAllViews();
        holder.addView(view);
    }

    private void finishWithResult() {
        if (DebugLog.soundLogEnabled) DebugLog.logInfo("createWidgetAndFinish(), widgetId=" + widgetId);
        Intent intent = buildResultIntent();
        // -1 is Activity.RESULT_OK. The intent is null when noLocation is set.
        activity.setResult(-1, intent);
        activity.finish();
    }

    private void setupBackgroundControls() {
        // New widgets start on the home placeholder; existing ones reload their stored location
        // from the working copy.
        selectedLocationId = "#home";
        if (!newWidget) {
            selectedLocationId = widgetSettings.getWidget(widgetId).locationId;
        }
        updateLocationTitle();
        WidgetSettings systemSettings = YoHost.getInstance().getModel().getWidgetSettings();
        alphaSeekBar.setVisibility(View.VISIBLE);
        // Progress is transparency in percent: an alpha of 0.75 shows as 25, and moving the bar to
        // 25 gives 1 - 0.25 = 0.75. The progress is set before the listener is attached, so this
        // step draws no preview.
        alphaSeekBar.setProgress((int) ((1f - systemSettings.getBackgroundAlpha()) * 100));
        // Copies the model's alpha into the working copy so the preview starts from it.
        widgetSettings.setBackgroundAlpha(systemSettings.getBackgroundAlpha());
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each step rebuilds the forecast preview controller and then redraws the preview.
                widgetSettings.setBackgroundAlpha(1f - seekBar.getProgress() / 100f);
                refreshController();
                refreshPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        Button button = (Button) activity.findViewById(R.id.create_widget_button);
        button.setText(LocaleManager.getString("Create Widget"));
        button.setOnClickListener(v -> onCreateClicked());
    }

    private Intent buildResultIntent() {
        WidgetSettings settings = YoHost.getInstance().getModel().getWidgetSettings();
        // Writes straight into the model's settings: alpha comes from the bar position, the icon
        // set from the theme picker, and the colors, theme and corners from the working copy.
        settings.setBackgroundAlpha(1f - alphaSeekBar.getProgress() / 100f);
        settings.setIconSet(previewHelper.getSelectedStyle());
        settings.showControls = this.showControlsSwitch.isChecked();
        settings.backgroundColor = widgetSettings.backgroundColor;
        settings.textColor = widgetSettings.textColor;
        settings.theme = widgetSettings.theme;
        settings.roundedCorners = widgetSettings.roundedCorners;
        settings.boldFont = boldFontSwitch.isChecked();

        WidgetHost widgetHost = YoHost.getInstance().getWidgetUpdater();
        refreshController();
        refreshWidgetForecast();
        // Settings are saved and widgets refreshed before this check, so a null intent still keeps
        // the choices.
        if (noLocation) {
            return null;
        }

        Intent intent = new Intent();
        intent.setClass(activity, WidgetConfigurationActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("selectedId", selectedLocationId);
        intent.putExtra("showControls", showControlsSwitch.isChecked());
        intent.putExtra("showLocation", showLocationSwitch.isChecked());
        // The host receives the same intent that is returned, together with the widget mode.
        widgetHost.onWidgetConfigFinish2(activity, this.mode, widgetId, intent);
        return intent;
    }

    public void initView() {
        TextView locationTitle = (TextView) activity.findViewById(R.id.location_title);
        locationTitle.setText(LocaleManager.getString("Location"));
        locationTitle.setVisibility(noLocation ? View.GONE : View.VISIBLE);
        locationNameView = (TextView) activity.findViewById(R.id.location_name);
        locationNameView.setOnClickListener(v -> openLocationPicker());
        activity.findViewById(R.id.location_property).setVisibility(noLocation ? View.GONE : View.VISIBLE);

        View fontSection = activity.findViewById(R.id.font_section);
        fontSection.setVisibility(sectionVisibility.showFonts ? View.VISIBLE : View.GONE);

        boldFontSwitch = (YoSwitch) activity.findViewById(R.id.bold_font);
        boldFontSwitch.setText(LocaleManager.getString("Bold font"));

        showLocationSwitch = (YoSwitch) activity.findViewById(R.id.show_location);
        showLocationSwitch.setVisibility(sectionVisibility.showLocation ? View.VISIBLE : View.GONE);
        if (!noLocation) {
            showLocationSwitch.setText(LocaleManager.getString("Show Location"));
            showLocationSwitch.setChecked(true);
        }

        showControlsSwitch = (YoSwitch) activity.findViewById(R.id.show_controls_switch);
        showControlsSwitch.setText(LocaleManager.getString("Show controls"));
        showControlsSwitch.setVisibility(sectionVisibility.showControls ? View.VISIBLE : View.GONE);

        if (noLocation) {
            showControlsSwitch.setVisibility(View.GONE);
        }

        TextView iconsLabel = (TextView) activity.findViewById(R.id.weather_icons_label);
        iconsLabel.setText(LocaleManager.getString("Weather icons"));

        TextView themeLabel = (TextView) activity.findViewById(R.id.theme_label);
        themeLabel.setText(LocaleManager.getString("Theme"));

        // Settings are read here, so setMode, setWidgetId, setNewWidget, setConfig and setGlobal
        // must all run before initView.
        originalSettings = YoHost.getInstance().getModel().getWidgetSettings();
        WidgetInfo widgetInfo = originalSettings.getWidget(widgetId);
        // A widget with no stored entry gets a fresh one for this mode on the home placeholder.
        if (originalSettings.getWidget(widgetId) == null) {
            widgetInfo = new WidgetInfo(widgetId, mode, "#home");
        }

        // Each initial state is set before its listener is attached, so no refreshPreview runs
        // yet, since it needs the controller created only at the end of initView.
        boldFontSwitch.setChecked(originalSettings.boldFont);
        boldFontSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            widgetSettings.boldFont = isChecked;
            refreshPreview();
        });
        showLocationSwitch.setChecked(widgetInfo.showLocation);
        showLocationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            widgetSettings.getWidget(widgetId).showLocation = isChecked;
            refreshPreview();
        });
        // The listeners above run only after this point, so they always see the clone. The widget
        // entry is added so that getWidget(widgetId) finds it later.
        widgetSettings = (WidgetSettings) originalSettings.clone();
        widgetSettings.addWidget(widgetInfo);

        previewHelper.setSourceSettings(originalSettings);
        previewHelper.setSettings(widgetSettings);
        previewHelper.setup();
        if (newWidget) {
            boolean visible = originalSettings.showControls;
            if (mode == 3) {
                // controls start switched off for this widget mode
                visible = false;
            }
            showControlsSwitch.setChecked(visible);
            widgetInfo.setShowControls(visible);
        }
        else {
            // Existing widgets keep their stored controls setting.
            showControlsSwitch.setChecked(widgetInfo.isShowControls());
        }
        showControlsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            widgetSettings.getWidget(widgetId).setShowControls(isChecked);
            refreshPreview();
        });

        alphaSeekBar = (SeekBar) activity.findViewById(R.id.background_alpha_seekBar);
        String iconSetId = null;
        if (originalSettings.hasIconSet()) {
            iconSetId = originalSettings.getIconSet();
        }
        // With more than one widget and no stored icon set, the picker starts on the shape set;
        // otherwise a missing set stays null.
        boolean applyEnabled = originalSettings.getWidgets().size() > 1;
        if (applyEnabled && iconSetId == null) {
            iconSetId = "shape";
        }
        previewHelper.setSelectedStyle(iconSetId);

        TextView alphaLabel = (TextView) activity.findViewById(R.id.background_alpha_label);
        alphaLabel.setText(LocaleManager.getString("Transparency"));

        roundedCornersSwitch = (YoSwitch) activity.findViewById(R.id.rounded_corners);
        roundedCornersSwitch.setChecked(originalSettings.roundedCorners);
        roundedCornersSwitch.setText(LocaleManager.getString("Rounded corners"));
        roundedCornersSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            widgetSettings.roundedCorners = isChecked;
            refreshController();
            refreshPreview();
        });

        // Only new widgets get the create button; existing ones are saved through save.
        activity.findViewById(R.id.create_widget_button).setVisibility(newWidget ? View.VISIBLE : View.GONE);
        // Order matters: the background controls need alphaSeekBar, found above, and
        // initController draws the first preview, which needs the controls and the copy in place.
        setupBackgroundControls();
        initController();

        // Listeners are added last, so picker events cannot reach refreshPreview before the
        // controller exists.
        previewHelper.styleEvent.add(locationListener);
        previewHelper.themeEvent.add(alphaListener);
    }

    public void setNewWidget(boolean newWidget) {
        this.newWidget = newWidget;
    }

    private void setShape(int shape) {
        // The chosen value is stored as the text color of the working copy and the picker.
        widgetSettings.textColor = shape;
        previewHelper.setTextColor(shape);
        refreshPreview();
    }

    public void save() {
        // New widgets are saved through the create button, so save acts only on existing ones.
        if (!newWidget) {
            buildResultIntent();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionRequester.handleResult(requestCode, permissions, grantResults);
    }

    private void setBackgroundColor(int color) {
        widgetSettings.backgroundColor = color;
        previewHelper.setBackgroundColor(color);
        refreshPreview();
    }

    public void onColorSelected(int id, int value) {
        refreshController();
        // Any id other than background_color is treated as the text color.
        if (id == R.id.background_color) {
            setBackgroundColor(value);
        }
        else {
            setShape(value);
        }
    }

    private void initController() {
        // Must run only once per configurator; a second call fails this assertion.
        CoreUtils.assertNull(controller, "Widget controller NOT null");
        ImageView backgroundView = (ImageView) activity.findViewById(R.id.preview_background);
        Drawable drawable = getWallpaperDrawable();
        if (drawable != null) {
            backgroundView.setImageDrawable(drawable);
        }
        WidgetInfo widgetInfo = widgetSettings.getWidget(widgetId);
        YoHost host = YoHost.getInstance();
        WidgetHost widgetHost = host.getWidgetUpdater();
        controller = widgetHost.createController(activity, mode, widgetInfo);
        controller.setStyle(widgetSettings);
        // The preview controller is disabled and invisible, and each event on its update queue
        // redraws the preview.
        controller.setEnabled(false);
        controller.setVisible(false);
        controller.updateQueue.add((Listener<Event>) it -> refreshPreview());
        controller.start();

        refreshPreview();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void dispose() {
        // Must be the last call, because it clears the controller and the permission requester
        // that other methods use.
        if (DebugLog.soundLogEnabled) DebugLog.logInfo("WidgetConfigurationActivity.onDestroy()");
        if (controller != null) {
            controller.dispose();
            controller = null;
        }
        previewHelper.clearListeners();
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
        if (wallpaperManager != null) {
            wallpaperManager.forgetLoadedWallpaper();
        }
        permissionRequester.release();
        permissionRequester = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results for request code 2, started by openLocationPicker, are handled,
        // and the picker must return a locationId extra.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode != 2) {
            return;
        }
        String locationId = data.getStringExtra("locationId");
        CoreUtils.assertNotNull(locationId, "locationId null");
        onLocationSelected(locationId);
    }

    private void onLocationSelected(String locationId) {
        DebugLog.logInfo(locationId + " tapped");
        this.selectedLocationId = locationId;
        // The change goes into the working copy; the model changes only in buildResultIntent.
        widgetSettings.getWidget(widgetId).locationId =
                selectedLocationId;
        if (controller != null) {
            // The preview controller selects the location again and reloads current and forecast
            // weather for it.
            controller.selectLocation();
            LocationWeather weather = controller.getWidgetData().getLocation().weather;
            weather.current.loadWeather(false);
            weather.forecast.loadWeather(false);
        }
        updateLocationTitle();
    }

    public void onSuggestionSelected2(String id, String opType) {
        LocationInfo info = LocationInfoCollection.geti().getOrNull(id);
        if (info != null) {
            applyLocation(info);
        }
        else {
            DebugLog.logSevere("onSuggestionSelected(), info is null, skipped");
        }
    }

    private void applyLocation(LocationInfo info) {
        selectedLocationId = info.getId();
        throw new RuntimeException("NOT implemented");
    }

    private Listener<String> locationListener = new rs.lib.mp.event.Listener<String>() {
        @Override
        public void onEvent(String event) {
            widgetSettings.setIconSet(event);
            refreshPreview();
        }
    };

    private Listener<Integer> alphaListener = new rs.lib.mp.event.Listener<Integer>() {
        @Override
        public void onEvent(Integer event) {
            if (2 != event) {
                // For any theme event other than 2, the bar moves to the copy's alpha. When the
                // value changes, setProgress also runs the bar's listener, which redraws.
                alphaSeekBar.setProgress((int) ((1f - widgetSettings.getBackgroundAlpha()) * 100));
            }
            // Theme events can arrive before initController; without a controller there is nothing
            // to render.
            if (controller == null) {
                return;
            }
            refreshController();
            refreshPreview();
        }
    };

    private Listener creationListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            int result = creationTask.getResult();
            creationTask = null;
            // Result 3 keeps the screen open; any other result finishes it with the result intent.
            if (result == 3) return;
            finishWithResult();
        }
    };

    public void setConfig(WidgetConfig value) {
        this.sectionVisibility = value;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    /**
     * True hides the location UI, and buildResultIntent then returns no intent.
     */
    public void setGlobal(boolean value) {
        this.noLocation = value;
    }

    /**
     * Applies a location picked elsewhere; the title is formatted again from the location info.
     */
    public void setLocation(String locationId, String title) {
        onLocationSelected(locationId);
    }
}
