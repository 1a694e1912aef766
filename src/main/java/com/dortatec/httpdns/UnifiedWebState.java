/*
 * Holds the allowed domains, related domains, subdomain label and last route in private
 * SharedPreferences. init must run before configure or recordRoute. configure stores the lists as
 * JSON text and isAllowedUrl parses them back on every call. recordRoute saves only routes from
 * allowed URLs, so buildUrlWithLastRoute can move them onto another base.
 */
package com.dortatec.httpdns;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.getcapacitor.JSArray;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The domains that belong to the web app and the last route shown on them, kept in SharedPreferences
 * so that they survive a restart.
 */
public final class UnifiedWebState {
    /**
     * Null until init; readers copy it to a local, so one check and its use see the same instance.
     */
    private static volatile SharedPreferences prefs;

    private UnifiedWebState() {}

    public static void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("unified-web-state", Context.MODE_PRIVATE);
    }

    public static void configure(JSArray domains, JSArray relatedDomains, String subdomain) {
        // apply updates the in-memory values at once and writes to disk later; null lists are
        // stored as empty arrays.
        prefs.edit()
            .putString("domains", domains == null ? "[]" : domains.toString())
            .putString("relatedDomains", relatedDomains == null ? "[]" : relatedDomains.toString())
            .putString("subdomain", subdomain == null ? "" : subdomain)
            .apply();
    }

    public static boolean isAllowedUrl(String url) {
        SharedPreferences state = prefs;
        if (url == null || state == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Only http and https URLs that have a host can be allowed.
        if (host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        String label = state.getString("subdomain", "").toLowerCase(Locale.ROOT);
        JSONArray domains = array(state, "domains");
        for (int i = 0; i < domains.length(); i++) {
            String domain = domains.optString(i).toLowerCase(Locale.ROOT);
            // For example, with domain m.example and label "label", the hosts m.example and
            // label.m.example pass but other.m.example does not; an empty label allows only the
            // bare domain.
            if (host.equals(domain) || (!label.isEmpty() && host.equals(label + "." + domain))) {
                return true;
            }
        }
        JSONArray related = array(state, "relatedDomains");
        for (int i = 0; i < related.length(); i++) {
            // Related domains must match exactly and never take the label.
            if (host.equals(related.optString(i).toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private static JSONArray array(SharedPreferences state, String key) {
        try {
            return new JSONArray(state.getString(key, "[]"));
        } catch (JSONException error) {
            // Stored text that cannot be parsed counts as no domains, so nothing is allowed.
            return new JSONArray();
        }
    }

    /** Keeps the path, query and fragment of an allowed URL as the last route. */
    public static void recordRoute(String url) {
        if (!isAllowedUrl(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        String route = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
        if (uri.getEncodedQuery() != null) {
            route += "?" + uri.getEncodedQuery();
        }
        if (uri.getEncodedFragment() != null) {
            route += "#" + uri.getEncodedFragment();
        }
        prefs.edit().putString("lastRoute", route).apply();
    }

    public static String getLastRoute() {
        SharedPreferences state = prefs;
        return state == null ? "" : state.getString("lastRoute", "");
    }

    public static String buildUrlWithLastRoute(String baseUrl) {
        String route = getLastRoute();
        if (route.isEmpty()) {
            return baseUrl;
        }
        // Trailing slashes of the base and leading slashes of the route collapse to one: base
        // m.example/ with route /chat?room=3#top joins as m.example/chat?room=3#top.
        return baseUrl.replaceAll("/+$", "") + "/" + route.replaceAll("^/+", "");
    }
}
