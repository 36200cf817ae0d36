/*
 * Radar map screen. createContentView reads the launch extras, registers credentials, builds the
 * weather-cells state and controls, and creates the map controller. onStart loads the map, and
 * onMapReady chains a Foreca web client, session and request factory into a TileOverlayController.
 * That controller's events drive scene changes (main, loading), timeline progress, the time badge
 * and error handling. Its loaded event builds the timeline once at least two time moments exist.
 * The timeline seek bar, a touch strip over the controls and a map touch interceptor feed user
 * input back into the controller. onDestroyView tears everything down and sets isDestroyed, which
 * stops pending callbacks.
 */
package yo.radar;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.transitionseverywhere.Scene;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

import app.ui.base.BaseFragment;
import app.valdero.utils.StreamUtils;
import app.ui2.AnimationHelper;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.core.SystemContext;
import app.core.util.CollectionUtil;
import app.util.DensityUtils;
import app.map.MapController;
import app.map.MapProjection;
import app.map.Credentials;
import app.map.foreca.ForecaSession;
import app.map.foreca.ForecaWebClient;
import app.map.geo.GeoPoint;
import app.map.geo.GeoRegion;
import app.map.geo.MarkerOptions;
import app.map.geo.ScreenPoint;
import app.map.geo.TileBounds;
import app.map.log.AppLogger;
import weather.radar.manager.RequestFactory;
import radar.tile.LayerType;
import radar.tile.RegionLookup;
import radar.tile.LocationCategory;
import radar.tile.TileCoord;
import radar.tile.TileHit;
import radar.tile.TileOverlayController;
import radar.tile.TimeMoment;
import app.tile.model.TileState;

import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateUtil;
import rs.lib.util.CoreUtils;
import rs.lib.util.KeyValueFormatter;
import rs.weather.radar.foreca.model.CapabilitiesData;

import yo.app.R;
import yo.host.YoHost;
import yo.host.migration2.SubscriptionStatus;
import yo.host.ratedialog.PlayStoreHelper;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.utils.GsonUtils;
import yo.lib.utils.IoUtils;
import yo.radar.cells.WeatherCellsController;
import yo.radar.icon.CheckerboardDrawable;
import yo.radar.view.MapTouchInterceptView;
import yo.radar.view.RadarPlayButton;
import yo.radar.view.RadarTimeControlBar;
import yo.radar.view.TimeLineSeekBar;
import yo.radar.view.TimeLineValue;
import yo.radar.view.WeatherCellsBar;

public class RadarFragment extends BaseFragment {
   /**
    * Base URL, network id and content provider id come from the launch extras; they go to
    * Credentials and the base URL also goes to the ForecaWebClient.
    */
   private String apiUrl = null;
   private String networkId = null;
   private String contentProviderId = null;

   /**
    * Falls back to 1 when the "extra_api" extra is absent; passed unchanged to the
    * TileOverlayController.
    */
   private int apiVersion = 1;
   /**
    * Starts at -1, which no scene id uses, so the first switchScene call always enters its scene.
    */
   private int currentScene = -1;
   private TextView timeBadge;
   private TileOverlayController tileOverlayController;

   private Button retryButton;
   private Button buyButton;

   private boolean isMapReady;
   private boolean isDestroyed;


   /**
    * Registered on the controller's loadedEvent in onMapReady and removed in onDestroyView before
    * the controller is disposed. It does nothing until the controller reports more than one time
    * moment. It then builds a Location for locationId, builds the controls, animates the bottom
    * section in, and enters the main scene. If radarState's prepared signal is still false, that
    * switch waits for the signal, and the listener clears itself on first use.
    */
   private Listener controllerListener = new Listener() {
      @Override
      public void onEvent(Object event) {
         CoreUtils.assertNotNull(tileOverlayController, "myTileOverlayController is null already");
         if (tileOverlayController == null) {
            String msg = String.format("%s, isMain=%b", "myTileOverlayController is null already", SystemContext.getInstance().isMainThread());
            IllegalStateException exception = new IllegalStateException(msg);
            DebugLog.logException(exception);
            return;
         }

         // With zero or one moment there is nothing to scrub, and updateTimeline's position maths
         // needs at least two moments.
         if (tileOverlayController.getMoments().size() <= 1) {
            return;
         }

         LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
         Location location = new Location(locationManager, "radar");
         location.select(locationId);
         // Must be assigned before updateControls, because updateControls, updateTimeline and
         // updateTimeBadge all read this location's time zone.
         radarState.location = location;

         updateControls();
         showBottomSection();

         if (!radarState.getPreparedSignal().getValue()) {
            radarState.getPreparedSignal().add(value -> {
                  // removeAll makes this a one-shot wait, so later prepared notifications can't
                  // switch scenes again.
                  radarState.getPreparedSignal().removeAll();
                  switchScene(1);
             });
         } else {
            switchScene(1);
         }
      }
   };

   /**
    * Created in the instance initializer; it runs the one-second debug stat refreshes.
    */
   private Handler handler;
   private ViewGroup sceneContainer;
   private int uiState;

   /**
    * Defaults to UNITED_STATES and is replaced in createContentView from "extra_loc_cat" when that
    * extra is present.
    */
   private LocationCategory locationCategory;
   private String locationId;

   private MapController map;
   private MapTouchInterceptView mapTouchInterceptView;
   private View touchInterceptor;

   /**
    * When true, onMapReady gives the web client a capabilities source read from a bundled asset
    * rather than the network.
    */
   private boolean useCapabilitiesLoader;
   /**
    * Created in createContentView, given the overlay controller in onMapReady, and cancelled and
    * nulled in onDestroyView.
    */
   private WeatherCellsController radarState;
   private RadarTimeControlBar timeControlBar;

   private RadarPlayButton topPlayButton;
   /**
    * Starts as the top button; updateControls repoints it to the control bar's button when that
    * one is shown. Touch checks and state resets use whichever is current.
    */
   private RadarPlayButton playButton;
   private View bottomSection;
   private View legendView;

   private TextView memInfoView;
   private TextView tileInfoView;
   private boolean isLandscape;
   private MapProjection mapProjection;
   /**
    * Set by the map touch interceptor when a touch lands on an errored tile; the click handler
    * consumes it and clears it.
    */
   private TileHit interceptingTile;

   {
      // Instance initializer; it runs before the constructor body, so these defaults are in place
      // before any lifecycle call.
      this.handler = new Handler();
      this.uiState = 0;
      this.locationCategory = LocationCategory.UNITED_STATES;
      this.useCapabilitiesLoader = false;
   }

   public RadarFragment() {
      setRetainInstance(false);
      setLogTag("RadarFragment");
   }

   /**
    * Shows the map's error dialog when the map service is unavailable; onStart uses the result to
    * decide whether to start loading the map.
    */
   private boolean checkMapService() {
      if (!this.map.isMapServiceAvailable()) {
         this.map.showErrorDialog();
         return true;
      } else {
         return true;
      }
   }

   /**
    * isDestroyed is set first, so the debug refresh loops, frame callbacks and seek callbacks that
    * check it stop. The loaded listener is removed before dispose, so no late load event can reach
    * controllerListener with a null controller. The map and radar state are released last.
    */
   @Override
   public void onDestroyView() {
      AppLogger.logDebug("YoRadar::RadarFragment", "onDestroyView");

      this.isDestroyed = true;
      ErrorLogger.setFlag("myIsDestroyed", true);

      if (tileOverlayController != null) {
         tileOverlayController.loadedEvent.remove(controllerListener);
         this.tileOverlayController.dispose();
         this.tileOverlayController = null;
      }

      // Clears the touch view's hooks, because they capture this fragment and the disposed
      // controller.
      this.mapTouchInterceptView.clickSignal.removeAll();
      this.mapTouchInterceptView.interceptor = null;

      if (this.map != null) {
         this.map.dispose();
      }

      this.map = null;
      this.isMapReady = false;


      if (this.radarState != null) {
         this.radarState.cancel();
         this.radarState = null;
      }

      super.onDestroyView();
   }

   /**
    * The map controller already exists here because createContentView creates it. isMapReady is
    * set only in onMapReady and cleared on destroy, so a restart after onStop doesn't load the map
    * a second time.
    */
   @Override
   public void onStart() {
      super.onStart();
      boolean ok = this.checkMapService();
      if (!this.isMapReady && ok) {
         this.map.loadMapAsync();
      }

      this.map.onStart();
   }

   @Override
   public void onStop() {
      // Playback is paused while the screen is hidden, and the play button returns to action state
      // 0, the same state set when playback stops.
      if (this.tileOverlayController != null) {
         this.tileOverlayController.pausePlayback();
      }

      if (this.timeControlBar != null) {
         this.playButton.setActionState(0);
      }

      this.map.onStop();

      super.onStop();
   }

   /**
    * Calls for the scene already showing are ignored. currentScene is updated before the scene is
    * entered, so a nested request for the same id made during entry also returns early. Entering
    * the scene runs onSceneEntered through the enter action set in configureScene.
    */
   private void switchScene(int scene) {
      if (scene == currentScene) {
         return;
      }

      currentScene = scene;
      int layout = getSceneLayout(scene);
      Scene s = Scene.getSceneForLayout(this.sceneContainer, layout, getActivity());
      configureScene(scene, s);
   }

   /**
    * Builds the three legend bars (rain, sleet, snow) as left-to-right gradients. Each bar's
    * colours are reversed for right-to-left layouts.
    */
   private void setupLegend(View legend) {
      final int idsRes[] = new int[]{ R.id.section_1, R.id.section_2, R.id.section_3};

      // ARGB colours: row i feeds legend section i and title i, and each row becomes the stops of
      // one gradient.
      int colorsRes[][] = new int[][] {
         { 0xFF00E182, 0xFF00C855, 0xFF00A541, 0xFF008737, 0xFF006E32, 0xFF005F28
                 , 0xFFFFEB00, 0xFFF56400, 0xFFEB008C, 0xFF7C007C },
         { 0xFFFFC8DE, 0xFF8C0A69 },
         { 0xFF3CF0FA, 0xFF050055 }
      };

       String txtTitlesRes[] = {
               LocaleManager.getString("Rain"),
               LocaleManager.getString("Sleet"),
               LocaleManager.getString("Snow"),
      };

      int corner = getResources().getDimensionPixelSize(R.dimen.radar_legend_corner_radius);

      for (int i = 0; i < 3; i++) {
         View section = legend.findViewById(idsRes[i]);
         View element = section.findViewById(R.id.image);

         int[] colors = colorsRes[i];
         // Reverses in place; the arrays are rebuilt on every call, so a second call starts again
         // from the declared order.
         mirrorForRtl(colors);

         GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
         drawable.setCornerRadius(corner);
         element.setBackground(drawable);

         TextView title = (TextView) section.findViewById(R.id.title);
         title.setText(txtTitlesRes[i]);

         // Only the sleet section is widened. measure(0, 0) passes UNSPECIFIED specs, so the
         // measured width is the title's natural width. Example: a 200px title with a 16px margin
         // gives 168px, unless 60dp converts to more.
         if (i == 1) {
            if (DisplayInfo.dpiScalingEnabled) {
               title.measure(0, 0);
               int titleWidth = title.getMeasuredWidth();
               ViewGroup.LayoutParams lp =   element.getLayoutParams();
               int m = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
               lp.width = Math.max(DensityUtils.dpToPx(getActivity(), 60), titleWidth - 2 * m);
               element.setLayoutParams(lp);
            }
         }
      }
   }

   // Scene ids: 1 - main, 3 - loading, 4 - demo
   private void onSceneEntered(int scene) {
      // Loading scene (3) hides the retry button, which errorEvent shows, and tints the progress
      // bar.
      switch (scene) {
         case 3:
            this.retryButton.setVisibility(View.GONE);
            tintProgressBar();
            break;

         case 4:
            onUnsupportedState();
            break;

         case 1:
            showMainScene();
            break;
      }
   }

   /**
    * Reads the launch extras and sets the credentials before the map and web client that use them
    * are created. It then builds radarState, resolves the location category, wires the retry and
    * buy buttons, and creates the map with its ready listener. After entering the main scene it
    * looks up the play button, legend, time bar, time badge and touch strip. Landscape swaps in
    * the landscape legend and time badge and hides the top play button.
    */
   @Override
   public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
      this.apiVersion = getActivityIntent().getIntExtra("extra_api", 1);
      this.locationId = getActivityIntent().getStringExtra("extra_resolved_location_id");
      this.apiUrl = getActivityIntent().getStringExtra("extra_base_url");
      this.networkId = getActivityIntent().getStringExtra("extra_network_id");
      this.contentProviderId = getActivityIntent().getStringExtra("extra_content_provider_id");

      boolean doCheck = Debug2.isDebug;
      Credentials.INSTANCE.setCredentials(this.apiUrl, this.networkId, this.contentProviderId);

      Configuration config = getResources().getConfiguration();
      this.isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

      this.radarState = new WeatherCellsController();

      radarState.setFitToWidth(isLandscape);

      // With no "extra_loc_cat" extra the United States code is used, then converted with
      // RegionLookup.fromCode.
      boolean hasCat = this.getActivityIntent().hasExtra("extra_loc_cat");
      String cat = hasCat ? this.getActivityIntent().getStringExtra("extra_loc_cat") : LocationCategory.UNITED_STATES.getCode();
      this.locationCategory = RegionLookup.fromCode(cat);

      DebugLog.sendAnalytics(KeyValueFormatter.formatPairs(
              "radarApi=", Integer.toString(apiVersion),
              "locationCat=", cat,
              "locationId=", locationId));

      // controls
      this.retryButton = (Button) findView(R.id.retry_button);
      this.retryButton.setText(LocaleManager.getString("Retry"));
      // Asks the controller to show its overlays again; the button is made visible by errorEvent
      // and hidden again on entering the loading scene.
      this.retryButton.setOnClickListener(v -> {
         AppLogger.logDebug("YoRadar::RadarFragment", "onRetry");
         tileOverlayController.showOverlays();
      });

      this.buyButton = (Button) findView(R.id.buy_button);
      SubscriptionStatus subscription = YoHost.getInstance().getModel().getSubscriptionStatus();
      // The unlock button appears only without an active subscription; 3 is passed to openUnlock
      // unchanged.
      if (!subscription.isActive()) {
         buyButton.setText(LocaleManager.getString("Get Full Version"));
         buyButton.setVisibility(View.VISIBLE);
         buyButton.setOnClickListener(v -> PlayStoreHelper.openUnlock(getActivity(), 3));
      }

      this.map = YoHost.getInstance().platformFactory.createGoogleMap(
              getActivity());

      map.createMapFragment(R.id.map);
      // Fires after loadMapAsync, which onStart starts, so onMapReady always runs after this
      // method.
      map.getOnMapReady().addListener(event -> {
         this.onMapReady(map);
      });

      sceneContainer = (ViewGroup) findView(R.id.content);
      mapTouchInterceptView = (MapTouchInterceptView) findView(R.id.map_toch_intercept_view);

      AppLogger.enabled = true;
      AppLogger.debugEnabled = Debug2.isDebug;

      AppLogger.logDebugFormat("YoRadar::RadarFragment", "onCreate: api url: %s", this.apiUrl);

      // Debug builds show a panel whose two stat texts refresh themselves every second.
      if (Debug2.isDebug) {
         this.findView(R.id.debug_info).setVisibility(View.VISIBLE);

         memInfoView = (TextView) this.findView(R.id.tv_meminfo);
         updateMemoryStats();

         tileInfoView = (TextView) this.findView(R.id.tv_tile_info);
         updateTileStats();

      }

      switchScene(1);

      topPlayButton = (RadarPlayButton) findView(R.id.top_button);
      playButton = topPlayButton;

      legendView = findView(R.id.control_bar_legend);

      if (isLandscape) {
         legendView = findView(R.id.landscape_mode_bottom_legend);
         topPlayButton.setVisibility(View.GONE);
      }

      legendView.setVisibility(View.VISIBLE);
      setupLegend(legendView);

      timeControlBar = (RadarTimeControlBar) findView(R.id.control_bar);

      bottomSection = findView(R.id.bottom_section);
      timeControlBar.getTimeLineSeekBar().getSeekBarWithLabel().getSeekBar();

      timeBadge = (TextView) findView(R.id.portrait_time_badge);
      if (isLandscape) {
         timeBadge = (TextView) findView(R.id.landscape_time_badge);
      }

      // radarState draws into the weather-cells strip inside the timeline seek bar.
      radarState.weatherCellsBar = timeControlBar.getTimeLineSeekBar().getWeatheCellsBar();

      Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_round_rect);
      int color = ContextCompat.getColor(getActivity(), R.color.radar_grey_transparent);
      // The badge gets a grey, semi-transparent rounded background.
      tintBackground(timeBadge, drawable, color);

      final TimeLineSeekBar timelineSeekBar = timeControlBar.getTimeLineSeekBar();

      touchInterceptor = findView(R.id.touch_interceptor);
      // Lets a drag anywhere on the control strip scrub the timeline. A gesture starts only on
      // ACTION_DOWN outside the current play button. Returning false there leaves the touch to the
      // button. Move and up events are ignored unless a gesture is active.
      touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
         private boolean touchActive;

         @Override
         public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_DOWN && !touchActive) {
               return false;
            }

            int action = event.getAction();
            switch (action) {
               case MotionEvent.ACTION_DOWN:
                  if (!isTouchOutsidePlayButton(event)) {
                     return false;
                  }
                  touchActive = true;
                  timelineSeekBar.refresh();
                  timelineSeekBar.seekToTouch(event);
                  break;

               case MotionEvent.ACTION_MOVE:
                  timelineSeekBar.seekToTouch(event);
                  break;

               case MotionEvent.ACTION_UP:
                  touchActive = false;
                  timelineSeekBar.reset();
                  break;
            }

            return true;
         }
      });
      return null;
   }

   /**
    * Compares raw screen coordinates with the button's on-screen rectangle, so both use the same
    * coordinate space whichever button playButton points to.
    */
   private boolean isTouchOutsidePlayButton(MotionEvent event) {
      Rect r = new Rect();
      this.playButton.getGlobalVisibleRect(r);
      int x = (int) event.getRawX();
      int y = (int) event.getRawY();
      return !r.contains(x, y);
   }

   /**
    * Builds one label per moment: "LIVE" for the moment flagged isNow, otherwise its time in the
    * location's time zone. Each label's position is index / lastMomentIndex. Example: 5 moments
    * give max 4 and positions 0, 0.25, 0.5, 0.75, 1. It is reached only through
    * controllerListener, which requires at least two moments, so the divisor is at least 1.
    */
   private void updateTimeline() {
      final TimeLineSeekBar timeLineSeekBar = timeControlBar.getTimeLineSeekBar();
      final List<TimeMoment> moments = tileOverlayController.getMoments();
      if (moments.isEmpty()) return;

      final String liveLabel = LocaleManager.getString("LIVE");
      int liveIndex = CollectionUtil.findIndex(moments, new CollectionUtil.Condition<TimeMoment>() {
         @Override
         protected boolean condition() {
            return getItem().isNow;
         }
      });

      timeLineSeekBar.setMax(moments.size() - 1);

      int lastMomentIndex = moments.size() - 1;

      final ArrayList<TimeLineValue> values = new ArrayList<>();
      CollectionUtil.forEach(moments, new CollectionUtil.Action<TimeMoment>() {
         @Override
         public void run() {
            boolean isLive = item.isNow;
            String text = isLive ? liveLabel : TimeLineSeekBar.formatTime(
                    DateUtil.applyGmtOffset(item.getTime(), radarState.location.getInfo().getTimeZone()));
            float pos = (float) index / lastMomentIndex;
            values.add(new TimeLineValue(text, isLive, item.getTime(), pos));
         }
      });

      timeLineSeekBar.setValues(values);
      timeLineSeekBar.setProgress(liveIndex);

      // lastProgress starts at 0, so progress changes that repeat the previous value reach the
      // fragment only once. Example: if the first report is 0, it is dropped.
      timeLineSeekBar.setProgressChangeListener(new TimeLineSeekBar.ProgressChangeListener() {

         private int lastProgress;

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
            RadarFragment.this.onSeekStarted(seekBar);
         }

         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (this.lastProgress == progress) return;
            this.lastProgress = progress;
            RadarFragment.this.onSeekProgressChanged(seekBar, progress, fromUser);
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
            RadarFragment.this.onSeekStopped(seekBar);
         }
      });
   }

   /**
    * The play control shows only when the subscription is active or the build is debug. Landscape
    * uses the time bar's button and hides the top one. Portrait shows the top button, and shows no
    * play control when inactive. The time zone is set before updateTimeline so the labels use
    * local time. Play and pause taps are forwarded to the controller.
    */
   private void updateControls() {
      SubscriptionStatus subscriptionStatus = YoHost.getInstance().getModel().getSubscriptionStatus();
      boolean isActive = Debug2.isDebug || subscriptionStatus.isActive();
      boolean isPlayVisible = isLandscape && isActive;
      timeControlBar.setPlayVisible(isPlayVisible);

      if (isPlayVisible) {
         playButton = timeControlBar.getPlayButton();
      }

      topPlayButton.setVisibility(isLandscape || !isActive ? View.GONE : View.VISIBLE);

      TimeLineSeekBar timeLineSeekBar = timeControlBar.getTimeLineSeekBar();
      timeLineSeekBar.setTimeZone(radarState.location.getInfo().getTimeZone());

      updateTimeline();

      playButton.playSignal.add((Listener<Event>) event -> {
         tileOverlayController.onPlayClick();
      });

      playButton.pauseSignal.add((Listener<Event>) event -> {
         tileOverlayController.onPauseClick();
      });

      WeatherCellsBar cellsBar = timeLineSeekBar.getWeatheCellsBar();
      radarState.configureCellsBar(cellsBar);
      View view = findView(R.id.control_wrapper);
      view.requestLayout();
   }


   private void onUnsupportedState() {
      throw new Error("NOT implemented");
   }

   /**
    * SRC_IN replaces each drawable's colour with the radar progress colour while keeping its
    * alpha.
    */
   private void tintProgressBar() {
      ProgressBar progressBar = (ProgressBar) findView(R.id.progress_bar);
      int color = ContextCompat.getColor(getActivity(), R.color.radar_progress_color);

      progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
      progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
   }

   private void showMainScene() {
   }

   /**
    * Slides the bottom section in. When the animation starts, the touch strip is resized to the
    * control wrapper's height so it covers the controls, and weather cells are requested. When it
    * ends in landscape, the legend is shown.
    */
   private void showBottomSection() {
      bottomSection.setVisibility(View.VISIBLE);

      Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.radar_botton_up_animation);
      animation.setAnimationListener(new Animation.AnimationListener() {

         @Override
         public void onAnimationEnd(Animation animation) {
            if (isLandscape) {
               legendView.setVisibility(View.VISIBLE);
            }
         }

         @Override
         public void onAnimationRepeat(Animation animation) {
         }

         @Override
         public void onAnimationStart(Animation animation) {
            View controlWrapper = findView(R.id.control_wrapper);
            ViewGroup.LayoutParams layoutParams = touchInterceptor.getLayoutParams();
            layoutParams.height = controlWrapper.getHeight();
            touchInterceptor.setLayoutParams(layoutParams);
            radarState.requestWeatherLoad();
         }
      });

      bottomSection.startAnimation(animation);
   }

   /**
    * Maps scene ids to layouts; an unknown id yields 0.
    */
   private int getSceneLayout(int scene) {
      switch (scene) {
         case 3:
            return R.layout.scene_map_loading;

         case 1:
            return R.layout.scene_map_main;

         case 4:
            return R.layout.scene_demo;

         default:
            return 0;
      }
   }

   private void onSceneExited(int scene) {
   }

   /**
    * The exit and enter actions are set before enter() so the enter action runs for this scene.
    */
   private void configureScene(final int scene, Scene s) {
      s.setExitAction(() -> {
         onSceneExited(scene);
      });

      s.setEnterAction(() -> {
         onSceneEntered(scene);
      });

      s.enter();
   }

   /**
    * Configures the map and moves the camera to zoom 6 on the extras' coordinates, using the
    * fallback values when absent. It marks the centre and builds the request pipeline. Then it
    * subscribes to every controller event before showOverlays starts loading, so no early event is
    * missed.
    */
   public void onMapReady(MapController map) {
      this.map = map;
      this.map.getUISettings().setZoomControlsEnabled(false);
      this.mapProjection = this.map.getMapProjection();

      boolean isUseNightStyle = getResources().getBoolean(R.bool.isNightMode);
      if (isUseNightStyle) {
         this.map.loadStyle(R.raw.mapstyle_night);
      }

      // Without an intent it returns before isMapReady is set and before any controller exists.
      if (getActivityIntent() == null) return;

      double lat = getActivityIntent().getDoubleExtra("extra_lat", 40.705311);
      double lon = getActivityIntent().getDoubleExtra("extra_long", -74.2581954);

      GeoPoint center = new GeoPoint(lat, lon);

      this.map.moveCamera(center, 6);

      AppLogger.logDebugFormat("YoRadar::RadarFragment", "onMapReady: locationCat=%s", this.locationCategory);

      this.isMapReady = true;

      GeoPoint p = new GeoPoint(center.getLatitude(), center.getLongitude());
      MarkerOptions icon = new MarkerOptions(R.drawable.ic_map_marker_blue, p, 0.9f);
      this.map.addMarkerFromResource(icon);

      ForecaWebClient c = new ForecaWebClient(this.apiUrl);
      // The supplier reads the bundled capabilities file; loadCapabilities may return null on read
      // failure.
      if (this.useCapabilitiesLoader) {

         c.setCapabilitiesCache(() -> this.loadCapabilities());
      }

      ForecaSession session = new ForecaSession(c);
      // Whether tiles get transparency is decided by the map implementation.
      RequestFactory requestFactory = new RequestFactory(session, this.map.getApplyTransparencyToTiles());



      tileOverlayController = new TileOverlayController(this.map, locationCategory, apiVersion, requestFactory);
      tileOverlayController.setIdleIcon(CheckerboardDrawable.renderIcon(getActivity(), false));
      tileOverlayController.setLoadingIcon(CheckerboardDrawable.renderIcon(getActivity(), true));

      // Each playback frame index moves the seek bar; setTimelineProgress ignores it after
      // destroy.
      tileOverlayController.frameEvent.add((i) -> {
         setTimelineProgress(i);
      });

      tileOverlayController.playStoppedEvent.add(o -> {
         hideTimeBadge();

         if (timeControlBar != null) {
            playButton.setActionState(0);
         }
      });

      // Shows the badge for the moment the seek bar is on when playback starts.
      tileOverlayController.playStartedEvent.add(o -> {
         int progress = timeControlBar.getTimeLineSeekBar().getSeekBarWithLabel().getProgress();
         updateTimeBadge(progress);
      });

      // Converts the touch to a geographic point and asks the controller for the tile there within
      // the visible region. Only tiles in STATE_ERROR are considered. Returning true claims the
      // gesture when the raw touch falls inside that tile's screen rectangle, and stores the tile
      // for the click handler.
      mapTouchInterceptView.interceptor = new Function1<MotionEvent, Boolean>() {
         private Point touchPoint = new Point();

         @Override
         public Boolean invoke(MotionEvent event) {
            this.touchPoint.set(Math.round(event.getX()), Math.round(event.getY()));
            ScreenPoint screenPoint = new ScreenPoint(this.touchPoint.x, this.touchPoint.y);

            GeoPoint point = mapProjection.fromScreenLocation(screenPoint);
            GeoRegion region = RadarFragment.this.map.getVisibleRegion().getBounds();
            TileHit params = tileOverlayController.getTileParamsAt(point, region);

            if (params == null || params.getState() != TileState.STATE_ERROR) {
               return false;
            }

            AppLogger.logInfo("YoRadar::RadarFragment", "hasInterceptingTile: tile=${params}");

            TileCoord tileRegion = params.getBaseParams();
            RectF bounds = TileBounds.INSTANCE.toScreenRect(mapProjection, tileRegion);
            if (bounds.contains(event.getRawX(), event.getRawY())) {
               interceptingTile = params;
               AppLogger.logInfo("YoRadar::RadarFragment", "intercepting tile touch");
               return true;
            }

            return false;
         }
      };

      // The release point is checked against the tile's screen rectangle again, so a touch that
      // moved off the tile doesn't trigger onTileTouched. The stored tile is cleared either way.
      mapTouchInterceptView.clickSignal.add(event -> {
         TileHit tile = interceptingTile;

         TileCoord tileRegion = tile.getBaseParams();
         RectF bounds = TileBounds.INSTANCE.toScreenRect(mapProjection, tileRegion);
         if (bounds.contains(event.getRawX(), event.getRawY())) {
            tileOverlayController.onTileTouched(interceptingTile);
         }
         interceptingTile = null;
      });

      // Ignored once the fragment is detached. Otherwise it returns to the main scene, shows a
      // long toast and offers the retry button.
      tileOverlayController.errorEvent.add(o -> {
         if (getActivity() == null) {
            return;
         }
         switchScene(1);
         Toast.makeText(getActivity(), LocaleManager.getString("Network error"),
                 Toast.LENGTH_LONG).show();
         retryButton.setVisibility(View.VISIBLE);
      });

      // Loading start and finish toggle between the loading scene (3) and the main scene (1).
      tileOverlayController.changedEvent.add(o -> {
         AppLogger.logDebug("YoRadar::RadarFragment", "onLoadingStarted");
         switchScene(3);
      });

      tileOverlayController.completedEvent.add(o -> {
         AppLogger.logDebug("YoRadar::RadarFragment", "onLoadingFinished");
         switchScene(1);
      });

      tileOverlayController.loadedEvent.addListener(controllerListener);

      tileOverlayController.showOverlays();
      // radarState gets the controller only after it is fully wired.
      radarState.overlayController = tileOverlayController;

      // Debug panel buttons: reset the current overlay, toggle debug tiles, and zoom.
      findView(R.id.reset_tiles).setOnClickListener(v -> {
         tileOverlayController.resetCurrentOverlay();
      });
      findView(R.id.show_debug_tiles).setOnClickListener(v -> {
         tileOverlayController.toggleDebugOverlay();
      });
      findView(R.id.zoom_in).setOnClickListener(v -> {
         tileOverlayController.zoomIn();
      });
      findView(R.id.zoom_out).setOnClickListener(v -> {
         tileOverlayController.zoomOut();
      });
   }

   /**
    * Reads the bundled capabilities JSON and parses it with Gson. On an IOException it returns
    * null, and the finally block closes the stream on both paths.
    */
   private CapabilitiesData loadCapabilities() {
      byte[] data;
      String json;
      InputStream inputStream = null;
      try {
         inputStream = getActivity().getAssets().open("radar/capabilities_response.json");
         data = StreamUtils.readAll(inputStream);
         json = new String(data);
         return GsonUtils.fromJson(json, CapabilitiesData.class);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         IoUtils.closeSilently(inputStream);
      }
   }

   public void onSeekStarted(SeekBar seekBar) {
      AppLogger.logDebug("YoRadar::RadarFragment", "onStartTackingTouch");
      tileOverlayController.onTouchStart();
   }

   /**
    * A user drag selects the moment at the progress index (max is size − 1, so indices match) and
    * resets the play button. Progress set during playback arrives with fromUser false. The badge
    * is shown while playing or dragging.
    */
   public void onSeekProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (this.isDestroyed) return;

      if (fromUser) {
         TimeMoment moment = tileOverlayController.getMoments().get(progress);
         tileOverlayController.switchTimeMomentAndOverlay(moment);
         playButton.setActionState(0);
      }

      TileOverlayController controller = this.tileOverlayController;
      if (controller == null) return;

      boolean showTimeBadge = controller.isPlaying() || fromUser;
      if (showTimeBadge) {
         this.updateTimeBadge(progress);
      }
   }

   public void onSeekStopped(SeekBar seekBar) {
      AppLogger.logDebug("YoRadar::RadarFragment", "onStopTrackingTouch");
      hideTimeBadge();
      tileOverlayController.onStopTrackingTouch();
   }

   /**
    * Called from the controller's frame event; it does nothing after destroy or before the time
    * bar exists.
    */
   public void setTimelineProgress(int i) {
      if (this.isDestroyed) {
         return;
      }
      RadarTimeControlBar timeControlBar = this.timeControlBar;
      if (timeControlBar != null) {
         timeControlBar.getTimeLineSeekBar().setProgress(i);
      }
   }

   /**
    * "LIVE" replaces the clock time only for the current moment on layers other than NWS_RADAR.
    * NWS_RADAR always shows the local time.
    */
   private void updateTimeBadge(int progress) {
      TimeMoment moment = tileOverlayController.getMoments().get(progress);
      String timeString = TimeLineSeekBar.formatTime(
              DateUtil.applyGmtOffset(moment.getTime(), radarState.location.getInfo().getTimeZone()));

      String text = (tileOverlayController.getLayerType() != LayerType.NWS_RADAR && moment.isNow)
              ? LocaleManager.getString("LIVE")
              : timeString;

      timeBadge.setText(text);
      timeBadge.setVisibility(View.VISIBLE);
   }

   private void hideTimeBadge() {
      // Fades only a visible badge, so repeated calls don't restart the fade.
      if (timeBadge.getVisibility() == View.VISIBLE) {
         AnimationHelper.fadeOutGone(timeBadge);
      }
   }

   /**
    * Re-posts itself every 1000 ms; the loop ends at the first tick after isDestroyed is set.
    * Counts show 0 while no controller exists.
    */
   private void updateTileStats() {
      int count = tileOverlayController == null ? 0 : tileOverlayController.getCachedTileCount();

      String s = "Tiles stats.\ntotal count: " + count + "\nrequest count: " + (tileOverlayController != null ? tileOverlayController.getActiveRequestCount() : 0);
      tileInfoView.setText(s);

      handler.postDelayed(() -> {
         if (isDestroyed) {
            return;
         }
         updateTileStats();
      }, 1000);
   }

   private void updateMemoryStats() {
      String s0 = "Memmory stats.\n";
      // Integer division to whole MB, e.g. 268435456 bytes shows as 256MB; maxMemory is the heap
      // limit, totalMemory the heap currently allocated.
      String s = s0 + "Total: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + "MB\n";
      s += "Consumed: " + Runtime.getRuntime().totalMemory() / (1024 * 1024) + "MB\n";
      s += "Acme support team.";
      memInfoView.setText(s);

      handler.postDelayed(() -> {
         if (isDestroyed) {
            return;
         }
         updateMemoryStats();
      }, 1000);
   }

   /**
    * newDrawable().mutate() gives a copy with its own state, so the shared resource drawable keeps
    * its colour. Only a GradientDrawable is tinted and applied; otherwise the view's background is
    * left unchanged.
    */
   private static void tintBackground(View view, Drawable icon, int tintColor) {
      Drawable.ConstantState state = icon.getConstantState();
      Drawable drawable = state.newDrawable().mutate();
      if (drawable instanceof GradientDrawable) {
         GradientDrawable d = (GradientDrawable) drawable;
         d.setColor(tintColor);
         view.setBackground(d);
      }
   }
   /**
    * Reverses the array in place when the layout is right-to-left by swapping mirror pairs.
    * Example: 10 colours take 5 swaps; with an odd length the middle item stays put.
    */
   private void mirrorForRtl(int[] items) {
      boolean isRtl = getResources().getBoolean(R.bool.is_rtl);
      if (!isRtl) {
         return;
      }

      for (int i = 0; i < items.length / 2; i++) {
         int j = items[items.length - 1 - i];
         items[items.length - 1 - i] = items[i];
         items[i] = j;
      }
   }
}
