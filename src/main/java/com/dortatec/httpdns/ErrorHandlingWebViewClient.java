/*
 * Extends Capacitor's WebView client so that every page start and history update records the route
 * through UnifiedWebState, pages on the allowed domains stay in this WebView, and a failed
 * main-frame load of an allowed URL reopens the bundled local page with the run's failure id and
 * the entry. UnifiedWebState is initialized in the constructor before any callback can run,
 * because its checks answer false while it has no preferences.
 */
package com.dortatec.httpdns;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * The main WebView's client: Capacitor's, plus startup recording, the last route, the remote bridge
 * where document-start scripts are missing, and the local page after a failed entry.
 */
public class ErrorHandlingWebViewClient extends BridgeWebViewClient {
    private final Bridge bridge;
    final StartupDiagnostics startupDiagnostics;

    public ErrorHandlingWebViewClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
        UnifiedWebState.init(bridge.getContext());
        startupDiagnostics = new StartupDiagnostics(bridge);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Diagnostics see the start first; recordRoute then ignores URLs outside the configured
        // domains.
        startupDiagnostics.pageStarted(url);
        UnifiedWebState.recordRoute(url);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        // Catches same-document navigations, such as fragment or history changes, which fire no
        // onPageStarted.
        UnifiedWebState.recordRoute(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Without document-start scripts, the bridge has to be injected again after every
            // finished page.
            RemoteCapacitorBridge.injectNow(view, bridge);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (UnifiedWebState.isAllowedUrl(request.getUrl().toString())) {
            // Returning false keeps the load in this WebView and skips Capacitor's own decision.
            return false;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        String url = request.getUrl().toString();
        // Subframe and resource failures, and failures on hosts that are not allowed, get only
        // Capacitor's handling.
        if (request.isForMainFrame() && UnifiedWebState.isAllowedUrl(url)) {
            String id = startupDiagnostics.reuse.failed(url);
            view.loadUrl(Uri.parse("https://localhost/index.html").buildUpon()
                .appendQueryParameter("startupFailed", id)
                .appendQueryParameter("entry", url)
                .build()
                .toString());
        }
    }
}
