/*
 * Runs the project's Kerberos library against the test KDC in this process: AS requests by
 * password and by keytab, renewal, credential-cache files written by Kerby's client, krb5.conf
 * lookups through Config, principal-name parsing and salts, and password-based key derivation.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.security.auth.kerberos.KeyTab;

import org.apache.kerby.kerberos.kerb.ccache.CredentialCache;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Kerberos library against the KDC of the tests, in this process.
 */
class KerberosLibraryTest {

    /**
     * One KDC is started before all tests; they share it and its work directory for keytabs and
     * cache files.
     */
    private static SimpleKdcServer kdc;
    private static File dir;

    @BeforeAll
    static void startKdc() throws Exception {
        kdc = TestKdc.start();
        dir = kdc.getWorkDir();
    }

    /**
     * Gets a TGT for the user with a password AS request, using the default realm.
     */
    private static Credentials tgt(String user, String password) throws KrbException {
        return new KrbAsReqBuilder(new PrincipalName(user), password.toCharArray()).action().getCreds();
    }

    @Test
    void passwordGivesTgt() throws Exception {
        KDCOptions options = new KDCOptions();
        // RENEWABLE is requested so the ticket can be renewed further down.
        options.set(KDCOptions.RENEWABLE, true);
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName("alice"), "secret".toCharArray());
        builder.setOptions(options);
        Credentials creds = builder.action().getCreds();
        // The builder is destroyed right after the credentials are taken, and the credentials stay
        // usable afterwards.
        builder.destroy();

        assertEquals("alice@EXAMPLE.COM", creds.getClient().toString());
        assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", creds.getServer().toString());
        assertEquals(0x61, creds.getEncoded()[0] & 0xff); // Ticket ::= [APPLICATION 1]
        assertTrue(creds.getEndTime().getTime() > System.currentTimeMillis());
        assertTrue(creds.isRenewable());

        Credentials renewed = creds.renew();
        assertEquals(creds.getServer(), renewed.getServer());
        assertNotNull(renewed.getSessionKey().getBytes());
    }

    @Test
    void wrongPasswordIsKdcError() {
        KrbException e = assertThrows(KrbException.class, () -> tgt("alice", "wrong"));
        // The KDC's refusal comes back as a KrbException with a non-zero return code.
        assertTrue(e.returnCode() != 0);
    }

    @Test
    void keytabGivesTgt() throws Exception {
        File keytab = new File(dir, "bob.keytab");
        kdc.exportPrincipal("bob@EXAMPLE.COM", keytab);
        PrincipalName bob = new PrincipalName("bob");
        KeyTab javaxKeyTab = KeyTab.getInstance(keytab);

        // Keys for bob come from the javax KeyTab, each carrying a key version number.
        EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(javaxKeyTab, bob);
        assertTrue(keys.length > 0);
        assertNotNull(keys[0].getKeyVersionNumber());

        Credentials creds = new KrbAsReqBuilder(bob, javaxKeyTab).action().getCreds();
        assertEquals(bob, creds.getClient());
    }

    @Test
    void cacheFileGivesStoredTgt() throws Exception {
        Credentials creds = tgt("alice", "secret");
        File cacheFile = new File(dir, "krb5cc_alice");
        // The cache file is written by Kerby's client and read back by the project's code, so the
        // two cache formats have to agree.
        CredentialCache cache = new CredentialCache(kdc.getKrbClient().requestTgt("alice@EXAMPLE.COM", "secret"));
        cache.store(cacheFile);

        Credentials fromFile = Credentials.acquireTGTFromCache(new PrincipalName("alice"), cacheFile.getPath());
        assertEquals(creds.getClient(), fromFile.getClient());
        assertEquals(creds.getServer(), fromFile.getServer());
        try (InputStream in = new FileInputStream(cacheFile)) {
            // The file holds only alice's TGT, so asking for bob gives null, and a missing file
            // also gives null instead of throwing.
            assertNull(Credentials.acquireTGTFromCache(new PrincipalName("bob"), in));
        }
        assertNull(Credentials.acquireTGTFromCache(null, new File(dir, "none").getPath()));
    }

    @Test
    void configLookups() throws Exception {
        Config config = Config.getInstance();
        // These values come from the krb5.conf that TestKdc sets up.
        assertEquals("EXAMPLE.COM", config.getDefaultRealm());
        assertEquals("EXAMPLE.COM", config.getDefault(".example.com", "domain_realm"));
        assertTrue(config.getKDC("EXAMPLE.COM").startsWith("127.0.0.1:"));
        assertEquals(300, config.getDefaultIntValue("clockskew", "libdefaults"));
        // An absent integer setting comes back as Integer.MIN_VALUE, not as an exception.
        assertEquals(Integer.MIN_VALUE, config.getDefaultIntValue("absent", "libdefaults"));
        assertNull(config.getDefault("default_realm", "absent"));
        // Encryption types are returned in the order the setting lists them, and an absent setting
        // gives null.
        assertArrayEquals(new int[] { 17, 16 }, config.defaultEtype("default_tkt_enctypes"));
        assertNull(config.defaultEtype("absent"));
        // A realm with no KDC configured raises KrbException.
        assertThrows(KrbException.class, () -> config.getKDC("OTHER.ORG"));
    }

    @Test
    void principalNameRules() throws Exception {
        PrincipalName service = new PrincipalName("host/www.example.com@OTHER.ORG", PrincipalName.KRB_NT_SRV_HST);
        assertEquals("OTHER.ORG", service.getRealmString());
        assertEquals("OTHER.ORGhostwww.example.com", service.getSalt());
        assertEquals(PrincipalName.KRB_NT_SRV_HST, service.getNameType());
        // A name without a realm takes the default realm, so both forms are equal.
        assertEquals(new PrincipalName("alice@EXAMPLE.COM"), new PrincipalName("alice"));
        // An empty realm, an empty component and an empty name are all refused with
        // RealmException.
        assertThrows(RealmException.class, () -> new PrincipalName("alice@"));
        assertThrows(RealmException.class, () -> new PrincipalName("host//x"));
        assertThrows(RealmException.class, () -> new PrincipalName(""));
    }

    @Test
    void passwordKeysGoThroughOwnCrypto() {
        // des3's cipher name is a hidden string, so its string-to-key ends in a crypto error
        assertThrows(com.ibm.security.krb5.internal.crypto.KrbCryptoException.class,
                () -> new EncryptionKey("secret", "EXAMPLE.COMalice", 16));
        // An encryption type of 99 is refused with return code 14.
        KrbException e = assertThrows(KrbException.class, () -> new EncryptionKey("secret", "salt", 99));
        assertEquals(14, e.returnCode());
    }
}
