/*
 * Turns a message key into text through PropertyResource and throws it as the requested exception
 * type; the keys that callers pass are often plain English, which comes back unchanged when the
 * bundle lacks them. Every throw method always throws yet is declared void, so a caller that must
 * return a value follows the call with an unreachable return.
 */
package com.ibm.security.jgss.i18n;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSException;

/**
 * Throws the exceptions of the library with the message that
 * {@link PropertyResource} finds for a key, formatted with the arguments.
 */
public final class I18NException {

    private I18NException() {
    }

    /**
     * A null args skips MessageFormat, so quotes and braces in the text stay as written; with
     * args, single quotes act as quoting marks and {0}, {1} and so on are replaced in order.
     */
    static String message(String key, Object[] args) {
        PropertyResource resource = PropertyResource.getGeneralInstance();
        return (args == null) ? resource.getString(key) : resource.getFormattedString(key, args);
    }

    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key, Object[] args) throws GSSException {
        throw new GSSException(major, minor, message(key, args));
    }

    public static void throwLoginException(String key) throws LoginException {
        throwLoginException(key, null);
    }

    public static void throwLoginException(String key, Object[] args) throws LoginException {
        throw new LoginException(message(key, args));
    }

    public static void throwFailedLoginException(String key) throws FailedLoginException {
        throwFailedLoginException(key, null);
    }

    public static void throwFailedLoginException(String key, Object[] args) throws FailedLoginException {
        throw new FailedLoginException(message(key, args));
    }

    public static void throwIllegalArgumentException(String key) {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] args) {
        throw new IllegalArgumentException(message(key, args));
    }

    /**
     * There is no overload with args here, so this message is never formatted.
     */
    public static void throwUnsupportedOperationException(String key) {
        throw new UnsupportedOperationException(message(key, null));
    }

    public static void throwException(String key, Object[] args) throws Exception {
        throw new Exception(message(key, args));
    }
}
