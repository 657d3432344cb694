/*
 * Used where a keytab from the platform must feed code that expects the library's EncryptionKey
 * array.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

/**
 * Conversions between the platform's Kerberos classes and the library's.
 */
public class Krb5Util {

    /**
     * Returns the keys that the keytab holds for the principal.
     */
    public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab keyTab, PrincipalName principal) {
        // The principal crosses over by its string form; each key keeps its encoded bytes, type
        // and version, and a principal with no keys gives an empty array.
        KerberosKey[] keys = keyTab.getKeys(new KerberosPrincipal(principal.toString()));
        EncryptionKey[] result = new EncryptionKey[keys.length];
        for (int i = 0; i < keys.length; i++) {
            result[i] = new EncryptionKey(keys[i].getEncoded(), keys[i].getKeyType(), keys[i].getVersionNumber());
        }
        return result;
    }
}
