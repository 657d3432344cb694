/*
 * Lets a replay cache detect a repeated authenticator by value: equals and hashCode use the same
 * three fields, so equal keys hash alike.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.internal.Authenticator;

import java.util.Objects;

/**
 * The key of an authenticator in a replay cache: its client, time and microseconds.
 */
final class ReplayKey {

    private final String cacheName;
    private final String client;
    private final long time;
    private final int cusec;

    ReplayKey(ReplayCache cache, Authenticator authenticator) {
        this.cacheName = cache.getCacheName();
        // String.valueOf turns a null client into "null", so equals never dereferences null.
        this.client = String.valueOf(authenticator.getClient());
        this.time = authenticator.getTime().getTime();
        this.cusec = authenticator.getMicroseconds();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ReplayKey)) {
            return false;
        }
        ReplayKey that = (ReplayKey) other;
        // The cache name is left out, so keys from two caches are equal when client and times
        // match; the name appears only in toString.
        return client.equals(that.client) && time == that.time && cusec == that.cusec;
    }

    @Override
    public int hashCode() {
        return Objects.hash(client, time, cusec);
    }

    @Override
    public String toString() {
        return cacheName + ": " + client + " " + time + "." + cusec;
    }
}
