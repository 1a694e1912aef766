/*
 * Bridges JavaScript calls from the WebView to native helpers for the DNS cache, navigation state,
 * HTTP requests and startup diagnostics. Each plugin method reads its options from the PluginCall
 * and rejects when a required one is missing. It then hands the work to static HttpDnsResolver or
 * UnifiedWebState methods, or to the startupDiagnostics of an ErrorHandlingWebViewClient, and
 * settles the call with a JSObject. Blocking network and lookup work runs off the UI thread: a
 * shared cached pool serves nativeFetch and a fresh thread serves resolve. Work that reads the
 * WebView is posted to the UI thread. configureUnifiedWebState arms startup reuse, and
 * confirmedStartupEntry later reads the confirmation back; both act only while the WebView shows a
 * localhost page.
 */
package com.dortatec.httpdns;

import android.net.Uri;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Capacitor plugin exposing HttpDnsResolver cache-injection functionality
 * to JavaScript.
 */
@CapacitorPlugin(name = "HttpDns")
public class HttpDnsPlugin extends Plugin {
    private static final String TAG = "HttpDnsPlugin";
    /**
     * Default for timeoutMs in nativeFetch, in milliseconds; the same value is applied to both the
     * connect and read timeouts.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;

    /**
     * Backs nativeFetch only: threads are created on demand and reused, so concurrent fetches run
     * in parallel instead of queueing behind one another.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Resolves with the reuse confirmation only when the WebView is on a localhost page and the
     * client is an ErrorHandlingWebViewClient; on any other page or client it resolves with no
     * data. The URL is read on the UI thread, as WebView methods require.
     */
    @PluginMethod
    public void confirmedStartupEntry(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // String.valueOf turns a null URL into the text "null", so Uri.parse never receives
            // null and the host check simply fails.
            String currentUrl = String.valueOf(getBridge().getWebView().getUrl());
            if ("localhost".equals(Uri.parse(currentUrl).getHost())) {
                var client = getBridge().getWebViewClient();
                if (client instanceof ErrorHandlingWebViewClient) {
                    call.resolve(((ErrorHandlingWebViewClient) client).startupDiagnostics.reuse.confirmed());
                    return;
                }
            }
            call.resolve();
        });
    }

    /**
     * Resolves whether or not a dialog opens; StartupDiagnostics.show itself ignores the request
     * while a viewer is already open.
     */
    @PluginMethod
    public void showStartupDiagnostics(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            var client = getBridge().getWebViewClient();
            if (client instanceof ErrorHandlingWebViewClient)
                ((ErrorHandlingWebViewClient) client).startupDiagnostics.show();
            call.resolve();
        });
    }

    /**
     * Used by worker threads to settle a call: the result is posted to the UI thread when an
     * activity is attached, otherwise resolved directly on the calling thread.
     */
    private void resolveOnMainThread(PluginCall call, JSObject result) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> call.resolve(result));
        } else {
            call.resolve(result);
        }
    }

    /**
     * Perform an HTTP request on the native side, bypassing the WebView's
     * fetch/XHR networking.
     *
     * Call options: "url" (required), "method" (default "GET") and
     * "timeoutMs" (default 10000).
     */
    @PluginMethod
    public void nativeFetch(PluginCall call) {
        String targetUrl = call.getString("url");
        String method = call.getString("method", "GET");
        // The url check below runs before any thread is used, so a missing url rejects
        // synchronously.
        Integer timeoutMs = call.getInt("timeoutMs", CONNECT_TIMEOUT);

        if (targetUrl == null) {
            call.reject("url is required");
            return;
        }

        // Every outcome, failures included, resolves instead of rejecting, so JavaScript must
        // inspect "ok" and "error" rather than catch.
        executor.submit(() -> {
            try {
                // Only the method is logged, never the URL.
                Log.d(TAG, "nativeFetch request: [" + method + "]");

                URL url = new URL(targetUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    connection.setRequestMethod(method);
                    connection.setConnectTimeout(timeoutMs);
                    connection.setReadTimeout(timeoutMs);
                    // HttpURLConnection follows redirects itself, so a followed redirect's target
                    // supplies the status, content type and body reported below.
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36");
                    connection.setRequestProperty("Accept",
                        "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

                    connection.connect();

                    int responseCode = connection.getResponseCode();
                    Log.d(TAG, "nativeFetch response: " + responseCode);

                    // Read body
                    InputStream inputStream;
                    // For 400 and above the body is on the error stream, because getInputStream
                    // throws for such statuses. getErrorStream can return null when there is no
                    // body, which leaves body as an empty string.
                    if (responseCode >= 400) {
                        inputStream = connection.getErrorStream();
                    } else {
                        inputStream = connection.getInputStream();
                    }

                    String body = "";
                    if (inputStream != null) {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        byte[] data = new byte[8192];
                        int n;
                        // Copies in 8 KB chunks until end of stream; the whole body is held in
                        // memory and decoded as UTF-8 whatever charset the response declares.
                        while ((n = inputStream.read(data)) != -1) {
                            buffer.write(data, 0, n);
                        }
                        body = buffer.toString("UTF-8");
                        inputStream.close();
                    }

                    // Get content type
                    String contentType = connection.getContentType();

                    JSObject result = new JSObject();
                    // ok covers 2xx and 3xx: a 304 gives ok true, and a 404 gives ok false with
                    // the error body.
                    result.put("ok", responseCode >= 200 && responseCode < 400);
                    result.put("status", responseCode);
                    result.put("contentType", contentType);
                    result.put("body", body);
                    resolveOnMainThread(call, result);
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                // Malformed URLs, unsupported methods, timeouts and I/O errors all end here and
                // resolve with a fixed message, so exception text never reaches the result.
                Log.e(TAG, "nativeFetch failed", e);
                JSObject result = new JSObject();
                result.put("ok", false);
                result.put("error", "request failed");
                resolveOnMainThread(call, result);
            }
        });
    }

    /**
     * Inject a DNS cache entry. Called from JavaScript:
     *   Capacitor.Plugins.HttpDns.injectCache({ hostname: 'example.com', ip: '203.0.113.4', ttl: 300 })
     */
    @PluginMethod
    public void injectCache(PluginCall call) {
        String hostname = call.getString("hostname");
        String ip = call.getString("ip");
        // Defaults to 300 when absent and is passed through unchecked.
        Integer ttl = call.getInt("ttl", 300);

        if (hostname == null || ip == null) {
            call.reject("hostname and ip are required");
            return;
        }

        HttpDnsResolver.injectCache(hostname, ip, ttl);
        JSObject result = new JSObject();
        result.put("success", true);
        call.resolve(result);
    }

    /**
     * Inject multiple DNS cache entries in batch.
     * Called from JavaScript:
     *   Capacitor.Plugins.HttpDns.injectCacheBatch({ entries: [{ hostname, ips: [ip1, ip2], ttl }, ...] })
     */
    @PluginMethod
    public void injectCacheBatch(PluginCall call) {
        try {
            JSONArray entries = call.getArray("entries");
            if (entries == null) {
                call.reject("entries array is required");
                return;
            }

            // Entries are merged by hostname first so each host is injected once with its full
            // pool: ipsByHost gathers every address, and ttlByHost keeps the largest ttl seen.
            Map<String, List<String>> ipsByHost = new HashMap<>();
            Map<String, Integer> ttlByHost = new HashMap<>();
            int count = 0;
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                // optString yields an empty string for a missing hostname, so the isEmpty test is
                // what skips such entries.
                String hostname = entry.optString("hostname");
                int ttl = entry.optInt("ttl", 300);
                if (hostname == null || hostname.isEmpty()) {
                    continue;
                }
                // The pool is created before any address is read, so a host whose entries carry no
                // addresses still gets an empty list, which the injection loop skips.
                List<String> ipPool = ipsByHost.computeIfAbsent(hostname, host -> new ArrayList<>());
                JSONArray ipsArray = entry.optJSONArray("ips");
                if (ipsArray != null) {
                    for (int j = 0; j < ipsArray.length(); j++) {
                        String ip = ipsArray.optString(j);
                        if (ip != null && !ip.isEmpty()) {
                            ipPool.add(ip);
                        }
                    }
                }
                // A single "ip" field is also accepted and appended after the "ips" array, so both
                // forms may appear in one entry; repeated addresses are not removed.
                String ip = entry.optString("ip");
                if (ip != null && !ip.isEmpty()) {
                    ipPool.add(ip);
                }
                Integer currentTtl = ttlByHost.get(hostname);
                // Example: entries for one host with ttl 60 and ttl 600 give that host ttl 600; an
                // entry without ttl counts as 300.
                if (currentTtl == null || ttl > currentTtl) {
                    ttlByHost.put(hostname, ttl);
                }
            }

            for (Map.Entry<String, List<String>> item : ipsByHost.entrySet()) {
                String hostname = item.getKey();
                List<String> ipPool = item.getValue();
                // Every host in ipsByHost was given a ttl in the merge loop, so the default here
                // is only a guard.
                int ttl = ttlByHost.getOrDefault(hostname, 300);
                if (!ipPool.isEmpty()) {
                    HttpDnsResolver.injectCacheMulti(hostname, ipPool, ttl);
                    // Counts distinct hosts actually injected, not entries: three entries for two
                    // hosts, one of which has no addresses, give 1.
                    count++;
                }
            }

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("count", count);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Failed to inject cache: " + e.getMessage());
        }
    }

    /**
     * Clear all cached DNS entries.
     * Called from JavaScript:
     *   Capacitor.Plugins.HttpDns.clearCache()
     */
    @PluginMethod
    public void clearCache(PluginCall call) {
        // Drops every entry whatever its hostname and always reports success.
        HttpDnsResolver.clearCache();
        JSObject result = new JSObject();
        result.put("success", true);
        call.resolve(result);
    }

    /**
     * Configure unified web state.
     * Called from JavaScript:
     *   Capacitor.Plugins.HttpDns.configureUnifiedWebState({ domains: [...], subdomain: 'label' })
     *
     * Call options: "domains" (array of primary domains, e.g. ["m.example", "www.example"]),
     * "relatedDomains", "subdomain" (subdomain label), "startupId" and "startupEntry".
     */
    @PluginMethod
    public void configureUnifiedWebState(PluginCall call) {
        try {
            JSArray domains = call.getArray("domains");
            JSArray relatedDomains = call.getArray("relatedDomains");
            String subdomain = call.getString("subdomain", "");

            // init runs before configure so UnifiedWebState has a Context; getUrlWithLastRoute
            // repeats the same init call.
            UnifiedWebState.init(getContext());
            UnifiedWebState.configure(domains, relatedDomains, subdomain);

            var client = getBridge().getWebViewClient();
            if (client instanceof ErrorHandlingWebViewClient) {
                var eventClient = (ErrorHandlingWebViewClient) client;
                String startupId = call.getString("startupId");
                // Recorded straight away on the calling thread; expectNavigation keeps the id only
                // if it matches its pattern, and the next allowed page start logs it.
                eventClient.startupDiagnostics.expectNavigation(startupId);
                // Reading the WebView URL needs the UI thread, so reuse is armed asynchronously,
                // possibly after this call has already resolved, and only while the WebView still
                // shows a localhost page.
                getActivity().runOnUiThread(() -> {
                    String currentUrl = String.valueOf(getBridge().getWebView().getUrl());
                    if ("localhost".equals(Uri.parse(currentUrl).getHost())) {
                        eventClient.startupDiagnostics.reuse.arm(startupId, call.getObject("startupEntry"));
                    }
                });
            }

            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Failed to configure unified web state: " + e.getMessage());
        }
    }

    /**
     * Get URL with last navigated route appended.
     * Called from JavaScript:
     *   Capacitor.Plugins.HttpDns.getUrlWithLastRoute({ baseUrl: 'https://m.example/' })
     *
     * Resolves with "url" (the base URL with the route appended) and "route".
     */
    @PluginMethod
    public void getUrlWithLastRoute(PluginCall call) {
        String baseUrl = call.getString("baseUrl");
        // Blank or whitespace-only values are rejected; the route in the result comes from
        // UnifiedWebState's stored state, alongside the URL built from it.
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            call.reject("baseUrl is required");
            return;
        }
        UnifiedWebState.init(getContext());
        String url = UnifiedWebState.buildUrlWithLastRoute(baseUrl);
        JSObject result = new JSObject();
        result.put("url", url);
        result.put("route", UnifiedWebState.getLastRoute());
        call.resolve(result);
    }

    /**
     * Resolve a single hostname and return the IP.
     * Called from JavaScript:
     *   Capacitor.Plugins.HttpDns.resolve({ hostname: 'example.com' })
     */
    @PluginMethod
    public void resolve(PluginCall call) {
        String hostname = call.getString("hostname");
        if (hostname == null) {
            call.reject("hostname is required");
            return;
        }

        // The lookups run on a fresh thread per call rather than on the shared executor, so they
        // block neither the plugin thread nor the UI thread.
        getActivity().runOnUiThread(() -> {
            new Thread(() -> {
                // resolve supplies the single address reported as ip, resolveAll the full list;
                // success depends only on ip being non-null.
                String ip = HttpDnsResolver.resolve(hostname);
                List<String> ips = HttpDnsResolver.resolveAll(hostname);
                JSObject result = new JSObject();
                result.put("hostname", hostname);
                result.put("ip", ip);
                result.put("ips", new JSArray(ips));
                result.put("success", ip != null);
                call.resolve(result);
            }).start();
        });
    }
}
