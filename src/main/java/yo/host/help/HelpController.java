/*
 * Shows a small tree of help pages as a chain of AlertDialogs over the main fragment, with only
 * one dialog on screen at a time. show() builds the page tree, locks orientation and opens the
 * root list. Tapping a row opens a child page, and the Back key climbs back to the parent through
 * goBack(). Child pages explain a weather or location problem and offer a button that leaves help
 * and launches a settings or location-search activity through the owner's result router. The
 * dialog and currentPage fields track the visible page, and closeEvent tells subscribers that help
 * has closed.
 */
package yo.host.help;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.events.Signal;

import app.main.ActivityResultController;

import rs.lib.mp.Analytics;

import yo.activity.MainFragment;
import yo.app.R;
import yo.host.YoHost;
import yo.host.ui.weather.CurrentWeatherSettingsActivity;
import yo.host.ui.weather.ForecastWeatherSettingsActivity;
import yo.host.ui.weather.WeatherSettingsController;
import yo.lib.model.location.Location;
import yo.lib.model.location.StationInfo;
import yo.lib.model.weather.WeatherManager;

public class HelpController {
    /**
     * Host fragment that supplies the activity, app model, busy state and result router. detach()
     * clears it, but the page builders, goBack() and the click handlers all dereference it.
     */
    private yo.activity.MainFragment owner;
    /**
     * The dialog on screen, or null. dismissDialog() clears its dismiss listener before closing
     * it, so swapping pages neither fires closeEvent nor unlocks orientation.
     */
    private AlertDialog dialog;
    private HelpPage rootPage;
    /**
     * Created afresh by show(), which calls loadLocation() on it before the pages are built.
     */
    private WeatherSettingsController pageHelper;
    /**
     * Page whose dialog is showing. goBack() sets it to null when Back is pressed on the root,
     * which lets the dismiss handler in openPage() unlock orientation.
     */
    private HelpPage currentPage;

    /**
     * Final step of each dialog dismissal that passes through the per-page listener: it forwards
     * the dismissal to closeEvent. Page swaps bypass it because dismissDialog() removes the
     * listener first.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            closeEvent.dispatch(null);
        }
    };

    /**
     * Current weather was clicked.
     */
    private View.OnClickListener currentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Analytics.logEvent("help_current_change", (Map) null);
            // The listener is stripped before closing, so closeEvent is not dispatched on this
            // path.
            dismissDialog();
            Intent intent =new Intent(owner.getContext(), CurrentWeatherSettingsActivity.class);
            intent.putExtra("allow_station_settings", false);
            ActivityResultController router = owner.getActivityResultRouter();
            // Ends the owner's busy state once the settings activity reports a result.
            router.onResult.listen(event -> owner.endBusy());
            router.start(owner, intent);
        }
    };
    /**
     * Forecast weather was clicked.
     */
    private View.OnClickListener forecastClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Analytics.logEvent("help_forecast_change", (Map) null);
            dismissDialog();
            Intent intent =new Intent(owner.getContext(), ForecastWeatherSettingsActivity.class);
            ActivityResultController router = owner.getActivityResultRouter();
            router.onResult.listen(event -> owner.endBusy());
            router.start(owner, intent);
        }
    };
    /**
     * Unlike the weather buttons, this one uses dismissPage(), so closeEvent fires before the
     * search activity starts.
     */
    private View.OnClickListener wrongLocationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Analytics.logEvent("help_wrong_location_search_home", (Map) null);
            dismissPage();
            Intent intent = MainFragment.createLocationSearchIntent(owner.getActivity(), null, false);
            // When no search intent can be created, help is already closed and nothing is
            // launched.
            if (intent == null) return;
            intent.putExtra("initialHomeSearch", false);
            // This busy state is ended in the result listener, but only when the first extra of
            // the result is true.
            owner.beginBusy();
            ActivityResultController router = owner.getActivityResultRouter();
            router.onResult.listen(event -> {
                owner.applyHomeIntent(event.data);
                boolean subscribed = (Boolean) event.extras[0];
                if (subscribed) {
                    owner.endBusy();
                }
            });
            router.start(owner, intent);
        }
    };
    /**
     * Dispatched with null when help closes, either from a dialog dismissal or from dismissPage().
     */
    public Signal<Void> closeEvent = new Signal<Void>();

    public HelpController(MainFragment owner) {
        this.owner = owner;
    }

    /**
     * Closes the dialog quietly, then raises closeEvent itself, because dismissDialog() removed
     * the listener that would have done so.
     */
    private void dismissPage() {
        dismissDialog();
        closeEvent.dispatch(null);
    }

    /**
     * Does nothing when no dialog is open. Nulling the listener first stops the handler set in
     * openPage() from running for a programmatic close.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
    }

    private Location getLocation() {
        return owner.getAppModel().getLocation();
    }

    private String getLocationTitle() {
        return owner.getAppModel().getLocation().getMainInfo().formatTitle();
    }

    /**
     * Runs on Back key-up. On a child page it reopens the parent. On the root it only clears
     * currentPage, and the key listener's false return lets the dialog's default Back handling
     * dismiss it. The dismiss handler then sees currentPage null and unlocks orientation.
     */
    private void goBack() {
        if (currentPage == null) return;
        HelpPage parent = currentPage.parent;
        if (parent == null) {
            currentPage = null;
            return;
        }
        openPage(parent);
    }

    /**
     * Acts only when DPI scaling is on. USER_PORTRAIT exists only from API 18, so older releases
     * get the fixed PORTRAIT value.
     */
    private void lockOrientation() {
        if (!DisplayInfo.dpiScalingEnabled) return;
        DebugLog.logDebug(LOG_TAG, "lockOrientation:");
        Activity activity = owner.getMainActivity();
        if (Build.VERSION.SDK_INT < 18) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }
    }

    /**
     * Resets to UNSPECIFIED unconditionally, even when lockOrientation() skipped the lock.
     */
    private void unlockOrientation() {
        DebugLog.logDebug(LOG_TAG, "unlockOrientationIfPossible:");
        owner.getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Rebuilt on every show(): a root list with two weather children, plus a location child only
     * while geolocation is enabled. Each child's title and message hold the same localized string.
     * The list row shows the message, and the opened child dialog uses the title.
     */
    private void createPages() {
        rootPage = new HelpPage();
        rootPage.id = HelpPage.ID_ROOT;
        rootPage.type = HelpPage.TYPE_LIST;
        rootPage.title = rs.lib.mp.locale.LocaleManager.getString("What happened?");
        String weatherIssue = rs.lib.mp.locale.LocaleManager.getString("Weather on screen doesn't match weather outside");
        HelpPage page = new HelpPage();
        page.id = HelpPage.ID_CURRENT_WEATHER;
        page.type = HelpPage.TYPE_LIST_ITEM;
        page.title = weatherIssue;
        page.message = weatherIssue;
        page.iconResId = R.drawable.ic_cloud_queue_grey_24dp;
        rootPage.addChild(page);
        String forecastIssue = rs.lib.mp.locale.LocaleManager.getString("Forecast doesn't come true");
        page = new HelpPage();
        page.id = HelpPage.ID_FORECAST;
        page.type = HelpPage.TYPE_LIST_ITEM;
        page.title = forecastIssue;
        page.message = forecastIssue;
        page.iconResId = R.drawable.ic_cloud_queue_grey_24dp;
        rootPage.addChild(page);
        if(YoHost.getInstance().getModel().getLocationManager().isGeoLocationEnabled()) {
            String locationIssue = rs.lib.mp.locale.LocaleManager.getString("Location is wrong");
            page = new HelpPage();
            page.id = HelpPage.ID_WRONG_LOCATION;
            page.type = HelpPage.TYPE_LIST_ITEM;
            page.title = locationIssue;
            page.message = locationIssue;
            page.iconResId = R.drawable.ic_my_location_grey_24dp;
            rootPage.addChild(page);
        }
    }

    /**
     * After this call, show() and page navigation must not run, since they read owner.
     */
    public void detach() {
        owner = null;
    }

    /**
     * Order matters here. The page tree must exist before openPage(rootPage), and orientation is
     * locked before the first dialog so that its dismiss handler can undo the lock.
     */
    public void show() {
        Analytics.logEvent("help_open", (Map) null);
        pageHelper = new WeatherSettingsController();
        pageHelper.loadLocation();
        createPages();
        lockOrientation();
        openPage(rootPage);
    }

    /**
     * Replaces any visible dialog with one for page. The three known child ids get a custom view,
     * and otherwise a TYPE_LIST page gets a row list. For example, tapping the forecast row on the
     * root calls this with ID_FORECAST: the root dialog closes silently, the forecast view is
     * built, and currentPage becomes that child.
     */
    private void openPage(final HelpPage page) {
        DebugLog.logDebugFormat(LOG_TAG, "openPage: %s", page);
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.getMainActivity());
        if (!TextUtils.isEmpty(page.title)) {
            builder.setTitle(page.title);
        }
        int id = page.id;
        if (id == HelpPage.ID_CURRENT_WEATHER) {
            Analytics.logEvent("help_current", (Map) null);
            buildCurrentView(builder);
        } else if (id == HelpPage.ID_FORECAST) {
            Analytics.logEvent("help_forecast", (Map) null);
            buildForecastView(builder);
        } else if(id == HelpPage.ID_WRONG_LOCATION) {
            Analytics.logEvent("help_wrong_location", (Map) null);
            buildWrongLocationView(builder);
        }
        else if (page.type == HelpPage.TYPE_LIST) {
            buildList(builder, page);
        }
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Both key-down and key-up reach this listener, so filtering on ACTION_UP makes
                // one Back press navigate only once.
                if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    goBack();
                }
                return false;
            }
        });
        dialog = builder.create();
        // This listener unlocks the orientation and then passes the dismissal on to
        // dismissListener.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                DebugLog.logDebugFormat(LOG_TAG, "onDismiss: %s", page);
                // Unlocks only if this dialog is still the current page, or if Back on the root
                // cleared currentPage. The dismissal of a stale page leaves the lock in place.
                if (currentPage == page || currentPage == null) {
                    unlockOrientation();
                }
                dismissListener.onDismiss(dialogInterface);
            }
        });
        // Set before show() so the dismiss check above compares against this page.
        currentPage = page;
        dialog.show();
    }

    /**
     * Shares its layout with the current-weather view. The provider is resolved in the "forecast"
     * category for the location's main id, and the separate provider line is hidden because the
     * name is folded into the location line.
     */
    private void buildForecastView(AlertDialog.Builder builder) {
        Location location = getLocation();
        View view = LayoutInflater.from(owner.getMainActivity()).inflate(yo.app.R.layout.help_page_weather_provider, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        String text = rs.lib.mp.locale.LocaleManager.getString("Unfortunately, even today, scientists can't predict the weather with 100% accuracy.");
        text += "\n\n" + rs.lib.mp.locale.LocaleManager.getString("If the weather forecast is constantly wrong, try to change the weather service.");
        textView.setText(text);
        String providerId = location.getLocationManager().resolveProviderId(location.getMainId(), "forecast");
        String providerTitle = WeatherManager.geti().getProviderName("forecast", providerId);
        textView = (TextView) view.findViewById(R.id.location);
        // Produces text of the form "<location title>. Weather forecast: <b>provider</b>", parsed
        // as HTML so that the provider name shows in bold.
        textView.setText(Html.fromHtml(getLocationTitle() + ". " + rs.lib.mp.locale.LocaleManager.getString("Weather forecast") + ": <b>" + providerTitle + "</b>"));
        textView = (TextView) view.findViewById(R.id.provider);
        textView.setVisibility(View.GONE);
        Button button = (Button) view.findViewById(R.id.button);
        button.setText(rs.lib.mp.locale.LocaleManager.getString("Change"));
        button.setOnClickListener(forecastClickListener);
        builder.setView(view);
    }

    /**
     * Builds a bullet list of common causes. When the station is a personal weather station, that
     * text is replaced wholesale (assignment, not append) with a warning, and the label shows the
     * station's name instead of the service name.
     */
    private void buildCurrentView(AlertDialog.Builder builder) {
        Location location = getLocation();
        View view = LayoutInflater.from(owner.getMainActivity()).inflate(yo.app.R.layout.help_page_weather_provider, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        String text = rs.lib.mp.locale.LocaleManager.getString("Usually, the weather doesn't match when:");
        text += "\n" + "\u2022 " + rs.lib.mp.locale.LocaleManager.getString("The closest weather station is far away.");
        text += "\n" + "\u2022 " + rs.lib.mp.locale.LocaleManager.getString("The weather often changes during the day.");
        StationInfo station = location.getMainInfo().getStationInfo();
        // The null check here also guards the station.getName() call below, which runs only when
        // isPws is true.
        boolean isPws = station != null && station.isPws();
        if (isPws) {
            text = rs.lib.mp.locale.LocaleManager.getString("The weather is reported from a Private Weather Station.") + " ";
            text += rs.lib.mp.locale.LocaleManager.getString("This station may not be reliable.") + "\n\n";
            text += rs.lib.mp.locale.LocaleManager.getString("We strongly advise you to change the weather source.");
        }
        textView.setText(text);

        String providerId = location.getLocationManager().resolveProviderId(location.getMainId(), "current");
        String providerTitle = WeatherManager.geti().getProviderName("current", providerId);
        if (isPws) providerTitle = station.getName();
        textView = (TextView) view.findViewById(R.id.location);
        textView.setText(Html.fromHtml(getLocationTitle() + ". " + rs.lib.mp.locale.LocaleManager.getString("Current weather") + ": <b>" + providerTitle + "</b>"));
        textView = (TextView) view.findViewById(R.id.provider);
        textView.setVisibility(View.GONE);
        Button button = (Button) view.findViewById(R.id.button);
        button.setText(rs.lib.mp.locale.LocaleManager.getString("Change"));
        button.setOnClickListener(currentClickListener);
        builder.setView(view);
    }

    /**
     * Uses a simpler layout with just text and a button, with no provider line.
     */
    private void buildWrongLocationView(AlertDialog.Builder builder) {
        View view = LayoutInflater.from(owner.getMainActivity()).inflate(yo.app.R.layout.help_page_text_with_action, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        String text = rs.lib.mp.locale.LocaleManager.getString("Unfortunately, automatic location search may be incorrect.");
        text += "\n\n" + rs.lib.mp.locale.LocaleManager.getString("Try to find your place manually.");
        textView.setText(text);
        Button button = (Button) view.findViewById(R.id.button);
        button.setText(rs.lib.mp.locale.LocaleManager.getString("Find your location"));
        button.setOnClickListener(wrongLocationClickListener);
        builder.setView(view);
    }

    /**
     * Relies on page.children, which only addChild() creates, so a list page must have at least
     * one child; the root always has two or three. Adapter positions match child indexes, so a
     * click at position i opens children.get(i).
     */
    private void buildList(AlertDialog.Builder builder, final HelpPage page) {
        List<CharSequence> items = new ArrayList<CharSequence>();
        for (HelpPage child : page.children) {
            items.add(child.title);
        }
        CharSequence[] itemArray = new CharSequence[items.size()];
        items.toArray(itemArray);
        View view = LayoutInflater.from(owner.getMainActivity()).inflate(R.layout.help_page_list, null);
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return page.children.size();
            }

            @Override
            public HelpPage getItem(int i) {
                return page.children.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = LayoutInflater.from(owner.getMainActivity()).inflate(R.layout.help_page_list_item, parent, false);
                }
                HelpPage page = getItem(position);
                TextView textView = (TextView) view.findViewById(R.id.title);
                // Rows show the message field, not the title.
                textView.setText(page.message);
                ImageView imageView = (ImageView) view.findViewById(R.id.icon);
                // Visibility is reset on every bind, so a recycled row never keeps a stale state.
                // An id of 0 hides the icon, and only positive ids are loaded.
                imageView.setVisibility((page.iconResId == 0 ? View.GONE : View.VISIBLE));
                if (page.iconResId > 0) imageView.setImageResource(page.iconResId);
                return view;
            }
        };
        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                openPage(page.children.get(i));
            }
        });
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        builder.setView(view);
        // Only the root list reveals the "Report issue" section, which closes help through
        // dismissPage() and then opens the feedback form.
        if (page.id != HelpPage.ID_ROOT) return;
        View actionSection = view.findViewById(R.id.action_section);
        actionSection.setVisibility(View.VISIBLE);
        actionSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent("report_issue", (Map) null);
                dismissPage();
                owner.getReportSender().showFeedback();
            }
        });
        ImageView imageView = (ImageView)view.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.ic_send_grey600_24dp);
        TextView textView = (TextView) view.findViewById(R.id.title);
        textView.setText(rs.lib.mp.locale.LocaleManager.getString("Report issue"));
    }

    /**
     * Node of the help tree. The id selects a custom view in openPage(), and the type TYPE_LIST
     * selects the row list. The root's id differs from the three child ids, so it falls through to
     * the type check.
     */
    private static class HelpPage {
        public static final int TYPE_LIST = 1;
        public static final int TYPE_LIST_ITEM = 2;
        private static final int ID_ROOT = 5;
        private static final int ID_CURRENT_WEATHER = 2;
        private static final int ID_FORECAST = 3;
        private static final int ID_WRONG_LOCATION = 4;

        public HelpPage parent;
        public int id;
        public int type;
        public String message;
        public String title;
        public int iconResId;
        private List<HelpPage> children;

        /**
         * Creates the child list lazily and sets the back-link that goBack() follows.
         */
        public void addChild(HelpPage child) {
            if (children == null) children = new ArrayList<HelpPage>();
            children.add(child);
            child.parent = this;
        }

        @Override
        public String toString() {
            // Used by the debug logs in openPage() and in the dismiss handler.
            return super.toString() + String.format(": type=%d, title=%s", type, title);
        }
    }

    private static final String LOG_TAG = "HelpController";
}
