/*
 * Builds a single JavaScript bundle that gives pages from origins other than the app's local one
 * Capacitor's native bridge plus promise proxies for a fixed set of plugins, then installs it into
 * the bridge WebView. installDocumentStartScript registers the bundle to run at the start of every
 * document on any origin when androidx.webkit supports that. Otherwise it falls back to injectNow,
 * which evaluates the bundle once in the current page. Both paths go through getBridgeScript,
 * which builds the text once and caches it in static fields keyed by the bridge's local URL.
 */
package com.dortatec.httpdns;

import android.util.Log;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSExport;

import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;

/** Installs the native Capacitor JavaScript bridge into remote pages. */
public final class RemoteCapacitorBridge {
    private static final String TAG = "RemoteCapBridge";
    /**
     * The single "*" rule makes the document-start script run on every origin; the script itself
     * returns early on the local origin.
     */
    private static final Set<String> DOCUMENT_START_ORIGINS =
            Collections.singleton("*");

    /**
     * Shared across all bridges and touched only inside the synchronized getBridgeScript; the text
     * is rebuilt only when the bridge's local URL differs from cachedLocalOrigin.
     */
    private static String cachedScript;
    private static String cachedLocalOrigin;

    private RemoteCapacitorBridge() {}

    /** Register before the first remote document is created, where WebView supports it. */
    public static void installDocumentStartScript(Bridge bridge) {
        // Either path leaves the script available to the page: registration for every future
        // document, or a one-off evaluation of the current page when the feature is missing or
        // registration throws.
        if (bridge == null || bridge.getWebView() == null) return;
        final WebView webView = bridge.getWebView();
        // Built before the feature check so both branches reuse the same cached text.
        final String script = getBridgeScript(bridge);
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            Log.w(TAG, "Document-start script is not supported; using lifecycle fallback");
            injectNow(webView, bridge);
            return;
        }
        try {
            WebViewCompat.addDocumentStartJavaScript(webView, script, DOCUMENT_START_ORIGINS);
            Log.d(TAG, "Remote Capacitor bridge document-start script installed");
        } catch (Exception error) {
            Log.e(TAG, "Failed to install document-start bridge", error);
            injectNow(webView, bridge);
        }
    }

    /** Injects the bridge script into the currently loaded page. */
    public static void injectNow(WebView webView, Bridge bridge) {
        if (webView == null || bridge == null) return;
        // Affects only the current page; the script's installed flag turns repeat injections into
        // the same page into no-ops.
        webView.evaluateJavascript(getBridgeScript(bridge), null);
    }

    /**
     * Synchronized so concurrent callers build the script once and never pair cachedScript with a
     * different cachedLocalOrigin.
     */
    private static synchronized String getBridgeScript(Bridge bridge) {
        // A cache hit requires the same local URL, because that URL is embedded in the script's
        // origin guard.
        if (cachedScript != null && bridge.getLocalUrl().equals(cachedLocalOrigin)) {
            return cachedScript;
        }
        cachedLocalOrigin = bridge.getLocalUrl();
        // When reading the bundled runtime fails, the script is built without it and still cached,
        // so the read is not retried until the local URL changes.
        String nativeBridgeJs = "";
        // Read the matching native runtime bundled in this APK, never in the remote site.
        try {
            nativeBridgeJs = JSExport.getBridgeJS(bridge.getContext());
        } catch (Exception error) {
            Log.e(TAG, "Unable to read Capacitor native bridge", error);
        }
        // The wrapper returns early on the local origin, compared as a JSON-quoted string literal,
        // and on pages already marked installed. It seeds WEBVIEW_SERVER_URL and an empty
        // Capacitor object before the runtime runs. It then defines each proxy as
        // cap.nativePromise with the plugin name, method and options defaulting to {}, and upserts
        // one PluginHeaders record per plugin so an existing header with that name is replaced,
        // not duplicated. The installed flag is set last, only after all of this ran without
        // throwing.
        cachedScript = "(function(){"
                + "if(location.origin==="
                + JSONObject.quote(bridge.getLocalUrl())
                + "||window.__bssRemoteBridgeInstalled)return;\n"
                + "window.WEBVIEW_SERVER_URL=window.WEBVIEW_SERVER_URL||'';\n"
                + "window.Capacitor=window.Capacitor||{Plugins:{}};\n"
                + nativeBridgeJs
                + "\n"
                + "(function(w){\n"
                + "var cap=w.Capacitor=w.Capacitor||{};\n"
                + "var plugins=cap.Plugins=cap.Plugins||{};\n"
                + "plugins.App=plugins.App||{};\n"
                + "plugins.App.getLaunchUrl=function(options){return cap.nativePromise('App','getLaunchUrl',options||{});};\n"
                + "plugins.App.addListener=function(eventName,callback){return cap.addListener('App',eventName,callback);};\n"
                + "plugins.LocalNotifications=plugins.LocalNotifications||{};\n"
                + "plugins.LocalNotifications.checkPermissions=function(options){return cap.nativePromise('LocalNotifications','checkPermissions',options||{});};\n"
                + "plugins.LocalNotifications.requestPermissions=function(options){return cap.nativePromise('LocalNotifications','requestPermissions',options||{});};\n"
                + "plugins.LocalNotifications.schedule=function(options){return cap.nativePromise('LocalNotifications','schedule',options||{});};\n"
                + "plugins.Badge=plugins.Badge||{};\n"
                + "plugins.Badge.get=function(options){return cap.nativePromise('Badge','get',options||{});};\n"
                + "plugins.Badge.set=function(options){return cap.nativePromise('Badge','set',options||{});};\n"
                + "plugins.Badge.increase=function(options){return cap.nativePromise('Badge','increase',options||{});};\n"
                + "plugins.Badge.decrease=function(options){return cap.nativePromise('Badge','decrease',options||{});};\n"
                + "plugins.Badge.clear=function(options){return cap.nativePromise('Badge','clear',options||{});};\n"
                + "plugins.Badge.isSupported=function(options){return cap.nativePromise('Badge','isSupported',options||{});};\n"
                + "plugins.Badge.checkPermissions=function(options){return cap.nativePromise('Badge','checkPermissions',options||{});};\n"
                + "plugins.Badge.requestPermissions=function(options){return cap.nativePromise('Badge','requestPermissions',options||{});};\n"
                + "plugins.NativeFileSave=plugins.NativeFileSave||{};\n"
                + "plugins.NativeFileSave.saveUrl=function(options){return cap.nativePromise('NativeFileSave','saveUrl',options||{});};\n"
                + "plugins.NativeFileSave.saveBase64=function(options){return cap.nativePromise('NativeFileSave','saveBase64',options||{});};\n"
                + "plugins.NativeFileSave.openUri=function(options){return cap.nativePromise('NativeFileSave','openUri',options||{});};\n"
                + "plugins.LoginCredentials=plugins.LoginCredentials||{};\n"
                + "plugins.LoginCredentials.save=function(options){return cap.nativePromise('LoginCredentials','save',options||{});};\n"
                + "plugins.LoginCredentials.load=function(options){return cap.nativePromise('LoginCredentials','load',options||{});};\n"
                + "plugins.LoginCredentials.clear=function(options){return cap.nativePromise('LoginCredentials','clear',options||{});};\n"
                + "plugins.CallKeepAwake=plugins.CallKeepAwake||{};\n"
                + "plugins.CallKeepAwake.start=function(options){return cap.nativePromise('CallKeepAwake','start',options||{});};\n"
                + "plugins.CallKeepAwake.stop=function(options){return cap.nativePromise('CallKeepAwake','stop',options||{});};\n"
                + "plugins.Clipboard=plugins.Clipboard||{};\n"
                + "plugins.Clipboard.write=function(options){return cap.nativePromise('Clipboard','write',options||{});};\n"
                + "plugins.Clipboard.read=function(options){return cap.nativePromise('Clipboard','read',options||{});};\n"
                + "var headers=cap.PluginHeaders=cap.PluginHeaders||[];\n"
                + "var upsert=function(header){var i=headers.findIndex(function(item){return item.name===header.name;});if(i>=0){headers[i]=header;}else{headers.push(header);}};\n"
                + "upsert({name:'App',methods:[{name:'getLaunchUrl',rtype:'promise'},{name:'addListener',rtype:'promise'}]});\n"
                + "upsert({name:'LocalNotifications',methods:[{name:'checkPermissions',rtype:'promise'},{name:'requestPermissions',rtype:'promise'},{name:'schedule',rtype:'promise'}]});\n"
                + "upsert({name:'Badge',methods:[{name:'get',rtype:'promise'},{name:'set',rtype:'promise'},{name:'increase',rtype:'promise'},{name:'decrease',rtype:'promise'},{name:'clear',rtype:'promise'},{name:'isSupported',rtype:'promise'},{name:'checkPermissions',rtype:'promise'},{name:'requestPermissions',rtype:'promise'}]});\n"
                + "upsert({name:'NativeFileSave',methods:[{name:'saveUrl',rtype:'promise'},{name:'saveBase64',rtype:'promise'},{name:'openUri',rtype:'promise'}]});\n"
                + "upsert({name:'LoginCredentials',methods:[{name:'save',rtype:'promise'},{name:'load',rtype:'promise'},{name:'clear',rtype:'promise'}]});\n"
                + "upsert({name:'CallKeepAwake',methods:[{name:'start',rtype:'promise'},{name:'stop',rtype:'promise'}]});\n"
                + "upsert({name:'Clipboard',methods:[{name:'write',rtype:'promise'},{name:'read',rtype:'promise'}]});\n"
                + "})(window);"
                + "window.__bssRemoteBridgeInstalled=true;"
                + "})();\n";
        return cachedScript;
    }
}
