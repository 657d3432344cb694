/*
 * Reads one system property inside a privileged action, so the lookup can run with this code's own
 * permissions when passed to AccessController.doPrivileged. The property key is built once in the
 * static initializer with the same position-keyed XOR loop as the other helpers, using its own
 * five keys.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

final class GetPropertyAction implements PrivilegedAction {
    public Object run()
    {
        // Returns null when the property is unset; callers must cast the Object result to String.
        return System.getProperty(propertyName);
    }
    private static String propertyName;
    static {
        char[] input_chars = "".toCharArray();
        // For example index 4 falls to the default branch and is XOR-ed with 71.
        for (int i = 0; i < input_chars.length; i++ ) {
            char ch = input_chars[i];
            int i_mod_5 = i % 5;


            switch (i_mod_5) {
                case 0: ch ^= 62;
                        break;
                case 1: ch ^= 23;
                        break;
                case 2: ch ^= 35;
                        break;
                case 3: ch ^= 19;
                        break;
                default: ch ^= 71;
            }



            input_chars[i] = ch;
        }
        propertyName = (new String(input_chars)).intern();
    }
}
