/*
 * Establishes a Kerberos security context end to end against the test KDC. The project's
 * KrbAsReqBuilder gets a TGT, which is converted into a javax KerberosTicket inside the initiator
 * Subject; the acceptor Subject holds a KeyTab for the service. The platform's GSSManager
 * initiates, and GSSManagerImpl with Krb5MechFactory registered accepts. The two exchange the
 * initial token and the mutual-auth reply, and then one wrapped message.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.TestKdc;

import java.io.File;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

/**
 * The Kerberos mechanism factory as an acceptor, registered by the caller's own provider
 * (the mechanism's OID is a hidden string, so nothing registers it), against the platform's
 * own Kerberos as the initiator.
 */
class Krb5MechFactoryTest {

    /**
     * Runs the action inside the Subject, so credential lookups made during it find that Subject's
     * principals and credentials.
     */
    private static <T> T as(Subject subject, PrivilegedExceptionAction<T> action) throws Exception {
        return Subject.doAs(subject, action);
    }

    private static void assertMajor(int major, org.junit.jupiter.api.function.Executable call) {
        assertEquals(major, assertThrows(GSSException.class, call).getMajor());
    }

    @Test
    void acceptorContextThroughTheFactory() throws Exception {
        SimpleKdcServer kdc = TestKdc.start();
        File keytab = new File(kdc.getWorkDir(), "service.keytab");
        kdc.exportPrincipal(TestKdc.SERVICE, keytab);
        // The standard Kerberos v5 GSS mechanism OID, used for both the provider key and every
        // credential and context call.
        Oid krb5 = new Oid("1.2.840.113554.1.2.2");

        Credentials tgt = new KrbAsReqBuilder(new PrincipalName("alice"), "secret".toCharArray()).action().getCreds();
        KerberosPrincipal alice = new KerberosPrincipal(tgt.getClient().toString());
        Subject initiator = new Subject();
        initiator.getPrincipals().add(alice);
        // Rebuilds the project's Credentials field by field as a KerberosTicket, so the platform's
        // Kerberos can use this TGT from the Subject.
        initiator.getPrivateCredentials().add(new KerberosTicket(tgt.getEncoded(), alice,
                new KerberosPrincipal(tgt.getServer().toString()), tgt.getSessionKey().getBytes(),
                tgt.getSessionKey().getEType(), tgt.getFlags(), tgt.getAuthTime(), tgt.getStartTime(),
                tgt.getEndTime(), tgt.getRenewTill(), tgt.getClientAddresses()));
        KerberosPrincipal service = new KerberosPrincipal(TestKdc.SERVICE);
        Subject acceptor = new Subject();
        acceptor.getPrincipals().add(service);
        acceptor.getPrivateCredentials().add(KeyTab.getInstance(service, keytab));

        GSSManagerImpl manager = new GSSManagerImpl();
        Provider provider = new Provider("Krb5Test", "1.0", "the Kerberos mechanism factory") {
            private static final long serialVersionUID = 1L;
        };
        // Registers the factory for the Kerberos OID by class name, as the manager expects.
        provider.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + krb5, Krb5MechFactory.class.getName());
        manager.addProviderAtFront(provider, krb5);

        // no Subject, no credential: credentials come from the Subject only
        assertMajor(GSSException.NO_CRED,
                () -> manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME, krb5, GSSCredential.ACCEPT_ONLY));
        GSSCredential cred = as(acceptor, () -> manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
                krb5, GSSCredential.ACCEPT_ONLY));
        assertArrayEquals(new Oid[] { krb5 }, cred.getMechs());
        // A second ACCEPT_ONLY element for the same mechanism is refused with DUPLICATE_ELEMENT,
        // and asking for a mechanism the credential lacks gives BAD_MECH.
        assertMajor(GSSException.DUPLICATE_ELEMENT,
                () -> cred.add(null, 0, 0, krb5, GSSCredential.ACCEPT_ONLY));
        assertMajor(GSSException.BAD_MECH, () -> cred.getUsage(new Oid("1.2.3.4.5")));
        // The acceptor context is built from the credential alone; it learns its peer from the
        // incoming token.
        GSSContext server = manager.createContext(cred);

        GSSManager platform = GSSManager.getInstance();
        GSSContext client = as(initiator, () -> {
            GSSContext context = platform.createContext(
                    platform.createName("host@server.example.com", GSSName.NT_HOSTBASED_SERVICE), krb5, null,
                    GSSContext.DEFAULT_LIFETIME);
            // Mutual authentication makes the acceptor return a reply token, which the client must
            // consume before it counts as established.
            context.requestMutualAuth(true);
            return context;
        });
        // The first initSecContext call takes empty input and produces the token for the acceptor.
        byte[] apReq = as(initiator, () -> client.initSecContext(new byte[0], 0, 0));
        byte[] apRep = as(acceptor, () -> server.acceptSecContext(apReq, 0, apReq.length));
        assertTrue(server.isEstablished());
        assertEquals("alice@EXAMPLE.COM", server.getSrcName().toString());
        // After the reply is consumed nothing further needs to be sent, so null comes back.
        assertNull(client.initSecContext(apRep, 0, apRep.length));
        assertTrue(client.isEstablished());

        // Confidentiality is requested; the acceptor must unwrap the five bytes back to "hello".
        byte[] wrapped = client.wrap("hello".getBytes(), 0, 5, new MessageProp(true));
        assertEquals("hello", new String(server.unwrap(wrapped, 0, wrapped.length, new MessageProp(true))));
    }
}
