/*
 * A subclass supplies the token bytes through readToken. decodeToken checks the framing against
 * the expected OID, token type and version, reads the sequence number in the configured byte
 * order, and decrypts the rest with the acceptor key when privacy is asked. Any framing mismatch
 * becomes DEFECTIVE_TOKEN, and a decryption failure becomes BAD_MIC.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.EncryptionType;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A per-message token of the mechanism, read by the acceptor: the GSS framing
 * (tag 0x60, length, the mechanism's OID), the token id (its type and version),
 * an eight-byte sequence number, then the data, encrypted when the message
 * property asks for privacy.
 */
abstract class MessageToken {

    // the key usage of data sealed by the initiator (RFC 4121, 2)
    private static final int KG_USAGE_INITIATOR_SEAL = 24;

    int tokenType;

    private final byte[] oid;
    private final MessageProp msgProp;
    private final int version;
    private final boolean lsb;
    private final EncryptionKey acceptKey;

    /**
     * @param tokenId the type of token that is read
     * @param oid the DER encoding of the mechanism's OID
     * @param lsb whether the sequence number comes least significant byte first
     * @param acceptKey the acceptor's key, for sealed data
     */
    MessageToken(int tokenId, byte[] oid, MessageProp msgProp, int version, boolean lsb, EncryptionKey acceptKey)
            throws GSSException {
        this.tokenType = tokenId;
        this.oid = oid;
        this.msgProp = msgProp;
        this.version = version;
        this.lsb = lsb;
        this.acceptKey = acceptKey;
    }

    abstract TokenMessage readToken() throws GSSException;

    TokenMessage decodeToken(byte[] token) throws GSSException {
        int[] start = { 1 };
        // The length after the tag must cover exactly the rest of the token, and at least the OID,
        // two id bytes and eight sequence bytes must follow it.
        if (token.length < 2 || (token[0] & 0xff) != 0x60
                || KrbMessage.readLength(token, start) != token.length - start[0]
                || !Arrays.equals(Arrays.copyOfRange(token, start[0], start[0] + oid.length), oid)
                || token.length < start[0] + oid.length + 2 + 8) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "not a token of this mechanism");
        }
        int pos = start[0] + oid.length;
        if (token[pos] != tokenType || token[pos + 1] != version) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "token id {0} {1} where {2} {3} is expected",
                    new Object[] { token[pos], token[pos + 1], tokenType, version });
        }
        pos += 2;
        long sequenceNumber = 0;
        for (int i = 0; i < 8; i++) {
            // With lsb the last byte is shifted in first and so ends up most significant: bytes 01
            // 00 00 00 00 00 00 00 give 1, or 0x0100000000000000 without lsb.
            int b = token[pos + (lsb ? 7 - i : i)] & 0xff;
            sequenceNumber = (sequenceNumber << 8) | b;
        }
        byte[] data = Arrays.copyOfRange(token, pos + 8, token.length);
        // A null msgProp means no decryption, so the data stays as read.
        if (msgProp != null && msgProp.getPrivacy()) {
            try {
                EncryptionType etype = EncryptionType.getInstance(acceptKey.getEType());
                etype.decrypt(data, acceptKey.getBytes(), KG_USAGE_INITIATOR_SEAL);
                data = etype.decryptedData(data);
            } catch (KrbException e) {
                // A KrbException from either step becomes BAD_MIC, with its return code as the
                // minor status.
                I18NException.throwGSSException(GSSException.BAD_MIC, e.returnCode(), e.toString());
            }
        }
        return new TokenMessage(sequenceNumber, data);
    }
}
