/*
 * Exercises the HttpDns plugin end to end through AppHost: single and batched cache injection,
 * clearing, resolution with the system fallback, ttl expiry on the looper clock, argument checks,
 * and nativeFetch against a local HTTP server. Each test gets a new activity, but the resolver
 * cache is static, so it is cleared first.
 */
package com.dortatec.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpDnsPluginTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        // HttpDnsResolver's map outlives the activity, so entries from an earlier test would
        // otherwise leak in.
        host.data("clearCache", "{}");
    }

    private String rejection(String method, String options) throws Exception {
        JSONObject answer = host.call(method, new JSONObject(options));
        // A rejection comes back with success false and an error message.
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private JSONObject resolve(String hostname) throws Exception {
        return host.data("resolve", "{\"hostname\": \"" + hostname + "\"}");
    }

    @Test
    public void injectedHostResolvesToItsIp() throws Exception {
        host.data("injectCache", "{\"hostname\": \"api.example.invalid\", \"ip\": \"203.0.113.4\", \"ttl\": 60}");
        JSONObject answer = resolve("api.example.invalid");
        assertEquals("203.0.113.4", answer.getString("ip"));
        assertEquals("[\"203.0.113.4\"]", answer.getJSONArray("ips").toString());
        // The answer carries both the first ip and the full ips list, plus its own success flag.
        assertTrue(answer.getBoolean("success"));
    }

    @Test
    public void batchMergesEachHostsIpsAndCountsHosts() throws Exception {
        JSONObject result = host.data("injectCacheBatch", "{\"entries\": ["
            + "{\"hostname\": \"a.example.invalid\", \"ips\": [\"203.0.113.1\", \"203.0.113.2\"], \"ttl\": 60},"
            + "{\"hostname\": \"a.example.invalid\", \"ip\": \"203.0.113.3\"},"
            + "{\"hostname\": \"b.example.invalid\", \"ip\": \"203.0.113.9\"},"
            + "{\"ip\": \"203.0.113.8\"}]}");
        // The first host's three IPs merge in entry order and the entry without a hostname is
        // skipped, so two hosts are counted.
        assertEquals(2, result.getInt("count"));
        assertEquals("[\"203.0.113.1\",\"203.0.113.2\",\"203.0.113.3\"]",
            resolve("a.example.invalid").getJSONArray("ips").toString());
        assertEquals("203.0.113.9", resolve("b.example.invalid").getString("ip"));
    }

    @Test
    public void clearCacheDropsInjectedEntries() throws Exception {
        host.data("injectCache", "{\"hostname\": \"api.example.invalid\", \"ip\": \"203.0.113.4\"}");
        host.data("clearCache", "{}");
        // The cleared host is no longer cached, and the system resolver cannot find it.
        assertFalse(resolve("api.example.invalid").getBoolean("success"));
    }

    @Test
    public void uncachedHostsGoToTheSystemResolver() throws Exception {
        // Not cached, so the system resolver answers.
        JSONObject local = resolve("localhost");
        assertTrue(local.getBoolean("success"));
        assertTrue(local.getJSONArray("ips").length() > 0);
        JSONObject unknown = resolve("unknown.example.invalid");
        assertFalse(unknown.getBoolean("success"));
        // A failed lookup still resolves the call, with success false and an empty ips list.
        assertEquals(0, unknown.getJSONArray("ips").length());
    }

    @Test
    public void entriesAreUsedOnlyWhileTheirTtlLasts() throws Exception {
        host.data("injectCache", "{\"hostname\": \"short.example.invalid\", \"ip\": \"203.0.113.4\", \"ttl\": 1}");
        host.data("injectCacheBatch", "{\"entries\": [{\"hostname\": \"long.example.invalid\", \"ip\": \"203.0.113.5\", \"ttl\": 1},"
            + "{\"hostname\": \"long.example.invalid\", \"ip\": \"203.0.113.6\", \"ttl\": 5}]}");
        // Robolectric's SystemClock follows the looper clock, so 2000 ms expires a 1-second ttl.
        AppHost.passTime(2000);
        assertFalse(resolve("short.example.invalid").getBoolean("success"));
        // The merged entry for this host is still fresh, so its 5-second ttl governs rather than
        // the first entry's 1 second.
        assertTrue(resolve("long.example.invalid").getBoolean("success"));
    }

    @Test
    public void missingArgumentsAreRejected() throws Exception {
        assertEquals("hostname and ip are required", rejection("injectCache", "{\"hostname\": \"a.example.invalid\"}"));
        assertEquals("entries array is required", rejection("injectCacheBatch", "{}"));
        assertEquals("hostname is required", rejection("resolve", "{}"));
        assertEquals("url is required", rejection("nativeFetch", "{}"));
    }

    @Test
    public void nativeFetchAnswersTheResponseOrAFailure() throws Exception {
        // Port 0 lets the system pick a free port; the server answers every path with 404 and a
        // short text body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing";
        try {
            JSONObject response = host.data("nativeFetch", "{\"url\": \"" + url + "\"}");
            // An HTTP error status still resolves the call, with ok false and the status, content
            // type and body passed back.
            assertFalse(response.getBoolean("ok"));
            assertEquals(404, response.getInt("status"));
            assertEquals("text/plain", response.getString("contentType"));
            assertEquals("hello", response.getString("body"));
        } finally {
            server.stop(0);
        }
        // Once the server has stopped, the same URL cannot connect; the call resolves with ok
        // false and an error text instead of rejecting, and timeoutMs bounds the wait.
        JSONObject failed = host.data("nativeFetch", "{\"url\": \"" + url + "\", \"timeoutMs\": 2000}");
        assertFalse(failed.getBoolean("ok"));
        assertEquals("request failed", failed.getString("error"));
    }
}
