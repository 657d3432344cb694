/*
 * Tests GSSManagerImpl both with no mechanism and with a test mechanism registered through a
 * Provider. In the second case, the provider property named by GSS_PROVIDER_PROPERTY_PREFIX plus
 * the OID points at TestFactory, and the manager loads that class. TestFactory only makes TestName
 * elements, so names, canonicalization and export/import round trips can be checked while every
 * credential and context request fails.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.nio.charset.StandardCharsets;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

class GSSManagerImplTest {

    /**
     * An OID with no mechanism of its own; it is also the mechanism every TestName reports, which
     * ties the names to the registered provider.
     */
    private static final Oid UNKNOWN = oid("1.2.3.4.5");

    private static Oid oid(String oid) {
        try {
            return new Oid(oid);
        } catch (GSSException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the call, requires a GSSException and compares only its major code.
     */
    private static void assertMajor(int major, org.junit.jupiter.api.function.Executable call) {
        assertEquals(major, assertThrows(GSSException.class, call).getMajor());
    }

    @Test
    void managerWithoutKerberosOidHasNoMechanism() throws Exception {
        // A fresh manager has no providers, so names stay mechanism-free and every call that needs
        // a mechanism fails with BAD_MECH.
        GSSManagerImpl manager = new GSSManagerImpl();
        // the Kerberos OID is a hidden string: the mechanism has none to be registered under
        assertEquals(0, manager.getMechs().length);
        assertEquals(0, manager.getMechsForName(GSSNameImpl.HOSTBASED_SERVICE_ALIAS).length);

        GSSName alice = manager.createName("alice@EXAMPLE.COM", GSSName.NT_USER_NAME);
        // The string form and the UTF-8 byte form of the same user name compare equal, and a
        // different user does not.
        assertTrue(alice.equals(manager.createName("alice@EXAMPLE.COM".getBytes(StandardCharsets.UTF_8),
                GSSName.NT_USER_NAME)));
        assertFalse(alice.equals(manager.createName("bob@EXAMPLE.COM", GSSName.NT_USER_NAME)));
        GSSName anonymous = manager.createName("anonymous", GSSName.NT_ANONYMOUS);
        // An anonymous name is not even equal to itself.
        assertFalse(anonymous.equals(anonymous));
        assertFalse(alice.isMN());
        // Export needs a mechanism name, and alice has none.
        assertMajor(GSSException.NAME_NOT_MN, alice::export);

        assertMajor(GSSException.BAD_MECH, () -> manager.createCredential(GSSCredential.INITIATE_ONLY));
        assertMajor(GSSException.BAD_MECH, () -> manager.createContext(alice, null, null, GSSContext.DEFAULT_LIFETIME));
        assertMajor(GSSException.BAD_MECH, () -> manager.createContext(alice, UNKNOWN, null, 0));
        assertMajor(GSSException.BAD_MECH, () -> manager.createName("alice", GSSName.NT_USER_NAME, UNKNOWN));
        assertMajor(GSSException.BAD_MECH, () -> manager.getNamesForMech(UNKNOWN));
    }

    @Test
    void providerNamesTheFactoryOfItsMechanism() throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        Provider provider = new Provider("TestGSS", "1.0", "test mechanism") {
            private static final long serialVersionUID = 1L;
        };
        // Until the provider carries the property for this OID it is refused; the key is the
        // prefix followed by the OID's dotted form.
        assertMajor(GSSException.BAD_MECH, () -> manager.addProviderAtFront(provider, UNKNOWN));
        provider.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + UNKNOWN, TestFactory.class.getName());
        // Adding the same provider at the end and then at the front still leaves one mechanism, as
        // getMechs shows.
        manager.addProviderAtEnd(provider, UNKNOWN);
        manager.addProviderAtFront(provider, UNKNOWN);

        assertArrayEquals(new Oid[] { UNKNOWN }, manager.getMechs());
        assertArrayEquals(new Oid[] { GSSName.NT_USER_NAME }, manager.getNamesForMech(UNKNOWN));
        assertArrayEquals(new Oid[] { UNKNOWN }, manager.getMechsForName(GSSName.NT_USER_NAME));

        GSSName alice = manager.createName("alice", GSSName.NT_USER_NAME, UNKNOWN);
        assertTrue(alice.isMN());
        // Export then import under NT_EXPORT_NAME yields a name equal to the original whose string
        // is "alice".
        GSSName imported = manager.createName(alice.export(), GSSName.NT_EXPORT_NAME);
        assertTrue(imported.equals(alice));
        assertEquals("alice", imported.toString());
        // Canonicalizing a mechanism-free name to UNKNOWN gives the same element that direct
        // creation under UNKNOWN gives.
        assertTrue(manager.createName("alice", GSSName.NT_USER_NAME).canonicalize(UNKNOWN).equals(alice));
        assertNotEquals(alice, manager.createName("bob", GSSName.NT_USER_NAME, UNKNOWN));
    }

    /** A mechanism whose names are plain strings. */
    public static class TestFactory implements MechanismFactory {

        /**
         * The manager creates the factory from the class name in the provider property; the caller
         * argument is not kept.
         */
        public TestFactory(GSSCaller caller) {
        }

        /**
         * Only user names are supported, which is what getNamesForMech and getMechsForName report
         * back.
         */
        public Oid[] getNameTypes() {
            return new Oid[] { GSSName.NT_USER_NAME };
        }

        public GSSNameSpi getNameElement(String nameStr, Oid nameType) {
            return new TestName(nameStr);
        }

        /**
         * Bytes are decoded as UTF-8, the charset export uses, so an exported name imports to the
         * same string.
         */
        public GSSNameSpi getNameElement(byte[] name, Oid nameType) {
            return new TestName(new String(name, StandardCharsets.UTF_8));
        }

        /**
         * Credentials and contexts are not offered; every such request ends in UNAVAILABLE.
         */
        public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int usage, int init, int accept)
                throws GSSException {
            throw new GSSException(GSSException.UNAVAILABLE);
        }

        public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi cred, int lifetime)
                throws GSSException {
            throw new GSSException(GSSException.UNAVAILABLE);
        }

        public GSSContextSpi getMechanismContext(GSSCredentialSpi cred) throws GSSException {
            throw new GSSException(GSSException.UNAVAILABLE);
        }

        public GSSContextSpi getMechanismContext(GSSCredentialSpi cred, GSSContext context) throws GSSException {
            throw new GSSException(GSSException.UNAVAILABLE);
        }

        public GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }

    /**
     * A name element that is just its string; equality, export and toString all work from it.
     */
    static class TestName implements GSSNameSpi {

        private final String name;

        TestName(String name) {
            this.name = name;
        }

        public Provider getProvider() {
            // No provider is reported for this element.
            return null;
        }

        /**
         * Compares against the other element's toString, so any element with the same string
         * counts as equal whatever its class.
         */
        public boolean equals(GSSNameSpi other) {
            return name.equals(other.toString());
        }

        public byte[] export() {
            return name.getBytes(StandardCharsets.UTF_8);
        }

        public Oid getMechanism() {
            return UNKNOWN;
        }

        public boolean isAnonymousName() {
            return false;
        }

        public Oid getStringNameType() {
            return GSSName.NT_USER_NAME;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
