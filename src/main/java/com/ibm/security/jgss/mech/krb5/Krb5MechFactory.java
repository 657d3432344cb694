/*
 * Adapts the platform's Kerberos GSS-API to this library's SPI: names become platform names
 * through their string form, credentials are wrapped in Krb5Credential, and contexts come back as
 * dynamic proxies that forward every call. A credential element handed back to this factory must
 * be one that it made, because platformCredential unwraps it by cast. The shared PROVIDER
 * registers the factory class under the mechanism OID, so the manager can find it and build an
 * instance with its GSSCaller.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.RealmException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.Provider;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The factory of the Kerberos V5 mechanism: its names are Krb5GssName; its
 * credentials and contexts are those of the platform's own Kerberos mechanism.
 */
public final class Krb5MechFactory implements MechanismFactory {

    // the project's provider, naming this factory for the Kerberos mechanism's OID
    private static final Provider PROVIDER = new Provider("Krb5GSS", "1.0", "Kerberos V5 GSS mechanism") {
        private static final long serialVersionUID = 1L;
        {
            // Without the OID no key can be formed, so the provider then stays empty.
            if (getMechOid() != null) {
                put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + getMechOid(), Krb5MechFactory.class.getName());
            }
        }
    };

    private final GSSCaller caller;
    private final Debug debug = new Debug();

    public Krb5MechFactory(GSSCaller caller) {
        this.caller = caller;
    }

    public static Oid getMechOid() {
        return GSSManagerImpl.MECH_TYPE_KRB5;
    }

    public static Provider getMechProvider() {
        return PROVIDER;
    }

    public Oid[] getNameTypes() {
        return Krb5GssName.getNameTypes();
    }

    public GSSNameSpi getNameElement(String nameStr, Oid nameType) throws GSSException {
        return new Krb5GssName(nameStr, nameType);
    }

    public GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException {
        return new Krb5GssName(name, nameType);
    }

    /**
     * Acquires the platform's Kerberos credential; where credentials come only from
     * the JAAS Subject (useSubjectCredsOnly), a caller without a Subject has none.
     */
    public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int usage, int initLifetime, int acceptLifetime)
            throws GSSException {
        debug.out(Debug.OPTS_CAT_CREDENTIAL, "credential for " + name + " asked by " + caller);
        if (GSSManagerImpl.useSubjectCredsOnly() && Subject.getSubject(AccessController.getContext()) == null) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0, "no Subject holds Kerberos credentials");
        }
        // ACCEPT_ONLY takes the acceptor lifetime, while INITIATE_ONLY and INITIATE_AND_ACCEPT
        // both take the initiator's; usage INITIATE_AND_ACCEPT with init 3600 and accept 600
        // therefore asks for 3600.
        int lifetime = (usage == GSSCredential.ACCEPT_ONLY) ? acceptLifetime : initLifetime;
        // A null name passes through as null, which the platform reads as its default principal.
        return new Krb5Credential(GSSManager.getInstance().createCredential(platformName(name), lifetime,
                getMechOid(), usage));
    }

    public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi cred, int lifetime)
            throws GSSException {
        return element(GSSManager.getInstance().createContext(platformName(peer), getMechOid(),
                platformCredential(cred), lifetime));
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi cred) throws GSSException {
        return element(GSSManager.getInstance().createContext(platformCredential(cred)));
    }

    /**
     * An acceptor's context; the platform's context takes a channel binding
     * through its own setChannelBinding.
     */
    public GSSContextSpi getMechanismContext(GSSCredentialSpi cred, GSSContext channelBinding)
            throws GSSException {
        // Delegates to the one-argument form, so the result is the same acceptor context, built
        // from the credential.
        return getMechanismContext(cred);
    }

    public GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException {
        return element(GSSManager.getInstance().createContext(exportedContext));
    }

    private static GSSName platformName(GSSNameSpi name) throws GSSException {
        // The name is rebuilt from its string form as a user name, so the name type it was created
        // with is not carried over.
        return (name == null) ? null : GSSManager.getInstance().createName(name.toString(), GSSName.NT_USER_NAME);
    }

    private static GSSCredential platformCredential(GSSCredentialSpi cred) {
        // A ClassCastException follows if the element came from another factory.
        return (cred == null) ? null : ((Krb5Credential) cred).credential;
    }

    // the platform's context, as a context element
    private static GSSContextSpi element(GSSContext context) {
        // GSSContextSpi adds no methods to GSSContext, so every call, including toString, equals
        // and hashCode, is one the platform context has and can be invoked on directly.
        return (GSSContextSpi) Proxy.newProxyInstance(GSSContextSpi.class.getClassLoader(),
                new Class<?>[] { GSSContextSpi.class }, (proxy, method, args) -> {
                    try {
                        return method.invoke(context, args);
                    } catch (InvocationTargetException e) {
                        // Rethrowing the cause lets a GSSException reach the caller as itself;
                        // otherwise the InvocationTargetException, which the interface does not
                        // declare, would come out wrapped in UndeclaredThrowableException.
                        throw e.getCause();
                    }
                });
    }

    /**
     * A credential of the platform's Kerberos mechanism, as a credential element.
     */
    private static final class Krb5Credential implements GSSCredentialSpi {

        final GSSCredential credential;

        Krb5Credential(GSSCredential credential) {
            this.credential = credential;
        }

        public void dispose() throws GSSException {
            credential.dispose();
        }

        public GSSNameSpi getName() throws GSSException {
            try {
                // The platform name is parsed again, through its string form, into the library's
                // PrincipalName.
                return new Krb5GssName(new PrincipalName(credential.getName().toString()));
            } catch (RealmException e) {
                I18NException.throwGSSException(GSSException.BAD_NAME, e.returnCode(), e.toString());
                // Never reached, since throwGSSException always throws; the return is there
                // because that method is declared void.
                return null;
            }
        }

        public int getInitLifetime() throws GSSException {
            // The credential was created for the Kerberos OID alone, so its first mechanism is
            // that one.
            return credential.getRemainingInitLifetime(credential.getMechs()[0]);
        }

        public int getAcceptLifetime() throws GSSException {
            return credential.getRemainingAcceptLifetime(credential.getMechs()[0]);
        }

        public boolean isInitiatorCredential() throws GSSException {
            // The two usage tests are not exclusive, so INITIATE_AND_ACCEPT counts as both
            // initiator and acceptor.
            return credential.getUsage() != GSSCredential.ACCEPT_ONLY;
        }

        public boolean isAcceptorCredential() throws GSSException {
            return credential.getUsage() != GSSCredential.INITIATE_ONLY;
        }

        public Oid getMechanism() {
            return getMechOid();
        }
    }
}
