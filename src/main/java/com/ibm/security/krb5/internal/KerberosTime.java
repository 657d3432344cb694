/*
 * Wraps a millisecond timestamp; Authenticator passes it unchanged to Kerby's time type when
 * encoding.
 */
package com.ibm.security.krb5.internal;

/**
 * A Kerberos time (RFC 4120, 5.2.3), in milliseconds since the epoch.
 */
public class KerberosTime {

    private final long time;

    public KerberosTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
