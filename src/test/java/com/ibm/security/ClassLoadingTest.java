/*
 * Forces each listed library class to initialise by name, expecting most of them to succeed. Two
 * are expected to fail in their static initialisers with an IllegalCharsetNameException as the
 * cause. The whole check runs under a 20-second preemptive timeout, so a static initialiser that
 * never returns fails the test instead of hanging it.
 */
package com.ibm.security;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.charset.IllegalCharsetNameException;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * The decoders of the empty hidden strings neither hang nor fail: every class loads,
 * but for the two whose charset name is itself hidden.
 */
class ClassLoadingTest {

    private static Class<?> load(String name) throws ClassNotFoundException {
        // Passing true runs the static initialisers, which is what the test checks; the test's own
        // class loader resolves the names.
        return Class.forName(name, true, ClassLoadingTest.class.getClassLoader());
    }

    @Test
    void classesLoadOrStopAtTheirHiddenCharset() {
        // The preemptive form runs the lambda in another thread and abandons it once the 20
        // seconds have passed.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            for (String name : new String[] { "auth.module.Krb5LoginModule", "jgss.Debug", "jgss.GSSManagerImpl",
                    "jgss.mech.krb5.GetMethodAction", "jgss.mech.krb5.GetPropertyAction",
                    "jgss.mech.krb5.Krb5RealmUtil", "jgss.mech.krb5.Krb5TokenErrorUtil", "jgss.mech.krb5.NullCache",
                    "jgss.mech.krb5.ReplayCache", "jgss.mech.krb5.StreamWrapToken", "krb5.Krb5Debug",
                    "krb5.internal.crypto.Des3EType", "krb5.internal.crypto.KrbCryptoException" }) {
                // The class name is the assertion message, so a failure names the class.
                assertDoesNotThrow(() -> load("com.ibm.security." + name), name);
            }
            for (String name : new String[] { "krb5.internal.crypto.Aes128CtsHmacSha1Crypto",
                    "jgss.mech.krb5.Krb5GssName" }) {
                // An exception thrown by a static initialiser reaches Class.forName wrapped in
                // ExceptionInInitializerError.
                ExceptionInInitializerError e = assertThrows(ExceptionInInitializerError.class,
                        () -> load("com.ibm.security." + name), name);
                // The wrapped cause must be the charset-name exception, so any other initialiser
                // failure still fails the test.
                assertInstanceOf(IllegalCharsetNameException.class, e.getCause(), name);
            }
        });
    }
}
