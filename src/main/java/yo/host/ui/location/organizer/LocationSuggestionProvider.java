/*
 * Supplies location search suggestions to the Android search framework by querying a remote
 * location search service on each query call and turning its JSON array into MatrixCursor rows.
 * query reads the server url and language once, takes the filter from the last URI path segment,
 * checks the internet lock and network state, then fetches with OkHttp and buffers the body
 * through copy. The result is one row per location or a single error row, and TV authorities get
 * an empty cursor instead of error rows. Insert, update, delete and getType change nothing.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.core.DebugLog;
import app.core.SystemContext;
import app.jsonload.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.server.config.ServerConfig;

import rs.lib.core.Debug2;
import rs.lib.core.RsError;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.net.InternetAccessState;
import rs.lib.util.StringUtils;

import yo.app.R;
import yo.lib.model.server.LocationServer;

public class LocationSuggestionProvider extends ContentProvider {
	/**
	 * Cached on the first query that finds them unset, together with myLanguage.
	 */
	private String myServerUrl;
	private String myLanguage;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	/**
	 * Reads in 4096-byte chunks until read returns -1; neither stream is closed here.
	 */
	private void copy(InputStream in, OutputStream out) throws IOException {
		int size = 4096;
		byte[] buffer = new byte[size];
		while (true) {
			int count = in.read(buffer);
			if (count == -1) {
				break;
			}
			out.write(buffer, 0, count);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		DebugLog.log("LocationSuggestionProvider.query()");
		// Runs again on later queries while the configured url is null, so a missing url is looked
		// up each time.
		if (myServerUrl == null) {
			myServerUrl = ServerConfig.getInstance().getServerUrl();
			myLanguage = LocaleManager.getLanguage(LocaleManager.getLocale());
		}
		int imageId = R.drawable.ic_action_about;
		String[] COLUMNS = {
				BaseColumns._ID,
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA,
				SearchManager.SUGGEST_COLUMN_ICON_1,
				SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
				SearchManager.SUGGEST_COLUMN_CONTENT_TYPE,
		};
		MatrixCursor result = new MatrixCursor(COLUMNS);
		// When the path ends in the framework's bare query segment, the search runs with an empty
		// filter.
		String filter = uri.getLastPathSegment().toLowerCase(Locale.getDefault());
		if (SearchManager.SUGGEST_URI_PATH_QUERY.equals(filter)) {
			filter = "";
		}
		// An authority containing ".tv" marks a TV search, which never gets error or "nothing
		// found" rows.
		boolean isTv = uri.getAuthority().indexOf(".tv") != -1;

		// Gives up early when the filter cannot be URL-encoded
		try {
			URLEncoder.encode(filter, "utf-8");
		} catch (UnsupportedEncodingException e) {
			DebugLog.logException(e);
			return null;
		}

		if (myServerUrl == null) {
			DebugLog.logError("serverUrl is null");
			return null;
		}
		// Queries of two characters or less are only searched when the text allows it
		boolean isShortQueryAllowed = StringUtils.instance.allowsSingleCharTerm(filter);
		// Without short-term support, a filter of 0 to 2 characters such as "pa" returns the empty
		// cursor and sends no request.
		if ((isShortQueryAllowed ? 1 : -1) == -1 && filter.length() <= 2) return result;
		String url = LocationServer.geti().composeLocationSearchUrl(myServerUrl, filter, myLanguage, 20, "full_search");
		OutputStream out = null;
		BufferedInputStream errorStream = null;
		JSONArray json = null;
		Exception error = null;
		// Stays false when the internet lock trips, so that case also ends with the "Network not
		// available" row.
		boolean connectionOk = false;
		try {
			boolean internetAccessNotAllowed = InternetAccessState.isLocked();
			if (internetAccessNotAllowed) {
				error = new RsError("internetAccessLocked", "No connection");
				((RsError) error).setKind("InternetAccessLock");
			}
			// Each step runs only while no error is set, so the first failure is the one reported.
			if (error == null) {
				connectionOk = SystemContext.getInstance().isNetworkAvailable();
				if (!connectionOk) {
					error = new RsError("noConnection", "No connection");
				}
			}
			if (error == null) {
				DebugLog.log("LocationSuggestionProvider.query(): urlString=" + url);
				// A new client is built on every query.
				OkHttpClient httpClient = new OkHttpClient.Builder()
						.connectTimeout(2, TimeUnit.SECONDS)
						.readTimeout(5, TimeUnit.SECONDS)
						.writeTimeout(5, TimeUnit.SECONDS)
						.build();
				Request request = new Request.Builder()
						.url(url)
						.build();
				Response response = httpClient.newCall(request).execute();
				if (response == null) {
					DebugLog.log("LocationSuggestionProvider.query(): response null!");
					error = new Exception("response null!");
				} else {
					DebugLog.log(String.format("LocationSuggestionProvider.query(): response code=%d, success=%b", response.code(), response.isSuccessful()));
					// The failed response is closed here because its body is never read.
					if (!response.isSuccessful()) {
						response.close();
						error = new RsError("httpError", "Http error " + response.code());
					} else {
						// The body stream is kept in errorStream so the finally block can close
						// it.
						errorStream = new BufferedInputStream(response.body().byteStream());
						out = new ByteArrayOutputStream();
						copy(errorStream, out);
						byte[] bytes = ((ByteArrayOutputStream) out).toByteArray();
						DebugLog.log(String.format("LocationSuggestionProvider.query(): response bytes read %d", bytes.length));
						try {
							String s = new String(bytes, "UTF-8");
							// Any decode or parse failure becomes the error, so json is non-null
							// whenever error is null.
							json = new JSONArray(s);
						} catch (Exception re) {
							error = re;
						}
					}
				}
			}
		} catch (IOException ioe) {
			error = ioe;
		} finally {
			if (errorStream != null) {
				try {
					errorStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error == null) {
			if (json.length() == 0) {
				if (isTv) return result;
				// An empty array yields one row with id "0" and intent data "error", quoting the
				// filter.
				result.addRow(new Object[]{"0", LocaleManager.format("Nothing was found for \"{0}\"", new String[]{filter}), "", "error", imageId, R.drawable.ic_yowindow_card, "application/mime"});
			} else {

				int steps = json.length();
				for (int i = 0; i < steps; i++) {
					try {
						JSONObject item = (JSONObject)json.get(i);
						String id = item.getString("geoname_id");
						String title = item.getString("name");
						if (Debug2.enabled) {
							title +=" \""+id+"\"";
						}
						String description = item.getString("value");
						String descriptionShort = "";
						// The short text drops everything up to the first ", ", so "Paris,
						// Ile-de-France, France" gives "Ile-de-France, France"; with no delimiter
						// it stays empty.
						int delimiterPosition = description.indexOf(", ");
						if (delimiterPosition != -1) {
							descriptionShort = description.substring(delimiterPosition + 2);
						}
						// The intent data holds the whole JSON item, so the selected suggestion
						// carries the full record.
						result.addRow(new Object[]{id, title, descriptionShort, JsonUtil.toJsonString(item), R.drawable.ic_empty, R.drawable.ic_yowindow_card, "application/mime"});

					}
					catch (JSONException e) {
						DebugLog.logException(e);
						// A malformed item stops the loop and returns only the rows added before
						// it.
						return result;
					}
				}
			}
		} else {
			if (isTv) return result;
			String msg = LocaleManager.translate("Network error");
			if (!connectionOk) msg = LocaleManager.translate("Network not available");
			result.addRow(new Object[]{"0", msg, "", "error", imageId, R.drawable.ic_yowindow_card, "application/mime"});
		}
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
