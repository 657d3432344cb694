/*
 * Reads, as a privileged action, the system property named by the fully qualified class name of
 * Krb5Debug, giving null when it is unset.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the debug options of the Kerberos library: the system property named
 * after the class that reads it, {@link Krb5Debug}.
 */
class DebugPropertyAction implements PrivilegedAction {

    public Object run() {
        return System.getProperty(Krb5Debug.class.getName());
    }
}
