/*
 * Undoes Krb5CommitAction as a privileged action. It removes only the objects the module holds and
 * leaves any other principals and credentials of the subject in place. A read-only subject is
 * reported as FALSE, not as an exception, and nothing is removed. TRUE means the removals ran,
 * even when some items were never in the subject.
 */
package com.ibm.security.auth.module;

import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * The logout of a Kerberos login: takes the module's principal, ticket, keys and
 * keytab out of the subject; answers whether the subject could be changed.
 */
class Krb5LogoutAction implements PrivilegedAction {

    private final Krb5LoginModule module;

    Krb5LogoutAction(Krb5LoginModule module) {
        this.module = module;
    }

    public Object run() {
        Subject subject = Krb5LoginModule.getSubject(module);
        if (subject.isReadOnly()) {
            return Boolean.FALSE;
        }
        // the subject's sets take no null
        if (Krb5LoginModule.getPrincipal(module) != null) {
            subject.getPrincipals().remove(Krb5LoginModule.getPrincipal(module));
        }
        Set<Object> credentials = subject.getPrivateCredentials();
        if (Krb5LoginModule.getTicket(module) != null) {
            credentials.remove(Krb5LoginModule.getTicket(module));
        }
        if (Krb5LoginModule.getKeys(module) != null) {
            // removeAll matches by equals, so any credential equal to one of the module's keys is
            // removed as well.
            credentials.removeAll(Arrays.asList(Krb5LoginModule.getKeys(module)));
        }
        if (Krb5LoginModule.getKeyTab(module) != null) {
            credentials.remove(Krb5LoginModule.getKeyTab(module));
        }
        Krb5LoginModule.getDebug(module).out(5, "logged out " + Krb5LoginModule.getPrincipal(module));
        return Boolean.TRUE;
    }
}
