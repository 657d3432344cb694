/*
 * Calls run in stages: name elements from a string or from exported bytes, then a credential
 * element for a name, then a context from the getMechanismContext overload that fits the role: the
 * peer name for an initiator, the credential alone for an acceptor, or exported bytes for an
 * import.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Creates the name, credential and context elements of one mechanism. A provider
 * names its factory class under GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX and the
 * mechanism's OID; the class has a public constructor that takes the GSSCaller.
 */
public interface MechanismFactory {

    /**
     * Returns the name types that the mechanism supports.
     */
    Oid[] getNameTypes();

    GSSNameSpi getNameElement(String nameStr, Oid nameType) throws GSSException;

    GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException;

    /**
     * usage is a GSSCredential constant, and only one of the two lifetimes may matter for it, as
     * in Krb5MechFactory.
     */
    GSSCredentialSpi getCredentialElement(GSSNameSpi name, int usage, int initLifetime, int acceptLifetime)
            throws GSSException;

    /**
     * An initiator's context with the peer.
     */
    GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi cred, int lifetime) throws GSSException;

    /**
     * An acceptor's context.
     */
    GSSContextSpi getMechanismContext(GSSCredentialSpi cred) throws GSSException;

    /**
     * An acceptor's context for the given context of the caller.
     */
    GSSContextSpi getMechanismContext(GSSCredentialSpi cred, GSSContext channelBinding) throws GSSException;

    /**
     * A context imported from the token of GSSContext.export().
     */
    GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException;
}
