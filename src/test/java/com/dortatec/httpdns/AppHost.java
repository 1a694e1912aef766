/*
 * Drives MainActivity under Robolectric through the same entry points the page and the engine use.
 * Plugin calls go through the androidBridge interface, and their answers are found among the
 * scripts WebViewEngine records. Loads ask the client's shouldOverrideUrlLoading first, and
 * failures call onReceivedError directly. Each step ends by idling the main looper, so posted page
 * starts, plugin answers and timers run before the caller checks state.
 */
package com.dortatec.httpdns;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host for the app under Robolectric (test scope): starts MainActivity and plays the page's part
 * (plugin calls through androidBridge, navigations, answers) and the WebView engine's load errors.
 */
final class AppHost {
    /**
     * Static so that callback ids stay unique across hosts in one run, because WebViewEngine's
     * script list is static too.
     */
    private static int callbackIds;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    AppHost() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        // Gives code that asks for the current WebView package an answer before the activity is
        // built.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    ErrorHandlingWebViewClient client() {
        return (ErrorHandlingWebViewClient) activity.getBridge().getWebViewClient();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Calls HttpDns as the page does and gives Capacitor's answer: success, data or error. */
    JSONObject call(String method, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++callbackIds);
        // Only scripts evaluated after this point are searched for the answer.
        int seen = WebViewEngine.scripts.size();
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", "HttpDns")
            .put("methodName", method)
            .put("options", options == null ? new JSONObject() : options);
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // Plugin work may finish off the main thread, so the loop idles and sleeps 10 ms up to
        // 3000 times, about 30 s, before it gives up.
        for (int wait = 0; wait < 3000; wait++) {
            idle();
            for (int i = seen; i < WebViewEngine.scripts.size(); i++) {
                String script = WebViewEngine.scripts.get(i);
                if (script.startsWith("window.Capacitor.fromNative(")) {
                    // The answer is the JSON between the first '(' and the last ')' of the
                    // fromNative call.
                    JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
                    if (callbackId.equals(answer.optString("callbackId"))) {
                        return answer;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + method);
    }

    /** Calls HttpDns as the page does, expecting success, and gives the answer's data. */
    JSONObject data(String method, String options) throws Exception {
        JSONObject answer = call(method, new JSONObject(options));
        if (!answer.getBoolean("success")) {
            throw new AssertionError(answer.toString());
        }
        // May be null when the plugin resolves without data.
        return answer.optJSONObject("data");
    }

    /** The page sends the main WebView to a URL; the client decides whether it stays. */
    boolean load(String url) {
        // A false answer from the client means the WebView keeps the load, so only then is the URL
        // loaded.
        boolean kept = !client().shouldOverrideUrlLoading(webView(), request(url));
        if (kept) {
            webView().loadUrl(url);
        }
        idle();
        return kept;
    }

    /** The main-frame load of a URL fails. */
    void fail(String url) {
        client().onReceivedError(webView(), request(url), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        idle();
    }

    /** The page answers the newest script evaluated with a callback, if one waits. */
    static boolean answer(String value) {
        ValueCallback<String> callback = WebViewEngine.newestCallback;
        // Cleared first, so each evaluated script gets at most one answer.
        WebViewEngine.newestCallback = null;
        if (callback != null) {
            callback.onReceiveValue(value);
            idle();
        }
        return callback != null;
    }

    static WebResourceRequest request(String url) {
        // Always a main-frame GET with a gesture, no redirect and no headers, so onReceivedError
        // treats it as a page failure.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
