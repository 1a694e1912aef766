/*
 * Checks through the plugin and the client that configured domains decide which URLs stay in the
 * WebView. It also checks that the last allowed route is recorded from page starts and history
 * updates, moved onto another base, and kept across a new activity.
 */
package com.dortatec.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnifiedWebStateTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    private JSONObject lastRoute(String baseUrl) throws Exception {
        return host.data("getUrlWithLastRoute", "{\"baseUrl\": \"" + baseUrl + "\"}");
    }

    private void configure() throws Exception {
        host.data("configureUnifiedWebState",
            "{\"domains\": [\"m.example\"], \"relatedDomains\": [\"pay.example\"], \"subdomain\": \"label\"}");
    }

    @Test
    public void configuredDomainsStayInTheWebView() throws Exception {
        // Before configure no domain is allowed, so the load is handed to Capacitor.
        assertFalse(host.load("https://m.example/"));
        configure();
        assertTrue(host.load("https://label.m.example/"));
        // Scheme and host are compared case-insensitively.
        assertTrue(host.load("http://M.Example/home"));
        assertTrue(host.load("https://pay.example/checkout"));
        assertFalse(host.load("https://other.m.example/"));
        assertFalse(host.load("https://other.example/"));
        assertFalse(host.load("ftp://m.example/"));
    }

    @Test
    public void lastAllowedRouteIsAppendedToAnotherBase() throws Exception {
        configure();
        // No route has been recorded yet, so the base comes back unchanged.
        assertEquals("https://m.example/", lastRoute("https://m.example/").getString("url"));
        host.load("https://label.m.example/chat?room=2");
        host.client().doUpdateVisitedHistory(host.webView(), "https://label.m.example/chat?room=3#top", false);
        // A foreign URL does not replace the recorded route.
        host.client().doUpdateVisitedHistory(host.webView(), "https://other.example/away", false);
        JSONObject result = lastRoute("https://m.example/");
        assertEquals("https://m.example/chat?room=3#top", result.getString("url"));
        assertEquals("/chat?room=3#top", result.getString("route"));
        // A base with no trailing slash still gets exactly one slash before the route.
        assertEquals("https://pay.example/chat?room=3#top", lastRoute("https://pay.example").getString("url"));
    }

    @Test
    public void missingBaseUrlIsRejected() throws Exception {
        JSONObject answer = host.call("getUrlWithLastRoute", new JSONObject());
        assertFalse(answer.getBoolean("success"));
        assertEquals("baseUrl is required", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void stateSurvivesANewActivity() throws Exception {
        host.data("configureUnifiedWebState", "{\"domains\": [\"m.example\"], \"subdomain\": \"label\"}");
        host.load("https://label.m.example/chat");
        host.controller.pause().stop().destroy();
        host = new AppHost();
        // The new activity reads the same preferences, so the domain is still allowed.
        assertTrue(host.load("https://label.m.example/"));
        // The later load recorded the route "/", replacing "/chat", so the base only gains a
        // slash.
        assertEquals("https://m.example/", lastRoute("https://m.example").getString("url"));
    }
}
