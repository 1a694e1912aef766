/*
 * Records when startup navigations begin and shows them, together with StartupReuse events, in a
 * dialog that loads the app's local diagnostics page. expectNavigation first registers a startup
 * id. The next pageStarted for a URL that UnifiedWebState allows consumes that id and appends an
 * [id, time] pair to a five-item history kept in the bss-startup preferences. Whenever the history
 * or reuse events change, updateViewer pushes both into the open viewer as window globals and
 * fires a bss-navigation-times event. Only one viewer exists at a time, and dismissing its dialog
 * clears and destroys it.
 */
package com.dortatec.httpdns;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Native-only startup recorder and diagnostics viewer.
 * Stored events are exposed only to the local diagnostics page.
 */
public final class StartupDiagnostics {
    private final Bridge bridge;
    private final SharedPreferences prefs;
    final StartupReuse reuse;
    /**
     * Holds at most one pending id. It is volatile because HttpDnsPlugin sets it from its call
     * thread while pageStarted reads and clears it on the page-start thread.
     */
    private volatile String pendingStartupId;
    private WebView viewer;

    public StartupDiagnostics(Bridge bridge) {
        this.bridge = bridge;
        prefs = bridge.getContext().getSharedPreferences("bss-startup", Context.MODE_PRIVATE);
        reuse = new StartupReuse(bridge, prefs, this::updateViewer);
    }

    public void stop() {
        reuse.stop();
    }

    public void expectNavigation(String startupId) {
        // An id that does not match the pattern clears any pending id instead of leaving the
        // earlier one in place.
        pendingStartupId = startupId != null && startupId.matches("ds-[a-z0-9]+-[0-9]+")
                ? startupId
                : null;
    }

    public void pageStarted(String url) {
        final String startupId = pendingStartupId;
        if (startupId == null || !UnifiedWebState.isAllowedUrl(url)) {
            return;
        }
        pendingStartupId = null;
        final JSONArray times = navigationTimes();
        // Drops the oldest pairs first so the history never exceeds five: five stored pairs drop
        // to four, then the new pair makes five again.
        while (times.length() >= 5) {
            times.remove(0);
        }
        times.put(new JSONArray().put(startupId).put(System.currentTimeMillis()));
        prefs.edit().putString("navigation", times.toString()).apply();
        updateViewer();
    }

    private JSONArray navigationTimes() {
        try {
            return new JSONArray(prefs.getString("navigation", "[]"));
        } catch (JSONException error) {
            // Corrupt stored JSON reads as an empty history, so the next pageStarted overwrites
            // it.
            return new JSONArray();
        }
    }

    private void updateViewer() {
        final WebView currentViewer = viewer;
        if (currentViewer != null) {
            currentViewer.evaluateJavascript("window.bssNavigationTimes=" + navigationTimes()
                    + ";window.bssStartupEvents=" + reuse.events()
                    + ";window.dispatchEvent(new Event('bss-navigation-times'))", null);
        }
    }

    public void show() {
        if (viewer != null || bridge.getActivity().isFinishing()) {
            return;
        }

        final WebView webView = new WebView(bridge.getActivity());
        viewer = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view,
                    WebResourceRequest request) {
                return bridge.getLocalServer().shouldInterceptRequest(request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                updateViewer();
            }
        });

        final AlertDialog dialog = new AlertDialog.Builder(bridge.getActivity())
                .setTitle("启动诊断")
                .setView(webView)
                .setPositiveButton("关闭", null)
                .create();
        dialog.setOnDismissListener(ignored -> {
            viewer = null;
            final ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.destroy();
        });
        dialog.show();
        webView.loadUrl("https://localhost/index.html?startupDiagnostics=1");
    }
}
