/*
 * Looks up a public, no-argument method on a given class as a privileged action, so a caller can
 * run the reflective lookup through AccessController.doPrivileged. The name of the method is
 * worked out once, in the static initializer. Each character of a literal is XOR-ed with one of
 * five keys, picked by its position modulo 5.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedExceptionAction;

final class GetMethodAction implements PrivilegedExceptionAction {
    /**
     * Set once by the constructor and read by every run call.
     */
    final Class targetClass;

    GetMethodAction(Class targetClass)
    {
        this.targetClass = targetClass;
    }

    /**
     * getMethod is called with no parameter types, so only a public method taking no arguments
     * matches, inherited ones included. A NoSuchMethodException propagates; when run under
     * doPrivileged it comes back wrapped in a PrivilegedActionException.
     */
    public Object run()
        throws java.lang.NoSuchMethodException
    {
        return targetClass.getMethod(methodName);
    }

	private static String methodName;
    static {
        char[] input_chars = "".toCharArray();
        // The key is picked by position, for example index 7 gives 7 % 5 = 2, so key 90. The
        // result is interned so every use shares one instance.
        for (int i = 0; i < input_chars.length; i++ ) {
            char ch = input_chars[i];
            int i_mod_5 = i % 5;


            switch (i_mod_5) {
                case 0: ch ^= 77;
                        break;
                case 1: ch ^= 45;
                        break;
                case 2: ch ^= 90;
                        break;
                case 3: ch ^= 126;
                        break;
                default: ch ^= 114;
            }



            input_chars[i] = ch;
        }
		methodName = (new String(input_chars)).intern();
    }

}
