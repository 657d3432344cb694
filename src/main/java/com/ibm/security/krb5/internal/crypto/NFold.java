/*
 * Computes the RFC 3961 n-fold in one pass over the least common multiple of the input and output
 * lengths. Each byte of the rotated input copies is added into the output with carries, and the
 * end-around carry is applied last. The input is kept as its own array, so fold can be called
 * repeatedly with different lengths.
 */
package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961 (5.1): stretches or shrinks a byte string
 * to n bytes, each copy rotated 13 bits further, added with end-around carry.
 */
public final class NFold {

    private final byte[] input;

    public NFold(byte[] input) {
        this.input = input.clone();
    }

    /**
     * Folds the UTF-8 bytes of the string.
     */
    public NFold(String input) {
        this.input = input.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the input folded to the given number of bytes; an empty input folds to zeros.
     */
    public byte[] fold(int outBytes) {
        int inBytes = input.length;
        int inBits = inBytes << 3;
        byte[] out = new byte[outBytes];

        int a = outBytes;
        int b = inBytes;
        // Euclid's algorithm leaves gcd(outBytes, inBytes) in a; with 7 input bytes and 8 output
        // bytes the gcd is 1, so lcm is 56 and the input is repeated 8 times.
        while (b != 0) {
            int c = b;
            b = a % b;
            a = c;
        }
        // An empty input gives lcm 0, so the loop is skipped and the output stays all zeros.
        int lcm = (inBytes == 0) ? 0 : outBytes * inBytes / a;

        // from the last byte of the lcm-long string of rotated copies to the first
        int sum = 0;
        for (int i = lcm - 1; i >= 0; i--) {
            // the input bit that stands first in this byte of the rotated copy
            int msbit = (inBits - 1 + (inBits + 13) * (i / inBytes) + ((inBytes - i % inBytes) << 3)) % inBits;
            // hi and lo are the two neighbouring input bytes around msbit, read with wraparound;
            // shifting their 16-bit join right by (msbit & 7) + 1 picks the 8 bits that start
            // there.
            int hi = input[(inBytes - 1 - (msbit >>> 3)) % inBytes] & 0xff;
            int lo = input[(inBytes - (msbit >>> 3)) % inBytes] & 0xff;
            // Each output byte keeps the low 8 bits of sum, and the overflow carries into the
            // next-higher byte, which the loop visits next because it runs from the end.
            sum += ((hi << 8 | lo) >>> ((msbit & 7) + 1)) & 0xff;
            sum += out[i % outBytes] & 0xff;
            out[i % outBytes] = (byte) sum;
            sum >>>= 8;
        }
        // the end-around carry
        for (int i = outBytes - 1; sum != 0 && i >= 0; i--) {
            sum += out[i] & 0xff;
            out[i] = (byte) sum;
            sum >>>= 8;
        }
        return out;
    }
}
