/*
 * Holds either a client with service keys, from the two public constructors, or a Kerby Credential
 * that a cache holds or the KDC returned, from which the ticket getters read. Getters that read
 * the Credential need it present; only isRenewable and getEndTime test for it. Cache reading
 * resolves a file, loads it with Kerby's CredentialCache and returns the first matching TGT, while
 * renew asks the KDC of the client's realm for a renewed ticket and returns it as new Credentials.
 */
package com.ibm.security.krb5;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.List;

import org.apache.kerby.KOptions;
import org.apache.kerby.kerberos.kerb.ccache.Credential;
import org.apache.kerby.kerberos.kerb.ccache.CredentialCache;
import org.apache.kerby.kerberos.kerb.client.KrbClient;
import org.apache.kerby.kerberos.kerb.client.KrbKdcOption;
import org.apache.kerby.kerberos.kerb.client.KrbOption;
import org.apache.kerby.kerberos.kerb.type.base.HostAddress;
import org.apache.kerby.kerberos.kerb.type.ticket.TgtTicket;

import com.sun.security.auth.module.UnixSystem;

/**
 * Kerberos credentials: a ticket with its session key, flags and times, and
 * the service keys of the client when it has them.
 */
public class Credentials {

    private final PrincipalName client;
    /**
     * Null for credentials built from a ticket until setServiceKeys is called.
     */
    private EncryptionKey[] serviceKeys;
    private PrincipalName server;
    private Credential credential;

    public Credentials(PrincipalName client, EncryptionKey[] serviceKeys) {
        this.client = client;
        this.serviceKeys = serviceKeys;
    }

    public Credentials(PrincipalName client, EncryptionKey serviceKey) {
        this(client, new EncryptionKey[] { serviceKey });
    }

    /**
     * The credentials of a ticket that the KDC issued or a cache holds.
     */
    Credentials(Credential credential) throws KrbException {
        // The cast picks the array constructor, since a bare null would match both.
        this(name(credential.getClientName(), credential.getClientRealm()), (EncryptionKey[]) null);
        this.credential = credential;
        // The server's realm comes only from its name, since null is passed beside it.
        this.server = name(credential.getServerName(), null);
    }

    // a name of the KDC's reply or of a cache, whose realm stands in the name or beside it
    private static PrincipalName name(org.apache.kerby.kerberos.kerb.type.base.PrincipalName name, String realm)
            throws KrbException {
        // Components are joined with "/" and the realm is appended, so ["krbtgt", "R"] with realm
        // R gives "krbtgt/R@R".
        return new PrincipalName(String.join("/", name.getNameStrings()) + "@"
                + (name.getRealm() != null ? name.getRealm() : realm));
    }

    /**
     * Returns the TGT for the principal (any principal when null) from the
     * credential cache file, or null when it holds none.
     *
     * @param cacheName the cache file; null for the default cache:
     *     KRB5CCNAME, else /tmp/krb5cc_uid
     */
    public static Credentials acquireTGTFromCache(PrincipalName princ, String cacheName)
            throws KrbException, IOException {
        if (cacheName == null) {
            cacheName = System.getenv("KRB5CCNAME");
            if (cacheName == null) {
                // The uid comes from UnixSystem, so uid 1000 gives /tmp/krb5cc_1000.
                cacheName = "/tmp/krb5cc_" + new UnixSystem().getUid();
            }
        }
        if (cacheName.startsWith("FILE:")) {
            // Only the FILE: prefix is removed; any other prefix stays, fails the file test below
            // and yields null.
            cacheName = cacheName.substring(5);
        }
        if (!new File(cacheName).isFile()) {
            // A missing cache is not an error: it gives null, as a cache without a TGT does.
            return null;
        }
        try (InputStream in = new FileInputStream(cacheName)) {
            return acquireTGTFromCache(princ, in);
        }
    }

    /**
     * Returns the TGT for the principal (any principal when null) from a
     * stream in the credential cache file format, or null when it holds none.
     */
    public static Credentials acquireTGTFromCache(PrincipalName princ, InputStream cache)
            throws KrbException, IOException {
        CredentialCache cc = new CredentialCache();
        cc.load(cache);
        for (Credential c : cc.getCredentials()) {
            List<String> server = c.getServerName().getNameStrings();
            // A TGT is taken to be a ticket whose server has exactly two components, the first
            // being krbtgt, as in krbtgt/R; the first one that matches the principal is returned.
            if (server.size() == 2 && server.get(0).equals("krbtgt")) {
                Credentials creds = new Credentials(c);
                if (princ == null || princ.equals(creds.getClient())) {
                    return creds;
                }
            }
        }
        return null;
    }

    /**
     * Returns the TGT of the default credential cache, or null.
     */
    public static Credentials getDefaultNativeCreds() throws KrbException, IOException {
        // The cast picks the file-name overload, which then resolves the default cache.
        return acquireTGTFromCache(null, (String) null);
    }

    /**
     * Renews the ticket at the KDC of the client's realm.
     */
    public Credentials renew() throws KrbException {
        if (credential == null) {
            // Credentials built from keys alone have no ticket to renew.
            throw new KrbException(0, "no ticket to renew");
        }
        KrbClient kdc = KrbAsReqBuilder.kdcClient(client.getRealmString());
        TgtTicket tgt = kdc.getTgtTicketFromCredential(credential);
        KOptions request = new KOptions();
        request.add(KrbOption.USE_TGT, tgt);
        request.add(KrbOption.SERVER_PRINCIPAL, server.toString());
        request.add(KrbKdcOption.RENEW);
        try {
            // The reply becomes a new object with no service keys, and this one keeps the old
            // ticket.
            return new Credentials(new Credential(kdc.requestSgt(request), tgt.getClientPrincipal()));
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            // Kerby's exception is translated by KrbAsReqBuilder.fromKdc and thrown.
            throw KrbAsReqBuilder.fromKdc(e);
        }
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    /**
     * Returns the DER encoding of the ticket.
     */
    public byte[] getEncoded() throws IOException {
        return credential.getTicket().encode();
    }

    public EncryptionKey getSessionKey() {
        org.apache.kerby.kerberos.kerb.type.base.EncryptionKey key = credential.getKey();
        return new EncryptionKey(key.getKeyData(), key.getKeyType().getValue(), key.getKvno());
    }

    /**
     * Returns the ticket flags, by bit number (RFC 4120, 5.3).
     */
    public boolean[] getFlags() {
        int bits = credential.getTicketFlags().getFlags();
        boolean[] flags = new boolean[32];
        for (int i = 0; i < flags.length; i++) {
            // Bit 0 is the most significant bit of the int: flag 8, renewable, tests 0x80000000
            // >>> 8, which is 0x00800000.
            flags[i] = (bits & (0x80000000 >>> i)) != 0;
        }
        return flags;
    }

    public boolean isRenewable() {
        // The null test comes first, so key-only credentials give false instead of reaching
        // getFlags.
        return credential != null && getFlags()[8];
    }

    public Date getAuthTime() {
        return date(credential.getAuthTime());
    }

    public Date getStartTime() {
        return date(credential.getStartTime());
    }

    public Date getEndTime() {
        return (credential == null) ? null : date(credential.getEndTime());
    }

    public Date getRenewTill() {
        return date(credential.getRenewTill());
    }

    private static Date date(org.apache.kerby.kerberos.kerb.type.KerberosTime time) {
        // A zero time counts as unset, as does a missing one.
        return (time == null || time.getTime() == 0) ? null : new Date(time.getTime());
    }

    /**
     * Returns the addresses the ticket is bound to, or null when it is bound to none.
     */
    public InetAddress[] getClientAddresses() throws IOException {
        if (credential.getClientAddresses() == null || credential.getClientAddresses().getElements().isEmpty()) {
            return null;
        }
        List<HostAddress> addresses = credential.getClientAddresses().getElements();
        InetAddress[] result = new InetAddress[addresses.size()];
        for (int i = 0; i < result.length; i++) {
            // getByAddress takes 4 bytes as IPv4 and 16 as IPv6; any other length throws
            // UnknownHostException, which is an IOException.
            result[i] = InetAddress.getByAddress(addresses.get(i).getAddress());
        }
        return result;
    }

    public EncryptionKey[] getServiceKeys() {
        // The array is returned and stored as is, so changes the caller makes to it show here.
        return serviceKeys;
    }

    public void setServiceKeys(EncryptionKey[] serviceKeys) {
        this.serviceKeys = serviceKeys;
    }
}
