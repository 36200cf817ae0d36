/*
 * Builds, shows and handles the main screen's overflow popup menu. showMenu rebuilds the item list
 * in buildMenuItems from the subscription status, remote config, current location and device
 * abilities, then renders it through MenuAdapter and sizes the list with measureMaxWidth. Taps on
 * list rows are dispatched by item id in itemClickListener, and the popup's header buttons go
 * through onClick. startWeatherTracking must run before clicks that use taskQueue or
 * dialogFactory; it also keeps the cloudy flag current for the surprise dialog. A configuration
 * change to a new orientation dismisses the popup, and dispose detaches every listener and drops
 * host.
 */
package yo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.AnalyticsKeys;
import app.core.DebugLog;
import app.core.DisplayInfo;
import app.core.SystemContext;
import app.util.DeviceUtils;
import app.util.DrawableUtils;
import app.eventloop.ThreadController;
import app.core.touch.TouchHelper;

import app.main.AppController;
import football.game.FootballGame;
import app.controller.AppViewController;

import rs.lib.mp.Analytics;
import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateUtil;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.app.view.ads.InterstitialOwner;
import yo.app.view.ads.RewardedVideoOwner;
import yo.host.YoHost;
import yo.host.migration2.HostConfig;
import yo.host.migration2.StoreSettings;
import yo.host.migration2.SubscriptionStatus;
import yo.host.options.GeneralOptions;
import yo.host.options.LocationIdStore;
import yo.host.options.OfferOptions;
import yo.host.ratedialog.PaidFeatureDialog;
import yo.host.ratedialog.PlayStoreHelper;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.ui.alarm.AlarmListActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.host.ui.ItemArrayAdapter;
import yo.lib.model.location.LocationConstants;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationUtil;

/**
 * Overflow menu popup of the main screen.
 */
@SuppressLint("RtlHardcoded")
public class OverflowMenuController implements View.OnClickListener {
    /**
     * Created in startWeatherTracking and used once, for the lazily built debug dialog; null
     * before that call and after dispose.
     */
    private MenuDialogFactory dialogFactory;
    /**
     * Built on the first showSurpriseMenu call and reused afterwards; only its adapter contents
     * change.
     */
    private Dialog surpriseDialog;

    /**
     * Adapter of surpriseDialog's list, kept so later calls can swap in a fresh option list.
     */
    private ItemArrayAdapter surpriseAdapter;


	private Dialog debugDialog;
	/**
	 * Thread controller from the view controller, set in startWeatherTracking and nulled in
	 * dispose; posted tasks check it for null or disposal before touching the stage.
	 */
	private ThreadController taskQueue;

	/**
	 * Dispatches a tapped row by its item id; each branch starts one action, and the popup is
	 * dismissed at the end unless a branch returns early.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final RemoteConfigController appSettings = YoHost.getInstance().getAppSettings();
			MenuItem2 item = items.get(position);
			DebugLog.logInfo("OverflowMenuController.onItemClick() " + item);
			// Type 1 is a separator row, so taps on it do nothing and leave the popup open.
			if (item.type == 1) return;
			SubscriptionStatus sub = YoHost.getInstance().getModel().getSubscriptionStatus();
			int selectedId = item.id;
            final RewardedVideoCallbacks videoOwner = host.getViewController();
            boolean dailyAccess = false;
            // Subscribers and unlimited users open radar directly; everyone else goes through the
            // paid-feature dialog with a trial counter and a half-hour window.
            if (selectedId == MENU_RADAR_MAP) {
                dailyAccess = (sub.isSubscribed() || sub.isUnlimited());
                if (dailyAccess) {
                    host.openRadar();
                } else {
                    long radarLastUseTimestamp = GeneralOptions.getRadarLastUseTimestamp();
                    long now = DateUtil.now();
                    // Test mode forces the trial counter to zero so the locked path can be
                    // exercised.
                    if (Debug2.testMode) GeneralOptions.setRadarTrialDaysLeft(0);
                    int daysLeft = GeneralOptions.getRadarTrialDaysLeft();
                    // The stored trial count drops by one whenever the last use lies a nonzero
                    // number of days back; it never drops if radar has never been used (timestamp
                    // 0). Example: 3 days left and last use yesterday stores 2. The timestamp
                    // itself only advances in the dialog callback.
                    if (daysLeft != 0) {
                        long diff = DateUtil.diffDays(radarLastUseTimestamp, now);
                        if (diff != 0 && radarLastUseTimestamp != 0) {
                            daysLeft--;
                            GeneralOptions.setRadarTrialDaysLeft(daysLeft);
                        }
                    }

                    PaidFeatureDialog dialog = new PaidFeatureDialog(host.getActivity(), LocaleManager.getString("Radar") + "/" + LocaleManager.getString("Map"), LocaleManager.getString("See where rain and clouds are moving."), 3);
                    dialog.setImageResId(R.drawable.radar_preview);
                    dialog.setImagePaths("http://weather.example/img/forever/radar_preview", "ru");
                    dialog.setTrialDays(daysLeft);
                    // A negative count is logged but still passed on to the dialog.
                    if (daysLeft < 0) {
                        ErrorLogger.log("daysLeft", daysLeft);
                        ErrorLogger.logException(new Exception("daysLeft < 0"));
                    }

                    // In test mode the timestamp is treated as never set, which makes dailyAccess
                    // true below.
                    if (Debug2.testMode) radarLastUseTimestamp = 0;
                    // Access is free if trial days remain (outside test mode), radar was never
                    // used, or the last use is at most 0.5 * 60 * 60 * 1000 = 1,800,000 ms (30
                    // minutes) old. Example: with 0 days left, a use 20 minutes ago gives
                    // 1,200,000 ms and free access; a use 2 hours ago gives 7,200,000 ms and no
                    // access.
                    dailyAccess = (daysLeft > 0 && !Debug2.testMode) || radarLastUseTimestamp == 0 || !((now - radarLastUseTimestamp) > 0.5 * 60 * 60 * 1000);
                    if (!dailyAccess) {
                        // Without free access the dialog gets the rewarded video and interstitial
                        // owners that showMenu may have started loading.
                        dialog.prepareRewardedVideo(videoOwner.getRewardedVideoOwner(), videoOwner.getInterstitialOwner());
                    }
                    // The callback records now, captured before the dialog opened, as the new last
                    // use and then opens radar.
                    dialog.show(() -> {
                        GeneralOptions.setRadarLastUseTimestamp(now);
                        host.openRadar();
                    });
                }
            }
			// Posted through taskQueue, so startWeatherTracking must already have run.
			if (selectedId == MENU_GEO_LOCATION) {
				videoOwner.getScreenshotController().showShotMenu();
			}
            // The restart runs on the thread controller rather than the UI thread.
            if (selectedId == MENU_VIDEO) {
                taskQueue.post(() -> {
                    videoOwner.getScenarioController().restart();
                });
            }
            else if (selectedId == MENU_CHOOSE_LOCATION) {
                host.openSearch();
            }
            else if (selectedId == MENU_LANDSCAPE) {
                host.getLandscapeOrganizerController().openLandscapeOrganizer(null, null);
            }
            else if (selectedId == MENU_WEATHER) {
                host.startActivity(new Intent(getHostActivity(), WeatherSettingsActivity.class));
            }
            else if (selectedId == MENU_CHAT) {
                openChat();
            }
			// These id checks are split into several if chains; each item carries one id, so only
			// the matching branch fires.
			if (selectedId == MENU_SETTINGS) {
				host.openOptionsActivity();
			}
			if (selectedId == MENU_SHARE) shareApp();
			else if (selectedId == MENU_UPDATE_WEATHER) updateWeather();
			else if (selectedId == MENU_LOAD_WALLPAPER) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("name", "menu_open_wallpaper");
				Analytics.sendEvent(AnalyticsKeys.ACTION_KEY, params);
				host.openWallpaperSettings();
			} else if (selectedId == MENU_RATE) {
                Map<String, String> params = new HashMap<>();
                params.put("name", "menu_rate");
                Analytics.sendEvent(AnalyticsKeys.ACTION_KEY, params);
                GeneralOptions.markRateClicked();
                // Remote flag choosing between the five-star dialog and going straight to the
                // store page.
                final boolean useRateBaloon = appSettings.getConfigBoolean("five_star_trick");
                if (!useRateBaloon) {
                    host.openStorePage();
                    // Returns before dismissPopup at the end of the listener, so this path leaves
                    // the popup open.
                    return;
                }
                host.getFiveStarDialog().show();
            } else if (selectedId == MENU_PROBLEM) {
                host.getReportSender().sendBugReport();
            }
            else if (selectedId == MENU_YOREADER) {
                // With no configured URL nothing is opened and no analytics event is sent.
                String url = appSettings.getConfigString("fb_reader_menu_item_url");
                if (url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    getHostActivity().startActivity(intent);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("name", "fb_reader_menu_item_tap");
                    Analytics.sendEvent(AnalyticsKeys.ACTION_KEY, params);
                }
            }
            else if (selectedId == MENU_RADIOS) {
                // MENU_DISCOUNT has the same value 19, so tapping the discount item also reaches
                // this branch and opens the unlock screen.
                PlayStoreHelper.openUnlockScreen(host.getActivity(), false);
            }
            else if (selectedId == MENU_SALE) {
                // Opens the remotely configured notification URL; a device with no handler for it
                // shows a short error toast instead.
                String url = appSettings.getConfigString("overflow_notification_url");
                if (url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        getHostActivity().startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(getHostActivity(), LocaleManager.getString("Error"), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            if (selectedId == MENU_DEBUG_CALENDAR) {
                host.getViewController().getTestScreen().open();
            }
            if (selectedId == MENU_DEBUG) {
                // The debug dialog is created once through dialogFactory and reused on later taps.
                if (debugDialog == null) {
                    debugDialog = dialogFactory.createMenuDialog();
                }
                debugDialog.show();
            }
			dismissPopup();
		}
	};

    /**
     * Dismisses the popup when the activity's configuration reports a different orientation; any
     * other change is ignored.
     */
    private Listener<Event> orientationListener = new Listener<Event>() {

        @Override
        public void onEvent(Event e) {
            ConfigurationChangeEvent event = (ConfigurationChangeEvent) e;
            // orientation starts at 0, so the first event only records the value unless the popup
            // is already open.
            if (orientation != event.configuration.orientation) {
                orientation = event.configuration.orientation;
                if (popup != null) dismissPopup();
            }
        }
    };

    private int orientation = 0;
	private PopupWindow popup;
	private ListView menuList;
	/**
	 * Replaced wholesale by each buildMenuItems call; MenuAdapter and the click listener index
	 * into the current list by position.
	 */
	private ArrayList<MenuItem2> items;
	private MainFragment host;
	/**
	 * Records whether weatherListener was added, so dispose removes it only when it was actually
	 * registered.
	 */
	private boolean weatherListening = false;
	/**
	 * Runs when the moment weather changes and recomputes the cloudy flag.
	 */
	private Listener<Object> weatherListener = e -> updateCloudState();

    /**
     * Written only through the main-thread dispatcher in updateCloudState; showSurpriseMenu reads
     * it to decide whether to offer the cloud item.
     */
    private boolean cloudy = false;

	
	/**
	 * Subscribes to configuration changes at once; dispose removes that subscription.
	 */
	public OverflowMenuController(MainFragment host) {
		this.host = host;
		host.getMainActivity().configurationBus.add(orientationListener);
	}

    /**
     * Rebuilds the list in display order: optional discount, debug and dev items, then location,
     * landscape, weather, chat, radar, settings, a separator, share, wallpaper, rate, problem, and
     * finally advertising entries.
     */
    private void buildMenuItems() {
        // Reads the current orientation locally; the orientation field is not used here.
        int orientation = host.getActivity().getResources().getConfiguration().orientation;

        items = new ArrayList<MenuItem2>();

        final YoHost yoHost = YoHost.getInstance();
        final RemoteConfigController appSettings = yoHost.getAppSettings();
        final SubscriptionStatus sub = yoHost.getModel().getSubscriptionStatus();

        // A discount row appears only for free users when remote config gives a nonzero percent,
        // and it uses type 3, the sale layout.
        if (sub.isFree()) {
            long discount = appSettings.getDiscountPercent();
            if (discount != 0) {

                // The percent is the single format argument; e.g. 30 fills the placeholder to read
                // as a 30 percent sale.
                String discountText = LocaleManager.getString("Sale! {0}% off", new String[]{discount + ""});

                MenuItem2 discountItem = new MenuItem2(MENU_DISCOUNT, 3, R.drawable.ic_yowindow_24, LocaleManager.getString(discountText));

                discountItem.summary = LocaleManager.getString("Get Full Version");
                items.add(discountItem);
            }
        }

        // Test and debug rows share the same condition, test mode or debug access, so they appear
        // together.
        final boolean oversizedTestDate = (Debug2.testMode || LocationIdStore.isDebugAccessible());
        if (oversizedTestDate) {
            items.add(new MenuItem2(MENU_DEBUG_CALENDAR, R.drawable.ic_yowindow_24, "Test"));
        }

        final boolean showDebug = (LocationIdStore.isDebugAccessible() || Debug2.testMode);
        if (showDebug) {
            items.add(new MenuItem2(MENU_DEBUG, -1, "Debug"));
        }


		// Dev-only capture entries, each further gated by its build flag.
		if (Debug2.devMode) {
			if (DebugLog.isWebBuild) {
				items.add(new MenuItem2(MENU_GEO_LOCATION, -1, LocaleManager.getString("Store shots")));
			}
			if (DebugLog.isTestBuild) {
				items.add(new MenuItem2(MENU_VIDEO, -1, LocaleManager.getString("Video capture")));
			}
		}

        // Locations gets its own row only in landscape with DPI scaling enabled.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && DisplayInfo.dpiScalingEnabled) {
            MenuItem2 item = new MenuItem2(MENU_CHOOSE_LOCATION, R.drawable.ic_location_city_grey_24dp, LocaleManager.getString("Locations"));
            items.add(item);
        }

        if (appSettings.getConfigBoolean("show_landscape_menu_item")) {
            MenuItem2 item = new MenuItem2(MENU_LANDSCAPE, R.drawable.ic_landscape_gray600_24dp, LocaleManager.getString("Landscape"));
            items.add(item);
        }

        MenuItem2 weatherItem = new MenuItem2(MENU_WEATHER, R.drawable.ic_cloud_queue_grey_24dp, LocaleManager.getString("Weather"));
        items.add(weatherItem);

        // Radar shows for USA locations or when the remote flag is on, except for one store type,
        // where it is always off; a null location counts as not USA.
        LocationInfo info = host.getLocationResult();
        boolean radarEnabled = info == null ? false : info.isUsa();
        radarEnabled = radarEnabled || appSettings.getConfigBoolean("foreca_radar_enabled");
        if (StoreSettings.store == HostConfig.StoreType.HUAWEI) {
            radarEnabled = false;
        }
        int iconRes = R.drawable.ic_map_grey600_24dp;
        String itemTitle = LocaleManager.getString("Map");

        // Icon and title switch from map to radar for USA locations or countries listed as radar
        // countries; otherwise the item reads "Map".
        if (info != null && (info.isUsa() || LocationConstants.isForecaRadarCountry(info.getCountryId()))) {
            iconRes = R.drawable.ic_radar_grey600_24dp;
            itemTitle = LocaleManager.getString("Radar");
        }

        // The chat row exists only when getChatUrl resolves a link for the current city.
        final String chatUrl = getChatUrl();
        if (chatUrl != null) {
            MenuItem2 chatItem = new MenuItem2(MENU_CHAT, R.drawable.ic_chat_gray600_24dp, LocaleManager.getString("Chat"));
            items.add(chatItem);
        }

        if (radarEnabled) {
            items.add(new MenuItem2(MENU_RADAR_MAP, iconRes, itemTitle));
        }

        String title = LocaleManager.getString("Options");
        // When the lookup gives back the key text itself, the label reads "Settings" instead.
        if (title.equals("Options")) title = "Settings";
        MenuItem2 item = new MenuItem2(MENU_SETTINGS, R.drawable.ic_settings_vector_grey600_24dp, title);
        items.add(item);


        items.add(MenuItem2.separator());

        item = new MenuItem2(MENU_SHARE, R.drawable.ic_share_grey600_24dp, LocaleManager.getString("Share"));
        items.add(item);

        // Wallpaper needs API 16 or later and is skipped for one store type.
        boolean canSetWallpaper = Build.VERSION.SDK_INT >= 16 && StoreSettings.store != HostConfig.StoreType.AMAZON;
        if (canSetWallpaper) {
            WallpaperManager manager = WallpaperManager.getInstance(host.getActivity());
            if (manager != null) {
                WallpaperInfo wallpaperInfo = null;
                // Any failure reading wallpaper info is treated as no live wallpaper being set.
                try {
                    wallpaperInfo = manager.getWallpaperInfo();
                }
                catch (Exception e) {
                    // no wallpaper info, treated as not set
                }
                // Counts as already set only when the active wallpaper service is this app's
                // wallpaper class and the host reports it installed.
                boolean alreadySet = wallpaperInfo != null && "yo.wallpaper.Wallpaper".equals(wallpaperInfo.getServiceName()) && yoHost.isWallpaperInstalled();


                ComponentName componentName = new ComponentName(host.getActivity().getPackageName(), "yo.wallpaper.Wallpaper");
                Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, componentName);
                // Checks that some activity can handle the live-wallpaper picker intent aimed at
                // this app's component.
                boolean isWallpaperAvailable = DeviceUtils.canHandleIntent(host.getActivity(), intent);

                boolean setable = !alreadySet && isWallpaperAvailable;

                // API 24 and API 23 checks can each veto the row; any exception from these calls
                // also hides it.
                try {
                    if (Build.VERSION.SDK_INT >= 24 && !manager.isSetWallpaperAllowed()) {
                        setable = false;
                    }
                    if (Build.VERSION.SDK_INT >= 23 && !manager.isWallpaperSupported()) {
                        setable = false;
                    }
                }
                catch (Exception e) {
                    setable = false;
                }




                if (setable) {
                    item = new MenuItem2(MENU_LOAD_WALLPAPER,
                            R.drawable.ic_now_wallpaper_grey600_24dp,
                            LocaleManager.getString("Wallpaper"));
                    items.add(item);
                }
            }
        }
        // Rate is hidden on main-website configs, and also when no offer is due while the rate
        // prompt is due.
        boolean skipRate = HostConfig.useMainWebsite;
        skipRate = skipRate || (!OfferOptions.isOfferDue() && GeneralOptions.isRatePromptDue());
        if (!skipRate) {
            String ratePart = LocaleManager.getString("Rate YoWindow");
            item = new MenuItem2(MENU_RATE, R.drawable.ic_heart_outline_grey600_24dp, ratePart);
            items.add(item);
        }
        item = new MenuItem2(MENU_PROBLEM, R.drawable.ic_ambulance, LocaleManager.getString("Problem?"));
        items.add(item);

        // Reader-app row: free and non-unlimited users only; dev mode always shows it, otherwise
        // neither reader package may be installed, the remote flag must be on and the store type
        // must differ. Web and test builds never show it.
        boolean hoyo = false;
        hoyo = hoyo || DeviceUtils.isPackageInstalled(getHostActivity(), "org.geometerplus.zlibrary.ui.android");
        hoyo = hoyo || DeviceUtils.isPackageInstalled(getHostActivity(), "com.fbreader");
        boolean fbReaderForHuaweiAsYoreader = StoreSettings.store == HostConfig.StoreType.HUAWEI;
        boolean showHoyo = sub.isFree() && !sub.isUnlimited()
                && (Debug2.devMode || !hoyo && appSettings.getConfigBoolean("fb_reader_show_menu_item") && !fbReaderForHuaweiAsYoreader);

        if (showHoyo && !DebugLog.isWebBuild && !DebugLog.isTestBuild) {
            String yoreaderCaption = appSettings.getConfigString("fb_reader_menu_item_text");
            int yoreaderIcon;
            if (Debug2.devMode) {
                yoreaderIcon = R.drawable.ic_fb_reader;
            }
            else {
                yoreaderIcon = R.drawable.ic_fb_reader;
            }
            items.add(MenuItem2.separator());
            // Type TYPE_ADVERTISING selects the reader layout in MenuAdapter and adds the ad mark.
            items.add(new MenuItem2(MENU_YOREADER, MenuItem2.TYPE_ADVERTISING, yoreaderIcon, yoreaderCaption));
        }
        String saleNotificationTitle = appSettings.getConfigString("overflow_notification_text");
        // A null or empty title suppresses the notification row.
        if (!"".equals(saleNotificationTitle) && saleNotificationTitle != null) {
            boolean isFinanceOffer = !appSettings.getConfigBoolean("overflow_notification_not_ad");
            // ad notifications are only shown in the free version
            boolean hidden = isFinanceOffer && !sub.isFree();
            if (!hidden) {
                int saleNotificationType = isFinanceOffer ? MenuItem2.TYPE_ADVERTISING : 0;
                items.add(new MenuItem2(MENU_SALE, saleNotificationType, R.drawable.ic_yowindow_24, LocaleManager.getString(saleNotificationTitle)));
            }
        }
    }

	@Override
	public void onClick(View v) {
		// Handles the popup's header buttons; each one closes the popup before starting its
		// action.
		int id = v.getId();
		if (id == R.id.refresh) {
			dismissPopup();
			updateWeather();
		}
		else if (id == R.id.alarm) {
			dismissPopup();
			openAlarmSettings();
		} else if (id == R.id.surprise) {
            dismissPopup();
            showSurpriseMenu();
        }
	}

	/**
	 * The popup's own dismiss listener also routes here, so outside taps and code paths end the
	 * same way; the null check makes repeated calls no-ops.
	 */
	private void dismissPopup() {
		DebugLog.logInfo("OverflowMenuController.dismissPopup()");
		if (popup == null) return;
		popup.dismiss();
		popup = null;
		// Called after the popup is dropped so the host can restore its system bars.
		host.updateSystemUi();
	}

	private MainActivity getHostActivity() {
		return host.getMainActivity();
	}

	/**
	 * Only three fixed city ids map to chat links; any other resolved id gives null, which hides
	 * the chat row and makes openChat log an error.
	 */
	private String getChatUrl() {
	    String locationId = host.getViewController().getModel().getLocation().getMainResolvedId();
        String cityId = LocationUtil.stripGn(YoHost.getInstance().getModel().getLocationManager().resolveCityId(locationId));
        if ("498817".equals(cityId)) {
            return "https://t.me/joinchat/EXAMPLE_INVITE_1";
        }
        if ("524901".equals(cityId)) {
            return "https://t.me/joinchat/EXAMPLE_INVITE_2";
        }
        if ("703448".equals(cityId)) {
            return "https://t.me/joinchat/EXAMPLE_INVITE_3";
        }

        return null;
    }

	private void openAlarmSettings() {
		DebugLog.logInfo("OverflowMenuController.onAlarmSettings()");
		AlarmListActivity.start(getHostActivity());
	}
	
	private void shareApp() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", "menu_share");
		Analytics.sendEvent(AnalyticsKeys.ACTION_KEY, params);
		host.getSettingsHelper().onShareRequested();
	}

	private void updateWeather() {
		DebugLog.logInfo("OverflowMenuController.onUpdateWeather()");
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", "menu_update_weather");
		Analytics.sendEvent(AnalyticsKeys.ACTION_KEY, params);
		host.getViewController().refreshWeather();
	}

	/**
	 * Repeats the lookup at tap time; the location can change between building the menu and the
	 * tap.
	 */
	private void openChat() {
        String url = getChatUrl();
        if (url == null) {
            ErrorLogger.logException(new IllegalStateException("chat url is null"));
            return;
        }
        DeviceUtils.openUrl(url);
    }

	/**
	 * Builds the options on every call: the cloud item first when cloudy, then football, fiesta
	 * and a store link whose name depends on whether the language code is Russian.
	 */
	private void showSurpriseMenu() {
        DebugLog.logInfo("OverflowMenuController.openSurpriseMenu()");
        List<ItemArrayAdapter.Item> options = new ArrayList<ItemArrayAdapter.Item>(Arrays.asList(
				new ItemArrayAdapter.Item("\u26BD " + LocaleManager.getString("Football"), "football"),
				new ItemArrayAdapter.Item("\uD83C\uDF88 " + LocaleManager.getString("Fiesta"), "fiesta")
        ));
        if (cloudy) {
			options.add(0, new ItemArrayAdapter.Item("\u2601 " + LocaleManager.getString("Amelie"), "amelie"));
        }

        String lang = LocaleManager.getLanguageCode(LocaleManager.getLocale());
        String snowGlobusName = "Snow Globus";
        if (lang != null && "ru".equals(lang.toLowerCase())) {
            snowGlobusName = "\u0421\u043D\u043E\u0443 \u0413\u043B\u043E\u0431\u0443\u0441";
        }
        else {
            snowGlobusName = "Snow Globus";
        }

        String snowGlobusLabel = "\uD83C\uDF84\uFE0F " + snowGlobusName + " \uD83C\uDF85 " + LocaleManager.getString("Ad");

        options.add(new ItemArrayAdapter.Item(snowGlobusLabel, "snowGlobus"));

        // First call inflates the layout, wires the list and creates the dialog; later calls only
        // replace the adapter contents.
        if (surpriseDialog == null) {
			Context context = getHostActivity();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.surprise_list_layout, null);
			TextView textView = view.findViewById(R.id.textView);
			textView.setText(LocaleManager.getString("Surprises"));
			final ListView listView = view.findViewById(R.id.list);

			surpriseAdapter = new ItemArrayAdapter(
					context,
					R.layout.dummy_list_item,
					R.id.dummy_list_item,
					options);
			listView.setAdapter(surpriseAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// The view controller is captured once, when the dialog is first built, and used
				// by every later tap.
				private final AppController controller = host.getViewController();

				private void playAmelie() {
                    // Each action is posted to taskQueue, so startWeatherTracking must have run;
                    // the inner check skips work queued before dispose.
                    taskQueue.post(() -> {
                        if (taskQueue == null || taskQueue.isDisposed()) return;
                        controller.getStageHolder().sceneView.getYostage().getLandscape().specialEvent("amelie");
					});
				}

				private void playFiesta() {
                    taskQueue.post(() -> {
                        controller.getStageHolder().sceneView.getYostage().getLandscape().specialEvent("fiesta");
					});
				}

				private void playFootball() {
                    taskQueue.post(() -> {
                        if (taskQueue == null || taskQueue.isDisposed()) return;
						AppViewController av = controller.getLandscapeController();
						// Starts a football game only when none is running, so repeated taps do
						// not stack games.
						if (av.getGame() == null) {
							FootballGame game = new FootballGame(controller);
							av.startGame(game);
						}
					});
				}

                // A missing store handler shows an error toast; any other failure is only logged.
                private void openSnowGlobusStore() {
                    Activity context = getHostActivity();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.snowglobus.android"));

                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, LocaleManager.getString("Error"), Toast.LENGTH_SHORT).show();
                    }   catch (Exception e) {
                        DebugLog.logThrowable(e);
                    }
                }

                @Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The row's value string selects the action; analytics is sent only when it is
					// non-null.
					ItemArrayAdapter listAdapter = (ItemArrayAdapter) listView.getAdapter();
					ItemArrayAdapter.Item item = (ItemArrayAdapter.Item) listAdapter.getItem(position);
					String tag = item.value;
					Map<String, String> logEvent = new HashMap<String, String>();
					if (tag != null) {
						logEvent.put("name", "menu_surprise");
						Analytics.sendEvent(AnalyticsKeys.ACTION_KEY, logEvent);
					}

					if (tag.equals("amelie")) {
						playAmelie();
					} else if (tag.equals("football")) {
						playFootball();
					} else if (tag.equals("fiesta")) {
						playFiesta();
					}
                    else if (tag.equals("snowGlobus")) {
                        openSnowGlobusStore();
                    }
                    // The dialog closes after every tap, including one on an unknown tag.
                    surpriseDialog.dismiss();
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(view);
			surpriseDialog = builder.create();
		} else {
        	surpriseAdapter.clear();
        	surpriseAdapter.addAll(options);
        	surpriseAdapter.notifyDataSetChanged();
        }

		surpriseDialog.show();
	}

	/**
	 * Reads the cloud name from the stage model on the calling thread, then hands the boolean to
	 * the main-thread dispatcher so only that thread writes cloudy.
	 */
	private void updateCloudState() {
		if (taskQueue == null || taskQueue.isDisposed()) return;
		String name = host.getViewController().getStageHolder().sceneView.getYostage().getStageModel().momentModel.weather.sky.clouds.getValue();
		// Partly cloudy, fair and mostly cloudy count as cloudy; any other value, including null,
		// does not.
		boolean cloudy = CoreUtils.areEqual(name, "partlyCloudy") || CoreUtils.areEqual(name, "fair") || CoreUtils.areEqual(name, "mostlyCloudy");
		SystemContext.getInstance().mainThreadDispatcher.post(() -> {
			this.cloudy = cloudy;
			return null;
		});
	}

	/**
	 * Detaches the configuration and weather listeners and nulls taskQueue and host; the
	 * controller must not be used afterwards, since most methods dereference host.
	 */
	public void dispose() {
		DebugLog.logInfo("OverflowMenuController.dispose()");
		host.getMainActivity().configurationBus.remove(orientationListener);
		if (weatherListening) {
			weatherListening = false;
			host.getViewController().getModel().getMomentModel().weather.onChange.remove(weatherListener);
		}
		if (dialogFactory != null) {
			dialogFactory = null;
		}
		this.taskQueue = null;
		this.host = null;
	}

    /**
     * Items are rebuilt before the already-open check, so a second call replaces the list even
     * when it then returns.
     */
    public void showMenu() {
        DebugLog.logInfo("OverflowMenuController.open()");
        this.buildMenuItems();

        if (popup != null) {
            DebugLog.failWithStack("Popup menu is already open");
            return;
        }

        // Flushes tasks queued on the main-thread dispatcher, such as a pending cloudy update,
        // before the popup is built.
        SystemContext.getInstance().mainThreadDispatcher.runPending();

        LayoutInflater inflater = (LayoutInflater) host.getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popView = inflater.inflate(R.layout.overflow_menu_layout, null);

        // Button listeners
        View item;
        item = popView.findViewById(R.id.refresh);
        item.setOnClickListener(this);

        item = popView.findViewById(R.id.alarm);
        item.setOnClickListener(this);

        item = popView.findViewById(R.id.surprise);
        item.setOnClickListener(this);



        menuList = popView.findViewById(R.id.overflow_menu_list);


        MenuAdapter menuAdapter = new MenuAdapter();

        menuList.setAdapter(menuAdapter);

        menuList.setOnItemClickListener(itemClickListener);

        // Every row is measured to find the widest one; the list is then made 5 percent wider,
        // e.g. 200 px becomes (int) 210.0 = 210 px.
        int measuredWidth = OverflowMenuController.measureMaxWidth(host.getActivity(), menuAdapter);

        ViewGroup.LayoutParams menuListLayoutParams = menuList.getLayoutParams();
        menuListLayoutParams.width = (int) (measuredWidth * 1.05f);


        // Creating popup window
        popup = new PopupWindow(host.getActivity());

        popup.setContentView(popView);

        // The wrap-content layout mode set below takes precedence over these fixed sizes.
        popup.setWidth(500);
        popup.setHeight(500);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(host.getActivity().getResources().getDrawable(R.drawable.overflow_rect));
        popup.setOutsideTouchable(true);
        TouchHelper.expandTouchArea(popup, 8.0f);
        popup.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        // Outside taps and back presses also dismiss through dismissPopup, which clears popup and
        // updates the system UI.
        popup.setOnDismissListener(() -> {
            dismissPopup();
        });

        View parent = host.getActivity().findViewById(R.id.main_content);

        // The offset is 4 dp in pixels, e.g. a scale of 2.0 gives x = y = 8.
        float density = host.getViewController().getStageHolder().getRenderer().getUiManager().getDpiScale();
        int x = (int) (density * 4.0f);
        int y = x;

        popup.setAnimationStyle(R.style.PopupAnimation);

        try {
            // Anchored at the top corner on the trailing side: right for left-to-right locales,
            // left for RTL.
            int gravity = Gravity.TOP | (LocaleManager.isRtl ? Gravity.LEFT : Gravity.RIGHT);
            popup.showAtLocation(parent, gravity, x, y);
        }
        catch (Exception e) {
            DebugLog.logThrowable(e);
        }

        final YoHost yoHost = YoHost.getInstance();
        SubscriptionStatus sub = yoHost.getModel().getSubscriptionStatus();
        // For free users (not on API 26 and not the excluded store type), starts loading both ad
        // kinds unless they are already loading or loaded, so the radar dialog can offer them.
        if (sub.isFree() && Build.VERSION.SDK_INT != 26 && StoreSettings.store != HostConfig.StoreType.HUAWEI) {
            RewardedVideoOwner videoOwner = host.getViewController().getRewardedVideoOwner();
            if (!videoOwner.isLoading() && !videoOwner.isLoaded()) {
                videoOwner.load();
            }
            InterstitialOwner interstitialOwner = host.getViewController().getInterstitialOwner();
            if (!interstitialOwner.isLoading() && !interstitialOwner.isLoaded()) {
                interstitialOwner.load();
            }
        }
    }
    /**
     * Ids carried by MenuItem2 and compared in itemClickListener.
     */
    static final int MENU_SETTINGS = 1;
    static final int MENU_SHARE = 2;
    static final int MENU_LOAD_WALLPAPER = 5;
    static final int MENU_UPDATE_WEATHER = 4;
    static final int MENU_PROBLEM = 11;
    static final int MENU_YOREADER = 18;
    static final int MENU_RADIOS = 19;
    static final int MENU_RATE = 10;
    static final int MENU_SALE = 16;
    static final int MENU_DEBUG = 102;
    private static final int MENU_GEO_LOCATION = 14;
    private static final int MENU_VIDEO = 15;
    private static final int MENU_WEATHER = 20;
    private static final int MENU_DEBUG_CALENDAR = 101;
    private static final int MENU_CHOOSE_LOCATION = 21;
    private static final int MENU_CHAT = 22;
    private static final int MENU_LANDSCAPE = 17;
    /**
     * Has the same value as MENU_RADIOS.
     */
    private static final int MENU_DISCOUNT = 19;
    private static final int MENU_RADAR_MAP = 12;


	/**
	 * One menu row: its id drives the click dispatch and its type picks the layout in MenuAdapter.
	 */
	private static class MenuItem2 {
		/**
		 * 0 plain row, 1 separator, 2 advertising row, 3 discount row; MenuAdapter supports
		 * exactly these four.
		 */
		public int type = 0;
		/**
		 * -1 means no icon; MenuAdapter then clears the image.
		 */
		public int iconRes = -1;
		public String title;
		public String summary;
		public int id;
        static final int TYPE_ADVERTISING = 2;

        public MenuItem2(int id, int iconRes, String title) {
			this(id, 0, iconRes, title);
		}

		public MenuItem2(int id, int type, int iconRes, String title) {
			this.id = id;
			this.type = type;
			this.iconRes = iconRes;
			this.title = title;
		}

		/**
		 * Separators use id 0, which matches no menu id, and type 1, which the click listener
		 * ignores.
		 */
		public static MenuItem2 separator() {
			MenuItem2 item = new MenuItem2(0, 0, "separator");
			item.type = 1;
			return item;
		}

		@Override
		public String toString() {
			return String.format("item id=" + id);
		}
    }

	/**
	 * Serves items to the popup list, inflating one of four layouts per row type.
	 */
	private class MenuAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public MenuAdapter() {
			inflater = (LayoutInflater) getHostActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		private View inflateItemView(ViewGroup parent, int type) {
			if (type == 1) {
				return inflater.inflate(R.layout.overflow_menu_list_separator, parent, false);
			}
			else if (type == 2) {
				return inflater.inflate(R.layout.fb_reader_menu_list_item, parent, false);
			}
			else if (type == 3) {
                return inflater.inflate(R.layout.discount_sale_menu_list_item, parent, false);
            }
			return inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return items.get(position).id;
		}

		/**
		 * Returns the raw type, so every type must stay within 0..3 to match getViewTypeCount.
		 */
		@Override
		public int getItemViewType(int position) {
			return items.get(position).type;
		}

		@Override
		public int getViewTypeCount() {
			return 4;
		}

		/**
		 * Recycled views arrive only for the same view type, so a reused view already has the
		 * right layout.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuItem2 item = items.get(position);
			if (convertView == null) {
				convertView = inflateItemView(parent, item.type);
			}
			Activity activity = getHostActivity();
			// Without an activity the error is reported and the view is returned without filling
			// its fields.
			if (activity == null) {
				ErrorLogger.instance.report(new RuntimeException("Activity null"));
				return convertView;
			}
			// Only separators skip binding; the other three layouts share the title, summary and
			// icon ids, and summary may be absent.
			if (item.type == 0 || item.type == 2 || (item.type == 3)) {
				TextView title = convertView.findViewById(R.id.title);
				TextView summary = convertView.findViewById(R.id.summary);
				ImageView icon = convertView.findViewById(R.id.icon);
				title.setText(item.title);
				if (summary != null) summary.setText(item.summary);
                // The ad mark shows on advertising-type rows and on the notification row unless
                // remote config flags it as not an ad.
                boolean advertisingLabel = item.id == MENU_SALE;
                advertisingLabel = advertisingLabel && !YoHost.getInstance().getAppSettings().getConfigBoolean("overflow_notification_not_ad");
                advertisingLabel = item.type == MenuItem2.TYPE_ADVERTISING || advertisingLabel;

                // When the lookup gives back "Advertising" itself, the shorter "Ad" is used
                // instead.
                String fairused = LocaleManager.getString("Advertising");
                if (fairused.equals("Advertising")) {
                    fairused = "Ad";
                }

                if (advertisingLabel) {
                    TextView adMark = convertView.findViewById(R.id.ad_mark);
                    if (adMark != null) {
                        adMark.setText(fairused);
                    }
                }

				// Plain rows get the default icon tint; the test and sale rows and the non-plain
				// types keep their original icon colors.
				if (item.iconRes != -1) {
					if (item.type == 0 && item.id != MENU_DEBUG_CALENDAR && item.id != MENU_SALE) {
						icon.setImageDrawable(DrawableUtils.getTintedDrawableByColorRes(activity, item.iconRes, R.color.default_icon_color));
					} else {
						icon.setImageResource(item.iconRes);
					}
				} else {
					icon.setImageDrawable(null);
				}
			}
			return convertView;
		}
	}

	/**
	 * Must run before menu actions that post to taskQueue or open the debug dialog; it sets both
	 * fields, then on the controller thread computes cloudiness once and subscribes to weather
	 * changes.
	 */
	void startWeatherTracking() {
        RewardedVideoCallbacks videoOwner = host.getViewController();
        dialogFactory = new MenuDialogFactory(videoOwner);
        taskQueue = videoOwner.getThreadController();
        taskQueue.post(() -> {
            // Skips the work if dispose ran before the task executed.
            if (taskQueue == null || taskQueue.isDisposed()) return;
            this.updateCloudState();
            weatherListening = true;
            videoOwner.getModel().getMomentModel().weather.onChange.add(weatherListener);
        });
    }


    /**
     * Returns the widest natural width among the adapter's rows, or 0 for an empty adapter.
     */
    public static int measureMaxWidth(Context context, Adapter adapter) {
        FrameLayout frameLayout = new FrameLayout(context);
        int maxWidth = 0;
        View view = null;
        int adapterCount = adapter.getCount();

        for (int i = 0; i < adapterCount; i++) {
            // Rows are built inside a throwaway FrameLayout parent, passing the previous view back
            // in as convertView.
            view = adapter.getView(i, view, frameLayout);
            // Measure spec 0 is UNSPECIFIED with size 0, so each row reports its unconstrained
            // width.
            view.measure(0, 0);
            int measuredWidth = view.getMeasuredWidth();
            if (measuredWidth > maxWidth) {
                maxWidth = measuredWidth;
            }
        }
        return maxWidth;
    }
}
