// Stand-in for the platform framework's CacheHelper: named in-memory caches whose entries expire.
package com.gold.nortalin.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheHelper {

    private record Entry(Object value, long expiresAt) {
    }

    private static final Map<String, Map<String, Entry>> CACHES = new ConcurrentHashMap<>();

    public static void put(String cacheName, String key, Object value, long ttlSeconds) {
        CACHES.computeIfAbsent(cacheName, name -> new ConcurrentHashMap<>())
                .put(key, new Entry(value, System.currentTimeMillis() + ttlSeconds * 1000));
    }

    public static Object getByCacheName(String cacheName, String key) {
        Entry entry = CACHES.getOrDefault(cacheName, Map.of()).get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expiresAt() <= System.currentTimeMillis()) {
            CACHES.get(cacheName).remove(key, entry);
            return null;
        }
        return entry.value();
    }

    // The key is removed from whichever cache holds it.
    public static void evict(String key) {
        CACHES.values().forEach(cache -> cache.remove(key));
    }
}
