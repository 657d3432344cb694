/*
 * Holds the client name, time and microseconds of an AP-REQ authenticator and encodes them to DER
 * through Kerby's Authenticator type with version 5. The encoded name carries the client's name
 * type. Encoding requires a realm, and no other authenticator field is set.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;

import java.io.IOException;

import org.apache.kerby.kerberos.kerb.type.base.NameType;

/**
 * The authenticator of an AP-REQ (RFC 4120, 5.5.1): the client, and the time
 * of the request in seconds and microseconds.
 */
public class Authenticator {

    private final PrincipalName cname;
    private final KerberosTime ctime;
    private final int cusec;

    public Authenticator(PrincipalName cname, KerberosTime ctime, int cusec) {
        this.cname = cname;
        this.ctime = ctime;
        this.cusec = cusec;
    }

    public PrincipalName getClient() {
        return cname;
    }

    public KerberosTime getTime() {
        return ctime;
    }

    public int getMicroseconds() {
        return cusec;
    }

    /**
     * Returns the DER encoding of the authenticator.
     *
     * @exception Asn1Exception when the client has no realm, a field it must have
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        // Checked before any Kerby object is built, so a realmless client fails with Asn1Exception
        // rather than inside the encoder.
        if (cname.getRealmString() == null) {
            throw new Asn1Exception("an authenticator needs the realm of its client");
        }
        org.apache.kerby.kerberos.kerb.type.ap.Authenticator encoded =
                new org.apache.kerby.kerberos.kerb.type.ap.Authenticator();
        // 5 is the protocol version the authenticator-vno field holds.
        encoded.setAuthenticatorVno(5);
        encoded.setCrealm(cname.getRealmString());
        // Kerby receives the full "comp/comp@REALM" string together with the name type; the realm
        // is also set on its own as crealm.
        encoded.setCname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName(
                cname.toString(), NameType.fromValue(cname.getNameType())));
        // The milliseconds since the epoch are passed through unchanged, and cusec is set
        // separately.
        encoded.setCtime(new org.apache.kerby.kerberos.kerb.type.KerberosTime(ctime.getTime()));
        encoded.setCusec(cusec);
        return encoded.encode();
    }
}
