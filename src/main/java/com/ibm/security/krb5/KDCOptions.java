/*
 * Records KDC option flags as 32 booleans indexed by bit number; KrbAsReqBuilder reads only the
 * forwardable, proxiable and renewable bits.
 */
package com.ibm.security.krb5;

/**
 * The KDC options of a ticket request (RFC 4120, 5.4.1), by bit number.
 */
public class KDCOptions {

    public static final int FORWARDABLE = 1;
    public static final int PROXIABLE = 3;
    public static final int RENEWABLE = 8;

    private final boolean[] bits = new boolean[32];

    public void set(int bit, boolean value) {
        // A bit outside 0..31 throws ArrayIndexOutOfBoundsException.
        bits[bit] = value;
    }

    public boolean get(int bit) {
        return bits[bit];
    }
}
