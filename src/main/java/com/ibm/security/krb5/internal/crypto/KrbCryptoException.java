package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * The base exception class for crypto -related KrbExceptions.
 * 
 * @see KrbException
 */
public class KrbCryptoException extends KrbException {

    private static final String className = fromScrambledChars(
            "".toCharArray());
    private static final long serialVersionUID = 2197903121180605165L;

    public KrbCryptoException(String message, Object[] args) {
        super(className, message, args);
    }

    public KrbCryptoException(String message, boolean rawMessage) {
        super(className, message, rawMessage);
    }

    /**
     * Decodes a string constant by XOR with a repeating five-value key.
     */
    private static String fromScrambledChars(char[] scrambled)
    {
        for (int i = 0; i < scrambled.length; i++) {
            int toDo;
            if (i % 5 == 0) {
                toDo = 8;
            } else if (i % 5 == 1) {
                toDo = 117;
            } else if (i % 5 == 2) {
                toDo = 56;
            } else if (i % 5 == 3) {
                toDo = 125;
            } else {
                toDo = 78;
            }
            scrambled[i] = ((char)(scrambled[i] ^ toDo));
        }

        return new String(scrambled).intern();
    }
}
