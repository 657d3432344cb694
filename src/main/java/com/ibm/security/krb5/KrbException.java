/*
 * Exception of the library that carries a Kerberos error code. The two constructors that take a
 * class name fetch their message by key from the general PropertyResource bundle and set code 0.
 * The int constructor keeps the given code and uses the message text as it is.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.PropertyResource;

/**
 * The exception of the Kerberos library; it carries the Kerberos error code
 * (RFC 4120, 7.5.9) when there is one, else 0.
 */
public class KrbException extends Exception {

    private static final long serialVersionUID = -4993302876451928596L;

    /**
     * 0 means there is no Kerberos error code; RealmException and I/O failures use 0.
     */
    private final int returnCode;

    /**
     * @param className the class that raises it
     * @param message the key of the message
     * @param args the arguments the message is formatted with, or null
     */
    public KrbException(String className, String message, Object[] args) {
        // With null args the key's text is used unchanged; otherwise it is formatted with the
        // arguments.
        super(args == null ? PropertyResource.getGeneralInstance().getString(message)
                : PropertyResource.getGeneralInstance().getFormattedString(message, args));
        this.returnCode = 0;
    }

    /**
     * @param className the class that raises it
     * @param message the message, or its key when rawMessage is false
     * @param rawMessage whether the message is used as it is
     */
    public KrbException(String className, String message, boolean rawMessage) {
        super(rawMessage ? message : PropertyResource.getGeneralInstance().getString(message));
        this.returnCode = 0;
    }

    /**
     * @param returnCode the Kerberos error code
     * @param message the message
     */
    public KrbException(int returnCode, String message) {
        super(message);
        this.returnCode = returnCode;
    }

    /**
     * Returns the Kerberos error code, 0 when there is none.
     */
    public int returnCode() {
        return returnCode;
    }
}
