/*
 * The constructor parses at once and keeps the result. A GSS-framed token yields an outer
 * KrbMessage whose message is a nested KrbMessage for the inner bytes, while bare DER yields a
 * copy of those bytes. Parse errors become DEFECTIVE_TOKEN through defective, and MessageToken
 * reuses readLength.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.KRBError;

import java.io.IOException;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * A Kerberos message of the mechanism's context tokens: either a GSS token
 * (RFC 2743, 3.1: tag 0x60, length, mechanism OID, then the two-byte token id of
 * RFC 1964, 1.1) around a Kerberos message, or that Kerberos message itself.
 */
class KrbMessage {

    static final int AP_REQ = 1;
    static final int AP_REP = 2;
    static final int KRB_ERROR = 3;

    // the application tags of AP-REQ, AP-REP and KRB-ERROR (RFC 4120, 5.10)
    private static final int[] TAGS = { 0, 0x6e, 0x6f, 0x7e };

    private final int messageType;
    private final Object message;
    private KRBError krbError;

    /**
     * @param type the message type expected; a GSS token may also carry a KRB-ERROR instead
     */
    KrbMessage(int type, byte[] buf, int offset, int len) throws GSSException, KrbException, IOException {
        int end = offset + len;
        if (len < 2 || end > buf.length) {
            defective("the token is too short");
        }
        if ((buf[offset] & 0xff) == 0x60) {
            int[] pos = { offset + 1 };
            int innerEnd = readLength(buf, pos) + pos[0];
            // innerEnd is where the framed content ends; 0x06 is the DER tag of an OBJECT
            // IDENTIFIER.
            if (innerEnd > end || buf[pos[0]] != 0x06) {
                defective("the token has no mechanism OID");
            }
            pos[0]++;
            int oidLength = readLength(buf, pos);
            pos[0] += oidLength;
            // The OID is skipped, not compared, and the second byte of the token id must be zero.
            if (pos[0] + 2 > innerEnd || buf[pos[0] + 1] != 0) {
                defective("the token has no token id");
            }
            messageType = buf[pos[0]];
            // A KRB-ERROR is accepted in place of any expected type, so callers must check
            // getMessageType.
            if (messageType != type && messageType != KRB_ERROR) {
                defective("the token is of type " + messageType + " where " + type + " is expected");
            }
            // The nested message holds the Kerberos bytes after the token id; a KRB-ERROR is
            // parsed there, and this outer message's krbError stays null.
            message = new KrbMessage(messageType, buf, pos[0] + 2, innerEnd - pos[0] - 2);
        } else {
            messageType = type;
            byte[] der = Arrays.copyOfRange(buf, offset, end);
            // The range test runs first, so TAGS is never indexed out of bounds; TAGS is indexed
            // by type, so type 2 needs a first byte of 0x6f.
            if (type < AP_REQ || type > KRB_ERROR || (der[0] & 0xff) != TAGS[type]) {
                defective("not a Kerberos message of type " + type);
            }
            if (type == KRB_ERROR) {
                krbError = new KRBError(der);
            }
            message = der;
        }
    }

    private static void defective(String reason) throws GSSException {
        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, reason);
    }

    // a DER length at pos[0]; pos[0] is moved past it
    static int readLength(byte[] buf, int[] pos) throws GSSException {
        int first = buf[pos[0]++] & 0xff;
        if (first < 0x80) {
            return first;
        }
        // In the long form, the low seven bits of the first byte count the length bytes, so 0x82
        // 0x01 0x2c reads as 300; the 0xffffff check stops a further shift from overflowing the
        // int.
        int length = 0;
        for (int i = 0; i < (first & 0x7f); i++) {
            if (pos[0] >= buf.length || length > 0xffffff) {
                defective("bad length in the token");
            }
            length = (length << 8) | (buf[pos[0]++] & 0xff);
        }
        return length;
    }

    /**
     * Returns what the message carries: the Kerberos message (a KrbMessage) inside
     * a GSS token, or the DER encoding of a Kerberos message.
     */
    Object getMessage() {
        return message;
    }

    /**
     * Returns 1 for an AP-REQ, 2 for an AP-REP, 3 for a KRB-ERROR.
     */
    int getMessageType() {
        return messageType;
    }

    /**
     * Returns the KRB-ERROR, or null when the message is not one.
     */
    KRBError getKrbError() {
        return krbError;
    }
}
