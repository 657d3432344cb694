/*
 * Returns the property's raw string, or null when it is unset; deciding what counts as true is
 * left to whoever runs the action.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads whether a default credential is acquired for every mechanism rather
 * than for the default one: the system property named after the class that
 * consults it, {@link GSSManagerImpl}, with ".useAllCreds".
 */
class UseAllCredsPropertyAction implements PrivilegedAction {

    public Object run() {
        return System.getProperty(GSSManagerImpl.class.getName() + ".useAllCreds");
    }
}
