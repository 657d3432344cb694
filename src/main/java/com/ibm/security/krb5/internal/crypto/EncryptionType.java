/*
 * Abstract base for Kerberos encryption types. getInstance maps an etype number to a new Des3EType
 * or Aes128CtsHmacSha1Crypto, and callers then use its size queries, checksum and encrypt/decrypt
 * overloads. Encryption returns a new array, while decryption returns nothing and leaves its
 * plaintext to be fetched with decryptedData. A decrypt call must therefore come before
 * decryptedData on the same instance. Every getInstance call builds a fresh object, so this
 * decrypted state is never shared between callers of getInstance.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * An encryption type of Kerberos (RFC 3961): its sizes, and encryption and
 * decryption with a key, for a key usage.
 */
public abstract class EncryptionType {

    /**
     * Returns the encryption type for an etype number: 16 (des3-cbc-sha1-kd)
     * or 17 (aes128-cts-hmac-sha1-96).
     *
     * @exception KrbException for any other etype (KDC_ERR_ETYPE_NOSUPP)
     */
    public static EncryptionType getInstance(int eType) throws KrbException {
        switch (eType) {
            case 16:
                return new Des3EType();
            case 17:
                return new Aes128CtsHmacSha1Crypto();
            default:
                // Code 14 is the same one EncryptionKey uses when it meets an etype other than 16
                // or 17.
                throw new KrbException(14, "encryption type " + eType + " is not supported");
        }
    }

    public abstract int eType();

    /**
     * Returns the plaintext of the last decryption.
     */
    public abstract byte[] decryptedData(byte[] data);

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException;

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] iv, int usage)
            throws KrbApErrException, KrbCryptoException;
}
