/*
 * Returns the property's raw string, or null when it is unset, inside a privileged action;
 * interpreting the value is left to the caller.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads javax.security.auth.useSubjectCredsOnly: whether credentials come only
 * from the JAAS Subject.
 */
class SubjectCredsOnlyPropertyAction implements PrivilegedAction {

    public Object run() {
        return System.getProperty("javax.security.auth.useSubjectCredsOnly");
    }
}
