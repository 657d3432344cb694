/*
 * Checks that Debug and Krb5Debug print only for categories that are switched on, by capturing
 * what they write to System.out through printed. It also checks that I18NException turns a message
 * pattern and its arguments into a thrown LoginException, and carries major and minor codes into a
 * thrown GSSException.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.BitSet;

import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

class DebugTest {

    /**
     * Swaps System.out for an autoflushing stream over a byte buffer and puts the original back in
     * finally, even if the action throws. The captured text is decoded with the default charset.
     */
    private static String printed(Runnable action) {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }

    @Test
    void debugPrintsTheCategoriesThatAreSet() {
        BitSet context = new BitSet();
        context.set(Debug.OPTS_CAT_CONTEXT);
        Debug debug = new Debug(context);
        assertTrue(printed(() -> debug.out(Debug.OPTS_CAT_CONTEXT, "context message")).contains("context message"));
        assertEquals("", printed(() -> debug.out(Debug.OPTS_CAT_WRAP, "wrap message")));
        // Byte arrays are printed as space-separated hex, so the bytes 'A' and 'B' appear as "41
        // 42".
        assertTrue(printed(() -> debug.out(Debug.OPTS_CAT_CONTEXT, new byte[] { 'A', 'B' })).contains("41 42"));

        // OPTS_ALL turns every category on for on(), yet out() with OPTS_ALL as its category
        // prints nothing; after OPTS_OFF, on() with no argument is false.
        debug.set(Debug.OPTS_ALL);
        assertTrue(debug.on(Debug.OPTS_CAT_QOP));
        assertEquals("", printed(() -> debug.out(Debug.OPTS_ALL, "never")));
        debug.set(Debug.OPTS_OFF);
        assertFalse(debug.on());
    }

    @Test
    void krb5DebugPrintsTheCategoriesThatAreSet() {
        Krb5Debug debug = new Krb5Debug("[kdc]");
        debug.set(Krb5Debug.KDC);
        // Krb5Debug state is static, as the static on() shows, so KDC is unset in finally;
        // otherwise it would leak into later tests.
        try {
            assertTrue(printed(() -> debug.out(Krb5Debug.KDC, "kdc message")).contains("[kdc]"));
            assertEquals("", printed(() -> debug.out(Krb5Debug.CRYPTO, "crypto message")));
        } finally {
            debug.unset(Krb5Debug.KDC);
        }
        assertFalse(Krb5Debug.on(Krb5Debug.KDC));
    }

    @Test
    void messagesAreFormattedFromTheirKeys() {
        LoginException login = org.junit.jupiter.api.Assertions.assertThrows(LoginException.class,
                () -> I18NException.throwLoginException("option {0} is unknown", new String[] { "x" }));
        assertEquals("option x is unknown", login.getMessage());
        GSSException gss = org.junit.jupiter.api.Assertions.assertThrows(GSSException.class,
                () -> I18NException.throwGSSException(GSSException.BAD_MECH, 7, "no mechanism"));
        assertEquals(GSSException.BAD_MECH, gss.getMajor());
        assertEquals(7, gss.getMinor());
    }
}
