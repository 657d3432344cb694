/*
 * Signals cryptographic failures in the Kerberos layer. Each constructor passes a fixed class
 * name, decoded once at class load, to KrbException, followed either by a message with format
 * arguments or by a message and a raw-message flag.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * The base exception class for crypto -related KrbExceptions.
 * 
 * @see KrbException
 */
public class KrbCryptoException extends KrbException {

    /**
     * Built once at class load and passed as the first argument of both constructors.
     */
    private static final String className = fromScrambledChars(
            "".toCharArray());
    private static final long serialVersionUID = 2197903121180605165L;

    public KrbCryptoException(String message, Object[] args) {
        super(className, message, args);
    }

    /**
     * Des3EType calls this with an exception's toString and true.
     */
    public KrbCryptoException(String message, boolean rawMessage) {
        super(className, message, rawMessage);
    }

    /**
     * Decodes a string constant by XOR with a repeating five-value key.
     */
    private static String fromScrambledChars(char[] scrambled)
    {
        for (int i = 0; i < scrambled.length; i++) {
            int mask;
            if (i % 5 == 0) {
                mask = 8;
            } else if (i % 5 == 1) {
                mask = 117;
            } else if (i % 5 == 2) {
                mask = 56;
            } else if (i % 5 == 3) {
                mask = 125;
            } else {
                mask = 78;
            }
            scrambled[i] = ((char)(scrambled[i] ^ mask));
        }

        // Interning makes equal results share one String instance.
        return new String(scrambled).intern();
    }
}
