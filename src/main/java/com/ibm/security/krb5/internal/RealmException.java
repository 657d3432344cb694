/*
 * KrbException with code 0 for malformed principal names or realms, raised by PrincipalName's
 * parser and by setRealm.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * Thrown for a principal name or realm that is not well formed.
 */
public class RealmException extends KrbException {

    private static final long serialVersionUID = -9100385213693792864L;

    public RealmException(String message) {
        super(0, message);
    }
}
