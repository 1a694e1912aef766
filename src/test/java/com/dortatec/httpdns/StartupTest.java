/*
 * Checks startup diagnostics end to end. configureUnifiedWebState with a startupId and an optional
 * entry starts a run, and allowed page starts are recorded in the bss-startup preferences.
 * Visibility is confirmed through scripts that the test answers. Failures, direct entries and the
 * diagnostics page drive loads of the local index page. Assertions read the stored JSON arrays and
 * the URLs and scripts that WebViewEngine saw.
 */
package com.dortatec.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * The opening text of the remote bridge script, used to spot when it is evaluated.
     */
    private static final String BRIDGE_SCRIPT = "(function(){if(location.origin===";
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    private void configure(String startupId, String entry) throws Exception {
        // entry is raw JSON text, either null or an object.
        host.data("configureUnifiedWebState", "{\"domains\": [\"m.example\"], \"subdomain\": \"label\", \"startupId\": \""
            + startupId + "\", \"startupEntry\": " + entry + "}");
    }

    private JSONArray stored(String key) throws Exception {
        return new JSONArray(host.activity.getSharedPreferences("bss-startup", Context.MODE_PRIVATE).getString(key, "[]"));
    }

    private JSONObject event(String id) throws Exception {
        JSONArray events = stored("startupEvents");
        for (int i = 0; i < events.length(); i++) {
            if (id.equals(events.getJSONObject(i).getString("id"))) {
                return events.getJSONObject(i);
            }
        }
        // Returns an empty object when no event has the id, so has() checks fail instead of
        // throwing.
        return new JSONObject();
    }

    @Test
    public void allowedPageStartsAreRecordedAndTheLastFiveKept() throws Exception {
        // Each round loads a foreign page, which is not recorded, and then an allowed one.
        for (int i = 1; i <= 6; i++) {
            configure("ds-run-" + i, "null");
            host.load("https://other.example/");
            host.load("https://label.m.example/");
        }
        configure("not-a-startup-id", "null");
        host.load("https://m.example/");
        JSONArray times = stored("navigation");
        // Six runs leave five entries, oldest first, so ds-run-1 is gone; the final load under an
        // id not in the ds-run form leaves ds-run-6 as the newest.
        assertEquals(5, times.length());
        assertEquals("ds-run-2", times.getJSONArray(0).getString(0));
        assertEquals("ds-run-6", times.getJSONArray(4).getString(0));
    }

    @Test
    public void drawnLandmarkConfirmsTheEntryUntilItFails() throws Exception {
        configure("ds-run-2", "{\"base\": \"https://label.m.example/\", \"domain\": \"m.example\", "
            + "\"subdomain\": \"label\", \"parent\": \"ds-run-1\"}");
        // Configuring a run with a parent marks the parent as switched at once.
        assertTrue(event("ds-run-1").getBoolean("switched"));
        host.load("https://label.m.example/home");
        AppHost.passTime(200);
        // The first visibility check is answered false; a later check answered true sets
        // visibleAt.
        assertTrue(AppHost.answer("false"));
        AppHost.passTime(200);
        assertTrue(AppHost.answer("true"));
        assertTrue(event("ds-run-2").has("visibleAt"));
        host.load("https://localhost/index.html");
        JSONObject confirmed = host.data("confirmedStartupEntry", "{}");
        assertEquals("m.example", confirmed.getString("domain"));
        assertEquals("label", confirmed.getString("subdomain"));

        // A failed entry reloads the local page with the run id and the encoded entry, and clears
        // the confirmed entry.
        host.fail("https://label.m.example/");
        assertEquals("https://localhost/index.html?startupFailed=ds-run-2&entry=https%3A%2F%2Flabel.m.example%2F",
            shadowOf(host.webView()).getLastLoadedUrl());
        assertEquals("", host.data("confirmedStartupEntry", "{}").getString("domain"));
    }

    @Test
    public void directEntryIsPreparedThenMarkedSlow() throws Exception {
        configure("ds-run-3", "{\"base\": \"https://label.m.example/\", \"direct\": true}");
        // After 1500 ms the direct entry has been prepared in a background load of the local page
        // but is not yet slow; 2500 ms more marks it slow.
        AppHost.passTime(1500);
        JSONObject event = event("ds-run-3");
        assertTrue(event.getBoolean("prepared"));
        assertFalse(event.has("slow"));
        assertTrue(WebViewEngine.loads.contains("https://localhost/index.html?startupBackground=ds-run-3"
            + "&entry=https%3A%2F%2Flabel.m.example%2F&prepare=1"));
        AppHost.passTime(2500);
        assertTrue(event("ds-run-3").getBoolean("slow"));
    }

    @Test
    public void diagnosticsDialogShowsTheLocalPageWithTimesAndEvents() throws Exception {
        configure("ds-run-4", "{\"base\": \"https://label.m.example/\"}");
        host.load("https://label.m.example/");
        host.data("showStartupDiagnostics", "{}");
        assertTrue(WebViewEngine.loads.contains("https://localhost/index.html?startupDiagnostics=1"));
        // The last script that hands over navigation times is checked, because earlier tests may
        // have added others to the shared list.
        String handed = WebViewEngine.scripts.stream()
            .filter(script -> script.startsWith("window.bssNavigationTimes=")).reduce((first, last) -> last).get();
        assertTrue(handed, handed.startsWith("window.bssNavigationTimes=[[\"ds-run-4\","));
        assertTrue(handed, handed.contains("window.bssStartupEvents=[{\"id\":\"ds-run-4\""));

        // The local server serves the diagnostics page, whose body listens for
        // bss-navigation-times.
        WebResourceResponse page = host.activity.getBridge().getLocalServer()
            .shouldInterceptRequest(AppHost.request("https://localhost/index.html?startupDiagnostics=1"));
        InputStream data = page.getData();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        data.transferTo(body);
        assertTrue(body.toString(StandardCharsets.UTF_8.name()).contains("addEventListener('bss-navigation-times'"));
    }

    @Test
    public void bridgeScriptIsEvaluatedAtStartAndAfterEachPage() throws Exception {
        // A new AppHost's first evaluated script is the bridge, and after an allowed page loads it
        // is again the first script evaluated.
        int atStart = WebViewEngine.scripts.size();
        host = new AppHost();
        assertTrue(WebViewEngine.scripts.get(atStart).startsWith(BRIDGE_SCRIPT));
        configure("ds-run-5", "null");
        int beforeLoad = WebViewEngine.scripts.size();
        host.load("https://label.m.example/");
        assertTrue(WebViewEngine.scripts.get(beforeLoad).startsWith(BRIDGE_SCRIPT));
    }
}
