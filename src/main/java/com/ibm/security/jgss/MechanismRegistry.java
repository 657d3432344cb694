/*
 * Builds, once per instance, a map from each mechanism OID to the factories that implement it. It
 * scans every installed security provider in order, then the provider from
 * Krb5MechFactory.getMechProvider(). Each matching provider entry becomes a factory instance
 * created reflectively with the registry's GSSCaller. The first registration in a mechanism's list
 * is the one lookups use. addProviderAtFront and addProviderAtEnd change that preference later,
 * and a provider appears at most once per mechanism.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanism factories of the installed providers and of the project's own,
 * per mechanism in the order of preference. A provider names a factory by an entry
 * GSS_PROVIDER_PROPERTY_PREFIX + mechanism OID whose value is the factory's class.
 */
class MechanismRegistry {

    /**
     * Pairs a factory with its provider so that registering the same provider again can find and
     * replace the earlier entry.
     */
    private static class Registration {
        final Provider provider;
        final MechanismFactory factory;

        Registration(Provider provider, MechanismFactory factory) {
            this.provider = provider;
            this.factory = factory;
        }
    }

    private final GSSCaller caller;
    /**
     * Insertion order lets getMechs list mechanisms in the order their first provider was seen. A
     * list is created only right before an entry is added to it, so no list is ever empty.
     */
    private final Map<Oid, List<Registration>> mechs = new LinkedHashMap<Oid, List<Registration>>();

    MechanismRegistry(GSSCaller caller) {
        this.caller = caller;
        for (Provider provider : Security.getProviders()) {
            addProvider(provider);
        }
        // Added after the installed providers, so their factories for the same mechanism stay
        // ahead of this one.
        addProvider(Krb5MechFactory.getMechProvider());
    }

    private void addProvider(Provider provider) {
        for (String key : provider.stringPropertyNames()) {
            if (key.startsWith(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX)) {
                try {
                    // An entry whose suffix is not a valid OID, or whose factory cannot be
                    // created, throws GSSException and is skipped; the provider is then left out
                    // for that mechanism only.
                    Oid mech = new Oid(key.substring(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX_LEN));
                    register(mech, provider, false);
                } catch (GSSException e) {
                    // not a mechanism entry
                }
            }
        }
    }

    // puts the provider's factory for the mechanism first or last in its list
    private void register(Oid mech, Provider provider, boolean atFront) throws GSSException {
        // The factory is created before the list is touched, so a failing class leaves earlier
        // registrations unchanged.
        MechanismFactory factory = createFactory(provider, mech);
        List<Registration> list = mechs.get(mech);
        if (list == null) {
            list = new ArrayList<Registration>();
            mechs.put(mech, list);
        }
        // Drops any earlier entry of the same provider, compared with Provider.equals, so it is
        // not listed twice.
        for (Iterator<Registration> it = list.iterator(); it.hasNext();) {
            if (it.next().provider.equals(provider)) {
                it.remove();
            }
        }
        // atFront inserts at index 0, making this the preferred factory; otherwise the entry goes
        // last.
        list.add(atFront ? 0 : list.size(), new Registration(provider, factory));
    }

    private MechanismFactory createFactory(Provider provider, Oid mech) throws GSSException {
        String className = provider.getProperty(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + mech);
        if (className == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                    "the provider {0} has no factory for the mechanism {1}", new Object[] { provider.getName(), mech });
        }
        try {
            // Loads through the provider's class loader, or this class's loader when the provider
            // class has the bootstrap loader and getClassLoader() returns null.
            ClassLoader loader = provider.getClass().getClassLoader();
            Class<?> factoryClass = Class.forName(className, true,
                    loader != null ? loader : MechanismRegistry.class.getClassLoader());
            // The factory class needs a public constructor taking a single GSSCaller; any
            // reflective failure becomes BAD_MECH.
            return (MechanismFactory) factoryClass.getConstructor(GSSCaller.class).newInstance(caller);
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                    "cannot create the factory {0}: {1}", new Object[] { className, e.toString() });
        }
        return null;
    }

    Oid[] getMechs() {
        return mechs.keySet().toArray(new Oid[0]);
    }

    /**
     * Returns the mechanisms that support the name type.
     */
    Oid[] getMechsForName(Oid nameType) {
        List<Oid> result = new ArrayList<Oid>();
        for (Map.Entry<Oid, List<Registration>> entry : mechs.entrySet()) {
            // Only the preferred factory's name types count, and a mechanism is added once even
            // when several of its types match.
            for (Oid type : entry.getValue().get(0).factory.getNameTypes()) {
                if (type != null && type.equals(nameType)) {
                    result.add(entry.getKey());
                    break;
                }
            }
        }
        return result.toArray(new Oid[0]);
    }

    Oid[] getNamesForMech(Oid mech) throws GSSException {
        MechanismFactory factory = getMechFactory(mech);
        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                    "the mechanism {0} is not supported", new Object[] { mech });
        }
        return factory.getNameTypes();
    }

    /**
     * Returns the preferred factory of the mechanism, or null when none supports it.
     */
    MechanismFactory getMechFactory(Oid mech) {
        List<Registration> list = mechs.get(mech);
        // get(0) is valid because every list in the map holds at least one registration.
        return (list == null) ? null : list.get(0).factory;
    }

    /**
     * Both methods fail with BAD_MECH when the provider has no entry for the mechanism, leaving
     * the registry unchanged.
     */
    void addProviderAtFront(Provider provider, Oid mech) throws GSSException {
        register(mech, provider, true);
    }

    void addProviderAtEnd(Provider provider, Oid mech) throws GSSException {
        register(mech, provider, false);
    }
}
