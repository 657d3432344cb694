/*
 * Carries a message only; the return code given to KrbException is always zero.
 */
package com.ibm.security.krb5;

/**
 * Thrown when a Kerberos message does not have the ASN.1 form it must have.
 */
public class Asn1Exception extends KrbException {

    private static final long serialVersionUID = 8291288984575084132L;

    public Asn1Exception(String message) {
        super(0, message);
    }
}
