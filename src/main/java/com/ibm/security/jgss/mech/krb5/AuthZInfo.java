/*
 * Declares keyed storage of objects plus releaseReference, which a holder calls once it stops
 * using its reference.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * A shared cache of authorization information, taken by reference and released.
 */
abstract class AuthZInfo {

    public abstract Object put(Object key, Object value);

    public abstract Object get(Object key);

    /**
     * Gives the reference back to the cache.
     */
    public abstract void releaseReference();
}
