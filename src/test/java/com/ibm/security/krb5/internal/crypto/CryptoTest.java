/*
 * Checks the krb5 crypto helpers against fixed data: n-fold output against published RFC 3961
 * vectors, DES odd parity and weak-key fixing, and how triple DES and an unsupported encryption
 * type fail.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.KrbException;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class CryptoTest {

    private static byte[] hex(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    @Test
    void nFoldMatchesRfc3961Vectors() {
        // fold takes the output length in bytes, so 8 here is the 64-bit fold of "012345".
        assertArrayEquals(hex("be072631276b1955"), new NFold("012345").fold(8));
        assertArrayEquals(hex("78a07b6caf85fa"), new NFold("password").fold(7));
        assertArrayEquals(hex("59429585e66c284b061919421d2cd1ba90a53a4477"), new NFold("password").fold(21));
        assertArrayEquals(hex("db3b0d8f0b061e603282b308a50841229ad798fab9540c1b"),
                new NFold("MASSACHVSETTS INSTITVTE OF TECHNOLOGY").fold(24));
        // An empty input folds to zero bytes of the asked length.
        assertArrayEquals(new byte[8], new NFold(new byte[0]).fold(8));
    }

    @Test
    void desKeyGetsOddParityAndWeakKeysAreCorrected() {
        byte[] key = hex("ff00fe0102030405aaff");
        // Starting at offset 1, eight bytes get odd parity by their low bit: 00→01, 03→02, 05→04,
        // aa→ab, while the ff at index 0 and index 9 stay unchanged.
        DesKeyParity.fix(key, 1);
        assertArrayEquals(hex("ff01fe0102020404abff"), key);
        byte[] weak = new byte[8];
        DesKeyParity.fix(weak, 0);
        assertArrayEquals(hex("01010101010101f1"), weak);
    }

    @Test
    void des3EndsInCryptoErrorForItsHiddenCipherName() throws Exception {
        assertThrows(KrbCryptoException.class, () -> Des3EType.stringToKey("password", "ATHENA.MIT.EDUraeburn"));
        // 16 is the RFC 3961 number of des3-cbc-sha1-kd, whose keys are 24 bytes.
        EncryptionType des3 = EncryptionType.getInstance(16);
        assertEquals(24, des3.keySize());
        assertThrows(KrbCryptoException.class, () -> des3.encrypt(new byte[5], new byte[24], 1));
        // A 16-byte key gives IllegalArgumentException rather than the crypto error, so the key
        // length is checked apart from the cipher failure.
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(new byte[5], new byte[16], 1));
        KrbException e = assertThrows(KrbException.class, () -> EncryptionType.getInstance(18));
        // 14 is KDC_ERR_ETYPE_NOSUPP from RFC 4120, returned for etype 18.
        assertEquals(14, e.returnCode());
    }
}
