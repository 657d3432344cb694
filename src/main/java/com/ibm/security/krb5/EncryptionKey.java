/*
 * Holds a Kerberos key's etype, key bytes and optional version number. The bytes are either given
 * directly or derived from a password and salt by the string-to-key routine of etype 16 or 17. The
 * array is copied on the way in and on the way out, so no caller ever shares it with the key.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.Aes128CtsHmacSha1Crypto;
import com.ibm.security.krb5.internal.crypto.Des3EType;

/**
 * A Kerberos key: its etype, bytes and key version number.
 */
public class EncryptionKey {

    private final int keyType;
    private final byte[] keyValue;
    private final Integer kvno;

    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        // The copy keeps later changes to the caller's array out of the key; a null array throws
        // NullPointerException here.
        this.keyValue = keyValue.clone();
        this.keyType = keyType;
        this.kvno = kvno;
    }

    /**
     * The key of the password and salt for aes128-cts-hmac-sha1-96 (17).
     */
    public EncryptionKey(String password, String salt) throws KrbException {
        this(password, salt, 17);
    }

    /**
     * The key of the password and salt for the etype, through the project's own
     * string-to-key of that encryption type: 16 (des3-cbc-sha1-kd) or 17.
     */
    public EncryptionKey(String password, String salt, int etype) throws KrbException {
        // Keys derived from a password carry no version number (null).
        this(stringToKey(password, salt, etype), etype, null);
    }

    private static byte[] stringToKey(String password, String salt, int etype) throws KrbException {
        switch (etype) {
            case 16:
                return Des3EType.stringToKey(password, salt);
            case 17:
                return Aes128CtsHmacSha1Crypto.stringToKeyWithSalt(password, salt);
            default:
                // Any etype other than 16 or 17 fails with code 14 before anything is derived, the
                // same code EncryptionType.getInstance uses.
                throw new KrbException(14, "encryption type " + etype + " is not supported");
        }
    }

    public byte[] getBytes() {
        return keyValue.clone();
    }

    public int getEType() {
        return keyType;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }
}
