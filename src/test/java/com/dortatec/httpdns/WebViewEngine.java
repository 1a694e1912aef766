/*
 * Its loads, scripts and newestCallback are static and never cleared, so they are shared by every
 * WebView and test in the JVM. Callers note a list's size before acting and then look only at
 * newer entries. Page callbacks and visual-state completions are posted to the main looper, so
 * they happen only when a test idles it.
 */
package com.dortatec.httpdns;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView engine (test scope, a Robolectric shadow): it prints each URL that a WebView
 * loads and each script that it evaluates, reports each load to the WebView's client as started and
 * finished, keeps the newest script callback for the page's answer, and completes visual-state
 * callbacks as a drawn frame. It runs no page.
 */
@Implements(WebView.class)
public class WebViewEngine extends ShadowWebView {
    static final List<String> loads = new ArrayList<>();
    static final List<String> scripts = new ArrayList<>();
    static ValueCallback<String> newestCallback;

    @RealObject private WebView view;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        loads.add(url);
        System.out.println("  webview load " + url);
        // Posted rather than called, so the client hears of the load only after loadUrl has
        // returned.
        handler.post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) {
                client.onPageStarted(view, url, null);
                client.onPageFinished(view, url);
            }
        });
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        System.out.println("  webview script " + script.substring(0, Math.min(60, script.length())).replace('\n', ' ')
            + "... (" + script.length() + " chars)");
        if (callback != null) {
            // A script without a callback leaves the previous callback waiting.
            newestCallback = callback;
        }
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        // Completes on the next idle, which the code under test takes as a drawn frame.
        handler.post(() -> callback.onComplete(requestId));
    }
}
