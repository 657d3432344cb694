/*
 * Decodes a DER KRB-ERROR with Kerby after checking its first byte, and exposes the error code,
 * text and data as public final fields.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import java.io.IOException;

import org.apache.kerby.kerberos.kerb.type.base.KrbError;

/**
 * A KRB-ERROR message (RFC 4120, 5.9.1), decoded from its DER encoding.
 */
public class KRBError {

    public final int errorCode;
    public final String eText;
    public final byte[] eData;

    /**
     * @exception Asn1Exception when the encoding is not a KRB-ERROR
     */
    public KRBError(byte[] der) throws Asn1Exception, IOException {
        // [APPLICATION 30], constructed
        if (der.length == 0 || (der[0] & 0xff) != 0x7e) {
            // An empty array fails here rather than inside the decoder, and any other leading tag
            // is rejected before decoding.
            throw new Asn1Exception("not a KRB-ERROR message");
        }
        KrbError error = new KrbError();
        // A failure of Kerby's decoder reaches the caller as IOException.
        error.decode(der);
        errorCode = error.getErrorCode().getValue();
        eText = error.getEtext();
        eData = error.getEdata();
    }
}
