/*
 * Exercises the Kerberos login module through JAAS and also directly. A LoginContext is built over
 * an in-memory Configuration, and the module's lifecycle calls are tried without any login. The
 * private option-key check is reached by reflection. The commit and logout actions then act on a
 * Subject after the module's principal and keys have been planted by reflection, so no KDC is
 * needed.
 */
package com.ibm.security.auth.module;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;

class Krb5LoginModuleTest {

    /**
     * Answers every application name with the same single REQUIRED entry for Krb5LoginModule, so
     * the name given to LoginContext only has to be non-null. The options map is handed to the
     * module unchanged.
     */
    private static Configuration configuration(Map<String, ?> options) {
        return new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(Krb5LoginModule.class.getName(),
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
            }
        };
    }

    @Test
    void loginThroughLoginContextStopsAtTheHiddenPropertyName() throws Exception {
        Subject subject = new Subject();
        // The handler fills in name and password callbacks and silently skips any other callback
        // type the module might send.
        LoginContext context = new LoginContext("Kerberos", subject, callbacks -> {
            for (javax.security.auth.callback.Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName("alice");
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword("secret".toCharArray());
                }
            }
        }, configuration(new HashMap<String, Object>()));
        // Login must fail before anything is committed, with a message naming the empty value, and
        // the Subject must be left without principals.
        LoginException e = assertThrows(LoginException.class, context::login);
        assertTrue(e.getMessage().contains("empty"), e.getMessage()); // System.getProperty("")
        assertTrue(subject.getPrincipals().isEmpty());
    }

    @Test
    void commitWithoutLoginAndAbortAndLogout() throws Exception {
        Krb5LoginModule module = new Krb5LoginModule();
        // Null callback handler and empty shared state and options; commit returns false because
        // nothing was logged in, while abort and logout still report success on this never-used
        // module.
        module.initialize(new Subject(), null, new HashMap<String, Object>(), new HashMap<String, Object>());
        assertFalse(module.commit());
        assertTrue(module.abort());
        assertTrue(module.logout());
    }

    @Test
    void optionKeysThatTheModuleDoesNotKnowAreRefused() throws Exception {
        Krb5LoginModule module = new Krb5LoginModule();
        // checkOptionKeys is private, so it is called through reflection; Method.invoke wraps
        // whatever it throws in InvocationTargetException, which is why the LoginException is read
        // from getCause.
        Method check = Krb5LoginModule.class.getDeclaredMethod("checkOptionKeys", Map.class);
        check.setAccessible(true);
        // every option key of the module is a hidden string, so "" is the one it knows
        assertDoesNotThrow(() -> check.invoke(module, Map.of("", "true")));
        InvocationTargetException e = assertThrows(InvocationTargetException.class,
                () -> check.invoke(module, Map.of("debug", "true")));
        assertInstanceOf(LoginException.class, e.getCause());
    }

    @Test
    void commitAndLogoutActionsChangeTheSubject() throws Exception {
        Subject subject = new Subject();
        Krb5LoginModule module = new Krb5LoginModule();
        module.initialize(subject, null, new HashMap<String, Object>(), new HashMap<String, Object>());
        KerberosPrincipal alice = new KerberosPrincipal("alice@EXAMPLE.COM");
        // The key's bytes are never used for cryptography here; it only has to be an object that
        // commit adds to, and logout removes from, the private credentials.
        KerberosKey key = new KerberosKey(alice, new byte[16], 17, 1);
        set(module, "principal", alice);
        set(module, "keys", new KerberosKey[] { key });

        // Commit copies the planted principal and key array into the Subject, so these two fields
        // are all it needs from a login.
        new Krb5CommitAction(module).run();
        assertTrue(subject.getPrincipals().contains(alice));
        assertTrue(subject.getPrivateCredentials().contains(key));

        // Logout takes back exactly what commit added and reports TRUE, leaving both sets empty.
        assertEquals(Boolean.TRUE, new Krb5LogoutAction(module).run());
        assertTrue(subject.getPrincipals().isEmpty());
        assertTrue(subject.getPrivateCredentials().isEmpty());

        // With a read-only Subject the two actions fail differently: commit throws LoginException,
        // while logout returns FALSE instead of throwing.
        subject.setReadOnly();
        assertThrows(LoginException.class, () -> new Krb5CommitAction(module).run());
        assertEquals(Boolean.FALSE, new Krb5LogoutAction(module).run());
    }

    /**
     * Writes a private field by name; a renamed field makes getDeclaredField throw
     * NoSuchFieldException and fails the test instead of silently skipping.
     */
    private static void set(Krb5LoginModule module, String field, Object value) throws Exception {
        Field f = Krb5LoginModule.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(module, value);
    }
}
