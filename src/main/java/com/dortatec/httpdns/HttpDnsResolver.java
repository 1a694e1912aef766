/*
 * Keeps per-host IP lists that the page injects, each with an expiry on the elapsedRealtime clock,
 * and answers a lookup from that map while the entry is fresh, otherwise from InetAddress. The map
 * is static and concurrent, so entries outlive any one activity and can be written and read from
 * different threads.
 */
package com.dortatec.httpdns;

import android.os.SystemClock;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DNS cache that the page fills with the answers it resolves over HTTP. A host's injected IPs are used
 * while their ttl lasts; otherwise the system resolver answers.
 */
public final class HttpDnsResolver {
    private static final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

    private static final class CacheEntry {
        final List<String> ips;
        final long expiresAt;

        CacheEntry(List<String> ips, long expiresAt) {
            this.ips = ips;
            this.expiresAt = expiresAt;
        }
    }

    private HttpDnsResolver() {}

    public static void injectCache(String hostname, String ip, int ttl) {
        injectCacheMulti(hostname, Collections.singletonList(ip), ttl);
    }

    public static void injectCacheMulti(String hostname, List<String> ips, int ttl) {
        // The list is copied and ttl counts seconds. The long multiply keeps large ttls from
        // overflowing, and a ttl of zero or less expires at once; for example, a ttl of 60 expires
        // 60000 ms later.
        cache.put(hostname, new CacheEntry(new ArrayList<>(ips), SystemClock.elapsedRealtime() + ttl * 1000L));
    }

    public static void clearCache() {
        cache.clear();
    }

    public static String resolve(String hostname) {
        List<String> ips = resolveAll(hostname);
        return ips.isEmpty() ? null : ips.get(0);
    }

    public static List<String> resolveAll(String hostname) {
        CacheEntry entry = cache.get(hostname);
        // Expired entries stay in the map until they are replaced or cleared, but they are never
        // returned.
        if (entry != null && SystemClock.elapsedRealtime() < entry.expiresAt) {
            return new ArrayList<>(entry.ips);
        }
        List<String> ips = new ArrayList<>();
        try {
            for (InetAddress address : InetAddress.getAllByName(hostname)) {
                ips.add(address.getHostAddress());
            }
        } catch (UnknownHostException ignored) {
        }
        // An unknown host yields an empty list, which resolve turns into null.
        return ips;
    }
}
