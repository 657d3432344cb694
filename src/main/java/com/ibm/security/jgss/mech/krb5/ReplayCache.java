package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.IOException;
import java.security.AccessController;
import java.util.Arrays;
import java.util.HashMap;

import org.ietf.jgss.GSSException;

/**
 * Stores replay information for a given acceptor principal name
 */
class ReplayCache {

    private HashMap[] buckets; // All of the replay cache entries are stored here
    private long windowStart; // This is the lowest bound that we will check
                              // for replays
    private int bucketCount; // Number of buckets in the cache
    private long currentTime; // The time associated with this ReplayCache
    private int currentBucket; // The bucket corresponding to
    // the earliest time we will check
    private int purgeThreshold; // Length of time we are willing to let
                                // currentTime and the earliest possible time
                                // we will check become before we purge the
                                // buckets that are stale
    private int bucketWidth; // The size of each bucket
    private String cacheName = null; // The name associated with this replay
                                     // cache
    private static final HashMap caches = new HashMap();
    private static Debug debug = new Debug();
    private static int defaultLifetime;
    private static CacheCleaner cleaner;

    private static String[] strings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")) };

    static {
        try {
            Config cfg = Config.getInstance();
            defaultLifetime = cfg.getDefaultIntValue(
                    decodeString(decodeChars("")),
                    decodeString(decodeChars("")));
            if (defaultLifetime == Integer.MIN_VALUE)
                defaultLifetime = 300;
        } catch (KrbException e) {
            // Fall back to a 5 minute lifetime
            defaultLifetime = 300;
        }
        boolean disabled = false;
        try {
            disabled = ((Boolean) AccessController
                    .doPrivileged(new CacheFlagAction())).booleanValue();
        } catch (Exception e) {
            // If for any reason this cache flag cannot be checked
            // assume that the cache is enabled
        }
        cleaner = new CacheCleaner(defaultLifetime * 2);
        if (!disabled) {
            cleaner.setPriority(Thread.currentThread().getPriority() - 1);
            cleaner.setDaemon(true);
            cleaner.start();
        } else { // the cleaner thread is not started
            cleaner.disabled = true;
        }
    }

    /*
     * Must specify an acceptor name for each replay cache
     * 
     * @param acceptorPrincipalName The name of the acceptor principal for which
     *       this cache stores replay information
     */

    private ReplayCache(String acceptorPrincipalName) {
        cacheName = acceptorPrincipalName;

        currentBucket = 0;

        purgeThreshold = 1000 * 10;
        // Set to half our purge threshhold
        bucketWidth = 1000 * 5;

        // Buckets cover twice the lifetime in milliseconds, plus two extra
        double exactBucketCount = (defaultLifetime * 2000.0)
                / bucketWidth + 2;

        // Integer division truncates, so round up below if needed
        bucketCount = (defaultLifetime * 2000) / bucketWidth + 2;

        if (exactBucketCount > bucketCount)
            bucketCount++;

        buckets = new HashMap[bucketCount];
        caches.put(acceptorPrincipalName, this);
        debug.out(Debug.OPTS_CAT_CONTEXT, strings[17] + bucketCount);
    }

    /*
     * Gets the ReplayCache for specified principal name, creating it if
     * necessary
     * 
     * @param principalName The name of the acceptor principal for which this
     *       cache stores replay information
     */
    static ReplayCache getCache(String principalName) throws GSSException {
        if (principalName == null)
            I18NException.throwGSSException(GSSException.FAILURE,
                    0, strings[12]);
        ReplayCache cache = (ReplayCache) caches.get(principalName);
        if (cache == null) {
            cache = new ReplayCache(principalName);
        }
        return cache;
    }

    /**
     * Sets the current time of this cache, which is in turn used for
     * calculating the oldest time we will have in the cache.
     * 
     * @param timeNow The timeNow to set in Milliseconds.
     */
    void setCurrentTime(KerberosTime timeNow) {
        this.currentTime = timeNow.getTime();
    }

    /**
     * Determines if the supplied Authenticator has been processed by this cache
     * before
     * 
     * @param currentClientKey The authenticator for which to check replay
     * 
     * @return true if we have seen the authenticator before
     */
    boolean isReplay(Authenticator currentClientKey) throws GSSException {
        debug.out(Debug.OPTS_CAT_CONTEXT, strings[5] + currentClientKey.getTime().getTime()
                + strings[7] + currentTime);
        long longTimeDifference; // Difference between windowStart and timeNow

        int timeDifference; // Difference between
        // currentClientKey.c_time and windowStart
        int bucketNumber; // Which bucket would currentClientKey be held in

        if (currentClientKey == null) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0, strings[9]);
        }

        // Register with the cleaner unless it is disabled
        if (cleaner.disabled == false)
            registerCache();

        // Deal with the event that this is first authenticator we see
        if (windowStart == 0) {
            windowStart = currentTime - defaultLifetime * 1000;
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[11] + windowStart);
            currentBucket = 0;
            timeDifference = bucketOffset(currentClientKey.getTime().getTime() - windowStart);
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[2] + currentClientKey.getTime().getTime()
                    + strings[3] + timeDifference + "");
            buckets[timeDifference] = new HashMap();
            buckets[timeDifference].put(new ReplayKey(this, currentClientKey),
                    currentClientKey);

        } else {
            longTimeDifference = currentTime - defaultLifetime * 1000 - windowStart; // How
                                                                                     // far
                                                                                     // in
                                                                                     // the
                                                                                     // past
                                                                                     // is
                                                                                     // the
                                                                                     // authenticator
                                                                                     // is
                                                                                     // allowed
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[4] + longTimeDifference + strings[10]
                    + longTimeDifference / bucketWidth);
            if (longTimeDifference >= purgeThreshold) {
                purgeBuckets((int) (longTimeDifference / bucketWidth));
            }

            // The Authenticator is still in scope so lets check the cache
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[6] + currentClientKey.getTime().getTime());
            longTimeDifference = currentClientKey.getTime().getTime()
                    - windowStart;

            bucketNumber = bucketOffset(longTimeDifference) + currentBucket;
            bucketNumber = bucketNumber % bucketCount; // In case we have
                                                       // "wrapped around"
            ReplayKey keyval = new ReplayKey(this, currentClientKey);
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[8] + bucketNumber + strings[1]
                    + longTimeDifference);
            if (buckets[bucketNumber] != null) {
                if (buckets[bucketNumber].containsKey(keyval)) {
                    debug.out(Debug.OPTS_CAT_CONTEXT, strings[0] + keyval);
                    Authenticator oldAuth = (Authenticator) buckets[bucketNumber]
                            .get(keyval);
                    byte[] oldAuthData = null;
                    byte[] newAuthData = null;
                    try {
                        oldAuthData = oldAuth.asn1Encode();
                        newAuthData = currentClientKey.asn1Encode();
                    } catch (Asn1Exception ae) {

                    } catch (IOException ie) {

                    }
                    if (Arrays.equals(oldAuthData, newAuthData)) {
                        debug.out(Debug.OPTS_CAT_CONTEXT, strings[0] + keyval);
                        return true;
                    } else
                        return false;
                }
                buckets[bucketNumber].put(keyval, currentClientKey);
            } else {
                buckets[bucketNumber] = new HashMap();
                buckets[bucketNumber].put(keyval, currentClientKey);
            }
        } // end of else
        return false;
    }

    /**
     * Returns the name of the ReplayCache
     * 
     * @return The name of the ReplayCache
     */
    String getCacheName() {
        return cacheName;
    }

    private void registerCache() {
        cleaner.register(this.cacheName, this.currentTime);
    }

    /**
     * Returns the number of buckets between windowStart and the given
     * offset, which must fall inside the range covered by the buckets.
     */
    private int bucketOffset(long sinceWindowStart) throws GSSException {
        if (sinceWindowStart < 0
                || sinceWindowStart / bucketWidth >= bucketCount) {
            throw new GSSException(GSSException.FAILURE);
        }
        return (int) (sinceWindowStart / bucketWidth);
    }

    /**
     * purge We will purge buckets from currentBucket # to the bucket# specified
     * 
     * @param bucketsToPurge The number of buckets we want to purge does around
     *        to wrap around if needed.
     */
    private void purgeBuckets(int bucketsToPurge) {
        int numberOfBuckets;
        if (bucketsToPurge >= this.bucketCount)
            numberOfBuckets = this.bucketCount;
        else
            numberOfBuckets = bucketsToPurge;
        for (int i = 0; i < numberOfBuckets; i++) {
            int bucketToClear = (this.currentBucket + i) % this.bucketCount;
            if (buckets[bucketToClear] != null) {
                debug.out(Debug.OPTS_CAT_CONTEXT, strings[13] + bucketToClear + "");
                buckets[bucketToClear].clear(); // Just to be thorough,
                                                // probably not needed
                                                // though.
                buckets[bucketToClear] = null;
            }

        }
        if (bucketsToPurge >= this.bucketCount) {
            windowStart = currentTime - defaultLifetime * 1000;
            this.currentBucket = 0;
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[15] + windowStart);
        } else {
            windowStart += (bucketWidth * numberOfBuckets);
            this.currentBucket = (currentBucket + numberOfBuckets)
                    % this.bucketCount;
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[14] + this.currentBucket + strings[16]
                    + windowStart);
        }
    }

    static Debug getDebug() {
        return debug;
    }

    static HashMap getCacheMap() {
        return caches;
    }

    static HashMap[] getBuckets(ReplayCache rc) {
        return rc.buckets;
    }

    private static char[] decodeChars(String in) {

        char[] source = in.toCharArray();

        // Single-character strings carry an extra mask
        if (source.length == 1) {
            source[0] ^= (char) 0x40;
        }

        for (int i = 0; i < source.length; i++) {
            switch (i % 5) {
            case 0:
                source[i] ^= (char) 123;
                break;
            case 1:
                source[i] ^= (char) 100;
                break;
            case 2:
                source[i] ^= (char) 125;
                break;
            case 3:
                source[i] ^= (char) 76;
                break;
            case 4:
                source[i] ^= (char) 64;
                break;
            }
        }

        return source;
    }

    private static String decodeString(char[] source) {

        return new String(source).intern();
    }

}
