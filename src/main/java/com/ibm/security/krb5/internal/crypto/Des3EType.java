/*
 * Implements a Kerberos triple-DES encryption type in which each message is enciphered under one
 * key and authenticated by HMAC-SHA1 under a second key, both derived from a 24-byte base key and
 * the message usage number. encrypt builds two five-byte constants from the usage and passes them
 * to deriveKey. It then prefixes an 8-byte random confounder, zero-pads to the 8-byte block,
 * enciphers, and appends a 20-byte HMAC of the unenciphered buffer. decrypt reverses this, checks
 * the HMAC and stores the plaintext in the decrypted field, which decryptedData returns. deriveKey
 * chains triple-DES passes over a folded constant to collect 21 raw bytes, and makeKey widens them
 * to a 24-byte key. stringToKey uses the same two steps to turn a password into a base key.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES encryption type with HMAC-SHA1 integrity and derived keys.
 */
public final class Des3EType extends EncryptionType {
    /**
     * Named usage numbers. The usage-taking encrypt and decrypt accept any int and write it
     * big-endian into the first four bytes of the derivation constant.
     */
    public static final int KD_AS_REQ_PA_ENC_TS = 1;
    public static final int KD_KDC_REP_TICKET = 2;
    public static final int KD_AS_REP_ENCPART = 3;
    public static final int KD_TGS_REQ_AD_SESSKEY = 4;
    public static final int KD_TGS_REQ_AD_SUBKEY = 5;
    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
    public static final int KD_TGS_REQ_AUTH = 7;
    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
    public static final int KD_AP_REQ_AUTH_CKSUM = 10;
    public static final int KD_AP_REQ_AUTH = 11;
    public static final int KD_AP_REP_ENCPART = 12;
    public static final int KD_KRB_PRIV_ENCPART = 13;
    public static final int KD_KRB_CRED_ENCPART = 14;
    public static final int KD_KRB_SAFE_CKSUM = 15;
    public static final int KD_APP_DATA_ENCRYPT = 16;
    public static final int KD_APP_DATA_CKSUM = 17;
    public static final int KD_KRB_ERROR_CKSUM = 18;
    public static final int KD_AD_KDCISSUED_CKSUM = 19;
    public static final int KD_AD_MTE = 20;
    public static final int KD_AD_ITE = 21;
    public static final int KD_GSS_DES_WRAP = 22;
    public static final int KD_GSS_DES_MIC = 23;
    public static final int KD_GSS_DES_SEQ = 24;
    /**
     * Plaintext from the latest successful decrypt on this instance; null until then, and left as
     * it was when a later decrypt throws.
     */
    private byte[] decrypted = null;

    /**
     * Values for the fifth byte of the five-byte derivation constant: decrypt and encrypt use
     * KD_ENCRYPTION for the cipher key and KD_INTEGRITY for the HMAC key.
     */
    public static final byte KD_CHECKSUM = -103;
    public static final byte KD_ENCRYPTION = -86;
    public static final byte KD_INTEGRITY = 85;
    /**
     * Twenty-four bytes hold three 8-byte DES keys; makeKey builds them from 21 raw bytes, that
     * is, three groups of 7.
     */
    public static final int KEY_SIZE = 24;
    public static final int NFOLD_SIZE = 21;
    public static final int BLOCK_SIZE = 8;
    public static final int SHA1_DIGEST_SIZE = 20;
    /**
     * Second derivation constant used by stringToKey; being exactly one block long, deriveKey uses
     * it without folding.
     */
    private static final byte[] KERBEROS = { 'k', 'e', 'r', 'b', 'e', 'r', 'o', 's' };
    /**
     * Substituted whenever a caller passes a null IV, in encrypt, decrypt and des3encrypt alike.
     */
    private static final byte[] ZERO_IV = { 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Prefix placed on every debug message this class writes.
     */
    private static String DES3 = fromScrambledChars(
            toScrambledChars(""));
    /**
     * Text looked up by index in the methods below. strings[6] is the Cipher transformation,
     * strings[3] the cipher key algorithm, strings[26] and strings[25] the Mac algorithm and its
     * key algorithm, and strings[8] the charset in deriveKey(String); the rest are error and debug
     * text.
     */
    private static String[] strings = { fromScrambledChars(toScrambledChars("")),
            fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
            fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
            fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
            fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
            fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
            fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
            fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
            fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
            fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
            fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
            fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
            fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
            fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
            fromScrambledChars(toScrambledChars("")) };

    public int eType()
    {
        return 16;
    }

    /**
     * Ignores its argument and returns what the last successful decrypt stored, or null if none
     * has succeeded.
     */
    public final byte[] decryptedData(byte[] input)
    {
        return this.decrypted;
    }

    /**
     * Length of the random prefix that encrypt adds and decrypt strips.
     */
    public int confounderSize()
    {
        return 8;
    }

    public int minimumPadSize()
    {
        return 0;
    }

    public int blockSize()
    {
        return BLOCK_SIZE;
    }

    public byte[] calculateChecksum(byte[] basekey, int usage)
            throws KrbCryptoException
    {
        return null;
    }

    public int checksumSize()
    {
        return -1;
    }

    public int checksumType()
    {
        return -1;
    }

    public int keyType()
    {
        return 16;
    }

    public int keySize()
    {
        return KEY_SIZE;
    }

    /**
     * Throws an unsupported-operation error; only the overloads that take a usage number do any
     * work.
     */
    public final byte[] encrypt(byte[] plaintext, byte[] iv, byte[] key)
            throws KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(strings[0]);
        return null;
    }

    public final void decrypt(byte[] f2, byte[] xkey, byte[] f1)
            throws KrbApErrException, KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(strings[0]);
    }

    public final byte[] encrypt(byte[] plaintext, byte[] key)
            throws KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(strings[0]);
        return null;
    }

    public final void decrypt(byte[] ciphertext, byte[] key)
            throws KrbApErrException, KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(strings[0]);
    }

    /**
     * Passes a null IV, which the four-argument form replaces with ZERO_IV.
     */
    public final void decrypt(byte[] ciphertext, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException
    {
        decrypt(ciphertext, key, null, usage);
    }

    /**
     * Expects the enciphered blocks followed by a 20-byte HMAC. A 9-byte plaintext from encrypt
     * gives 8+9+7=24 enciphered bytes plus 20, 44 in all: 24 are deciphered, the HMAC is
     * recomputed over all 24, and dropping the first 8 leaves 16, the 9 original bytes and 7
     * padding zeros that are kept.
     */
    public final void decrypt(byte[] ciphertext, byte[] key, byte[] iv, int usage)
            throws KrbApErrException, KrbCryptoException
    {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            new Krb5Debug(strings[4] +
                    Thread.currentThread().getName() + strings[5]).out(Krb5Debug.CRYPTO,
                    DES3 + strings[21] + usage);
        }
        // Rejects a null input, a null key, a key that is not 24 bytes, or a non-null IV that is
        // not 8 bytes.
        checkInputs(ciphertext, key, iv, usage);

        // Anything shorter cannot hold the trailing HMAC.
        if (ciphertext.length < SHA1_DIGEST_SIZE) {
            I18NException.throwIllegalArgumentException(strings[22]);
        }

        if (iv == null) {
            iv = ZERO_IV;
        }

        byte[] encryptionKey = null;
        byte[] integrityKey = null;

        try
        {
            // Bytes 0 to 3 take the usage big-endian and byte 4 is set per key below. Usage 11
            // gives 00 00 00 0B, then AA for the cipher key and 55 for the HMAC key. Five bytes
            // are not one block, so deriveKey folds the constant to 8.
            byte[] constant = new byte[5];
            intToBytesMSBF(usage, constant);

            int encryptedLength = ciphertext.length - SHA1_DIGEST_SIZE;

            byte[] encrypted = new byte[encryptedLength];
            System.arraycopy(ciphertext, 0, encrypted, 0, encryptedLength);

            byte[] checksum = new byte[SHA1_DIGEST_SIZE];
            System.arraycopy(ciphertext, encryptedLength, checksum, 0, SHA1_DIGEST_SIZE);

            constant[4] = KD_ENCRYPTION;
            encryptionKey = deriveKey(key, constant);
            // The same helper deciphers here because of the mode argument.
            byte[] decryptedBlocks = des3encrypt(encrypted, iv, encryptionKey, Cipher.DECRYPT_MODE);

            constant[4] = KD_INTEGRITY;
            integrityKey = deriveKey(key, constant);
            // The HMAC covers the deciphered confounder, plaintext and padding, which is the same
            // buffer encrypt hashed before enciphering.
            byte[] computedChecksum = hmacSha1(decryptedBlocks, integrityKey);

            // The comparison takes the same time whatever bytes differ. A mismatch throws error
            // code 31 and leaves decrypted unchanged.
            if (!MessageDigest.isEqual(computedChecksum, checksum)) {
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    Krb5Debug debug = new Krb5Debug(strings[4] +
                            Thread.currentThread().getName() + strings[5]);
                    debug.out(Krb5Debug.CRYPTO, DES3 + strings[20]);

                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    debug.out(Krb5Debug.CRYPTO, DES3 + strings[19] + hexDumpEncoder.encodeBuffer(checksum));
                }

                throw new KrbApErrException(31);
            }

            // Runs only after the HMAC has matched, and rejects a deciphered buffer too short to
            // contain the confounder.
            if (decryptedBlocks.length < 8) {
                throw new KrbApErrException(31, strings[18], null);
            }

            // strip the confounder
            byte[] plaintext = new byte[decryptedBlocks.length - 8];
            System.arraycopy(decryptedBlocks, 8, plaintext, 0, plaintext.length);
            this.decrypted = plaintext;

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(strings[4] +
                        Thread.currentThread().getName() + strings[5]);
                debug.out(Krb5Debug.CRYPTO, DES3 + strings[17]);
            }
        }
        catch (KrbCryptoException | KrbApErrException e) {
            // Kerberos exceptions pass through unchanged; anything else is wrapped with its
            // toString as a raw message.
            throw e;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        finally {
            // Both derived keys are wiped whether the method returns or throws; the caller's base
            // key is not touched.
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte)0);
            }
            if (integrityKey != null)
                Arrays.fill(integrityKey, (byte)0);
        }
    }

    public final byte[] encrypt(byte[] plaintext, byte[] key, int usage)
            throws KrbCryptoException
    {
        // Passes a null IV, which the four-argument form replaces with ZERO_IV.
        return encrypt(plaintext, key, null, usage);
    }

    public final byte[] encrypt(byte[] plaintext, byte[] key, byte[] iv, int usage)
            throws KrbCryptoException
    {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            new Krb5Debug(strings[4] +
                    Thread.currentThread().getName() + strings[5]).out(Krb5Debug.CRYPTO,
                    DES3 + strings[9] + usage);
        }

        // Uses the same checks as decrypt, with the plaintext in the first slot. An empty
        // plaintext is allowed and yields 8 enciphered bytes plus the 20-byte HMAC.
        checkInputs(plaintext, key, iv, usage);

        if (iv == null) {
            iv = ZERO_IV;
        }

        byte[] encryptionKey = null;
        byte[] integrityKey = null;

        try
        {
            byte[] constant = new byte[5];
            intToBytesMSBF(usage, constant);

            constant[4] = KD_ENCRYPTION;
            encryptionKey = deriveKey(key, constant);
            constant[4] = KD_INTEGRITY;
            integrityKey = deriveKey(key, constant);

            // For 13 bytes: 13 % 8 = 5, so the pad is 3 and the buffer is 8+13+3=24 bytes. A
            // multiple of 8 gets no pad.
            int padLength = 0;
            if (plaintext.length % BLOCK_SIZE != 0) {
                padLength = BLOCK_SIZE - plaintext.length % BLOCK_SIZE;
            }

            // A fresh 8-byte confounder is generated on each call and placed ahead of the
            // plaintext.
            byte[] confounder = RandomBytes.generate(8);

            byte[] padded = new byte[confounder.length + plaintext.length + padLength];
            System.arraycopy(confounder, 0, padded, 0,
                    confounder.length);
            System.arraycopy(plaintext, 0, padded,
                    confounder.length, plaintext.length);
            // The tail after the plaintext becomes the zero padding that decrypt hands back as
            // part of its plaintext.
            if (padLength != 0) {
                Arrays.fill(padded, plaintext.length + confounder.length,
                        padded.length, (byte)0);
            }

            byte[] encrypted = des3encrypt(padded, iv, encryptionKey, Cipher.ENCRYPT_MODE);
            // The HMAC is taken over the unenciphered buffer, not over the ciphertext.
            byte[] checksum = hmacSha1(padded, integrityKey);

            // The output is the ciphertext followed by the 20-byte HMAC, so its length is the
            // padded length plus 20.
            byte[] output = new byte[encrypted.length + checksum.length];
            System.arraycopy(encrypted, 0, output, 0, encrypted.length);
            System.arraycopy(checksum, 0, output,
                    encrypted.length, checksum.length);

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(strings[4] +
                        Thread.currentThread().getName() + strings[5]);
                debug.out(Krb5Debug.CRYPTO, DES3 + strings[10]);

                debug.out(Krb5Debug.CRYPTO, output);
            }

            return output;
        } catch (KrbCryptoException e) {
            // Only KrbCryptoException passes through unchanged; other exceptions are wrapped with
            // their toString.
            throw e;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        finally
        {
            // Both derived keys are wiped on success and on failure.
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte)0);
            }
            if (integrityKey != null)
                Arrays.fill(integrityKey, (byte)0);
        }
    }

    /**
     * The first parameter receives the plaintext when called from encrypt. A null IV is accepted
     * because the callers replace it with ZERO_IV.
     */
    private void checkInputs(byte[] ciphertext, byte[] key, byte[] iv, int usage)
    {
        if (ciphertext == null) {
            I18NException.throwIllegalArgumentException(strings[15]);
        }

        if (key == null) {
            I18NException.throwIllegalArgumentException(strings[14]);
        }

        if (key.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(strings[16],
                    new Integer[] { new Integer(KEY_SIZE), new Integer(key.length) });
        }

        if ((iv != null) && (iv.length != BLOCK_SIZE))
            I18NException.throwIllegalArgumentException(strings[13], new Integer[] {
                    new Integer(BLOCK_SIZE), new Integer(iv.length) });
    }

    /**
     * Runs a single Cipher pass in whichever mode is given, so it both enciphers and deciphers.
     * The transformation comes from strings[6], a new SecureRandom is passed to init, and any
     * exception from the provider becomes a KrbCryptoException.
     */
    public static final byte[] des3encrypt(byte[] plaintext, byte[] iv, byte[] key, int mode)
            throws KrbCryptoException
    {
        try
        {
            Cipher cipher = Cipher.getInstance(strings[6]);
            SecretKeySpec skeySpec = new SecretKeySpec(key, strings[3]);

            if (iv == null) {
                iv = ZERO_IV;
            }

            cipher.init(mode, skeySpec, new IvParameterSpec(iv), new SecureRandom());

            byte[] result = cipher.doFinal(plaintext);

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(strings[4] +
                        Thread.currentThread().getName() + strings[5]);
                debug.out(Krb5Debug.CRYPTO, DES3 + strings[2]);
            }

            return result;
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Returns a 20-byte HMAC of data under key. A result of any other length is rejected, with
     * both lengths as message arguments.
     */
    static final byte[] hmacSha1(byte[] data, byte[] key)
            throws KrbCryptoException
    {
        byte[] hmac = null;
        try {
            Mac mac = Mac.getInstance(strings[26]);
            mac.init(new SecretKeySpec(key, strings[25]));
            mac.update(data);
            hmac = mac.doFinal();
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }

        if (hmac.length != SHA1_DIGEST_SIZE) {
            throw new KrbCryptoException(strings[24], new Integer[] {
                    new Integer(hmac.length), new Integer(SHA1_DIGEST_SIZE) });
        }

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(strings[4] +
                    Thread.currentThread().getName() + strings[5]);
            debug.out(Krb5Debug.CRYPTO, DES3 + strings[23]);
            debug.out(Krb5Debug.CRYPTO, hmac);
        }

        return hmac;
    }

    /**
     * Writes the int big-endian into bytes[0..3] and leaves later bytes alone, so callers can set
     * byte 4 separately; the array needs at least four elements. For example, 0x0102030A becomes
     * 01 02 03 0A.
     */
    static final void intToBytesMSBF(int integer, byte[] bytes)
    {
        bytes[0] = ((byte)(integer >>> 24));
        bytes[1] = ((byte)(integer >>> 16));
        bytes[2] = ((byte)(integer >>> 8));
        bytes[3] = ((byte)integer);
    }

    /**
     * Same order into a new 4-byte array; deriveKey(byte[], int) folds that array to 8 bytes.
     */
    private static final byte[] intToBytesMSBF(int integer)
    {
        byte[] bytes = new byte[4];
        bytes[0] = ((byte)(integer >>> 24));
        bytes[1] = ((byte)(integer >>> 16));
        bytes[2] = ((byte)(integer >>> 8));
        bytes[3] = ((byte)integer);
        return bytes;
    }

    /**
     * Rejects a null password. It folds the password to 21 bytes and widens them with makeKey into
     * a 24-byte base key, then derives the final key from it with the KERBEROS constant.
     */
    public static final byte[] stringToKey(String password)
            throws KrbCryptoException
    {
        if (password == null) {
            I18NException.throwIllegalArgumentException(strings[1]);
        }

        byte[] key = makeKey(new NFold(password).fold(NFOLD_SIZE));

        key = deriveKey(key, KERBEROS);

        return key;
    }

    public static final byte[] stringToKey(String password, String salt)
            throws KrbCryptoException
    {
        // The salt is appended to the password; a null salt means the password is used alone.
        if (salt != null)
            return stringToKey(password + salt);
        return stringToKey(password);
    }

    /**
     * Encodes the constant in the charset named by strings[8], falling back to the platform
     * default when that encoding throws.
     */
    public static final byte[] deriveKey(byte[] keyin, String constant)
            throws KrbCryptoException
    {
        if (constant == null) {
            I18NException.throwIllegalArgumentException(strings[7]);
        }

        byte[] bytes = null;
        try {
            bytes = constant.getBytes(strings[8]);
        }
        catch (Exception e) {
            bytes = constant.getBytes();
        }

        return deriveKey(keyin, bytes);
    }

    public static final byte[] deriveKey(byte[] keyin, int constant)
            throws KrbCryptoException
    {
        // The int becomes 4 big-endian bytes, which the byte-array form folds to one block.
        return deriveKey(keyin, intToBytesMSBF(constant));
    }

    /**
     * The base key must be exactly 24 bytes. An 8-byte constant is used as is; any other length is
     * folded to 8 bytes by NFold.
     */
    public static final byte[] deriveKey(byte[] basekey, byte[] constant)
            throws KrbCryptoException
    {
        if (basekey == null) {
            I18NException.throwIllegalArgumentException(strings[14]);
        }

        if (constant == null) {
            I18NException.throwIllegalArgumentException(strings[7]);
        }

        if (basekey.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(strings[16],
                    new Integer[] { new Integer(KEY_SIZE), new Integer(basekey.length) });
        }

        byte[] key = null;
        byte[] plaintext = null;

        byte[] rawkey = new byte[NFOLD_SIZE];

        if (constant.length == BLOCK_SIZE) {
            plaintext = new byte[BLOCK_SIZE];
            System.arraycopy(constant, 0, plaintext, 0, BLOCK_SIZE);
        } else {
            plaintext = new NFold(constant).fold(BLOCK_SIZE);
        }

        // chain DES3 encryptions until 21 bytes of raw key material are collected
        int pos;
        for (pos = 0; pos < NFOLD_SIZE; pos += BLOCK_SIZE) {
            // The null IV becomes ZERO_IV, so each pass enciphers one block under the base key.
            key = des3encrypt(plaintext, null, basekey, Cipher.ENCRYPT_MODE);

            // Trace: at pos 0 and 8 a full block is copied and fed back as the next input. At pos
            // 16 only 5 bytes remain, so 5 bytes of the third block are taken and the loop ends,
            // giving 8+8+5=21.
            if (NFOLD_SIZE - pos <= BLOCK_SIZE) {
                System.arraycopy(key, 0, rawkey, pos, NFOLD_SIZE - pos);
                break;
            }

            System.arraycopy(key, 0, rawkey, pos, BLOCK_SIZE);

            System.arraycopy(key, 0, plaintext, 0, BLOCK_SIZE);
        }

        // The intermediate blocks are wiped before the result is built.
        Arrays.fill(plaintext, (byte)0);
        Arrays.fill(key, (byte)0);

        // Widens the 21 collected bytes into the 24-byte derived key.
        byte[] derived = makeKey(rawkey);

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(strings[4] +
                    Thread.currentThread().getName() + strings[5]);
            debug.out(Krb5Debug.CRYPTO, DES3 + strings[27]);
        }

        return derived;
    }

    private static final byte[] makeKey(byte[] rawkey)
    {
        if (rawkey == null) {
            I18NException.throwIllegalArgumentException(strings[12]);
        }

        // Accepts exactly 21 bytes, which the loop below splits into three groups of 7.
        if (rawkey.length != NFOLD_SIZE) {
            I18NException.throwIllegalArgumentException(strings[11],
                    new Integer[] { new Integer(rawkey.length),
                    new Integer(NFOLD_SIZE) });
        }

        byte[] key = new byte[KEY_SIZE];

        // expand each 7-byte group to 8 bytes, the eighth byte collecting the low bits
        for (int i = 0; i < 3; i++) {
            System.arraycopy(rawkey, i * 7, key, i * 8, 7);
            // Bit 0 of each of the group's seven bytes moves into bits 1 to 7 of the eighth byte,
            // leaving its bit 0 clear. If only the first byte of a group is odd, the eighth byte
            // is 0x02.
            key[(i * 8 + 7)] = ((byte)((key[(i * 8)] & 0xFF & 0x1) << 1 |
                    (key[(i * 8 + 1)] & 0xFF & 0x1) << 2 | (key[(i * 8 +
                    2)] & 0xFF & 0x1) << 3 | (key[(i * 8 + 3)] & 0xFF & 0x1) <<
                    4 | (key[(i * 8 + 4)] & 0xFF & 0x1) << 5 | (key[(i *
                    8 + 5)] & 0xFF & 0x1) << 6 | (key[(i * 8 + 6)] & 0xFF & 0x1) <<
                    7));

            // Called once per group, with that group's offset, after its eighth byte is filled.
            DesKeyParity.fix(key, i * 8);
        }

        return key;
    }

    /**
     * First decoding step of a string constant: a single character is XORed with 0x37.
     */
    private static char[] toScrambledChars(String unscrambled)
    {
        char[] chars = unscrambled.toCharArray();
        // Only a one-character input is altered; any other length returns its characters
        // unchanged.
        if (chars.length < 2) {
            if (chars.length != 0) {
                chars[0] = ((char)(chars[0] ^ '7'));
            }
        }
        return chars;
    }

    /**
     * Second decoding step of a string constant: XOR with a repeating five-value key.
     */
    private static String fromScrambledChars(char[] scrambled)
    {
        for (int i = 0; i < scrambled.length; i++) {
            int mask;
            // Index mod 5 selects the mask; for example, index 7 gives 2 and so uses 'A'.
            if (i % 5 == 0) {
                mask = 6;
            } else if (i % 5 == 1) {
                mask = 22;
            } else if (i % 5 == 2) {
                mask = 'A';
            } else if (i % 5 == 3) {
                mask = 'L';
            } else {
                mask = '7';
            }
            scrambled[i] = ((char)(scrambled[i] ^ mask));
        }

        // Interning makes equal results share one String instance.
        return new String(scrambled).intern();
    }
}
