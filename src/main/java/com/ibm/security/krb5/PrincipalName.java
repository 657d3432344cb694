/*
 * Parses a principal string into its slash-separated components and realm, and writes it back in
 * the same form. A missing realm is filled from the configuration's default realm. equals and
 * hashCode compare the components and realm but not the name type. The realm can still be changed
 * through setRealm after construction.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;

import java.util.Arrays;
import java.util.Objects;

/**
 * A Kerberos principal name (RFC 4120, 6.2): its components, realm and name type,
 * written as comp/comp@REALM.
 */
public class PrincipalName {

    public static final int KRB_NT_UNKNOWN = 0;
    public static final int KRB_NT_PRINCIPAL = 1;
    public static final int KRB_NT_SRV_HST = 3;

    private final String[] nameStrings;
    private final int nameType;
    /**
     * Null only when the name had no '@' and the configuration has no default realm; every other
     * path sets a non-empty value.
     */
    private String realm;

    public PrincipalName(String name) throws RealmException {
        this(name, KRB_NT_PRINCIPAL);
    }

    /**
     * Parses comp/comp@REALM; without a realm, the default realm of the configuration.
     *
     * @exception RealmException for an empty name, component or realm
     */
    public PrincipalName(String name, int type) throws RealmException {
        if (name == null || name.isEmpty()) {
            throw new RealmException("empty principal name");
        }
        // The last '@' separates the realm, so "a@b@R" has the component "a@b" and realm "R"; a
        // trailing '@' gives an empty realm, which setRealm rejects.
        int at = name.lastIndexOf('@');
        String components = name;
        if (at >= 0) {
            components = name.substring(0, at);
            setRealm(name.substring(at + 1));
        } else {
            // A missing default realm is not an error: the name stays without a realm, and
            // toString leaves out the '@'.
            try {
                realm = Config.getInstance().getDefaultRealm();
            } catch (KrbException e) {
                realm = null;
            }
        }
        // The limit -1 keeps trailing empty strings, so "host/" yields ["host", ""] and is
        // rejected below, as are "/x", "a//b" and "@R".
        nameStrings = components.split("/", -1);
        for (String component : nameStrings) {
            if (component.isEmpty()) {
                throw new RealmException("empty component in the principal name " + name);
            }
        }
        // The type is only stored; it plays no part in parsing, equals or hashCode.
        nameType = type;
    }

    public String getRealmString() {
        return realm;
    }

    public void setRealm(String realm) throws RealmException {
        if (realm == null || realm.isEmpty()) {
            throw new RealmException("empty realm");
        }
        this.realm = realm;
    }

    public int getNameType() {
        return nameType;
    }

    /**
     * Returns the default salt (RFC 4120, 4): the realm, then the components.
     */
    public String getSalt() {
        StringBuilder salt = new StringBuilder(realm == null ? "" : realm);
        for (String component : nameStrings) {
            salt.append(component);
        }
        return salt.toString();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PrincipalName)) {
            return false;
        }
        PrincipalName that = (PrincipalName) other;
        return Arrays.equals(nameStrings, that.nameStrings) && Objects.equals(realm, that.realm);
    }

    @Override
    public int hashCode() {
        // Matches equals: both use the components and realm and ignore nameType.
        return Arrays.hashCode(nameStrings) * 31 + Objects.hashCode(realm);
    }

    @Override
    public String toString() {
        return String.join("/", nameStrings) + (realm == null ? "" : "@" + realm);
    }
}
