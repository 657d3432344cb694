/*
 * Boolean.getBoolean yields true only when the property is set to "true", ignoring case; an unset
 * property or any other value gives false.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

/**
 * Reads whether the replay cache's cleaner is off: the system property named
 * after what it reads, the cleaner's "disabled" flag.
 */
class CacheFlagAction implements PrivilegedAction {

    public Object run() {
        return Boolean.valueOf(Boolean.getBoolean(CacheCleaner.class.getName() + ".disabled"));
    }
}
