/*
 * Runs the commit step of a Kerberos login as a privileged action. It reads the module's state
 * through Krb5LoginModule's static accessors and adds it to the subject. A read-only subject fails
 * with LoginException before anything is added. Otherwise each non-null item is added on its own,
 * so a login that obtained keys but no ticket still commits what it has.
 */
package com.ibm.security.auth.module;

import java.security.PrivilegedExceptionAction;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.LoginException;

/**
 * The commit of a Kerberos login: puts the module's principal into the subject's
 * principals, and its ticket, keys and keytab into its private credentials.
 */
class Krb5CommitAction implements PrivilegedExceptionAction {

    private final Krb5LoginModule module;

    Krb5CommitAction(Krb5LoginModule module) {
        this.module = module;
    }

    public Object run() throws LoginException {
        Subject subject = Krb5LoginModule.getSubject(module);
        if (subject.isReadOnly()) {
            throw new LoginException("the subject is read-only");
        }
        // Null parts are skipped because the subject's sets refuse null elements.
        if (Krb5LoginModule.getPrincipal(module) != null) {
            subject.getPrincipals().add(Krb5LoginModule.getPrincipal(module));
        }
        Set<Object> credentials = subject.getPrivateCredentials();
        KerberosTicket ticket = Krb5LoginModule.getTicket(module);
        if (ticket != null) {
            credentials.add(ticket);
        }
        // Keys go in one at a time as separate credentials, which is what the removeAll in
        // Krb5LogoutAction expects.
        KerberosKey[] keys = Krb5LoginModule.getKeys(module);
        if (keys != null) {
            for (KerberosKey key : keys) {
                credentials.add(key);
            }
        }
        KeyTab keyTab = Krb5LoginModule.getKeyTab(module);
        if (keyTab != null) {
            credentials.add(keyTab);
        }
        Krb5LoginModule.getDebug(module).out(5, "committed " + Krb5LoginModule.getPrincipal(module));
        return null;
    }
}
