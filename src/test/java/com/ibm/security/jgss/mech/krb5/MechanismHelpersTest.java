/*
 * Tests helpers of the Kerberos mechanism with hand-built GSS tokens. gssToken frames an OID and
 * body parts the way RFC 2743 describes. Krb5TokenErrorUtil reads the error carried in such a
 * token, ReplayCache and CacheCleaner track authenticators already seen, and StreamWrapToken reads
 * a wrap token from a stream, including one that arrives in pieces.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.type.base.KrbError;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

class MechanismHelpersTest {

    /**
     * DER of the Kerberos OID, placed at the front of every token body built here.
     */
    private static final byte[] OID = oidDer();

    private static byte[] oidDer() {
        try {
            return new Oid("1.2.840.113554.1.2.2").getDER();
        } catch (GSSException e) {
            throw new IllegalStateException(e);
        }
    }

    // RFC 2743, 3.1: 0x60, the length, the mechanism OID, then the body
    private static byte[] gssToken(byte[]... parts) {
        // The body is the OID followed by each part in order; the length written in front covers
        // all of it.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(OID);
        for (byte[] part : parts) {
            body.writeBytes(part);
        }
        ByteArrayOutputStream token = new ByteArrayOutputStream();
        token.write(0x60);
        // Bodies over 127 bytes get the long form 0x81 and then one length byte, so a 130-byte
        // body starts 60 81 82. Only the low eight bits of the size are written, which limits
        // bodies to 255 bytes.
        if (body.size() > 127) {
            token.write(0x81);
        }
        token.write(body.size());
        token.writeBytes(body.toByteArray());
        return token.toByteArray();
    }

    @Test
    void tokenErrorUtilReadsTheKrbErrorOfAToken() throws Exception {
        KrbError error = new KrbError();
        error.setErrorCode(KrbErrorCode.KDC_ERR_PREAUTH_FAILED);
        error.setEtext("pre-authentication failed");
        error.setEdata(new byte[] { 1, 2, 3 });
        error.setStime(org.apache.kerby.kerberos.kerb.type.KerberosTime.now());
        error.setRealm("EXAMPLE.COM");
        error.setSname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName("krbtgt/EXAMPLE.COM"));
        // Token id bytes 3,0 precede the encoded KRB-ERROR, and the util reports 24 for the code
        // set above.
        byte[] token = gssToken(new byte[] { 3, 0 }, error.encode());

        Krb5TokenErrorUtil util = new Krb5TokenErrorUtil(token, 0, token.length);
        assertTrue(util.isErrorToken());
        assertEquals(24, util.getErrorCode());
        assertEquals("pre-authentication failed", util.getErrorString());
        assertArrayEquals(new byte[] { 1, 2, 3 }, util.getEData());

        // A token with id 2,0 is read but is not an error token; one with id 1,0 is refused
        // outright, and so is the error token cut short at 20 bytes.
        byte[] apRep = gssToken(new byte[] { 2, 0 }, new byte[] { 0x6f, 0 });
        assertFalse(new Krb5TokenErrorUtil(apRep, 0, apRep.length).isErrorToken());
        byte[] apReq = gssToken(new byte[] { 1, 0 }, new byte[] { 0x6e, 0 });
        assertThrows(Exception.class, () -> new Krb5TokenErrorUtil(apReq, 0, apReq.length));
        assertThrows(Exception.class, () -> new Krb5TokenErrorUtil(token, 0, 20));
    }

    @Test
    void replayCacheKnowsAnAuthenticatorSeenBefore() throws Exception {
        // The cache is looked up by service name, and its clock is pinned so the timestamps below
        // count as current.
        ReplayCache cache = ReplayCache.getCache("host/server@EXAMPLE.COM");
        long now = System.currentTimeMillis();
        cache.setCurrentTime(new KerberosTime(now));
        PrincipalName alice = new PrincipalName("alice@EXAMPLE.COM");

        // The same client, time and 123 seen a second time is a replay; 124 differs, so it is new.
        assertFalse(cache.isReplay(new Authenticator(alice, new KerberosTime(now), 123)));
        assertTrue(cache.isReplay(new Authenticator(alice, new KerberosTime(now), 123)));
        assertFalse(cache.isReplay(new Authenticator(alice, new KerberosTime(now), 124)));

        // once past its lifetime, the cleaner forgets it
        CacheCleaner cleaner = new CacheCleaner(600);
        cleaner.register("host/server@EXAMPLE.COM", now + 3600 * 1000);
        cleaner.purge();
        assertFalse(cache.isReplay(new Authenticator(alice, new KerberosTime(now), 123)));
    }

    @Test
    void streamWrapTokenReadsAWrapTokenOnly() throws Exception {
        // Wrap token id 2,1, an 8-byte header whose first byte 5 comes back as the sequence
        // number, then the payload "hello".
        byte[] token = gssToken(new byte[] { 2, 1 }, new byte[] { 5, 0, 0, 0, 0, 0, 0, 0 }, "hello".getBytes());
        MessageProp plain = new MessageProp(0, false);

        TokenMessage message = new StreamWrapToken(2, OID, new ByteArrayInputStream(token), plain, 1, true, null)
                .readToken();
        assertEquals(5, message.getSequenceNumber());
        assertEquals("hello", new String(message.getData()));
        // a token that arrives in two pieces is read whole
        SequenceInputStream pieces = new SequenceInputStream(new ByteArrayInputStream(Arrays.copyOf(token, 6)),
                new ByteArrayInputStream(Arrays.copyOfRange(token, 6, token.length)));
        assertEquals("hello", new String(new StreamWrapToken(2, OID, pieces, plain, 1, true, null).readToken().getData()));

        // Built with 1 instead of 2 as its first argument, the reader refuses this token.
        assertThrows(GSSException.class,
                () -> new StreamWrapToken(1, OID, new ByteArrayInputStream(token), plain, 1, true, null).readToken());
        byte[] otherMech = token.clone();
        // Index 4 is the first content byte of the OID after 0x60, the length, the OID tag and the
        // OID length, so the mechanism no longer matches and the token is DEFECTIVE_TOKEN.
        otherMech[4]++;
        assertEquals(GSSException.DEFECTIVE_TOKEN, assertThrows(GSSException.class, () -> new StreamWrapToken(2,
                OID, new ByteArrayInputStream(otherMech), plain, 1, true, null).readToken()).getMajor());
        // sealed data is decrypted with the acceptor's key; des3's cipher name is hidden
        EncryptionKey des3 = new EncryptionKey(new byte[24], 16, 1);
        // A confidential read with all-zero header and body, decrypted with the key given last,
        // fails with a GSSException.
        byte[] sealed = gssToken(new byte[] { 2, 1 }, new byte[8], new byte[32]);
        assertThrows(GSSException.class, () -> new StreamWrapToken(2, OID, new ByteArrayInputStream(sealed),
                new MessageProp(0, true), 1, true, des3).readToken());
        // A null stream is refused when the reader is constructed, not when readToken is called.
        assertThrows(GSSException.class, () -> new StreamWrapToken(2, OID, null, plain, 1, true, null));
    }
}
