/*
 * Lets the user search a location server and returns the chosen location as the activity result.
 * For short queries the SearchView shows recent locations (when enabled) and otherwise its own
 * suggestions, and a submitted query runs a JSON download that fills the result list. Result rows,
 * suggestions and recents all go through selectLocation, which returns a location already in
 * LocationInfoCollection at once and otherwise downloads its info first. Both downloads share the
 * progress, error and retry views.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.core.DebugLog;
import app.jsonload.JsonUtil;
import app.ui.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.core.Debug2;
import rs.lib.core.Log2;
import rs.lib.core.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.task.TaskEvent;
import rs.lib.util.CoreUtils;
import rs.lib.util.StringUtils;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.LocationServer;

public class LocationSearchActivity extends BaseActivity {

	/**
	 * Set when the launching intent has no server URL. The search view is then never set up, and
	 * startSearch does nothing.
	 */
	private boolean invalidState = false;

	private String serverUrl;
	private String language;

	private SearchView searchView;
	private View contentView;
	private ListView listView;
	private SearchResultAdapter resultsAdapter;
	private TextView hintLabel;
	private LinearLayout progressView;
	/**
	 * Used only to word the no-results row.
	 */
	private String lastQuery;
	private JsonDownloadTask searchTask;
	/**
	 * The chosen id and name, held while the info downloads. infoTaskListener and returnResult
	 * read them back.
	 */
	private String pendingLocationId;
	private String pendingName;
	private LocationInfoDownloadTask infoTask;
	private TextView searchHint;
	private View errorView;
	private Button retryButton;
	/**
	 * From extra_show_recents. When true, trimmed queries of two characters or fewer show recents
	 * instead of search suggestions.
	 */
	private boolean showRecents;
	/**
	 * The SearchView's own suggestions adapter, kept so it can be restored after switching away to
	 * recents.
	 */
	private CursorAdapter defaultSuggestionsAdapter;
	private CursorAdapter recentsAdapter;
	/**
	 * Maps the cursor's first suggestion column to the title view of each recent row.
	 */
	private static final String[] suggestColumns = new String[] {"suggest_text_1" };
	private static final int[] suggestTitleIds = new int[] {R.id.title };
	private ImageView closeButton;
	private Drawable closeButtonDrawable;
	/**
	 * From initialHomeSearch. It controls the home hint label and is passed back in the result.
	 */
	private boolean homeSearch;

	public LocationSearchActivity() {
		super(YoHost.getInstance().loadRequester);
	}

	private void showContent() {
		this.contentView.setVisibility(View.VISIBLE);

	}

	private void hideContent() {
		this.contentView.setVisibility(View.GONE);
	}

	private void setupSearchView() {
		SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
		this.searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		this.searchView.setIconified(false);

		// The close button is private in SearchView, so it is reached by reflection
		try {
			Field f = SearchView.class.getDeclaredField("mCloseButton");
			f.setAccessible(true);
			this.closeButton = (ImageView) f.get(this.searchView);
			this.closeButtonDrawable = this.closeButton.getDrawable();
		} catch (Exception e) {
			DebugLog.logError("Error finding close button", e);
		}

		this.searchView.setQueryHint(LocaleManager.getString("Location Search"));
		this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String query) {
				query = query.trim();
				boolean hasQuery = false;
				if (query.length() > 0) {
					hasQuery = true;
				}
				boolean searchMode = false;
				// Recents stay up only for short queries when enabled. For example, "ab" keeps the
				// recents list while "abc" switches to search suggestions, and with recents
				// disabled every query counts as search mode.
				if (query.length() <= 2 && LocationSearchActivity.this.showRecents) {
					searchMode = false;
				} else {
					searchMode = true;
				}

				LocationSearchActivity.this.searchHint.setVisibility(View.GONE);
				// The adapter is swapped only when the mode changes, so typing within one mode
				// keeps the current adapter and its cursor.
				if (searchMode && LocationSearchActivity.this.searchView.getSuggestionsAdapter() == LocationSearchActivity.this.recentsAdapter) {
					DebugLog.debug("LocationSearchActivity", "onQueryTextChange: switching to search suggestions adapter");
					LocationSearchActivity.this.searchView.setSuggestionsAdapter(LocationSearchActivity.this.defaultSuggestionsAdapter);
				} else if (!searchMode && LocationSearchActivity.this.searchView.getSuggestionsAdapter() != LocationSearchActivity.this.recentsAdapter) {
					DebugLog.debug("LocationSearchActivity", "onQueryTextChange: switching to recents adapter");
					LocationSearchActivity.this.searchView.setSuggestionsAdapter(LocationSearchActivity.this.recentsAdapter);
				}

				// closeButton is null when the reflection lookup failed, and the button is then
				// left as SearchView draws it.
				if (LocationSearchActivity.this.closeButton != null) {
					LocationSearchActivity.this.closeButton.setEnabled(hasQuery);
					// An empty query disables the clear button and gives it a transparent
					// drawable, so it looks hidden.
					LocationSearchActivity.this.closeButton.setImageDrawable(hasQuery ? LocationSearchActivity.this.closeButtonDrawable : LocationSearchActivity.this.getResources().getDrawable(R.drawable.transparent));
				}

				// Returning false lets SearchView go on with its default suggestion behaviour.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				String text = query.trim();
				boolean blank = StringUtils.instance.isBlank(text);
				int minQueryLength = LocationSearchPresenter.getMinQueryLength(text);
				// Lengths are measured on the untrimmed query, while blankness uses the trimmed
				// text. With a minimum of m = 3, "ab" shows the hint and clears the results, a
				// short blank query only clears them, and "abc" starts a search.
				boolean chooseLocationVisible = query.length() > 0 && query.length() < minQueryLength && !blank;
				boolean searchVisible;
				if (query.length() < minQueryLength && blank) {
					searchVisible = false;
				} else {
					searchVisible = !chooseLocationVisible;
				}

				LocationSearchActivity.this.searchHint.setVisibility(chooseLocationVisible ? View.VISIBLE : View.GONE);
				if (!searchVisible) {
					LocationSearchActivity.this.resultsAdapter.clear();
					// Both branches return true, so SearchView does not launch its own search
					// intent on submit.
					return true;
				} else {
					LocationSearchActivity.this.startSearch(text);
					LocationSearchActivity.this.searchView.clearFocus();
					LocationSearchActivity.this.listView.requestFocus();
					if (LocationSearchActivity.this.homeSearch) {
						LocationSearchActivity.this.hintLabel.setVisibility(View.GONE);
					}

					return true;
				}
			}
		});
		// Captured before any swap, so this is the adapter SearchView built from the searchable
		// info.
		this.defaultSuggestionsAdapter = this.searchView.getSuggestionsAdapter();
		// The empty query makes the initial recents cursor list every recent location.
		Cursor recentsCursor = this.getRecentsCursor("", 70);
		this.recentsAdapter = new LocationSearchActivity.RecentLocationsAdapter(this, recentsCursor);
		DebugLog.debugFormat("LocationSearchActivity", "setupSearchView: myShowRecents=%b", this.showRecents);
		if (this.showRecents) {
			this.searchView.setSuggestionsAdapter(this.recentsAdapter);
			this.searchView.setQuery("", false);
		} else {
			// Without recents the field is prefilled from the intent's query extra without
			// submitting it.
			String query = this.getIntent().getStringExtra("query");
			this.searchView.setQuery(query, false);
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		this.setIntent(intent);
		this.handleIntent(this.getIntent());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Handles two intent actions. SEARCH carries typed text to search for, and VIEW carries the
	 * data of a chosen suggestion. It runs for the launch intent and for each new intent.
	 */
	private void handleIntent(Intent intent) {
		String locationId;
		if ("android.intent.action.SEARCH".equals(intent.getAction())) {
			// Here locationId holds the query text, not an id.
			locationId = intent.getStringExtra("query");
			if (this.homeSearch) {
				this.hintLabel.setVisibility(View.VISIBLE);
				this.hintLabel.setText(LocaleManager.getString("To get started, pick your home location"));
			}

			if (locationId != null && !"".equals(locationId)) {
				this.startSearch(locationId);
			}
		} else if ("android.intent.action.VIEW".equals(intent.getAction())) {
			String data = intent.getDataString();
			CoreUtils.assertNotNull(data, "search suggestion data null");
			if (data == null) {
				DebugLog.reportError("search suggestion data null");
			} else {
				// Suggestion data "error" is ignored.
				if (CoreUtils.areEqual(data, "error")) {
					return;
				}

				String name;
				// Recent rows carry "recent:<id>" as built in getRecentsCursor, so "recent:42"
				// yields id "42", and the name comes from the stored LocationInfo.
				if (data.startsWith("recent:")) {
					locationId = data.replace("recent:", "");
					name = LocationInfoCollection.geti().get(locationId).getName();
				} else {
					JSONObject json = null;

					try {
						// Any other suggestion carries a JSON object, from which geoname_id
						// (normalized) and name are read.
						json = new JSONObject(data);
					} catch (JSONException e) {
						locationId = "data...\n\"" + data + "\"\nexception...\n" + e;
						// A malformed payload throws in debug builds and is only logged otherwise.
						if (Debug2.isDebug) {
							throw new RuntimeException(locationId);
						}

						DebugLog.warn(locationId);
					}

					locationId = LocationUtil.normalizeId(JsonUtil.getString(json, "geoname_id"));
					name = JsonUtil.getString(json, "name");
				}

				this.selectLocation(locationId, name);
			}
		}

	}

	@Override
	protected void setUpContent(Bundle savedInstanceState) {
		this.setContentView(R.layout.location_search);
		Toolbar toolbar = this.getToolbar();
		toolbar.setNavigationIcon(androidx.core.graphics.drawable.DrawableCompat.wrap(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_up)));
		toolbar.setNavigationOnClickListener(v -> BaseActivity.navigateUp(this, null));
		this.searchView = (SearchView)this.findViewById(R.id.search_view);
		this.searchHint = (TextView)this.findViewById(R.id.search_hint);
		this.searchHint.setText(LocaleManager.getString("Enter at least 3 characters"));
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// All behaviour below is driven by the launching intent's extras.
		this.showRecents = this.getIntent().getBooleanExtra("extra_show_recents", false);
		this.serverUrl = this.getIntent().getStringExtra("extraServerUrl");
		// No server URL means setupSearchView is skipped, so no query listener or adapters are
		// installed, and invalidState makes startSearch refuse every query.
		if (this.serverUrl == null) {
			this.invalidState = true;
			DebugLog.logUnexpected("LocationSearchActivity.enterUnexpectedState");
		} else {
			this.language = this.getIntent().getStringExtra("extraLanguage");
			this.homeSearch = this.getIntent().getBooleanExtra("initialHomeSearch", false);
			this.setupSearchView();
		}

		// These views are looked up even in the invalid state, because handleIntent and both task
		// listeners touch them.
		this.contentView = this.findViewById(R.id.search_content);
		this.resultsAdapter = new SearchResultAdapter(this, new ArrayList<>());
		this.listView = (ListView)this.findViewById(R.id.search_list);
		this.listView.setAdapter(this.resultsAdapter);
		this.listView.setOnItemClickListener(this.itemClickListener);
		this.hintLabel = (TextView)this.findViewById(R.id.hintLabel);
		this.progressView = (LinearLayout)this.findViewById(R.id.search_progress_container);
		this.errorView = this.findViewById(R.id.errorView);
		TextView label = (TextView)this.errorView.findViewById(R.id.label);
		label.setText(LocaleManager.getString("Error"));
		this.errorView.setVisibility(View.GONE);
		this.retryButton = (Button)this.findViewById(R.id.retryButton);
		this.retryButton.setText(LocaleManager.getString("Retry"));
		this.retryButton.setVisibility(View.GONE);
		// The launch intent is handled last, once every view it may use exists.
		this.handleIntent(this.getIntent());
	}

	private String buildSearchUrl(String query) {
		LocationServer server = LocationServer.geti();
		// Combines the intent's server URL and language into a full_search URL. A null return
		// makes startSearch do nothing.
		return server.composeLocationSearchUrl(this.serverUrl, query, this.language, 100, "full_search");
	}

	/**
	 * Stores the choice before anything else so infoTaskListener can complete it. Known locations
	 * return at once, and unknown ones are downloaded first.
	 */
	private void selectLocation(String locationId, String name) {
		this.pendingLocationId = locationId;
		this.pendingName = name;
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info != null) {
			this.returnResult(locationId, info);
		} else {
			this.loadLocationInfo(locationId);
		}

	}

	/**
	 * Finishes with RESULT_OK (-1), carrying the normalized id, the pending name and the
	 * home-search flag. A null info only reports a failure and leaves the activity open.
	 */
	private void returnResult(String locationId, LocationInfo info) {
		if (info == null) {
			DebugLog.failWithStack("info is null, skipped");
		} else {
			locationId = LocationUtil.normalizeId(locationId);
			Intent intent = new Intent();
			intent.setClass(this, LocationSearchActivity.class);
			intent.putExtra("extraLocationId", locationId);
			intent.putExtra("extraName", this.pendingName);
			intent.putExtra("initialHomeSearch", this.homeSearch);
			this.setResult(-1, intent);
			this.finish();
		}
	}

	/**
	 * Builds a cursor in the SearchManager suggestion column layout from the recent ids, keeping
	 * names that start with the query ignoring case. For example, "par" keeps "Paris" but not
	 * "Lyon". Each row's intent data is "recent:<id>" for handleIntent, and every recent id needs
	 * an entry in LocationInfoCollection because its name is read unconditionally.
	 */
	public Cursor getRecentsCursor(String query, int maxRows) {
		String[] columns = new String[] {"_id", "suggest_text_1", "suggest_text_2", "suggest_intent_data" };
		MatrixCursor cursor = new MatrixCursor(columns);
		LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
		List<String> items = locationManager.getRecentLocations();
		int length = items.size();

		for(int i = 0; i < length; ++i) {
			String id = items.get(i);
			LocationInfo info = LocationInfoCollection.geti().get(id);
			String name = info.getName();
			if (query.isEmpty() || name.toLowerCase().startsWith(query.toLowerCase())) {
				cursor.addRow(new Object[]{i, info.getName(), "", "recent:" + id});
			}
		}

		return cursor;
	}

	/**
	 * Ignored in the invalid state. Otherwise it clears the list, cancels a still-running search,
	 * and shows progress in place of the content while the new download runs.
	 */
	private void startSearch(String query) {
		if (!this.invalidState) {
			this.lastQuery = query;
			this.resultsAdapter.clear();
			if (this.searchTask != null) {
				DebugLog.warn("myLoadTask is not null");
				if (this.searchTask.isRunning()) {
					this.searchTask.cancel();
				}
			}

			String url = this.buildSearchUrl(query);
			if (url != null) {
				this.hideContent();
				this.progressView.setVisibility(View.VISIBLE);
				this.searchTask = new JsonDownloadTask(url);
				this.searchTask.setManual(true);
				this.searchTask.onFinishSignal.add(this.searchTaskListener);
				this.searchTask.start();
			}
		}
	}

	/**
	 * Finish handler for the search download. It turns the JSON array into result rows, or keeps
	 * the task for retry when it failed.
	 */
	private Listener searchTaskListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			TaskEvent e = (TaskEvent)event;
			JsonDownloadTask task = LocationSearchActivity.this.searchTask;
			LocationSearchActivity.this.progressView.setVisibility(View.GONE);
			RsError taskError = task.getError();
			// On error the task and this listener stay attached, so the retry button reruns the
			// same task and this handler fires again when it ends.
			if (taskError != null) {
				DebugLog.log("onLoadFinish(), error...\n" + taskError.getDetails());
				e.preventDefault();
				LocationSearchActivity.this.errorView.setVisibility(View.VISIBLE);
				LocationSearchActivity.this.retryButton.setVisibility(View.VISIBLE);
				LocationSearchActivity.this.retryButton.setOnClickListener((v) -> {
					LocationSearchActivity.this.retryButton.setVisibility(View.GONE);
					LocationSearchActivity.this.progressView.setVisibility(View.VISIBLE);
					e.getTask().retry(true);
				});
			} else {
				LocationSearchActivity.this.searchTask.onFinishSignal.remove(this);
				LocationSearchActivity.this.searchTask = null;
				// A cancelled search leaves the content hidden and the list empty.
				if (!task.isCancelled()) {
					LocationSearchActivity.this.showContent();
					JsonElement json = task.getJson();
					JsonArray array = null;
					if (json instanceof JsonArray) {
						array = (JsonArray) json;
					}

					// Only a non-empty JSON array produces rows, and any other response falls
					// through to the single no-results row.
					if (array != null && array.size() != 0) {
						int i = 0;

						for(int size = array.size(); i < size; ++i) {
							try {
								JsonObject item = (JsonObject)array.get(i);
								// Each row keeps the whole item as JSON text for the click handler
								// to reparse, while its title is the item's value field.
								String id = JsonUtils.findString(item, "geoname_id");
								String name = JsonUtils.findString(item, "value");
								String jsonText = JsonUtils.toJsonString(item);
								String type = JsonUtils.findString(item, "feature_code");
								LocationSearchActivity.SearchResult result = new LocationSearchActivity.SearchResult(name, id, jsonText);
								if ("AIRP".equals(type)) {
									// Airports (feature_code AIRP) get an airport icon, and other
									// rows keep icon id 0, which shows no image.
									result.iconResId = R.drawable.ic_airport_24px;
								}

								LocationSearchActivity.this.resultsAdapter.add(result);
							} catch (Exception ex) {
								if (Debug2.isDebug) {
									RuntimeException error = new RuntimeException("searchUrl=" + task.getUrl());
									error.initCause(ex);
									throw error;
								}
								// An item that fails to parse throws with the search URL in debug
								// builds. Otherwise it stops the loop and keeps only the rows
								// added so far.
								return;
							}
						}
					} else {
						String noresults = LocaleManager.getFormattedString("Nothing was found for \"{0}\"", new String[] {LocationSearchActivity.this.lastQuery});
						// The no-results row has type "error", which the click handler ignores.
						LocationSearchActivity.SearchResult result = new LocationSearchActivity.SearchResult(noresults, "error", noresults);
						LocationSearchActivity.this.resultsAdapter.add(result);
					}

				}
			}
		}
	};

	private Listener infoTaskListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			TaskEvent e = (TaskEvent)event;
			LocationSearchActivity.this.progressView.setVisibility(View.GONE);
			LocationInfo info = LocationSearchActivity.this.infoTask.getInfo();
			// Three outcomes: a cancelled task is just detached, a failed one stays attached for
			// retry, and a successful one is detached before the result is returned.
			if (LocationSearchActivity.this.infoTask.isCancelled()) {
				LocationSearchActivity.this.infoTask.onFinishSignal.remove(this);
				LocationSearchActivity.this.infoTask = null;
			} else if (LocationSearchActivity.this.infoTask.getError() != null) {
				e.preventDefault();
				LocationSearchActivity.this.errorView.setVisibility(View.VISIBLE);
				LocationSearchActivity.this.retryButton.setVisibility(View.VISIBLE);
				LocationSearchActivity.this.retryButton.setOnClickListener((v) -> {
					LocationSearchActivity.this.retryButton.setVisibility(View.GONE);
					LocationSearchActivity.this.progressView.setVisibility(View.VISIBLE);
					e.getTask().retry(true);
				});
			} else {
				LocationSearchActivity.this.showContent();
				LocationSearchActivity.this.infoTask.onFinishSignal.remove(this);
				LocationSearchActivity.this.infoTask = null;
				// The name chosen in the list or suggestion replaces the downloaded name before it
				// is stored with apply().
				if (LocationSearchActivity.this.pendingName != null) {
					info.setName(LocationSearchActivity.this.pendingName);
					info.apply();
				}

				LocationSearchActivity.this.returnResult(LocationSearchActivity.this.pendingLocationId, info);
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LocationSearchActivity.SearchResult result = (LocationSearchActivity.SearchResult)LocationSearchActivity.this.resultsAdapter.getItem(position);
			// Clicking the no-results row does nothing.
			if ("error".equals(result.type)) {
				return;
			}

			String data = result.json;
			JSONObject json = null;

			String locationId;
			try {
				json = new JSONObject(data);
			} catch (JSONException e) {
				DebugLog.logThrowable(e);
			}

			// Reparses the row's stored JSON. The id sent on is the normalized geoname_id, and the
			// name is the item's name field rather than the displayed value.
			locationId = LocationUtil.normalizeId(JsonUtil.getString(json, "geoname_id"));
			String name = JsonUtil.getString(json, "name");
			// A missing id throws in debug builds only.
			if (Debug2.isDebug && locationId == null) {
				throw new RuntimeException("locationId is null for item, name=" + name + ", jsonText...\n" + data);
			}

			LocationSearchActivity.this.selectLocation(locationId, name);
		}
	};


	/**
	 * Keeps at most one info download: any earlier one is cancelled and dropped first. The content
	 * stays hidden behind the progress view until infoTaskListener runs.
	 */
	private void loadLocationInfo(String locationId) {
		if (this.infoTask != null) {
			this.infoTask.cancel();
			this.infoTask = null;
		}

		// A null id throws in debug builds and is logged with a stack trace otherwise; no download
		// starts.
		if (locationId == null) {
			if (Debug2.isDebug) {
				throw new RuntimeException("locationId is null, unexpected");
			} else {
				DebugLog.logError("LocationSearchActivity.loadInfo(), locationId=null", Log2.captureStackTrace());
			}
		} else {
			LocationManager loc = YoHost.getInstance().getModel().getLocationManager();
			ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
			request.clientItem = "LocationSearchActivity";
			this.infoTask = new LocationInfoDownloadTask(request, loc);
			this.infoTask.onFinishSignal.add(this.infoTaskListener);
			this.infoTask.start();
			this.hideContent();
			this.progressView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Recents adapter for the SearchView. Its filtering calls runQueryOnBackgroundThread with the
	 * typed text, which rebuilds the recents cursor using the trimmed text as a name prefix, and a
	 * null constraint lists all recents.
	 */
	private class RecentLocationsAdapter extends SimpleCursorAdapter {
		public RecentLocationsAdapter(Context context, Cursor cursor) {
			super(context, R.layout.location_search_activity_recent_item, cursor, suggestColumns, suggestTitleIds, 0);
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			String query = constraint == null ? "" : constraint.toString();
			return LocationSearchActivity.this.getRecentsCursor(query.trim(), 70);
		}
	}

	/**
	 * One row of the results list. type holds the geoname id, or "error" for the no-results row,
	 * and json holds the raw item text, which for the no-results row is the message itself.
	 */
	private static class SearchResult {
		public String title;
		public String type;
		public String json;
		public int iconResId;

		public SearchResult(String title, String type, String json) {
			this.title = title;
			this.type = type;
			this.json = json;
		}

		@Override
		public String toString() {
			return this.title;
		}
	}

	private static class SearchResultAdapter extends ArrayAdapter<LocationSearchActivity.SearchResult> {
		public SearchResultAdapter(Context context, List<LocationSearchActivity.SearchResult> items) {
			super(context, R.layout.location_search_activity_list_item, items);
		}

		/**
		 * Reuses convertView when one is given and inflates a row otherwise. Title and icon are
		 * set for every position, so a recycled row never keeps an earlier row's icon.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService("layout_inflater");
				view = inflater.inflate(R.layout.location_search_activity_list_item, parent, false);
			}

			LocationSearchActivity.SearchResult result = (LocationSearchActivity.SearchResult)this.getItem(position);
			TextView textView = (TextView)view.findViewById(R.id.location_search_list_item);
			textView.setText(result.toString());
			ImageView icon = (ImageView)view.findViewById(R.id.icon);
			icon.setImageResource(result.iconResId);
			return view;
		}
	}
}
