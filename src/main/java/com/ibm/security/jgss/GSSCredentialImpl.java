/*
 * Holds a GSS-API credential as one GSSCredentialSpi element per mechanism, kept in acquisition
 * order. That order matters: getName() and GSSContextImpl's acceptor constructor both use the
 * first mechanism. The constructors acquire elements through add, which asks
 * GSSManagerImpl.createMechCredential for each mechanism and refuses a second element for the same
 * one. A credential left with no element is rejected with NO_CRED. Queries either read one
 * element, failing with BAD_MECH when it is absent, or combine all of them.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSCredentialSpi;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A GSS-API credential: one credential element per mechanism.
 */
public class GSSCredentialImpl implements GSSCredential {

    private final GSSManagerImpl manager;
    /**
     * Keys are the mechanisms passed to add; only the single-element constructor keys by the
     * element's own getMechanism().
     */
    private final Map<Oid, GSSCredentialSpi> elements = new LinkedHashMap<Oid, GSSCredentialSpi>();

    /**
     * The default credential: for every mechanism when useAllCreds is set, else
     * for the default mechanism.
     */
    GSSCredentialImpl(GSSManagerImpl manager, int usage) throws GSSException {
        // useAllCreds selects every registered mechanism, otherwise only the default; a missing
        // default fails with BAD_MECH from mechOrDefault.
        this(manager, null, DEFAULT_LIFETIME,
                GSSManagerImpl.useAllCreds() ? manager.getMechs() : new Oid[] { GSSNameImpl.mechOrDefault(null) },
                usage);
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid mech, int usage)
            throws GSSException {
        this(manager, name, lifetime, new Oid[] { GSSNameImpl.mechOrDefault(mech) }, usage);
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid[] mechs, int usage)
            throws GSSException {
        this.manager = manager;
        // Each mechanism gets the same lifetime for initiating and accepting. A repeated mechanism
        // in mechs fails with DUPLICATE_ELEMENT, and any acquisition failure propagates out of the
        // constructor.
        for (Oid mech : mechs) {
            add(name, lifetime, lifetime, mech, usage);
        }
        // An empty mechs array ends here, for example useAllCreds with no registered mechanism.
        if (elements.isEmpty()) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0, "no credential could be acquired");
        }
    }

    /**
     * Wraps an element that already exists, keyed by the mechanism the element reports.
     */
    GSSCredentialImpl(GSSManagerImpl manager, GSSCredentialSpi element) {
        this.manager = manager;
        elements.put(element.getMechanism(), element);
    }

    /**
     * Returns the element of the mechanism.
     *
     * @exception GSSException BAD_MECH when the credential has none for it
     */
    GSSCredentialSpi getElement(Oid mech) throws GSSException {
        GSSCredentialSpi element = elements.get(mech);
        if (element == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                    "the credential has no element for the mechanism {0}", new Object[] { mech });
        }
        return element;
    }

    public void add(GSSName name, int initLifetime, int acceptLifetime, Oid mech, int usage) throws GSSException {
        if (elements.containsKey(mech)) {
            I18NException.throwGSSException(GSSException.DUPLICATE_ELEMENT, 0,
                    "the credential has an element for the mechanism {0}", new Object[] { mech });
        }
        // The name is first turned into this mechanism's name element, with null staying null, and
        // then the credential element is created with separate initiate and accept lifetimes.
        elements.put(mech, manager.createMechCredential(GSSNameImpl.elementOf(manager, name, mech), usage,
                initLifetime, acceptLifetime, mech));
    }

    public void dispose() throws GSSException {
        // Every element is disposed before the map is cleared, so afterwards the credential holds
        // no mechanism.
        for (GSSCredentialSpi element : elements.values()) {
            element.dispose();
        }
        elements.clear();
    }

    public GSSName getName() throws GSSException {
        return getName(getMechs()[0]);
    }

    public GSSName getName(Oid mech) throws GSSException {
        return manager.createName(getElement(mech).getName());
    }

    /**
     * Takes the shortest lifetime over all elements and uses. Example: one element at 3600 s
     * initiate and 600 s accept, plus another at 1200 s initiate only, gives 600. With no elements
     * the result stays INDEFINITE_LIFETIME.
     */
    public int getRemainingLifetime() throws GSSException {
        int lifetime = INDEFINITE_LIFETIME;
        for (GSSCredentialSpi element : elements.values()) {
            if (element.isInitiatorCredential()) {
                lifetime = Math.min(lifetime, element.getInitLifetime());
            }
            if (element.isAcceptorCredential()) {
                lifetime = Math.min(lifetime, element.getAcceptLifetime());
            }
        }
        return lifetime;
    }

    public int getRemainingInitLifetime(Oid mech) throws GSSException {
        return getElement(mech).getInitLifetime();
    }

    public int getRemainingAcceptLifetime(Oid mech) throws GSSException {
        return getElement(mech).getAcceptLifetime();
    }

    public int getUsage() throws GSSException {
        boolean init = false;
        boolean accept = false;
        // ORs the usages of all elements, so one initiate-only element and one accept-only element
        // give INITIATE_AND_ACCEPT.
        for (GSSCredentialSpi element : elements.values()) {
            init |= element.isInitiatorCredential();
            accept |= element.isAcceptorCredential();
        }
        return usage(init, accept);
    }

    public int getUsage(Oid mech) throws GSSException {
        GSSCredentialSpi element = getElement(mech);
        return usage(element.isInitiatorCredential(), element.isAcceptorCredential());
    }

    private static int usage(boolean init, boolean accept) {
        return (init && accept) ? INITIATE_AND_ACCEPT : (init ? INITIATE_ONLY : ACCEPT_ONLY);
    }

    public Oid[] getMechs() throws GSSException {
        // Returns the mechanisms in acquisition order, as a new array on each call.
        return elements.keySet().toArray(new Oid[0]);
    }
}
