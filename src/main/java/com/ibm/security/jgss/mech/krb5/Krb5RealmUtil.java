package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;

import java.security.AccessController;

/**
 *
 * Krb5RealmUtil is a minor utility class which provides methods
 * to return the default realm of the Kerberos Config object and to
 * map hosts to realms
 */
public class Krb5RealmUtil {

    private static String[] strings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")) };

    /**
     * Map the principal host to a realm
     *
     * @param hostName The host name
     * @return The realm to which the host belongs or null if no
     *     realm is found
     */
    public static String mapHostToRealm(String hostName) {

        String realm = null;

        try {
            Config cfg = Config.getInstance();
            realm = cfg.getDefault(hostName, strings[2]);

            if (realm == null) {
                // The default value was not found search
                // the values in the host name to find a match

                for (int i = 1; i < hostName.length(); i++) {
                   if (hostName.charAt(i) == '.') {
                     if (i != hostName.length() - 1) {

                        realm = cfg.getDefault(hostName.substring(i), strings[2]);
                        if (realm != null) {

                            break;
                        }

                        realm = cfg.getDefault(hostName.substring(i + 1), strings[2]);
                        if (realm != null) {

                            break;
                        }
                     }
                   }
                }
            }
        } catch (KrbException ke) {
            return null;
        }

        return realm;
    }

    /*
     * Get the default realm String and return it
     *
     * @return A string representation of the default realm
     */
    public static String getDefaultRealmString() {

       String realmStr = null;

       try {
        Config cfg = Config.getInstance();

        realmStr = (String) AccessController.doPrivileged(
               new GetPropertyAction());

        if (realmStr == null) {
            realmStr = cfg.getDefault(strings[1], strings[0]);
        }
       }
       catch (KrbException e) {
       }

        return realmStr;
    }

    private static char[] decodeChars(String in) {

        char[] source = in.toCharArray();

        for (int i = 0; i < source.length; i++) {
            switch (i % 5) {
            case 0:
                source[i] ^= (char) 6;
                break;
            case 1:
                source[i] ^= (char) 19;
                break;
            case 2:
                source[i] ^= (char) 52;
                break;
            case 3:
                source[i] ^= (char) 49;
                break;
            case 4:
                source[i] ^= (char) 106;
                break;
            }
        }

        return source;
    }

    private static String decodeString(char[] source) {

        return new String(source).intern();
    }
}
