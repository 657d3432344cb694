/*
 * Returns the value of the system property named by Debug's fully qualified class name, or null
 * when it is unset, as a privileged action.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the debug options of the GSS framework: the system property named
 * after the class that reads it, {@link Debug}.
 */
class DebugPropertyAction implements PrivilegedAction {

    public Object run() {
        return System.getProperty(Debug.class.getName());
    }
}
