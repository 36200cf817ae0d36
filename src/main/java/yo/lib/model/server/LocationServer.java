/*
 * Builds the autocomplete query URL for location search. init must run first: it creates the
 * singleton, records the app's version name as the build and stores a provider for the client id,
 * which is read on each call. Optional parameters are appended only when they have content.
 * output=json and format=2 end every URL that is returned.
 */
package yo.lib.model.server;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.core.DebugLog;

import rs.lib.util.StringUtils;

public class LocationServer {
    private static LocationServer ourInstance = null;
    private String myBuild;
    private LocationServer.ParamsProvider myParamsProvider;

    private LocationServer() {
    }

    public static LocationServer geti() {
        return ourInstance;
    }

    /**
     * Each call replaces the instance. A package that cannot be found leaves the build null, and
     * the build parameter is then omitted.
     */
    public static void init(Context context, LocationServer.ParamsProvider paramsProvider) {
        ourInstance = new LocationServer();

        try {
            ourInstance.myBuild = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ourInstance.myBuild = null;
        }

        ourInstance.myParamsProvider = paramsProvider;
    }

    /**
     * Returns null if the query cannot be encoded. term carries the encoded query, followed by
     * max_response_count. min_term_length=1 is added only when StringUtils allows a one-character
     * term; otherwise the -1 is just an internal marker and the parameter is left out. lang is
     * added when non-null, while build, uid and citem must be non-empty. Only the query is
     * encoded; lang, citem and the client id go in as given.
     */
    public String composeLocationSearchUrl(String serverUrl, String query, String lang, int maxResponseCount, String citem) {
        String encodedQuery;
        try {
            encodedQuery = URLEncoder.encode(query, "utf-8");
        } catch (UnsupportedEncodingException e) {
            DebugLog.logThrowable(e);
            return null;
        }

        String minTermLength;
        if (StringUtils.instance.allowsSingleCharTerm(query)) {
            minTermLength = "1";
        } else {
            minTermLength = "-1";
        }

        StringBuilder builder = new StringBuilder();
        builder.append(serverUrl);
        builder.append("/cgi-bin/location_suggestion_search/");
        builder.append("index.pl");
        builder.append("/");
        builder.append("autocomplete");
        builder.append("?");
        builder.append("term");
        builder.append("=");
        builder.append(encodedQuery);
        builder.append("&");
        builder.append("max_response_count");
        builder.append("=");
        builder.append(maxResponseCount);
        if (!"-1".equals(minTermLength)) {
            builder.append("&");
            builder.append("min_term_length");
            builder.append("=");
            builder.append(minTermLength);
        }

        if (lang != null) {
            builder.append("&");
            builder.append("lang");
            builder.append("=");
            builder.append(lang);
        }

        if (!TextUtils.isEmpty(this.myBuild)) {
            builder.append("&");
            builder.append("build");
            builder.append("=");
            builder.append(this.myBuild);
        }

        // The provider must have been set in init. It is consulted on every call, so a changed id
        // takes effect at once.
        String clientId = this.myParamsProvider.getClientId();
        if (!TextUtils.isEmpty(clientId)) {
            builder.append("&");
            builder.append("uid");
            builder.append("=");
            builder.append(clientId);
        }

        if (!TextUtils.isEmpty(citem)) {
            builder.append("&");
            builder.append("citem");
            builder.append("=");
            builder.append(citem);
        }

        builder.append("&");
        builder.append("output");
        builder.append("=");
        builder.append("json");
        builder.append("&");
        builder.append("format");
        builder.append("=");
        builder.append("2");
        return builder.toString();
    }

    public interface ParamsProvider {
        String getClientId();
    }
}
