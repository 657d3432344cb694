/*
 * Adjusts one 8-byte DES key in place inside a longer array, chosen by its offset: first odd
 * parity on each byte, then the correction of a weak key.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.InvalidKeyException;

import javax.crypto.spec.DESKeySpec;

/**
 * Fixes one DES key of a key of several: odd parity on each byte, and the
 * correction of a weak or semi-weak key (RFC 3961, 6.2).
 */
final class DesKeyParity {

    private DesKeyParity() {
    }

    /**
     * Sets the parity of the eight bytes at the offset, and corrects the key
     * when it is weak: its last byte is exclusive-ored with 0xF0.
     */
    static void fix(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            // The low bit becomes the parity bit and is set when the upper seven bits hold an even
            // number of ones. So 0x00 becomes 0x01, 0x06 becomes 0x07, and both 0x02 and 0x03
            // become 0x02.
            int bits = key[i] & 0xfe;
            key[i] = (byte) (bits | ((Integer.bitCount(bits) & 1) == 0 ? 1 : 0));
        }
        try {
            if (DESKeySpec.isWeak(key, offset)) {
                // XOR with 0xF0 flips four bits of the last byte, so its odd parity survives the
                // correction.
                key[offset + 7] ^= (byte) 0xf0;
            }
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }
}
