/*
 * KrbException for application-exchange errors, always with a code. The message is either the
 * generic "Kerberos error N" or text fetched by key from the general resource bundle, formatted
 * when args are given.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos error of an application exchange, with its error code
 * (for example 31, KRB_AP_ERR_MODIFIED: the integrity check failed).
 */
public class KrbApErrException extends KrbException {

    private static final long serialVersionUID = 7545264413323118315L;

    public KrbApErrException(int errorCode) {
        // Code 31 gives the message "Kerberos error 31".
        super(errorCode, "Kerberos error " + errorCode);
    }

    public KrbApErrException(int errorCode, String message, Object[] args) {
        super(errorCode, args == null ? PropertyResource.getGeneralInstance().getString(message)
                : PropertyResource.getGeneralInstance().getFormattedString(message, args));
    }
}
