/*
 * A single thread loops: it sleeps one interval, purges every cache registered meanwhile, then
 * forgets the registrations, so a cache is purged again only if register is called for it again.
 * register and purge both lock the cleaner, and purge also locks each cache while it trims that
 * cache's buckets, which ReplayCache exposes as an array of maps.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.internal.Authenticator;

import java.util.HashMap;
import java.util.Map;

/**
 * The daemon of the replay caches: every interval, it purges from the caches
 * registered since the last round the authenticators that are past their lifetime.
 */
class CacheCleaner extends Thread {

    boolean disabled = false;

    private final long interval;
    private final Map<String, Long> registered = new HashMap<String, Long>();

    /**
     * @param interval the seconds between two rounds: twice the lifetime of an authenticator
     */
    CacheCleaner(int interval) {
        super("ReplayCacheCleaner");
        // Seconds become milliseconds in long arithmetic; 300 gives 300000, and half of it,
        // 150000, is the age limit that purge uses.
        this.interval = interval * 1000L;
    }

    /**
     * Registers a cache for the next round, with the cache's current time.
     */
    synchronized void register(String cacheName, long time) {
        // A second registration of the same name replaces the earlier time.
        registered.put(cacheName, time);
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the thread.
                return;
            }
            purge();
        }
    }

    // drops the authenticators older than a lifetime (half the interval) before each cache's time
    synchronized void purge() {
        for (Map.Entry<String, Long> entry : registered.entrySet()) {
            ReplayCache cache = (ReplayCache) ReplayCache.getCacheMap().get(entry.getKey());
            long oldest = entry.getValue() - interval / 2;
            HashMap[] buckets = ReplayCache.getBuckets(cache);
            synchronized (cache) {
                for (int i = 0; i < buckets.length; i++) {
                    if (buckets[i] != null) {
                        buckets[i].values().removeIf(a -> ((Authenticator) a).getTime().getTime() < oldest);
                        if (buckets[i].isEmpty()) {
                            // An emptied bucket is set to null, so later rounds skip it.
                            buckets[i] = null;
                            ReplayCache.getDebug().out(Debug.OPTS_CAT_CONTEXT, "purged bucket " + i + " of " + entry.getKey());
                        }
                    }
                }
            }
        }
        registered.clear();
    }
}
