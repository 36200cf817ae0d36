/*
 * Shows a TV settings screen that lists current-weather providers for the selected location, fills
 * each row with that provider's weather, and saves the user's choice when leaving. Super.onCreate
 * builds one row per provider, and onStart then runs a weather load per provider in parallel. As
 * each load finishes, that row is rebuilt from the weather cache with an icon and temperature. A
 * click records the chosen provider, and a back press goes through isMultiSelect, which may show a
 * forecast prompt or a location confirmation dialog before the choice is saved. The default
 * provider is "" in provider items but null in requests and in providerId.
 */
package yo.tv.settings;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.List;

import app.core.util.CollectionUtil;
import rs.lib.mp.astro.SunMoonCalculator;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskGroup;
import rs.lib.mp.time.DateUtil;

import yo.app.R;
import yo.host.YoHost;
import yo.host.ui.weather.ProviderListAdapter;
import yo.host.ui.weather.ProviderListController2;
import yo.host.ui.weather.WeatherSettingsController;
import yo.host.ui.weather.provider.ProviderItem;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cache.CurrentWeatherRecord;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WidgetUtils;

public class ProviderSettingsFragment extends BaseSettingsFragment {
	/**
	 * Non-null while a load group is pending; loadProviders does nothing then, and onGroupFinished
	 * or onStop clears it.
	 */
	private TaskGroup loadTasks;
	private WeatherSettingsController providerStore;
	private List<ProviderItem> providers;
	private SunMoonCalculator positionCalculator;
	/**
	 * Set only when a row matches the stored provider id; "" means the default provider.
	 */
	private String savedProviderId;
	/**
	 * Null after clicking the default row; compared against savedProviderId to detect a change.
	 */
	private String providerId;
	private WeatherIconPicker iconPicker;
	private boolean isDay;
	private boolean forecastEnabled;
	private boolean forecastPromptAllowed = true;
	/**
	 * Index into providers of the checked row; the confirmation dialog reads its name.
	 */
	private int selectedIndex;

	private Listener<Event> onGroupFinished = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			// Runs when the whole group finishes; detaches itself so the next loadProviders call
			// can start a new group.
			if (onGroupFinished == null) return;
			if (loadTasks == null) return;
			loadTasks.onFinishSignal.remove(onGroupFinished);
			loadTasks = null;
		}
	};

	private Listener<Event> onTaskFinished = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			// Results that arrive after onStop are ignored so rows are not rebuilt on a stopped
			// screen.
			if (stopped) return;
			WeatherLoadTask t = (WeatherLoadTask) ((TaskEvent)e).getTask();
			t.onFinishSignal.remove(this);
			WeatherRequest request = t.getRequest();
			int index = CollectionUtil.findIndex(providers, new CollectionUtil.Condition<ProviderItem>() {
				@Override
				protected boolean condition() {
					// A request without a provider id belongs to the default row, whose id is "".
					if (request.getProviderId() == null) return "".equals(item.providerId);
					else return item.providerId.equals(request.getProviderId());
				}
			});
			refreshProviderItem(index);
		}
	};
	private boolean stopped;

	private boolean confirmProvider() {
		// A non-null id here means a provider is already stored for the "current" key, so the user
		// is asked whether the choice should replace it, and false tells the caller to keep the
		// back press.
		String existing = providerStore.getProviderIdFor("current");
		if (existing != null) {
			showConfirmDialog();
			return false;
		}
		saveProviderSelection(false);
		return true;
	}

	private void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(LocaleManager.getFormattedString(
				"Do you want to use \"{0}\" for \"{1}\"?",
				providers.get(selectedIndex).providerName, providerStore.getLocation().getName()));
		// Both buttons pop the back stack because the back press that opened this dialog was
		// consumed.
		builder.setPositiveButton(LocaleManager.getString("Yes"), (dialog, which) -> {
			// True resets the stored "current" provider (and "forecast" if it was accepted) before
			// saving the global choice.
			saveProviderSelection(true);
			popSettingsBackStack();
		});
		builder.setNegativeButton(LocaleManager.getString("No"), (dialog, which) -> {
			saveProviderSelection(false);
			popSettingsBackStack();
		});
		builder.create().show();
	}

	private void showForecastDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(LocaleManager.getFormattedString(
				"Receive Weather Forecast from \"{0}\" as well?",
				WeatherManager.getProviderName("foreca")));
		builder.setPositiveButton(LocaleManager.getString("Yes"), (dialog, which) -> {
			// Makes a confirmed save also reset the stored forecast provider.
			forecastEnabled = true;
			providerStore.onGlobalProviderSelected("foreca", "forecast");
			// The screen is popped only when confirmProvider saved at once; otherwise its own
			// dialog pops it.
			if (confirmProvider()) {
				popSettingsBackStack();
			}
		});
		builder.setNegativeButton(LocaleManager.getString("No"), (dialog, which) -> {
			if (confirmProvider()) {
				popSettingsBackStack();
			}
		});
		builder.setOnCancelListener((dialog) -> {
			// A cancelled prompt is allowed to show again on the next back press.
			forecastPromptAllowed = true;
		});
		builder.create().show();
	}

	@Override
	public boolean isMultiSelect() {
		// Value comparison: the default provider is saved as "" while a clicked default row sets
		// providerId to null, so null is read as "" when a saved id exists.
		String selected = providerId == null && savedProviderId != null ? "" : providerId;
		// Returns true when the back press was consumed by a dialog. Example: saved "x", clicked
		// "y", no forecast prompt and no stored provider, so the choice is saved and false lets
		// back proceed.
		if (savedProviderId == null ? selected != null : !savedProviderId.equals(selected)) {
			if (shouldAskForecast()) {
				showForecastDialog();
				return true;
			}
			if (!confirmProvider()) {
				return true;
			}
		}
		return false;
	}

	private boolean shouldAskForecast() {
		if (!forecastPromptAllowed) {
			return false;
		}

		boolean result = "foreca".equals(providerId)
				|| "foreca-nowcasting".equals(providerId);
		// Asks only when one of the two ids above is chosen and the global forecast provider is
		// not already that provider.
		return result && !"foreca".equals(WeatherManager.geti().getProviderId("forecast"));
	}

	public SunMoonCalculator getPositionCalculator() {
		if (positionCalculator == null) {
			positionCalculator = new SunMoonCalculator();
		}
		return positionCalculator;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		providerStore = new WeatherSettingsController();
		providerStore.loadLocation();
		iconPicker = new WeatherIconPicker();
		// The location is loaded first because isDaytime reads its earth position.
		isDay = isDaytime(DateUtil.now(), providerStore.getLocation());
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		stopped = false;
		loadProviders();
	}

	@Override
	public void onStop() {
		if (savedProviderId != providerId) {
			// Writes the choice as the global current provider and applies it.
			providerStore.onGlobalProviderSelected(providerId, "current");
			providerStore.applyChanges();
		}
		if (loadTasks != null) {
			// Cancelling the group stops further task callbacks; stopped covers any that still
			// arrive.
			loadTasks.cancel();
			loadTasks = null;
		}
		stopped = true;
		super.onStop();
	}

	private void loadProviders() {
		if (loadTasks != null) return;

		loadTasks = new TaskGroup();
		YoHost.getInstance().getModel().getSubscriptionStatus().updateActive();

		for(int i = 0; i < providers.size(); i++) {
			ProviderItem providerItem = providers.get(i);
			String locationId = providerStore.getLocation().getId();
			WeatherRequest request = new WeatherRequest(locationId, "current");
			String providerId = providerItem.providerId;
			if ("".equals(providerId)) {
				providerId = null;
			}

			request.setProviderId(providerId);
			request.clientItem = "tvCurrentProviders";
			WeatherCache cache22 = WeatherManager.geti().getCache();
			WeatherCacheRecord record = cache22.getRecord(request, false);
			// A cached record that is already up to date fills the row at once, before its load
			// finishes.
			if (record != null && record.isUpdated()) {
				refreshProviderItem(i);
			}
			Task2 loadTask = new WeatherLoadTask(request);
			loadTask.onFinishSignal.add(onTaskFinished);
			// Each provider's task runs in parallel and reports to onTaskFinished on its own.
			loadTasks.add(loadTask, true, "parallel");
		}

		// The group listener is added after all tasks so it covers the full set before start.
		loadTasks.onFinishSignal.add(onGroupFinished);
		loadTasks.start();
	}

	private void saveProviderSelection(boolean confirmed) {
		String providerId = this.providerId;
		if (confirmed) {
			providerStore.resetCurrentProvider("current");
			if (forecastEnabled) {
				providerStore.resetCurrentProvider("forecast");
			}
		}
		providerStore.onGlobalProviderSelected(providerId, "current");

	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// Row ids were assigned as indexes into providers in onCreateActions.
		int index = (int) action.getId();
		String providerId = providers.get(index).providerId;
		if ("".equals(providerId)) {
			providerId = null;
		}
		this.providerId = providerId;
		selectedIndex = index;
		super.onGuidedActionClicked(action);
	}

	private void refreshProviderItem(int i) {
		ProviderItem pi = providers.get(i);
		GuidedAction original = getActions().get(i);
		String label = pi.providerName;
		String line2 = "";
		ProviderListAdapter.ProviderWeatherInfo wi = new ProviderListAdapter.ProviderWeatherInfo();
		// The icon id is a base resource plus the picker's offset for the weather and time of day.
		int iconResId = WidgetUtils.getIconResource(null);
		WeatherCache cache22 = WeatherManager.geti().getCache();
		LocationInfo info = providerStore.getLocation();
		WeatherRequest request = new WeatherRequest(info.getId(), "current");
		String providerId = pi.providerId;
		if ("".equals(providerId)) {
			providerId = null;
		}
		request.setProviderId(providerId);
		WeatherCacheRecord record = cache22.getRecord(request, false);
		if (record != null && record.isWeatherLoaded) {
			MomentWeather mw_ = ((CurrentWeatherRecord)record).weather;
			wi.temperatureText = WeatherUtil.formatTemperature(mw_, false);
			iconResId += iconPicker.pickForDayTime(mw_, isDay);
			line2 = WeatherUtil.formatTemperature(mw_, true);
		} else {
			// Without loaded weather a transparent icon replaces the progress placeholder.
			iconResId = R.drawable.transparent_rect;
		}
		// A new action is built and swapped into a copy of the list, then setActions applies it.
		List<GuidedAction> actions = new ArrayList<>(getActions());
		GuidedAction.Builder builder = new GuidedAction.Builder(getActivity());
		builder.id((long) i);
		builder.title(original.getTitle());
		builder.checkSetId(1);
		builder.description(line2);
		GuidedAction newAction = builder.build();
		if (iconResId > 0) {
			Drawable wiDrawable = ContextCompat.getDrawable(getActivity(), iconResId).mutate();
			wiDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			// 204 of 255 gives the icon about 80% opacity.
			wiDrawable.setAlpha(204);
			newAction.setIcon(wiDrawable);
		}
		// Keeps the check mark on the row being rebuilt.
		if (pi.providerId.equals(this.providerId)) {
			newAction.setChecked(true);
		}
		actions.set(i, newAction);
		setActions(actions);
	}

	public boolean isDaytime(long time, LocationInfo info) {
		SunMoonCalculator calculator = getPositionCalculator();
		calculator.setTime(time);
		return calculator.sunPositionAt(info.getEarthPosition()).elevation < 0.0;
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = LocaleManager.getString("Current weather");
		String description = getString(R.string.app_name);
		Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp);
		return new GuidanceStylist.Guidance(title, null, description, icon);
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		WeatherManager wm = WeatherManager.geti();
		String currentProviderId = wm.resolveDefaultProviderId("current");
		List<ProviderItem> providers = ProviderListController2.buildProviderItems(currentProviderId);
		String savedProviderId = WeatherManager.geti().getProviderId("current");
		// A missing stored id maps to "" so it matches the default row.
		if (savedProviderId == null) {
			savedProviderId = "";
		}

		for(int i = 0; i < providers.size(); i++) {
			ProviderItem info = providers.get(i);
			// A note is appended in parentheses, e.g. "Name ( note )".
			String note = info.note == null ? "" : " ( " + info.note.toString() + " )";
			String label = info.providerName + note;
			String line2 = "";
			GuidedAction.Builder builder = new GuidedAction.Builder(getActivity());
			builder.id((long) i);
			builder.title(label);
			builder.checkSetId(1);
			builder.description(line2);
			GuidedAction action = builder.build();
			if (info.providerId.equals(savedProviderId)) {
				this.savedProviderId = savedProviderId;
				this.providerId = savedProviderId;
				selectedIndex = i;
				action.setChecked(true);
			}
			// The progress drawable stays until refreshProviderItem replaces it with a weather
			// icon.
			action.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.progress_drawable));

			actions.add(action);
		}

		// Assigned after the loop; loadProviders and the listeners read this list.
		this.providers = providers;
		super.onCreateActions(actions, savedInstanceState);
	}
}
