/*
 * Returns fresh arrays of random bytes from one shared SecureRandom; a length of zero gives an
 * empty array, and a negative length throws NegativeArraySizeException.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random bytes for confounders and keys.
 */
public final class RandomBytes {

    private static final SecureRandom random = new SecureRandom();

    private RandomBytes() {
    }

    public static byte[] generate(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
