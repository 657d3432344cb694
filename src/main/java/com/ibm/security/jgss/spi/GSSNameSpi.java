/*
 * equals takes a GSSNameSpi, so it overloads rather than overrides Object.equals; a call through
 * an Object reference reaches Object.equals instead.
 */
package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A name element of one mechanism: what a GSSName is in that mechanism.
 */
public interface GSSNameSpi {

    Provider getProvider();

    boolean equals(GSSNameSpi name) throws GSSException;

    /**
     * Returns the mechanism's part of the exported name (RFC 2743, 3.2).
     */
    byte[] export() throws GSSException;

    Oid getMechanism();

    boolean isAnonymousName();

    Oid getStringNameType();
}
