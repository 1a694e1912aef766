/*
 * Tracks one startup attempt of the app against an entry base, confirms it once the main WebView
 * shows a landmark element, and saves the confirmed domain, subdomain and base in
 * SharedPreferences. arm resets state through stop, records events and starts observe polling. For
 * direct attempts, timers load a hidden worker WebView if nothing is visible after 1.5 s and mark
 * the attempt slow at 4 s. Once the page is visible, a direct attempt also starts the worker
 * without the prepare flag. failed and stop end the attempt, and the shared main-looper Handler
 * lets stop cancel every pending poll and timer.
 */
package com.dortatec.httpdns;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StartupReuse {
    private final Bridge bridge;
    private final SharedPreferences prefs;
    private final Runnable changed;
    /**
     * Every delayed task goes through this main-thread handler, so WebView calls stay on the UI
     * thread and one removeCallbacksAndMessages clears them all.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView worker;
    private String activeId;
    private String base;
    private String domain;
    private String subdomain;
    private boolean direct;
    /**
     * Reset in arm, so each attempt loads at most one worker.
     */
    private boolean workerStarted;
    private boolean visible;

    StartupReuse(Bridge bridge, SharedPreferences prefs, Runnable changed) {
        this.bridge = bridge;
        this.prefs = prefs;
        this.changed = changed;
    }

    JSObject confirmed() {
        JSObject value = new JSObject();
        value.put("domain", prefs.getString("confirmedDomain", ""));
        value.put("subdomain", prefs.getString("confirmedSubdomain", ""));
        return value;
    }

    JSONArray events() {
        try {
            // A malformed stored value yields an empty list instead of an exception.
            return new JSONArray(prefs.getString("startupEvents", "[]"));
        } catch (JSONException ignored) {
            return new JSONArray();
        }
    }

    // Stores a field on the event with the given id, keeping at most the last five events.
    private void record(String id, String field, Object value) {
        JSONArray list = events();
        JSONObject event = null;
        // The loop does not break, so if an id appears twice the last match is updated.
        for (int index = 0; index < list.length(); index++) {
            JSONObject item = list.optJSONObject(index);
            if (item != null && id.equals(item.optString("id"))) {
                event = item;
            }
        }
        try {
            if (event == null) {
                // Trimming happens only when a new id is appended. With five stored events, index
                // 0 is dropped before the append, so five remain.
                while (list.length() >= 5) {
                    list.remove(0);
                }
                event = new JSONObject().put("id", id);
                list.put(event);
            }
            event.put(field, value);
            prefs.edit().putString("startupEvents", list.toString()).apply();
            // The listener runs once per recorded field, not once per event.
            changed.run();
        } catch (JSONException ignored) {
        }
    }

    void arm(String id, JSONObject request) {
        // The previous attempt is always cleared first, even when the new arguments are null.
        stop();
        if (id == null || request == null) {
            return;
        }
        activeId = id;
        base = request.optString("base");
        domain = request.optString("domain");
        subdomain = request.optString("subdomain");
        direct = request.optBoolean("direct");
        visible = false;
        workerStarted = false;
        record(id, "direct", direct);
        String parent = request.optString("parent");
        // A parent such as "ds-abc-42" is marked switched. If it is no longer stored, record
        // creates a fresh event for it.
        if (parent.matches("ds-[a-z0-9]+-[0-9]+")) {
            record(parent, "switched", true);
        }
        if (direct) {
            // Both timers check visible when they fire, not when they are posted.
            handler.postDelayed(() -> {
                if (!visible) {
                    startWorker(true);
                }
            }, 1500L);
            handler.postDelayed(() -> {
                if (!visible) {
                    record(id, "slow", true);
                }
            }, 4000L);
        }
        // There are at most 150 polls 200 ms apart, which is roughly 30 s.
        observe(id, 0);
    }

    private boolean matches(String url) {
        // base is null after stop, so nothing matches once an attempt has ended.
        if (base == null || url == null) {
            return false;
        }
        Uri expected = Uri.parse(base);
        Uri actual = Uri.parse(url);
        return expected.getScheme() != null
            && expected.getScheme().equals(actual.getScheme())
            && expected.getAuthority() != null
            && expected.getAuthority().equalsIgnoreCase(actual.getAuthority());
    }

    // Polls the main page until a landmark element is on screen, then confirms the current entry.
    private void observe(String id, int attempt) {
        // Polling ends when the attempt is superseded, already visible, out of attempts or the
        // activity is gone.
        if (!id.equals(activeId) || visible || attempt >= 150 || bridge.getActivity().isDestroyed()) {
            return;
        }
        WebView page = bridge.getWebView();
        Runnable retry = () -> handler.postDelayed(() -> observe(id, attempt + 1), 200L);
        if (!matches(page.getUrl())) {
            retry.run();
            return;
        }
        // The script returns true only for a landmark with nonzero size that overlaps the viewport
        // vertically and is computed visible. The result arrives as a JSON string, hence the
        // "true" comparison.
        page.evaluateJavascript(
            "(()=>{const e=document.querySelector('form.auth-form input[type=password],.home-page #home-brand-title,.app-route-stage h1');"
                + "if(!e)return false;const r=e.getBoundingClientRect();return r.width>0&&r.height>0&&r.bottom>0&&r.top<innerHeight&&getComputedStyle(e).visibility==='visible'})()",
            value -> {
                // The callback can arrive after stop or a new arm, so the id is checked again.
                if (!id.equals(activeId)) {
                    return;
                }
                if (!"true".equals(value)) {
                    retry.run();
                    return;
                }
                // Confirmation waits until a frame reflecting the current DOM is drawn. It then
                // rechecks the id and URL in case navigation happened meanwhile.
                page.postVisualStateCallback(0L, new WebView.VisualStateCallback() {
                    @Override
                    public void onComplete(long requestId) {
                        if (id.equals(activeId) && matches(page.getUrl())) {
                            visible = true;
                            prefs.edit()
                                .putString("confirmedDomain", domain)
                                .putString("confirmedSubdomain", subdomain)
                                .putString("confirmedBase", base)
                                .apply();
                            record(id, "visibleAt", System.currentTimeMillis());
                            if (direct) {
                                // This does nothing if the 1.5 s timer already started the worker.
                                startWorker(false);
                            }
                        }
                    }
                });
            }
        );
    }

    String failed(String failedBase) {
        // An empty result means the failure belongs to no armed attempt with the same origin.
        if (!matches(failedBase) || activeId == null) {
            return "";
        }
        String id = activeId;
        // Exact string equality means a confirmation saved for a different entry is kept.
        if (base.equals(prefs.getString("confirmedBase", ""))) {
            prefs.edit()
                .remove("confirmedBase")
                .remove("confirmedDomain")
                .remove("confirmedSubdomain")
                .apply();
        }
        // The id is read before stop, because stop clears activeId.
        stop();
        return id;
    }

    void stop() {
        handler.removeCallbacksAndMessages(null);
        activeId = null;
        base = null;
        closeWorker();
    }

    private void closeWorker() {
        WebView stale = worker;
        if (stale == null) {
            return;
        }
        // worker is cleared before destroy, so pending close tasks that compare worker with their
        // own view skip.
        worker = null;
        stale.stopLoading();
        stale.destroy();
    }

    // Loads the app in a hidden WebView; it is closed when the page signals completion or after a timeout.
    private void startWorker(boolean prepare) {
        if (workerStarted || activeId == null || bridge.getActivity().isDestroyed()) {
            return;
        }
        workerStarted = true;
        if (prepare) {
            record(activeId, "prepared", true);
        }
        WebView created = new WebView(bridge.getActivity());
        worker = created;
        created.getSettings().setJavaScriptEnabled(true);
        created.getSettings().setDomStorageEnabled(true);
        created.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The hidden view is served by the bridge's local server, the same as the main
                // page.
                return bridge.getLocalServer().shouldInterceptRequest(request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every navigation is blocked. The done path only schedules the close on the
                // handler.
                if ("/startup-background-done".equals(request.getUrl().getPath())) {
                    handler.post(() -> {
                        if (worker == created) {
                            closeWorker();
                        }
                    });
                }
                return true;
            }
        });
        // The worker is told the attempt id and entry base through query parameters.
        var builder = Uri.parse("https://localhost/index.html").buildUpon()
            .appendQueryParameter("startupBackground", activeId)
            .appendQueryParameter("entry", base);
        if (prepare) {
            builder.appendQueryParameter("prepare", "1");
        }
        created.loadUrl(builder.build().toString());
        // The 30 s timeout closes only this worker, never a later one, because of the identity
        // check.
        handler.postDelayed(() -> {
            if (worker == created) {
                closeWorker();
            }
        }, 30000L);
    }
}
