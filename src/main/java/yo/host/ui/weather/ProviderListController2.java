/*
 * Drives a radio-button list of current-weather providers whose first row, with id "", is the
 * "Default" entry. Callers set the location, initial provider and selection, then call initView.
 * initView builds the rows and adapter and starts one parallel current-weather load per provider.
 * Cached up-to-date records fill rows at once, and each finished load refreshes its row through
 * updateProviderState into weatherByProviderId, a map the adapter reads. Row taps and adapter
 * selection events update selectedProvider, set userSelected and fire selectionSignal.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.core.DebugLog;
import app.events.Signal;
import app.util.ListViewUtils;

import rs.lib.core.Debug2;
import rs.lib.mp.astro.SunMoonCalculator;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskGroup;
import rs.lib.mp.time.DateUtil;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.host.YoHost;
import yo.host.ui.weather.provider.ProviderItem;
import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cache.CurrentWeatherRecord;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WidgetUtils;

public class ProviderListController2 {
	private final Activity activity;
	private ListView listView;
	private LocationInfo location;
	private List<ProviderItem> providerItems;
	private List<String> providerIds;
	/**
	 * Shared with the adapter. It is keyed by provider id, with "" for the Default row, and each
	 * entry replaces the previous one.
	 */
	private Map<String, ProviderListAdapter.ProviderWeatherInfo> weatherByProviderId;
	private ProviderListAdapter adapter;
	/**
	 * Results for this provider are also copied to the Default row's key.
	 */
	private String initialProviderId;
	private TaskGroup loadGroup;
	public Signal selectionSignal = new Signal();
	private SunMoonCalculator sunCalc;
	/**
	 * null means no row is selected. setSelectedProvider maps null to "", which selects Default.
	 */
	private String selectedProvider;
	private boolean userSelected;
	/**
	 * When the whole group finishes, this detaches itself and drops loadGroup.
	 */
	private Listener<Event> finishListener = new Listener<Event>() {
		public void onEvent(Event e) {
			DebugLog.logDebugFormat("ProviderListController", "onEvent: %s", new Object[]{e});
			if(ProviderListController2.this.finishListener != null && ProviderListController2.this.loadGroup != null) {
				ProviderListController2.this.loadGroup.onFinishSignal.removeListener(ProviderListController2.this.finishListener);
				ProviderListController2.this.loadGroup = null;
			}

		}
	};
	/**
	 * Shared by every load task, and each task removes it from itself once. A failed task passes a
	 * null record, so its row shows the unsupported icon with no temperature.
	 */
	private Listener<Event> loadListener = new Listener<Event>() {
		public void onEvent(Event e) {
			DebugLog.logDebugFormat("ProviderListController", "onEvent: %s", new Object[]{e});
			WeatherLoadTask task = (WeatherLoadTask)((TaskEvent)e).getTask();
			task.onFinishSignal.removeListener(this);
			WeatherRequest r = task.getRequest();
			WeatherCache cache = WeatherManager.geti().getCache();
			String providerId = r.getProviderId();
			WeatherCacheRecord record = task.isSuccess()?cache.getRecord(r, false):null;
			ProviderListController2.this.updateProviderState(providerId, record);
		}
	};
	private WeatherIconPicker iconPicker;
	private boolean isNight;

	public ProviderListController2(Activity activity) {
		this.iconPicker = new WeatherIconPicker();
		this.activity = activity;
	}

	/**
	 * Needs providerIds and location, so it runs only from initView. For the "" entry the request
	 * carries WeatherManager's resolved current provider, so results come back under that resolved
	 * id, not "".
	 */
	private void startLoading() {
		this.loadGroup = new TaskGroup();
		LocationManager lm = YoHost.getInstance().getModel().getLocationManager();
		Iterator<String> iterator = this.providerIds.iterator();

		while(iterator.hasNext()) {
			String providerId = (String)iterator.next();
			String locationId = lm.resolveId(this.location.getId());
			WeatherRequest r = new WeatherRequest(locationId, "current");
			if("".equals(providerId)) {
				r.setProviderId(WeatherManager.geti().resolveProviderId("current"));
			} else {
				r.setProviderId(providerId);
			}

			WeatherCacheRecord record = WeatherManager.geti().getCache().getRecord(r, false);
			// An already updated cached record fills the row before the network load finishes.
			if(record != null && record.isUpdated()) {
				this.updateProviderState(r.getProviderId(), record);
			}

			r.manual = true;
			r.clientItem = "currentProviders";
			WeatherLoadTask task = new WeatherLoadTask(r);
			task.onFinishSignal.add(this.loadListener);
			this.loadGroup.add(task, true, "parallel");
		}

		this.loadGroup.onFinishSignal.add(this.finishListener);
		this.loadGroup.start();
	}

	private String getInitialProviderId() {
		return this.initialProviderId;
	}

	private void applySelection() {
		// indexOf gives -1 for an id that is not listed, which clears the selection.
		int selectedIndex = this.selectedProvider != null?this.providerIds.indexOf(this.selectedProvider):-1;
		this.adapter.setSelectedIndex(selectedIndex);
	}

	/**
	 * Builds a fresh list each call: "" first, then CURRENT_PROVIDERS in order, so index 0 is
	 * always the Default row.
	 */
	public static final List<String> getProviderIds() {
		String[] providers = WeatherManager.CURRENT_PROVIDERS;
		boolean useInternal = Debug2.enabled;
		ArrayList list = new ArrayList();
		list.add("");
		list.addAll(Arrays.asList(providers));
		return list;
	}

	/**
	 * setLocation must come first because isNightAt reads the location. Night is computed once
	 * here, so icons keep their day or night style for as long as the view lives. The list height
	 * is fitted before any weather arrives; later loads update rows in place.
	 */
	public void initView() {
		this.isNight = this.isNightAt(DateUtil.now(), this.location);
		this.listView = (ListView)this.activity.findViewById(R.id.provider_list);
		this.providerIds = getProviderIds();
		this.providerItems = buildProviderItems(this.initialProviderId);
		this.weatherByProviderId = new HashMap();
		int index = this.selectedProvider != null?this.providerIds.indexOf(this.selectedProvider):-1;
		this.adapter = new ProviderListAdapter(this.activity, this.providerItems, index, this.weatherByProviderId);
		this.adapter.setShowWeather(true);
		this.adapter.setLayoutResId(R.layout.provider_list_item_layout);
		this.adapter.setShowRadioButtons(true);
		this.listView.setAdapter(this.adapter);
		this.listView.setOnItemClickListener((AdapterView.OnItemClickListener) (parent, view, position, id) ->
				selectProvider(position));
		// Selection made inside the adapter goes through the same path as a row tap.
		this.adapter.selectionEvents.add((Listener<Event>) e -> selectProvider(this.adapter.getSelectedIndex()));
		ListViewUtils.fitHeightToChildren(this.listView);
		this.startLoading();
	}

	public boolean isUserSelected() {
		return this.userSelected;
	}

	public SunMoonCalculator getSunCalc() {
		if(this.sunCalc == null) {
			this.sunCalc = new SunMoonCalculator();
		}

		return this.sunCalc;
	}

	/**
	 * Before initView this only stores the id, and initView applies it. It neither sets
	 * userSelected nor fires selectionSignal.
	 */
	public void setSelectedProvider(String providerId) {
		this.selectedProvider = providerId;
		if(this.selectedProvider == null) {
			this.selectedProvider = "";
		}

		if(this.adapter != null) {
			this.applySelection();
		}

	}

	/**
	 * Fires selectionSignal with a null payload, so listeners must read getSelectedProvider.
	 */
	private void selectProvider(int index) {
		ProviderItem item = (ProviderItem)this.adapter.getItem(index);
		String providerId = item.providerId;
		this.userSelected = true;
		this.selectedProvider = providerId;
		this.applySelection();
		this.selectionSignal.dispatch((Object)null);
	}

	public String getSelectedProvider() {
		return this.selectedProvider;
	}

	/**
	 * A null id becomes "". Any id that is not listed also lands on row 0, for example a resolved
	 * default provider missing from CURRENT_PROVIDERS. The row starts as the unsupported icon with
	 * no temperature, and only a record with loaded weather replaces that. Icon ids are the
	 * WidgetUtils offset plus the picker's icon index.
	 */
	private void updateProviderState(String weatherProviderId, WeatherCacheRecord record) {
		String providerId = weatherProviderId == null?"":weatherProviderId;
		int i = this.providerIds.indexOf(providerId);
		if(i == -1) {
			i = 0;
		}

		ProviderItem item = (ProviderItem)this.providerItems.get(i);
		ProviderListAdapter.ProviderWeatherInfo info = new ProviderListAdapter.ProviderWeatherInfo();
		int iconOffset = WidgetUtils.getIconResource(null);
		info.temperatureText = null;
		info.iconResId = WeatherIcon.UNSUPPORTED + iconOffset;
		CurrentWeatherRecord cwr = (CurrentWeatherRecord)(record != null && record.isWeatherLoaded?(CurrentWeatherRecord)record:null);
		if(cwr != null) {
			MomentWeather weather = cwr.weather;
			info.temperatureText = WeatherUtil.formatTemperature(weather, false);
			info.iconResId = iconOffset + this.iconPicker.pickForDayTime(weather, this.isNight);
			// Only for a null provider id: the Default row's note names the provider that the
			// record's location server info lists for current weather.
			if(weatherProviderId == null) {
				LocationInfo serverProvider = LocationInfoCollection.geti().get(cwr.getLocationId());
				if(serverProvider != null) {
					ServerLocationInfo slInfo = serverProvider.getServerInfo();
					if(slInfo.getProviderId("current") != null) {
						item.note = WeatherManager.geti().getProviderName("current", slInfo.getProviderId("current"));
					}
				}
			}
		}

		this.weatherByProviderId.put(item.providerId, info);
		 // When this provider is the initial one, the Default row shows the same weather, since
		 // both keys point to one info object.
		 if(CoreUtils.areEqual(this.getInitialProviderId(), weatherProviderId)) {
			 this.weatherByProviderId.put("", info);
		 }

		// The adapter redraws from the shared map, so this call is what makes the new entry
		// visible.
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * Row 0 is labelled with the localized "Default", not a provider name. "foreca-nowcasting"
	 * gets a fixed note, and the other rows start with none.
	 */
	public static final List<ProviderItem> buildProviderItems(String providerId) {
		List<String> ids = getProviderIds();
		ArrayList list = new ArrayList(ids.size());

		for(int i = 0; i < ids.size(); ++i) {
			String id = (String)ids.get(i);
			String name = WeatherManager.getProviderName(id);
			ProviderItem item = new ProviderItem();
			if(CoreUtils.areEqual(id, "foreca-nowcasting")) {
				item.note = "By Foreca";
			}

			item.providerId = id;
			item.providerName = name;
			if(i == 0) {
				item.providerName = LocaleManager.getString("Default");
			}

			list.add(item);
		}

		return list;
	}

	public void setInitialProviderId(String id) {
		this.initialProviderId = id;
	}

	/**
	 * Needs initView to have run, since it dereferences the adapter.
	 */
	public void dispose() {
		this.selectionSignal.removeAll();
		this.adapter.selectionEvents.removeAll();
	}

	public boolean isNightAt(long time, LocationInfo location) {
		SunMoonCalculator sunCalc = this.getSunCalc();
		// A sun altitude of exactly 0 counts as day.
		sunCalc.setTime(time);
		// night when the sun is below the horizon
		return sunCalc.sunPositionAt(location.getEarthPosition()).altitude < 0.0D;
	}

	public void setLocation(LocationInfo location) {
		this.location = location;
	}
}
