/*
 * Runs a Kerberos AS exchange through the Kerby client. The constructor fixes the client and
 * either a password or a keytab, and setOptions and setTarget shape the request. action() sends
 * the request and stores the credentials that getCreds() then returns. The keytab constructor
 * leaves password null, which is how action() chooses the keytab path. For that path the client's
 * keys are written to a temporary keytab file that lives only for one exchange. Kerby's exceptions
 * are turned into this library's KrbException, keeping the KDC error code.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import org.apache.kerby.KOptions;
import org.apache.kerby.kerberos.kerb.ccache.Credential;
import org.apache.kerby.kerberos.kerb.client.KrbClient;
import org.apache.kerby.kerberos.kerb.client.KrbConfig;
import org.apache.kerby.kerberos.kerb.client.KrbKdcOption;
import org.apache.kerby.kerberos.kerb.client.KrbOption;
import org.apache.kerby.kerberos.kerb.keytab.Keytab;
import org.apache.kerby.kerberos.kerb.keytab.KeytabEntry;

/**
 * The AS exchange (RFC 4120, 3.1) with the KDC of the client's realm, for a
 * password or the keys of a keytab.
 */
public class KrbAsReqBuilder {

    private final PrincipalName client;
    private final KeyTab keyTab;
    /**
     * A null value makes action() take the keytab path; the password constructor turns a null
     * argument into an empty array, so it never takes that path.
     */
    private char[] password;
    /**
     * Starts as an empty set, so no flags are sent unless setOptions is called; setOptions(null)
     * also sends none.
     */
    private KDCOptions options = new KDCOptions();
    private PrincipalName target;
    /**
     * Null until action() succeeds.
     */
    private Credentials creds;

    public KrbAsReqBuilder(PrincipalName client, char[] password) {
        this.client = client;
        // The builder keeps its own copy, so destroy() clears only that copy and not the caller's
        // array.
        this.password = (password == null) ? new char[0] : password.clone();
        this.keyTab = null;
    }

    public KrbAsReqBuilder(PrincipalName client, KeyTab keyTab) {
        this.client = client;
        this.keyTab = keyTab;
    }

    public void setOptions(KDCOptions options) {
        this.options = options;
    }

    /**
     * Sets the service the ticket is asked for; by default the TGS of the realm.
     */
    public void setTarget(PrincipalName target) {
        this.target = target;
    }

    /**
     * Sends the request and takes the reply; a KDC error is a KrbException with its code.
     */
    public KrbAsReqBuilder action() throws KrbException {
        // The KDC is looked up by the client's realm; a realm with no kdc entry fails here, before
        // anything is sent.
        KrbClient kdc = kdcClient(client.getRealmString());
        KOptions request = new KOptions();
        request.add(KrbOption.CLIENT_PRINCIPAL, client.toString());
        if (target != null) {
            request.add(KrbOption.SERVER_PRINCIPAL, target.toString());
        }
        // Only three option bits are carried over; any other bit set in KDCOptions is ignored.
        if (options != null) {
            if (options.get(KDCOptions.FORWARDABLE)) {
                request.add(KrbKdcOption.FORWARDABLE);
            }
            if (options.get(KDCOptions.PROXIABLE)) {
                request.add(KrbKdcOption.PROXIABLE);
            }
            if (options.get(KDCOptions.RENEWABLE)) {
                request.add(KrbKdcOption.RENEWABLE);
            }
        }
        File keytabFile = null;
        try {
            if (password != null) {
                request.add(KrbOption.USE_PASSWD, true);
                request.add(KrbOption.USER_PASSWD, new String(password));
            } else {
                keytabFile = writeKeytab();
                request.add(KrbOption.USE_KEYTAB, true);
                request.add(KrbOption.KEYTAB_FILE, keytabFile);
            }
            // The ticket that requestTgt returns is wrapped as a Kerby cache credential, then in
            // this library's Credentials.
            creds = new Credentials(new Credential(kdc.requestTgt(request)));
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            // Kerby's failure keeps its KDC error code through fromKdc, while I/O failures get
            // code 0.
            throw fromKdc(e);
        } catch (IOException e) {
            throw new KrbException(0, e.toString());
        } finally {
            // Runs on success and on failure alike, so the temporary file holding key material
            // does not outlive the exchange; the file is null on the password path.
            if (keytabFile != null) {
                keytabFile.delete();
            }
        }
        return this;
    }

    // the client's keys of the keytab, in a keytab file of its own for the exchange
    private File writeKeytab() throws IOException, KrbException {
        // Only keys for exactly this principal are copied; if there are none, the method stops
        // before any file is created.
        KerberosKey[] keys = keyTab.getKeys(new KerberosPrincipal(client.toString()));
        if (keys.length == 0) {
            throw new KrbException(0, "the keytab holds no key for " + client);
        }
        org.apache.kerby.kerberos.kerb.type.base.PrincipalName name =
                new org.apache.kerby.kerberos.kerb.type.base.PrincipalName(client.toString());
        Keytab keytab = new Keytab();
        for (KerberosKey key : keys) {
            // Each entry takes the current time as its timestamp and the key's own version number,
            // both as the entry's kvno and inside the key.
            keytab.addEntry(new KeytabEntry(name, org.apache.kerby.kerberos.kerb.type.KerberosTime.now(),
                    key.getVersionNumber(), new org.apache.kerby.kerberos.kerb.type.base.EncryptionKey(
                            key.getKeyType(), key.getEncoded(), key.getVersionNumber())));
        }
        // createTempFile creates a new uniquely named file in the default temporary directory;
        // action() deletes it.
        File file = File.createTempFile("krb5", ".keytab");
        keytab.store(file);
        return file;
    }

    public Credentials getCreds() {
        return creds;
    }

    /**
     * Clears the password.
     */
    public void destroy() {
        // A second call finds null and does nothing.
        if (password != null) {
            Arrays.fill(password, '\0');
            password = null;
        }
    }

    /**
     * A client of the KDC that the configuration names for the realm, over TCP.
     */
    static KrbClient kdcClient(String realm) throws KrbException {
        // The kdc entry is host or host:port, split at the last colon: "host:750" gives host
        // "host" and port 750, and a bare host uses port 88. A non-numeric port throws
        // NumberFormatException.
        String kdc = Config.getInstance().getKDC(realm);
        int colon = kdc.lastIndexOf(':');
        KrbClient client = new KrbClient(new KrbConfig());
        client.setKdcRealm(realm);
        client.setKdcHost(colon < 0 ? kdc : kdc.substring(0, colon));
        client.setKdcTcpPort(colon < 0 ? 88 : Integer.parseInt(kdc.substring(colon + 1)));
        // Only TCP is used to reach the KDC.
        client.setAllowUdp(false);
        client.setAllowTcp(true);
        try {
            client.init();
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw fromKdc(e);
        }
        return client;
    }

    static KrbException fromKdc(org.apache.kerby.kerberos.kerb.KrbException e) {
        // A Kerby error without an error code maps to 0, the value this library uses for "no
        // code".
        return new KrbException(e.getKrbErrorCode() == null ? 0 : e.getKrbErrorCode().getValue(), e.getMessage());
    }
}
